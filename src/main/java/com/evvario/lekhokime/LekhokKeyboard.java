/*
 * Keyboard that keeps a reference to its KEYCODE_DONE key while the layout is built, so
 * setImeOptions can later change that key's label to match the editor's action. createKeyFromXml
 * is the parsing hook, and it stores the key in mEnterKey. setImeOptions reads only that field and
 * does nothing when no such key was found.
 */
package com.evvario.lekhokime;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

public class LekhokKeyboard extends Keyboard {
	
	private Keyboard.Key mEnterKey;

	public LekhokKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}
	
	public LekhokKeyboard(Context context, int layoutTemplateResId,
			CharSequence characters, int columns, int horizontalPadding) {
		super(context, layoutTemplateResId, characters, columns, horizontalPadding);
	}

	@Override
	protected Keyboard.Key createKeyFromXml(Resources res, Row parent, int x, int y,
			XmlResourceParser parser) {
		// If the layout has several KEYCODE_DONE keys, the last one parsed is kept.
		Keyboard.Key key = new Keyboard.Key(res, parent, x, y, parser);
		// Capture reference for the enter key.
		if (key.codes[0] == KEYCODE_DONE) {
		    mEnterKey = key;
		}
        return key;
    }

	/**
	 * Returns null when the layout gave no KEYCODE_DONE key.
	 */
	public Keyboard.Key getEnterKey() {
		return mEnterKey;
	}
	
	/**
	 * Layouts without a KEYCODE_DONE key make this a no-op. The new label only shows once the key is
	 * redrawn.
	 */
	public void setImeOptions(int options) {
        // Just for safety
        if (mEnterKey == null) {
            return;
        }

        // The mask keeps the action bits and the no-enter-action flag, so other flags do not
        // change which case matches. For example, IME_ACTION_SEARCH picks the 0x09DB label, while
        // IME_ACTION_GO combined with IME_FLAG_NO_ENTER_ACTION matches no case and falls to the
        // default.
        switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
            	mEnterKey.label = new StringBuilder().appendCodePoint(0x09D6).toString();
            	Log.d("setImeOptions", "Ime action is go/next/send");
            	break;
            case EditorInfo.IME_ACTION_NEXT:
            	mEnterKey.label = new StringBuilder().appendCodePoint(0x09D6).toString();
            	Log.d("setImeOptions", "Ime action is go/next/send");
            	break;
            case EditorInfo.IME_ACTION_SEARCH:
            	mEnterKey.label = new StringBuilder().appendCodePoint(0x09DB).toString();
            	Log.d("setImeOptions", "Ime action is search");
            	break;
            case EditorInfo.IME_ACTION_SEND:
            // Send gets the same label with or without the no-enter-action flag, unlike next and
            // done, whose flagged forms fall through to 0x09D5 below.
            case EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_SEND:
            	mEnterKey.label = new StringBuilder().appendCodePoint(0x09D6).toString();
            	Log.d("setImeOptions", "Ime action is go/next/send");
            	break;
            case EditorInfo.IME_FLAG_NAVIGATE_NEXT:
            case EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_DONE:
            	mEnterKey.label = new StringBuilder().appendCodePoint(0x09D5).toString();
            	Log.d("setImeOptions", "Ime action is next line");
                break;
            // Reached by IME_ACTION_DONE without the flag and by any action value not listed
            // above.
            default:
            	mEnterKey.label = new StringBuilder().appendCodePoint(0x09D9).toString();
            	Log.d("setImeOptions", "Ime action is default");
                break;
        }
    }
}

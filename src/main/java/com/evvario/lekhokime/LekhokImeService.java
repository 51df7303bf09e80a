/*
 * Turns key presses from a custom keyboard view into text for the focused editor. A Bengali
 * cluster is built up in a composing buffer, and its characters are reordered as keys arrive.
 * onStartInput picks language and layout type from the editor's input type. onStartInputView shows
 * the matching keyboard pair through setKeyboards. onKey routes each key to pause-mark, separator,
 * mode, delete, shift, enter or character handling. Across calls they share mComposing (mirrored
 * into the editor's composing region), mLang/mType/mAltKeys (which choose the layout) and
 * mCapsState/mCapsLock/mPendingCaps (English shift). The keyboards from onInitializeInterface and
 * the view from onCreateInputView must exist before setKeyboards runs.
 */
package com.evvario.lekhokime;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the view's key listener in onCreateInputView, so onKey and onPress calls
 * arrive here.
 */
public class LekhokImeService extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

  private Resources mResources;
  /**
   * Built once from XML; most come in base/alternate pairs, while qwertyKb and phoneKb are used
   * with no partner.
   */
  private LekhokKeyboard mainKb, altKb, glyphsKb, altGlyphsKb, numKb, altNumKb, qwertyKb,
    symbolsKb, altSymbolsKb, phoneKb;
  private LekhokKeyboardView kv;
  /**
   * Uncommitted characters; every change is pushed into the editor with setComposingText, so the
   * buffer and the editor's composing region must stay in step.
   */
  private StringBuilder mComposing = new StringBuilder();

  /**
   * Selects the second keyboard of the current pair; reset to false on input start, language
   * switch and layout-type change.
   */
  private boolean mAltKeys = false;

  /**
   * The Bengali constant's name is passed as the label the view shows; English is shown
   * proper-cased.
   */
  private enum Lang {

    বাংলা, ENGLISH
  }

  private enum Type {

    LETTERS, GLYPHS, NUMBERS, PHONE
  }

  /**
   * Password, email and URI fields set ENGLISH, but onStartInput never sets it back, so the
   * language stays until the user switches it.
   */
  private Lang mLang = Lang.বাংলা;
  private Type mType = Type.LETTERS;

  private String mWordSeparators;
  /**
   * Index matters: onKey treats a mark at index 0 as a plain pause and any later index as a
   * sentence end.
   */
  private String mPauseMarks;

  private SharedPreferences mPrefs;
  private Vibrator mVibrator;
  /**
   * Re-read on each onStartInputView, so a preference change applies from the next field shown.
   */
  private boolean mHapticFeedbackEnabled;

  @Override
  public void onCreate() {
    super.onCreate();
    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    mResources = getResources();
    // Both strings are read once per service instance and only searched afterwards.
    mWordSeparators = mResources.getString(R.string.word_separators);
    mPauseMarks = mResources.getString(R.string.pause_marks);
  }

  @Override
  public void onInitializeInterface() {
    // Must run before setKeyboards, which hands these objects straight to the view.
    mainKb = new LekhokKeyboard(this, R.xml.bangla);
    altKb = new LekhokKeyboard(this, R.xml.bangla_alt);
    glyphsKb = new LekhokKeyboard(this, R.xml.bangla_glyphs);
    altGlyphsKb = new LekhokKeyboard(this, R.xml.bangla_glyphs_alt);
    numKb = new LekhokKeyboard(this, R.xml.bangla_num);
    altNumKb = new LekhokKeyboard(this, R.xml.bangla_num_alt);
    qwertyKb = new LekhokKeyboard(this, R.xml.qwerty);
    symbolsKb = new LekhokKeyboard(this, R.xml.english_num);
    altSymbolsKb = new LekhokKeyboard(this, R.xml.english_num_alt);
    phoneKb = new LekhokKeyboard(this, R.xml.num_pad);
  }

  /**
   * Set for text fields in onStartInput and consumed once in onStartInputView, where shift is
   * cleared and then recomputed from the editor's cursor caps mode.
   */
  private boolean mReinstateShiftState = false;

  @Override
  public void onStartInput(EditorInfo attribute, boolean restarting) {
    super.onStartInput(attribute, restarting);
    // A new field starts with no composing text and on the base keyboard of its pair.
    mComposing.setLength(0);
    mAltKeys = false;
    // Only the class bits pick the layout; phone, date-time and number fields all get the phone
    // pad, any other class gets letters.
    switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
      case InputType.TYPE_CLASS_TEXT:
        mType = Type.LETTERS;
        // The variation is compared exactly, so only the listed variations force English.
        int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
          variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
          mLang = Lang.ENGLISH;
        }
        if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
          variation == InputType.TYPE_TEXT_VARIATION_URI ||
          variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
          mLang = Lang.ENGLISH;
        }
        mReinstateShiftState = true;
        break;
      case InputType.TYPE_CLASS_PHONE:
        mType = Type.PHONE;
        break;
      case InputType.TYPE_CLASS_DATETIME:
        mType = Type.PHONE;
        break;
      case InputType.TYPE_CLASS_NUMBER:
        mType = Type.PHONE;
        break;
      default:
        mType = Type.LETTERS;
        break;
    }
  }

  @Override
  public View onCreateInputView() {
    // The layout's root must be a LekhokKeyboardView or this cast throws.
    kv = (LekhokKeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
    kv.setOnKeyboardActionListener(this);
    return kv;
  }

  @Override
  public void onStartInputView(EditorInfo attribute, boolean restarting) {
    super.onStartInputView(attribute, restarting);
    Log.d("onStartInputView", "setting keyboards...");
    // Uses the mLang and mType chosen in onStartInput.
    setKeyboards();

    // Clearing resets the caps cycle and the shift label; updateShiftKeyState then turns shift
    // back on if the editor's cursor caps mode asks for it.
    if (mReinstateShiftState) {
      if (kv != null) {
        updateKeyboardViewShiftState(true);
      }
      updateShiftKeyState(attribute);
      mReinstateShiftState = false;
    }

    mHapticFeedbackEnabled = mPrefs.getBoolean("haptic_feedback", false);
  }

  @Override
  public void onFinishInput() {
    super.onFinishInput();
    // Drops the buffer so text from the old field is not carried into the next.
    mComposing.setLength(0);
    if (kv != null) {
      kv.closing();
    }
  }

  /**
   * The secondary is null for the phone pad and qwerty.
   */
  private LekhokKeyboard mCurrKeyboard, mCurrSecKeyboard;

  /**
   * Pushes the editor's imeOptions into both keyboards of the pair, then redraws every key so the
   * view shows the change.
   */
  private void updateImeOptions(EditorInfo attribute) {
    if (mCurrKeyboard != null) {
      mCurrKeyboard.setImeOptions(attribute.imeOptions);
    }
    if (mCurrSecKeyboard != null) {
      mCurrSecKeyboard.setImeOptions(attribute.imeOptions);
    }
    if (kv != null) {
      kv.invalidateAllKeys();
    }
  }

  private void setKeyboards() {
    // English has no GLYPHS case, so reaching GLYPHS in English leaves the view's keyboard
    // unchanged.
    switch (mLang) {
      case বাংলা:
        switch (mType) {
          case LETTERS:
            // Letters and glyphs pass true so the other keyboard of the pair is also given to the
            // view as its secondary; numeric layouts pass false.
            setKeyboardOnAltState(mainKb, altKb, true);
            kv.setLanguage(Lang.বাংলা.toString());
            kv.setDrawLanguage(true);
            break;
          case GLYPHS:
            setKeyboardOnAltState(glyphsKb, altGlyphsKb, true);
            kv.setLanguage(Lang.বাংলা.toString());
            kv.setDrawLanguage(true);
            break;
          case NUMBERS:
            setKeyboardOnAltState(numKb, altNumKb, false);
            kv.setDrawLanguage(false);
            break;
          case PHONE:
            setKeyboardOnAltState(phoneKb, null, false);
            kv.setDrawLanguage(false);
            break;
          default:
            break;
        }
        break;
      case ENGLISH:
        switch (mType) {
          case LETTERS:
            setKeyboardOnAltState(qwertyKb, null, false);
            kv.setLanguage(toProperCase(Lang.ENGLISH.toString()));
            kv.setDrawLanguage(true);
            // update shift key state
            if (mPendingCaps) {
              // A sentence end typed on an English numeric layout set mPendingCaps; the caps cycle
              // is advanced only on returning to qwerty, e.g. from 0 to 1.
              updateKeyboardViewShiftState();
              mPendingCaps = false;
            }
            break;
          case NUMBERS:
            setKeyboardOnAltState(symbolsKb, altSymbolsKb, false);
            kv.setDrawLanguage(false);
            break;
          case PHONE:
            setKeyboardOnAltState(phoneKb, null, false);
            kv.setDrawLanguage(false);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  private String toProperCase(String str) {
    // E.g. "ENGLISH" becomes "English"; the string must not be empty.
    return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
  }

  /**
   * When mAltKeys is set, the roles swap: the alternate keyboard is shown and the base one becomes
   * the secondary.
   */
  private void setKeyboardOnAltState(LekhokKeyboard keyboard, LekhokKeyboard altKeyboard,
                                     boolean setSecondaryKeyboard) {
    mCurrKeyboard = keyboard;
    mCurrSecKeyboard = altKeyboard;
    updateImeOptions(getCurrentInputEditorInfo());
    if (!mAltKeys) {
      kv.setKeyboard(mCurrKeyboard);
      kv.setSecondaryKeyboard(setSecondaryKeyboard ? mCurrSecKeyboard : null);
    } else {
      kv.setKeyboard(mCurrSecKeyboard);
      kv.setSecondaryKeyboard(setSecondaryKeyboard ? mCurrKeyboard : null);
    }
  }

  /**
   * Shift is on when caps is on or locked, or when the editor reports a nonzero cursor caps mode;
   * TYPE_NULL fields skip that query.
   */
  private void updateShiftKeyState(EditorInfo attr) {
    if (attr != null && kv != null) {
      int caps = 0;
      if (attr != null && attr.inputType != InputType.TYPE_NULL) {
        caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
      }
      kv.setShifted(mCapsState > 0 || caps != 0);
    }
  }

  /**
   * Any switch also returns to the unshifted letters layout of the new language.
   */
  private void switchLanguage() {
    switch (mLang) {
      case বাংলা:
        mLang = Lang.ENGLISH;
        break;
      case ENGLISH:
        mLang = Lang.বাংলা;
        break;
      default:
        mLang = Lang.বাংলা;
        break;
    }
    mAltKeys = false;
    mType = Type.LETTERS;
    setKeyboards();
  }

  @Override
  public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                int newSelStart, int newSelEnd,
                                int candidatesStart, int candidatesEnd) {
    super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart,
      newSelEnd, candidatesStart, candidatesEnd);

    // If the cursor or selection has moved off the end of the composing span (e.g. the user tapped
    // elsewhere), the buffer is dropped and the span finished, leaving the editor text as it is.
    if (mComposing.length() > 0 && (newSelStart != candidatesEnd
      || newSelEnd != candidatesEnd)) {
      mComposing.setLength(0);
      InputConnection ic = getCurrentInputConnection();
      if (ic != null) {
        ic.finishComposingText();
      }
    }
  }

  /**
   * Shift cycles mCapsState 0 to 1 to 2 and back to 0; mCapsLock is true only in state 2;
   * mPendingCaps defers a step of the cycle until qwerty is shown.
   */
  private int mCapsState = 0; // 0: off, 1: on, 2: capsLock
  private boolean mCapsLock = false;
  private boolean mPendingCaps = false;

  private void updateKeyboardViewShiftState() {
    updateKeyboardViewShiftState(false);
  }

  /**
   * With clear false, advances the caps cycle and relabels the shift key (only for English
   * letters); with clear true, returns to off. A keyboard with no shift key resets all caps state.
   */
  private void updateKeyboardViewShiftState(boolean clear) {
    final Keyboard keyboard = kv.getKeyboard();
    final List<Keyboard.Key> keys = keyboard.getKeys();

    final int shiftKeyIndex = keyboard.getShiftKeyIndex();
    if (keys != null && shiftKeyIndex >= 0) {
      Keyboard.Key shiftKey = keys.get(shiftKeyIndex);
      if (!clear) {
        if (mLang == Lang.ENGLISH && mType == Type.LETTERS) {
          switch (mCapsState) {
            case 0:
              shiftKey.label = Character.toString((char) 0x09d3);
              mCapsState = 1;
              mCapsLock = false;
              kv.setShifted(true);
              break;
            case 1:
              shiftKey.label = Character.toString((char) 0x09d4);
              mCapsState = 2;
              mCapsLock = true;
              kv.setShifted(true);
              break;
            case 2:
              shiftKey.label = Character.toString((char) 0x09d2);
              mCapsState = 0;
              mCapsLock = false;
              kv.setShifted(false);
              break;
            default:
              shiftKey.label = Character.toString((char) 0x09d2);
              mCapsState = 0;
              mCapsLock = false;
              kv.setShifted(false);
              break;
          }
        }
      } else {
        // On other layouts the label and mCapsState are left alone; only lock, pending caps and
        // the view's shift are cleared.
        if (mLang == Lang.ENGLISH && mType == Type.LETTERS) {
          shiftKey.label = Character.toString((char) 0x09d2);
          mCapsState = 0;
        }
        mCapsLock = false;
        mPendingCaps = false;
        kv.setShifted(false);
      }
    } else {
      mCapsState = 0;
      mCapsLock = false;
      mPendingCaps = false;
      kv.setShifted(false);
    }
  }

  private StringBuilder getComposingText(InputConnection ic) {
    // Rebuilds the cluster ending at the cursor by walking back over at most 11 chars, keeping
    // Bengali letters and ZWNJ. It stops at any other char, or after a linkable letter whose
    // previous char is linkable or a vowel sign. E.g. consonant, hashanta, consonant gives all
    // three; two consonants in a row give only the last.
    StringBuilder composing = new StringBuilder();
    CharSequence cs = ic.getTextBeforeCursor(11, 0);
    for (int i = cs.length() - 1; i >= 0; i--) {
      char c = cs.charAt(i);
      if (isBanglaLetter(c) || c == ZWNJ) {
        composing.insert(0, c);
        if (isLinkableLetter(c)) {
          if (i - 1 >= 0) {
            if (isLinkableLetter(cs.charAt(i - 1)) || isVowel(cs.charAt(i - 1))) {
              break;
            }
          }
        }
      } else {
        break;
      }
    }
    return composing;
  }

  private void handleBackspace() {
    InputConnection ic = getCurrentInputConnection();
    if (mLang == Lang.বাংলা) {
      CharSequence sel = ic.getSelectedText(0);
      if (sel != null && sel.length() != 0) {
        keyDownUp(KeyEvent.KEYCODE_DEL);
      } else {
        // Writes the buffer into the editor first, so the text read back below matches what was
        // typed.
        ic.setComposingText(mComposing, 1);
        mComposing.setLength(0);
        mComposing = getComposingText(ic);
        // The region's start is the text length before the cursor minus the cluster length, e.g.
        // 20 and 3 mark 17 to 20 as composing.
        int currTextLength = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0).length();
        int composingLength = mComposing.length();
        // The rules by length: a trailing post-base vowel sign loses one char, and a trailing
        // consonant loses itself with its hashanta. A trailing pre-base vowel sign stays while the
        // pair before it goes. For lengths 4 to 8 with a pre-base vowel sign, and 3 and 5 always,
        // a cluster starting with 0x09b0 loses its first two chars instead, undoing the prefix
        // handleCharacter adds for ref.
        if (composingLength > 0) {
          ic.setComposingRegion(currTextLength - composingLength, currTextLength);
          // Clusters over 11 chars just lose their last char.
          if (composingLength > 11) {
            mComposing.setLength(composingLength - 1);
          } else if (composingLength == 11) {
            // E.g. at 11 chars with a pre-base vowel sign last, the three chars before it (indices
            // 7 to 9) go and the vowel sign stays.
            if (isPreVowel(mComposing.charAt(10))) {
              mComposing.delete(7, 10);
            } else {
              mComposing.setLength(10);
            }
          } else if (composingLength == 10) {
            char deletable = mComposing.charAt(9);
            if (isPreVowel(deletable)) {
              mComposing.delete(7, 9);
            } else if (isPostVowel(deletable)) {
              mComposing.setLength(9);
            } else {
              mComposing.setLength(7);
            }
          } else if (composingLength == 9) {
            if (isPreVowel(mComposing.charAt(8))) {
              mComposing.delete(5, 8);
            } else {
              mComposing.setLength(8);
            }
          } else if (composingLength == 8) {
            char deletable = mComposing.charAt(7);
            if (isPostVowel(deletable)) {
              mComposing.setLength(7);
            } else if (isPreVowel(deletable)) {
              if (mComposing.charAt(0) == 0x09b0) {
                mComposing.delete(0, 2);
              } else {
                mComposing.delete(5, 7);
              }
            } else {
              mComposing.setLength(5);
            }
          } else if (composingLength == 7) {
            mComposing.setLength(5);
          } else if (composingLength == 6) {
            char deletable = mComposing.charAt(5);
            if (isPostVowel(deletable)) {
              mComposing.setLength(5);
            } else if (isPreVowel(deletable)) {
              if (mComposing.charAt(0) == 0x09b0) {
                mComposing.delete(0, 2);
              } else {
                mComposing.delete(3, 5);
              }
            } else {
              mComposing.setLength(3);
            }
          } else if (composingLength == 5) {
            if (mComposing.charAt(0) == 0x09b0) {
              mComposing.delete(0, 2);
            } else {
              mComposing.setLength(3);
            }
          } else if (composingLength == 4) {
            char deletable = mComposing.charAt(3);
            if (isPostVowel(deletable)) {
              mComposing.setLength(3);
            } else if (isPreVowel(deletable)) {
              if (mComposing.charAt(0) == 0x09b0) {
                mComposing.delete(0, 2);
              } else {
                mComposing.delete(1, 3);
              }
            } else {
              mComposing.setLength(1);
            }
          } else if (composingLength == 3) {
            if (mComposing.charAt(0) == 0x09b0) {
              mComposing.delete(0, 2);
            } else {
              mComposing.setLength(1);
            }
          } else if (composingLength == 2) {
            // A consonant with a pre-base vowel sign becomes ZWS plus the sign, which is how
            // handleCharacter stores a vowel sign typed alone; a second backspace clears that
            // pair.
            if (isPreVowel(mComposing.charAt(1))) {
              if (mComposing.charAt(0) == ZWS) {
                mComposing.setLength(0);
              } else {
                mComposing.replace(0, 1, Character.toString(ZWS));
              }
            } else {
              mComposing.setLength(1);
            }
          } else {
            mComposing.setLength(0);
          }
          // An empty buffer here removes the composing text from the editor.
          ic.setComposingText(mComposing, 1);
          Log.d("handleBackspace", "after setting text: " + mComposing);
          // A ZWS or hashanta now left just before the cursor is removed with one extra delete key
          // event.
          CharSequence afterText = ic.getTextBeforeCursor(1, 0);
          int afterLength = afterText.length();
          if (afterLength > 0) {
            char afterChar = afterText.charAt(afterLength - 1);
            if (afterChar == ZWS) {
              keyDownUp(KeyEvent.KEYCODE_DEL);
            } else if (isHashanta(afterChar)) {
              keyDownUp(KeyEvent.KEYCODE_DEL);
            }
          }
          Log.d("handleBackspace", "after all processing: " + mComposing);
        } else {
          // No cluster found before the cursor, so the editor gets an ordinary delete.
          keyDownUp(KeyEvent.KEYCODE_DEL);
        }
      }
    } else {
      // Letters typed in English also compose, so this shortens the buffer by one. A ZWS or ZWNJ
      // then left at its end is dropped too, and a one-char buffer is replaced by empty text.
      int length = mComposing.length();
      if (length > 1) {
        mComposing.delete(length - 1, length);
        length = mComposing.length();
        char lastChar = mComposing.charAt(length - 1);
        if (lastChar == ZWS || lastChar == ZWNJ) {
          mComposing.delete(length - 1, length);
        }
        ic.setComposingText(mComposing, 1);
      } else if (length > 0) {
        mComposing.setLength(0);
        ic.commitText("", 0);
      } else {
        keyDownUp(KeyEvent.KEYCODE_DEL);
      }
      updateShiftKeyState(getCurrentInputEditorInfo());
    }
  }

  /**
   * Bengali shift swaps keyboards within the pair; English letters step the caps cycle; English
   * numeric swaps symbol pages; other layouts ignore shift.
   */
  private void handleShift() {
    switch (mLang) {
      case বাংলা:
        mAltKeys = !mAltKeys;
        setKeyboards();
        break;
      case ENGLISH:
        switch (mType) {
          case LETTERS:
            updateKeyboardViewShiftState();
            break;
          case NUMBERS:
            mAltKeys = !mAltKeys;
            setKeyboards();
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  private void handleEnter() {
    keyDownUp(KeyEvent.KEYCODE_ENTER);
    // After a newline the editor may ask for capitals, so shift is recomputed.
    updateShiftKeyState(getCurrentInputEditorInfo());
  }


  /**
   * The next code after Keyboard.KEYCODE_ALT (-6); it toggles the glyph layout in onKey.
   */
  private static final int KEYCODE_MODE_GLYPHS = -7;
  private static final char ZWS = 0x200b; // zero-width space
  private static final char ZWNJ = 0x200c; // zero-width non-joiner
  private static final char HASHANTA = 0x09cd; // hashanta

  /**
   * Letters go into mComposing, where reordering keeps vowel signs, ref and fola in the positions
   * the cluster needs. A non-letter flushes the buffer and is committed on its own. Bengali codes
   * are not changed by toUpperCase.
   */
  private void handleCharacter(InputConnection ic, int primaryCode) {
    int code = primaryCode;
    if (mCapsState > 0 || kv.isShifted()) {
      code = Character.toUpperCase(code);
    }

    if (isLetter(code)) {
      // On the glyph layout, a linkable letter gets a hashanta appended first so it joins the
      // letter before it; ref is exempt because its branch adds its own.
      if (isLinkableLetter(code) && mType == Type.GLYPHS) {
        if (isJaFola(code)) {
          // On KitKat and later, a ZWNJ is placed before that hashanta when a Bengali letter
          // already ends the buffer.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // check for KitKat os
            int length = mComposing.length();
            if (length > 0 && isBanglaLetter(mComposing.charAt(length - 1))) {
              mComposing.append(ZWNJ);
            }
          }
        }
        if (!isRef(code)) { // 'Ref' automates addition of 'hashanta', so skip it
          mComposing.append(HASHANTA);
        }
      } else if (isPreVowel(code)) {
        // E.g. a vowel sign on an empty buffer is stored as ZWS then the sign; the next consonant
        // replaces the ZWS and puts the sign after itself.
        mComposing.append(ZWS); // place a zero-width-space for pre-base vowel
      }
      if (mComposing.length() > 1) {
        // this section creates juktakkhor
        int length = mComposing.length();
        char lastChar = mComposing.charAt(length - 1);
        char secondLastChar = mComposing.charAt(length - 2);
        if (isConsonant(code)) {
          if (isPreVowel(lastChar) && secondLastChar == ZWS) {
            mComposing.delete(length - 2, length).append((char) code).append(lastChar);
          } else if (isPreVowel(secondLastChar) && lastChar == HASHANTA && !isRef(code) && !isJaFola(code) && !isRaFola(code)) {
            mComposing.deleteCharAt(length - 2).append((char) code).append(secondLastChar);
          } else if (isRef(code)) { // code for Ref
            // Scans back over pre-base vowel signs, hashantas and consonants that follow a
            // hashanta, and stops at a ja-fola, a lone consonant or anything else. Index 0 is
            // never examined, so newLength counts the cluster's tail from where the scan stopped.
            int index, newLength;
            for (index = (length - 1); index > 0; index--) {
              int currChar = mComposing.charAt(index),
                prevChar = (((index - 1) >= 0) ? mComposing.charAt(index - 1) : '\0');
              if (isPreVowel(currChar)) {
                continue;
              } else if (isHashanta(currChar)) {
                continue;
              } else if (isConsonant(currChar)) {
                if (isJaFola(currChar)) {
                  break;
                } else if (isHashanta(prevChar)) {
                  continue;
                } else {
                  break;
                }
              } else {
                break;
              }
            }
            // E.g. consonant, hashanta, consonant scans down to index 0, so newLength is 3; that
            // conjunct gets 0x09b0 and a hashanta put in front of it.
            newLength = length - index;
            if (newLength > 3) {
              if (isPreVowel(lastChar) && isJuktakkhor(mComposing.substring(length - 4, length - 1))) {
                String sub = mComposing.substring(length - 4, length);
                mComposing.delete(length - 4, length).append((char) 0x09b0).append(HASHANTA).append(sub);
              } else {
                mComposing.append((char) 0x09b0).append(HASHANTA);
              }
            } else if (newLength > 2) {
              if (isJuktakkhor(mComposing.substring(length - 3, length))) {
                String sub = mComposing.substring(length - 3, length);
                mComposing.delete(length - 3, length).append((char) 0x09b0).append(HASHANTA).append(sub);
              } else {
                mComposing.append((char) 0x09b0).append(HASHANTA);
              }
            } else if (newLength > 1) {
              if (isPreVowel(lastChar) && isConsonant(secondLastChar)) {
                String sub = mComposing.substring(length - 2, length);
                mComposing.delete(length - 2, length).append((char) 0x09b0).append(HASHANTA).append(sub);
              } else {
                mComposing.append((char) 0x09b0).append(HASHANTA);
              }
            } else {
              // The scan stopped at the last char, e.g. a consonant after a non-hashanta; that
              // char is moved after the new prefix.
              mComposing.deleteCharAt(length - 1).append((char) 0x09b0).append(HASHANTA).append(lastChar);
            }
          } else if (isJaFola(code)) {
            // The ja-fola key stores 0x09af; a pre-base vowel sign at the third-last or
            // second-last position is moved to after it.
            int thirdLastIndex = length - 3;
            if (thirdLastIndex >= 0) {
              char thirdLastChar = mComposing.charAt(thirdLastIndex);
              if (isPreVowel(thirdLastChar)) {
                mComposing.deleteCharAt(mComposing.lastIndexOf(Character.toString(thirdLastChar)))
                  .append((char) 0x09af)
                  .append(thirdLastChar);
              } else if (isPreVowel(secondLastChar)) {
                mComposing.deleteCharAt(mComposing.lastIndexOf(Character.toString(secondLastChar)))
                  .append((char) 0x09af)
                  .append(secondLastChar);
              } else {
                mComposing.append((char) 0x09af);
              }
            } else {
              mComposing.append((char) 0x09af);
            }
          } else if (isRaFola(code)) {
            // Same handling for ra-fola, which stores 0x09b0 and moves a preceding pre-base vowel
            // sign after it.
            if (isPreVowel(secondLastChar)) {
              mComposing.deleteCharAt(mComposing.lastIndexOf(Character.toString(secondLastChar)))
                .append((char) 0x09b0)
                .append(secondLastChar);
            } else {
              mComposing.append((char) 0x09b0);
            }
          } else {
            mComposing.append((char) code);
          }
        } else {
          mComposing.append((char) code);
        }

      } else if (isRef(code)) { // code for Ref
        // With one char buffered, ref puts 0x09b0 and a hashanta in front of it, e.g. consonant
        // becomes 0x09b0, hashanta, consonant.
        mComposing.insert(0, HASHANTA).insert(0, (char) 0x09b0);
      } else if (isJaFola(code)) {
        mComposing.append((char) 0x09af);
      } else if (isRaFola(code)) {
        mComposing.append((char) 0x09b0);
      } else {
        mComposing.append((char) code);
      }
      // The whole buffer is re-sent because reordering may have changed earlier positions.
      ic.setComposingText(mComposing, 1);
      updateShiftKeyState(getCurrentInputEditorInfo());
    } else {
      // The buffer is committed first so the non-letter lands after it.
      if (mComposing.length() > 0) {
        ic.commitText(mComposing, 1);
        mComposing.setLength(0);
        ic.finishComposingText();
      }
      ic.commitText(Character.toString((char) code), 1);
    }
    // A single shift lasts for one English character unless locked, and the phone pad is skipped;
    // in Bengali the glyph layout lasts for one character, then letters return.
    if (mLang == Lang.ENGLISH) {
      if (!mCapsLock && mType != Type.PHONE) {
        updateKeyboardViewShiftState(true);
      }
      mPendingCaps = false;
    } else if (mLang == Lang.বাংলা && mType == Type.GLYPHS) {
      mType = Type.LETTERS;
      mAltKeys = false;
      setKeyboards();
    }
  }

  /**
   * True for consonant, hashanta, consonant; the string needs at least 3 chars.
   */
  private boolean isJuktakkhor(String str) {
    if (isConsonant(str.charAt(2))) {
      if (isHashanta(str.charAt(1))) {
        if (isConsonant(str.charAt(0))) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isHashanta(int code) {
    if (code == HASHANTA) {
      return true;
    }
    return false;
  }

  private boolean isRef(int code) {
    if (code == 0x09d1) {
      return true;
    }
    return false;
  }

  private boolean isJaFola(int code) {
    if (code == 0x09d0) {
      return true;
    }
    return false;
  }

  private boolean isRaFola(int code) {
    if (code == 0x09cf) {
      return true;
    }
    return false;
  }

  private boolean isJa(int code) {
    if (code == 0x09af) {
      return true;
    }
    return false;
  }

  /**
   * Covers the dependent vowel signs; isPreVowel and isPostVowel split most of this range.
   */
  private boolean isVowel(int code) {
    return code >= 0x09be && code <= 0x09cc;
  }

  private boolean isPreVowel(int code) {
    return code == 0x09bf || code == 0x09c7 || code == 0x09c8;
  }

  private boolean isPostVowel(int code) {
    return code == 0x09be || code == 0x09c0 || code == 0x09c1 || code == 0x09c2 || code == 0x09c3
      || code == 0x09cb || code == 0x09cc;
  }

  private boolean isLetter(int code) {
    return Character.isLetter(code) || isBanglaLetter(code);
  }

  /**
   * Includes 0x09cf to 0x09d1, the ra-fola, ja-fola and ref key codes, which isLinkableLetter and
   * isConsonant also accept.
   */
  private boolean isBanglaLetter(int code) {
    return code >= 0x0981 && code <= 0x09DF;
  }

  private boolean isLinkableLetter(int code) {
    return (code >= 0x0981 && code <= 0x09b9) || (code >= 0x09dc && code <= 0x09DF) || (code >= 0x09cf && code <= 0x09d1);
  }

  private boolean isConsonant(int code) {
    return (code >= 0x0995 && code <= 0x09b9) || (code >= 0x09dc && code <= 0x09DF) || (code >= 0x09cf && code <= 0x09d1);
  }

  private void keyDownUp(int keyEventCode) {
    // A down and an up event, so the editor handles it as a full key press.
    getCurrentInputConnection().sendKeyEvent(
      new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
    getCurrentInputConnection().sendKeyEvent(
      new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
  }

  private void commitTyped(InputConnection inputConnection) {
    // Unlike handleCharacter's flush, this does not call finishComposingText.
    if (mComposing.length() > 0) {
      inputConnection.commitText(mComposing, 1);
      mComposing.setLength(0);
    }
  }

  private void sendKey(int keyCode) {
    // Newline becomes Enter, digits become key events (e.g. '7' gives KEYCODE_0 + 7, which is
    // KEYCODE_7) and any other code is committed as text.
    switch (keyCode) {
      case '\n':
        keyDownUp(KeyEvent.KEYCODE_ENTER);
        break;
      default:
        if (keyCode >= '0' && keyCode <= '9') {
          keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
        } else {
          getCurrentInputConnection().commitText(
            String.valueOf((char) keyCode), 1);
        }
        break;
    }
  }

  // Implementation of KeyboardViewListener

  @Override
  public void onKey(int primaryCode, int[] keyCodes) {
    InputConnection ic = getCurrentInputConnection();
    // Pause marks and word separators are checked first, so a code in either string never reaches
    // the switch below.
    int pauseIndex = pauseMarkAt(primaryCode);
    if (pauseIndex >= 0) {
      if (mComposing.length() > 0) {
        commitTyped(ic);
      }
      // In normal text fields a space before the mark is removed and one is added after it; other
      // fields get the mark alone.
      CharSequence chars = ic.getTextBeforeCursor(1, 0);
      boolean isNormalText = isTextViewTypeNormal(getCurrentInputEditorInfo().inputType & InputType.TYPE_MASK_VARIATION);
      // remove space if previous char is space and current char is a pause mark
      if (chars.length() == 1 && chars.charAt(0) == ' ' && isNormalText) {
        ic.deleteSurroundingText(1, 0);
      }
      // commit the pause mark
      sendKey(primaryCode);
      if (isNormalText) {
        ic.commitText(" ", 1);
      }
      // if it's a sentence end, then make the next letter capital
      if (pauseIndex > 0 && mLang == Lang.ENGLISH && isNormalText && !mCapsLock) {
        // On a non-letter layout the capital is deferred through mPendingCaps until qwerty
        // returns.
        if (mType == Type.LETTERS) {
          updateKeyboardViewShiftState();
        } else {
          mPendingCaps = true;
        }
      }
      updateShiftKeyState(getCurrentInputEditorInfo());
    } else if (isWordSeparator(primaryCode)) {
      if (mComposing.length() > 0) {
        commitTyped(ic);
      }
      sendKey(primaryCode);
      updateShiftKeyState(getCurrentInputEditorInfo());
    } else {
      switch (primaryCode) {
        case KEYCODE_MODE_GLYPHS:
          // Each mode key toggles between its layout and letters and starts on the base keyboard
          // of the pair.
          mType = mType != Type.GLYPHS ? Type.GLYPHS : Type.LETTERS;
          mAltKeys = false;
          setKeyboards();
          break;
        case Keyboard.KEYCODE_ALT:
          mType = mType != Type.NUMBERS ? Type.NUMBERS : Type.LETTERS;
          mAltKeys = false;
          setKeyboards();
          break;
        case Keyboard.KEYCODE_DELETE:
          handleBackspace();
          break;
        case Keyboard.KEYCODE_SHIFT:
          handleShift();
          break;
        case Keyboard.KEYCODE_DONE:
          handleEnter();
          break;
        case Keyboard.KEYCODE_MODE_CHANGE:
          switchLanguage();
          break;
        default:
          handleCharacter(ic, primaryCode);
          break;
      }
    }
  }

  @Override
  public void onText(CharSequence text) {

  }

  @Override
  public void swipeRight() {
  }

  @Override
  public void swipeLeft() {
  }

  @Override
  public void swipeDown() {
  }

  @Override
  public void swipeUp() {
  }

  @Override
  public void onPress(int primaryCode) {
    giveHapticFeedback();
  }

  @Override
  public void onRelease(int primaryCode) {
  }

  // unpublic methods
  private boolean isWordSeparator(int code) {
    // The code is cast to char before the search, so only codes that appear in the resource string
    // count.
    return mWordSeparators.contains(String.valueOf((char) code));
  }

  private int pauseMarkAt(int code) {
    // Returns -1 when the code is not a pause mark.
    return mPauseMarks.indexOf(code);
  }

  private boolean isTextViewTypeNormal(int type) {
    // Only these variations count as normal, so e.g. password, email and URI fields get no
    // automatic spacing or capitals after pause marks.
    Integer[] normalVariations = {InputType.TYPE_TEXT_VARIATION_NORMAL,
      InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE, InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
      InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
      InputType.TYPE_TEXT_VARIATION_PERSON_NAME};
    return Arrays.asList(normalVariations).contains(type);
  }

  private void giveHapticFeedback() {
    if (mHapticFeedbackEnabled) {
      // A 30 ms pulse on each key press while the preference is on.
      mVibrator.vibrate(30);
    }
  }

}

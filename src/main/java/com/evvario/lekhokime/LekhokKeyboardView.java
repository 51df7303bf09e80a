package com.evvario.lekhokime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * LekhokKeyboardView
 * 
 * Custom KeyboardView for Lekhok IME
 * 
 */

public class LekhokKeyboardView extends KeyboardView {
	// Used to retrieve custom attributes.
	private static final String CUSTOM_ATTRS_NAMESPACE = "http://schemas.evvario.com/res/android"; 

	private PopupWindow mPreviewWindow;

	// Containers for the main and the alternate keys.
	private Keyboard.Key[] mMainKeys;
	private Keyboard.Key[] mAltKeys;
	// These values are required for calculating key positions.
	private Keyboard mMainKeyboard;
	private Keyboard mSecondaryKeyboard;

	// Colors
	private int mMainKeyColor;
	private int mAltKeyColor;
	private int mSpecialKeyBg;

	// Misc
	private int mProximityThreshold;
	private Paint mPaint;
	private TextView mPreviewText;
	private int mVerticalErrorCorrection;
	private float mVerticalErrorFactor;
	private int mSpaceTextPadding;
	private String mLanguage = "";
	private boolean mDrawLanguage = false;
	private Resources mResources;
	Typeface mTypeface;

	// Parameters
	private int mMainKeySize, mAltKeySize,
			mPreviewTextSize, mPaddingTop,
			mPaddingBottom;

	private static final int NOT_A_KEY = -1;
	// Keys, which shouldn't trigger preview popup.
	private static final int[] SPECIAL_CHARS = { -7, Keyboard.KEYCODE_ALT, Keyboard.KEYCODE_DELETE,
			Keyboard.KEYCODE_DONE, Keyboard.KEYCODE_CANCEL, Keyboard.KEYCODE_MODE_CHANGE,
			Keyboard.KEYCODE_SHIFT, 32 };

	// If set to true, the main keyboard keys will be redrawn.
	private boolean mRedrawMainKeyboard;

	// If set to true, popup overlay during long press will not appear.
	private boolean longPress = false;

	// Dismisses the preview popup shown in onTouchEvent().
	private Runnable mRemovePopup = new Runnable() {
		@Override
		public void run() {
			mPreviewWindow.dismiss();
		}
	};

	//Constructor
	public LekhokKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs before the fields below are set, and only touches the secondary keyboard fields.
		initCustomAttr(context, attrs);
		mResources = getResources();
		mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/fontello.ttf");
		mPaint = new Paint();
		mPaint.setTextAlign(Align.CENTER); mPaint.setAntiAlias(true);
		mPaint.setTypeface(mTypeface);

		mPaddingTop = mResources.getDimensionPixelSize(R.dimen.paddingTop);
		mPaddingBottom = mResources.getDimensionPixelSize(R.dimen.paddingBottom);
		mSpaceTextPadding = mResources.getDimensionPixelSize(R.dimen.spaceTextPadding);

		mMainKeyColor = mResources.getColor(R.color.main_key);
		mAltKeyColor = mResources.getColor(R.color.alt_key);
		mSpecialKeyBg = mResources.getColor(R.color.special_key_bg);

		mMainKeySize = mResources.getDimensionPixelSize(R.dimen.mainKeyTextSize);
		mAltKeySize = mResources.getDimensionPixelSize(R.dimen.altKeyTextSize);
		mPreviewTextSize = mResources.getDimensionPixelSize(R.dimen.previewTextSize);

		TypedValue outValue = new TypedValue();
		mResources.getValue(R.dimen.verticalErrorFactor, outValue, true);
		mVerticalErrorFactor = outValue.getFloat();

		// Must come after mTypeface and mPreviewTextSize are set, because it reads both.
		setupPreviewLayout(context);
		// Disable default preview
		setPreviewEnabled(false);
	}

    private void initCustomAttr(Context context, AttributeSet attrs) {
        mRedrawMainKeyboard = attrs.getAttributeBooleanValue(CUSTOM_ATTRS_NAMESPACE, "redrawMainKeyboard", false);
        int sId = attrs.getAttributeResourceValue(CUSTOM_ATTRS_NAMESPACE, "secondaryKeyboardLayout", 0);
        if (sId != 0) {
            setSecondaryKeyboard(new Keyboard(context, sId));
        }
    }

	private void setupPreviewLayout(Context context) {
		mPreviewWindow = new PopupWindow(context);
		mPreviewText = new TextView(context);
		mPreviewText.setTypeface(mTypeface);
		mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPreviewTextSize);

		mPreviewText.setGravity(Gravity.CENTER);
		mPreviewText.setTextColor(Color.WHITE);
		mPreviewWindow.setContentView(mPreviewText);

		mPreviewWindow.setAnimationStyle(R.style.PopupAnimation);
		mPreviewWindow.setTouchable(false);
	}

	// Computes the squared proximity threshold from the main keys' average size.
	private void computeProximityThreshold(Keyboard keyboard) {
		if (keyboard == null || mMainKeys == null) {
			return;
		}
		int length = mMainKeys.length;
		int dimensionSum = 0;
		for (Key key : mMainKeys) {
			dimensionSum += Math.min(key.width, key.height) + key.gap;
		}
		// Skips the update on a negative sum or no keys, leaving the previous threshold in place.
		if (dimensionSum < 0 || length == 0) {
			return;
		}
		// Example: keys 80x100 with gap 10 give 90 each, and 90 × 1.4 = 126, so the threshold
		// becomes 15876. It is squared so it can be compared directly with squaredDistanceFrom.
		mProximityThreshold = (int) (dimensionSum * 1.4f / length);
		mProximityThreshold *= mProximityThreshold; // Square it for comparison
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//if user wants redraw
		if (mRedrawMainKeyboard){
			// Paint color for main keys.
			mPaint.setTextSize(mMainKeySize);
			mPaint.setColor(mMainKeyColor);
			int length = mMainKeys.length;
			for (int i = 0; i < length; ++i) { // Loop through all the keys
				Key mainKey = mMainKeys[i];
				// The space key gets a rounded background, plus the language name when
				// mDrawLanguage is set.
				if (mainKey.codes[0] == 32) {
					Drawable d = mResources.getDrawable(R.drawable.round_rect_default);
					int height = (int) (mPaint.descent() - mPaint.ascent());
					d.setBounds( mainKey.x + 10 , mainKey.y + (mainKey.height * 3 / 4) - height - mSpaceTextPadding,
							mainKey.x + mainKey.width - 10, mainKey.y + (mainKey.height * 3 / 4) + mSpaceTextPadding );
					d.draw(canvas);

					if (mDrawLanguage) {
						mPaint.setTextSize(mAltKeySize);
						mPaint.setColor(Color.WHITE);
						canvas.drawText(mLanguage, mainKey.x + mainKey.width / 2, mainKey.y + (mainKey.height * 3 / 4) - height / 4, mPaint);
						// Restores the main-key paint for the remaining keys.
						mPaint.setTextSize(mMainKeySize);
						mPaint.setColor(mMainKeyColor);
					}
				} else {
					if (mainKey.label == null) continue;

					String label = mainKey.label.toString();

					if (isShifted()) {
						label = label.toUpperCase();
					}
					// Draw the label lower when a different alt label is shown above it
					if (mAltKeys != null && length == mAltKeys.length && mAltKeys[i].label != null && !mAltKeys[i].label.equals(mainKey.label)) {
						canvas.drawText(label, mainKey.x + mainKey.width / 2, mainKey.y + mainKey.height - mPaddingBottom, mPaint);
					} else
						canvas.drawText(label, mainKey.x + mainKey.width / 2, mainKey.y + (mainKey.height * 3 / 4), mPaint);
				}
			} //The end of for
		}
		// Alt key labels
		if (mSecondaryKeyboard != null && mMainKeys.length == mAltKeys.length) {
			mPaint.setTextSize(mAltKeySize);
			mPaint.setColor(mAltKeyColor);
			int length = mAltKeys.length;
			for (int i = 0 ; i < length ; i++ ) {
				Key secondaryKey = mAltKeys[i];
				Key mainKey = mMainKeys[i];
				// An alt label identical to the main label is not drawn twice.
				if ( secondaryKey.label != null && !secondaryKey.label.equals(mainKey.label) ) {
					canvas.drawText(secondaryKey.label.toString(), mainKey.x + (mainKey.width / 2), mainKey.y + mPaddingTop, mPaint);
				}
			}
		}
	}

	// Calculate offset for miss-hit vertical distance errors.
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a factor of 0.02 on a 400 px view gives 8 px. Touches are shifted up by this
		// amount before the key lookup.
		mVerticalErrorCorrection = Math.round(mVerticalErrorFactor * h);
	}

	// Shows popup on user long presses on a key with the key's alternate
	// keyboard key.
	@Override
	protected boolean onLongPress(Key key) {
		// binarySearch requires SPECIAL_CHARS to stay sorted ascending. A negative result means
		// the code is not special.
		if (Arrays.binarySearch(SPECIAL_CHARS, key.codes[0]) < 0) {
			int[] codes;
			// Blocks previews on later moves until ACTION_UP resets it.
			longPress = true;

			if (mSecondaryKeyboard != null) {
				Key secondaryKey = getKeyAt(mSecondaryKeyboard, mAltKeys, key.x, key.y);
				showPreviewKey(secondaryKey);
				// Sends the alternate key's code instead of the main key's, when one lies there.
				if (secondaryKey != null) {
					codes = secondaryKey.codes;
					getOnKeyboardActionListener().onKey(codes[0], codes);
				}
			}
			// The long press is consumed even when no secondary keyboard is set.
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		int action = me.getAction(), x = (int) me.getX(), y = (int) me.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Previews follow the finger only while no long press is active.
			if (!longPress) {
				Key mainKey = getKeyAt(mMainKeyboard, mMainKeys, x,
						y - mVerticalErrorCorrection);
				if (mainKey != null) {
					int code = mainKey.codes[0];
					if (Arrays.binarySearch(SPECIAL_CHARS, code) < 0)
						showPreviewKey(mainKey);
					else if (mPreviewWindow.isShowing()) {
						mPreviewWindow.dismiss();
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			longPress = false;
			// Dismissal is delayed 300 ms. A new preview within that time cancels it in
			// showPreviewKey.
			postDelayed(mRemovePopup, 300);
			break;
		}
		// Always passed on so the base view still handles key presses.
		return super.onTouchEvent(me);
	}

    @Override
    public void setKeyboard(Keyboard keyboard) {
    	super.setKeyboard(keyboard);
    	mMainKeyboard = keyboard;
		List<Key> keys = keyboard.getKeys();
    	// mMainKeys must be filled before computeProximityThreshold, which reads it.
    	mMainKeys = keys.toArray(new Key[keys.size()]);
        invalidateAllKeys();
        computeProximityThreshold(keyboard);
    }

    // Assigns the second keyboard to the mSecondaryKeyboard class variable.
	public void setSecondaryKeyboard(Keyboard keyboard) {
		mSecondaryKeyboard = keyboard;
		// Cleared first so a null keyboard also clears the alt keys.
		mAltKeys = null;
		if (keyboard != null) {
			List<Key> keys = keyboard.getKeys();
			mAltKeys = keys.toArray(new Key[keys.size()]);
			invalidateAllKeys();
		}
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public void setDrawLanguage(boolean draw) {
		mDrawLanguage = draw;
	}

	private synchronized void showPreviewKey(Key key) {
		if (key != null) {
			// Set the preview key text.
			String label;
			// Keys are assumed to have a label here.
			label = key.label.toString();
			if (isShifted()) {
				label = label.toUpperCase();
			}
			mPreviewText.setText(label);

			// Calculate popup window position & dimensions.
			int previewWidth = (int) (key.width * 1.5),
			previewHeight = key.height,
			previewX = key.x + (key.width / 2) - (previewWidth / 2),
			previewY = key.y - previewHeight;

			// Show the popup window or update existing view.
			if (mPreviewWindow.isShowing()) {
				// Cancels a pending delayed dismissal so the updated popup stays visible.
				removeCallbacks(mRemovePopup);
				mPreviewWindow.update(previewX, previewY, previewWidth,
						previewHeight);
			} else {
				mPreviewWindow.setWidth(previewWidth);
				mPreviewWindow.setHeight(previewHeight);
				mPreviewWindow.showAtLocation(this, Gravity.NO_GRAVITY,
						previewX, previewY);
			}
		} else {
			mPreviewWindow.dismiss();
		}
	}

	// Returns the closest key from the keyboard considering the the register
	// threshold.
	private Key getKeyAt(Keyboard keyboard, Key[] keys, int x, int y) {
		// Starting one above the threshold means only keys within range can become closestKey.
		int primaryIndex = NOT_A_KEY, closestKey = NOT_A_KEY, closestKeyDist = mProximityThreshold + 1;
		int[] nearestKeyIndices = keyboard.getNearestKeys(x, y);
		int keyCount = nearestKeyIndices.length;
		for (int i = 0; i < keyCount; i++) {
			Key key = keys[nearestKeyIndices[i]];
			int dist;
			boolean isInside = key.isInside(x, y);
			// A key containing the point always wins over a merely close one.
			if (isInside) {
				primaryIndex = nearestKeyIndices[i];
			}
			// TODO: Find a more accurate and elegant distance calculation
			// algorithm. Have to choose the (x,y) coordinate of a key
			// carefully otherwise.
			if (((dist = key.squaredDistanceFrom(x, y)) < mProximityThreshold || isInside) 
					&& key.codes[0] > 32 && dist < closestKeyDist) {
				closestKeyDist = dist;
				closestKey = nearestKeyIndices[i];
			}
		}
		if (primaryIndex == NOT_A_KEY) {
			primaryIndex = closestKey;
		}
		// Returns null when no key contains the point and none is within range.
		return primaryIndex != NOT_A_KEY ? keys[primaryIndex] : null;
	}

}

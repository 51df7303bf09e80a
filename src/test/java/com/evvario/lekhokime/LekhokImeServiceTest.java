/*
 * Drives LekhokImeService without a real input method window: the service is created and its input
 * view built as the framework would, then each focus call puts up a fresh EditText and binds its
 * InputConnection and EditorInfo to the service before onStartInputView. Keys go straight to
 * onKey, with the main looper idled after each. Assertions read the EditText's text and composing
 * span and the labels of the keyboard the view shows, where the first key's label tells the
 * layouts apart.
 */
package com.evvario.lekhokime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Vibrator;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Hosts LekhokImeService as Android does and types into an EditText through it. */
@RunWith(RobolectricTestRunner.class)
public class LekhokImeServiceTest {

  private LekhokImeService service;
  private LekhokKeyboardView view;
  private EditText editText;

  private void start(int inputType) {
    // setupService creates the service and runs onCreate; the two calls after it follow the order
    // the framework uses before input starts.
    service = Robolectric.setupService(LekhokImeService.class);
    service.onInitializeInterface();
    view = (LekhokKeyboardView) service.onCreateInputView();
    focus(inputType, EditorInfo.IME_NULL);
  }

  private void focus(int inputType, int imeOptions) {
    // A new activity and EditText each time, so a later focus call models moving to another field.
    Activity activity = Robolectric.setupActivity(Activity.class);
    editText = new EditText(activity);
    editText.setInputType(inputType);
    editText.setImeOptions(imeOptions);
    activity.setContentView(editText);
    editText.requestFocus();
    // Reports window focus to the view hierarchy, as a real focused field would have.
    editText.getViewRootImpl().windowFocusChanged(true);
    EditorInfo info = new EditorInfo();
    // Fills info with the EditText's input type and IME options, which the tests show choose the
    // keyboard and the Enter label.
    InputConnection ic = editText.onCreateInputConnection(info);
    // doStartInput is not public, so reflection binds the connection and EditorInfo; false marks a
    // fresh start rather than a restart.
    ReflectionHelpers.callInstanceMethod(InputMethodService.class, service, "doStartInput",
        ClassParameter.from(InputConnection.class, ic),
        ClassParameter.from(EditorInfo.class, info),
        ClassParameter.from(boolean.class, false));
    service.onStartInputView(info, false);
  }

  private void type(int... codes) {
    for (int code : codes) {
      // Each key is sent with itself as its only code.
      service.onKey(code, new int[] {code});
      // Idling runs anything the key posted before the next key arrives.
      ShadowLooper.idleMainLooper();
    }
  }

  private void type(String chars) {
    // chars() yields UTF-16 units; each Bangla letter used here fits in one.
    type(chars.chars().toArray());
  }

  private String shiftLabel() {
    return label(view.getKeyboard().getShiftKeyIndex());
  }

  private String enterLabel() {
    return ((LekhokKeyboard) view.getKeyboard()).getEnterKey().label.toString();
  }

  private boolean composing() {
    // The span start is negative when nothing is composing.
    return BaseInputConnection.getComposingSpanStart(editText.getText()) >= 0;
  }

  private String text() {
    return editText.getText().toString();
  }

  private String label(int index) {
    return view.getKeyboard().getKeys().get(index).label.toString();
  }

  @Test
  public void startsInBanglaAndTypesBanglaThenEnglish() {
    start(InputType.TYPE_CLASS_TEXT);
    // A first key of "ক" marks the Bangla layout and "q" the English one; -2 switches between them
    // and leaves typed text in place.
    assertEquals("ক", label(0));
    type("কখ ");
    type(-2);
    assertEquals("q", label(0));
    type("hi");
    assertEquals("কখ hi", text());
    type(-2);
    assertEquals("ক", label(0));
  }

  @Test
  public void preBaseVowelLandsAfterItsConsonant() {
    start(InputType.TYPE_CLASS_TEXT);
    type("িকেখ");
    // Vowel signs typed before their consonants end up after them in the text.
    assertEquals("কিখে", text());
  }

  @Test
  public void glyphJoinsThePreviousLetterThenLettersReturn() {
    start(InputType.TYPE_CLASS_TEXT);
    type("ক");
    // After "ক", code -7 changes key 38's label; the next letter joins "ক" into "ক্ষ" and key 38
    // gets its usual label back.
    type(-7);
    assertEquals("\u09dc", label(38));
    type("ষ");
    assertEquals("ক্ষ", text());
    assertEquals("্", label(38));
  }

  @Test
  public void refJaFolaAndRaFolaArePlaced() {
    start(InputType.TYPE_CLASS_TEXT);
    type('ক', 0x09d1, ' ', 0x09bf, 'ক', 0x09d1, ' ', 'ক', -7, 0x09d0, ' ', 0x09bf, 'ক', -7, 0x09cf);
    // Each space ends a word; the expected text shows where each special code lands around its
    // consonant, with a zero-width non-joiner in the third word.
    assertEquals("র্ক র্কি ক\u200c্য ক্রি", text());
  }

  @Test
  public void banglaBackspaceDeletesByCluster() {
    start(InputType.TYPE_CLASS_TEXT);
    type("িক");
    type(-5);
    // Deleting the consonant leaves the vowel sign typed before it behind a zero-width space; the
    // next delete clears both.
    assertEquals("\u200bি", text());
    type(-5);
    assertEquals("", text());
    type('ক', -7, 'ষ', 0x09d1);
    assertEquals("র্ক্ষ", text());
    // Delete first removes the part 0x09d1 added, leaving the joined pair whole.
    type(-5);
    assertEquals("ক্ষ", text());
    type(" খ ");
    editText.setSelection(0, text().length());
    // With the whole text selected, one delete clears everything.
    type(-5);
    assertEquals("", text());
  }

  @Test
  public void englishShiftCyclesAndBackspaceTrims() {
    start(InputType.TYPE_CLASS_TEXT);
    type(-2);
    // English shift has three label states: off, one-shot after one press, locked after two; a
    // letter typed in one-shot returns it to off, as "ABCd" shows.
    assertEquals("\u09d2", shiftLabel());
    type(-1);
    assertEquals("\u09d3", shiftLabel());
    type("a");
    assertEquals("\u09d2", shiftLabel());
    type(-1, -1);
    assertEquals("\u09d4", shiftLabel());
    type("bc");
    type(-1);
    assertEquals("\u09d2", shiftLabel());
    type("d");
    assertEquals("ABCd", text());
    // Delete trims one letter and the rest stays composing.
    type(-5);
    assertEquals("ABC", text());
    assertTrue(composing());
  }

  @Test
  public void numbersKeyAndShiftSwapTheKeyboardsOfAPair() {
    start(InputType.TYPE_CLASS_TEXT);
    type(-1);
    // Shift swaps between the two keyboards of a pair and -6 moves between the letter pair and a
    // digit pair; both digit layouts shift to the same "[" layout, and -6 from it returns to
    // English letters once -2 chose English.
    assertEquals("অ", label(0));
    type(-6);
    assertEquals("১", label(0));
    type(-1);
    assertEquals("[", label(0));
    type(-6, -2, -6);
    assertEquals("1", label(0));
    type(-1);
    assertEquals("[", label(0));
    type(-6);
    assertEquals("q", label(0));
  }

  @Test
  public void pauseMarksFixSpacingAndSentenceEndCapitalises() {
    start(InputType.TYPE_CLASS_TEXT);
    type("ক ।");
    type(-2);
    type("a ,b .c?");
    // Spaces before "।", "," and "." are dropped and one follows each mark; after "." the next
    // letter is capitalised, and after "?" shift shows the same one-shot label as a single press.
    assertEquals("ক। a, b. C? ", text());
    assertEquals("\u09d3", shiftLabel());
  }

  @Test
  public void wordSeparatorCommitsTheComposingText() {
    start(InputType.TYPE_CLASS_TEXT);
    type("কখ");
    assertTrue(composing());
    type("-");
    // A separator commits the composing word and is inserted after it.
    assertEquals("কখ-", text());
    assertFalse(composing());
  }

  @Test
  public void enterReachesTheEditorAndItsLabelFollowsImeOptions() {
    start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    type("a");
    type(-4);
    // In a multi-line field the Enter code inserts a newline.
    assertEquals("a\n", text());
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
    // No action, search and go each give the Enter key a different label.
    assertEquals("\u09d9", enterLabel());
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
    assertEquals("\u09db", enterLabel());
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO);
    assertEquals("\u09d6", enterLabel());
  }

  @Test
  public void fieldTypesChooseTheKeyboard() {
    start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    // Email and password fields get the English letters and phone and number fields the digits,
    // whatever layout was last used.
    assertEquals("q", label(0));
    type(-2);
    focus(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_NULL);
    assertEquals("q", label(0));
    focus(InputType.TYPE_CLASS_PHONE, EditorInfo.IME_NULL);
    assertEquals("1", label(0));
    focus(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_NULL);
    assertEquals("1", label(0));
  }

  @Test
  public void changingFieldAfterShiftKeepsAKeyboard() {
    start(InputType.TYPE_CLASS_TEXT);
    type(-1);
    focus(InputType.TYPE_CLASS_PHONE, EditorInfo.IME_NULL);
    // Even with a shifted layout active, a phone field still gets the digits, and after -2, -6 and
    // shift a password field still gets the English letters.
    assertEquals("1", label(0));
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
    type(-2, -6, -1);
    focus(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_NULL);
    assertEquals("q", label(0));
  }

  @Test
  public void movingTheCursorAwayEndsComposing() {
    start(InputType.TYPE_CLASS_TEXT);
    type("কখ");
    editText.setSelection(0);
    // Reports the move as the framework would: old cursor at 2, new cursor at 0, composing span 0
    // to 2.
    service.onUpdateSelection(2, 2, 0, 0, 0, 2);
    assertFalse(composing());
    type("গ");
    // The new letter goes in at the cursor, not into the old word.
    assertEquals("গকখ", text());
  }

  @Test
  public void hapticFeedbackFollowsTheSettingsScreen() {
    start(InputType.TYPE_CLASS_TEXT);
    Vibrator vibrator = service.getSystemService(Vibrator.class);
    service.onPress('ক');
    assertFalse(shadowOf(vibrator).isVibrating());
    LekhokSettings settings = Robolectric.setupActivity(LekhokSettings.class);
    ShadowLooper.idleMainLooper();
    // Clicking the first item flips the checkbox, and the next focus picks up the change.
    settings.getListView().performItemClick(null, 0, 0);
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
    service.onPress('ক');
    assertTrue(shadowOf(vibrator).isVibrating());
    assertEquals(30, shadowOf(vibrator).getMilliseconds());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void touchShowsPreviewAndLongPressTypesTheSecondaryKey() {
    start(InputType.TYPE_CLASS_TEXT);
    // Android shows the input view in the input method's window; here an activity's window holds it.
    ((Activity) editText.getContext()).addContentView(view,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ShadowLooper.idleMainLooper();
    Keyboard.Key key = view.getKeyboard().getKeys().get(0);
    // Presses key 0 five pixels in from its left edge at mid-height, which shows its preview
    // popup.
    view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, key.x + 5, key.y + key.height / 2, 0));
    PopupWindow preview = shadowOf(service.getApplication()).getLatestPopupWindow();
    assertTrue(preview.isShowing());
    assertEquals("ক", ((TextView) preview.getContentView()).getText().toString());
    // The text size is a float and the dimension an int, hence the half-pixel tolerance.
    assertEquals(service.getResources().getDimensionPixelSize(R.dimen.previewTextSize),
        ((TextView) preview.getContentView()).getTextSize(), 0.5f);
    // The long press types the secondary "অ" and reports the press handled.
    assertTrue(view.onLongPress(key));
    ShadowLooper.idleMainLooper();
    assertEquals("অ", text());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void viewDrawsTheSecondaryLabels() {
    start(InputType.TYPE_CLASS_TEXT);
    view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    int found = 0;
    for (int y = 0; y < bitmap.getHeight(); y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        int pixel = bitmap.getPixel(x, y);
        // The amber of R.color.alt_key, blended a little by anti-aliasing.
        found += Color.red(pixel) > 200 && Color.green(pixel) > 150 && Color.blue(pixel) < 100 ? 1 : 0;
      }
    }
    // At least one amber pixel shows secondary labels were drawn.
    assertTrue(found > 0);
  }

  @Test
  public void viewCopesWithASecondaryKeyboardThatDiffers() {
    start(InputType.TYPE_CLASS_TEXT);
    view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
    // An alt key with an icon and no label.
    Keyboard iconAlt = new LekhokKeyboard(service, R.xml.bangla_alt);
    iconAlt.getKeys().get(0).label = null;
    // Drawing must cope with the null label.
    view.setSecondaryKeyboard(iconAlt);
    view.draw(canvas);
    // A single alt key, far from the long-pressed key of the third row.
    view.setSecondaryKeyboard(new Keyboard(service, R.xml.bangla_alt, "অ", 1, 0));
    assertTrue(view.onLongPress(view.getKeyboard().getKeys().get(25)));
    // The long press is still reported handled, but nothing is typed.
    assertEquals("", text());
    // More alt keys than main keys.
    view.setKeyboard(new LekhokKeyboard(service, R.xml.num_pad));
    view.setSecondaryKeyboard(new LekhokKeyboard(service, R.xml.bangla_alt));
    // The test passes if this draw completes without an exception.
    view.draw(canvas);
  }
}

package com.evvario.lekhokime;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    service = Robolectric.setupService(LekhokImeService.class);
    service.onInitializeInterface();
    view = (LekhokKeyboardView) service.onCreateInputView();
    focus(inputType, EditorInfo.IME_NULL);
  }

  private void focus(int inputType, int imeOptions) {
    Activity activity = Robolectric.setupActivity(Activity.class);
    editText = new EditText(activity);
    editText.setInputType(inputType);
    editText.setImeOptions(imeOptions);
    activity.setContentView(editText);
    editText.requestFocus();
    editText.getViewRootImpl().windowFocusChanged(true);
    EditorInfo info = new EditorInfo();
    InputConnection ic = editText.onCreateInputConnection(info);
    ReflectionHelpers.callInstanceMethod(InputMethodService.class, service, "doStartInput",
        ClassParameter.from(InputConnection.class, ic),
        ClassParameter.from(EditorInfo.class, info),
        ClassParameter.from(boolean.class, false));
    service.onStartInputView(info, false);
  }

  private void type(int... codes) {
    for (int code : codes) {
      service.onKey(code, new int[] {code});
      ShadowLooper.idleMainLooper();
    }
  }

  private void type(String chars) {
    type(chars.chars().toArray());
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
    assertEquals("ক", label(0));
    type("কখ ");
    type(-2);
    assertEquals("q", label(0));
    type("hi");
    assertEquals("কখ hi", text());
  }
}

package com.evvario.lekhokime;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that xml/method.xml names. Its checkbox sets "haptic_feedback", which
 * LekhokImeService reads on every input view start.
 */
public class LekhokSettings extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);
  }
}

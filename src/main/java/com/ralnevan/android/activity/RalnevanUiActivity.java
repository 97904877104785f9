package com.ralnevan.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the SDK's full-screen web screens. The window resizes for the soft keyboard, so the
 * page's input fields stay visible and the screen's LoadingLayout sees the keyboard open and close.
 * No content view is set here; subclasses may still request window features after super.onCreate.
 */
public abstract class RalnevanUiActivity extends Activity {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }
}

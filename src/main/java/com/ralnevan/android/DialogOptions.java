package com.ralnevan.android;

/**
 * How an SDK web dialog behaves: closed by the back key (cancelable), closed by a touch outside it, shown with a
 * title bar.
 */
public class DialogOptions {
  public boolean cancelable = true;
  public boolean dismissOnTouchOutside = false;
  public boolean showTitleBar = false;
}

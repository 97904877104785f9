/*
 * A red, fully rounded TextView with bold white centred digits, styled once in the constructor and
 * then changed only through setCount.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A small round label showing an unread count. It hides itself while the count is 0.
 */
public class BadgeView extends TextView {
  public BadgeView(Context context) {
    super(context);
    // Converts dp sizes to pixels; for example, at density 2.0 the 9dp radius is 18px, half the
    // 36px minimum height, so the ends are fully round.
    final float density = context.getResources().getDisplayMetrics().density;
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.RED);
    background.setCornerRadius(9 * density);
    setBackground(background);
    setTextColor(Color.WHITE);
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    setTypeface(Typeface.DEFAULT_BOLD);
    setGravity(Gravity.CENTER);
    setMinWidth((int) (18 * density));
    setMinHeight((int) (18 * density));
    setPadding((int) (5 * density), 0, (int) (5 * density), 0);
    // Starts hidden until a positive count is set.
    setCount(0);
  }

  public void setCount(int count) {
    // Zero and negative counts both hide the badge; for example, -3 shows nothing.
    if (count > 0) {
      setText(String.valueOf(count));
      setVisibility(View.VISIBLE);
    } else {
      setText("");
      setVisibility(View.GONE);
    }
  }
}

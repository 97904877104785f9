package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The floating button that opens the portal. It carries a BadgeView with the unread count in its
 * top right corner. theme names the look: the host app's drawable "ralnevan_community_button_"
 * + theme is used as the background when it exists, otherwise a plain rounded button is drawn.
 */
public class CommunityButton extends FrameLayout {

  /** The corner of the screen the button sits in. */
  public static enum Gravity {
    TOP_LEFT(android.view.Gravity.TOP | android.view.Gravity.LEFT),
    TOP_RIGHT(android.view.Gravity.TOP | android.view.Gravity.RIGHT),
    BOTTOM_LEFT(android.view.Gravity.BOTTOM | android.view.Gravity.LEFT),
    BOTTOM_RIGHT(android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT);

    private final int layoutGravity;

    private Gravity(int layoutGravity) {
      this.layoutGravity = layoutGravity;
    }

    /** The android.view.Gravity value for FrameLayout.LayoutParams. */
    public int getLayoutGravity() {
      return this.layoutGravity;
    }
  }

  private final BadgeView badgeView;

  public CommunityButton(Context context, String theme) {
    super(context);
    final float density = context.getResources().getDisplayMetrics().density;
    final TextView face = new TextView(context);
    final int padding = (int) (6 * density);
    // room for the badge, which overlaps the face's top right corner
    setPadding(0, padding, padding, 0);
    final int drawableId = theme == null ? 0 : context.getResources().getIdentifier(
        "ralnevan_community_button_" + theme, "drawable", context.getPackageName());
    if (drawableId != 0) {
      face.setBackgroundResource(drawableId);
    } else {
      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.argb(0xCC, 0x33, 0x33, 0x33));
      background.setCornerRadius(8 * density);
      face.setBackground(background);
      face.setText("Community");
      face.setTextColor(Color.WHITE);
      face.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      face.setPadding((int) (10 * density), padding, (int) (10 * density), padding);
    }
    addView(face, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));
    badgeView = new BadgeView(context);
    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        android.view.Gravity.TOP | android.view.Gravity.RIGHT);
    badgeParams.topMargin = -padding;
    badgeParams.rightMargin = -padding;
    addView(badgeView, badgeParams);
    setClipChildren(false);
    setClipToPadding(false);
    setClickable(true);
  }

  public void setBadgeCount(int count) {
    badgeView.setCount(count);
  }
}

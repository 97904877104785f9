/*
 * Wraps a BalanceButton and passes clickability, layout, visibility and update calls straight to
 * it. The wrapped button is a public field that is set in the constructor.
 */
package jp.obtarel.platform;

import android.view.ViewGroup;

import com.ralnevan.android.social.BalanceButton;

public final class PlatformBalanceButton {
    public BalanceButton Button;

    public PlatformBalanceButton(BalanceButton button) {
        Button = button;
    }

    public void setClickable(boolean clickable) {
        Button.setClickable(clickable);
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        Button.setLayoutParams(params);
    }

    public void setVisibility(int visibility) {
        Button.setVisibility(visibility);
    }

    public void update() {
        Button.update();
    }
}

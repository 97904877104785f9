package com.ralnevan.android.sphybrid;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.ralnevan.android.ad.RalnevanAdOfferwall;
import com.ralnevan.android.ad.RalnevanAdPopupDialog;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.PlatformBalanceButton;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

/**
 * The game view: a WGFAbsoluteLayout frame holding the game's web view at the autofit rect, and
 * the platform views placed over the page (community button, balance button, input mask, ads).
 * Rects from the page are in design coordinates and are scaled and placed like the web view.
 */
public class GameViewController {
	public enum CornerType {
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	}

	private final Dot activity;
	private final Dot.AutofitFrame autofit;
	private final WGFAbsoluteLayout frameView;
	private final WGFWebView webView;
	private final GameWebViewClient webViewClient;

	private boolean ralnevanButtonShown = false;
	private PlatformBalanceButton balanceButton = null;
	private View maskView = null;
	private RalnevanAdPopupDialog popupDialog = null;
	private RalnevanAdOfferwall offerwall = null;

	public GameViewController(Dot activity, Dot.AutofitFrame autofit) {
		this.activity = activity;
		this.autofit = autofit;
		frameView = new WGFAbsoluteLayout(activity);
		webView = new WGFWebView(activity);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		webViewClient = new GameWebViewClient();
		webView.setWebViewClient(webViewClient);
		frameView.addView(webView, autofit.viewRect.getLayoutParams());
	}

	public WGFAbsoluteLayout getFrameView() {
		return frameView;
	}

	public WGFWebView getWebView() {
		return webView;
	}

	public GameWebViewClient getWebViewClient() {
		return webViewClient;
	}

	public void loadURL(String url) {
		webView.loadUrl(url);
	}

	// A rect of the page (design coordinates) as a rect of the frame (pixels).
	private WGFViewRect toFrame(WGFViewRect rect) {
		float scale = autofit.viewScale;
		WGFViewRect view = autofit.viewRect;
		return new WGFViewRect(view.left + Math.round(rect.left * scale), view.top + Math.round(rect.top * scale),
				Math.round(rect.width * scale), Math.round(rect.height * scale));
	}

	public void showRalnevanButton(CornerType corner) {
		Service.showCommunityButton(activity, Service.Gravity.valueOf(corner.name()), null);
		ralnevanButtonShown = true;
	}

	public void hideRalnevanButton() {
		if (ralnevanButtonShown) {
			Service.hideCommunityButton();
			ralnevanButtonShown = false;
		}
	}

	/**
	 * Places the platform's balance button at rect, replacing one shown before.
	 */
	public void showBalanceButton(WGFViewRect rect) {
		final WGFViewRect frameRect = toFrame(rect);
		PlatformProxy.getBalanceButton(activity, frameRect, new PlatformSuccessCallback() {
			@Override
			public void onSuccess(PlatformBalanceButton button) {
				hideBalanceButton();
				button.setLayoutParams(frameRect.getLayoutParams());
				frameView.addView(button.Button);
				balanceButton = button;
			}
		});
	}

	public void hideBalanceButton() {
		if (balanceButton != null) {
			frameView.removeView(balanceButton.Button);
			balanceButton = null;
		}
	}

	public void updateBalanceButton() {
		if (balanceButton != null) {
			balanceButton.update();
		}
	}

	/**
	 * The platform makes the balance label; in JP it shows none (PlatformProxy.getBalanceLabel),
	 * so the colour and alignment go nowhere.
	 */
	public void showBalanceLabel(WGFViewRect rect, int alpha, int red, int green, int blue, String align) {
		PlatformProxy.getBalanceLabel(activity, toFrame(rect), new PlatformSuccessCallback());
	}

	public void hideBalanceLabel() {
		// showBalanceLabel shows no label in JP, so there is none to hide.
	}

	/**
	 * Opens the platform's bank; the balance button is read again when it closes.
	 */
	public void openBankDialog() {
		PlatformProxy.openBankDialog(activity, new PlatformSuccessCallback() {
			@Override
			public void onDismiss() {
				updateBalanceButton();
			}
		});
	}

	/**
	 * Lays a view over the whole frame that takes every touch, until removeMaskView.
	 */
	public void addMaskView() {
		if (maskView == null) {
			maskView = new View(activity);
			maskView.setClickable(true);
			frameView.addView(maskView, new WGFAbsoluteLayout.LayoutParams(0, 0,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void removeMaskView() {
		if (maskView != null) {
			frameView.removeView(maskView);
			maskView = null;
		}
	}

	public void setPopupDialog(RalnevanAdPopupDialog popupDialog) {
		this.popupDialog = popupDialog;
	}

	public void setOfferwall(RalnevanAdOfferwall offerwall) {
		this.offerwall = offerwall;
	}

	public void destroy() {
		dismiss(popupDialog);
		popupDialog = null;
		dismiss(offerwall);
		offerwall = null;
		hideBalanceButton();
		removeMaskView();
		hideRalnevanButton();
		frameView.removeView(webView);
		webView.destroy();
	}

	private static void dismiss(Dialog ad) {
		if (ad != null) {
			ad.dismiss();
		}
	}
}

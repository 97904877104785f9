package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * The splash shown while the game boots: a background image from the assets, placed at the given
 * layout params (in a WGFAbsoluteLayout), and a spinner in the middle of the screen. getView is the
 * full-screen container to add to the activity's root view.
 */
public class GameSplashScreen {
	private static final String TAG = "GameSplashScreen";

	private final Activity activity;
	private final FrameLayout view;
	private final ImageView background;
	private final ProgressBar progress;
	private Bitmap bitmap;

	public GameSplashScreen(Activity activity, ViewGroup.LayoutParams backgroundParams) {
		this.activity = activity;
		view = new FrameLayout(activity);
		WGFAbsoluteLayout frame = new WGFAbsoluteLayout(activity);
		background = new ImageView(activity);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		frame.addView(background, backgroundParams);
		view.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progress = new ProgressBar(activity);
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);
		view.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * Shows the image of the given asset file as the background.
	 */
	public void loadBackground(String assetName) {
		InputStream in = null;
		try {
			in = activity.getAssets().open(assetName);
			Bitmap loaded = BitmapFactory.decodeStream(in);
			unloadBackground();
			bitmap = loaded;
			background.setImageBitmap(bitmap);
		} catch (IOException e) {
			Log.e(TAG, "cannot load " + assetName + ": " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void unloadBackground() {
		background.setImageDrawable(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void showProgressView() {
		progress.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		progress.setVisibility(View.GONE);
	}

	public View getView() {
		return view;
	}
}

package com.ralnevan.android.sphybrid.widgets;

import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;

/**
 * A rectangle in pixels, position first: left, top, width, height.
 */
public class WGFViewRect {
	private static final float WVGA_WIDTH = 480f;
	private static final float WVGA_HEIGHT = 800f;

	public int left;
	public int top;
	public int width;
	public int height;

	public WGFViewRect() {
	}

	public WGFViewRect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Layout params that place a view at this rect inside a WGFAbsoluteLayout.
	 */
	public ViewGroup.LayoutParams getLayoutParams() {
		return new WGFAbsoluteLayout.LayoutParams(left, top, width, height);
	}

	/**
	 * This rect, given in WVGA coordinates (480x800), scaled to the screen (ScreenUtils must be
	 * initialised). Each axis has its own scale.
	 */
	public WGFViewRect convertWVGAtoScreenSize() {
		float sx = ScreenUtils.getScreenWidth() / WVGA_WIDTH;
		float sy = ScreenUtils.getScreenHeight() / WVGA_HEIGHT;
		return new WGFViewRect(Math.round(left * sx), Math.round(top * sy), Math.round(width * sx), Math.round(height * sy));
	}
}

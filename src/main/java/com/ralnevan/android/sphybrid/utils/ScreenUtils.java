/*
 * Works out the screen metrics once and serves them through static getters. init asks
 * getDisplayMetricsByModel for a DisplayMetrics, which uses fixed width, height and dpi for
 * certain model strings and the default display's real metrics otherwise, then picks a status bar
 * height from the dpi. The getters read the static fields that init fills, so init must run first.
 * convertRectsToScreenSize does not use that state.
 */
package com.ralnevan.android.sphybrid.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;
import java.util.Iterator;

public class ScreenUtils {
	/**
	 * Set only by init; it is null before that, so getScreenWidth, getScreenHeight and
	 * getScreenDensity throw a NullPointerException if called earlier.
	 */
	private static DisplayMetrics sDisplayMetrics;
	private final static int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private final static int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private final static int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private final static int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;
	private static int statusBarHeight;
	/**
	 * Set to true by one model match in getDisplayMetricsByModel and never set back to false.
	 */
	private static boolean hasLeftPadding = false;
	
	/**
	 * Matches are substring checks on Build.MODEL, plus Build.PRODUCT for two entries that share a
	 * model string, and the first match wins.
	 */
	private static DisplayMetrics getDisplayMetricsByModel(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		
		String model = android.os.Build.MODEL;
		String product = android.os.Build.PRODUCT;
		
		// Some known devices get fixed screen parameters instead of the reported ones
		if(model.indexOf("GT-I9100")!=-1){
			dm.densityDpi = 240;
			dm.widthPixels = 480;
			dm.heightPixels = 800;
		}
		else if(model.indexOf("Nexus 7") != -1 && product.indexOf("nakasi") != -1){
			dm.densityDpi = 213;
			dm.widthPixels = 800;
			dm.heightPixels = 1205;
		}
		else if(model.indexOf("Nexus 7") != -1 && product.indexOf("razor") != -1){
			dm.densityDpi = 323;
			dm.widthPixels = 1200;
			dm.heightPixels = 1808;
		}
		else if(model.indexOf("Nexus 9") != -1){
			hasLeftPadding = true;
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		else if(model.indexOf("GT-N7000") != -1){
			dm.densityDpi = 320;
			dm.widthPixels = 800;
			dm.heightPixels = 1280;
		}
		else if(model.indexOf("GT-N7100") != -1){
			dm.densityDpi = 320;
			dm.widthPixels = 720;
			dm.heightPixels = 1280;
		}
		else if(model.indexOf("KFTT") != -1){
			// This entry gives no dpi, so densityDpi stays 0 and the generic fix below copies the
			// density from the real display.
			dm.widthPixels = 800;
			dm.heightPixels = 1200;
		}
		else{
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		
		//Generic fixes
		if(0 >= dm.densityDpi){ 
			// No density dpi known: take the density from the real display
			DisplayMetrics dmDefault = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dmDefault);
			dm.density = dmDefault.density;
		}
		
		// Derive the density from the density dpi when it is still unset
		if(0 >= dm.density) {
			// Example: a fixed entry with densityDpi 320 and density still 0 gets 320 / 160 = 2.0,
			// since 160 dpi is Android's baseline density.
			dm.density = dm.densityDpi / 160f;
		}
		
		return dm;
	}
	
	public static void init(Activity activity) {
		sDisplayMetrics = getDisplayMetricsByModel(activity); 
		// Only the four exact density constants get their own height; other values, such as 213 or
		// 323 from the fixed entries, fall to default and get 25.
		switch (sDisplayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
			break;
			
		case DisplayMetrics.DENSITY_MEDIUM:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
			
		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
			
		case DisplayMetrics.DENSITY_XHIGH:
			statusBarHeight = XHIGH_DPI_STATUS_BAR_HEIGHT;
			break;
			
		default:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		}
	}
	
	public static int getScreenWidth() {
		return sDisplayMetrics.widthPixels;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static float getScreenDensity() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return sDisplayMetrics.density;
		else
			return 1; // Older versions always report a density of 1
	}

	public static int getScreenHeight() {
		return sDisplayMetrics.heightPixels;
	}
	
	public static int getStatusBarHeight() {
		return statusBarHeight;
	}
	
	public static boolean hasLeftPadding() {
		return hasLeftPadding;
	}
	
	/**
	 * Returns a new map with the same keys, each value replaced by the result of its
	 * convertWVGAtoScreenSize; a null value throws a NullPointerException.
	 */
	public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rects) {
		HashMap<String, WGFViewRect> newRects = new HashMap<String, WGFViewRect>();
		Iterator<String> it = rects.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			WGFViewRect convertedRect = rects.get(key).convertWVGAtoScreenSize();
			newRects.put(key, convertedRect);
		}
		return newRects;
	}
}

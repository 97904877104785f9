package com.ralnevan.android.utils;

import android.content.Context;

import com.ralnevan.android.ActivityStorage;

/**
 * Finds the SDK's resources by name in the host app's package. The app may ship them or not (e.g. the string
 * "RalnevanMarketCode"); a missing one gives null and the SDK does without it.
 */
public final class ResourceLoader {

  private static Context context = null;

  private ResourceLoader() {
  }

  /**
   * Binds the loader to the application of the activity Ralnevan was initialized with.
   */
  public static void initialize() {
    context = ActivityStorage.getInstance().getActivity().getApplicationContext();
  }

  /**
   * @return the string resource, or null if the app has none of that name. Before initialize() (while
   *         Ralnevan.initialize is still running) the current activity's package is searched.
   */
  public static String getString(String name) {
    Context ctx = (context != null) ? context : ActivityStorage.getInstance().getActivity();
    int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    return (id == 0) ? null : ctx.getResources().getString(id);
  }
}

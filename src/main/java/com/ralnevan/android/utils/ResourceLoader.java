package com.ralnevan.android.utils;

import android.content.Context;

import com.ralnevan.android.ActivityStorage;

/**
 * Finds the SDK's resources by name in the host app's package. The app may ship them or not (e.g. the string
 * "RalnevanMarketCode"); a missing one gives 0 or null and the SDK does without it.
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
   * @return the resource id, or 0 if the app has no such resource.
   */
  public static int getIdentifier(String name, String type) {
    Context ctx = getContext();
    if (ctx == null) {
      return 0;
    }
    return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
  }

  /**
   * @return the string resource, or null if the app has none of that name.
   */
  public static String getString(String name) {
    int id = getIdentifier(name, "string");
    return (id == 0) ? null : getContext().getResources().getString(id);
  }

  // Before initialize() (while Ralnevan.initialize is still running) the current activity is used.
  private static Context getContext() {
    if (context != null) {
      return context;
    }
    ActivityStorage storage = ActivityStorage.getInstance();
    return (storage == null) ? null : storage.getActivity();
  }
}

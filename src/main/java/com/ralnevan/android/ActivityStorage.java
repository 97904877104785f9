package com.ralnevan.android;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the activities the SDK works with: the current one (the one on top, set by Ralnevan.pushActivity,
 * setCurrentActivity and onResume), the main one (the first set after createInstance, i.e. the one given to
 * Ralnevan.initialize) and the ones now resumed, kept up to date by the Ralnevan lifecycle wrappers.
 */
public class ActivityStorage {

  private static ActivityStorage instance = null;

  private Activity currentActivity = null;
  private Activity mainActivity = null;
  private final ArrayList<Activity> resumedActivities = new ArrayList<Activity>();

  private ActivityStorage() {
  }

  public static boolean isInitialized() {
    return instance != null;
  }

  public static void createInstance() {
    instance = new ActivityStorage();
  }

  /**
   * @return the instance, or null before createInstance().
   */
  public static ActivityStorage getInstance() {
    return instance;
  }

  /**
   * Makes the activity the current one. The first activity set becomes the main activity.
   */
  public synchronized void setActivity(Activity activity) {
    currentActivity = activity;
    if (mainActivity == null) {
      mainActivity = activity;
    }
  }

  public synchronized Activity getCurrentActivity() {
    return currentActivity;
  }

  /**
   * The same as getCurrentActivity().
   */
  public Activity getActivity() {
    return getCurrentActivity();
  }

  public synchronized Activity getMainActivity() {
    return mainActivity;
  }

  /**
   * @return true while any activity reported through onResume has not yet been paused.
   */
  public synchronized boolean isInForeground() {
    return !resumedActivities.isEmpty();
  }

  public synchronized boolean isRootActivityResumed() {
    return mainActivity != null && resumedActivities.contains(mainActivity);
  }

  public void onCreate(Activity activity) {
    // Nothing is kept before the activity resumes.
  }

  public void onStart(Activity activity) {
    // Only resumed activities count as in the foreground.
  }

  public synchronized void onResume(Activity activity) {
    if (!resumedActivities.contains(activity)) {
      resumedActivities.add(activity);
    }
  }

  public synchronized void onPause(Activity activity) {
    resumedActivities.remove(activity);
  }

  public void onStop(Activity activity) {
    // The activity already left the resumed set in onPause.
  }

  public void onRestart(Activity activity) {
    // It becomes current again when it resumes.
  }

  /**
   * Drops the references to the destroyed activity. When it was the current one, the main activity (if it is
   * another one) becomes current.
   */
  public synchronized void onDestroy(Activity activity) {
    resumedActivities.remove(activity);
    if (currentActivity == activity) {
      currentActivity = (mainActivity != activity) ? mainActivity : null;
    }
    if (mainActivity == activity) {
      mainActivity = null;
    }
  }
}

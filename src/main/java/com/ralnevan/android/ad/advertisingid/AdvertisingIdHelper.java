package com.ralnevan.android.ad.advertisingid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.ralnevan.android.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Caches the advertising id, looked up by reflection on Google Play Services on one background
 * thread. Reads never block: they return the last finished lookup and nudge a throttled refresh.
 */
public class AdvertisingIdHelper {

    private static AdvertisingIdHelper instance = null;
    /**
     * When non-null, getAdId and requestAdId return this value and skip the lookup entirely.
     */
    private static String adIdOverride = null;

    private boolean googlePlayServicesAvailable = false;

    /**
     * Readers only call get() once isDone is true, or once its fetch has notified the listeners
     * (then get() waits only for the task to return), so they never wait on the lookup.
     */
    Future<String> adIdFuture;
    ExecutorService executor;

    private long lastRefreshTime = 0;

    /**
     * The refresh in flight, or null when there is none. refreshAdId moves it into adIdFuture once
     * it is done.
     */
    Future<String> pendingRefresh;
    ConcurrentLinkedQueue<OnAdIdListener> listeners;
    /**
     * Set under the class lock once a fetch has flushed the listeners, so requestAdId no longer
     * queues a listener that no flush would reach.
     */
    private boolean listenersNotified = false;

    private AdvertisingIdHelper(final Context context) {

        // Creating the instance clears any override set earlier, so an override set before the
        // first getInstance call is lost.
        AdvertisingIdHelper.adIdOverride = null;

        this.listeners = new ConcurrentLinkedQueue<OnAdIdListener>();

        // One thread runs tasks in submission order. The metadata check therefore finishes before
        // the first fetch reads googlePlayServicesAvailable.
        this.executor = Executors.newSingleThreadExecutor();

        this.executor.submit(new Runnable() {

            @Override
            public void run() {

                checkPlayServicesMetaData(context);
            }
        });

        this.adIdFuture = this.executor.submit(new Callable<String>() {

            public String call() throws Exception {

                return fetchAndCacheAdId(context);
            }
        });
    }

    /**
     * Used to create a singleton instance of this class. If one already exists, returns the old instance.
     */
    public static AdvertisingIdHelper getInstance(Context context) {

        // Only the context from the first call is used. Contexts passed later are ignored.
        if (AdvertisingIdHelper.instance == null) {

            instance = new AdvertisingIdHelper(context);
        }

        return instance;
    }

    public static void setAdIdOverride(String adIdOverride) {

        AdvertisingIdHelper.adIdOverride = adIdOverride;
    }

    /**
     * Get the advertising id from Google Play Services. Returns defaultAdId if the lookup has not completed yet or
     * failed, and null if it cannot be found or the user has enabled limit ad tracking.
     */
    public synchronized static String getAdId(Context context, String defaultAdId) {

        String adId = null;

        if (AdvertisingIdHelper.adIdOverride != null) {
            adId = AdvertisingIdHelper.adIdOverride;
        } else {

            AdvertisingIdHelper inst = AdvertisingIdHelper.getInstance(context);

            // An unfinished or failed lookup yields defaultAdId. A finished lookup may yield null
            // (no Play Services, or limit ad tracking is on), and that null is returned as is.
            if (inst.adIdFuture.isDone()) {
                try {

                    adId = inst.adIdFuture.get();

                } catch (InterruptedException exception) {
                    Logger.verbose("AdIdHelper", "Unexpected error:", exception);
                    adId = defaultAdId;
                } catch (ExecutionException exception) {
                    Logger.verbose("AdIdHelper", "Unexpected error:", exception);
                    adId = defaultAdId;
                } catch (CancellationException exception) {
                    Logger.verbose("AdIdHelper", "Unexpected error:", exception);
                    adId = defaultAdId;
                }

            } else {
                adId = defaultAdId;
            }
            // Every read also triggers a refresh attempt. refreshAdId throttles these attempts.
            inst.refreshAdId(context);
        }

        return adId;
    }

    /**
     * invoke the onAdIdReceived call back of the listener when ad id is available.
     *
     * @param context
     * @param listener
     */
    public synchronized static void requestAdId(Context context, OnAdIdListener listener) {

        if (AdvertisingIdHelper.adIdOverride != null) {
            if (listener != null) {
                listener.onAdIdReceived(AdvertisingIdHelper.adIdOverride);
            }
        } else {

            AdvertisingIdHelper inst = AdvertisingIdHelper.getInstance(context);

            if (listener != null) {
                // If the lookup is done or has notified the listeners, the listener is called now
                // on the caller's thread. Otherwise it is queued and called on the executor thread
                // after the next fetch. A failed lookup is only logged, and the listener gets no call.
                if (inst.adIdFuture.isDone() || inst.listenersNotified) {
                    try {
                        listener.onAdIdReceived(inst.adIdFuture.get());
                    } catch (InterruptedException exception) {
                        Logger.verbose("AdIdHelper", "Unexpected error:", exception);
                    } catch (ExecutionException exception) {
                        Logger.verbose("AdIdHelper", "Unexpected error:", exception);
                    } catch (CancellationException exception) {
                        Logger.verbose("AdIdHelper", "Unexpected error:", exception);
                    }

                } else {

                    inst.addListener(listener);
                }

                // Here a refresh is only attempted when a listener was given.
                inst.refreshAdId(context);
            }
        }
    }

    /**
     * A refresh takes two calls. One call submits a fetch once 30 s have passed since the last
     * fetch. A later call, after the fetch has finished, promotes its result. So a new id is seen
     * only on the call after the fetch completes.
     */
    private synchronized void refreshAdId(final Context context) {

        // Don't start a new one if initializing is not done
        if (!this.adIdFuture.isDone()) {
            Logger.verbose("AdIdHelper", "Skip updating.  Initializing is not completed yet...");
            return;
        }

        // elapsedRealtime counts time since boot and is unaffected by wall-clock changes.
        long curTime = SystemClock.elapsedRealtime();

        if (this.pendingRefresh == null) {
            if (this.executor.isShutdown()) {
                Logger.verbose("AdIdHelper", "my executor service is shutdown.");
                return;
            }
            // Do not call google play service too often
            if (curTime - this.lastRefreshTime < 30000) {
                Logger.verbose("AdIdHelper", "Skip updating. " + this.lastRefreshTime + ":" + curTime);
                return;
            }

            // Refresh ad id
            this.pendingRefresh = this.executor.submit(new Callable<String>() {

                public String call() throws Exception {

                    return fetchAndCacheAdId(context);
                }
            });
        } else {

            // Check if pending call is done
            if (this.pendingRefresh.isDone()) {

                // Log old value vs new value
                try {
                    // Both futures are done here, so get() does not block. If get() throws, only
                    // this log line is skipped.
                    Logger.verbose("AdIdHelper", "Refreshing Advertising ID: " + this.adIdFuture.get() + " -> "
                            + this.pendingRefresh.get());
                } catch (Exception e) {

                }
                // The result is promoted even if the refresh failed. getAdId then returns
                // defaultAdId until a later refresh succeeds.
                this.adIdFuture = this.pendingRefresh;
                this.pendingRefresh = null; // remove pending call
            }
        }
    }

    /**
     * Get the ad id from an Info object constructed by the AdvertisingIdClient
     * 
     * @param gpsAdInfo an AdvertisingIdClient.Info object returned by AdvertisingIdClient.getAdvertisingIdInfo
     * @return the advertising id
     */
    public String getAdIdFromInfo(Object gpsAdInfo) {

        // Reflection avoids a compile-time dependency on Play Services. This returns null for null
        // input or on any reflection failure.
        if (gpsAdInfo != null) {
            try {
                Class<?> adInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                Method getAdIdMethod = adInfoClass.getMethod("getId");
                Object adIdObj = getAdIdMethod.invoke(gpsAdInfo);
                return (String) adIdObj;
            } catch (ClassNotFoundException exception) {
                Logger.error("AdIdHelper", "A required Google Play Services class was not found: ", exception);
            } catch (NoSuchMethodException exception) {
                Logger.error("AdIdHelper", "A required Google Play Services method was not found: ", exception);
            } catch (InvocationTargetException exception) {
                Logger.error("AdIdHelper", "Could not invoke a Google Play Services method: ", exception);
            } catch (IllegalAccessException exception) {
                Logger.error("AdIdHelper", "Illegal access of Google Play Services exception: ", exception);
            }
        }

        return null;
    }

    /**
     * Check ad tracking status from a Info object constructed by the AdvertisingIdClient
     * 
     * @param gpsAdInfo an AdvertisingIdClient.Info object returned by AdvertisingIdClient.getAdvertisingIdInfo
     * @return true if users enable limit ad tracking; otherwise false.
     */
    public boolean readLimitAdTracking(Object gpsAdInfo) {

        if (gpsAdInfo != null) {
            try {
                Class<?> adInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                Method isLimitAdTrackingEnabledMethod = adInfoClass.getMethod("isLimitAdTrackingEnabled");
                Object limitStatusObj = isLimitAdTrackingEnabledMethod.invoke(gpsAdInfo);
                return ((Boolean) limitStatusObj).booleanValue();
            } catch (ClassNotFoundException exception) {
                Logger.error("AdIdHelper", "A required Google Play Services class was not found: ", exception);
            } catch (NoSuchMethodException exception) {
                Logger.error("AdIdHelper", "A required Google Play Services method was not found: ", exception);
            } catch (InvocationTargetException exception) {
                Logger.error("AdIdHelper", "Could not invoke a Google Play Services method: ", exception);
            } catch (IllegalAccessException exception) {
                Logger.error("AdIdHelper", "Illegal access of Google Play Services exception: ", exception);
            }
        }

        // An unreadable status counts as limited, so fetchAndCacheAdId leaves the id null.
        return true;
    }

    /**
     * Check that the meta data for Google Play Services is present in the application so that it is safe to make
     * reflection calls to the Google Play Services API
     * 
     * @param context
     */
    private void checkPlayServicesMetaData(Context context) {

        // The flag is cleared first, so every failure path below leaves it false.
        this.googlePlayServicesAvailable = false;

        PackageManager packageManager = context.getPackageManager();

        if (packageManager != null) {
            String packageName = context.getPackageName();

            try {
                ApplicationInfo appInfo =
                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                if (appInfo != null && appInfo.metaData != null) {
                    // Only the presence of the key is checked, not its value.
                    if (appInfo.metaData.get("com.google.android.gms.version") != null) {
                        this.googlePlayServicesAvailable = true;

                        Logger.verbose("AdIdHelper", "Found meta data for Google Play Services");
                    } else {
                        Logger.error("AdIdHelper", "Could not find meta data for Google Play Services");
                    }
                } else {
                    Logger.error("AdIdHelper", "Invalid ApplicationInfo or MetaData");
                }
            } catch (PackageManager.NameNotFoundException exception) {
                Logger.error("AdIdHelper",
                    "Exception while searching for Google Play Services meta data: " + exception.getMessage());
            }
        }
    }

    /**
     * Fetch advertising id client info
     * 
     * @param context
     * @return an AdvertisingIdClient.Info object, or null
     */
    private Object fetchAdvertisingIdInfo(Context context) {

        Object returnedObject = null;

        // This flag is reliable here only because checkPlayServicesMetaData ran earlier on the
        // same single-thread executor.
        if (googlePlayServicesAvailable) {
            try {
                Class<?> advertisingIdClientClass =
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

                Method getAdInfoMethod =
                    advertisingIdClientClass.getMethod("getAdvertisingIdInfo", new Class<?>[] {
                        Context.class
                    });

                // Make the call via reflection
                returnedObject = getAdInfoMethod.invoke(null, context);

                Logger.info("AdIdHelper", "Successfully retrieved Advertising id client info.");

            } catch (ClassNotFoundException exception) {
                Logger.error("AdIdHelper", "A required Google Play Services class was not found: ", exception);
            } catch (NoSuchMethodException exception) {
                Logger.error("AdIdHelper", "A required Google Play Services method was not found: ", exception);
            } catch (InvocationTargetException exception) {
                Logger.error("AdIdHelper", "Could not invoke a Google Play Services method: ", exception);
            } catch (IllegalAccessException exception) {
                Logger.error("AdIdHelper", "Illegal access of Google Play Services exception: ", exception);
            }
        } else {
            Logger.error("AdIdHelper", "Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
        }

        return returnedObject;
    }

    /**
     * Runs on the executor thread. Returns null when Play Services is absent, the lookup fails, or
     * limit ad tracking is on.
     */
    private String fetchAndCacheAdId(Context context) {

        String adId = null;

        Object gpsAdInfo = this.fetchAdvertisingIdInfo(context);

        if (gpsAdInfo != null) {

            // Check that the user has not enabled Limit Ad Tracking
            boolean isLimitAdTrackingEnabled = readLimitAdTracking(gpsAdInfo);

            Logger.verbose("AdIdHelper", "isLimitAdTrackingEnabled is " + isLimitAdTrackingEnabled);
            if (!isLimitAdTrackingEnabled) {
                adId = getAdIdFromInfo(gpsAdInfo);
                Logger.verbose("AdIdHelper", "Advertising ID is " + adId);
            }
        }

        // Set on every outcome, so the 30 s throttle also applies after a failed fetch.
        this.lastRefreshTime = SystemClock.elapsedRealtime();

        // Queued listeners receive the same value as the caller, including null, on the executor
        // thread.
        this.notifyListeners(adId);

        return adId;
    }

    private synchronized void addListener(OnAdIdListener listener) {

        Logger.verbose("AdIdHelper", "addOnCompleteListener:" + listener);
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * This function flushes all listeners on the queue. It is called from background thread. It
     * holds the class lock, which getAdId and requestAdId take before the instance lock, so a
     * listener that calls them cannot deadlock with another caller.
     */
    private void notifyListeners(String adId) {

        synchronized (AdvertisingIdHelper.class) {
            OnAdIdListener listener = null;
            // poll removes each listener as it is called, so each one is notified at most once.
            while ((listener = this.listeners.poll()) != null) {
                Logger.verbose("AdIdHelper", "flushOnCompleteListeners:" + listener);
                listener.onAdIdReceived(adId);
            }
            this.listenersNotified = true;
        }
    }

    public interface OnAdIdListener {

        public void onAdIdReceived(String adId);
    }
}

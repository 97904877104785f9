/*
 * Sends a periodic base analytics event while the app has an active activity. start creates one
 * shared SessionHeartbeat and hooks an activity counter into the Application's lifecycle callbacks
 * (API 14 and later). startHeartbeat posts the first tick to a Handler. Each tick checks
 * hasActiveActivity, then reports an EventBase and reposts itself 30 seconds later, or stops the
 * loop. getInstance stays null until start has run.
 */
package com.ralnevan.android.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.ServerConfig.ServerEnv;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public class SessionHeartbeat {

    private static SessionHeartbeat instance = null;

    private ActivityCounter activityCounter = null;
    private HeartbeatTimer heartbeatTimer = null;

    private SessionHeartbeat() {

        this.heartbeatTimer = new HeartbeatTimer();

        // Lifecycle callback is implemented in activityCounter class, which is only supported on API level 14
        // and later.
        if (Build.VERSION.SDK_INT >= 14) {
            this.activityCounter = new ActivityCounter();
        }
    }

    public static void start(Activity currentActivity) {

        // Only the first call creates the instance; later calls just re-register the lifecycle
        // counter with the given activity's Application.
        if (instance == null) {
            Logger.info("HeartbeatController", "Initializing..");
            instance = new SessionHeartbeat();
        } else {
            Logger.verbose("HeartbeatController", "Instance already exists.");
        }

        instance.registerLifecycle(currentActivity);
    }

    /**
     * Returns null before start. It logs quietly when the configured server environment is not
     * Prod, and logs an error when it is Prod or could not be read.
     */
    public static SessionHeartbeat getInstance() {

        if (instance == null) {
            ServerEnv serverEnv = null;
            try {
                serverEnv = ServerConfig.getInstance().getServerEnv();
            } catch (SDKException e) {
                e.printStackTrace();
            }
            if (serverEnv != null && serverEnv != ServerEnv.Prod) {
                Logger.verbose("HeartbeatController", "The server doesn't support session heartbeat.");
            } else {
                Logger.error("HeartbeatController", "Platform is not initialized.");
            }
        }
        return instance;
    }

    public void flush() {

        Logger.verbose("HeartbeatController", "Flushing SHB..");
        if (EventReporter.isInitialized()) {
            EventReporter.getInstance().flush();
        }
    }

    @Override
    protected void finalize() {

        this.heartbeatTimer.stop();
    }

    /**
     * True if ActivityStorage reports the app in the foreground, or if its current activity
     * differs from its main activity. A positive resumed count also forces true, but the counter
     * can never force false.
     */
    private boolean hasActiveActivity() {

        boolean result = false;
        final ActivityStorage activityStore = ActivityStorage.getInstance();
        if (activityStore != null) {
            result = (activityStore.isInForeground()
                || activityStore.getCurrentActivity() != activityStore.getMainActivity());
        }

        if (this.activityCounter != null) {
            if (this.activityCounter.resumedCount > 0) {
                result = true;
            }
        }

        return result;
    }

    public void startHeartbeat() {

        this.heartbeatTimer.start();
    }

    @TargetApi(14)
    private void registerLifecycle(Activity currentActivity) {

        if (this.activityCounter != null && currentActivity != null) {
            // Unregistering first means repeated start calls leave the counter registered only
            // once, so a single resume is not counted twice.
            currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this.activityCounter);
            currentActivity.getApplication().registerActivityLifecycleCallbacks(this.activityCounter);
        }
    }

    @TargetApi(14)
    private class ActivityCounter implements Application.ActivityLifecycleCallbacks {

        private int resumedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Nothing to do.
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Nothing to do.
        }

        @Override
        public void onActivityPaused(Activity activity) {

            // resumedCount is the number of resumes minus the number of pauses since registration.
            // For example, one resume and no pause gives 1.
            this.resumedCount--;
        }

        @Override
        public void onActivityResumed(Activity activity) {

            this.resumedCount++;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Nothing to do.
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Nothing to do.
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Nothing to do.
        }

    }

    /** This class is used to start/stop heartbeat and send heartbeat periodically. */
    private class HeartbeatTimer {

        // The interval between heartbeat events, in milliseconds.
        private static final int HEARTBEAT_TIMER_INTERVAL = 30000;

        private final int STATE_STOPPED = 0;
        private final int STATE_RUNNING = 1;

        private int state = STATE_STOPPED;

        /**
         * The Handler binds to the Looper of the thread that first calls start, and every tick
         * runs on that thread.
         */
        private Handler handler = new Handler();
        private Runnable tickRunnable = new HeartbeatTask();

        /**
         * Only a stopped timer posts the tick. Calling startHeartbeat twice therefore cannot start
         * two parallel loops, and the first tick runs as soon as the Looper reaches it.
         */
        private synchronized void start() {

            if (this.state == STATE_STOPPED) {
                Logger.info("HeartbeatController", "Starting heartbeat");
                this.state = STATE_RUNNING;

                // Start the recursive job.
                this.handler.post(this.tickRunnable);

            } else {
                Logger.verbose("HeartbeatController", "Heartbeat already active");
            }
        }

        /**
         * Removing the pending tick and resetting the state lets a later start begin a fresh loop.
         */
        private synchronized void stop() {

            if (this.state == STATE_RUNNING) {
                Logger.info("HeartbeatController", "Stopping heartbeat");

                // Stop asynchronous event.
                this.handler.removeCallbacks(this.tickRunnable);
                this.state = STATE_STOPPED;

            } else {
                Logger.verbose("HeartbeatController", "Heartbeat already sopped");
            }
        }

        private void sendHeartbeat() {
            Logger.verbose("HeartbeatController", "Sending SHB..");

            // A new EventBase is built on every tick, so each heartbeat carries the values current
            // at that moment.
            EventBase event = new EventBase();
            if (EventReporter.isInitialized()) {
                EventReporter.report(event);
            }
        }

        private class HeartbeatTask implements Runnable {

            @Override
            public void run() {

                // If startHeartbeat is called at time 0 with an active activity, heartbeats go out
                // at 0, 30 and 60 seconds. If no activity is active at the 90-second tick, nothing
                // is sent and stop ends the loop until startHeartbeat is called again.
                if (SessionHeartbeat.this.hasActiveActivity()) {
                    sendHeartbeat();

                    // Set event to be fired after HEARTBEAT_TIMER_INTERVAL (30 seconds) asynchronously.
                    HeartbeatTimer.this.handler.postDelayed(HeartbeatTimer.this.tickRunnable,
                        HEARTBEAT_TIMER_INTERVAL);

                } else {
                    stop();
                }
            }

        }
    }
}

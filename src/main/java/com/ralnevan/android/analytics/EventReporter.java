package com.ralnevan.android.analytics;

import android.content.Context;

import com.ralnevan.android.network.request.ServiceChannel;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Singleton that runs analytics payloads through the transforms, then through the HTTP sink, on
 * one background thread.
 */
public class EventReporter {

    private static EventReporter instance = null;

    // Sending thread.
    private ExecutorService executor = null;
    private ServiceChannel serviceChannel = null;
    private HttpEventSink endpointSink = null;
    private ArrayList<EventTransform> eventTransforms = null;

    private EventReporter(Context context, String endpointUrl) {

        // One worker thread keeps events in submission order and runs the transforms one at a
        // time.
        this.executor = Executors.newFixedThreadPool(1);

        this.serviceChannel = new ServiceChannel(context, null);
        this.serviceChannel.setServiceName("analytics");
        endpointSink = new HttpEventSink(new NgPipesSender(endpointUrl));
        eventTransforms = new ArrayList<EventTransform>();

        // Transforms run in the order added here, each changing the same payload object in place.
        eventTransforms.add(new SdkInfoFilter());

        eventTransforms.add(new ExtraFieldsAppender());
    }

    /** Create the instance of EventReport.
     * @param context - application context.
     * @param endpointUrl - analytics endpoint URL.
     * @return singleton instance of EventReporter. */
    public static EventReporter createInstance(Context context, String endpointUrl) {

        // Each call replaces the existing instance. The earlier instance's executor is shut down
        // once the events already added to it have run.
        if (instance != null) {
            instance.executor.shutdown();
        }
        instance = new EventReporter(context, endpointUrl);
        return instance;
    }

    /** Check if EventReporter object is created or not.
     * @return true if instance is not null. */
    public static boolean isInitialized() {

        return (instance != null);
    }

    /** Return EventReporter singleton instance.
     * @return singleton instance of EventReporter or null if not yet created. */
    public static EventReporter getInstance() {

        if (instance == null) {
            Logger.warn("EventReporter", "EventReporter's instance is not created yet.", new IllegalStateException());
        }

        return instance;
    }

    /** Report an event.
     * @param event
     *        - an event which indicates a kind of tracking event. */
    public static void report(EventBase event) {

        if (isInitialized()) {
            // buildPayload runs on the caller's thread, so the base fields reflect report time.
            // The transforms and the send run later on the worker.
            getInstance().dispatchEvent(event.buildPayload());
        } else {
            Logger.warn("EventReporter", "EventReporter's instance is not created. Please initialize Ralnevan.");
        }
    }

    /** Triggers the flush of the endpoint sink. */
    public void flush() {

        if (endpointSink != null) {
            endpointSink.flush();
        }
    }

    /** Add the event to the ExecutorService.
     * This method runs asynchronously via a background thread.
     * Runs registered eventTransforms to process the event, then sends the
     * event to the endpointSink.
     * @param payload - JSONObject. */
    protected void dispatchEvent(final JSONObject payload) {

        Runnable eventRunnable = new Runnable() {

            @Override
            public void run() {

                EventTransform transform = null;

                try {
                    // Process Event Transforms
                    Iterator<EventTransform> iter = eventTransforms.iterator();
                    while (iter.hasNext()) {
                        transform = iter.next();
                        transform.transform(payload);
                    }

                    String payloadStr = payload.toString();
                    if (endpointSink != null) {
                        endpointSink.send(payloadStr);
                    }

                } catch (Exception ex) {
                    Logger.error("EventReporter", "Exception sending event:", ex);
                }
            }
        };

        executor.submit(eventRunnable);
    }
}

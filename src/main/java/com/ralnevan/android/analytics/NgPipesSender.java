package com.ralnevan.android.analytics;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.ralnevan.android.utils.Logger;
import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.ResponseHandler;
import jp.obtarel.android.http.util.HttpResponseException;

/**
 * Message sender class of ngpipes protocol for android.
 */
public class NgPipesSender {

    /**
     * The head of the queue is the batch in flight. It stays in the queue until a response removes
     * it, so a retry re-reads it with peek.
     */
    private LinkedBlockingDeque<String> queue;
    private HttpClient client;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> pollingTask;
    /**
     * True from sendNext until the queue drains. While it is set, enqueue only appends, and the
     * response chain reaches the new items.
     */
    private AtomicBoolean sending;
    /**
     * Retries already made for the current head batch. It is reset to 0 whenever a new head starts
     * sending.
     */
    private int retryCount;

    /**
     * Handles the response to one POST. Each response either resends the same head or moves on to
     * the next batch.
     */
    private class RecordStatsCallback extends ResponseHandler {

        @Override
        public void onFailure(final Throwable error, final String content) {
            // Default not to retry
            boolean doRetry = false;
            // A 4xx status is dropped without retry. A 5xx status or any non-HTTP error such as a
            // network failure is retried. Any other status is dropped.
            try {
                if (error instanceof HttpResponseException) {
                    int responseCode = ((HttpResponseException)error).getStatusCode();
                    if (400 <= responseCode && responseCode < 500) {
                        Logger.debug("SimpleNgPipesSender", "HttpResponseCode:" + responseCode + ", DO NOT RETRY.  " + error);
                    } else if (500 <= responseCode && responseCode < 600) {
                        Logger.debug("SimpleNgPipesSender", "HttpResponseCode:" + responseCode + ", DO RETRY.  " + error);
                        doRetry = true;
                    } else {
                        doRetry = false;
                    }
                } else {
                    Logger.debug("SimpleNgPipesSender", "Retry...  " + error);
                    doRetry = true;
                }
            } catch (ClassCastException cce) {
                Logger.warn("SimpleNgPipesSender", "unexpected exception on request failure:"+error, cce);
                doRetry = false;
            }
            // Allows at most two retries per batch, at retryCount 0 and 1, after waiting 2000 ms
            // and then 4000 ms. The sleep blocks the thread that delivered this callback.
            if (doRetry && retryCount < 2) {
                Logger.debug("SimpleNgPipesSender", "Do retry#" + retryCount);
                SystemClock.sleep(retryDelay(retryCount));
                retryCount++;
                postBatch(queue.peek());
            } else {
                Logger.debug("SimpleNgPipesSender", "Skip current content:" + content);
                advanceQueue();
            }
        }

        @Override
        public void onSuccess(final String content) {
            Logger.debug("SimpleNgPipesSender", "Sending current content successfully.");
            advanceQueue();
        }

        /**
         * Removes the head whether it was sent or given up on. An empty queue clears the sending
         * flag and restarts polling so later items are picked up.
         */
        private void advanceQueue() {
            retryCount = 0;
            queue.poll();
            if (queue.isEmpty()) {
                Logger.debug("SimpleNgPipesSender", "Current queue is empty.");
                sending.set(false);
                schedulePolling();
            } else {
                postBatch(queue.peek());
            }
        }
    }

    /**
     * Public constructor for the sender class with base url
     * @param baseUrl - endpoint URL for sending.
     */
    public NgPipesSender(final String baseUrl) {
        queue = new LinkedBlockingDeque<String>();
        client = new HttpClient();
        client.setBaseUrl(baseUrl);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        pollingTask = null;
        sending = new AtomicBoolean(false);
        retryCount = 0;
    }

    /**
     * Enqueues one json equilavent object to the end of the queue.
     * @param jsonString - JSON String to queue.
     * @note Once enqueued, it will be send immediately if it is ready.
     */
    public void enqueue(final String jsonString) {
        // Null or empty strings are never queued.
        if (TextUtils.isEmpty(jsonString)) {
            Logger.debug("SimpleNgPipesSender", "Null message is dumped.");
        } else {
            queue.offer(jsonString);
            // While a batch is in flight, canSend is false and the new item waits for the response
            // chain or for polling.
            if (canSend()) {
                sendNext();
            } else {
                schedulePolling();
            }
        }
    }

    /**
     * A check method whether being ready for sending.
     * @return true when ready for sending.
     */
    private boolean canSend() {
        return !sending.get() && queue.peek() != null;
    }

    /**
     * Sending json string at the top of the queue. Synchronized, so enqueue and the polling task
     * cannot both pass canSend and post the same head.
     */
    private synchronized void sendNext() {
        if (canSend()) {
            // Set before posting, so enqueue calls made during the request only append.
            sending.set(true);
            retryCount = 0;
            postBatch(queue.peek());
        }
    }

    /**
     * Posts json string to ngpipes api backend.
     */
    private void postBatch(final String json) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setBody(json);
        request.setPath("/pipes/r.2/bulk_record_stats");
        request.setHeader("Content-type", "application/json+batch");
        request.setHeader("X-Ngpipes-Api", "1.0");
        request.setHeader("If-None-Match", "0");
        Logger.verbose("SimpleNgPipesSender", "Sending : " + client.getBaseUrl() + request.getPath());
        client.setLogLevel(Log.VERBOSE);
        client.send(request, new RecordStatsCallback());
    }

    /**
     * Calculates delay for retry based on retry count.
     * @param retryCount - count of retry amount.
     * @return delay in millis for waiting for another retry.
     */
    private int retryDelay(final int retryCount) {
        // retryCount 0 gives 2000 ms and retryCount 1 gives 4000 ms.
        return (retryCount + 1) * 2 * 1000;
    }

    /**
     * Schedules sending task if it can not send. The task will end when it can send the value
     */
    private synchronized void schedulePolling() {
        // Runs immediately, then every 30 seconds. The task cancels itself after the first run
        // that starts a send. An earlier task is cancelled first, so only one polls.
        cancelPolling();
        pollingTask = scheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                if (canSend()) {
                    sendNext();
                    cancelPolling();
                }
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Cancels scheduled task for sending.
     */
    private synchronized void cancelPolling() {
        if (null != pollingTask) {
            // false lets a run that is already executing finish instead of interrupting it.
            pollingTask.cancel(false);
            pollingTask = null;
        }
    }
}

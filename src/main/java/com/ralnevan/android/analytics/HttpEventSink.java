package com.ralnevan.android.analytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects payloads into batches for NgPipesSender: one JSON payload per line. A batch is handed
 * over when it holds MAX_BATCH_EVENTS payloads, when flush() is called, or FLUSH_DELAY_MILLIS
 * after its first payload.
 */
public class HttpEventSink {

    private static final int MAX_BATCH_EVENTS = 20;
    private static final long FLUSH_DELAY_MILLIS = 10000;

    private final NgPipesSender sender;
    private final StringBuilder batch = new StringBuilder();
    private int batchSize = 0;
    /** Daemon thread that runs the delayed flushes. */
    private final Timer timer = new Timer("HttpEventSink", true);
    private TimerTask pendingFlush = null;

    public HttpEventSink(NgPipesSender sender) {

        this.sender = sender;
    }

    /** Adds one payload to the current batch. */
    public synchronized void send(String payloadJson) {

        if (batchSize > 0) {
            batch.append('\n');
        }
        batch.append(payloadJson);
        batchSize++;

        if (batchSize >= MAX_BATCH_EVENTS) {
            flush();
        } else if (pendingFlush == null) {
            pendingFlush = new TimerTask() {

                @Override
                public void run() {
                    flush();
                }
            };
            timer.schedule(pendingFlush, FLUSH_DELAY_MILLIS);
        }
    }

    /** Hands the current batch, if any, to the sender. */
    public synchronized void flush() {

        if (pendingFlush != null) {
            pendingFlush.cancel();
            pendingFlush = null;
        }
        if (batchSize > 0) {
            sender.enqueue(batch.toString());
            batch.setLength(0);
            batchSize = 0;
        }
    }
}

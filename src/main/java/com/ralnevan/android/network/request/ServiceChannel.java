package com.ralnevan.android.network.request;

import android.content.Context;

/**
 * The channel of one SDK service (e.g. "analytics"), made with the context it runs in and the API
 * host it talks to (null: the host from ServerConfig), then named. Nothing here reads them back.
 */
public class ServiceChannel {

    public ServiceChannel(Context context, String host) {
    }

    public void setServiceName(String serviceName) {
    }
}

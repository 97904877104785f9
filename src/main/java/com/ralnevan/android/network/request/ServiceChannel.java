package com.ralnevan.android.network.request;

import android.content.Context;

/**
 * The channel of one SDK service (e.g. "analytics"): the context it runs in, the API host it talks
 * to, and the service's name.
 */
public class ServiceChannel {

    private final Context context;
    /** The API host (host[:port]); null means the host from ServerConfig. */
    private final String host;
    private String serviceName;

    public ServiceChannel(Context context, String host) {
        this.context = context;
        this.host = host;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}

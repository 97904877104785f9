package com.ralnevan.android.network.request;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public class RequestHelper {
    private static Boolean secureByDefault = true;
    
    private static String getApiPath() {
        String apiPath = "/social/api/jsonrpc/v2.03";
        return apiPath;
    }

    private static String getScheme(){
        String scheme = "http";
        return scheme;
    }

    public static String buildUrl(String host, boolean shouldBeSecure) {
        String url = "";
        try {
            if(ServerConfig.getInstance().getServerEnv() == ServerConfig.ServerEnv.Prod) {
                host = shouldBeSecure ? "ssl." + host : host;
            }
            else if (ServerConfig.getInstance().getServerEnv() == ServerConfig.ServerEnv.Dev) {
                host = shouldBeSecure ? "ssl-" + host : host;
            }
        }
        catch (SDKException e) {
            // If the environment cannot be read, the host stays unprefixed but a URL is still
            // returned.
            Logger.e("RalnevanRequestHelper", "Ralnevan is not initialized", e);
        }
        String scheme = shouldBeSecure ? "https" : getScheme();
        url = scheme + "://" + host + getApiPath();
        return url;
    }
}

/*
 * Builds the JSON-RPC endpoint URL for a host. The secure flag picks https or the plain scheme,
 * and together with ServerConfig's environment it decides whether the host gets a prefix.
 */
package com.ralnevan.android.network.request;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public class RequestHelper {
    private static Boolean secureByDefault = true;
    
    private static String getApiPath() {
        return "/social/api/jsonrpc/v2.03";
    }

    private static String getScheme(){
        return "http";
    }

    public static String buildUrl(String host, boolean shouldBeSecure) {
        try {
            if(ServerConfig.getInstance().getServerEnv() == ServerConfig.ServerEnv.Prod) {
                // Only Prod and Dev prefix a secure host, as "ssl." and "ssl-". Any other
                // environment, or an insecure request, keeps the host as given.
                host = shouldBeSecure ? "ssl." + host : host;
            }
            else if (ServerConfig.getInstance().getServerEnv() == ServerConfig.ServerEnv.Dev) {
                host = shouldBeSecure ? "ssl-" + host : host;
            }
        }
        catch (SDKException e) {
            // On SDKException the host stays unprefixed, but the URL is still built and returned.
            Logger.e("RalnevanRequestHelper", "Ralnevan is not initialized", e);
        }
        String scheme = shouldBeSecure ? "https" : getScheme();
        return scheme + "://" + host + getApiPath();
    }
}

package com.ralnevan.android.utils;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.request.RequestHelper;

/**
 * Creates ApiClients for the SDK server's JSON-RPC endpoint.
 */
public final class NetworkClientFactory {

  /**
   * @param secure true for the https endpoint (see RequestHelper.buildUrl).
   * @throws SDKException if Ralnevan is not initialized.
   */
  public static ApiClient getApiClient(boolean secure) throws SDKException {
    return new ApiClient(RequestHelper.buildUrl(ServerConfig.getInstance().getApiHost(), secure));
  }

  /** Same as getApiClient. */
  public static ApiClient createClient(boolean secure) throws SDKException {
    return getApiClient(secure);
  }
}

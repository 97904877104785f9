package com.ralnevan.android.utils;

import android.net.Uri;
import android.os.Bundle;

import jp.obtarel.android.http.util.Pair;
import jp.obtarel.android.http.util.QueryString;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

/**
 * Utility functions for dealing with URLs
 */
public final class UrlUtils {

  private static final String LOG_TAG = "UrlUtils";

  /**
   * Returns a list of key value pair found in the given string
   * e.g: key1=value1&key2=value2
   * @param params the query string
   */
  public static List<Pair<String, String>> parseQueryParams(String params) {
    URI uri = null;
    try {
      uri = new URI("http://localhost/?" + params);
    }
    catch (URISyntaxException e) {
      Logger.error(LOG_TAG, "parseQueryString error", e);
      throw new IllegalArgumentException(e);
    }
    return QueryString.parseQuery(uri, "UTF-8");
  }

  /**
   * Parses a URL with query params into its parts.
   * 
   * @param url
   *          The URL to parse.
   * @return The parsed URL as a Bundle.
   */
  public static Bundle parseUrlParams(final String url) {
    Bundle result;
    String httpUrl = url.replace("ngcore", "http"); // URL doesn't accept
                                                    // unknown schemes
    try {
      URL aURL = new URL(httpUrl);
      result = parseQueryString(aURL.getQuery());
      result.putAll(parseQueryString(aURL.getRef()));
    } catch (final MalformedURLException e) {
      result = new Bundle();
    }
    return result;
  }

  /**
   * Parses a query string into its key-value pairs.
   * 
   * @param queryString
   *          A query string
   * @return A Bundle of the key-value pairs, any key or value can be found
   *         using their respective keys.
   */
  public static Bundle parseQueryString(String queryString) {
    Bundle bundle = new Bundle();
    if (queryString != null) {
      String[] pairs = queryString.split("\\&");
      for (String parameter : pairs) {
        String[] pair = parameter.split("\\=", 2);
        try {
          if (pair.length == 2) {
            bundle.putString(URLDecoder.decode(pair[0], "UTF-8"),
                URLDecoder.decode(pair[1], "UTF-8"));
          } else if (pair.length == 1) {
            bundle
                .putString(URLDecoder.decode(pair[0], "UTF-8"), "");
          }
        } catch (UnsupportedEncodingException e) {
          Logger.error(LOG_TAG, "could not decode URL(s).", e);
        }
      }
    }
    return bundle;
  }

  public static boolean isAllowedWebUrl(String url) {
    Uri uri = null;

    try {
      uri = Uri.parse(url);
    } catch (NullPointerException e) {
      Logger.debug(LOG_TAG, "null url:", e);
      return false;			
    }

    if (uri == null) {
      Logger.debug(LOG_TAG, "null url:" + url);
      return false;
    }

    String protocol = uri.getScheme();
    if (protocol == null) {
      // a URL without a scheme is allowed.
    } else {
      protocol = protocol.toLowerCase();
      if ("http".equals(protocol) || "https".equals(protocol)
          || "javascript".equals(protocol)) {
        ;// allowed. nothing to do.
      } else {
        Logger.debug(LOG_TAG, "Unexpected protocol:" + protocol);
        return false;
      }
    }

    return true;
  }

  /**
   * 
   * 禁止したいProtocol判定。
   * 
   */
  public static boolean isNotFileUrl(String url) {
    Uri uri = null;

    try {
      uri = Uri.parse(url);
    } catch (NullPointerException e) {
      Logger.debug(LOG_TAG, "null url:", e);
      return false;
    }

    if (uri == null) {
      Logger.debug(LOG_TAG, "null url:" + url);
      return false;
    }

    String protocol = uri.getScheme();

    if (protocol != null) {
      protocol = protocol.toLowerCase();
      if ("file".equals(protocol)) {
        Logger.debug(LOG_TAG, "Unexpected protocol:" + protocol);
        return false;
      }
    }

    return true;
  }
}

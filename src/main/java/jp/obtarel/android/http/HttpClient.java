package jp.obtarel.android.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.obtarel.android.http.util.HttpResponseException;

/**
 * Asynchronous HTTP client over HttpURLConnection. Each send runs on a pooled background thread,
 * and its ResponseHandler is called on that same thread: onSuccess for a 2xx status, otherwise
 * onFailure (HttpResponseException for other statuses, the IOException for network errors).
 */
public class HttpClient
{
    private static final String TAG = "HttpClient";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Shared by all clients; idle threads end after a minute. */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private String baseUrl = "";
    /** The lowest android.util.Log priority that is logged. */
    private int logLevel = Log.WARN;

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setLogLevel(int logLevel)
    {
        this.logLevel = logLevel;
    }

    /** Sends the request to getBaseUrl() + request.getPath() and returns at once. */
    public void send(final HttpRequest request, final ResponseHandler handler)
    {
        final String url = baseUrl + request.getPath();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(url, request, handler);
            }
        });
    }

    private void execute(String url, HttpRequest request, ResponseHandler handler)
    {
        Throwable error = null;
        String content = null;
        HttpURLConnection connection = null;
        try {
            log(Log.VERBOSE, request.getMethod() + " " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getBody() != null) {
                byte[] body = request.getBody().getBytes(UTF8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            content = readBody(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            log(Log.VERBOSE, "HTTP " + status + " " + url + ": " + content);
            if (status < 200 || status >= 300) {
                error = new HttpResponseException(status, "HTTP " + status + " " + connection.getResponseMessage());
            }
        } catch (Exception e) {
            // Network errors, and also e.g. a malformed URL or a missing permission.
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The handler is called outside the try, so an exception it throws is not reported as a
        // failure of the request too.
        if (error == null) {
            handler.onSuccess(content);
        } else {
            log(Log.WARN, "request failed: " + url + ": " + error);
            handler.onFailure(error, content);
        }
    }

    private static String readBody(InputStream in) throws IOException
    {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }

    private void log(int priority, String message)
    {
        if (priority >= logLevel) {
            Log.println(priority, TAG, message);
        }
    }
}

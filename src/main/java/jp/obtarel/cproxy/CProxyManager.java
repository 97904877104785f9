package jp.obtarel.cproxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The content proxy between the game's web view and its servers. While it runs, a request for the
 * game's static content (below wwwBaseURL, or below cdnBaseURL when there is a CDN) is answered
 * from the local content directory; content not there yet is fetched (from the CDN when there is
 * one, else from the game server), kept in the directory and answered, so later loads and the
 * engine (which reads the same directory) find it locally. Requests below the API endpoint and
 * anything else go to the network as usual.
 * initialize sets it up, start runs it (again), lingerStop stops it after a grace period unless
 * start comes first, shutdown stops it and forgets the setup.
 */
public class CProxyManager {
    private static final long LINGER_MILLIS = 30000;
    private static final int TIMEOUT_MILLIS = 30000;

    private static File contentDir = null;
    private static String wwwBaseURL = "";
    private static boolean fetchMissing = false;
    private static String cdnBaseURL = "";
    private static String usernamePassword = "";
    private static String apiEndpoint = "";
    private static volatile boolean running = false;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable lingerEnd = new Runnable() {
        @Override
        public void run() {
            running = false;
        }
    };

    /**
     * @param contentDirPath the local content directory
     * @param wwwBaseURL the game server's static content
     * @param fetchMissing whether content not in the directory yet is fetched and kept; when false
     *        only what is already there is answered
     * @param remoteBaseURL the game server, whose pages go to the network as usual
     * @param cdnBaseURL the content on the CDN, ending with "/"; "" when there is no CDN
     * @param usernamePassword "user:password" of HTTP basic authentication for the fetches; "" for none
     * @param apiEndpoint the game's API, never answered from the directory
     * @param cdnEndpoint the CDN server; only cdnBaseURL below it is content
     */
    public static synchronized void initialize(Context context, String contentDirPath, String wwwBaseURL, boolean fetchMissing,
            String remoteBaseURL, String cdnBaseURL, String usernamePassword, String apiEndpoint, String cdnEndpoint) {
        contentDir = new File(contentDirPath);
        CProxyManager.wwwBaseURL = wwwBaseURL;
        CProxyManager.fetchMissing = fetchMissing;
        CProxyManager.cdnBaseURL = cdnBaseURL;
        CProxyManager.usernamePassword = usernamePassword;
        CProxyManager.apiEndpoint = apiEndpoint;
    }

    /**
     * Runs the proxy, or keeps it running if a lingering stop is pending. Does nothing before
     * initialize.
     */
    public static synchronized void start() {
        handler.removeCallbacks(lingerEnd);
        if (contentDir != null) {
            contentDir.mkdirs();
            running = true;
        }
    }

    public static synchronized void lingerStop() {
        handler.removeCallbacks(lingerEnd);
        if (running) {
            handler.postDelayed(lingerEnd, LINGER_MILLIS);
        }
    }

    public static synchronized void shutdown() {
        handler.removeCallbacks(lingerEnd);
        running = false;
        contentDir = null;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * The answer to a GET of url from the content directory, or null when the proxy does not run,
     * the URL is not static content, or the content cannot be had (the web view then loads it itself).
     */
    public static WebResourceResponse serve(String url) {
        File dir;
        String path;
        synchronized (CProxyManager.class) {
            dir = contentDir;
            path = running ? contentPath(url) : null;
        }
        if (path == null) {
            return null;
        }
        File file = new File(dir, path);
        try {
            if (!file.isFile() && !(fetchMissing && fetch(path, file))) {
                return null;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            return new WebResourceResponse(type != null ? type : "application/octet-stream", null, new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    // The path of url below the static content (e.g. "Content/a.png"), or null.
    private static String contentPath(String url) {
        url = url.split("[?#]", 2)[0];
        String rest = null;
        if (!apiEndpoint.isEmpty() && url.startsWith(apiEndpoint)) {
            return null;
        } else if (url.startsWith(wwwBaseURL + "/")) {
            rest = url.substring(wwwBaseURL.length() + 1);
        } else if (!cdnBaseURL.isEmpty() && url.startsWith(cdnBaseURL)) {
            rest = url.substring(cdnBaseURL.length());
        }
        if (rest == null || rest.isEmpty() || rest.endsWith("/")) {
            return null;
        }
        for (String segment : rest.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return null;
            }
        }
        return rest;
    }

    private static boolean fetch(String path, File file) throws IOException {
        String source = cdnBaseURL.isEmpty() ? wwwBaseURL + "/" + path : cdnBaseURL + path;
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (!usernamePassword.isEmpty()) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(usernamePassword.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            file.getParentFile().mkdirs();
            File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file)) {
                part.delete();
                return file.isFile();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}

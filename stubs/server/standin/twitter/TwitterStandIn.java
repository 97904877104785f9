/*
 * Stand-in for the Twitter service (its OAuth 1.0a and REST API), which can't be had here: a plain HTTP server on
 * loopback answering the calls twitter4j makes for TwitterBridge. One account (the screen name it is started with)
 * signs in at the authorization page and approves at once. Started by GameRunner and the tests on the port of the
 * app's meta-data twitterOAuthBaseURL / twitterRestBaseURL; it answers by the last segments of the path:
 *   POST .../request_token                   needs oauth_consumer_key and oauth_callback; a new request token
 *   GET  .../authorize?oauth_token=T         302 to the callback with oauth_token and a new oauth_verifier
 *   POST .../access_token                    needs that token and verifier; a new access token and the screen name
 *   GET  .../account/verify_credentials.json needs an access token; the account
 *   POST .../statuses/update.json, update_with_media.json (multipart, part "media[]")
 *                                            needs an access token; 403 for an empty status or a repeat of the last
 * OAuth signatures are not checked.
 */
package standin.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import standin.platform.PlatformServer;

public class TwitterStandIn {
    private final HttpServer server;
    private final String screenName;
    // request token -> {secret, callback, verifier once authorized}
    private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

    public TwitterStandIn(int port, String screenName) throws IOException {
        this.screenName = screenName;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The statuses posted so far, each "text" or "text [media NAME, N bytes]". */
    public List<String> statuses() {
        return new ArrayList<String>(statuses);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // The OAuth parameters come in the Authorization header, the query or the form body.
        Map<String, String> params = PlatformServer.form(ex.getRequestURI().getRawQuery());
        if (type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(PlatformServer.form(new String(body, StandardCharsets.UTF_8)));
        }
        Matcher header = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        while (header.find()) {
            params.put(header.group(1), URLDecoder.decode(header.group(2), StandardCharsets.UTF_8));
        }
        String user = "{\"id\":1,\"id_str\":\"1\",\"screen_name\":\"" + screenName + "\",\"name\":\"" + screenName
                + "\",\"created_at\":\"" + now() + "\"}";
        String token = params.get("oauth_token");
        if (path.endsWith("/request_token")) {
            if (params.get("oauth_consumer_key") == null || params.get("oauth_callback") == null) {
                send(ex, 401, "oauth_consumer_key and oauth_callback are required");
                return;
            }
            String newToken = newToken();
            requestTokens.put(newToken, new String[] {newToken(), params.get("oauth_callback"), null});
            send(ex, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + requestTokens.get(newToken)[0]
                    + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/authorize")) {
            String[] request = requestTokens.get(token);
            if (request == null) {
                send(ex, 404, "unknown request token");
                return;
            }
            request[2] = newToken();
            ex.getResponseHeaders().set("Location", request[1] + (request[1].contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + request[2]);
            send(ex, 302, "");
        } else if (path.endsWith("/access_token")) {
            String[] request = requestTokens.get(token);
            if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))) {
                send(ex, 401, "invalid request token or verifier");
                return;
            }
            requestTokens.remove(token);
            String newToken = "1-" + newToken();
            accessTokens.put(newToken, newToken());
            send(ex, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + accessTokens.get(newToken)
                    + "&user_id=1&screen_name=" + screenName);
        } else if (!accessTokens.containsKey(token)) {
            send(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (path.endsWith("/account/verify_credentials.json")) {
            send(ex, 200, user);
        } else if (path.endsWith("/statuses/update.json") || path.endsWith("/statuses/update_with_media.json")) {
            String status = type.startsWith("multipart/") ? multipart(type, body) : params.get("status");
            String last = statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
            if (status == null || status.isEmpty() || status.equals(last)) {
                send(ex, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is empty or a duplicate.\"}]}");
                return;
            }
            statuses.add(status);
            String text = status.replaceFirst(" \\[media .*\\]$", "");
            send(ex, 200, "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size() + "\",\"text\":"
                    + JSONObject.quote(text) + ",\"created_at\":\"" + now() + "\",\"user\":" + user + "}");
        } else {
            send(ex, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    /** The status of an update with media: the multipart parts "status" and "media[]". */
    private static String multipart(String type, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) {
            return null;
        }
        // ISO-8859-1 keeps one char per byte, so the media's length is its byte count.
        String status = null;
        String media = "";
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (name.group(1).equals("status")) {
                status = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (name.group(1).equals("media[]")) {
                media = " [media " + name.group(3) + ", " + content.length() + " bytes]";
            }
        }
        return status == null ? null : status + media;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

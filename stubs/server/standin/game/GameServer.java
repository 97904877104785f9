/*
 * Stand-in for the game's own server, which can't be had here: one HTTP server on loopback (AppConfig's port, its
 * API below AppConfig's apiPath) with its state in memory. It calls the platform as a game server does, through the
 * platform stand-in's hooks, so its coin transactions are the platform's. A player is known by the cookie "sid" that
 * login sets. GET and POST alike (fields in the query or the form body); every answer is JSON, a refusal
 * {"success":false,"error":...}. Paths below the API:
 * /token: {"token"}, a new unauthorized platform token for the player's client to authorize.
 * /login?token=: the player the platform authorized the token for; sets "sid".
 * /transaction/create?itemData={"items":[{"item":{"id","name","price"},"quantity"}],"comment"}: the player's
 * platform transaction, {"success":true,"transactionId"}.
 * /transaction/close?transactionId=: closes the player's confirmed transaction (the platform takes the coins) and
 * gives the items: {"success":true,"transactionId","balance","items":{id: count owned}}.
 * Only the tests and the start command run it.
 */
package standin.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.platform.PlatformServer;

public class GameServer {
  private final PlatformServer platform;
  private HttpServer http;
  private String api;
  private int nextId = 1;
  private final Map<String, String> sessions = new HashMap<>(); // sid -> user
  private final Map<String, JSONObject> owned = new HashMap<>(); // user -> {item id: count}
  private final List<String> requests = new ArrayList<>();

  public GameServer(PlatformServer platform) {
    this.platform = platform;
  }

  public void start(int port, String apiPath) throws IOException {
    api = apiPath;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public void stop() {
    http.stop(0);
  }

  /** "METHOD path" of the requests since the last call of this. */
  public synchronized List<String> takeRequests() {
    List<String> taken = new ArrayList<>(requests);
    requests.clear();
    return taken;
  }

  private void handle(HttpExchange ex) throws IOException {
    JSONObject answer;
    String cookie = null;
    try {
      String path = ex.getRequestURI().getPath();
      String method = ex.getRequestMethod();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<String, String> f = PlatformServer.form("POST".equals(method) ? body : ex.getRequestURI().getRawQuery());
      synchronized (this) {
        requests.add(method + " " + path);
        String user = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie"), "sid"));
        if (path.equals(api + "/token")) {
          answer = new JSONObject().put("success", true).put("token", platform.issueToken());
        } else if (path.equals(api + "/login")) {
          user = platform.tokenUser(f.getOrDefault("token", ""));
          if (user == null) {
            throw new IllegalArgumentException("The token is not authorized");
          }
          cookie = "s" + nextId++;
          sessions.put(cookie, user);
          answer = new JSONObject().put("success", true).put("userId", user);
        } else if (user == null) {
          throw new IllegalStateException("Not logged in");
        } else if (path.equals(api + "/transaction/create")) {
          JSONObject data = new JSONObject(f.getOrDefault("itemData", "{}"));
          JSONObject t = platform.createTransaction(user, data.getJSONArray("items"), data.optString("comment"));
          answer = new JSONObject().put("success", true).put("transactionId", t.getString("id"));
        } else if (path.equals(api + "/transaction/close")) {
          JSONObject t = platform.closeTransaction(user, f.getOrDefault("transactionId", ""));
          JSONObject mine = owned.computeIfAbsent(user, k -> new JSONObject());
          JSONArray items = t.getJSONArray("items");
          for (int i = 0; i < items.length(); i++) {
            String id = items.getJSONObject(i).getJSONObject("item").getString("id");
            mine.put(id, mine.optInt(id) + items.getJSONObject(i).getInt("quantity"));
          }
          answer = new JSONObject().put("success", true).put("transactionId", t.getString("id"))
              .put("balance", platform.getBalance(user)).put("items", mine);
        } else {
          throw new IllegalArgumentException("Not found: " + path);
        }
      }
    } catch (Exception e) {
      answer = new JSONObject(Map.of("success", false, "error", String.valueOf(e.getMessage())));
    }
    if (cookie != null) {
      ex.getResponseHeaders().set("Set-Cookie", "sid=" + cookie + "; Path=/");
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(200, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  private static String cookie(String header, String name) {
    if (header != null) {
      for (String pair : header.split(";")) {
        String[] kv = pair.trim().split("=", 2);
        if (kv.length == 2 && kv[0].equals(name)) {
          return kv[1];
        }
      }
    }
    return null;
  }
}

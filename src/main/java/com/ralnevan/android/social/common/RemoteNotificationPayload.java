package com.ralnevan.android.social.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The content of a push notification: the message and how to show it (style, sound, collapse key,
 * icon) plus app-defined extras. It is parsed from a received message by
 * RemoteNotification.extractPayloadFromIntent and sent with RemoteNotification.send.
 */
public class RemoteNotificationPayload {
  private String message;
  private String style = "normal";
  private String sound = "";
  private String collapseKey = "";
  private String iconUrl = "";
  private Map<String, String> extras = new HashMap<String, String>();

  public RemoteNotificationPayload(String message) {
    this.message = message;
  }

  public String getMessage() {
    return this.message;
  }

  public String getStyle() {
    return this.style;
  }
  public void setStyle(String style) {
    this.style = style;
  }

  public void setSound(String sound) {
    this.sound = sound;
  }

  public String getCollapseKey() {
    return this.collapseKey;
  }
  public void setCollapseKey(String collapseKey) {
    this.collapseKey = collapseKey;
  }

  public String getIconUrl() {
    return this.iconUrl;
  }
  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public Map<String, String> getExtras() {
    return this.extras;
  }
  public void setExtras(Map<String, String> extras) {
    this.extras = extras;
  }

  /**
   * The payload in the shape of the push message data the recipient's device receives (the keys
   * RemoteNotificationController.parsePayload reads): all values are strings, "extras" is a JSON
   * object text. Null fields are left out. On a JSONException whatever was put so far is returned.
   */
  public JSONObject toJsonObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("message", this.message);
      json.put("style", this.style);
      json.put("sound", this.sound);
      json.put("collapseKey", this.collapseKey);
      json.put("iconUrl", this.iconUrl);
      JSONObject extrasJson = new JSONObject();
      if (this.extras != null) {
        for (Map.Entry<String, String> entry : this.extras.entrySet()) {
          extrasJson.put(entry.getKey(), entry.getValue());
        }
      }
      json.put("extras", extrasJson.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
}

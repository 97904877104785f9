package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * The server's answer to RemoteNotification.send: the id given to the notification, its recipient
 * and when it was accepted. Fields start as ""; createFromJson reads with opt* getters.
 */
public class RemoteNotificationResponse {
  String id = "";
  String recipientId = "";
  String published = "";

  public String getId() {
    return this.id;
  }
  public void setId(String value) {
    this.id = value;
  }

  public String getRecipientId() {
    return this.recipientId;
  }
  public void setRecipientId(String value) {
    this.recipientId = value;
  }

  public String getPublished() {
    return this.published;
  }
  public void setPublished(String value) {
    this.published = value;
  }

  public static RemoteNotificationResponse createFromJson(final JSONObject json) {
    RemoteNotificationResponse response = new RemoteNotificationResponse();
    response.setFromJson(json);
    return response;
  }

  public void setFromJson(final JSONObject json) {
    setId(json.optString("id"));
    setRecipientId(json.optString("recipientId"));
    setPublished(json.optString("published"));
  }
}

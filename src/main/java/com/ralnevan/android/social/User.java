package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * A platform user, as the server describes it (see People.getCurrentUser).
 */
public class User {
  /** Starts as "" rather than null; optString also gives "" for a missing key. */
  String id = "";

  public String getId() {
    return this.id;
  }

  public void setId(String value) {
    this.id = value;
  }

  public static User createFromJson(final JSONObject obj) {
    User user = new User();
    user.setFromJson(obj);
    return user;
  }

  public void setFromJson(final JSONObject obj) {
    this.setId(obj.optString("id"));
  }
}

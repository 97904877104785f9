package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item sold for coins, as carried by Debit.BillingItem. Fields start as "" and 0; createFromJson
 * reads with opt* getters and accepts null (an item missing from the server's JSON), giving an
 * empty item.
 */
public class ItemData {
  String id = "";
  String name = "";
  int price = 0;
  String description = "";
  String imageUrl = "";

  public String getId() {
    return this.id;
  }
  public void setId(String value) {
    this.id = value;
  }

  public String getName() {
    return this.name;
  }
  public void setName(String value) {
    this.name = value;
  }

  public int getPrice() {
    return this.price;
  }
  public void setPrice(int value) {
    this.price = value;
  }

  public String getDescription() {
    return this.description;
  }
  public void setDescription(String value) {
    this.description = value;
  }

  public String getImageUrl() {
    return this.imageUrl;
  }
  public void setImageUrl(String value) {
    this.imageUrl = value;
  }

  public static ItemData createFromJson(final JSONObject json) {
    ItemData item = new ItemData();
    if (json != null) {
      item.setFromJson(json);
    }
    return item;
  }

  public void setFromJson(final JSONObject json) {
    setId(json.optString("id"));
    setName(json.optString("name"));
    setPrice(json.optInt("price"));
    setDescription(json.optString("description"));
    setImageUrl(json.optString("imageUrl"));
  }

  /**
   * id, name and price are always sent; description and imageUrl only when set. On a
   * JSONException whatever was put so far is returned.
   */
  public JSONObject toJsonObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("id", getId());
      json.put("name", getName());
      json.put("price", getPrice());
      if (getDescription() != null && getDescription().length() != 0) {
        json.put("description", getDescription());
      }
      if (getImageUrl() != null && getImageUrl().length() != 0) {
        json.put("imageUrl", getImageUrl());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
}

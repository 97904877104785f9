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

  public static ItemData createFromJson(final JSONObject json) {
    ItemData item = new ItemData();
    if (json != null) {
      item.id = json.optString("id");
      item.name = json.optString("name");
      item.price = json.optInt("price");
      item.description = json.optString("description");
      item.imageUrl = json.optString("imageUrl");
    }
    return item;
  }

  /**
   * id, name and price are always sent; description and imageUrl only when set. On a
   * JSONException whatever was put so far is returned.
   */
  public JSONObject toJsonObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("id", this.id);
      json.put("name", this.name);
      json.put("price", this.price);
      if (this.description.length() != 0) {
        json.put("description", this.description);
      }
      if (this.imageUrl.length() != 0) {
        json.put("imageUrl", this.imageUrl);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
}

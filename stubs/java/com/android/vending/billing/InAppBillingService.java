/*
 * Stand-in for the Play Store side of in-app billing version 3; there is no Play Store here. Bind it to the SDK by
 * answering the bind intent (action com.android.vending.billing.InAppBillingService.BIND, package
 * com.android.vending) with an instance.
 * Billing is supported for "inapp" and "subs" from API version 3. A purchase is answered as cancelled by the user
 * (nothing paid) unless setPurchaseApproved(true) was called. The real service answers getBuyIntent with a
 * PendingIntent for its purchase screen and gives the purchase in that screen's result; this one has no screen and
 * puts that result (INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) in the answer itself. An approved purchase is owned
 * until consumed; buying an owned product again is refused. The signature is a SHA-256 digest of the purchase data,
 * not Google's RSA signature.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

  private boolean purchaseApproved = false;
  // purchase token -> "package/sku" of the purchases not yet consumed
  private final HashMap<String, String> owned = new HashMap<String, String>();

  public synchronized void setPurchaseApproved(boolean approved) {
    purchaseApproved = approved;
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    if (apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))) {
      return BILLING_RESPONSE_RESULT_OK;
    }
    return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
  }

  @Override
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload) {
    Bundle answer = new Bundle();
    if (isBillingSupported(apiVersion, packageName, type) != BILLING_RESPONSE_RESULT_OK || sku == null
        || sku.length() == 0) {
      answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
    } else if (owned.containsValue(packageName + "/" + sku)) {
      answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
    } else if (!purchaseApproved) {
      answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
    } else {
      String token = UUID.randomUUID().toString();
      JSONObject purchase = new JSONObject();
      try {
        purchase.put("orderId", UUID.randomUUID().toString());
        purchase.put("packageName", packageName);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", developerPayload);
        purchase.put("purchaseToken", token);
      } catch (JSONException e) {
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
        return answer;
      }
      String data = purchase.toString();
      owned.put(token, packageName + "/" + sku);
      answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
      answer.putString("INAPP_PURCHASE_DATA", data);
      answer.putString("INAPP_DATA_SIGNATURE", digest(data));
    }
    return answer;
  }

  @Override
  public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    String item = owned.get(purchaseToken);
    if (item == null || !item.startsWith(packageName + "/")) {
      return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
    owned.remove(purchaseToken);
    return BILLING_RESPONSE_RESULT_OK;
  }

  private static String digest(String data) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(Charset.forName("UTF-8")));
      return Base64.encodeToString(hash, Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}

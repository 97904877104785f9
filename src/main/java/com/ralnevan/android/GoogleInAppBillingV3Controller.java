/*
 * Coin purchases run in a fixed order: createInstance binds the Play billing service, and the
 * connection callback later fills service and billingSupported; purchase then requires both and
 * asks the service for a buy, passing the platform order id as developer payload. The answer's
 * response code picks the callback, and on RESULT_OK verify checks the purchase data against the
 * order, sends it to the server, and consumes it only after the server accepts. The static
 * instance and appContext are shared by every caller; dispose clears instance, and getInstance
 * rebinds a fresh controller from appContext.
 */
package com.ralnevan.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coin purchases through Google Play in-app billing (version 3). Binds the billing service when created; buys the
 * product the dashboard asks for with the platform's order id as developer payload; checks that the purchase is the
 * one ordered and has the platform server verify it (bank.verifyPurchase), then consumes it. The outcome goes to the
 * PurchaseCallback: paid and verified → onSuccess, cancelled by the user → onCancel, refused by the store or the
 * server → onFailure, billing not usable or not reachable → onError.
 */
public class GoogleInAppBillingV3Controller {

  /**
   * Receives the outcome of purchase; depending on the path, the code is a billing response code,
   * a server error code or an ErrorMap code.
   */
  public interface PurchaseCallback {
    void onSuccess(int errorCode, String errorMessage);
    void onCancel(int errorCode, String errorMessage);
    void onFailure(int errorCode, String errorMessage);
    void onError(int errorCode, String errorMessage);
  }

  private static final String TAG = "GoogleInAppBillingV3";

  /**
   * Passed as the API version to every call on the billing service.
   */
  private static final int API_VERSION = 3;
  private static final String ITEM_TYPE_INAPP = "inapp";
  private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
  private static final String STORE_PACKAGE = "com.android.vending";

  // Response codes of the billing service.
  private static final int RESULT_OK = 0;
  private static final int RESULT_USER_CANCELED = 1;
  private static final int RESULT_SERVICE_UNAVAILABLE = 2;
  private static final int RESULT_BILLING_UNAVAILABLE = 3;
  private static final int RESULT_ITEM_UNAVAILABLE = 4;
  private static final int RESULT_DEVELOPER_ERROR = 5;
  private static final int RESULT_ERROR = 6;
  /**
   * Like codes 4, 5, 6 and 8, this code reaches onFailure through the default branch of purchase.
   */
  private static final int RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int RESULT_ITEM_NOT_OWNED = 8;

  private static GoogleInAppBillingV3Controller instance = null;
  /**
   * Outlives dispose, so getInstance can bind a new controller after the old one is gone.
   */
  private static Context appContext = null;

  private final Context context;
  private IInAppBillingService service = null;
  /**
   * Set only when the connected service answers isBillingSupported with RESULT_OK; until that
   * asynchronous answer, purchase and isAvailable treat billing as unavailable.
   */
  private boolean billingSupported = false;
  /**
   * Records whether bindService succeeded, so dispose unbinds only a connection that was actually
   * made.
   */
  private boolean bound = false;

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      service = IInAppBillingService.Stub.asInterface(binder);
      if (service == null) {
        Logger.warn(TAG, "no in-app billing service.");
        return;
      }
      try {
        // A RemoteException here leaves billingSupported unchanged, which is false after creation
        // or a disconnect.
        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        billingSupported = (response == RESULT_OK);
        Logger.debug(TAG, "in-app billing supported: " + billingSupported + " (" + response + ")");
      } catch (RemoteException e) {
        Logger.error(TAG, "cannot ask for in-app billing support.", e);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing both fields makes purchase report billing as unavailable until the service
      // connects again.
      service = null;
      billingSupported = false;
    }
  };

  private GoogleInAppBillingV3Controller(Context context) {
    this.context = context;
  }

  /**
   * Creates the controller and binds the billing service (ConfigKeyBuilder.initialize).
   */
  static void createInstance(Context context) {
    // Disposing the previous controller releases its binding before the new one is created.
    if (instance != null) {
      instance.dispose();
    }
    // The application context is kept rather than the given one, so the binding follows the app's
    // lifetime, not an activity's.
    appContext = context.getApplicationContext();
    instance = new GoogleInAppBillingV3Controller(appContext);
    instance.bind();
  }

  public static boolean isInitialized() {
    return instance != null;
  }

  /**
   * @return the controller; after dispose() a new one is bound (null before Ralnevan.initialize).
   */
  public static GoogleInAppBillingV3Controller getInstance() {
    // After dispose, a new controller is bound here; before any createInstance, appContext is null
    // and the result is null.
    if (instance == null && appContext != null) {
      createInstance(appContext);
    }
    return instance;
  }

  /**
   * @return true once the billing service is bound and supports in-app products.
   */
  public static boolean isAvailable() {
    // Can create and bind a controller through getInstance, but right after binding this is still
    // false because the connection arrives later.
    GoogleInAppBillingV3Controller controller = getInstance();
    return controller != null && controller.service != null && controller.billingSupported;
  }

  /** Page (under ServerConfig.getBaseUrl()) that shows a completed coin purchase. */
  public static String getSuccessPath() {
    return "/_coin_purchase_complete";
  }

  /** Page that shows a coin purchase cancelled by the user. */
  public static String getCancelPath() {
    return "/_coin_purchase_cancel";
  }

  /** Page that shows a failed coin purchase. */
  public static String getFailurePath() {
    return "/_coin_purchase_failure";
  }

  private void bind() {
    Intent intent = new Intent(BIND_ACTION);
    // Restricts the bind intent to the Play Store package, so only its billing service can answer.
    intent.setPackage(STORE_PACKAGE);
    try {
      // If binding fails or throws, bound stays false and service is never set, so every purchase
      // ends in onError.
      bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    } catch (SecurityException e) {
      Logger.error(TAG, "cannot bind the in-app billing service.", e);
    }
    if (!bound) {
      Logger.warn(TAG, "in-app billing service not found.");
    }
  }

  /**
   * Unbinds the billing service; the next getInstance() binds a new controller.
   */
  public void dispose() {
    if (bound) {
      try {
        context.unbindService(connection);
      } catch (IllegalArgumentException e) {
        Logger.warn(TAG, "billing service was not bound.", e);
      }
      bound = false;
    }
    service = null;
    billingSupported = false;
    // Cleared only when this is the current controller, so disposing a replaced controller does
    // not drop the newer one.
    if (instance == this) {
      instance = null;
    }
  }

  /**
   * Buys productId (of the billing item type, "inapp" when none) for the platform order orderId.
   */
  public void purchase(final String orderId, final String productId, final String type, final String unitPrice,
      final PurchaseCallback callback) {
    if (service == null || !billingSupported) {
      callback.onError(RESULT_BILLING_UNAVAILABLE, describe(RESULT_BILLING_UNAVAILABLE));
      return;
    }
    // A null or empty type becomes "inapp", and only that type is consumed after verification.
    final String itemType = TextUtils.isEmpty(type) ? ITEM_TYPE_INAPP : type;
    Bundle answer;
    try {
      // The order id travels as developer payload, and verify requires the purchase data to carry
      // it back.
      answer = service.getBuyIntent(API_VERSION, context.getPackageName(), productId, itemType, orderId);
    } catch (RemoteException e) {
      Logger.error(TAG, "purchase failed.", e);
      callback.onError(RESULT_SERVICE_UNAVAILABLE, describe(RESULT_SERVICE_UNAVAILABLE));
      return;
    }
    // A missing RESPONSE_CODE counts as RESULT_ERROR, which reaches onFailure.
    int response = answer.getInt("RESPONSE_CODE", RESULT_ERROR);
    Logger.debug(TAG, "purchase of " + productId + " for order " + orderId + ": " + response);
    switch (response) {
      case RESULT_OK:
        verify(orderId, productId, itemType, unitPrice, answer.getString("INAPP_PURCHASE_DATA"),
            answer.getString("INAPP_DATA_SIGNATURE"), callback);
        break;
      case RESULT_USER_CANCELED:
        callback.onCancel(response, describe(response));
        break;
      // Codes 2 and 3 mean billing itself cannot be used, so they go to onError; e.g. 7 falls to
      // the default and gives onFailure with "Item already owned.".
      case RESULT_SERVICE_UNAVAILABLE:
      case RESULT_BILLING_UNAVAILABLE:
        callback.onError(response, describe(response));
        break;
      default:
        callback.onFailure(response, describe(response));
        break;
    }
  }

  /**
   * The purchase must be of the ordered product with the order id as payload; then the server verifies it.
   */
  private void verify(final String orderId, final String productId, final String itemType, String unitPrice,
      String purchaseData, String signature, final PurchaseCallback purchaseCallback) {
    final String purchaseToken;
    JSONObject params = new JSONObject();
    try {
      // Null data is turned into a JSONException, so it takes the same unreadable-data path as
      // malformed JSON.
      if (purchaseData == null) {
        throw new JSONException("no purchase data");
      }
      JSONObject purchase = new JSONObject(purchaseData);
      // Both the payload and the product must match the order; on a mismatch, nothing is sent to
      // the server or consumed.
      if (!orderId.equals(purchase.optString("developerPayload"))
          || !productId.equals(purchase.optString("productId"))) {
        Logger.error(TAG, "the purchase does not match order " + orderId + ": " + purchaseData);
        purchaseCallback.onFailure(RESULT_ERROR, "The purchase does not match the order.");
        return;
      }
      // getString throws when purchaseToken is absent, so such a purchase is reported as
      // unreadable.
      purchaseToken = purchase.getString("purchaseToken");
      params.put("orderId", orderId);
      params.put("productId", productId);
      params.put("unitPrice", unitPrice);
      params.put("purchaseData", purchaseData);
      params.put("signature", signature);
    } catch (JSONException e) {
      Logger.error(TAG, "unreadable purchase data: " + purchaseData, e);
      purchaseCallback.onFailure(RESULT_ERROR, "The purchase data is unreadable.");
      return;
    }
    try {
      // The server's answer decides the callback; the purchase is consumed only in onSuccess, so a
      // refused or unverified purchase is never consumed here.
      NetworkClientFactory.getApiClient(false).sendRequest("bank.verifyPurchase", params,
          new JsonResponseHandler(purchaseCallback) {
            @Override
            public void onSuccess(JSONObject result) {
              if (ITEM_TYPE_INAPP.equals(itemType)) {
                // Runs before the caller's onSuccess; a failed consume is only logged and does not
                // change the reported outcome.
                consume(purchaseToken);
              }
              purchaseCallback.onSuccess(RESULT_OK, describe(RESULT_OK));
            }

            @Override
            public void onError(Error error, JSONObject response) {
              // The server's own error code and description are passed through unchanged.
              Logger.error(TAG, "purchase refused by the server: " + error.getCode() + " " + error.getDescription());
              purchaseCallback.onFailure(error.getCode(), error.getDescription());
            }

            @Override
            public void onFailure(Throwable error, String content) {
              // Paid but not verified: the purchase stays unconsumed with the store.
              Logger.error(TAG, "cannot reach the server to verify order " + orderId, error);
              purchaseCallback.onError(ErrorMap.NETWORK_UNAVAILABLE,
                  ErrorMap.getDescription(ErrorMap.NETWORK_UNAVAILABLE));
            }
          });
    } catch (SDKException e) {
      Logger.error(TAG, "cannot verify the purchase.", e);
      // getApiClient throwing SDKException is reported as the SDK not being initialized.
      purchaseCallback.onError(ErrorMap.RALNEVAN_NOT_INITIALIZED, e.getMessage());
    }
  }

  private void consume(String purchaseToken) {
    // The service can be cleared by a disconnect or by dispose while the server request is
    // pending; the purchase then stays unconsumed and only a log records it.
    if (service == null) {
      Logger.error(TAG, "billing service gone before consuming " + purchaseToken);
      return;
    }
    try {
      int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
      if (response != RESULT_OK) {
        Logger.error(TAG, "consume failed: " + describe(response));
      }
    } catch (RemoteException e) {
      Logger.error(TAG, "consume failed.", e);
    }
  }

  /**
   * Gives the message sent with each callback; an unlisted code such as 9 yields "Unknown billing
   * response 9.".
   */
  private static String describe(int response) {
    switch (response) {
      case RESULT_OK: return "OK";
      case RESULT_USER_CANCELED: return "User canceled.";
      case RESULT_SERVICE_UNAVAILABLE: return "Billing service unavailable.";
      case RESULT_BILLING_UNAVAILABLE: return "In-app billing is not available.";
      case RESULT_ITEM_UNAVAILABLE: return "Item unavailable.";
      case RESULT_DEVELOPER_ERROR: return "Invalid purchase request.";
      case RESULT_ERROR: return "Billing error.";
      case RESULT_ITEM_ALREADY_OWNED: return "Item already owned.";
      case RESULT_ITEM_NOT_OWNED: return "Item not owned.";
      default: return "Unknown billing response " + response + ".";
    }
  }
}

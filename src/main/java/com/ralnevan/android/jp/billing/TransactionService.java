/*
 * Runs coin transactions for Debit against the server and its confirmation page. createTransaction
 * checks the items and sends "transaction.create"; on success it hands the new id to
 * continueTransaction. continueTransaction builds the page URL from ServerConfig and opens a
 * ConfirmationDialog on the current activity's UI thread. ConfirmationClient watches the dialog's
 * navigation: a result path ends the dialog through finish, and PATH_COMPLETE makes onConfirmed
 * re-read the transaction with getTransaction. The cancel, close, get and open calls share
 * sendTransactionRequest, and every server answer goes through TransactionCallback.
 */
package com.ralnevan.android.jp.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Error;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.ApiClient;
import com.ralnevan.android.network.JsonResponseHandler;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.NetworkClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coin transactions behind Debit. create, cancel, close, get and open are JSON-RPC calls
 * ("transaction.*") whose result is the transaction. continueTransaction (and create, once the
 * transaction exists) shows the platform's confirmation page for the transaction in a full-screen
 * dialog over the current activity; the page ends by navigating to one of the result paths below,
 * which the dialog intercepts:
 * <ul>
 * <li>PATH_COMPLETE: the user confirmed; the transaction is read again ("transaction.get") and
 * passed to onSuccess.</li>
 * <li>PATH_CANCEL, or the back key: onCancel.</li>
 * <li>PATH_ERROR with "code" and "message": onError with them. A page that fails to load also ends
 * in onError (NETWORK_UNAVAILABLE).</li>
 * </ul>
 * Exactly one callback is called. A missing transaction id or item list is reported synchronously
 * with code 400.
 */
public final class TransactionService {
  private static final String TAG = "TransactionService";

  /** The confirmation page; query parameter transaction_id. */
  public static final String PATH_CONFIRM = "/_transaction_confirm";
  public static final String PATH_COMPLETE = "/_transaction_complete";
  public static final String PATH_CANCEL = "/_transaction_cancel";
  public static final String PATH_ERROR = "/_transaction_error";

  private TransactionService() {
  }

  public static void createTransaction(final ArrayList<Debit.BillingItem> items, final String comment,
      final Debit.OnProcessTransactionWithDialogComplete onComplete) {
    // Null or empty items fail at once, on the caller's thread, before any request is built.
    if (items == null || items.size() == 0) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, "Illegal length of items parameter"));
      return;
    }
    try {
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONArray itemsJson = new JSONArray();
      for (Debit.BillingItem item : items) {
        itemsJson.put(item.toJsonObject());
      }
      JSONObject requestParams = new JSONObject();
      requestParams.put("items", itemsJson);
      // A null comment is sent as an empty string, so the params always carry the key.
      requestParams.put("comment", comment == null ? "" : comment);
      requestParams.put("appId", "@app");
      client.sendRequest("transaction.create", requestParams,
          new TransactionCallback("createTransaction", new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
              continueTransaction(transaction.getId(), onComplete);
            }

            @Override
            public void onError(Error error) {
              onComplete.onError(error);
            }
          }));
    } catch (JSONException e) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      onComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  public static void continueTransaction(final String transactionId,
      final Debit.OnProcessTransactionWithDialogComplete onComplete) {
    if (transactionId == null || transactionId.length() == 0) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, "Illegal length of transactionId"));
      return;
    }
    final String pageUrl;
    try {
      // The id is percent-encoded into the query, so "a b" becomes "a%20b". An SDKException from
      // ServerConfig means the SDK is not set up.
      pageUrl = ServerConfig.getInstance().getBaseUrl() + PATH_CONFIRM + "?transaction_id="
          + Uri.encode(transactionId);
    } catch (SDKException e) {
      onComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
      return;
    }
    // Without an initialized ActivityStorage or a current activity there is nothing to show the
    // dialog over, and this is also reported as RALNEVAN_NOT_INITIALIZED.
    final Activity activity = ActivityStorage.isInitialized()
        ? ActivityStorage.getInstance().getCurrentActivity() : null;
    if (activity == null) {
      onComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
      return;
    }
    // The dialog and its WebView are built on the activity's UI thread, as Android views require,
    // whatever thread this is called from (for example, the create request's callback).
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new ConfirmationDialog(activity, transactionId, pageUrl, onComplete).open();
      }
    });
  }

  /**
   * cancel, close, get and open differ only in the JSON-RPC method. Each one checks the id and
   * reports through a TransactionCallback labelled with that method name.
   */
  public static void cancelTransaction(final String transactionId,
      final Debit.OnProcessTransactionComplete onComplete) {
    sendTransactionRequest("transaction.cancel", transactionId, onComplete);
  }

  public static void closeTransaction(final String transactionId,
      final Debit.OnProcessTransactionComplete onComplete) {
    sendTransactionRequest("transaction.close", transactionId, onComplete);
  }

  public static void getTransaction(final String transactionId,
      final Debit.OnProcessTransactionComplete onComplete) {
    sendTransactionRequest("transaction.get", transactionId, onComplete);
  }

  public static void openTransaction(final String transactionId,
      final Debit.OnProcessTransactionComplete onComplete) {
    sendTransactionRequest("transaction.open", transactionId, onComplete);
  }

  private static void sendTransactionRequest(final String method, final String transactionId,
      final Debit.OnProcessTransactionComplete onComplete) {
    // A null or empty id fails synchronously with BAD_REQUEST, as in continueTransaction.
    if (transactionId == null || transactionId.length() == 0) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, "Illegal length of transactionId"));
      return;
    }
    try {
      ApiClient client = NetworkClientFactory.getApiClient(false);
      JSONObject requestParams = new JSONObject();
      requestParams.put("transactionId", transactionId);
      requestParams.put("appId", "@app");
      client.sendRequest(method, requestParams, new TransactionCallback(method, onComplete));
    } catch (JSONException e) {
      onComplete.onError(new Error(ErrorMap.BAD_REQUEST, e));
    } catch (SDKException e) {
      onComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  /**
   * The result is the transaction object: id, comment, state, published, updated and items[] of
   * {item, quantity}. A result without an items array is an unexpected response.
   */
  protected static class TransactionCallback extends JsonResponseHandler {
    protected Debit.OnProcessTransactionComplete callback;
    private final String operation;

    TransactionCallback(String operation, Debit.OnProcessTransactionComplete callback) {
      super(callback);
      this.callback = callback;
      this.operation = operation;
    }

    @Override
    public void onResponse(JSONObject response) {
      // Only the items array is checked; the other fields are left to
      // Debit.Transaction.createFromJson. For example, {"id":"t1"} without items goes to onError
      // with SERVER_UNEXPECTED_RESPONSE.
      if (response.optJSONArray("items") == null) {
        Logger.e(TAG, this.operation + " unexpected response: " + response);
        this.callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
        return;
      }
      this.callback.onSuccess(Debit.Transaction.createFromJson(response));
    }

    @Override
    public void onNetworkFailure(Throwable throwable, String response) {
      Logger.e(TAG, this.operation + " request failure due to not connecting to the server: "
          + throwable.getMessage());
      // The response text is ignored; the throwable is the cause kept in the Error.
      this.callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public void onServerError(Error error, JSONObject errorJson) {
      Logger.e(TAG, this.operation + " request failure" + error.getCode() + error.getDescription());
      this.callback.onError(error);
    }
  }

  /**
   * The confirmation page in a full-screen dialog. It ends once, through finish, on the first
   * result path, load error or cancel.
   */
  private static final class ConfirmationDialog extends Dialog {
    private final String transactionId;
    private final Debit.OnProcessTransactionWithDialogComplete callback;
    private final String pageUrl;
    /**
     * The confirmation page's host. Only navigations to this host (compared case-insensitively)
     * are treated as results.
     */
    private final String portalHost;
    private final WebView webView;
    /**
     * Set once by finish. Every ending path checks finish's return value, so a later event (the
     * back key after a result, or a load error after a cancel) calls nothing.
     */
    private boolean finished = false;

    ConfirmationDialog(final Activity activity, final String transactionId, final String pageUrl,
        final Debit.OnProcessTransactionWithDialogComplete callback) {
      super(activity);
      this.transactionId = transactionId;
      this.callback = callback;
      this.pageUrl = pageUrl;
      this.portalHost = Uri.parse(pageUrl).getHost();
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.webView = new RalnevanWebView(activity);
      this.webView.setWebViewClient(new ConfirmationClient());
      setContentView(this.webView);
      // The back key cancels and so reaches the cancel listener below; touches outside the window
      // do not cancel.
      setCancelable(true);
      setCanceledOnTouchOutside(false);
      setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (finish()) {
            ConfirmationDialog.this.callback.onCancel();
          }
        }
      });
    }

    void open() {
      // The window is stretched to full screen after show, and the page loads last, once
      // ConfirmationClient is attached and the dialog is visible.
      show();
      getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      this.webView.loadUrl(this.pageUrl);
    }

    /** Returns false when the dialog has already ended. */
    private boolean finish() {
      if (this.finished) {
        return false;
      }
      // The flag is set before stopLoading and dismiss, so any callback they may trigger finds the
      // dialog already ended.
      this.finished = true;
      this.webView.stopLoading();
      // dismiss is skipped once the dialog is no longer showing.
      if (isShowing()) {
        dismiss();
      }
      return true;
    }

    private void onConfirmed() {
      // Nothing is read from the completion URL. The transaction is fetched again with
      // transaction.get, and that answer or its error is what the caller receives.
      getTransaction(this.transactionId, new Debit.OnProcessTransactionComplete() {
        @Override
        public void onSuccess(Debit.Transaction transaction) {
          callback.onSuccess(transaction);
        }

        @Override
        public void onError(Error error) {
          callback.onError(error);
        }
      });
    }

    private class ConfirmationClient extends WebViewClient {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        // URLs that are opaque, lack a host or path, or point to another host load normally in the
        // WebView. For example, the cancel path on the portal host is caught, while the same path
        // on any other host is simply followed.
        if (!uri.isHierarchical() || uri.getHost() == null || uri.getPath() == null
            || !uri.getHost().equalsIgnoreCase(portalHost)) {
          return false;
        }
        final String path = uri.getPath();
        if (path.equalsIgnoreCase(PATH_COMPLETE)) {
          if (finish()) {
            onConfirmed();
          }
        } else if (path.equalsIgnoreCase(PATH_CANCEL)) {
          if (finish()) {
            callback.onCancel();
          }
        } else if (path.equalsIgnoreCase(PATH_ERROR)) {
          if (finish()) {
            // code and message come from the query: ?code=404&message=Not%20found gives Error(404,
            // "Not found"). Without a message, the one-argument Error is used.
            final int code = parseCode(uri.getQueryParameter("code"));
            final String message = uri.getQueryParameter("message");
            callback.onError(message == null ? new Error(code) : new Error(code, message));
          }
        } else {
          // Other paths on the portal host, including the confirmation page itself, load normally.
          return false;
        }
        // Returning true keeps the WebView from loading a result path, even one that arrives after
        // the dialog has ended.
        return true;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error(TAG, "confirmation page error " + errorCode + ":" + description + " in " + failingUrl);
        // A load error that comes after a result or a cancel is only logged.
        if (finish()) {
          callback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, description));
        }
      }
    }

    private static int parseCode(final String code) {
      try {
        // Integer.parseInt throws NumberFormatException for null as well as for text such as "abc"
        // or "1.5". So a missing or malformed code becomes SERVER_UNEXPECTED_RESPONSE.
        return Integer.parseInt(code);
      } catch (NumberFormatException e) {
        return ErrorMap.SERVER_UNEXPECTED_RESPONSE;
      }
    }
  }
}

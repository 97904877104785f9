/*
 * Drives Debit's transaction calls against a PlatformServer where u1 is logged in with 100 coins.
 * Each call gets a Result, which stores whatever arrives in answer: a Transaction, the string
 * cancel, or an Error. answer() waits for that value and clears it, so calls are read back in the
 * order they are made. When a call opens the confirmation page, page reads the transaction id from
 * the dialog's URL, posts the form with confirm or cancel, and hands the resulting URL to the
 * dialog web view.
 */
package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.ralnevan.android.Error;
import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.bank.Debit.Transaction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.platform.PlatformServer;

/**
 * Coins against the platform server: transactions through TransactionService; continuing one
 * shows the confirmation page in the SDK's dialog, whose part (confirm or cancel) the test plays.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {
  private PlatformServer server;
  /**
   * Null until a Result callback stores something.
   */
  private Object answer;

  @Before
  public void start() throws Exception {
    server = PlatformHost.start();
    PlatformHost.initialize();
    PlatformHost.login("u1");
    server.setBalance("u1", 100);
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void transactionConfirmedOnThePageIsClosed() throws Exception {
    // Two potions at 30 each; creation goes through the confirmation dialog before onSuccess.
    Debit.createTransaction(potions(30, 2), "two potions", new Result());
    String id = page("confirm");
    Transaction confirmed = (Transaction) answer();
    assertEquals(id, confirmed.getId());
    assertEquals("authorized", confirmed.getState());
    assertEquals("two potions", confirmed.getComment());
    assertEquals(2, confirmed.getItems().get(0).getQuantity());
    // The dialog's web view is gone once the confirm redirect has been followed.
    assertNull("the dialog closed", PlatformHost.dialogWebView());

    Debit.closeTransaction(id, new Result());
    assertEquals("closed", ((Transaction) answer()).getState());
  }

  @Test
  public void transactionCanceledOnThePage() throws Exception {
    // The transaction, with one potion and an empty comment, is created directly on the server, so
    // only continueTransaction goes through the SDK.
    String id = server.createTransaction("u1", new JSONArray().put(potions(30, 1).get(0).toJsonObject()), "")
        .getString("id");
    Debit.continueTransaction(id, new Result());
    page("cancel");
    assertEquals("cancel", answer());
    Debit.getTransaction(id, new Result());
    assertEquals("canceled", ((Transaction) answer()).getState());
  }

  @Test
  public void canceledTransactionIsOpenedAgain() throws Exception {
    String id = server.createTransaction("u1", new JSONArray().put(potions(30, 1).get(0).toJsonObject()), "")
        .getString("id");
    // The sequence is canceled, then opened again, then a close that is answered 409 because the
    // transaction was never confirmed.
    Debit.cancelTransaction(id, new Result());
    assertEquals("canceled", ((Transaction) answer()).getState());
    Debit.openTransaction(id, new Result());
    assertEquals("open", ((Transaction) answer()).getState());
    Debit.closeTransaction(id, new Result());
    assertEquals("an unconfirmed transaction is not closed", 409, ((Error) answer()).getCode());
  }

  /** The confirmation page: its form posted with the action, the redirect handed to the dialog's web view. */
  private String page(String action) throws Exception {
    PlatformHost.await(() -> PlatformHost.dialogWebView() != null);
    String url = shadowOf(PlatformHost.dialogWebView()).getLastLoadedUrl();
    String id = Uri.parse(url).getQueryParameter("transaction_id");
    // follow returns true when the dialog took the redirect; otherwise the test fails here.
    assertTrue(PlatformHost.follow(PlatformHost.submit(url, "transaction_id=" + id + "&action=" + action)));
    return id;
  }

  private static ArrayList<Debit.BillingItem> potions(int price, int quantity) throws Exception {
    Debit.BillingItem billing = new Debit.BillingItem();
    billing.setItem(ItemData.createFromJson(new JSONObject().put("id", "potion").put("name", "Potion").put("price", price)));
    billing.setQuantity(quantity);
    ArrayList<Debit.BillingItem> items = new ArrayList<>();
    items.add(billing);
    return items;
  }

  private Object answer() {
    // Waits for a callback, then resets answer so the next call starts from null.
    PlatformHost.await(() -> answer != null);
    Object taken = answer;
    answer = null;
    return taken;
  }

  /**
   * One object serves both callback interfaces; each outcome overwrites answer.
   */
  private class Result implements Debit.OnProcessTransactionWithDialogComplete, Debit.OnProcessTransactionComplete {
    @Override public void onSuccess(Transaction transaction) { answer = transaction; }
    @Override public void onCancel() { answer = "cancel"; }
    @Override public void onError(Error error) { answer = error; }
  }
}

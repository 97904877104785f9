/*
 * Offers static entry points for billing transactions and the data types they report. Most entry
 * points hand their arguments straight to TransactionService, which returns results through one of
 * the two callback interfaces. The dialog variant adds onCancel and is used by create and
 * continue. BillingItem and Transaction are plain holders that fill themselves from JSON through
 * the org.json opt getters, so absent keys become defaults rather than exceptions. BillingItem can
 * also write itself back to JSON.
 */
package com.ralnevan.android.bank;

import com.ralnevan.android.jp.billing.TransactionService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Debit {

    /**
     * Starts a new transaction for the given items and comment. The result, a cancel or an error
     * arrives through the dialog callback passed on to TransactionService.
     */
    public static void createTransaction(
            final ArrayList<BillingItem> items,
            final String comment,
            final OnProcessTransactionWithDialogComplete callback) {
        TransactionService.createTransaction(items, comment, callback);
    }

    public static void continueTransaction(
            final String transactionId,
            final OnProcessTransactionWithDialogComplete callback) {
        TransactionService.continueTransaction(transactionId, callback);
    }

    public static void cancelTransaction(
            final String transactionId,
            final OnProcessTransactionComplete callback) {
        TransactionService.cancelTransaction(transactionId, callback);
    }

    public static void closeTransaction(
            final String transactionId,
            final OnProcessTransactionComplete callback) {
        TransactionService.closeTransaction(transactionId, callback);
    }

    public static void getTransaction(
            final String transactionId,
            final OnProcessTransactionComplete callback) {
        TransactionService.getTransaction(transactionId, callback);
    }

    public static void getPendingTransactions(final OnProcessTransactionComplete callback) {
    }

    public static void openTransaction(
            final String transactionId,
            final OnProcessTransactionComplete callback) {
        TransactionService.openTransaction(transactionId, callback);
    }

    /**
     * Same as OnProcessTransactionComplete plus onCancel, and is taken only by the create and
     * continue calls above.
     */
    public static interface OnProcessTransactionWithDialogComplete {
        public void onCancel();
        public void onSuccess(Transaction transaction);
        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnProcessTransactionComplete {
        public void onSuccess(Transaction transaction);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Pairs an item with a count. Quantity starts at 0 until it is set or read from JSON.
     */
    public static class BillingItem {
        private ItemData item;
        private int quantity = 0;

        public ItemData getItem() {
            return this.item;
        }
        public void setItem(ItemData item) {
            this.item = item;
        }

        public int getQuantity() {
            return this.quantity;
        }
        public void setQuantity(final int quantity) {
            this.quantity = quantity;
        }

        public static BillingItem createFromJson(final JSONObject obj) {
            BillingItem item = new BillingItem();
            item.setFromJson(obj);
            return item;
        }

        /**
         * A missing or non-numeric "quantity" becomes 0 through optInt, e.g. {"quantity":3} gives
         * 3. The "item" object goes to ItemData.createFromJson as found, which may be null when
         * the key is absent.
         */
        public void setFromJson(final JSONObject obj) {
            this.setItem(ItemData.createFromJson(obj.optJSONObject("item")));
            this.setQuantity(obj.optInt("quantity"));
        }

        /**
         * Writes the same two keys that setFromJson reads, so the output can be parsed back. A
         * JSONException is printed and the partly filled object is still returned.
         */
        public JSONObject toJsonObject() {
            JSONObject data = new JSONObject();
            try {
                data.put("item", this.getItem().toJsonObject());
                data.put("quantity", this.getQuantity());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return data;
        }

    }

    /**
     * String fields start as "" so getters return empty strings before parsing, while items stays
     * null until set.
     */
    public static class Transaction {

        String id = "";
        ArrayList<BillingItem> items;
        String comment = "";
        String state = "";
        String published = "";
        String updated = "";

        public String getId() {
            return this.id;
        }
        public void setId(String value) {
            this.id = value;
        }

        public ArrayList<BillingItem> getItems() {
            return this.items;
        }
        public void setItems(ArrayList<BillingItem> value) {
            this.items = value;
        }

        public String getComment() {
            return this.comment;
        }
        public void setComment(String value) {
            this.comment = value;
        }

        public String getState() {
            return this.state;
        }
        public void setState(String value) {
            this.state = value;
        }

        public String getPublished() {
            return this.published;
        }
        public void setPublished(String value) {
            this.published = value;
        }

        /**
         * getUpdate and getUpdated, like their setters, read and write the same updated field.
         */
        public String getUpdate() {
            return this.updated;
        }
        public void setUpdate(String value) {
            this.updated = value;
        }

        public String getUpdated() {
            return this.updated;
        }

        public void setUpdated(String value) {
            this.updated = value;
        }

        public static Transaction createFromJson(final JSONObject obj) {
            Transaction transaction = new Transaction();
            transaction.setFromJson(obj);
            return transaction;
        }

        /**
         * optString yields "" for a missing key, so absent fields read as empty strings. Each
         * element of the "items" array is parsed in order into a new list that replaces any
         * earlier one.
         */
        public void setFromJson(final JSONObject obj) {
            this.setId(obj.optString("id"));
            this.setComment(obj.optString("comment"));
            this.setState(obj.optString("state"));
            this.setPublished(obj.optString("published"));
            this.setUpdated(obj.optString("updated"));

            ArrayList<BillingItem> items = new ArrayList<BillingItem>();
            JSONArray jsonItems = obj.optJSONArray("items");

            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject itemObject = jsonItems.optJSONObject(i);
                items.add(BillingItem.createFromJson(itemObject));
            }

            this.setItems(items);
        }

    }

}

/*
 * Static facade for app data entries: getEntries, updateEntries and deleteEntries pass their
 * arguments and completion listener straight to AppdataImpl. Results come back through the three
 * nested listener interfaces, with a key-to-value map for a get and a key list for an update or
 * delete.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.jp.social.common.AppdataImpl;

public final class Appdata {
    /**
     * Arguments go on unchecked, so null or empty lists reach AppdataImpl as they are.
     */
    public static void getEntries(final java.util.ArrayList<java.lang.String> keys,
            final OnGetEntriesComplete onComplete) {
        AppdataImpl.getEntries(keys, onComplete);
    }

    public static void updateEntries(final java.util.HashMap<java.lang.String, java.lang.String> entries,
            final OnUpdateEntriesComplete onComplete) {
        AppdataImpl.updateEntries(entries, onComplete);
    }

    public static void deleteEntries(final java.util.ArrayList<java.lang.String> keys,
            final OnDeleteEntriesComplete onComplete) {
        AppdataImpl.deleteEntries(keys, onComplete);
    }

    public static interface OnUpdateEntriesComplete {
        public void onSuccess(java.util.ArrayList<java.lang.String> keys);

        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnDeleteEntriesComplete {
        public void onSuccess(java.util.ArrayList<java.lang.String> keys);

        public void onError(com.ralnevan.android.Error error);
    }

    public static interface OnGetEntriesComplete {
        public void onSuccess(java.util.HashMap<java.lang.String, java.lang.String> entryHash);

        public void onError(com.ralnevan.android.Error error);
    }
}

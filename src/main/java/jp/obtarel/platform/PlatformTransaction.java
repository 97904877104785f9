package jp.obtarel.platform;

import com.ralnevan.android.bank.Debit;

/**
 * Wraps a platform transaction; the getters read through to it.
 */
public class PlatformTransaction {
    public Debit.Transaction Transaction;

    public PlatformTransaction(Debit.Transaction transaction) {
        Transaction = transaction;
    }

    public String getId() {
        return Transaction.getId();
    }
}

package com.ralnevan.android.social;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ralnevan.android.bank.Account;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

/**
 * Button showing the user's coin balance; a click opens the bank, and the balance is read again
 * when the bank closes.
 */
public class BalanceButton extends Button {
  public BalanceButton(Context context) {
    super(context);
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Service.showBankUi(new Service.OnDialogComplete() {
          @Override
          public void onDismiss() {
            update();
          }
        });
      }
    });
  }

  /** Reads the balance from the server and shows it; on an error the text is kept. */
  public void update() {
    Account.getBalance(new Account.OnGetBalanceComplete() {
      @Override
      public void onSuccess(int balance) {
        setText(String.valueOf(balance));
      }

      @Override
      public void onError(com.ralnevan.android.Error error) {
        Logger.warn("BalanceButton", "cannot get the balance: " + error.getDescription());
      }
    });
  }
}

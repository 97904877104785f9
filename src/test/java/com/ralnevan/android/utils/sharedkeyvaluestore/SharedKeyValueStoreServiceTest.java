package com.ralnevan.android.utils.sharedkeyvaluestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.apptoappsso.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app of the platform keeps and reads the remember me token through the store service's binder. */
@RunWith(RobolectricTestRunner.class)
public class SharedKeyValueStoreServiceTest {

  private static final String KEY = "remember_me_token";

  @Test
  public void tokenIsStoredReadBackAndRemoved() throws RemoteException {
    SharedKeyValueStoreInterface store = connect();
    SharedKeyValueStoreManager manager = new SharedKeyValueStoreManager(RuntimeEnvironment.getApplication());

    store.setValue(KEY, new Token("token-123", "jp.example.other"));
    assertTrue(store.hasValue(KEY));
    Token token = (Token) manager.decorateValue(store.getValue(KEY));
    assertEquals("token-123", token.getTokenString());
    assertEquals("jp.example.other", token.getOrigin());

    TokenManager.removeRememberMeToken(manager);
    assertFalse(store.hasValue(KEY));
    assertFalse(manager.decorateValue(store.getValue(KEY)).isValid());
  }

  /**
   * Binds the service and hides its binder behind one that only passes parcels on, so that asInterface gives the
   * proxy that another process gets.
   */
  private static SharedKeyValueStoreInterface connect() {
    Intent intent = new Intent("com.ralnevan.android.utils.sharedkeyvaluestore.action.getvalue");
    final IBinder service = Robolectric.buildService(SharedKeyValueStoreService.class, intent).create().get()
        .onBind(intent);
    SharedKeyValueStoreInterface store = SharedKeyValueStoreInterface.SharedKeyValueStoreStub.asInterface(
        new Binder() {
          @Override
          protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return service.transact(code, data, reply, flags);
          }
        });
    assertFalse("a proxy, not the service's own stub", store instanceof SharedKeyValueStoreInterface.SharedKeyValueStoreStub);
    return store;
  }
}

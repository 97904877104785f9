/*
 * Checks the remember-me token store that another app of the platform reaches through
 * SharedKeyValueStoreService's binder. connect() binds the service and wraps its binder with
 * remote(), so calls pass through the proxy and parcels rather than the local stub. install()
 * fakes another app with its own preferences and registers its service for a bind by package.
 * TokenManager saves, removes and fetches tokens through a SharedKeyValueStoreManager. The three
 * tests cover storing and removing, fetching from recent apps, and refusing a caller with another
 * signature.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.ralnevan.android.PlatformHost;
import com.ralnevan.android.utils.apptoappsso.RecentAppsStore;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.apptoappsso.TokenManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** Another app of the platform keeps and reads the remember me token through the store service's binder. */
@RunWith(RobolectricTestRunner.class)
public class SharedKeyValueStoreServiceTest {

  /**
   * Key under which TokenManager keeps the token, also read directly through the binder here.
   */
  private static final String KEY = "remember_me_token";
  /**
   * Bind action shared by connect() and the intents that install() registers.
   */
  private static final String ACTION = "com.ralnevan.android.utils.sharedkeyvaluestore.action.getvalue";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * fetched and done are written by the fetch callback and read by fetchFromOtherApps.
   */
  private Value fetched;
  private boolean done;

  @Test
  public void tokenIsStoredReadBackAndRemoved() throws RemoteException {
    SharedKeyValueStoreInterface store = connect();
    SharedKeyValueStoreManager manager = new SharedKeyValueStoreManager(RuntimeEnvironment.getApplication());

    // The Token is parcelled through the proxy. decorateValue turns the raw Value read back into a
    // Token.
    store.setValue(KEY, new Token("token-123", "jp.example.other"));
    assertTrue(store.hasValue(KEY));
    Token token = (Token) manager.decorateValue(store.getValue(KEY));
    assertEquals("token-123", token.getTokenString());
    assertEquals("jp.example.other", token.getOrigin());

    // Removing through the manager empties the same store the service reads, as the next assertion
    // shows.
    TokenManager.removeRememberMeToken(manager);
    assertFalse(store.hasValue(KEY));
    // An absent key reads back as a Value that is not valid, and decorating it still gives an
    // invalid value.
    assertFalse(manager.decorateValue(store.getValue(KEY)).isValid());
  }

  @Test
  public void savedTokenJoinsTheRecentAppsWhoseFirstValidTokenIsFetched() {
    PlatformHost.initialize();
    Context other = install("jp.example.other", "token-of-other");
    install("jp.example.empty", null);
    new RecentAppsStore().addRecentApp("jp.example.other"); // both apps saved a token once
    new RecentAppsStore().addRecentApp("jp.example.empty");
    SharedKeyValueStoreManager manager = new SharedKeyValueStoreManager(app);

    // Saving puts this app's package at the front of the recent apps: it comes first, then "empty"
    // (added last), then "other".
    TokenManager.saveRememberMeToken(manager, "token-of-this");
    assertEquals("token-of-this", ((Token) manager.getLocalValue(KEY)).getTokenString());
    assertEquals(Arrays.asList("jp.obtarel.dot", "jp.example.empty", "jp.example.other"),
        new RecentAppsStore().readRecentApps());

    // The result is the other app's token with its origin, not this app's own token, even though
    // this app is first in the list. "empty" has no token to give.
    Token token = (Token) fetchFromOtherApps(manager);
    assertEquals("token-of-other", token.getTokenString());
    assertEquals("jp.example.other", token.getOrigin());

    TokenManager.removeRememberMeToken(new SharedKeyValueStoreManager(other)); // it logs out
    // With no installed app holding a valid token, the callback receives null.
    assertNull(fetchFromOtherApps(manager));
  }

  @Test
  public void callerSignedOtherwiseIsRefused() throws RemoteException {
    SharedKeyValueStoreInterface store = connect();
    store.setValue(KEY, new Token("token-123", "jp.obtarel.dot"));
    PackageInfo stranger = new PackageInfo();
    stranger.packageName = "jp.example.stranger";
    // A signature that differs from the app's own, installed under uid 12345 below.
    stranger.signatures = new Signature[] {new Signature("0102")};
    shadowOf(app.getPackageManager()).installPackage(stranger);
    shadowOf(app.getPackageManager()).setPackagesForUid(12345, "jp.example.stranger");

    // From here on, binder calls appear to come from the stranger. Its read is invalid and its
    // write is ignored, as reading back "token-123" under this app's own uid shows.
    ShadowBinder.setCallingUid(12345);
    assertFalse(store.getValue(KEY).isValid());
    assertFalse(store.hasValue(KEY));
    store.setValue(KEY, new Token("forged", "jp.example.stranger"));
    ShadowBinder.setCallingUid(Process.myUid());
    assertEquals("token-123", ((Token) new SharedKeyValueStoreManager(app).decorateValue(store.getValue(KEY)))
        .getTokenString());
  }

  /**
   * Another installed app with this SDK: its own store (its preferences), its service answering a bind by package
   * over the binder. A non-null token is what it saved.
   */
  private Context install(final String pkg, String token) {
    // Prefixing each preferences name with the package gives every fake app a store of its own.
    // getApplicationContext returns this wrapper so that a manager built on it keeps the prefix.
    Context other = new ContextWrapper(app) {
      @Override
      public Context getApplicationContext() {
        return this;
      }

      @Override
      public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(pkg + "." + name, mode);
      }
    };
    if (token != null) {
      // A token is stored only when one is given. "empty" is installed without one.
      new SharedKeyValueStoreManager(other).storeValue(KEY, new Token(token, pkg));
    }
    // The service uses the fake app's context, so it serves that app's store, not this one's.
    SharedKeyValueStoreService service = new SharedKeyValueStoreService() {
      @Override
      public Context getApplicationContext() {
        return other;
      }
    };
    Intent bind = new Intent(ACTION).addCategory("com.ralnevan.android.utils.sharedkeyvaluestore.category.service")
        .setPackage(pkg);
    // A bind with the action, category and package gets this service's binder, wrapped so that it
    // too is reached by proxy.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(pkg, SharedKeyValueStoreService.class.getName()), remote(service.onBind(bind)));
    return other;
  }

  private Value fetchFromOtherApps(SharedKeyValueStoreManager manager) {
    // Reset before each request, because the same fields serve every fetch and a stale true would
    // end the wait at once.
    done = false;
    TokenManager.requestSourceAppCandidates(manager, value -> {
      fetched = value;
      done = true;
    });
    PlatformHost.await(() -> done);
    return fetched;
  }

  private static SharedKeyValueStoreInterface connect() {
    Intent intent = new Intent(ACTION);
    SharedKeyValueStoreInterface store = SharedKeyValueStoreInterface.SharedKeyValueStoreStub.asInterface(
        remote(Robolectric.buildService(SharedKeyValueStoreService.class, intent).create().get().onBind(intent)));
    assertFalse("a proxy, not the service's own stub", store instanceof SharedKeyValueStoreInterface.SharedKeyValueStoreStub);
    return store;
  }

  /** Hides a binder behind one that only passes parcels on, so that asInterface gives the proxy another process gets. */
  private static IBinder remote(final IBinder service) {
    return new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Forwards the same code and parcels, so the arguments and the reply are marshalled both
        // ways, as they would be between processes.
        return service.transact(code, data, reply, flags);
      }
    };
  }
}

package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install referrer broadcast reaches the manifest's TrackingReceiver, which keeps the first referrer. */
@RunWith(RobolectricTestRunner.class)
public class TrackingReceiverTest {

  @Test
  public void installReferrerIsSavedOnceAndLoaded() {
    Application app = RuntimeEnvironment.getApplication();
    assertNull(TrackingReceiver.loadReferrer(app));

    sendReferrer(app, "utm_source%3Dad%26utm_medium%3Dbanner");
    assertEquals("utm_source=ad&utm_medium=banner", TrackingReceiver.loadReferrer(app));

    sendReferrer(app, "utm_source%3Dother");
    assertEquals("a later referrer does not replace the first",
        "utm_source=ad&utm_medium=banner", TrackingReceiver.loadReferrer(app));
  }

  private static void sendReferrer(Application app, String referrer) {
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .setPackage(app.getPackageName()).putExtra("referrer", referrer));
    shadowOf(Looper.getMainLooper()).idle();
  }
}

/*
 * Stand-in for the interface of Google Play's in-app billing service (version 3), which an app builds from Google's
 * IInAppBillingService.aidl. Only the calls the SDK makes are kept, and the binder is local only (no proxy to another
 * process). The service side is InAppBillingService beside this file.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
      throws RemoteException;

  int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

  abstract class Stub extends Binder implements IInAppBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * @return the service behind the binder, or null when there is none (or it lives in another process).
     */
    public static IInAppBillingService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}

// Stand-in for Google Play's in-app billing service interface (version 1; no store is here).
// Stub.asInterface takes a binder in the same process; a binder of another kind gives null.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {
    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        public static IMarketBillingService asInterface(IBinder binder) {
            return binder instanceof IMarketBillingService ? (IMarketBillingService) binder : null;
        }
    }
}

/*
 * Declares billing calls that each return a Bundle, and a helper that turns a binder into this
 * interface.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingService extends IInterface {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Connector {
        public static BillingService fromBinder(IBinder binder) {
            if (binder == null) return null;
            // Looks up an implementation in this process by the interface's class name. Any other
            // binder yields null, as does a null binder.
            IInterface local = binder.queryLocalInterface(BillingService.class.getName());
            return local instanceof BillingService ? (BillingService) local : null;
        }
    }
}

/*
 * Manages the in-app purchase that unlocks the full version through a bound billing service. When
 * the service connects, the owned purchases are queried and compared with
 * MainService.vibrationFrequencyHigh. If the product is owned, the vibration_frequency preference
 * is set to 2; if not, it is reset to the default and the process exits. getBuyIntent starts the
 * purchase flow for the single product, and handlePurchaseResult stores the same preference on
 * success. Both read the static billingService field, which is null until connected and after a
 * disconnect.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import selnelix.miband2funcbutton.MainActivity;
import selnelix.miband2funcbutton.MainService;
import selnelix.miband2funcbutton.R;

public class FullVersionUnlock {
    /**
     * Set by the connection callbacks; getBuyIntent returns null while it is null.
     */
    static BillingService billingService = null;
    /**
     * Sent as the developer payload with each buy request, and compared with the returned payload
     * in handlePurchaseResult.
     */
    static String purchasePayload = "RG9uJ3QgaGFjayBtZSBwbGVhc2UgOik=";
    static String productId = "full";

    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            billingService = BillingService.Connector.fromBinder(iBinder);

            // Without a context the package name cannot be read, so the check is skipped.
            if (billingService == null || MainActivity.appContext == null) return;

            Bundle queryBundle = null;
            try {
                // Uses API version 3, item type inapp and no continuation token.
                queryBundle = billingService.getPurchases(3, MainActivity.appContext.getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }

            int responseCode = queryBundle.getInt("RESPONSE_CODE");
            // Response code 0 means success; any other code leaves the stored state unchanged.
            if (responseCode == 0) {
                ArrayList<String> purchasedIds = queryBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                boolean purchased = false;

                // Any entry equal to productId marks the product as owned; the loop does not stop
                // at the first match.
                for (int i = 0; i < purchasedIds.size(); i++) {
                    if (purchasedIds.get(i).equals(productId))
                        purchased = true;
                }

                // Compare the stored state with the purchases reported by the billing service
                if (MainService.vibrationFrequencyHigh) {
                    // The stored full state has no matching purchase. The preference is reset to
                    // Defaults.vibrationFrequency and committed before the process exits, so the
                    // next start reads the reset value.
                    if (!purchased) {
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("vibration_frequency", Defaults.vibrationFrequency);
                        editor.commit();
                        System.exit(0);
                    }
                }
                else
                {
                    // Owned but not yet stored: the unlock is saved, and on the main thread the
                    // buy button shows the restored label, and clicking it exits the process.
                    if (purchased) {
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("vibration_frequency", 2);
                        editor.commit();

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (MainService.buyFullButton != null) {
                                    MainService.buyFullButton.setText(MainActivity.appContext.getResources().getString(R.string.full_restored));
                                    MainService.buyFullButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            System.exit(0);
                                        }
                                    });
                                }
                                Toast.makeText(MainActivity.appContext, R.string.full_restored, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            billingService = null;
        }
    };

    /**
     * Returns the PendingIntent that opens the purchase screen. It returns null when the service
     * is not connected, a remote call fails, the product is not listed, or a response code is
     * non-zero. Example: a DETAILS_LIST with one JSON entry whose productId is full leads to one
     * getBuyIntent request carrying purchasePayload.
     */
    public static PendingIntent getBuyIntent()
    {
        if (billingService == null) return null;

        ArrayList<String> skuList = new ArrayList<String>() ;
        skuList.add(productId);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuBundle = null;
        try {
            skuBundle = billingService.getSkuDetails(3, MainActivity.appContext.getPackageName(), "inapp", querySkus);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
        if (skuBundle.getInt("RESPONSE_CODE") == 0) {

            ArrayList<String> availableSKUs = skuBundle.getStringArrayList("DETAILS_LIST");
            if (availableSKUs.size() != 0) {
                for (String thisResponse : availableSKUs) {
                    // A malformed entry is printed and skipped, so later entries are still
                    // checked.
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");

                        if (sku.equals(productId)) {
                            Bundle buyIntentBundle = billingService.getBuyIntent(3, MainActivity.appContext.getPackageName(), sku, "inapp", purchasePayload);

                            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                                return buyIntentBundle.getParcelable("BUY_INTENT");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    public static void handlePurchaseResult(Intent data)
    {
        if (MainActivity.appContext != null && data != null) {
            // A missing RESPONSE_CODE defaults to 1 and counts as failure.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 1);

            if (responseCode == 0) {
                String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");

                if (purchaseDataString != null) {
                    try {
                        JSONObject purchaseData = new JSONObject(purchaseDataString);

                        String sku = purchaseData.getString("productId");
                        String payload = purchaseData.getString("developerPayload");

                        // The unlock is stored only when both the product id and the developer
                        // payload match the values sent with the buy request.
                        if (sku != null && payload != null && MainService.preferences != null) {
                            if (sku.equals(FullVersionUnlock.productId) && payload.equals(FullVersionUnlock.purchasePayload)) {

                                SharedPreferences.Editor editor = MainService.preferences.edit();
                                editor.putInt("vibration_frequency", 2);
                                editor.commit();

                                // Posted to the main looper because the button and the toast must
                                // be touched on the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MainService.buyFullButton != null) {
                                            MainService.buyFullButton.setText(MainActivity.appContext.getResources().getString(R.string.full_bought));
                                            MainService.buyFullButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    System.exit(0);
                                                }
                                            });
                                        }
                                        Toast.makeText(MainActivity.appContext, R.string.full_bought, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

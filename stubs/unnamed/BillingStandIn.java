package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Stand-in for the app store's in-app billing service, which is not rebuilt here. A Binder that
 * carries a BillingService and answers as the store would for a user who has not paid: nothing
 * is bought unless a test's own call to buy() says so. It sells "full", and keeps the product and
 * developer payload that the last buy intent was asked with.
 */
public class BillingStandIn extends Binder implements BillingService {
    public static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    final ArrayList<String> sold = new ArrayList<>();
    final ArrayList<String> bought = new ArrayList<>();
    public String buySku, buyPayload;

    public BillingStandIn() {
        attachInterface(this, BillingService.class.getName());
        sold.add("full");
    }

    /** Only a test calls this: the user has bought the product. */
    public void buy(String productId) {
        bought.add(productId);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(bought));
        return answer;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (sold.contains(id)) {
                try {
                    details.add(new JSONObject().put("productId", id).put("type", type).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        buySku = sku;
        buyPayload = developerPayload;
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }
}

/*
 * Checks buying the full version through a billing service that the test binds in. The buy button
 * asks it for a purchase screen under request code 1001. The activity result is then checked
 * against the product, the payload and the response code. A product already bought is restored at
 * start. The full version shows in the preferences as vibration_frequency 2.
 */
package selnelix.miband2funcbutton;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;

import unnamed.BillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FullVersionTest extends AppHarness {
    /**
     * Holds owned products and records the product and payload the app asks to buy. The app
     * reaches it only after handOverStore.
     */
    final BillingStandIn store = new BillingStandIn();

    void handOverStore() {
        // Makes binding with the billing intent return the store, as if the store app were
        // installed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingStandIn.BIND,
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    Button buyButton() {
        return (Button) activity.findViewById(R.id.buy_full);
    }

    /** What the store's purchase screen hands back for what it was asked. */
    Intent purchase(int responseCode, String sku, String payload) throws Exception {
        String data = new JSONObject().put("productId", sku).put("developerPayload", payload).toString();
        return new Intent().putExtra("RESPONSE_CODE", responseCode).putExtra("INAPP_PURCHASE_DATA", data);
    }

    @Test
    public void buyButtonOpensTheStoresPurchaseScreen() {
        start();
        click(R.id.buy_full);
        // With no billing service to bind, the button opens no purchase screen.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        cleanSlate();
        handOverStore();
        start();
        click(R.id.buy_full);
        assertEquals("full", store.buySku);
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void onlyTheRightPurchaseResultUnlocksTheFullVersion() throws Exception {
        handOverStore();
        start();
        click(R.id.buy_full);
        // The payload the app generated for this purchase; a valid result must carry it back.
        String payload = store.buyPayload;
        View.OnClickListener buy = shadowOf(buyButton()).getOnClickListener();
        // Three results with one mismatch each: a nonzero response code, another product, and
        // another payload.
        Intent[] wrong = {purchase(1, "full", payload), purchase(0, "other", payload), purchase(0, "full", "other")};
        for (Intent result : wrong) {
            shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, result);
            idle(0);
        }
        // A cancelled result is ignored even when its data is right.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, purchase(0, "full", payload));
        idle(0);
        // None of these four results unlocked the full version.
        assertFalse(prefs().contains("vibration_frequency"));

        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, purchase(0, "full", payload));
        idle(0);
        // The right result unlocks: vibration_frequency becomes 2, the button text and a toast say
        // bought, and the button gets another click handler.
        assertEquals(2, prefs().getInt("vibration_frequency", 0));
        assertEquals(string(R.string.full_bought), buyButton().getText().toString());
        assertTrue(toasted(R.string.full_bought));
        assertNotEquals(buy, shadowOf(buyButton()).getOnClickListener());
    }

    @Test
    public void boughtFullVersionIsRestored() {
        // The product is owned before start, so the purchase check made at start finds it.
        store.buy("full");
        handOverStore();
        start();
        assertEquals(2, prefs().getInt("vibration_frequency", 0));
        assertEquals(string(R.string.full_restored), buyButton().getText().toString());
        assertTrue(toasted(R.string.full_restored));
    }

    @Test
    public void fullVersionHidesTheBuyButtonAndIsNotCounted() {
        // The full version is already stored, and use_service is off, before start.
        prefs().edit().putInt("vibration_frequency", 2).putBoolean("use_service", false).commit();
        startConnected();
        assertEquals(View.INVISIBLE, buyButton().getVisibility());
        // Time is idled around a single press so its handling finishes. The version counter stays
        // at its default 0, so presses with the full version are not counted.
        idle(1200);
        band.press(1);
        idle(1200);
        assertEquals(0, prefs().getInt("version", 0));
    }
}

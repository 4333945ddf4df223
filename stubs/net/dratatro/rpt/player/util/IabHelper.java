/*
 * STAND-IN for Google Play's in-app billing helper, which is not rebuilt here. It takes no
 * payment: setup succeeds, the inventory is empty and a purchase fails, unless a test's own call
 * to allowTestPurchases(true) lets it take payment.
 */
package net.dratatro.rpt.player.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static boolean purchasesAllowed;
    private static final Map<String, Purchase> owned = new HashMap<>();

    // for tests: true lets purchases succeed; false is a new user who owns nothing
    public static void allowTestPurchases(boolean allowed) {
        purchasesAllowed = allowed;
        owned.clear();
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed"), new Inventory(owned));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (!purchasesAllowed) {
            listener.onIabPurchaseFinished(new IabResult(3, "No payment is taken"), null);
        } else if (owned.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(7, "Item already owned"), null);
        } else {
            owned.put(sku, new Purchase(sku, extraData));
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), owned.get(sku));
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // a purchase ends at once here: no result is pending
        return false;
    }

    public void dispose() {
    }
}

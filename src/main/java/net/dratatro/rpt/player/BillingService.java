/*
 * Wraps IabHelper to find out about, and sell, the premium upgrade for a PlayerActivity.
 * startSetup must run first: its callback records the setup status and, on success, queries the
 * inventory, whose listener sets isPremium and reports back through onBillingSetupDone and
 * onBillingInventoryUpdated. purchasePremiumUpgrade launches the purchase flow under RC_REQUEST,
 * and the activity has to pass its results to handleActivityResult so the helper can finish the
 * flow and call the purchase listener. The status, isPremium and the helper are shared between
 * these callbacks, and destroy disposes the helper.
 */
package net.dratatro.rpt.player;

import android.content.Intent;
import android.util.Log;

import java.util.Locale;

import net.dratatro.rpt.player.util.IabHelper;
import net.dratatro.rpt.player.util.IabResult;
import net.dratatro.rpt.player.util.Inventory;
import net.dratatro.rpt.player.util.Purchase;

public class BillingService {
    public static final String GOOGLE_PLAY_KEY =
            "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    public static final int BILLING_NOT_SETUP = 0;
    public static final int BILLING_SETUP_FAILED = 1;
    public static final int BILLING_SETUP_DONE = 2;

	// The helper object
	private IabHelper helper;

	// SKU for the premium upgrade
	public static final String SKU_PREMIUM_UPGRADE = "premium_upgrade";

	// Does the user have the premium upgrade?
	boolean isPremium = false;

    // Activity that the billing bindings belong to
    private PlayerActivity playerActivity;

    /**
     * Moves from NOT_SETUP to FAILED or DONE only in the startSetup callback, and the getters and
     * purchasePremiumUpgrade check it.
     */
    private int billingSetupStatus = BILLING_NOT_SETUP;

    public Boolean isSetupDone()
    {
        return billingSetupStatus == BILLING_SETUP_DONE;
    }

    /**
     * Reports false until setup has succeeded, even if isPremium was already set, for example by
     * setIsPremium or the already-bought purchase branch.
     */
    public Boolean getIsPremium()
    {
        if (billingSetupStatus != BILLING_SETUP_DONE)
            return false;
        return isPremium;
    }

    public void setIsPremium(Boolean isPremium)
    {
        this.isPremium = isPremium;
    }


	public BillingService(PlayerActivity activity) {
        this.playerActivity = activity;
        helper = new IabHelper(this.playerActivity, GOOGLE_PLAY_KEY);
	}

	public void startSetup() {
		Log.d("RPTPlayer", "Starting setup.");
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("RPTPlayer", "Setup finished.");

				// On failure the activity is still told that setup is done, so it must check
				// isSetupDone to tell success from failure.
				if (!result.isSuccess()) {
					billingSetupStatus = BILLING_SETUP_FAILED;
					Log.d("RPTPlayer", "Billing setup failed: " + result);
                    playerActivity.onBillingSetupDone();
					return;
				}
				Log.d("RPTPlayer", "Setup successful. Querying inventory.");
                // Marked done before the inventory query returns, so a purchase can start while
                // that query is still running.
                billingSetupStatus = BILLING_SETUP_DONE;
                helper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	public void purchasePremiumUpgrade() {
        // Only NOT_SETUP and FAILED are rejected, each with its own message, and DONE falls
        // through to the purchase flow.
        if (billingSetupStatus == BILLING_NOT_SETUP){
            playerActivity.showErrorMessage(playerActivity.getString(R.string.billing_setup_not_completed));
            return;
        }
        if (billingSetupStatus == BILLING_SETUP_FAILED) {
            playerActivity.showErrorMessage(playerActivity.getString(R.string.billing_setup_failed));
            return;
        }

        // The developer payload is left empty
        String payload = "";
        helper.launchPurchaseFlow(playerActivity, SKU_PREMIUM_UPGRADE,
                RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new GotInventoryFinishedListener();

	private class GotInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		/**
		 * Callback that notifies when a user inventory query operation
		 * completes.
		 * 
		 * @param result
		 *            The result of the operation.
		 * @param inventory
		 *            The user inventory.
		 */

		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On failure only an error is shown, onBillingSetupDone is not called here, and the
			// status stays DONE.
			if (result.isFailure()) {
                Log.d("RPTPlayer", "Failed to query inventory: " + result);
                playerActivity.showErrorMessage(String.format(playerActivity.getString(R.string.purchase_inventory_error),result));
				return;
			}

			Log.d("RPTPlayer", "Query inventory finished.");

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM_UPGRADE);
			// Premium needs a stored purchase for the upgrade SKU that also passes
			// verifyDeveloperPayload.
			isPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			Log.d("RPTPlayer", "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));

			Log.d("RPTPlayer", "Initial inventory query finished; enabling main UI.");
            playerActivity.onBillingSetupDone();
            playerActivity.onBillingInventoryUpdated(false);
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("RPTPlayer", "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
                // Response 7 is handled as an owned upgrade: premium is granted and the UI is
                // refreshed with false, as after an inventory query. Response -1005 ends silently,
                // and any other failure shows the formatted purchase error.
                if (result.getResponse() == 7) {
                    playerActivity.showErrorMessage(playerActivity.getString(R.string.upgrade_already_bought));
                    isPremium = true;
                    playerActivity.onBillingInventoryUpdated(false);
                } else if (result.getResponse() != -1005) {
                    playerActivity.showErrorMessage(String.format(Locale.US, playerActivity.getString(R.string.purchase_error), result));
                }
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
                playerActivity.showErrorMessage(playerActivity.getString(R.string.purchase_authenticity_error));
				return;
			}

			Log.d("RPTPlayer", "Purchase successful.");

			// Only a successful purchase of the upgrade SKU sets premium here, and this is the one
			// place where onBillingInventoryUpdated gets true.
			if (purchase.getSku().equals(SKU_PREMIUM_UPGRADE)) {
                playerActivity.showErrorMessage(playerActivity.getString(R.string.premium_upgraded_thanks));
                isPremium = true;
                playerActivity.onBillingInventoryUpdated(true);
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

    static final int RC_REQUEST = 10001; // request code for the purchase flow

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

	// Dispose of the helper when being destroyed
	public void destroy() {
		Log.d("RPTPlayer", "Destroying helper.");
		// Nulling the helper afterwards makes a second destroy skip dispose.
		if (helper != null) {
			helper.dispose();
		}
        helper = null;
	}
}

/*
 * Headless check of whether the copy-contacts product has been bought. onCreate sets a canceled
 * result and starts billing setup, onSetupFinished then queries the inventory asynchronously, and
 * onQueryInventoryFinished sets RESULT_OK when a matching purchase is found. Each callback path
 * shown ends in finish(), so the caller learns the outcome only from the activity result. The
 * billingHelper field is shared by these callbacks and released in onDestroy.
 */
package com.welbelix.sync.ui.billing;

import android.os.Bundle;
import android.view.Window;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.billing.BillingHelper;
import com.welbelix.sync.billing.BillingResult;
import com.welbelix.sync.billing.Inventory;
import com.welbelix.sync.billing.Purchase;
import com.welbelix.sync.billing.config.BillingConfig;
import com.welbelix.sync.common.AppLogger;
import com.welbelix.sync.ui.base.BaseActivity;

public class CheckPurchasedActivity extends BaseActivity implements BillingHelper.OnSetupFinishedListener,
        BillingHelper.QueryInventoryFinishedListener {
    public static final String TAG = CheckPurchasedActivity.class.getSimpleName();
    // The helper object
    private BillingHelper billingHelper;

    /**
     * Disposes the helper if one exists, printing rather than rethrowing a dispose failure, then
     * clears the field so a second call does nothing.
     */
    private void releaseBilling() {
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (BillingHelper.BillingException e) {
                e.printStackTrace();
            }
        }
        billingHelper = null;
    }

    // Listener that's called when the billing setup finishes
    @Override
    public void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            // Connection to IAB service is now set up
            try {
                // The activity itself is the QueryInventoryFinishedListener that receives the
                // inventory.
                billingHelper.queryInventoryAsync(CheckPurchasedActivity.this);
            } catch (BillingHelper.BillingException e) {
                e.printStackTrace();
                finish();
            }
        } else {
            AppLogger.log(TAG, "Problem setting up In-app Billing: " + result);
            finish();
            return;
        }
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        // check whether the copy contacts item has been purchased
        final Purchase suggestPurchase = inventory.getPurchase("enable_copy_contacts_to_icloud.123");

        // Only a purchase in state 0 sets RESULT_OK; any other state keeps the canceled result.
        if (suggestPurchase != null && suggestPurchase.getPurchaseState() == 0) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_purchase);

        // Set before setup starts, so any early finish, from a setup failure or an exception,
        // reports cancellation; only onQueryInventoryFinished overrides it.
        setResult(RESULT_CANCELED);

        // create the billing helper to start
        billingHelper = new BillingHelper(this, BillingConfig.getPublicKey());
        // this is passed as the OnSetupFinishedListener, so onSetupFinished runs next.
        billingHelper.startSetup(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection whenever the activity is destroyed, including after each
        // finish() above.
        releaseBilling();

        super.onDestroy();
    }

}

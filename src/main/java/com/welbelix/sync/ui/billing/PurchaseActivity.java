package com.welbelix.sync.ui.billing;

import android.content.Intent;
import android.os.Bundle;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.billing.BillingHelper;
import com.welbelix.sync.billing.BillingResult;
import com.welbelix.sync.billing.Purchase;
import com.welbelix.sync.billing.config.BillingConfig;
import com.welbelix.sync.common.AppLogger;
import com.welbelix.sync.ui.base.BaseActivity;

/**
 * Sets up billing, then asks the subclass to request its purchase; the store's answer comes back
 * as onPurchaseFinished or onPurchaseFailed.
 */
public abstract class PurchaseActivity extends BaseActivity implements BillingHelper.OnSetupFinishedListener {
    private static final String TAG = PurchaseActivity.class.getSimpleName();
    private static final int REQUEST_PURCHASE = 10001;

    private BillingHelper billingHelper;

    protected abstract void requestPurchase();

    protected abstract void onSetupFailed(BillingResult result);

    protected void onPurchaseFinished(BillingResult result, Purchase purchase) {
        AppLogger.log(TAG, "Purchased " + purchase.getSku());
    }

    protected void onPurchaseFailed(BillingResult result) {
        AppLogger.log(TAG, "Purchase failed: " + result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        billingHelper = new BillingHelper(this, BillingConfig.getPublicKey());
        billingHelper.startSetup(this);
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            requestPurchase();
        } else {
            onSetupFailed(result);
        }
    }

    protected void launchPurchase(String sku) {
        try {
            billingHelper.launchPurchaseFlow(this, sku, REQUEST_PURCHASE, new BillingHelper.OnPurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    if (result.isSuccess()) {
                        PurchaseActivity.this.onPurchaseFinished(result, purchase);
                    } else {
                        onPurchaseFailed(result);
                    }
                }
            });
        } catch (BillingHelper.BillingException e) {
            onPurchaseFailed(new BillingResult(6, e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            billingHelper.dispose();
        } catch (BillingHelper.BillingException e) {
            AppLogger.warn(TAG, "Couldn't release billing", e);
        }
        super.onDestroy();
    }
}

/*
 * Purchase flow for the copy-contacts product, overriding PurchaseActivity's hooks. The result
 * defaults to canceled and becomes RESULT_OK when the bought product id matches or the failure
 * code is 7. A setup failure shows a message dialog instead, and dismissing that dialog closes the
 * activity through onDismissed.
 */
package com.welbelix.sync.ui.billing;

import android.os.Bundle;
import android.widget.Toast;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.billing.BillingResult;
import com.welbelix.sync.billing.Purchase;
import com.welbelix.sync.ui.dialog.MessageDialog;

public class PurchaseCopyContactActivity extends PurchaseActivity implements MessageDialog.DismissListener {
    @Override
    protected void requestPurchase() {
        launchPurchase("enable_copy_contacts_to_icloud.123");
    }

    @Override
    public void onDismissed(int id) {
        finish();
    }

    @Override
    protected void onSetupFailed(BillingResult result) {
        // Response 3 gets the not-supported text and every other failing code the generic billing
        // error; both dialogs share the same tag.
        if (result.getResponse() == 3) {
            MessageDialog dialog = MessageDialog.newInstance(R.string.in_app_billing_title,
                    R.string.in_app_billing_not_support_error, 0);
            dialog.show(getSupportFragmentManager(), "EditNameDialog");
        } else {
            MessageDialog dialog = MessageDialog.newInstance(R.string.in_app_billing_title,
                    R.string.in_app_billing_error_msg, 0);
            dialog.show(getSupportFragmentManager(), "EditNameDialog");
        }
    }

    @Override
    protected void onPurchaseFinished(BillingResult result, Purchase purchase) {
        // The parent handles the purchase first; the result becomes OK only if the returned
        // product id equals the one passed to launchPurchase, and the activity finishes either
        // way.
        super.onPurchaseFinished(result, purchase);
        if ("enable_copy_contacts_to_icloud.123".equals(purchase.getSku())) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so leaving by any path other than a matching purchase or code 7 reports
        // cancellation.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onPurchaseFailed(BillingResult result) {
        super.onPurchaseFailed(result);

        // 7: the item is already owned
        if (result.getResponse() == 7) {
            Toast.makeText(this, R.string.in_app_billing_already_owned,
                    Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}

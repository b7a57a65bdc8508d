/*
 * Tests CheckPurchasedActivity and PurchaseCopyContactActivity against an in-process billing
 * service. registerStore binds BillingServiceStub's Store to the intent BillingHelper uses, so
 * binding reaches it; without that call no service answers, which the third test relies on. run
 * starts an activity and polls the looper until it finishes or about two seconds pass, after which
 * the test reads the result code it set.
 */
package com.welbelix.sync.ui.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.welbelix.icloud.sync.R;
import com.welbelix.stubs.BillingServiceStub;
import com.welbelix.sync.billing.BillingHelper;
import com.welbelix.sync.ui.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The item the store is told is owned; the owned-item test expects both activities to answer
     * RESULT_OK once it is set.
     */
    static final String SKU = "enable_copy_contacts_to_icloud.123";

    /** Registers the store stand-in for the billing intent, as the store's service is found on a device. */
    public static BillingServiceStub.Store registerStore() {
        // onBind(null) returns the service's binder; the same object is registered for binding, so
        // state set on it, such as setOwned, is what the activities see.
        BillingServiceStub.Store store = (BillingServiceStub.Store) Robolectric.setupService(BillingServiceStub.class).onBind(null);
        // The intent is matched by its action and package, so it must be built as BillingHelper
        // builds it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingHelper.BIND_ACTION).setPackage(BillingHelper.STORE_PACKAGE),
                new ComponentName(BillingHelper.STORE_PACKAGE, BillingServiceStub.class.getName()), store);
        return store;
    }

    static <T extends Activity> T run(Class<T> activity) throws InterruptedException {
        T started = Robolectric.buildActivity(activity).setup().get();
        // 100 rounds of 20 ms, ending early once the activity finishes.
        for (int i = 0; i < 100 && !started.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return started;
    }

    @Test
    public void unpaidStoreAnswersNotOwnedAndCancelsThePurchase() throws Exception {
        registerStore();
        // With nothing owned, both the check and the purchase end with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(run(CheckPurchasedActivity.class)).getResultCode());
        PurchaseCopyContactActivity purchase = run(PurchaseCopyContactActivity.class);
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
    }

    @Test
    public void ownedItemIsFoundAndNotBoughtAgain() throws Exception {
        registerStore().setOwned(SKU);
        assertEquals(Activity.RESULT_OK, shadowOf(run(CheckPurchasedActivity.class)).getResultCode());
        PurchaseCopyContactActivity purchase = run(PurchaseCopyContactActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        // An owned item produces the already-owned toast and RESULT_OK instead of a new purchase.
        assertEquals(purchase.getString(R.string.in_app_billing_already_owned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBillingServiceThePurchaseExplainsAndFinishesOnDismiss() throws Exception {
        // registerStore is not called here, so no billing service is bound and the check cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(run(CheckPurchasedActivity.class)).getResultCode());
        // Built without run, because this activity stays open until its dialog is dismissed and
        // run would spin for its whole wait.
        PurchaseCopyContactActivity purchase = Robolectric.buildActivity(PurchaseCopyContactActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // "EditNameDialog" is the tag under which this activity adds its MessageDialog.
        MessageDialog dialog = (MessageDialog) purchase.getSupportFragmentManager().findFragmentByTag("EditNameDialog");
        assertEquals(purchase.getString(R.string.in_app_billing_not_support_error),
                ((TextView) dialog.getView().findViewById(R.id.tvMsg)).getText().toString());
        assertFalse(purchase.isFinishing());
        dialog.getView().findViewById(R.id.tvOk).performClick();
        ShadowLooper.idleMainLooper();
        // The activity finishes only after OK has dismissed the dialog.
        assertTrue(purchase.isFinishing());
    }
}

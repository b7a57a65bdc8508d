/*
 * Connects to the store's billing service and turns its calls into listener callbacks carrying
 * BillingResult codes. startSetup binds the service; queryInventoryAsync and launchPurchaseFlow
 * need it connected, since checkSetUp throws while service is null, as it is again after a
 * disconnect or dispose. A purchase spans two calls: launchPurchaseFlow stores its request code
 * and listener, and handleActivityResult later matches the activity's result against them and
 * clears them.
 */
package com.welbelix.sync.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The app's client of the store's in-app billing service, bound by intent as on a device.
 */
public class BillingHelper {
    /**
     * BIND_ACTION and STORE_PACKAGE address the service in startSetup; API_VERSION and TYPE go
     * with each service call.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    private static final String TYPE = "inapp";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        /** purchase is null unless the result is a success. */
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
        public BillingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * These two describe the single purchase in flight; a second launch before the first answers
     * replaces them.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    /** publicKey is the store's key for this app, which the helper doesn't need to ask the store. */
    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
    }

    /** Reports success once the service answers, else billing unavailable (3). */
    public void startSetup(final OnSetupFinishedListener listener) {
        // The result arrives later in onServiceConnected, on the main thread, so startSetup
        // returns before the listener runs unless the bind itself fails.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts at 3, billing unavailable, for a null binder; a remote failure becomes 6;
                // otherwise the service's own code passes through.
                int response = 3;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), TYPE);
                    }
                } catch (Exception e) {
                    response = 6;
                }
                listener.onSetupFinished(new BillingResult(response, "Setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // setPackage makes the intent explicit, aimed only at the store's service.
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        // bindService returns false when nothing answers the intent, such as when no store is
        // installed; the listener then hears 3 at once and dispose has nothing to unbind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(3, "Billing service unavailable"));
        }
    }

    private void checkSetUp() throws BillingException {
        if (service == null) {
            throw new BillingException("Billing is not set up", null);
        }
    }

    /** Reports the owned items on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws BillingException {
        checkSetUp();
        // call runs on an io thread and its result or exception is delivered on the main thread,
        // so the listener runs there in both cases.
        Observable.fromCallable(new Callable<Inventory>() {
            @Override
            public Inventory call() throws Exception {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), TYPE, null);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != 0) {
                    throw new BillingException("Query answered " + response, null);
                }
                Inventory inventory = new Inventory();
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (String json : data) {
                    inventory.addPurchase(new Purchase(json));
                }
                return inventory;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Inventory>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Any failure, including a non-zero query code thrown above or purchase data that
                // won't parse, reports 6 with the exception's message and an empty inventory, so
                // the listener gets an Inventory either way.
                listener.onQueryInventoryFinished(new BillingResult(6, e.getMessage()), new Inventory());
            }

            @Override
            public void onNext(Inventory inventory) {
                listener.onQueryInventoryFinished(new BillingResult(0, "Inventory"), inventory);
            }
        });
    }

    /** Starts the store's purchase screen for the sku; its answer comes through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener)
            throws BillingException {
        checkSetUp();
        try {
            Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, TYPE, "");
            int response = answer.getInt("RESPONSE_CODE");
            // A refusal such as 7, already owned, reaches the listener at once with no purchase,
            // and no pending state is stored.
            if (response != 0) {
                listener.onPurchaseFinished(new BillingResult(response, "Purchase of " + sku), null);
                return;
            }
            // Stored before launching, because the answer comes back through the activity's result
            // and handleActivityResult matches it by this code.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Remote, intent-sender and missing-intent failures are all rethrown with the cause
            // kept.
            throw new BillingException("Can't start the purchase of " + sku, e);
        }
    }

    /** True when the result is the purchase screen's answer. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // A missing RESPONSE_CODE extra counts as 0, so the activity result decides; no data at
        // all counts as 6.
        int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && response == 0) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
            } catch (Exception e) {
                response = 6;
            }
        } else if (response == 0) {
            // Example: the user backs out, giving RESULT_CANCELED with response 0, which is
            // reported as 1, user cancelled. A non-zero store code passes through unchanged.
            response = 1;
        }
        // The pending state is cleared before the callback, so a listener that starts another
        // purchase keeps its new state and a repeated result returns false.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        listener.onPurchaseFinished(new BillingResult(response, "Purchase"), purchase);
        return true;
    }

    public void dispose() throws BillingException {
        try {
            // Skipped when setup never bound; unbinding a connection the platform no longer holds
            // throws IllegalArgumentException, rethrown as BillingException.
            if (connection != null) {
                context.unbindService(connection);
            }
        } catch (IllegalArgumentException e) {
            throw new BillingException("Not bound", e);
        } finally {
            // The finally resets both fields either way, so queryInventoryAsync and
            // launchPurchaseFlow fail checkSetUp until startSetup connects again.
            connection = null;
            service = null;
        }
    }
}

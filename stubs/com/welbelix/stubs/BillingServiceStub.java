/*
 * Stand-in for the store's billing service, which can't be had here: it answers unpaid. It owns
 * nothing until a test's own call to Store.setOwned marks an item owned, and answers a purchase
 * with "user cancelled" (1), or "already owned" (7). Tests and the start register its binder with
 * Robolectric for the billing intent.
 */
package com.welbelix.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStub extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Store();
    }

    public static class Store extends Binder implements IInAppBillingService {
        private final ArrayList<String> owned = new ArrayList<>();

        public Store() {
            attachInterface(this, DESCRIPTOR);
        }

        /** For tests only. */
        public void setOwned(String sku) {
            owned.add(sku);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            for (String sku : owned) {
                try {
                    data.add(new JSONObject().put("productId", sku).put("purchaseState", 0).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle purchases = new Bundle();
            purchases.putInt("RESPONSE_CODE", 0);
            purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
            purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return purchases;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", owned.contains(sku) ? 7 : 1);
            return answer;
        }
    }
}

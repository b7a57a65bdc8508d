/*
 * Parses one purchase's JSON into its sku and purchase state.
 */
package com.welbelix.sync.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, from the store's purchase data.
 */
public class Purchase {
    private final String sku;
    private final int purchaseState;

    public Purchase(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        // getString throws JSONException when productId is missing, so such data yields no
        // Purchase; optInt below gives 0, purchased, when purchaseState is absent.
        sku = data.getString("productId");
        purchaseState = data.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }
}

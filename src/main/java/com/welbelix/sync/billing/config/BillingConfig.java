package com.welbelix.sync.billing.config;

/**
 * The store's public key for this app. None ships with the source.
 */
public class BillingConfig {
    public static String getPublicKey() {
        return null;
    }
}

package com.welbelix.sync.billing;

/**
 * The store's response code: 0 ok, 1 user cancelled, 3 billing unavailable, 6 error, 7 already
 * owned.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}

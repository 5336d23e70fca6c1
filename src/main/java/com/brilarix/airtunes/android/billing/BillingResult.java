/*
 * Pairs a billing response code with a message, and calls only OK a success.
 */
package com.brilarix.airtunes.android.billing;

/**
 * A billing response code (0 is OK) with a message.
 */
public final class BillingResult {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ERROR = 6;

    final int response;
    final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    @Override
    public String toString() {
        // For example, a failed bind prints as "BillingResult{3: Billing service unavailable on
        // device}".
        return "BillingResult{" + response + ": " + message + "}";
    }
}

package com.google.android.gms.common;

/**
 * Stand-in for Play services' connection result (the Cast SDK is not served): an error code.
 */
public final class ConnectionResult {
    public static final int NETWORK_ERROR = 7;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}

package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' call status: 0 is success.
 */
public final class Status {
    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only 0 counts as success here; Play services counts every code at or below 0.
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

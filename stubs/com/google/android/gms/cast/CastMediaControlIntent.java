package com.google.android.gms.cast;

/**
 * Stand-in for the Cast SDK's route categories.
 */
public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}

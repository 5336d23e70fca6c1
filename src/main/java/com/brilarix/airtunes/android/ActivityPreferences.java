/*
 * Wraps the multi-process shared preferences file named "MainActivity" in an
 * EncryptedSharedPreferences and returns it.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.content.SharedPreferences;

public final class ActivityPreferences {
    public static SharedPreferences getPreferences(Context context) {
        return new EncryptedSharedPreferences(context.getSharedPreferences("MainActivity", Context.MODE_MULTI_PROCESS));
    }
}

/*
 * Reads Android system properties, which the public SDK doesn't expose, through reflection on the
 * platform's SystemProperties class.
 */
package com.brilarix.airtunes.android;

import java.lang.reflect.Method;

public final class SystemPropertyReader {
    /**
     * The Android system property, or "" when it is unset or can't be read.
     */
    public static String getProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            // Passes "" as the default, so an unset key and a failed read both give "", and
            // callers can't tell them apart.
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}

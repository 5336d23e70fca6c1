package com.apple.dnssd;

import android.content.Context;

/**
 * Stand-in for the DNS-SD library's context holder: the library itself is not in this build
 * (AirPlay discovery runs on JmDNS), so this only keeps the context it is given.
 */
public final class DnssdAndroidContextHolder {
    private static volatile Context context;

    public static void set(Context context) {
        DnssdAndroidContextHolder.context = context;
    }
}

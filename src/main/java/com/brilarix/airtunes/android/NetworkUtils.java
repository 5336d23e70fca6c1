/*
 * Finds the device's own IPv4 address for the streaming code, with a system property that can set
 * the address in place of the interface scan.
 */
package com.brilarix.airtunes.android;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public final class NetworkUtils {
    /**
     * System property that fixes the local address, e.g. 127.0.0.1 for runs and tests on one
     * machine.
     */
    public static final String LOCAL_ADDRESS_PROPERTY = "airtunes.local.address";

    /**
     * The device's own IPv4 address: the one the property names, else the first IPv4 address of an
     * interface that is up and not loopback. Null when there is none.
     */
    public static InetAddress getLocalAddress() {
        try {
            String fixed = System.getProperty(LOCAL_ADDRESS_PROPERTY);
            if (fixed != null) {
                // When the property is set the scan is skipped; a name that can't be resolved is
                // caught below and gives null.
                return fixed.isEmpty() ? null : InetAddress.getByName(fixed);
            }
            // Interfaces are taken in the order the platform lists them, and the first IPv4
            // address on one that is up and not loopback wins; IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address;
                        }
                    }
                }
            }
        } catch (SocketException | UnknownHostException e) {
            // No usable address
        }
        return null;
    }
}

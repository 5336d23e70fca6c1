/*
 * Sleeps delay milliseconds; an interrupt ends it early and re-sets the flag.
 */
package com.brilarix.airtunes.android;

public final class Delay {
    public static void sleep(int delay) {
        try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}

/*
 * Checks the extras that a host app sends before the plug-in reads any of them.
 */
package com.brilarix.airtunes.android.automation;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against a host's malformed extras: a bundle that can't be read (for example one holding
 * a class this app doesn't have) is emptied before anything is read from it.
 */
final class IntentChecker {
    /**
     * Returns true when the extras had to be emptied.
     */
    static boolean checkIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            // Reading the extras can itself throw; the intent's extras are then dropped as a
            // whole.
            return checkBundle(intent.getExtras());
        } catch (RuntimeException e) {
            intent.replaceExtras((Bundle) null);
            return true;
        }
    }

    /**
     * Returns true when the bundle had to be emptied.
     */
    static boolean checkBundle(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        try {
            // Looking up any key makes the bundle read its contents, so an unreadable bundle
            // throws here rather than later.
            bundle.containsKey(null);
            return false;
        } catch (RuntimeException e) {
            bundle.clear();
            return true;
        }
    }
}

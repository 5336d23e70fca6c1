/*
 * Writes an intent's action and its extras to the debug log, one line per extra, for tracing which
 * intents arrive.
 */
package com.brilarix.airtunes.android;

import android.content.Intent;
import android.os.Bundle;

import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

public final class IntentDumper {
    private static final Logger log = Loggers.getLogger(IntentDumper.class);

    /**
     * Logs the action and each extra of the intent at debug level.
     */
    public static void dumpExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        log.debug("Intent {}", intent.getAction());
        // An intent with no extras logs only its action line; each value is logged through its own
        // string form.
        if (extras != null) {
            for (String key : extras.keySet()) {
                log.debug("  {}={}", key, extras.get(key));
            }
        }
    }
}

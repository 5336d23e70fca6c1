/*
 * Works out how many days remain in a ten-day trial from the start time that SettingsStore
 * recovers and stores in preferences. Building the manager builds the store, which runs the
 * file-to-preferences copy first.
 */
package com.brilarix.airtunes.android;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Computes the remaining days of the trial period.
 */
public final class TrialManager {
    private final org.slf4j.Logger log = com.brilarix.airtunes.Loggers.getLogger(this.getClass());
    final Context context;
    final SettingsStore settings;

    TrialManager(final Context context) {
        this.settings = new SettingsStore(context);
        this.context = context;
    }

    static String formatDate(final Long timestamp) {
        if (timestamp == null) {
            return null;
        }
        return SimpleDateFormat.getDateTimeInstance().format(new Date(timestamp));
    }

    /**
     * Counts whole elapsed days by integer division: a start 3.5 days ago gives 3 days used and 7
     * remaining. With no start time it returns 10, and the result goes negative once more than ten
     * days have passed.
     */
    final long remainingDays() {
        final int trialDays = 10;
        Long base = this.settings.getStartTime();
        if (base == null) {
            base = new Date().getTime();
        }
        final long daysUsed = (new Date().getTime() - base) / 1000L / 60L / 60L / 24L;
        return trialDays - daysUsed;
    }
}

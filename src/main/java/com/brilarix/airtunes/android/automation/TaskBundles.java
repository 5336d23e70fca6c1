package com.brilarix.airtunes.android.automation;

import android.os.Bundle;

import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

/**
 * Class for managing {@code AirTunes} {@code Bundle}s.
 */
public final class TaskBundles {

    private static final Logger log = Loggers.getLogger(TaskBundles.class);

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private TaskBundles() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * @param bundle bundle
     * @return {@code true} if the Bundle is not null and contains the task extra.
     */
    public static boolean isValidBundle(final Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        final String taskName = bundle.getString("com.brilarix.airtunes.android.TASK");
        if (taskName == null) {
            log.error("bundle must contain extra {}", "com.brilarix.airtunes.android.TASK");
            return false;
        }

        return true;
    }
}

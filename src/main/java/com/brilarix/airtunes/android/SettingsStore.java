/*
 * Recovers the recorded start time from a properties file in a shared device directory and copies
 * it into the app preferences. The property name and its value are both stored encrypted, so
 * loading encrypts the plain key to find the entry and decrypts the value. A value that fails to
 * decrypt makes the store try to delete the file through a root shell. A timestamp later than the
 * current time is discarded, as are a missing file, a missing directory and any read or parse
 * error. getStartTime later reads the stored value back from preferences.
 */
package com.brilarix.airtunes.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Keeps a settings file with the encrypted start time.
 */
public final class SettingsStore {
    final org.slf4j.Logger log = com.brilarix.airtunes.Loggers.getLogger(this.getClass());
    private final Context context;
    final com.brilarix.airtunes.StringCipher cipher = new com.brilarix.airtunes.StringCipher(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});

    public SettingsStore(final Context context) {
        this.context = context;
        // Preferences are written only when the file produced a usable timestamp; otherwise
        // whatever the preferences already hold stays unchanged.
        final Long fileTst = this.loadSettingsFile();
        if (fileTst != null) {
            formatTime(fileTst);
            this.saveValue("startTime", fileTst);
        }
    }

    /**
     * Any RuntimeException from decryption or number parsing is treated as a corrupt file, and
     * null is returned whether or not the deletion succeeds.
     */
    private Long loadStartTime(final String value) {
        try {
            return Long.valueOf(this.cipher.decrypt(value));
        } catch (final RuntimeException e) {
            this.log.warn("Unable to load settings. Resetting settings file.");
            RootManager rootManager = null;
            try {
                rootManager = new RootManager();
                rootManager.removeFile(this.settingsFile());
            } catch (final RootAccessException | IOException ex) {
                this.log.warn("Unable to delete settings file");
            } finally {
                // The root shell is closed in finally, so it is released even if removing the file
                // throws.
                if (rootManager != null) {
                    rootManager.closeShell();
                }
            }
            return null;
        }
    }

    static String formatTime(final Long timestamp) {
        if (timestamp == null) {
            return null;
        }
        return SimpleDateFormat.getDateTimeInstance().format(new Date(timestamp));
    }

    /**
     * Returns null when the preferences hold no start time.
     */
    public Long getStartTime() {
        final String s = ActivityPreferences.getPreferences(this.context).getString("startTime", null);
        if (s != null) {
            return Long.valueOf(s);
        }
        return null;
    }

    void saveValue(final String key, final long value) {
        ActivityPreferences.getPreferences(this.context).edit().putLong(key, value).apply();
    }

    /**
     * Every failure path returns null rather than throwing, so the constructor simply skips the
     * preference write.
     */
    Long loadSettingsFile() {
        final File file = this.settingsFile();
        if (file == null || !file.exists()) {
            return null;
        }
        String content;
        try {
            content = FileUtils.readFileToString(new StorageDirectoryHolder(file).directory, "UTF_8");
        } catch (final IOException ioex) {
            return null;
        }
        final Properties p = new Properties();
        try {
            p.load(new StringReader(content));
        } catch (final IOException ioex2) {
            return null;
        }
        // Lookup uses the encrypted form of the key, because the file stores property names
        // encrypted as well as values.
        final String encyptedStartTime = p.getProperty(this.cipher.encrypt("startTime"));
        if (encyptedStartTime == null) {
            this.log.warn("Tst is missing from settings");
            return null;
        }
        final Long result = this.loadStartTime(encyptedStartTime);
        formatTime(result);
        // A start time later than the current clock is rejected, so only past timestamps are
        // accepted.
        if (result == null || result > new Date().getTime()) {
            new Date().getTime();
            return null;
        }
        return result;
    }

    /**
     * Returns null when the directory is absent, and callers must check for that before using the
     * file.
     */
    File settingsFile() {
        final File directory = new File("/data/local/tmp");
        if (!directory.exists()) {
            this.log.info("Settings storage directory doesn't exist", directory);
            return null;
        }
        return new File(directory, "as-settings.properties");
    }
}

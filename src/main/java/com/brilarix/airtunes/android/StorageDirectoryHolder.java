/*
 * Holds a directory for the settings store to use.
 */
package com.brilarix.airtunes.android;

import java.io.File;

/**
 * Holds the settings file that SettingsStore reads.
 */
final class StorageDirectoryHolder {
    final File directory;

    StorageDirectoryHolder(File directory) {
        this.directory = directory;
    }
}

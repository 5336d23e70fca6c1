/*
 * Directory-backed cache under the app's cache dir, created on construction, with a byte limit
 * that CacheCleaningOutputStream enforces when a written stream closes. Lookups match a file by
 * the end of its name.
 */
package com.brilarix.airtunes.android;

import android.content.Context;

import com.brilarix.airtunes.FileNames;
import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class FileCache {
    public final File cacheDir;
    final Logger logger = Loggers.getLogger(getClass());
    final int maxSize;

    public FileCache(Context context, String cacheName) throws IOException {
        this.cacheDir = new File(context.getCacheDir(), cacheName);
        if (!this.cacheDir.exists()) {
            if (!this.cacheDir.mkdirs()) {
                throw new IOException("Unable to create cache dir " + this.cacheDir + " for cache " + cacheName);
            }
        }
        // Limit in bytes, 2097152 (2 MiB), which the cleanup pass compares against summed file
        // lengths.
        this.maxSize = 2097152;
    }

    public final InputStream openCachedStream(String cacheKey) {
        String key = FileNames.toFileName(cacheKey);
        File find = null;
        // Returns null when no name ends with the converted key or the file cannot be opened;
        // among several matches, the first one returned by list() is used.
        for (String fileName : this.cacheDir.list()) {
            if (fileName.endsWith(key)) {
                find = new File(this.cacheDir, fileName);
                break;
            }
        }
        if (find == null) {
            return null;
        }
        try {
            return new FileInputStream(find);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}

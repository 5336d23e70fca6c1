/*
 * Wraps a stream being written into a FileCache so that closing it also trims the cache. After the
 * wrapped stream closes, the cache files are sorted by name, and the highest-named files are kept
 * until their combined size reaches the limit; the rest are deleted.
 */
package com.brilarix.airtunes.android;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class CacheCleaningOutputStream extends FilterOutputStream {
    final FileCache cache;

    public CacheCleaningOutputStream(FileCache cache, OutputStream outputStream) {
        super(outputStream);
        this.cache = cache;
    }

    @Override
    public final void close() throws IOException {
        super.close();
        FileCache fileCache = this.cache;
        File[] listFiles = fileCache.cacheDir.listFiles();
        Arrays.sort(listFiles, new FileNameComparator(fileCache));
        long keptBytes = 0;
        // Walks from the highest name down and keeps a file while the running total is still below
        // maxSize, so the total can overshoot by one file. For example, with files a, b and c of
        // 0.5, 1 and 1.5 MiB: c is kept, b is kept at 1.5 MiB, and a is deleted once 2.5 MiB is
        // reached.
        for (int i = listFiles.length - 1; i >= 0; i--) {
            if (keptBytes < fileCache.maxSize) {
                keptBytes += listFiles[i].length();
            } else if (listFiles[i].delete()) {
                fileCache.logger.info("Deleted file {} from cache", listFiles[i]);
            } else {
                fileCache.logger.warn("Unable to delete cached file {}", listFiles[i]);
            }
        }
        fileCache.logger.info("Cache clean up complete");
    }
}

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
        long j = 0;
        for (int length = listFiles.length - 1; length >= 0; length--) {
            if (j < ((long) fileCache.maxSize)) {
                j += listFiles[length].length();
            } else if (listFiles[length].delete()) {
                fileCache.logger.info("Deleted file {} from cache", listFiles[length]);
            } else {
                fileCache.logger.warn("Unable to delete cached file {}", listFiles[length]);
            }
        }
        fileCache.logger.info("Cache clean up complete");
    }
}

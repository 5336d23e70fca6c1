/*
 * Checks the album-art FileCache through the stream that writes into it. Files are written into
 * cacheDir through CacheCleaningOutputStream. Lookups match the key a file name ends with, and
 * after writes only the newest files within the size limit remain.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brilarix.airtunes.FileNames;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The album art cache: files are found by the key their name ends with, and writing one keeps
 * only the newest files within 2 MB.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
    private static void write(FileCache cache, String name, int size) throws Exception {
        // The write goes through CacheCleaningOutputStream, so the cache's trimming runs as part
        // of it; try-with-resources closes the stream before the assertions.
        try (CacheCleaningOutputStream out = new CacheCleaningOutputStream(cache, new FileOutputStream(new File(cache.cacheDir, name)))) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void cachedFileIsFoundByItsKey() throws Exception {
        FileCache cache = new FileCache(RuntimeEnvironment.getApplication(), "albumart");
        write(cache, "1700000000000-" + FileNames.toFileName("Queen-Jazz"), 10);
        assertNotNull(cache.openCachedStream("Queen-Jazz"));
        // Queen-Jaz is not what the file name ends with, so no file matches even though it is a
        // prefix of the key.
        assertNull(cache.openCachedStream("Queen-Jaz"));
    }

    @Test
    public void writingKeepsOnlyTheNewestFilesWithinTheLimit() throws Exception {
        FileCache cache = new FileCache(RuntimeEnvironment.getApplication(), "albumart");
        // The numeric prefixes order the files from oldest to newest.
        for (String name : new String[] {"1-a", "2-b", "3-c", "4-d"}) {
            write(cache, name, 1024 * 1024);
        }
        String[] left = cache.cacheDir.list();
        Arrays.sort(left);
        // Four 1 MB files total 4 MB; a 2 MB limit leaves only the two newest, 3-c and 4-d.
        assertEquals("[3-c, 4-d]", Arrays.toString(left));
    }
}

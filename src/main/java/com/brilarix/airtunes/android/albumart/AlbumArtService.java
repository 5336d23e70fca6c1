package com.brilarix.airtunes.android.albumart;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilarix.airtunes.FileNames;
import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.R;
import com.brilarix.airtunes.android.FileCache;
import com.brilarix.airtunes.android.CacheCleaningOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * This is the main class for the album art download service.
 * <p>
 *     Besides looking up art from its sources, it:
 *     <ol>
 *         <li>Caches results in a file cache</li>
 *         <li>Substitutes a default image when we can't find it</li>
 *     </ol>
 * </p>
 */
public final class AlbumArtService {

    final Logger log = Loggers.getLogger(getClass());
    final FileCache cache;
    final byte[] defaultArt;
    final List<AlbumArtSource> artSources;

    public AlbumArtService(Context context) throws IOException {
        cache = new FileCache(context, "albumart");
        defaultArt = readDefaultArt(context);
        // Sources are tried in this order, and the first non-null bitmap wins, so the local Media
        // Store is asked before the network.
        artSources = new ArrayList<AlbumArtSource>(Arrays.asList(
                new MediaStoreArtSource(context),
                new SpotifyArtSource()
        ));
    }

    /**
     * Loads the bundled fallback image fully into memory once, so every track without art can
     * reuse the same bytes.
     */
    private static byte[] readDefaultArt(Context context) throws IOException {
        InputStream in = context.getResources().openRawResource(R.raw.default_album_art);
        try {
            // read everything from the raw resource into a byte array
            return IOUtils.toByteArray(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into the cache directory, then reopens it through
     * the cache by key. Returns null if writing or reopening fails, so callers must handle a null
     * stream.
     */
    final InputStream cacheArt(String cacheKey, Bitmap art) {
        InputStream cachedStream = null;
        CacheCleaningOutputStream out = null;
        try {
            String fileName = System.currentTimeMillis() + "-" + FileNames.toFileName(cacheKey);
            out = new CacheCleaningOutputStream(cache, new FileOutputStream(new File(cache.cacheDir, fileName)));
            art.compress(Bitmap.CompressFormat.JPEG, 90, out);
            cachedStream = cache.openCachedStream(cacheKey);
        } catch (IOException e) {
            log.error("Unable to add art to cache. Msg: {}", e.getMessage());
        } finally {
            IOUtils.closeQuietly(out);
        }
        return cachedStream;
    }

}

/*
 * Runs on the monitor's executor to fetch art for one track. It first tries the file cache under
 * the key artist-album. On a miss it asks each art source in list order until one returns a
 * bitmap, then caches that bitmap as JPEG and reads it back; if no source answers, it uses the
 * default art bytes. The bytes go to monitor.setArt, which drops them if the current track has
 * since moved to another album.
 */
package com.brilarix.airtunes.android.albumart;

import android.graphics.Bitmap;

import com.brilarix.airtunes.TrackInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

final class ArtLoadTask implements Runnable {

    final NowPlayingMonitor monitor;
    final TrackInfo track;

    ArtLoadTask(NowPlayingMonitor monitor, TrackInfo track) {
        this.monitor = monitor;
        this.track = track;
    }

    @Override
    public void run() {

        InputStream stream = null;

        try {

            AlbumArtService service = monitor.albumArt;
            final String artist = track.artist;
            final String album = track.album;
            // Example: artist "A" and album "B" give key "A-B"; a null artist gives "null-B",
            // because string concatenation renders null that way.
            final String cacheKey = artist + "-" + album;

            stream = service.cache.openCachedStream(cacheKey);

            if (stream == null) {
                Bitmap artBitmap = null;
                for (AlbumArtSource src : service.artSources) {
                    artBitmap = src.loadArt(artist, album);
                    if (artBitmap != null) {
                        break;
                    }
                }
                if (artBitmap == null) {
                    service.log.info("Unable to acquire album art for {}-{}", artist, album);
                    // fall back to the default art
                    stream = new ByteArrayInputStream(service.defaultArt);
                } else {
                    // cacheArt returns null when writing fails, in which case the check below
                    // skips setArt and the listener gets no art for this track.
                    stream = service.cacheArt(cacheKey, artBitmap);
                }
            }

            if (stream != null) {
                try {
                    monitor.setArt(track, IOUtils.toByteArray(stream));
                } catch (IOException e) {
                    monitor.log.error("Unable to read cached jpg stream. Msg: {}", e.getMessage());
                }
            }

        } catch (Exception e) {
            monitor.log.error("Error loading album art", e);
        } finally {
            // Closes whichever stream was used, whether cached, default or freshly cached;
            // closeQuietly ignores null.
            IOUtils.closeQuietly(stream);
        }

    }
}

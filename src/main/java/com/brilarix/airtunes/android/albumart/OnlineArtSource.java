/*
 * Template for network art sources: a subclass supplies findImageUrl, and loadArt downloads and
 * decodes the image at that URL through HttpHelper and the decoder. Any exception, a null URL or a
 * failed download makes loadArt return null instead of propagating.
 */
package com.brilarix.airtunes.android.albumart;

import android.graphics.Bitmap;

import com.brilarix.airtunes.Loggers;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;

public abstract class OnlineArtSource implements AlbumArtSource {

    private final Logger log = Loggers.getLogger(getClass());
    private final String sourceName;
    private final BitmapDecoder decoder;

    OnlineArtSource(String sourceName) {
        // This constructor uses BitmapStreamDecoder; the two-argument form is private.
        this(sourceName, new BitmapStreamDecoder());
    }

    private OnlineArtSource(String sourceName, BitmapDecoder decoder) {
        this.sourceName = sourceName;
        this.decoder = decoder;
    }

    /**
     * The connection is disconnected in finally right after decoding, so the decoder must read the
     * whole stream before it returns.
     */
    private Bitmap downloadBitmap(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = HttpHelper.openConnection(urlStr);
            return decoder.decode(c.getInputStream());
        } catch (IOException e) {
            log.error("Error downloading album art image from {}. Msg: {}", urlStr, e.getMessage());
        } finally {
            HttpHelper.closeConnection(c);
        }
        return null;
    }

    @Override
    public final Bitmap loadArt(String artist, String album) {
        try {
            String urlStr = findImageUrl(artist, album);
            if (urlStr == null) {
                log.info("Art not found for artist={} album={}", artist, album);
                return null;
            }
            return downloadBitmap(urlStr);
        // let catch all errors here. We don't want any exceptions to disrupt the service.
        } catch (Exception e) {
            log.error("Error attempting to retrieve album art for artist=" + artist + " album=" + album, e);
        }
        return null;
    }

    /**
     * Returns the image URL to fetch, or null when nothing matches; any exception it throws is
     * caught in loadArt.
     */
    abstract String findImageUrl(String artist, String album) throws IOException;

}

/*
 * Finds art in the device's media database with two queries. The audio table maps an exact artist
 * and album match to an album id, and the albums table maps that id to an image file path, which
 * BitmapFactory decodes. A failure, an empty result or an exception yields null, so the next
 * source in the list is tried.
 */
package com.brilarix.airtunes.android.albumart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

public final class MediaStoreArtSource implements AlbumArtSource {

    private final Logger log = Loggers.getLogger(getClass());
    private final Context context;

    MediaStoreArtSource(Context context) {
        this.context = context;
    }

    /**
     * Returns the album-art path stored for the album row with this id, or null when no row
     * matches or the provider returns no cursor.
     */
    private String getAlbumArtPath(int albumId) {

        String albumArtPath = null;

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[] { android.provider.MediaStore.Audio.Albums.ALBUM_ART },
                "_id=?",
                new String[] { String.valueOf(albumId) },
                null);
        // The cursor is closed in finally so it is released even if reading the column throws.
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    albumArtPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return albumArtPath;
    }

    private Bitmap queryAlbumArt(String artist, String album) {

        // query the Android Media Store for the album id, then query again
        // for the album art.
        Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Audio.Media.ALBUM_ID},
                "artist=? and album=?",
                new String[]{artist, album},
                null);

        Bitmap ret = null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row's album id is used; the selection needs exact
                // equality on both artist and album.
                String albumArtPath = getAlbumArtPath(cursor.getInt(0));
                if (albumArtPath != null) {
                    // decodeFile returns null if the file is missing or cannot be decoded, which
                    // is then logged as not found.
                    ret = BitmapFactory.decodeFile(albumArtPath);
                }
            }
            if (ret != null) {
                log.info("Retrieved album art for {} - {} from MediaStore", artist, album);
            } else {
                log.info("Unable to find art for {} - {} in Media Store", artist, album);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;

    }

    @Override
    public Bitmap loadArt(String artist, String album) {
        try {
            return queryAlbumArt(artist, album);
        // let catch all errors here. We don't want any exceptions to disrupt the service.
        } catch (Exception e) {
            log.error("Error loading album art from MediaStore", e);
        }
        return null;
    }
}

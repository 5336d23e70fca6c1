/*
 * Checks that a music player's now-playing broadcast reaches the Kitchen speaker with artwork. The
 * art comes from the default resource, from a local media store provider, or from the standin web
 * service, and found art is cached under albumart. The tests reset the artwork size and replay a
 * track to show that repeats are served from the cache without querying again. They also check
 * that a cache directory which cannot be made does not stop the metadata.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A music player's now-playing broadcast reaches the AirPlay speakers with the album art.
 */
public class NowPlayingTest extends AppTestBase {
    /** The device's media store: one album, "Jazz" by Queen, whose art is a file. */
    public static final class MediaStore extends ContentProvider {
        /**
         * Static counter, so the test can compare query counts before and after a replay; it is
         * never reset.
         */
        static final AtomicInteger queries = new AtomicInteger();
        /**
         * Set before the provider is registered; the album row returns this path as the art.
         */
        static String artPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queries.incrementAndGet();
            // The cursor uses the caller's projection, and each row has one value, so it fits a
            // one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Two lookups are chained: artist Queen with album Jazz yields album id 7, and a query
            // on an albums path with id 7 yields artPath. Anything else gives an empty cursor.
            if (uri.getPath().contains("albums") && "7".equals(args[0])) {
                cursor.addRow(new Object[] {artPath});
            } else if (!uri.getPath().contains("albums") && "Queen".equals(args[0]) && "Jazz".equals(args[1])) {
                cursor.addRow(new Object[] {7});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void play(String artist, String album, String track) {
        // This is the broadcast a music player sends on a track change, carrying artist, album and
        // track as extras.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", artist).putExtra("album", album).putExtra("track", track));
    }

    /** Launches the main screen and ticks Kitchen until the app streams to it. */
    private void streamToKitchen() throws Exception {
        launchAndFind("Kitchen");
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(15000, this::streaming));
    }

    private int defaultArtSize() throws Exception {
        try (InputStream in = app.getResources().openRawResource(R.raw.default_album_art)) {
            return IOUtils.toByteArray(in).length;
        }
    }

    @Test
    public void trackReachesTheSpeakerWithDefaultArtWhenNoneIsFound() throws Exception {
        streamToKitchen();
        // Resetting the size first makes the later wait see only artwork sent for this track.
        devices.kitchen.artworkSize = 0;
        play("Nobody", "Unknown", "Silence");
        assertTrue(waitFor(10000, () -> "Silence".equals(devices.kitchen.track)));
        assertEquals("Nobody", devices.kitchen.artist);
        assertEquals("Unknown", devices.kitchen.album);
        final int size = defaultArtSize();
        // With no art found, the speaker must receive the bundled default image, byte for byte the
        // same size.
        assertTrue(waitFor(10000, () -> devices.kitchen.artworkSize == size));
    }

    @Test
    public void trackReachesTheSpeakerWhenTheArtCacheCannotBeMade() throws Exception {
        // albumart is made a link to a path that does not exist, so the cache directory cannot be
        // created; the track must still arrive.
        Files.createSymbolicLink(new File(app.getCacheDir(), "albumart").toPath(), Paths.get("/nonexistent/albumart"));
        streamToKitchen();
        play("Nobody", "Unknown", "Silence");
        assertTrue(waitFor(10000, () -> "Silence".equals(devices.kitchen.track)));
    }

    @Test
    public void mediaStoreArtIsSentAndThenServedFromTheCache() throws Exception {
        File art = new File(app.getFilesDir(), "jazz.jpg");
        // The default image is copied to a file to act as the album's art on disk.
        try (InputStream in = app.getResources().openRawResource(R.raw.default_album_art); FileOutputStream out = new FileOutputStream(art)) {
            IOUtils.copy(in, out);
        }
        MediaStore.artPath = art.getPath();
        // The provider is registered under the media authority, so the app's media store queries
        // reach it.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        streamToKitchen();

        play("Queen", "Jazz", "Mustapha");
        final File cached = new File(app.getCacheDir(), "albumart");
        // One cached file and artwork the same size as that file show the art was sent and cached
        // together.
        assertTrue(waitFor(10000, () -> cached.list().length == 1 && devices.kitchen.artworkSize == cached.listFiles()[0].length()));
        assertEquals("Mustapha", devices.kitchen.track);

        // Playing another album in between changes the current track, so the replay below is a
        // real change.
        play("Nobody", "Unknown", "Silence");
        assertTrue(waitFor(10000, () -> "Silence".equals(devices.kitchen.track)));
        int queries = MediaStore.queries.get();
        devices.kitchen.artworkSize = 0;
        play("Queen", "Jazz", "Fun It");
        assertTrue(waitFor(10000, () -> devices.kitchen.artworkSize == cached.listFiles()[0].length()));
        assertEquals("Fun It", devices.kitchen.track);
        // An unchanged query count proves the replayed art came from the cache, not the media
        // store.
        assertEquals(queries, MediaStore.queries.get());
        assertEquals(1, cached.list().length);
    }

    @Test
    public void onlineArtIsSentAndThenServedFromTheCache() throws Exception {
        try (InputStream in = app.getResources().openRawResource(R.raw.default_album_art)) {
            // Only the standin web service knows this album, so any art must come from an image
            // request.
            devices.web.addAlbum("Queen", "News of the World", IOUtils.toByteArray(in));
        }
        streamToKitchen();

        // The album name carries a suffix the web entry lacks, so it must still be matched.
        play("Queen", "News of the World (Remastered)", "Sleeping on the Sidewalk");
        final File cached = new File(app.getCacheDir(), "albumart");
        assertTrue(waitFor(10000, () -> cached.list().length == 1 && devices.kitchen.artworkSize == cached.listFiles()[0].length()));
        assertEquals(1, devices.web.imageRequests);

        play("Nobody", "Unknown", "Silence");
        assertTrue(waitFor(10000, () -> "Silence".equals(devices.kitchen.track)));
        devices.kitchen.artworkSize = 0;
        play("Queen", "News of the World (Remastered)", "Sleeping on the Sidewalk");
        assertTrue(waitFor(10000, () -> devices.kitchen.artworkSize == cached.listFiles()[0].length()));
        // Still one image request after the replay: the second send came from the cache.
        assertEquals(1, devices.web.imageRequests);
        assertEquals(1, cached.list().length);
    }
}

/*
 * Listens for music-player broadcasts, turns their extras into TrackInfo, and passes each track to
 * the listener at once without art, then again with art when a background ArtLoadTask finds some.
 * Art loading runs on one single-thread executor. A new task is submitted only when the artist or
 * album changes, and submitting it cancels the previous task if that task has not started. setArt
 * and updateTrack share currentTrack under the object's lock, and setArt discards art for an album
 * that is no longer current.
 */
package com.brilarix.airtunes.android.albumart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.TrackInfo;
import com.brilarix.airtunes.android.IntentDumper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public final class NowPlayingMonitor {

    public static interface TrackListener {
        void onTrackUpdated(TrackInfo trackInfo);
    }

    final Logger log = Loggers.getLogger(getClass());
    public final Context context;
    /**
     * One worker thread, so art tasks run in submission order and never concurrently.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /* package */ final AlbumArtService albumArt;

    // the current track
    public volatile TrackInfo currentTrack;

    // the last submitted art loading task, kept so it can be cancelled
    private volatile Future<?> pendingTask;
    // receives every track update
    private final TrackListener listener;

    public NowPlayingMonitor(Context context, TrackListener listener) {
        this.context = context;
        this.listener = listener;
        this.albumArt = createAlbumArtService(context);
        // Starts with a placeholder track carrying the default art, so currentTrack is set before
        // any broadcast arrives. Without the art service the placeholder has no art.
        this.currentTrack = new TrackInfo("AllStream", "Your Music", "Your Music", albumArt == null ? null : albumArt.defaultArt);
        // The receiver field's initialiser runs before this constructor body, so it is non-null
        // here; registering last means broadcasts only arrive once albumArt and currentTrack are
        // set.
        context.registerReceiver(receiver, createActionFilter());
    }

    /**
     * Crosses every player prefix with every event suffix, for example com.android.music plus
     * metachanged gives com.android.music.metachanged.
     */
    private static IntentFilter createActionFilter() {
        IntentFilter iF = new IntentFilter();
        String[] names = {"metachanged", "metadatachanged", "playbackcomplete", "playstatechanged", "playbackstatechanged", "info", "playerstatus"};
        for (String s : names) {
            iF.addAction("com.android.music." + s);
            iF.addAction("com.htc.music." + s);
            iF.addAction("fm.last.android." + s);
            iF.addAction("com.sec.android.app.music." + s);
            iF.addAction("com.nullsoft.winamp." + s);
            iF.addAction("com.amazon.mp3." + s);
            iF.addAction("com.miui.player." + s);
            iF.addAction("com.real.IMP." + s);
            iF.addAction("com.sonyericsson.music." + s);
            iF.addAction("com.rdio.android." + s);
            iF.addAction("com.samsung.sec.android.MusicPlayer." + s);
            iF.addAction("com.andrew.apollo." + s);
            iF.addAction("com.spotify.music." + s);
            iF.addAction("com.adam.aslfms.notify." + s);
            iF.addAction("com.doubleTwist.androidPlayer." + s);
            iF.addAction("com.sec.android.app.music." + s);
            iF.addAction("com.sec.android.videoplayer." + s);
        }
        return iF;
    }

    /**
     * Returns null when the default art cannot be read; the monitor still starts, and the
     * placeholder track has no art.
     */
    private AlbumArtService createAlbumArtService(Context context) {
        AlbumArtService service = null;
        try {
            service = new AlbumArtService(context);
        } catch(IOException e) {
            log.warn("Unable to initialise Album Art Service. Msg: {}", e.getMessage());
        }
        return service;
    }

    private void notifyListener(TrackInfo track) {
        listener.onTrackUpdated(track);
    }

    /*package*/ synchronized void setArt(TrackInfo track, byte[] art) {
        // Art arrives asynchronously, so it is passed on only if the current track still has the
        // same artist and album. The new TrackInfo takes the current title, so art fetched for an
        // earlier song on the same album still applies.
        if (track.matchesArtistAlbum(currentTrack)) {
            notifyListener(new TrackInfo(currentTrack.artist, currentTrack.album, currentTrack.track, art));
        }
    }

    /*package*/ synchronized void updateTrack(String artist, String title, String album) {

        TrackInfo info = new TrackInfo(artist, album, title);

        // Example: going from song 1 to song 2 of one album leaves doUpdate false, so no download
        // starts and the listener only gets song 2 without art.
        boolean doUpdate = currentTrack == null || !info.matchesArtistAlbum(currentTrack);

        currentTrack = info;

        if (doUpdate) {
            if (pendingTask != null) {
                // cancel(false) only stops a task that has not started; a running task finishes,
                // and setArt filters its result.
                pendingTask.cancel(false);
            }
            pendingTask = executor.submit(new ArtLoadTask(this, info));
        }

        // Notify the listener of the new track, without art for now
        notifyListener(info);

    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without extras carry no track data and are ignored.
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            IntentDumper.dumpExtras(intent);

            Bundle extras = intent.getExtras();

            String track = null;
            String artist = null;
            String album = null;

            try {
                // Amazon's player uses its own prefixed extra keys
                if (intent.getAction().startsWith("com.amazon.mp3.")) {
                    artist = extras.getString("com.amazon.mp3.artist");
                    track = extras.getString("com.amazon.mp3.track");
                    album = extras.getString("com.amazon.mp3.album");
                } else {
                    artist = extras.getString("artist");
                    track = extras.getString("track");
                    album = extras.getString("album");
                }
            } catch (Exception e) {
                log.error("Unable to retrieve track data from intent extras", e);
            }

            // Only a broadcast with a track title causes an update; artist or album may still be
            // null here.
            if (track != null) {
                updateTrack(artist, track, album);
            }

        }
    };

}

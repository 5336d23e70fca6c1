/*
 * Reads and sets one audio stream's volume as a fraction of its maximum, and can watch system
 * settings to report volume changes to a listener. registerObserver attaches a content observer on
 * the given handler; each settings change re-reads the volume and calls the listener only if the
 * value differs from the last one seen. unregisterObserver stops the callbacks.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

public final class VolumeController {
    private final AudioManager audioManager;
    private final Context context;
    final VolumeChangeListener listener;
    private final Logger logger = Loggers.getLogger(getClass());
    private final int maxVolume;
    private final int streamType;
    private VolumeObserver volumeObserver;

    private final class VolumeObserver extends ContentObserver {
        /**
         * Starts at 0.0, so the first change to any nonzero volume is reported with an old volume
         * of 0.
         */
        private double lastVolume;

        public VolumeObserver() {
            super(VolumeController.this.handler);
        }

        @Override
        public final void onChange(boolean selfChange) {
            double currentVolume = VolumeController.this.getVolume();
            // Any change under Settings.System triggers onChange, so updates to unrelated settings
            // are filtered out here by comparing values.
            if (this.lastVolume != currentVolume) {
                double oldVolume = this.lastVolume;
                // The listener is null when the controller is built through the constructors
                // without one; the last value is still tracked.
                if (VolumeController.this.listener != null) {
                    VolumeController.this.listener.onVolumeChanged(oldVolume, currentVolume);
                }
                this.lastVolume = currentVolume;
            }
        }
    }

    public interface VolumeChangeListener {
        void onVolumeChanged(double oldVolume, double newVolume);
    }

    final Handler handler;

    public VolumeController(Context context) {
        this(context, 3);
    }

    public VolumeController(Context context, int streamType) {
        this(context, null, null, streamType);
    }

    public VolumeController(Context context, Handler handler, VolumeChangeListener listener) {
        this(context, handler, listener, 3);
    }

    /**
     * maxVolume is read once here and used by both getVolume and setVolume.
     */
    private VolumeController(Context context, Handler handler, VolumeChangeListener listener, int streamType) {
        this.streamType = streamType;
        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = this.audioManager.getStreamMaxVolume(streamType);
        this.handler = handler;
    }

    public final synchronized void registerObserver() {
        this.volumeObserver = new VolumeObserver();
        // Observes the whole Settings.System tree, including descendant URIs.
        this.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.volumeObserver);
    }

    public final void setVolume(double volume) {
        // Truncates toward zero: with a maximum of 15, a volume of 0.5 sets level 7, which
        // getVolume then reads back as about 0.467.
        int level = (int) (volume * this.maxVolume);
        this.audioManager.setStreamVolume(this.streamType, level, 0);
    }

    public final synchronized void unregisterObserver() {
        if (this.volumeObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(this.volumeObserver);
            this.volumeObserver = null;
        }
    }

    public final double getVolume() {
        // Gives 0.0 to 1.0 for levels in range; for example, level 15 of 15 gives 1.0.
        return ((double) this.audioManager.getStreamVolume(this.streamType)) / ((double) this.maxVolume);
    }
}

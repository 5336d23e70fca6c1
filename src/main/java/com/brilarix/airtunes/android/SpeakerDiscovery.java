/*
 * Finds speakers on the local network over AirPlay, DLNA and Cast and keeps a map from speaker key
 * to speaker info. start creates a DiscoveryState, which takes a Wi-Fi multicast lock and launches
 * each protocol's discoverer that preferences enable, all reporting to one inner listener. That
 * listener updates the shared map and forwards each event to the outer listener. stop tears the
 * state down, and restart also empties the cache. The lifecycle methods are synchronized on the
 * outer object, while the map is concurrent because discoverer callbacks write to it from other
 * threads.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.brilarix.airtunes.android.cast.CastDiscoverer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SpeakerDiscovery {
    private final org.slf4j.Logger log = com.brilarix.airtunes.Loggers.getLogger(getClass());
    final Context context;
    final SpeakerDiscovery.SpeakerListener listener;
    /**
     * Written by discovery callbacks and read by the synchronized getters; the map survives stop,
     * so known speakers stay listed between runs.
     */
    volatile Map<SpeakerKey, SpeakerInfo> speakers;
    private volatile SpeakerDiscovery.DiscoveryState discovery;
    private InetAddress lastAddress;
    /**
     * Incremented for every lock created, so each multicast lock gets a distinct tag.
     */
    static volatile int multicastLockCount = 0;
    final Handler handler;

    public SpeakerDiscovery(final Context context, final SpeakerDiscovery.SpeakerListener listener, final Handler handler) {
        // Concurrency level 2 and load factor 0.5 size the map for a small number of writers and a
        // short list of speakers.
        this.speakers = new ConcurrentHashMap<SpeakerKey, SpeakerInfo>(16, 0.5f, 2);
        this.context = context;
        this.listener = listener;
        this.handler = handler;
    }

    private void clearSpeakers() {
        this.speakers.clear();
    }

    public final synchronized SpeakerInfo getSpeaker(final SpeakerKey key) {
        return this.speakers.get(key);
    }

    /**
     * Does nothing while a discovery run exists. The cache is cleared only when the local address
     * differs from the last run's, so a restart on the same network keeps known speakers; a null
     * address clears nothing.
     */
    public final synchronized void start() {
        if (this.discovery == null) {
            final InetAddress localAddress = NetworkUtils.getLocalAddress();
            if (localAddress != null && !localAddress.equals(this.lastAddress)) {
                this.clearSpeakers();
                this.lastAddress = localAddress;
            }
            this.discovery = new SpeakerDiscovery.DiscoveryState();
            this.discovery.start();
        }
    }

    public final synchronized void stop() {
        if (this.discovery != null) {
            this.discovery.stop();
            this.discovery = null;
        }
    }

    /**
     * Unlike start alone, this always empties the cache, so every speaker must be found again.
     */
    public final synchronized void restart() {
        this.stop();
        this.clearSpeakers();
        this.start();
    }

    /**
     * Returns a copy, so callers can iterate while discovery keeps changing the map.
     */
    public final synchronized List<SpeakerInfo> getSpeakers() {
        return new ArrayList<SpeakerInfo>(this.speakers.values());
    }

    /**
     * One discovery run. It is created and started by start, stopped by stop, and never reused
     * afterwards.
     */
    private final class DiscoveryState {
        /**
         * Cleared at the start of stop, so events that arrive from discoverers after shutdown
         * neither change the map nor reach the outer listener.
         */
        volatile boolean running = true;
        WifiManager.MulticastLock multicastLock;
        AirPlayDiscovery airPlay;
        com.brilarix.airtunes.android.dlna.UpnpSpeakerService dlna;
        CastDiscoverer cast;
        SpeakerListener listener = new SpeakerListener() {
            @Override
            public final void onSpeakerFound(final SpeakerInfo speaker) {
                if (running) {
                    SpeakerDiscovery.this.speakers.put(speaker.key, speaker);
                    if (SpeakerDiscovery.this.listener != null) {
                        SpeakerDiscovery.this.listener.onSpeakerFound(speaker);
                    }
                }
            }

            @Override
            public final void onSpeakerLost(final SpeakerKey key) {
                if (running) {
                    SpeakerDiscovery.this.speakers.remove(key);
                    if (SpeakerDiscovery.this.listener != null) {
                        SpeakerDiscovery.this.listener.onSpeakerLost(key);
                    }
                }
            }
        };

        /**
         * The multicast lock is acquired before any discoverer starts, because Wi-Fi drops
         * multicast packets unless a lock is held. Both the AirPlay and Cast preferences default
         * to enabled when unset.
         */
        public void start() {
            final WifiManager wifiManager = (WifiManager) SpeakerDiscovery.this.context.getSystemService(Context.WIFI_SERVICE);
            this.multicastLock = wifiManager.createMulticastLock("JmDnsLock-" + ++multicastLockCount);
            this.multicastLock.setReferenceCounted(true);
            this.multicastLock.acquire();
            final AppPreferences airPlayPreferences = AppPreferences.INSTANCE;
            if (airPlayPreferences.getPrefs().getBoolean(airPlayPreferences.context.getString(R.string.pref_airplay_enabled_key), true)) {
                this.airPlay = AirPlayDiscovery.INSTANCE;
                this.airPlay.start(this.listener);
            }
            if (AppPreferences.INSTANCE.isDlnaEnabled()) {
                this.dlna = new com.brilarix.airtunes.android.dlna.UpnpSpeakerService(SpeakerDiscovery.this.context, this.listener);
            }
            final AppPreferences castPreferences = AppPreferences.INSTANCE;
            if (castPreferences.getPrefs().getBoolean(castPreferences.context.getString(R.string.pref_cast_enabled_key), true)) {
                this.cast = new CastDiscoverer(SpeakerDiscovery.this.context, SpeakerDiscovery.this.handler, this.listener);
            }
        }

        /**
         * running is cleared before the discoverers are stopped, so their final callbacks are
         * ignored; the lock is released only if it is still held and is then dropped.
         */
        public void stop() {
            this.running = false;
            stopResource(this.cast);
            stopResource(this.airPlay);
            stopResource(this.dlna);
            if (this.multicastLock != null) {
                if (this.multicastLock.isHeld()) {
                    this.multicastLock.release();
                }
                this.multicastLock = null;
            }
        }

        /**
         * Each discoverer is stopped through its onComplete method; a null one, meaning that
         * protocol was disabled, is skipped.
         */
        void stopResource(final CompletionListener completionListener) {
            if (completionListener != null) {
                completionListener.onComplete();
            }
        }
    }

    public interface SpeakerListener {
        void onSpeakerFound(final SpeakerInfo speaker);

        void onSpeakerLost(final SpeakerKey key);
    }
}

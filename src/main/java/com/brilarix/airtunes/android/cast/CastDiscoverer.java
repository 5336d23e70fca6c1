package com.brilarix.airtunes.android.cast;

import android.content.Context;
import android.os.Handler;
import android.support.v7.d.f;
import android.support.v7.d.g;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.CompletionListener;
import com.brilarix.airtunes.android.SpeakerDiscovery;
import com.brilarix.airtunes.android.SpeakerInfo;
import com.brilarix.airtunes.android.SpeakerKey;
import com.brilarix.airtunes.android.StreamType;

import org.slf4j.Logger;

/**
 * Reports Cast devices to the SpeakerListener. Added and changed routes both go out as
 * onSpeakerFound; removed routes go out as onSpeakerLost.
 */
public final class CastDiscoverer implements CompletionListener {

    private final Logger log = Loggers.getLogger(getClass());
    private final Handler handler;

    g router;

    final SpeakerDiscovery.SpeakerListener listener;
    final g.a_2 callback = new g.a_2() {
        @Override
        public final void onRouteAdded(g router, g.g_2 info) {
            SpeakerInfo si = createRoute(info);
            listener.onSpeakerFound(si);
        }

        // A change reports the speaker again through onSpeakerFound, so the listener receives
        // repeats for the same key.
        @Override
        public final void onRouteChanged(g router, g.g_2 info) {
            SpeakerInfo si = createRoute(info);
            listener.onSpeakerFound(si);
        }

        @Override
        public final void onRouteRemoved(g router, g.g_2 info) {
            listener.onSpeakerLost(speakerIdOf(info));
        }

        // This key must match the one createRoute uses, and CastSessionManager's SpeakerKey(CAST,
        // deviceId), so found, lost and connected speakers line up.
        private SpeakerKey speakerIdOf(g.g_2 info) {
            CastDevice device = CastDevice.getFromBundle(info.s);
            return new SpeakerKey(StreamType.CAST, device.getDeviceId());
        }

        private CastSpeaker createRoute(g.g_2 info) {
            CastDevice device = CastDevice.getFromBundle(info.s);

            return new CastSpeaker(speakerIdOf(info), device.getFriendlyName(), device);
        }
    };

    public CastDiscoverer(final Context context, Handler handler, SpeakerDiscovery.SpeakerListener listener) {
        this.handler = handler;
        this.listener = listener;

        // Router setup is posted to the handler, so router stays null until it runs. All router
        // access goes through this handler.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                router = g.a(context);
                router.a(new f.a_2()
                        .a(CastMediaControlIntent
                                .categoryForCast("CC1AD845"))
                        .a(), callback, 1);
            }
        });
    }

    /**
     * Posted to the same handler as the setup, so it runs after the constructor's runnable and
     * router is already set.
     */
    @Override
    public final synchronized void onComplete() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                router.a(callback);
            }
        });
    }

}

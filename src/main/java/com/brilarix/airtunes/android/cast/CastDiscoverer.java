/*
 * Reports Cast devices found by MediaRouter to a SpeakerListener: added or changed routes become
 * found speakers and removed routes become lost ones. Each route is keyed by CAST plus the device
 * id, so a changed route reports the same key again. The router callback is registered in the
 * constructor and removed in onComplete, and both steps are posted to the same handler, so removal
 * runs after registration.
 */
package com.brilarix.airtunes.android.cast;

import android.content.Context;
import android.os.Handler;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.CompletionListener;
import com.brilarix.airtunes.android.SpeakerDiscovery;
import com.brilarix.airtunes.android.SpeakerInfo;
import com.brilarix.airtunes.android.SpeakerKey;
import com.brilarix.airtunes.android.StreamType;

import org.slf4j.Logger;

public final class CastDiscoverer implements CompletionListener {

    private final Logger log = Loggers.getLogger(getClass());
    private final Handler handler;

    MediaRouter router;

    final SpeakerDiscovery.SpeakerListener listener;
    /**
     * Each event reads the CastDevice from the route's extras to build the key and the name.
     */
    final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public final void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            SpeakerInfo si = createRoute(info);
            listener.onSpeakerFound(si);
        }

        @Override
        public final void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            SpeakerInfo si = createRoute(info);
            listener.onSpeakerFound(si);
        }

        @Override
        public final void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            listener.onSpeakerLost(speakerIdOf(info));
        }

        private SpeakerKey speakerIdOf(MediaRouter.RouteInfo info) {
            CastDevice device = CastDevice.getFromBundle(info.getExtras());
            return new SpeakerKey(StreamType.CAST, device.getDeviceId());
        }

        private CastSpeaker createRoute(MediaRouter.RouteInfo info) {
            CastDevice device = CastDevice.getFromBundle(info.getExtras());

            return new CastSpeaker(speakerIdOf(info), device.getFriendlyName(), device);
        }
    };

    public CastDiscoverer(final Context context, Handler handler, SpeakerDiscovery.SpeakerListener listener) {
        this.handler = handler;
        this.listener = listener;

        // Registration runs on the handler's thread and asks for an active scan of matching
        // routes.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                router = MediaRouter.getInstance(context);
                router.addCallback(new MediaRouteSelector.Builder()
                        .addControlCategory(CastMediaControlIntent
                                .categoryForCast("CC1AD845"))
                        .build(), callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            }
        });
    }

    @Override
    public final synchronized void onComplete() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                router.removeCallback(callback);
            }
        });
    }

}

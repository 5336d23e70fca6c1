package standin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.io.IOException;
import java.util.Collections;

/**
 * Stand-in Chromecast (a device): published to the media router as a route for the default media
 * receiver. Told to load a URL it fetches it and counts what arrives; it keeps the volume it is
 * set to and stops fetching when its application is stopped.
 */
public final class Chromecast implements CastDevice.Link {
    private static final String DEFAULT_RECEIVER = "CC1AD845";

    public final CastDevice device;
    private final MediaRouter.RouteInfo route;
    private MediaRouter router;

    public volatile boolean failLaunch;
    public volatile boolean failLoad;
    public volatile String sessionId;
    public volatile String loadedUrl;
    public volatile double volume = -1;
    public volatile boolean stopped;
    private volatile HttpFetch fetch;
    private int sessions;

    public Chromecast(String deviceId, String name) {
        device = new CastDevice(deviceId, name, this);
        Bundle extras = new Bundle();
        device.putInBundle(extras);
        route = new MediaRouter.RouteInfo(Collections.singletonList(CastMediaControlIntent.categoryForCast(DEFAULT_RECEIVER)), extras);
    }

    public Chromecast publish(Context context) {
        router = MediaRouter.getInstance(context);
        router.publishRoute(route);
        return this;
    }

    public void withdraw() {
        stop(sessionId);
        router.withdrawRoute(route);
    }

    @Override
    public boolean isReachable() {
        return router != null;
    }

    /**
     * Only the default media receiver's id launches here and gets a session id; a real Chromecast
     * also launches other registered receiver applications.
     */
    @Override
    public synchronized String launch(String applicationId) {
        if (failLaunch || !DEFAULT_RECEIVER.equals(applicationId)) {
            return null;
        }
        stopped = false;
        sessionId = "session-" + ++sessions;
        return sessionId;
    }

    @Override
    public boolean load(String url, String type) {
        if (failLoad || sessionId == null) {
            return false;
        }
        try {
            fetch = new HttpFetch(url);
            loadedUrl = url;
            return fetch.responseCode == 200;
        } catch (IOException e) {
            return false;
        }
    }

    public long bytesReceived() {
        HttpFetch current = fetch;
        return current == null ? 0 : current.bytes;
    }

    public byte[] header() {
        HttpFetch current = fetch;
        return current == null ? new byte[0] : current.header;
    }

    public String contentType() {
        HttpFetch current = fetch;
        return current == null ? null : current.contentType;
    }

    /**
     * Any value is kept as given, and -1 until one is set, where a real Chromecast keeps its
     * volume between 0.0 and 1.0.
     */
    @Override
    public void setVolume(double volume) {
        this.volume = volume;
    }

    @Override
    public double getVolume() {
        return volume;
    }

    @Override
    public synchronized void stop(String session) {
        stopped = true;
        sessionId = null;
        HttpFetch current = fetch;
        if (current != null) {
            current.stop();
        }
    }
}

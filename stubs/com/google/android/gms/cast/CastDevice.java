package com.google.android.gms.cast;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cast SDK's device (the SDK is not served). A device reaches the Chromecast
 * through its Link, the part of the Cast protocol that the device itself answers.
 */
public final class CastDevice {
    /**
     * What a Cast device does when the SDK talks to it.
     */
    public interface Link {
        boolean isReachable();

        /** Starts the receiver application; null when it can't be launched. */
        String launch(String applicationId);

        /** Plays the media at the URL; false when it can't be loaded. */
        boolean load(String url, String contentType);

        void setVolume(double volume);

        double getVolume();

        void stop(String sessionId);
    }

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private static final Map<String, CastDevice> devices = new ConcurrentHashMap<String, CastDevice>();

    private final String deviceId;
    private final String friendlyName;
    public final Link link;

    public CastDevice(String deviceId, String friendlyName, Link link) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.link = link;
        devices.put(deviceId, this);
    }

    public static CastDevice getFromBundle(Bundle extras) {
        // Looks the id up among the devices built in this process, so only those are found; the
        // Cast SDK stores the device itself in the bundle as a Parcelable.
        return extras == null ? null : devices.get(extras.getString(EXTRA_CAST_DEVICE));
    }

    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_CAST_DEVICE, deviceId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}

/*
 * Works out, once at class load, the device's name and OS version and whether the device appears
 * in either of two tables that pair device names with a minimum OS version. Static helpers then
 * answer OS-version questions and switch audio output through a reflective call into the
 * platform's AudioSystem class.
 */
package com.brilarix.airtunes.android;

import android.os.Build;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.MapBuilder;
import com.brilarix.airtunes.ProtocolVersion;

import org.slf4j.Logger;

import java.util.Map;

public class DeviceInfo {
    private static final Logger logger = Loggers.getLogger(DeviceInfo.class);
    public static final String deviceName;
    public static final ProtocolVersion osVersion;
    private static final Map<String, ProtocolVersion> usbAudioDevices;
    private static final Map<String, ProtocolVersion> legacyAudioDevices;
    private static final boolean usbAudioSupported;

    public enum AudioOutput {
        SPEAKER,
        USB
    }

    static {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Prefixes the manufacturer unless the model already starts with it, then lowercases:
        // MANUFACTURER "LGE" with MODEL "Nexus 5" becomes "lge-nexus 5", which is a key in
        // legacyAudioDevices.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + "-" + model;
        }
        deviceName = model.toLowerCase();
        osVersion = new ProtocolVersion(Build.VERSION.RELEASE);
        logger.info("Device.NAME={} Build.VERSION.RELEASE={} Device.BUILD_VERSION={}", deviceName, Build.VERSION.RELEASE, osVersion);
        usbAudioDevices = MapBuilder.mapOf("htc_m8", ProtocolVersion.VERSION_ZERO, "g2", ProtocolVersion.VERSION_ZERO, "vs980", ProtocolVersion.VERSION_ZERO, "flo", ProtocolVersion.VERSION_4_4);
        legacyAudioDevices = MapBuilder.mapOf("htc one", ProtocolVersion.VERSION_4_3, "htc-one", ProtocolVersion.VERSION_4_3, "htcone", ProtocolVersion.VERSION_4_3, "htc_pn071", ProtocolVersion.VERSION_4_3, "samsung-galaxy nexus", ProtocolVersion.VERSION_ZERO, "lge-nexus 5", ProtocolVersion.VERSION_ZERO);
        // The first table is matched against Build.DEVICE and the second against the composed
        // deviceName; a match in either is enough.
        usbAudioSupported = matchesDevice(Build.DEVICE.toLowerCase(), usbAudioDevices) || matchesDevice(deviceName, legacyAudioDevices);
    }

    private static void setAudioDevice(int audioDevice) {
        try {
            Class cls = Class.forName("android.media.AudioSystem");
            // Reflection reaches a method outside the public SDK; any failure, including a missing
            // class or method, is logged and swallowed, so callers never see it.
            cls.getMethod("setDeviceConnectionState", Integer.TYPE, Integer.TYPE, String.class).invoke(cls, 16384, audioDevice, "");
        } catch (Exception e) {
            logger.error("setDeviceConnectionState failed: ", e);
        }
    }

    public static void setOutputDevice(AudioOutput device) {
        switch (device) {
            case USB:
                setAudioDevice(1);
                return;
            case SPEAKER:
                setAudioDevice(0);
                return;
            default:
                throw new IllegalArgumentException("Unknown device " + device);
        }
    }

    /**
     * The release string "N" is accepted alongside any version from 4.4 up.
     */
    public static boolean isAudioRouteSupported() {
        return osVersion.compareVersion(ProtocolVersion.VERSION_4_4) >= 0 || "N".equals(Build.VERSION.RELEASE);
    }

    /**
     * True only when the name is listed and the running OS version is at least the listed minimum;
     * for example, "flo" needs 4.4 or later.
     */
    private static boolean matchesDevice(String deviceName, Map<String, ProtocolVersion> map) {
        return map.containsKey(deviceName) && osVersion.compareVersion(map.get(deviceName)) >= 0;
    }

    public static boolean isLegacyAudioSupported() {
        return osVersion.compareVersion(ProtocolVersion.VERSION_5_0) >= 0 || "N".equals(Build.VERSION.RELEASE);
    }

    public static boolean isPreLollipop() {
        return osVersion.compareVersion(ProtocolVersion.VERSION_5_0) < 0;
    }

    public static boolean isLollipopOrLater() {
        return osVersion.compareVersion(ProtocolVersion.VERSION_5_0) >= 0;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isUsbAudioDevice() {
        return usbAudioSupported;
    }
}

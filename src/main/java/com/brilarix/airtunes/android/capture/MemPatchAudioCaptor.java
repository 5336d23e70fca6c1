/*
 * Installs, checks and removes a patched audio HAL through a root shell, and switches decode and
 * output settings around a capture. getStatus drives the install: it reads the saved
 * InstallStatus, and it can confirm an earlier install by listening for sound on the local socket.
 * Otherwise it spends one attempt copying the patched library over the system one and asks for a
 * reboot. Every method that opens a RootManager closes it in a finally block. unload undoes the
 * file swap from the .orig backup.
 */
package com.brilarix.airtunes.android.capture;

import android.content.Context;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.CaptureInstallTester;
import com.brilarix.airtunes.android.DecodeSettingsManager;
import com.brilarix.airtunes.android.DeviceInfo;
import com.brilarix.airtunes.android.RootManager;
import com.brilarix.airtunes.android.socket.SocketAudioSource;
import com.brilarix.airtunes.android.socket.SocketListener;
import com.brilarix.airtunes.android.socket.local.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * The legacy captor: a patched audio HAL, installed over the device's own with root, writes the
 * mixed output into the local socket "atcsck". Two install attempts are allowed; the install counts
 * as done once captured sound is seen.
 */
public final class MemPatchAudioCaptor implements Captor {
    public static final CaptureType type = CaptureType.PATCH;

    private final Logger logger = Loggers.getLogger(getClass());
    private final Context context;

    public MemPatchAudioCaptor(Context context) {
        this.context = context;
    }

    /**
     * USB audio devices get the USB HAL and its asset, and every other device gets the primary
     * one. install and unload both call this, so they act on the same HAL file.
     */
    private static AudioHalLocator.DeviceType deviceType() {
        return DeviceInfo.isUsbAudioDevice() ? AudioHalLocator.DeviceType.USB : AudioHalLocator.DeviceType.PRIMARY;
    }

    /**
     * The HAL writes into the service's local socket, so only the decoders that bypass the mixer
     * are switched off and, on USB devices, the output is routed through the patched USB HAL.
     */
    @Override
    public void startCapture(CaptureParams params) throws IOException {
        // stop undoes this step with restoreDecodeProps and routes USB output back to the speaker,
        // so the two calls go in pairs.
        new DecodeSettingsManager(context).saveDecodeProps();
        if (DeviceInfo.isUsbAudioDevice()) {
            DeviceInfo.setOutputDevice(DeviceInfo.AudioOutput.USB);
        }
    }

    @Override
    public boolean isLoaded() throws IOException {
        // A fresh root shell is opened for each call and closed in finally, even when reading the
        // status throws.
        RootManager shell = new RootManager();
        try {
            return new InstallStatus(shell).isInstalled();
        } finally {
            shell.closeShell();
        }
    }

    /**
     * Throws RootAccessException without root. OK once installed and capturing; REBOOT after a new
     * install; PENDING when no attempt is left or the install fails.
     */
    @Override
    public int getStatus() {
        RootManager shell = new RootManager();
        try {
            InstallStatus status = new InstallStatus(shell);
            if (status.isInstalled()) {
                return CaptureState.OK;
            }
            // attempts > 0 means an earlier call already installed and asked for a reboot. Sound
            // on the socket now shows the HAL works, so the state is saved as OK with the same
            // attempt count. Later calls then return at the isInstalled check.
            if (status.attempts > 0 && captureSeen()) {
                status.saveStatus(InstallStatus.InstallState.OK, status.attempts);
                return CaptureState.OK;
            }
            // beginAttempt refuses once the allowed attempts are spent. The result then stays
            // PENDING and no system file is touched.
            if (!status.beginAttempt()) {
                return CaptureState.PENDING;
            }
            // The copied library is only used after a reboot, hence REBOOT rather than OK.
            install(shell);
            return CaptureState.REBOOT;
        } catch (IOException e) {
            logger.error("Install of patched audio HAL failed. Msg: {}", e.getMessage());
            return CaptureState.PENDING;
        } finally {
            shell.closeShell();
        }
    }

    private void install(RootManager shell) throws IOException {
        File hal = new AudioHalLocator(deviceType()).locate();
        File original = new File(hal.getPath() + ".orig");
        // The asset is staged in the app's files directory under the HAL's own file name, and the
        // root shell then copies it into place.
        File patched = new File(context.getFilesDir(), hal.getName());
        // The asset name follows the device type: hal/usb.so for USB devices and hal/primary.so
        // for the others.
        InputStream in = context.getAssets().open("hal/" + deviceType().name().toLowerCase() + ".so");
        try {
            FileUtils.copyInputStreamToFile(in, patched);
        } finally {
            IOUtils.closeQuietly(in);
        }
        // System is writable only for the copies below and is remounted read-only in finally, even
        // if a copy fails.
        shell.remountSystem("rw");
        try {
            // The backup is made only once, so a second attempt does not overwrite the saved
            // device HAL with the patched one.
            if (!original.exists()) {
                shell.copyFile(hal, original, "644");
            }
            shell.copyFile(patched, hal, "644");
        } finally {
            shell.remountSystem("ro");
        }
    }

    private boolean captureSeen() throws IOException {
        // Opens a listener on the socket the patched HAL writes to. The tester reports whether
        // captured sound arrives there.
        SocketAudioSource source = new SocketAudioSource(null, false);
        SocketListener listener = new SocketListener(new LocalServer("atcsck"), source);
        try {
            return new CaptureInstallTester(context, source).produce();
        } finally {
            // Listener and source are stopped even when the tester throws, which frees the socket
            // for the real capture.
            listener.stop();
            source.stop();
        }
    }

    /**
     * Puts the original HAL back and forgets the install.
     */
    @Override
    public void unload() {
        RootManager shell = new RootManager();
        try {
            File hal = new AudioHalLocator(deviceType()).locate();
            File original = new File(hal.getPath() + ".orig");
            // Without a backup nothing is copied back, but the saved install status is still
            // deleted.
            if (original.exists()) {
                shell.remountSystem("rw");
                try {
                    shell.copyFile(original, hal, "644");
                    shell.removeFile(original);
                } finally {
                    shell.remountSystem("ro");
                }
            }
            // Skipped when restoring throws, so a failed restore leaves the install status in
            // place.
            InstallStatus.deleteStatus();
        } catch (IOException e) {
            logger.error("Unable to restore audio HAL", e);
        } finally {
            shell.closeShell();
        }
    }

    @Override
    public void stop() {
        // Mirrors startCapture: it restores the saved decode properties and, on USB devices, sends
        // output back to the speaker.
        new DecodeSettingsManager(context).restoreDecodeProps();
        if (DeviceInfo.isUsbAudioDevice()) {
            DeviceInfo.setOutputDevice(DeviceInfo.AudioOutput.SPEAKER);
        }
    }

    /**
     * The patched HAL takes the sound before the device volume applies, so the volume is set on
     * the speakers.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public CaptureType getCaptureType() {
        return type;
    }

    @Override
    public String toString() {
        return "MemPatchAudioCaptor";
    }
}

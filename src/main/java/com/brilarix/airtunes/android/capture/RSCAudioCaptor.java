/*
 * Captures audio through a separately installed privileged app. getStatus installs the bundled
 * asset as a priv-app APK through a root shell, or reinstalls it when its MD5 differs from the
 * installed package. It then checks that capture works by starting the service against a local TCP
 * server and testing what arrives. startCapture, getStatus and stop are synchronized on the
 * instance and share one RscServiceClient, and getStatus always stops the service before it
 * returns. RSCExclusions is checked first, and an excluded device gets PENDING with no root work
 * done.
 */
package com.brilarix.airtunes.android.capture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.AppPreferences;
import com.brilarix.airtunes.android.CaptureInstallTester;
import com.brilarix.airtunes.android.DeviceInfo;
import com.brilarix.airtunes.android.Md5Hasher;
import com.brilarix.airtunes.android.R;
import com.brilarix.airtunes.android.RootAccessException;
import com.brilarix.airtunes.android.RootManager;
import com.brilarix.airtunes.android.Shell;
import com.brilarix.airtunes.android.socket.SocketAudioSource;
import com.brilarix.airtunes.android.socket.SocketListener;
import com.brilarix.airtunes.android.socket.tcp.TcpServer;
import com.brilarix.airtunes.android.rscclient.RscServiceClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.acra.ACRA;
import org.slf4j.Logger;

public final class RSCAudioCaptor implements Captor {
    public static final CaptureType type = CaptureType.RS;

    /**
     * Paths under /system are written only after the root shell remounts it read-write, and every
     * such write is followed by remountSystem("ro") in a finally block.
     */
    private static final File systemDir = new File("/system");
    private static final File privAppDir = new File(systemDir, "priv-app");
    /**
     * Installed location of the bundled asset; whether this file exists decides between a fresh
     * install and an update check.
     */
    private static final File rscApk = new File(privAppDir, "RSCService.apk");
    private static final File permissionsFile = new File("/etc/permissions", "privapp-permissions-com.brilarix.airtunes.android.rsc.xml");
    /**
     * Resolved once, when the class initialises.
     */
    private static final File allStreamDir = new File(Environment.getExternalStorageDirectory(), "AllStream");

    private final Logger logger = Loggers.getLogger(getClass());
    private final Context context;
    private final RSCExclusions exclusions;
    /**
     * Started by startCapture, which detectStatus calls, and stopped by stop, which getStatus
     * calls in its finally block.
     */
    private final RscServiceClient service;

    public RSCAudioCaptor(Context context) {
        this.context = context;
        this.exclusions = new RSCExclusions(context);
        this.service = new RscServiceClient(context);
    }

    /**
     * Copies an asset into a new, uniquely named temp file in the app's files directory and makes
     * it readable by every user before shell commands read it. Callers delete it with
     * deleteTempFile, and IO errors escape unchecked through SneakyThrows.
     */
    @SneakyThrows
    private File copyAssetToTemp(String assetName) {
        File tempFile = File.createTempFile(assetName, null, context.getFilesDir());
        tempFile.setReadable(true, false);
        FileUtils.copyInputStreamToFile(context.getAssets().open(assetName), tempFile);
        return tempFile;
    }

    /**
     * Accepts null so it can sit in finally blocks where the copy failed before the variable was
     * assigned; a failed delete is only logged.
     */
    private void deleteTempFile(File tempFile) {
        if (tempFile != null && tempFile.exists()) {
            if (!tempFile.delete()) {
                logger.warn("Unable to delete temp file {}", tempFile);
            }
        }
    }

    /**
     * Passes the stored resampling preference (false when unset) and captureParams.value to the
     * service; detectStatus puts the local TCP port in that value. An interruption or timeout is
     * rethrown as an IOException, which escapes without a throws clause.
     */
    @Override
    @SneakyThrows
    public synchronized void startCapture(CaptureParams captureParams) {
        try {
            AppPreferences preferences = AppPreferences.INSTANCE;
            service.start(
                    preferences.getPrefs().getBoolean(preferences.context.getString(R.string.pref_use_android_resampling_key), false),
                    captureParams.value);
        } catch (InterruptedException e) {
            throw new IOException("Failed to start RSC service");
        } catch (TimeoutException e) {
            throw new IOException("Failed to start RSC service");
        }
    }

    /**
     * Opens a TCP server, links it to a SocketAudioSource through a SocketListener and starts the
     * service with the server's local port. CaptureInstallTester then decides the result: OK when
     * it produces true, otherwise PENDING.
     */
    @SneakyThrows
    private int detectStatus() {
        SocketAudioSource audioSource = null;
        TcpServer serverSocket = null;
        SocketListener socketListener = null;
        try {
            audioSource = new SocketAudioSource(null, true);
            serverSocket = new TcpServer();
            socketListener = new SocketListener(serverSocket, audioSource);
            CaptureParams captureParams = new CaptureParams(serverSocket.serverSocket.getLocalPort());
            startCapture(captureParams);
            if (new CaptureInstallTester(context, audioSource).produce().booleanValue()) return Captor.CaptureState.OK;
            else return Captor.CaptureState.PENDING;
        } finally {
            // Teardown runs on every outcome, and each step is null-guarded because construction
            // can fail part way; the service itself is stopped later by getStatus.
            if (audioSource != null) audioSource.stop();
            if (serverSocket != null) serverSocket.close();
            if (socketListener != null) socketListener.stop();
        }
    }

    /**
     * Installs nothing. refresh(false) only starts a background download, so the exclusion flag
     * may still be the previous one. The MD5 comparison is reached only when the APK file exists.
     */
    @Override
    public boolean isLoaded() {
        exclusions.refresh(false);
        return isAllowed() && rscApk.exists() && hasMatchingAsset();
    }

    /**
     * Example: on a fresh install where DeviceInfo.isLegacyAudioSupported() is true, the result is
     * REBOOT and no capture test runs. Otherwise detectStatus chooses between OK and PENDING.
     */
    @Override
    @SneakyThrows
    public synchronized int getStatus() {
        // Waits up to 10 seconds for a stale list to download, so the check below uses the newest
        // list it can get.
        exclusions.refresh(true);
        if (!isAllowed()) return Captor.CaptureState.PENDING;
        final boolean newInstall;
        try {
            if (!rscApk.exists()) {
                RootManager shell = new RootManager();
                try {
                    shell.remountSystem("rw");
                    try {
                        File tempRscApk = new File(systemDir, "RSCService.apk");
                        // The "audio.raw" asset is what gets installed as the APK.
                        // hasMatchingAsset hashes the same asset.
                        File tempFile = copyAssetToTemp("audio.raw");
                        try {
                            shell.copyFile(tempFile, tempRscApk, "644");
                            shell.runCommand("mv " + tempRscApk + " " + rscApk);
                        } finally {
                            deleteTempFile(tempFile);
                        }
                        // On Oreo and later, a privileged-app permissions file is also placed
                        // under /etc/permissions and given root ownership.
                        if (DeviceInfo.isOreoOrLater()) {
                            logger.info("Running on Oreo. Configuring permissions.");
                            File permissionsTempFile = copyAssetToTemp("privapp-permissions-com.brilarix.airtunes.android.rsc.xml");
                            try {
                                shell.copyFile(permissionsTempFile, permissionsFile, "644");
                                shell.runCommand("chown root:root " + permissionsFile.getAbsolutePath());
                            } finally {
                                deleteTempFile(permissionsTempFile);
                            }
                        }
                        // Save Magisk Module to AllStream, if possible
                        final String externalStorageState = Environment.getExternalStorageState();
                        // This copy is optional: it is skipped when storage is not mounted, and
                        // its IOException is only logged, so it never fails the install.
                        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
                            logger.warn("Unable to save magisk module as external storage is not writable");
                        else {
                            File moduleTempFile = null;
                            try {
                                moduleTempFile = copyAssetToTemp("allstream-magisk-module.zip");
                                shell.createDirectory(allStreamDir, "774");
                                shell.copyFile(moduleTempFile, new File(allStreamDir, "allstream-magisk-module.zip"), "774");
                            } catch (IOException e) {
                                logger.warn("Unable to save magisk module to external storage", e);
                            } finally {
                                if (moduleTempFile != null) deleteTempFile(moduleTempFile);
                            }
                        }
                    } finally {
                        // The remount is attempted even when the copy failed. Its own failure is
                        // only logged, so it cannot hide the original exception.
                        try {
                            shell.remountSystem("ro");
                        } catch (IOException e) {
                            logger.warn("Unable to remount /system ro", e);
                        }
                    }
                } finally {
                    shell.closeShell();
                }
                newInstall = true;
            } else {
                // The file exists but may differ from the bundled asset. pm install -r then
                // replaces the package in place.
                if (!hasMatchingAsset()) {
                    // Installed APK differs from the bundled one: reinstall it over the existing package
                    RootManager updateShell = createShell();
                    File tempFile = null;
                    try {
                        tempFile = copyAssetToTemp("audio.raw");
                        Shell.Command.CommandBuilder builder = new Shell.Command.CommandBuilder();
                        builder.command = "/system/bin/sh -c \"/system/bin/pm install -r " + tempFile + "\"";
                        // A timeout is wrapped in an IOException, which reaches the generic
                        // handler below and gives PENDING.
                        updateShell.execute(builder.timeout(30L, TimeUnit.SECONDS).expectSuccess().build());
                    } catch (TimeoutException e) {
                        throw new IOException(e);
                    } finally {
                        deleteTempFile(tempFile);
                        updateShell.closeShell();
                    }
                }
                newInstall = false;
            }
            // A new install on legacy-audio devices is reported as REBOOT without calling
            // detectStatus.
            if (newInstall && DeviceInfo.isLegacyAudioSupported()) return Captor.CaptureState.REBOOT;
            return detectStatus();
        } catch (RootAccessException e) {
            // Root access failures reach the caller unchanged. Any other failure is logged,
            // reported silently through ACRA and turned into PENDING.
            throw e;
        } catch (Exception e) {
            logger.error("Load for RSC failed. Msg: " + e.getMessage(), e);
            ACRA.getErrorReporter().handleSilentException(e);
            return Captor.CaptureState.PENDING;
        } finally {
            // Runs on every path, including REBOOT and exceptions, so no service started here
            // keeps running.
            stop();
        }
    }

    private boolean isAllowed() {
        return !exclusions.excluded;
    }

    /**
     * Works in two independent phases: pm uninstall of the package, then removal of the APK and
     * the permissions file from /system. Each phase logs its own exceptions, so a failed uninstall
     * never blocks the file removal and unload never throws.
     */
    @Override
    @SneakyThrows
    public void unload() {
        RootManager shell = null;
        try {
            shell = createShell();
            Shell.Command.CommandBuilder builder = new Shell.Command.CommandBuilder();
            builder.command = "/system/bin/sh -c \"" + "/system/bin/pm uninstall com.brilarix.airtunes.android.rsc\"";
            shell.execute(builder.timeout(30L, TimeUnit.SECONDS).expectSuccess().build());
        } catch (Exception e) {
            logger.error("Error when running command: {}", "/system/bin/pm uninstall com.brilarix.airtunes.android.rsc", e);
        } finally {
            if (shell != null) shell.closeShell();
        }
        // Reset so the finally below closes only a shell opened in this phase.
        shell = null;
        try {
            shell = new RootManager();
            shell.remountSystem("rw");
            try {
                shell.removeFile(rscApk);
                shell.removeFile(permissionsFile);
            } finally {
                try {
                    shell.remountSystem("ro");
                } catch (IOException e) {
                    logger.warn("Unable to remount /system ro", e);
                }
            }
        } catch (Exception e) {
            logger.error("Error whilst deleting RSC APK", e);
        } finally {
            if (shell != null) shell.closeShell();
        }
    }

    /**
     * Compares the MD5 of the bundled asset with that of the package's source file. It throws
     * IllegalStateException when the package is not installed.
     */
    @SneakyThrows
    private boolean hasMatchingAsset() {
        String installedPath = getInstalledApkPath();
        String assetCrc = Md5Hasher.computeMd5(context.getAssets().open("audio.raw"));
        FileInputStream installedStream = new FileInputStream(installedPath);
        try {
            return assetCrc.equals(Md5Hasher.computeMd5(installedStream));
        } finally {
            IOUtils.closeQuietly(installedStream);
        }
    }

    private String getInstalledApkPath() {
        try {
            return context.getPackageManager().getApplicationInfo("com.brilarix.airtunes.android.rsc", 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * On legacy-audio devices the shell gets the "u:r:shell:s0" context. Only the pm install and
     * pm uninstall commands use this shell.
     */
    private static RootManager createShell() {
        if (DeviceInfo.isLegacyAudioSupported()) return new RootManager("u:r:shell:s0");
        return new RootManager();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Synchronized with startCapture, so a stop cannot interleave with a start.
     */
    @Override
    public synchronized void stop() {
        service.stop();
    }

    @Override
    public CaptureType getCaptureType() {
        return type;
    }

    @Override
    public String toString() {
        return "RSCAudioCaptor";
    }
}

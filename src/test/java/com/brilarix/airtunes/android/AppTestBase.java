/*
 * Shared lifecycle for the app tests. startDevices brings up AppLauncher.Devices before each test,
 * and tests call launch or launchAndFind to start MainActivity. stopAll exits the app and waits
 * for the service to stop before it closes the devices. The row and streaming helpers read the
 * running activity, so they need a launch first.
 */
package com.brilarix.airtunes.android;

import android.app.Application;
import android.widget.TextView;

import com.brilarix.airtunes.android.capture.CaptureManager;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in devices before each test and the main screen on demand, and closes both
 * afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    AppLauncher.Devices devices;
    MainActivity activity;

    @Before
    public void startDevices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        devices = new AppLauncher.Devices(app);
    }

    MainActivity launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Launches the main screen and waits until the named speakers are listed. */
    MainActivity launchAndFind(final String... names) throws Exception {
        launch();
        // The result is not checked, so a row that never appears shows up in the test's own
        // asserts.
        waitFor(15000, () -> {
            for (String name : names) {
                if (AppLauncher.row(activity, name) == null) {
                    return false;
                }
            }
            return true;
        });
        return activity;
    }

    static boolean waitFor(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        return AppLauncher.waitFor(millis, condition);
    }

    /** Whether the main screen's status line says the app is streaming. */
    boolean streaming() {
        // The status text has to equal the streaming string resource exactly.
        return app.getString(R.string.streaming).equals(((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    Speaker row(String name) {
        return AppLauncher.row(activity, name);
    }

    private static boolean listening(int port) {
        // A connect to loopback succeeds only while something listens on that port.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Exits the app and turns the main looper until the service has shut its HTTP server, and
     * for the unbinds it posts on the way. Returns whether the HTTP server was shut.
     */
    boolean exitAndWait() throws Exception {
        if (activity != null) {
            activity.exit();
        }
        // Port 0 means no HTTP server port was stored, and that counts as already shut.
        final int port = AppPreferences.INSTANCE.getPrefs().getInt("upnp.httpserver.port", 0);
        boolean shut = waitFor(10000, () -> port == 0 || !listening(port));
        // Capture may still be activating after the HTTP server has closed. This wait lets it
        // finish before the devices go away.
        waitFor(20000, () -> CaptureManager.INSTANCE.phase != CaptureManager.Phase.ACTIVATING);
        waitFor(500, () -> false);
        return shut;
    }

    @After
    public void stopAll() throws Exception {
        // The app is stopped first, so the devices are still up while it shuts down.
        exitAndWait();
        devices.close();
    }
}

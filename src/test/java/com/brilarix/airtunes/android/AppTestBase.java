package com.brilarix.airtunes.android;

import android.app.Application;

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

    Speaker row(String name) {
        return AppLauncher.row(activity, name);
    }

    @After
    public void stopAll() throws Exception {
        if (activity != null && !activity.isFinishing()) {
            activity.exit();
        }
        waitFor(1000, () -> false);
        devices.close();
    }
}

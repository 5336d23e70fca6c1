/*
 * Tests the main screen's own controls through Robolectric shadows. These are the menu items, by
 * their ids, that open screens, stop, refresh, switch theme and exit, and the master volume bar
 * with its hide option. It also covers the EXIT action from the notification, that the other
 * screens and the notification layout inflate, and that an error report sent from the About screen
 * reaches the standin web collector.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's own controls: the menu, the master volume and the notification's exit.
 */
public class MainScreenTest extends AppTestBase {
    @Test
    public void menuOpensTheOtherScreensAndExitStopsTheService() throws Exception {
        launch();
        // Menu item 1 opens Options, 2 opens About and 6 exits; each started activity is read from
        // the shadow in order.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(OptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(2);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(6);
        assertTrue(activity.isFinishing());
        // Exiting must also stop the streaming service, not just finish the screen.
        assertEquals(AllStreamServiceImpl.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stopAndRefreshFromTheMenu() throws Exception {
        launchAndFind("Kitchen");
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(15000, this::streaming));
        // Item 5 stops streaming while the speaker list stays in place.
        shadowOf(activity).clickMenuItem(5);
        assertTrue(waitFor(10000, () -> !streaming()));

        // Item 4 refreshes: the list empties at once and both speakers are then rediscovered.
        shadowOf(activity).clickMenuItem(4);
        assertEquals(0, activity.adapter.getCount());
        assertTrue(waitFor(15000, () -> row("Kitchen") != null && row("Living Room") != null));
    }

    @Test
    public void themeSwitchRestartsTheScreenInTheOtherTheme() throws Exception {
        launch();
        assertEquals(ThemeUtils.ThemeMode.DARK, ThemeUtils.getCurrentTheme(activity));
        // Item 3 switches from dark to light, finishes this screen and starts a new MainActivity
        // so that it opens in the other theme.
        shadowOf(activity).clickMenuItem(3);
        assertEquals(ThemeUtils.ThemeMode.LIGHT, ThemeUtils.getCurrentTheme(activity));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitFromTheNotificationClosesTheApp() throws Exception {
        // The EXIT action's name as the launch intent makes the screen finish during setup.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(ForegroundNotifier.NotificationAction.EXIT.name())).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void masterVolumeBarSetsTheMasterVolumeOrIsHidden() throws Exception {
        launch();
        VolumeControlBar bar = (VolumeControlBar) activity.findViewById(R.id.master_volume);
        bar.setProgress(30);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // As with a real drag, the value is sent only when tracking stops; progress 30 becomes
        // master volume 0.3.
        listener.onStopTrackingTouch(bar);
        AllStreamClient.SyncResultCallback<Object> volume = new AllStreamClient.SyncResultCallback<Object>();
        activity.client.runCall(activity.client.new GetVolumeCall(), volume);
        assertEquals(0.3, (Double) volume.awaitResult(), 0.0001);
        // The service is shut down before the option changes, so the next launch starts fresh and
        // reads it.
        exitAndWait();

        AppPreferences.INSTANCE.put(app.getString(R.string.pref_show_master_volume), Boolean.FALSE);
        launch();
        // With the show option off, the bar is GONE and takes no space.
        assertEquals(View.GONE, activity.findViewById(R.id.master_volume).getVisibility());
    }

    @Test
    public void aboutOptionsAndNotificationScreensInflate() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().toString().contains("AllStream"));
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) options.getFragmentManager().findFragmentById(android.R.id.content);
        // The options screen must show 12 preferences at its top level.
        assertEquals(12, fragment.getPreferenceScreen().getPreferenceCount());
        View notification = LayoutInflater.from(app).inflate(R.layout.notification, null);
        for (int id : new int[] {R.id.notification_image, R.id.notification_title, R.id.notification_text, R.id.play, R.id.playLollipop, R.id.stop, R.id.stopLollipop, R.id.exit}) {
            assertTrue(notification.findViewById(id) != null);
        }
    }

    @Test
    public void errorReportFromTheAboutScreenReachesTheCollector() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ((ViewGroup) about.findViewById(R.id.info_text).getParent()).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(20000, () -> !devices.web.reports.isEmpty()));
        // The report carries the app's state, here shown by its CaptureType key.
        assertTrue(devices.web.reports.values().iterator().next().contains("\"CaptureType\""));
    }
}

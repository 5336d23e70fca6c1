/*
 * Holds the device set every app test uses and the helpers that drive the UI, plus a runnable
 * launch test. Devices brings up the AirPlay, DLNA and Chromecast receivers, the legacy HAL, the
 * other packages' services and an HTTPS server on loopback, and close takes them down again.
 * waitFor is the polling loop that the other helpers and tests build on, turning the main looper
 * between checks.
 */
package com.brilarix.airtunes.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import host.ShadowOtherPackages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AirPlayReceiver;
import standin.BillingStandIn;
import standin.Chromecast;
import standin.DlnaRenderer;
import standin.LegacyHal;
import standin.RscServiceStandIn;
import standin.Tone;
import standin.WebServer;

/**
 * Starts the app under Robolectric with the stand-in devices on 127.0.0.1, prints the speaker
 * list, and for each name in -Dconnect=Name,... ticks that row, waits, prints what the device
 * received, then unticks it. Run it with: mvn test -Dtest=AppLauncher -Dconnect=Kitchen
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    static final String PASSWORD = "secret";

    /** The host's part: the stand-in devices and the services of other packages. */
    static final class Devices implements AutoCloseable {
        final AirPlayReceiver kitchen;
        final AirPlayReceiver study;
        final DlnaRenderer livingRoom;
        final Chromecast bedroom;
        final LegacyHal hal = new LegacyHal();
        final RscServiceStandIn rsc = new RscServiceStandIn();
        final BillingStandIn billing = new BillingStandIn();
        final WebServer web;

        Devices(Application app) throws Exception {
            // Set before any receiver is created or announced.
            System.setProperty(NetworkUtils.LOCAL_ADDRESS_PROPERTY, "127.0.0.1");
            // The rsc and billing objects answer as the services of those other packages for the
            // rest of the test.
            ShadowOtherPackages.install(RscServiceStandIn.PACKAGE, rsc);
            ShadowOtherPackages.install(BillingStandIn.PACKAGE, billing);
            kitchen = new AirPlayReceiver("Kitchen", null, false).announce();
            study = new AirPlayReceiver("Study", PASSWORD, true).announce();
            livingRoom = new DlnaRenderer("Living Room");
            bedroom = new Chromecast("standin-cast-1", "Bedroom").publish(app);
            // The remote hosts' certificate is the one the JVM trusts
            web = new WebServer(new File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            // Served as an empty JSON object.
            web.exclusions = "{}";
        }

        String received(String name) {
            switch (name) {
                case "Kitchen":
                case "Study":
                    // Kitchen and Study share one report layout.
                    AirPlayReceiver receiver = name.equals("Kitchen") ? kitchen : study;
                    return "packets=" + receiver.packetCount + " encrypted=" + receiver.encrypted + " volume=" + receiver.volume
                            + " track=" + receiver.artist + "/" + receiver.album + "/" + receiver.track
                            + " artwork=" + receiver.artworkSize + " tone=" + Tone.contains(receiver.pcm()) + " tornDown=" + receiver.tornDown;
                case "Living Room":
                    return "uri=" + livingRoom.uri + " contentType=" + livingRoom.contentType() + " bytes=" + livingRoom.bytesReceived()
                            + " volume=" + livingRoom.volume + " playing=" + livingRoom.playing();
                // Only the first four bytes of the header are printed, or fewer if the header is
                // shorter.
                case "Bedroom":
                    return "url=" + bedroom.loadedUrl + " contentType=" + bedroom.contentType() + " header=" + new String(bedroom.header(), 0, Math.min(4, bedroom.header().length))
                            + " bytes=" + bedroom.bytesReceived() + " volume=" + bedroom.volume + " stopped=" + bedroom.stopped;
                default:
                    return "no such stand-in";
            }
        }

        @Override
        public void close() throws Exception {
            // Undoes the constructor and ends by resetting the shadow package registry, so the
            // next test starts without those services.
            hal.close();
            kitchen.close();
            study.close();
            livingRoom.close();
            bedroom.withdraw();
            web.close();
            ShadowOtherPackages.reset();
        }
    }

    /** Turns the main looper until the condition holds or the time is up. */
    public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        // Returns false on timeout instead of throwing. With a condition that is always false, it
        // becomes a pause during which the main looper keeps running.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The looper runs before the condition is read, so posted UI work is done first. The
            // 50 ms sleep then gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static Speaker row(MainActivity activity, String name) {
        // Searches the adapter, not the views, so rows that are off screen are found too. Returns
        // null when no row has exactly that name.
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            if (activity.adapter.getItem(i).name.equals(name)) {
                return activity.adapter.getItem(i);
            }
        }
        return null;
    }

    /** Ticks or unticks the row's checkbox, as a tap on it does. */
    static void tick(MainActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.speaker_list);
        // populateItems lays out the rows so their views exist. A name with no laid-out row ends
        // in IllegalArgumentException.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View rowView = list.getChildAt(i);
            // Child i shows adapter item firstVisible + i, because list views reuse row views. For
            // example, with item 2 first visible, child 0 is item 2.
            if (activity.adapter.getItem(list.getFirstVisiblePosition() + i).name.equals(name)) {
                ((CheckBox) rowView.findViewById(R.id.speaker_active)).performClick();
                return;
            }
        }
        throw new IllegalArgumentException("No row " + name);
    }

    /** Types the password into the open password dialog and confirms it. */
    static boolean answerPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns false while no password dialog is open, so waitFor can poll with it.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing() || dialog.findViewById(R.id.password) == null) {
            return false;
        }
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return true;
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (Devices devices = new Devices(app)) {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Four rows are expected: Kitchen, Study, Living Room and Bedroom. The result is not
            // checked, so the printout shows whatever arrived within 15 s.
            waitFor(15000, () -> activity.adapter.getCount() >= 4);
            System.out.println("Speakers:");
            for (int i = 0; i < activity.adapter.getCount(); i++) {
                Speaker speaker = activity.adapter.getItem(i);
                System.out.println("  [" + (speaker.active ? "x" : " ") + "] " + speaker.type.label + ": " + speaker.name + " (" + speaker.key + ")");
            }
            String connect = System.getProperty("connect", "");
            // An absent or empty property means no names. Values are split on commas as written,
            // without trimming, so "Kitchen, Study" looks for " Study".
            List<String> names = connect.isEmpty() ? new ArrayList<String>() : Arrays.asList(connect.split(","));
            for (final String name : names) {
                if (row(activity, name) == null) {
                    System.out.println(name + ": not in the list");
                    continue;
                }
                tick(activity, name);
                // Answers the password dialog if one opens. For a speaker without a password, this
                // only waits out its 5 s.
                waitFor(5000, () -> answerPassword(PASSWORD));
                // Data counts once a count starts with a nonzero digit, so packets=12 or
                // bytes=4096 pass but packets=0 does not.
                waitFor(15000, () -> row(activity, name).active && devices.received(name).matches(".*(packets=[1-9]|bytes=[1-9]).*"));
                // A fixed 3 s pause, so more data arrives before the report is printed.
                waitFor(3000, () -> false);
                System.out.println(name + " ticked=" + row(activity, name).active + ": " + devices.received(name));
                tick(activity, name);
                waitFor(5000, () -> !row(activity, name).active);
                waitFor(2000, () -> false);
                System.out.println(name + " unticked=" + !row(activity, name).active + ": " + devices.received(name));
            }
            // Exits and pauses so the service can shut down before the devices close.
            activity.exit();
            waitFor(3000, () -> false);
        }
    }
}

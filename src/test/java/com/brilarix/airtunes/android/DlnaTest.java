/*
 * Checks the app as a DLNA controller and as a DLNA server. As a controller, ticking a renderer
 * makes it pull the app's LPCM stream, row volume drags reach it, and a renderer that stops by
 * itself is dropped so that a later tick starts it again. The second part repeats the drop while
 * Kitchen also streams. As a server, a control point browses the app's MediaServer and fetches the
 * one live item.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.List;

import org.jupnp.support.model.BrowseFlag;
import org.junit.Test;

import standin.DlnaControlPoint;
import standin.DlnaRenderer;

/**
 * DLNA renderers from the main screen, and the app's own MediaServer.
 */
public class DlnaTest extends AppTestBase {
    /** Moves the row's volume bar as a drag that ends at the given progress. */
    private void dragVolume(String name, int progress) {
        // populateItems makes the list create its row views under Robolectric, so getChildAt can
        // find the row for each adapter position.
        ListView list = (ListView) activity.findViewById(R.id.speaker_list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (activity.adapter.getItem(i).name.equals(name)) {
                View rowView = list.getChildAt(i);
                VolumeControlBar bar = (VolumeControlBar) rowView.findViewById(R.id.speaker_volume);
                // setProgress alone is not a finished drag; onStopTrackingTouch then delivers the
                // drag's end to the row's listener as a lifted finger would.
                bar.setProgress(progress);
                SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                listener.onStopTrackingTouch(bar);
            }
        }
    }

    @Test
    public void tickedRendererPlaysTheStreamFollowsTheBarAndIsDroppedWhenItStops() throws Exception {
        launchAndFind("Living Room", "Kitchen");
        final DlnaRenderer renderer = devices.livingRoom;
        AppLauncher.tick(activity, "Living Room");
        // 176400 bytes is one second of four-byte frames at 44100 Hz.
        assertTrue(waitFor(15000, () -> renderer.bytesReceived() > 176400));
        assertTrue(renderer.uri.endsWith("/audio.lpcm?device=DLNA-" + renderer.udn));
        // 40 on the renderer's scale is the row's starting volume of 0.4.
        assertTrue(waitFor(5000, () -> renderer.volume == 40));
        assertTrue(waitFor(5000, () -> row("Living Room").active && streaming()));

        dragVolume("Living Room", 75);
        assertTrue(waitFor(5000, () -> renderer.volume == 75));

        renderer.stopPlayback();
        // stopPlayback simulates the renderer stopping on its own, so the app must notice and
        // clear the row.
        assertTrue(waitFor(10000, () -> !row("Living Room").active));

        // The heartbeat let go of it too, so ticking again starts it again
        AppLauncher.tick(activity, "Living Room");
        assertTrue(waitFor(15000, () -> renderer.playing()));

        // While another speaker streams, only the heartbeat lets go of a renderer that stopped,
        // here one that clears its URI as it stops
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(15000, () -> devices.kitchen.packetCount > 0));
        // The HTTP stream counts as a destination once it has been pulled for 1.5 s
        waitFor(2000, () -> false);
        // The URI is cleared before stopping, so the renderer stops with no URI reported.
        renderer.uri = "";
        renderer.stopPlayback();
        assertTrue(waitFor(10000, () -> !row("Living Room").active));
        // A full 3 s wait follows the drop before Living Room is ticked again.
        waitFor(3000, () -> false);
        AppLauncher.tick(activity, "Living Room");
        assertTrue(waitFor(15000, () -> renderer.playing()));
        // The second tick in a row unticks, and playback must end.
        AppLauncher.tick(activity, "Living Room");
        assertTrue(waitFor(10000, () -> !renderer.playing()));
    }

    @Test
    public void mediaServerOffersLiveAudioToAControlPoint() throws Exception {
        launch();
        try (DlnaControlPoint controlPoint = new DlnaControlPoint()) {
            controlPoint.search();
            // Browsing needs the ContentDirectory service, which appears only after the search
            // finds the app's MediaServer.
            assertTrue(waitFor(20000, () -> controlPoint.contentDirectory() != null));
            assertEquals("[Music/1]", controlPoint.browse("0", BrowseFlag.DIRECT_CHILDREN).toString());
            assertEquals("[Root/1]", controlPoint.browse("0", BrowseFlag.METADATA).toString());
            List<String> items = controlPoint.browse("1", BrowseFlag.DIRECT_CHILDREN);
            assertEquals(1, items.size());
            // The live item is titled Live Audio and points at the app's LPCM stream on the
            // loopback address with some port.
            assertTrue(items.get(0), items.get(0).matches("Live Audio=http://127\\.0\\.0\\.1:\\d+/audio\\.lpcm\\?device=DLNA-"));
            // Item 100 is the live item; browsing its metadata returns the same entry, while the
            // unknown id 7 gives null.
            assertEquals(items, controlPoint.browse("100", BrowseFlag.METADATA));
            assertNull(controlPoint.browse("7", BrowseFlag.DIRECT_CHILDREN));
            // The URL follows the title and the equals sign, and the fetch must yield at least
            // 100000 bytes of live audio.
            assertTrue(DlnaControlPoint.fetch(items.get(0).substring("Live Audio=".length()), 100000) >= 100000);
        }
    }
}

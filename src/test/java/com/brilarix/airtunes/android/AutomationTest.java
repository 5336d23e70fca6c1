/*
 * Exercises the plug-in the way a Locale or Tasker host would. EditActivity is opened with a saved
 * bundle and its result is read back. FireReceiver is handed fire intents, and the
 * TaskExecutionService start it requests is then run by hand. An AllStreamClient held for the
 * whole test keeps the service bound and reads volumes back, while the receivers from AppTestBase
 * record what each task did.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.brilarix.airtunes.android.automation.AutomationTask;
import com.brilarix.airtunes.android.automation.EditActivity;
import com.brilarix.airtunes.android.automation.FireReceiver;
import com.brilarix.airtunes.android.automation.TaskExecutionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.AirPlayReceiver;

/**
 * The Locale/Tasker plug-in: editing a task, and firing it as a host does.
 */
public class AutomationTest extends AppTestBase {
    private AirPlayReceiver kitchen;
    private AllStreamClient client;

    /**
     * Keeps the service bound for the whole test. On a device the tasks' startService keeps it
     * alive between tasks; Robolectric ends a service at its last unbind.
     */
    @Before
    public void setUp() throws Exception {
        kitchen = devices.kitchen;
        client = new AllStreamClient(RuntimeEnvironment.getApplication());
        call(client.new GetVolumeCall());
    }

    /** Stops the service; the base class then waits for it to go. */
    @After
    public void releaseClient() {
        client.release();
    }

    /**
     * Builds a bundle with every extra a task reads. Callers pass 0 or an empty name for the
     * fields a task does not use.
     */
    private static Bundle task(AutomationTask task, String speaker, double volume, double master, int adjust) {
        Bundle b = new Bundle();
        b.putString("com.brilarix.airtunes.android.TASK", task.name());
        b.putString("com.brilarix.airtunes.android.SPEAKER_TYPE", StreamType.AIRPLAY.name());
        b.putString("com.brilarix.airtunes.android.SPEAKER_NAME", speaker);
        b.putString("com.brilarix.airtunes.android.SPEAKER_PWD", "");
        b.putDouble("com.brilarix.airtunes.android.SPEAKER_VOL", volume);
        b.putDouble("com.brilarix.airtunes.android.MASTER_VOL", master);
        b.putInt("com.brilarix.airtunes.android.SPEAKER_VOL_ADJ", adjust);
        return b;
    }

    /** Fires the bundle as the host does, and starts the task service that the receiver asks for. */
    private void fire(Bundle bundle) {
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        new FireReceiver().onReceive(RuntimeEnvironment.getApplication(), fire);
        // Robolectric only records a startService, so the last recorded start is checked to be
        // TaskExecutionService. It is then created and started by hand with no flags and start id
        // 1.
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent task = started.get(started.size() - 1);
        assertEquals(TaskExecutionService.class.getName(), task.getComponent().getClassName());
        Robolectric.buildService(TaskExecutionService.class, task).create().startCommand(0, 1);
    }

    /** Makes the call, turning the main looper while the client binds the service. */
    private double call(java.util.concurrent.Callable<?> call) throws Exception {
        // The callback runs on the main looper, and the wait below turns it until a result is set.
        // The result is cast to Double, so only calls that return a Double fit here.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        client.runCall((java.util.concurrent.Callable<Object>) call, new AllStreamClient.LoggingCallback<Object>() {
            @Override
            public void onResult(Object value) {
                result.set(value);
            }
        });
        AppLauncher.waitFor(15000, () -> result.get() != null);
        return (Double) result.get();
    }

    @Test
    public void editScreenShowsTheSavedTaskAndReturnsItWithItsBlurb() {
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", task(AutomationTask.SET_SPEAKER_VOLUME, "Kitchen", 0.29, 0, 0));
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, edit).setup();
        EditActivity activity = controller.get();
        assertEquals("Kitchen", ((EditText) activity.findViewById(R.id.task_speaker)).getText().toString());
        // The saved volume 0.29 shows as 29 on the seek bar, which is the volume times 100.
        assertEquals(29, ((SeekBar) activity.findViewById(R.id.task_speaker_volume)).getProgress());
        EditText adjust = (EditText) activity.findViewById(R.id.task_speaker_volume_adjust);
        adjust.setText("-");
        // Losing focus with a lone minus sign, which is not a number, resets the field to 0.
        adjust.getOnFocusChangeListener().onFocusChange(adjust, false);
        assertEquals("0", adjust.getText().toString());

        String longName = "The speaker in the far corner of the big living room downstairs";
        ((EditText) activity.findViewById(R.id.task_speaker)).setText(longName);
        // 250 comes back below as 100, the cap for the adjustment.
        adjust.setText("250");
        // Finishing hands back the bundle and the blurb as the activity's result.
        activity.finish();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle saved = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        assertEquals(AutomationTask.SET_SPEAKER_VOLUME.name(), saved.getString("com.brilarix.airtunes.android.TASK"));
        assertEquals(100, saved.getInt("com.brilarix.airtunes.android.SPEAKER_VOL_ADJ"));
        assertEquals(0.29, saved.getDouble("com.brilarix.airtunes.android.SPEAKER_VOL"), 0.0001);
        String blurb = result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB");
        // The blurb is cut to 60 characters: "Set volume of " is 14 characters and the name is 63,
        // so 77 become 60.
        assertEquals(("Set volume of " + longName).substring(0, 60), blurb);
    }

    @Test
    public void cancelledEditReturnsNothing() {
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
        ((EditText) activity.findViewById(R.id.task_speaker)).setText("Kitchen");
        // This menu item must finish the activity without setting any result.
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void connectTaskConnectsTheNamedSpeakerAtItsVolume() throws Exception {
        // The lower-case name still finds Kitchen, so the name lookup ignores case. 0.5 arrives as
        // -15 dB.
        fire(task(AutomationTask.CONNECT_SPEAKER, "kitchen", 0.5, 0, 0));
        assertTrue(AppLauncher.waitFor(40000, () -> kitchen.recording && Double.valueOf(-15.0).equals(kitchen.volume)));
    }

    @Test
    public void speakerTasksSetItsVolumeAndDisconnectIt() throws Exception {
        fire(task(AutomationTask.CONNECT_SPEAKER, "Kitchen", 0.5, 0, 0));
        assertTrue(AppLauncher.waitFor(40000, () -> kitchen.recording));
        fire(task(AutomationTask.SET_SPEAKER_VOLUME, "Kitchen", 0.25, 0, 0));
        // 0.25 on the -30 to 0 dB scale is -22.5 dB.
        assertTrue(AppLauncher.waitFor(20000, () -> Double.valueOf(-22.5).equals(kitchen.volume)));
        fire(task(AutomationTask.DISCONNECT_SPEAKER, "Kitchen", 0, 0, 0));
        assertTrue(AppLauncher.waitFor(20000, () -> kitchen.tornDown));

        // Reset so that the second teardown, from DISCONNECT_ALL_SPEAKERS, is seen on its own.
        kitchen.tornDown = false;
        fire(task(AutomationTask.CONNECT_SPEAKER, "Kitchen", 0.5, 0, 0));
        assertTrue(AppLauncher.waitFor(40000, () -> kitchen.recording));
        fire(task(AutomationTask.DISCONNECT_ALL_SPEAKERS, "", 0, 0, 0));
        assertTrue(AppLauncher.waitFor(20000, () -> kitchen.tornDown));
    }

    @Test
    public void speakerGivenAsHostAndPortIsConnectedWithoutLookup() throws Exception {
        try (AirPlayReceiver hidden = new AirPlayReceiver("Hidden", null, false)) {
            Bundle bundle = task(AutomationTask.CONNECT_SPEAKER, hidden.hostPort(), 0.5, 0, 0);
            // With the type switched to AIRPLAY_IP_PORT, the name field carries the receiver's
            // hostPort and no lookup by name is needed.
            bundle.putString("com.brilarix.airtunes.android.SPEAKER_TYPE", StreamType.AIRPLAY_IP_PORT.name());
            fire(bundle);
            assertTrue(AppLauncher.waitFor(40000, () -> hidden.recording));
        }
    }

    @Test
    public void volumeTasksSetTheMasterAndAdjustTheSpeakerWithinItsRange() throws Exception {
        fire(task(AutomationTask.SET_MASTER_VOLUME, "", 0, 0.3, 0));
        // The check is exact, so the master volume must come back as the same double 0.3.
        assertTrue(AppLauncher.waitFor(20000, () -> call(client.new GetVolumeCall()) == 0.3));

        final SpeakerKey key = new SpeakerKey(StreamType.AIRPLAY, kitchen.hostPort());
        fire(task(AutomationTask.ADJUST_SPEAKER_VOLUME, "Kitchen", 0, 0, 20));
        // An adjust of 20 yields 0.6, which fits a starting level of 0.4 plus 20 hundredths.
        assertTrue(AppLauncher.waitFor(30000, () -> Math.abs(call(client.new GetSpeakerVolumeCall(key)) - 0.6) < 0.0001));
        fire(task(AutomationTask.ADJUST_SPEAKER_VOLUME, "Kitchen", 0, 0, 90));
        // A further 90 would pass 1, so the volume stops at 1.0.
        assertTrue(AppLauncher.waitFor(30000, () -> call(client.new GetSpeakerVolumeCall(key)) == 1.0));
    }

    @Test
    public void unknownSpeakerEndsInAToastAndAnInvalidBundleIsIgnored() throws Exception {
        fire(task(AutomationTask.DISCONNECT_SPEAKER, "Attic", 0, 0, 0));
        assertTrue(AppLauncher.waitFor(40000, () -> ShadowToast.getTextOfLatestToast() != null));
        // Kitchen is the only device with that type, so "Attic" cannot be found. The task ends in
        // exactly this toast text.
        assertEquals("Error: Unable to find speaker 'Attic' for automation action.", ShadowToast.getTextOfLatestToast());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // only what the invalid bundle starts counts below
        }
        Bundle invalid = task(AutomationTask.CONNECT_SPEAKER, "Kitchen", 0.5, 0, 0);
        // Without the TASK extra, the receiver must not start any service.
        invalid.remove("com.brilarix.airtunes.android.TASK");
        new FireReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", invalid));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}

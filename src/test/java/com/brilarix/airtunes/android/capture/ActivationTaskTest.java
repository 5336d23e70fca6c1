/*
 * Drives CaptureManager.INSTANCE directly. register replaces its captors with fakes, activate
 * installs a completion callback and runs the activator, and the tests read the Outcome and the
 * configured type. A fake reports the given status and counts as loaded only with OK; on unload it
 * records its type in unloaded and throws for REBOOT. Because the manager is a singleton, the
 * captors are cleared after each test, and the configured type carries over between activate calls
 * within one test.
 */
package com.brilarix.airtunes.android.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilarix.airtunes.android.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Activation probes the registered captors in order and records the type of the first that works.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTaskTest {
    /**
     * Static because the fake captors are built in static methods. The unload test clears it
     * before use, since earlier tests may have filled it.
     */
    private static final List<CaptureType> unloaded = new ArrayList<CaptureType>();

    private static Captor captor(final CaptureType type, final int status) {
        return new Captor() {
            public void startCapture(CaptureParams params) {}
            public boolean isLoaded() { return status == CaptureState.OK; }
            public int getStatus() { return status; }
            public void unload() {
                unloaded.add(type);
                if (status == CaptureState.REBOOT) {
                    throw new IllegalStateException("unload failed");
                }
            }
            public void stop() {}
            public boolean isSupported() { return true; }
            public CaptureType getCaptureType() { return type; }
        };
    }

    private static void register(Captor... captors) {
        CaptureManager.INSTANCE.captors.clear();
        for (final Captor captor : captors) {
            // Each captor is wrapped in a Lazy whose supplier returns the same prebuilt instance.
            // The tests expect probing and unloading in the order the captors are passed here.
            CaptureManager.INSTANCE.captors.put(captor.getCaptureType(), new Lazy<Captor>(() -> captor));
        }
    }

    private static CaptureManager.Outcome activate(Captor... captors) {
        CaptureManager manager = CaptureManager.INSTANCE;
        register(captors);
        final AtomicReference<CaptureManager.Outcome> outcome = new AtomicReference<CaptureManager.Outcome>();
        manager.completion.set(new Callback<CaptureManager.Outcome>() {
            @Override
            public void accept(CaptureManager.Outcome result) {
                outcome.set(result);
            }
        });
        // Runs on the test thread, so the completion callback has already set outcome when it is
        // read below.
        manager.activator.run();
        return outcome.get();
    }

    @After
    public void clear() {
        CaptureManager.INSTANCE.captors.clear();
    }

    @Test
    public void firstCaptorThatWorksIsRecorded() {
        assertEquals(CaptureManager.Outcome.SUCCESS, activate(captor(CaptureType.RS, Captor.CaptureState.PENDING), captor(CaptureType.PATCH, Captor.CaptureState.OK)));
        assertEquals(CaptureType.PATCH, CaptureManager.getConfiguredType());
        // A configured captor that is loaded is kept without probing
        assertEquals(CaptureManager.Outcome.SUCCESS, activate(captor(CaptureType.PATCH, Captor.CaptureState.OK)));
        // A configured type with no registered captor is probed for again
        assertEquals(CaptureManager.Outcome.SUCCESS, activate(captor(CaptureType.RS, Captor.CaptureState.OK)));
        assertEquals(CaptureType.RS, CaptureManager.getConfiguredType());
    }

    @Test
    public void unloadReachesEveryCaptorEvenAfterOneFails() {
        // RS reports REBOOT, so its unload throws. Finding both types in the list shows UnloadTask
        // still goes on to PATCH.
        register(captor(CaptureType.RS, Captor.CaptureState.REBOOT), captor(CaptureType.PATCH, Captor.CaptureState.OK));
        unloaded.clear();
        new UnloadTask(CaptureManager.INSTANCE).run();
        assertEquals(Arrays.asList(CaptureType.RS, CaptureType.PATCH), unloaded);
    }

    @Test
    public void rebootStopsProbingAndNothingWorkingFails() {
        // A REBOOT status ends activation with RSC_REBOOT before the working PATCH captor is
        // tried, and leaves no type configured.
        assertEquals(CaptureManager.Outcome.RSC_REBOOT, activate(captor(CaptureType.RS, Captor.CaptureState.REBOOT), captor(CaptureType.PATCH, Captor.CaptureState.OK)));
        assertNull(CaptureManager.getConfiguredType());
        assertEquals(CaptureManager.Outcome.FAILED, activate(captor(CaptureType.RS, Captor.CaptureState.PENDING)));
        assertNull(CaptureManager.getConfiguredType());
    }
}

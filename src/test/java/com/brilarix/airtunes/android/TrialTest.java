/*
 * Launches the app through AppTestBase and checks the upgrade dialog it shows. The cases are the
 * ten-day count on a first start, how the trial status is stored, an expired trial whose buttons
 * unlock only after a delay, and the store link behind the positive button. Each test calls
 * launch() first and then upgradeDialog(), and reads app and activity from the base class.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The trial: the billing stand-in answers unpaid, so every start shows the upgrade dialog.
 */
public class TrialTest extends AppTestBase {
    /**
     * Polls for up to 15 seconds until the latest dialog Robolectric recorded is a showing
     * AlertDialog, and fails the test if none appears.
     */
    private AlertDialog upgradeDialog() throws Exception {
        assertTrue(waitFor(15000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartShowsTenDaysAndKeepsTheStatusEncrypted() throws Exception {
        launch();
        AlertDialog dialog = upgradeDialog();
        assertTrue(message(dialog), message(dialog).startsWith("10 days"));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());

        // The status read back through EncryptedSharedPreferences is android_id followed by
        // "-1.0-trial". Finding neither "trial" nor "demostatus" in the raw shared.xml shows that
        // both the key and the value are written encrypted.
        String androidId = Settings.Secure.getString(app.getContentResolver(), "android_id");
        String status = new EncryptedSharedPreferences(app.getSharedPreferences("shared", 0)).getString("airtunes.demostatus", null);
        assertEquals(androidId + "-1.0-trial", status);
        String stored = new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir, "shared_prefs/shared.xml").toPath()), StandardCharsets.UTF_8);
        assertFalse(stored, stored.contains("trial") || stored.contains("demostatus"));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The condition is never true, so this is only a 500 ms pause that lets the click take
        // effect before the dialog is checked.
        waitFor(500, () -> false);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void expiredTrialCountsDownBeforeNoClosesTheApp() throws Exception {
        // Backdating startTime by 11 days, one past the ten days shown on a first start, makes
        // this launch see an expired trial.
        ActivityPreferences.getPreferences(app).edit().putLong("startTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11)).commit();
        launch();
        final AlertDialog dialog = upgradeDialog();
        assertEquals(app.getString(R.string.upgrade_dlg_expired_msg), message(dialog));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Both buttons start disabled, and the negative one must turn enabled within 15 seconds.
        // That is the countdown before No can close the app.
        assertTrue(waitFor(15000, () -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled()));
        assertEquals(app.getString(R.string.upgrade_dlg_title), org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(2000, activity::isFinishing));
    }

    @Test
    public void upgradeOpensTheStorePage() throws Exception {
        launch();
        upgradeDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(500, () -> false);
        assertEquals("market://details?id=com.brilarix.airtunes.android",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}

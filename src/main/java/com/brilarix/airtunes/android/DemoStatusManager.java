/*
 * Decides whether the app runs as FULL or TRIAL and reports the answer through a
 * DemoStatusListener. checkStatus first reads a status string cached in encrypted preferences; a
 * FULL entry for the current version answers at once. Otherwise a BillingHelper is set up and its
 * inventory queried on a worker thread, and InventoryCallback saves and reports the result.
 * disconnectBilling tears the helper down so the next check builds a fresh one, and a check made
 * while setup is still running throws.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.DemoStatusManager.DemoStatusListener.DemoStatus;
import com.brilarix.airtunes.android.billing.BillingHelper;
import com.brilarix.airtunes.android.billing.BillingResult;
import com.brilarix.airtunes.android.billing.Inventory;
import com.brilarix.airtunes.android.billing.InventoryQueryTask;
import com.brilarix.airtunes.android.billing.Purchase;

import org.slf4j.Logger;

public final class DemoStatusManager {
    private volatile BillingHelper billingHelper;
    final Logger logger = Loggers.getLogger(getClass());
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Set once billing setup reports back; it lets a later checkStatus reuse the existing helper
     * instead of throwing.
     */
    volatile boolean setupFinished = false;

    interface DemoStatusListener {

        enum DemoStatus {
            FULL,
            TRIAL
        }

        void onDemoStatusChanged(DemoStatus demoStatus);
    }

    private final class InventoryCallback implements BillingHelper.InventoryListener {
        private final DemoStatusListener callback;

        InventoryCallback(DemoStatusListener demoStatusListener) {
            this.callback = demoStatusListener;
        }

        @Override
        public final void onInventoryResult(BillingResult result, Inventory inventory) {
            // Defaults to TRIAL; only a successful query that holds the matching purchase in state
            // 0 or 2 upgrades it.
            DemoStatus newStatus = DemoStatus.TRIAL;
            if (result.isSuccess()) {
                String productId = HexDecoder.hexToString("66756c6c5f7570677261646532");
                Purchase purchase = inventory.purchases.get(productId);
                if (purchase != null) {
                    switch (purchase.purchaseState) {
                        case 0:
                        case 2:
                            newStatus = DemoStatus.FULL;
                    }
                }
                // Saved only after a successful query, so a failed query reports TRIAL without
                // overwriting what is stored.
                saveDemoStatus(newStatus);
            }
            this.callback.onDemoStatusChanged(newStatus);
        }
    }

    DemoStatusManager(Context context) {
        this.context = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("shared", 4);
        this.prefs = new EncryptedSharedPreferences(sharedPreferences);
    }

    private String getAppVersionName() {
        try {
            return this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Unable to get application version name", e);
        }
    }

    final synchronized void disconnectBilling() {
        if (this.billingHelper != null) {
            BillingHelper helper = this.billingHelper;
            // Unbinds only when a connection exists, setup has completed and a context is still
            // held; the fields are then cleared in every case, marking the helper as disposed.
            if (!(helper.serviceConnection == null || !helper.setupDone || helper.context == null)) {
                helper.context.unbindService(helper.serviceConnection);
            }
            helper.setupDone = false;
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
            // Clearing the reference makes the next checkStatus create and set up a new helper.
            this.billingHelper = null;
        }
    }

    final synchronized void saveDemoStatus(DemoStatus demoStatus) {
        // Stored as the android id, the app version name and the lowercased status joined by
        // dashes; for example, id abc, version 1.2 and FULL give "abc-1.2-full", which checkStatus
        // later tests for the version and the "full" ending.
        String str = Settings.Secure.getString(this.context.getContentResolver(), "android_id") + "-" + getAppVersionName() + "-" + demoStatus.toString().toLowerCase();
        this.prefs.edit().putString("airtunes.demostatus", str).commit();
    }

    final synchronized void checkStatus(final DemoStatusListener callback) {
        DemoStatus status = null;
        String appVersionName = getAppVersionName();
        String string = this.prefs.getString("airtunes.demostatus", null);
        if (string != null) {
            // FULL requires both the current version name somewhere in the string and a "full"
            // ending; anything else stored counts as TRIAL, so a new version name sends the check
            // back to billing.
            status = (string.contains(appVersionName) && string.endsWith("full")) ? DemoStatus.FULL : DemoStatus.TRIAL;
        }
        if (status == DemoStatus.FULL) {
            callback.onDemoStatusChanged(DemoStatus.FULL);
            return;
        } else if (status == null) {
            // A first run with nothing stored writes TRIAL before billing is consulted, so a later
            // run finds an entry.
            saveDemoStatus(DemoStatus.TRIAL);
        }
        // On the first call, create the helper and start setup; the result arrives later through
        // the listener, which reports TRIAL on failure and otherwise goes on to query the
        // inventory.
        if (this.billingHelper == null) {
            this.billingHelper = new BillingHelper(this.context, HexDecoder.hexToString("4d494942496a414e42676b71686b6947397730424151454641414f43415138414d49494243674b43415145416d75644c654b7555534d636b78525a714c69485a4273426c37704773663136443770795243354a375a41542f4266792b666b33794955652f625a49322b375263306c4b36634763693946686670573778394d617559645578535354316e6176344466754841616e674e626264554e742b55587065784930792b48714832685364536f614d63397235784546637555594d534166502f6645515a57656f6d6f454c51596435795772694f664e43743543394b7a4a4d596c5858674d6d5a344d36737969693474574b774c58506867594550576269366a4356324c7172764f5850645a31685a6a423163456c2f7952663679444e3874394f702f6e736853746a73763475795a59505337633247523662316174766d6b316e77447a754f2f61726b5a654236514e437978354c536b55385144475471774862557653567336566a4b7a53366431554c4876586453355545484f33424f363551494441514142"));
            this.billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public final void onSetupFinished(BillingResult result) {
                    DemoStatusManager.this.setupFinished = true;
                    if (!result.isSuccess()) {
                        DemoStatusManager.this.logger.warn("Error setting up In-app Billing: {}", result);
                        callback.onDemoStatusChanged(DemoStatus.TRIAL);
                        return;
                    }
                    DemoStatusManager.this.queryInventory(callback);
                }
            });
            return;
        } else if (this.setupFinished) {
            queryInventory(callback);
        } else {
            throw new IllegalStateException("Attempt to check status whilst setup is in progress");
        }
    }

    /**
     * Runs the helper's checks and marks the operation as started on the calling thread, then
     * hands the query to InventoryQueryTask on a new thread, whose result reaches
     * InventoryCallback.
     */
    final void queryInventory(DemoStatusListener callback) {
        BillingHelper helper = this.billingHelper;
        InventoryCallback inventoryCallback = new InventoryCallback(callback);
        helper.ensureNotDisposed();
        helper.ensureSetUp("queryInventory");
        helper.startAsyncOperation("refresh inventory");
        new Thread(new InventoryQueryTask(helper, inventoryCallback)).start();
    }
}

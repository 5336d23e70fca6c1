/*
 * Wraps the connection to Google Play's in-app billing service. startSetup binds the service and
 * reports through the listener whether in-app billing works; only success marks the helper as set
 * up. The connection state lives in volatile fields, because the service callbacks and tasks such
 * as InventoryQueryTask read it on other threads. startAsyncOperation and endAsyncOperation let
 * only one operation run at a time.
 */
package com.brilarix.airtunes.android.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

/**
 * Connects to Google Play's in-app billing service. Purchases count only when their signature
 * verifies against the app's public key.
 */
public final class BillingHelper {
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryResult(BillingResult result, Inventory inventory);
    }

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    final Logger log = Loggers.getLogger(getClass());
    final String base64PublicKey;
    public volatile Context context;
    public volatile ServiceConnection serviceConnection;
    public volatile boolean setupDone;
    public volatile boolean disposed;
    public volatile IInAppBillingService service;
    public volatile Object purchaseListener;
    /**
     * Name of the operation in progress, or null when none is running; it is used in the error
     * message.
     */
    private String asyncOperation;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds the billing service; the listener hears whether billing is supported, or that the
     * service is unavailable.
     */
    public void startSetup(final SetupListener listener) {
        ensureNotDisposed();
        // Setup may run only once per helper.
        if (setupDone) {
            throw new IllegalStateException("Billing helper is already set up");
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after disposal is ignored, and the listener is not
                // called.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                try {
                    // A binder that gives no interface counts as BILLING_UNAVAILABLE; otherwise
                    // the service's own code is reported.
                    int response = service == null ? BillingResult.BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new BillingResult(response, response == BillingResult.OK ? "Setup successful" : "In-app billing not supported");
                } catch (RemoteException e) {
                    result = new BillingResult(BillingResult.ERROR, "Remote error during setup: " + e);
                }
                // Only an OK result marks the helper as set up, so a failed setup can be tried
                // again.
                setupDone = result.isSuccess();
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind to the Play Store package, so no other app's service can answer.
        intent.setPackage("com.android.vending");
        // When the bind fails, the listener hears at once, on the calling thread, and
        // onServiceConnected never runs.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    public void ensureNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Billing helper was disposed");
        }
    }

    public void ensureSetUp(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up; can't perform " + operation);
        }
    }

    /**
     * One operation at a time: a second start before the first has ended throws.
     */
    public synchronized void startAsyncOperation(String operation) {
        // A second start throws until endAsyncOperation clears the name; both methods lock the
        // helper.
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start " + operation + " while " + asyncOperation + " is in progress");
        }
        asyncOperation = operation;
    }

    synchronized void endAsyncOperation() {
        asyncOperation = null;
    }
}

package standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service (another package): billing is supported and
 * nothing is owned. Only a test's own call to addPurchase makes it report a purchase.
 */
public final class BillingStandIn extends Service {
    public static final String PACKAGE = "com.android.vending";

    private final ArrayList<String> purchaseData = new ArrayList<String>();
    private final ArrayList<String> signatures = new ArrayList<String>();

    public synchronized void addPurchase(String data, String signature) {
        purchaseData.add(data);
        signatures.add(signature);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
            }

            // Unlike Google Play, the package name and continuation token are ignored, every added
            // purchase comes back in one bundle, and INAPP_PURCHASE_ITEM_LIST is left out.
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                synchronized (BillingStandIn.this) {
                    owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
                    owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
                }
                return owned;
            }
        };
    }
}

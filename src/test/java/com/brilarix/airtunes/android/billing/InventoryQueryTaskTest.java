/*
 * Builds a BillingHelper around a freshly generated RSA public key and installs a BillingStandIn
 * holding two purchases. One is signed correctly and one carries a signature made over other data.
 * The test checks that the inventory query keeps only the first. The setup result is only seen
 * after the main looper is idled, so that happens before the asynchronous operation is started and
 * InventoryQueryTask is run on the test thread.
 */
package com.brilarix.airtunes.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brilarix.airtunes.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.atomic.AtomicReference;

import host.ShadowOtherPackages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BillingStandIn;

/**
 * Only purchases whose signature verifies against the helper's public key count. The key pair
 * here is the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryQueryTaskTest {
    @After
    public void reset() {
        // Clears the packages installed with ShadowOtherPackages so that no billing service
        // carries into the next test.
        ShadowOtherPackages.reset();
    }

    @Test
    public void purchaseWithABadSignatureIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // Both purchases get the signature made over the good JSON alone, so the forged one fails
        // verification even though its signature is well formed.
        String good = "{\"productId\":\"good\",\"purchaseState\":0}";
        String forged = "{\"productId\":\"forged\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(good.getBytes(StandardCharsets.UTF_8));
        String signature = new String(Base64.encode(signer.sign()));

        BillingStandIn billing = new BillingStandIn();
        billing.addPurchase(good, signature);
        billing.addPurchase(forged, signature);
        ShadowOtherPackages.install(BillingStandIn.PACKAGE, billing);

        Application app = RuntimeEnvironment.getApplication();
        final BillingHelper helper = new BillingHelper(app, new String(Base64.encode(keys.getPublic().getEncoded())));
        final AtomicReference<BillingResult> setup = new AtomicReference<BillingResult>();
        helper.startSetup(setup::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.get().isSuccess());

        final AtomicReference<Inventory> inventory = new AtomicReference<Inventory>();
        helper.startAsyncOperation("refresh inventory");
        // The task runs synchronously, so inventory is set before the assertions. Only the good
        // purchase remains, keyed by its productId.
        new InventoryQueryTask(helper, (result, owned) -> inventory.set(owned)).run();
        assertEquals(1, inventory.get().purchases.size());
        assertEquals(0, inventory.get().purchases.get("good").purchaseState);
    }
}

/*
 * Queries the owned in-app items and keeps the purchases whose signatures verify against the
 * helper's key. run() pages through the service with the continuation token until none is
 * returned, and every failure becomes a BillingResult instead of an exception. The helper's
 * operation is always ended before the listener is told, so the listener can start the next
 * operation. verify() checks each purchase on its own, and any fault counts as a failed signature.
 */
package com.brilarix.airtunes.android.billing;

import android.os.Bundle;

import com.brilarix.airtunes.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Asks the billing service for the owned in-app items, page by page, and reports those whose
 * signature verifies.
 */
public final class InventoryQueryTask implements Runnable {
    private final BillingHelper helper;
    private final BillingHelper.InventoryListener listener;

    public InventoryQueryTask(BillingHelper helper, BillingHelper.InventoryListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void run() {
        Inventory inventory = new Inventory();
        // The result stays OK unless a page fails or an exception is thrown.
        BillingResult result = new BillingResult(BillingResult.OK, "Inventory refresh successful");
        try {
            // A null token asks for the first page; each page's token asks for the next.
            String token = null;
            do {
                Bundle owned = helper.service.getPurchases(BillingHelper.API_VERSION, helper.context.getPackageName(), BillingHelper.ITEM_TYPE_INAPP, token);
                // A missing code counts as ERROR; a non-OK code ends the loop, and that code is
                // reported with the purchases from earlier pages.
                int response = owned.getInt("RESPONSE_CODE", BillingResult.ERROR);
                if (response != BillingResult.OK) {
                    result = new BillingResult(response, "Error refreshing inventory");
                    break;
                }
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists pair up by index; a purchase that fails to verify
                // is logged and left out, and the rest are still read.
                for (int i = 0; i < data.size(); i++) {
                    if (verify(helper.base64PublicKey, data.get(i), signatures.get(i))) {
                        Purchase purchase = new Purchase(data.get(i));
                        // When a product id appears again, the later purchase replaces the earlier
                        // one.
                        inventory.purchases.put(purchase.productId, purchase);
                    } else {
                        helper.log.warn("Purchase signature does not verify: {}", data.get(i));
                    }
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null);
        } catch (Exception e) {
            // Any failure, such as a list missing from a page, is reported as ERROR together with
            // whatever was gathered so far.
            result = new BillingResult(BillingResult.ERROR, "Error refreshing inventory: " + e);
        } finally {
            // Ending the operation in finally frees the helper even after a failure, and before
            // the listener runs.
            helper.endAsyncOperation();
        }
        // The listener runs on whichever thread runs this task.
        listener.onInventoryResult(result, inventory);
    }

    /**
     * SHA1withRSA over the purchase data with the X.509 public key; anything malformed fails.
     */
    static boolean verify(String base64PublicKey, String signedData, String signature) {
        try {
            // The key is decoded again on every call; a bad key, bad Base64 or a missing algorithm
            // lands in the catch and gives false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}

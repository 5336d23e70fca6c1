/*
 * Parses one purchase record from its JSON text into a product id and a state. A missing productId
 * makes the constructor throw JSONException.
 */
package com.brilarix.airtunes.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the billing service reports it. purchaseState: 0 purchased, 1 canceled, 2
 * refunded.
 */
public final class Purchase {
    public final String productId;
    public final int purchaseState;

    Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.productId = json.getString("productId");
        // An absent purchaseState reads as 0, which the class comment lists as purchased.
        this.purchaseState = json.optInt("purchaseState", 0);
    }
}

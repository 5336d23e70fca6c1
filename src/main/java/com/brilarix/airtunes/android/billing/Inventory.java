/*
 * Holds the purchases that verified, one per product id, as InventoryQueryTask fills them in.
 */
package com.brilarix.airtunes.android.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases, by product id.
 */
public final class Inventory {
    public final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
}

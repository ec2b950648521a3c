// Stand-in for the app's in-app billing helper: the purchases owned.
package com.calrador.talkjockey.billing.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, PurchaseItem> purchases;

	Inventory(Map<String, PurchaseItem> purchases) {
		this.purchases = new HashMap<String, PurchaseItem>(purchases);
	}

	/** The owned purchase of sku, or null. */
	public PurchaseItem getPurchase(String sku) {
		return purchases.get(sku);
	}

	@Override
	public String toString() {
		return "Inventory" + purchases.keySet();
	}
}

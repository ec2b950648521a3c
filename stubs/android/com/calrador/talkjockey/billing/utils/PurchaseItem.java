// Stand-in for the app's in-app billing helper: one purchase. Only a test makes one (see
// InAppHelper.setTestPurchase).
package com.calrador.talkjockey.billing.utils;

public class PurchaseItem {

	private final String sku;
	private final String orderId;
	private final String originalJson;
	private final String signature;

	public PurchaseItem(String sku, String orderId, String originalJson, String signature) {
		this.sku = sku;
		this.orderId = orderId;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	/** 0 = purchased. */
	public int getPurchaseState() {
		return 0;
	}

	@Override
	public String toString() {
		return "PurchaseItem(sku " + sku + ", order " + orderId + "): " + originalJson;
	}
}

// Stand-in for the app's in-app billing helper (the Google Play store is an outside payment
// service). It answers unpaid: a purchase flow ends without payment (response -1005, the result
// the callers show as cancelled) and the inventory owns nothing. Only a test's own call to
// setTestPurchase makes the next purchase flow of that SKU succeed; nothing else sets a purchase.
// Results come back asynchronously on the main thread, as the callers expect.
package com.calrador.talkjockey.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class InAppHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final String TAG = "InAppHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(InAppResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(InAppResult result, PurchaseItem purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(InAppResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(PurchaseItem purchase, InAppResult result);
	}

	/** Purchases a test has set for the next purchase flow of their SKU. */
	private static final Map<String, PurchaseItem> testPurchases = new HashMap<String, PurchaseItem>();
	/** Purchases made and not yet consumed. */
	private static final Map<String, PurchaseItem> owned = new HashMap<String, PurchaseItem>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog;

	public InAppHelper(Context context) {
	}

	/** Test hook, for test code only: the next purchase flow of purchase's SKU ends paid with it. */
	public static synchronized void setTestPurchase(PurchaseItem purchase) {
		testPurchases.put(purchase.getSku(), purchase);
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new InAppResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public static boolean isBillingSupported() {
		return true;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		final InAppResult result;
		final PurchaseItem purchase;
		synchronized (InAppHelper.class) {
			if (owned.containsKey(sku)) {
				result = new InAppResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned");
				purchase = null;
			} else {
				purchase = testPurchases.remove(sku);
				if (purchase != null) {
					owned.put(sku, purchase);
					result = new InAppResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					result = new InAppResult(IABHELPER_USER_CANCELLED, "Purchase not made: no payment");
				}
			}
		}
		log("purchase " + sku + ": " + result);
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	/** No purchase screen is ever started, so no activity result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv;
		synchronized (InAppHelper.class) {
			inv = new Inventory(owned);
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new InAppResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void consumeAsync(final PurchaseItem purchase, final OnConsumeFinishedListener listener) {
		final InAppResult result;
		synchronized (InAppHelper.class) {
			if (purchase != null && owned.remove(purchase.getSku()) != null) {
				result = new InAppResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			} else {
				result = new InAppResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	private void log(String msg) {
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}

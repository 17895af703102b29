/*
 * Stand-in for the in-app billing helper IabHelper in this project (the billing helper package
 * was not in the first commit, and there is no billing service here). It answers unpaid: setup
 * succeeds; an inventory query answers with a SkuDetails for each SKU queried (title = the SKU,
 * a price computed from the SKU text, a description naming it) and no purchases; a purchase flow
 * is recorded (request code, SKU, listener) and ends as cancelled (response 1, nothing bought).
 * Only a test's own call, recordPurchaseForTest, makes a SKU owned: a flow for it then ends in
 * success with that Purchase, inventory queries list it, and consumeAsync removes it. Answers go
 * to the listeners posted to the main looper, as the billing service's answers would. The public
 * key is neither checked nor kept, nothing is signed or verified, and no activity is started.
 */
package com.qualerel.android.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IabHelper {

	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_ITEM_NOT_OWNED = 8;

	/** SKUs a test has recorded as bought, until consumed; shared by all helpers. */
	private static final Map<String, Purchase> recordedPurchases = new LinkedHashMap<String, Purchase>();
	private static int orderCount = 0;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	private boolean flowPending = false;
	private int flowRequestCode;
	private String flowSku;
	private OnIabPurchaseFinishedListener flowListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The context and key are not used: there is no billing service to bind or key to check. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: records that the account owns sku, bought with developerPayload, so that a
	 * purchase flow for it ends in success and inventory queries list it until it is consumed.
	 */
	public static void recordPurchaseForTest(String sku, String developerPayload) {
		synchronized (recordedPurchases) {
			orderCount++;
			recordedPurchases.put(sku, new Purchase("standin-order-" + orderCount, sku, developerPayload));
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful (billing stand-in)"));
				}
			}
		});
	}

	/** Ends the helper: a pending flow and answers not yet delivered are dropped. */
	public void dispose() {
		disposed = true;
		flowPending = false;
		flowListener = null;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchFlow(sku, requestCode, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchFlow(sku, requestCode, listener);
	}

	/**
	 * Completes the pending purchase flow if requestCode is its request code and answers true;
	 * otherwise answers false. The flow ends the same way whatever resultCode and data say.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (disposed || !flowPending || requestCode != flowRequestCode) {
			return false;
		}
		completeFlow();
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		final Inventory inventory = new Inventory();
		List<String> skus = new ArrayList<String>();
		synchronized (recordedPurchases) {
			for (Purchase purchase : recordedPurchases.values()) {
				inventory.addPurchase(purchase);
				skus.add(purchase.getSku());
			}
		}
		if (moreSkus != null) {
			skus.addAll(moreSkus);
		}
		if (querySkuDetails) {
			for (String sku : skus) {
				inventory.addSkuDetails(sku, detailsFor(sku));
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful (billing stand-in)"), inventory);
				}
			}
		});
	}

	/** Removes the purchase from the recorded ones; fails when it is not owned. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		boolean owned = false;
		if (purchase != null) {
			synchronized (recordedPurchases) {
				if (recordedPurchases.get(purchase.getSku()) == purchase) {
					recordedPurchases.remove(purchase.getSku());
					owned = true;
				}
			}
		}
		final IabResult result = owned
				? new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku() + " (billing stand-in)")
				: new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned (billing stand-in)");
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onConsumeFinished(purchase, result);
				}
			}
		});
	}

	private void launchFlow(String sku, final int requestCode, OnIabPurchaseFinishedListener listener) {
		checkNotDisposed();
		if (flowPending) {
			completeFlow();
		}
		flowPending = true;
		flowRequestCode = requestCode;
		flowSku = sku;
		flowListener = listener;
		// The purchase screen would answer later; the answer is posted, unless handleActivityResult
		// completes the flow first.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed && flowPending && flowRequestCode == requestCode) {
					completeFlow();
				}
			}
		});
	}

	private void completeFlow() {
		OnIabPurchaseFinishedListener listener = flowListener;
		String sku = flowSku;
		flowPending = false;
		flowListener = null;
		flowSku = null;
		Purchase purchase;
		synchronized (recordedPurchases) {
			purchase = recordedPurchases.get(sku);
		}
		if (listener == null) {
			return;
		}
		if (purchase != null) {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success (billing stand-in)"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "User canceled: nothing was bought (billing stand-in)"), null);
		}
	}

	/** Title, price and description come from the SKU text alone. */
	private static SkuDetails detailsFor(String sku) {
		int cents = 99 + Math.abs(sku.hashCode() % 50) * 100;
		String price = String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
		return new SkuDetails(sku, price, "Item " + sku);
	}

	private void post(final Runnable answer) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					answer.run();
				}
			}
		});
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of");
		}
	}
}

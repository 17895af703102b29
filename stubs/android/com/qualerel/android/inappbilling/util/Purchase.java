/*
 * Stand-in for the in-app billing helper's Purchase in this project. The billing stand-in
 * IabHelper makes one only when a test has recorded a purchase (IabHelper.recordPurchaseForTest);
 * it carries an order id made here, the SKU, the developer payload the test gave and a JSON text
 * of those. It holds no signature and nothing from any billing service.
 */
package com.qualerel.android.inappbilling.util;

import org.json.JSONObject;

public class Purchase {

	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final String originalJson;

	Purchase(String orderId, String sku, String developerPayload) {
		this.orderId = orderId;
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.originalJson = "{\"orderId\":" + JSONObject.quote(orderId)
				+ ",\"productId\":" + JSONObject.quote(sku)
				+ ",\"purchaseState\":0"
				+ ",\"developerPayload\":" + JSONObject.quote(developerPayload) + "}";
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}

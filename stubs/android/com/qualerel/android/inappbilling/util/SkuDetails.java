/*
 * Stand-in for the in-app billing helper's SkuDetails in this project. The billing stand-in
 * IabHelper makes one for each SKU queried, with the title, price and description it derives
 * from the SKU text; there is no catalogue behind it and no real price.
 */
package com.qualerel.android.inappbilling.util;

public class SkuDetails {

	private final String title;
	private final String price;
	private final String description;

	SkuDetails(String title, String price, String description) {
		this.title = title;
		this.price = price;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}

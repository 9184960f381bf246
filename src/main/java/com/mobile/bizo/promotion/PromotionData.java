/*
 * Holds one promotion's store product id, set once in the constructor and read through getSku.
 */
package com.mobile.bizo.promotion;

/**
 * A promotion the app runs: the store product it sells.
 */
public class PromotionData {
	protected final String sku;

	public PromotionData(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}

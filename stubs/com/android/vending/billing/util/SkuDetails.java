/*
 * Stand-in for com.android.vending.billing.util.SkuDetails of the in-app billing v3 sample code (served by no
 * registry): a product's details, read from the store's JSON. Only the members in use.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String mSku;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}

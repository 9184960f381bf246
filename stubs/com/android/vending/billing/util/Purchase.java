/*
 * Stand-in for com.android.vending.billing.util.Purchase of the in-app billing v3 sample code (served by no
 * registry): one purchase, read from the store's JSON. Only the members in use.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mSku;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getSku() {
		return mSku;
	}
}

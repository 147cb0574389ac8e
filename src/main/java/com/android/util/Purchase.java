/*
 * Parses purchase JSON, keeping the raw text for toString, productId as sku and the purchaseToken
 * that consuming needs; text that is not a JSON object throws JSONException.
 */
package com.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}

// Stand-in for Google Play's billing service, which is not rebuilt here: it holds no purchase until a
// test records one, so it answers unpaid; its purchase screen is PurchaseScreen.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService {

	// purchase token -> { purchase JSON, signature }
	public static final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();

	public static boolean isBillingSupported() {
		return true;
	}

	public static Collection<String[]> getPurchases() {
		return purchases.values();
	}

	public static Intent getBuyIntent(Context context, String sku) {
		return new Intent(context, PurchaseScreen.class).putExtra("sku", sku);
	}

	public static boolean consume(String token) {
		return purchases.remove(token) != null;
	}
}

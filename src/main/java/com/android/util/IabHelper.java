/*
 * Wraps BillingService calls in listener-style billing operations and checks each purchase it
 * hands back against an RSA public key. Setup, inventory query and consume call their listener
 * before returning. A purchase runs through an activity started for result, and its answer must be
 * fed back through handleActivityResult, which matches it by the request code saved at launch.
 * mRequestCode and mPurchaseListener hold that one pending purchase until it is answered or
 * dispose drops it.
 */
package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.BillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class IabHelper {

	/**
	 * Only 0 counts as success in IabResult.isSuccess, so every other code here, negative ones
	 * included, reads as failure.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_USER_CANCELLED = -1005;

	boolean mDebugLog = false;
	/**
	 * Base64 text of an X.509-encoded RSA key, decoded and parsed again on each verification, so a
	 * malformed key shows up only as failed verification.
	 */
	String mSignatureBase64;

	/**
	 * Set together at launch. A second launch before the first answer overwrites both, so only the
	 * latest flow's listener is called.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(BillingService.isBillingSupported() ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."));
	}

	/**
	 * One purchase that fails verification ends the query with -1003 and a null inventory,
	 * discarding those already verified; two purchases with one sku keep the last.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		for (String[] owned : BillingService.getPurchases()) {
			Purchase purchase = verifiedPurchase(owned[0], owned[1]);
			if (purchase == null) {
				listener.onQueryInventoryFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
				return;
			}
			inv.mPurchaseMap.put(purchase.mSku, purchase);
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		logDebug("Launching purchase flow for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(BillingService.getBuyIntent(act, sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null)
			return false;
		// Cleared before the callback, so a repeated result returns false and the listener may
		// start a new flow from inside its callback.
		mPurchaseListener = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not paid."), null);
			return true;
		}
		// A missing purchase data extra gives null, whose getBytes throws inside verifiedPurchase,
		// so it ends as a -1003 failure.
		Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		listener.onIabPurchaseFinished(purchase == null ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Succeeds only if BillingService removed an entry under this token; a token already
		// consumed gives 8.
		listener.onConsumeFinished(purchase, BillingService.consume(purchase.mToken) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed.")
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
	}

	public void dispose() {
		logDebug("Disposing.");
		mPurchaseListener = null;
	}

	// The purchase, when its signature verifies against the public key; else null.
	Purchase verifiedPurchase(String json, String signature) {
		// Any exception, from bad Base64, an unparsable key, null json or JSON that Purchase
		// rejects, is logged and turned into null.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signer must have signed these same platform-charset bytes.
			sig.update(json.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(json);
		} catch (Exception e) {
			logDebug("Purchase not verified: " + e);
		}
		return null;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}

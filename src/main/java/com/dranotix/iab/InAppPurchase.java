/*
 * Drives one Google Play in-app billing request through an IabHelper and reports the outcome to
 * static listener callbacks. startPurchase or startRestore stores the request in static fields,
 * then startSetup creates the helper and sets it up asynchronously. On success, the inventory
 * listener either filters the restore list or handles the single product: it reports an owned
 * non-consumable, consumes an owned consumable, or launches the purchase flow. The purchase and
 * consume callbacks then report 1 for success or -1 for failure through mR, and error paths go
 * through complain. The host activity must forward onActivityResult so that purchases complete,
 * and onDestroy disposes the helper.
 */
package com.dranotix.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;

import java.util.List;

public class InAppPurchase {

	/**
	 * Rebuilt by each startSetup call and set to null by onDestroy; onActivityResult ignores
	 * results while it is null.
	 */
	public static IabHelper mHelper;

	// Debug tag, for logging
	public static String TAG = "Android In App Billing";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Product IDs containing this marker are treated as non-consumable
	static final String NON_CONSUMLABEL = "non";

	/**
	 * resultCode 1 means the item was bought or is already owned, and -1 means an error; Purchased
	 * is null when the error comes from complain.
	 */
	public interface resultInAppPurchase {
		public void result(int resultCode, Purchase Purchased);
	}

	/**
	 * Must be set before a purchase or restore starts, because complain and the purchase callbacks
	 * call it without checking for null.
	 */
	public static resultInAppPurchase mR = null;
	
	public interface restoreInAppPurchase {
		public void restore(List<String> list);
	}

	/**
	 * Receives the filtered product list when a restore finishes.
	 */
	public static restoreInAppPurchase mRst = null;

	
	public static void setResultListener(resultInAppPurchase inter) {
		mR = inter;
	}
	
	public static void setRestoreListener(restoreInAppPurchase inter) {
		mRst = inter;
	}

    static final String TEST_SKU = "android.test.purchased";

	static List<String> listProduct;
	static String BillCode;
	static String PublicKey;
	/**
	 * Selects which branch the inventory callback takes; startPurchase clears it, and it is
	 * cleared again after a restore reports.
	 */
	static boolean bRestore = false;

	/**
	 * A null key is reported through complain and setup is skipped; otherwise BillCode is the SKU
	 * to buy or consume.
	 */
	public static void startPurchase(Activity activity, String billcode,
			String Key) {
		bRestore = false;
		BillCode = billcode;
		PublicKey = Key;
		if(PublicKey == null) {
			complain("Input Public key");
		} else {
			startSetup(activity);
		}
	}

	/**
	 * The inventory callback edits this list in place, so afterwards the caller's list holds only
	 * the owned non-consumable IDs.
	 */
	public static void startRestore(Activity activity, List<String> list,
			String Key) {
		bRestore = true;
		listProduct = list;
		PublicKey = Key;
		if(PublicKey == null) {
			complain("Input Public key");
		} else {
			startSetup(activity);
		}
	}

	static Activity _activity;

	/**
	 * The activity is kept because launchPurchaseFlow runs later, inside the inventory callback.
	 */
	static void startSetup(Activity activity) {
		_activity = activity;
		mHelper = new IabHelper(_activity, PublicKey);
		Log.d(TAG, "BillCode : " + BillCode);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("in app billing error");
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGIL);
			}
		});
	}

	static IabHelper.QueryInventoryFinishedListener mGIL = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			Log.d(TAG, "Initial inventory query finished.");

			int i;

			if (bRestore) {

				// Keep only the non-consumable products that are owned
				for (i = listProduct.size() - 1; i >= 0; i--) {

					// The loop runs from the last index down, so remove(i) only shifts entries
					// already checked. Example: with ["gem", "non_ads"] and only non_ads owned,
					// index 1 is kept and index 0 is removed, leaving ["non_ads"].
					if (listProduct.get(i).contains(NON_CONSUMLABEL)) {
						Purchase nonConsumePurchase = inventory.getPurchase(listProduct.get(i));
						if (nonConsumePurchase == null) {
							listProduct.remove(i);
						}

					} else {
						listProduct.remove(i);
					}

				}

				mRst.restore(listProduct);
				bRestore = false;
			}

			else {

				// If the item is not owned, the purchase flow starts and its result arrives
				// through onActivityResult and then mPCFL.
				if (inventory.hasPurchase(BillCode)) {

					if (BillCode.contains(NON_CONSUMLABEL)) {
						mR.result(1, inventory.getPurchase(BillCode));

					} else {
						mHelper.consumeAsync(inventory.getPurchase(BillCode),
								mCSFL);
					}
				} else {
					mHelper.launchPurchaseFlow(_activity, BillCode, RC_REQUEST, mPCFL);
				}

			}

		}
	};

	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPCFL = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// A finished purchase with a different SKU produces no callback to mR.
			if (purchase.getSku().equals(BillCode)) {
				Log.d(TAG, "Purchase is item. ");

				if (BillCode.contains(NON_CONSUMLABEL)) {
					mR.result(1, purchase);

				} else {
					mHelper.consumeAsync(purchase, mCSFL);
				}
			}
		}
	};

	// Called when consumption is complete
	static IabHelper.OnConsumeFinishedListener mCSFL = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isSuccess()) {

			}

			if (result.isFailure()) {

			}

			// Consumption failure reports -1 with the purchase, and success reports 1.
			if (result.isFailure()) {
				mR.result(-1, purchase);
			}

			else if (result.isSuccess()) {
				// consume successful. provision the product
				mR.result(1, purchase);

			}

			else {
				mR.result(-1, purchase);
			}
		}
	};

	/**
	 * Must be called from the host activity's onActivityResult; the helper matches RC_REQUEST and
	 * then calls mPCFL.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		if (mHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			Log.d(TAG, "onActivityResult !handleActivityResult.");
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	public static void onDestroy() {
		// Destroy helper context.
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Each error path ends here and reports -1 with a null purchase.
	 */
	static void complain(String message) {
		Log.e(TAG, "**** in app billing Error: " + message);

		mR.result(-1, null);
	}

	/**
	 * Needs the activity saved by startSetup, so it can only run after a request has started.
	 */
	static void alert(String message) {
		Log.d(TAG, "Showing alert dialog: " + message);
		AlertDialog.Builder bld = new AlertDialog.Builder(
				_activity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		bld.create().show();
	}

	

}

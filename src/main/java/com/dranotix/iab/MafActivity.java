/*
 * Forwards each activity result and its own destruction to InAppPurchase, so a pending purchase
 * flow gets its answer and is disposed with the activity.
 */
package com.dranotix.iab;

import android.app.Activity;
import android.content.Intent;

public class MafActivity extends Activity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		InAppPurchase.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		InAppPurchase.onDestroy();
		super.onDestroy();
	}
}

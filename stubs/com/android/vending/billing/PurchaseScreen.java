// Stand-in for Google Play's purchase screen: nothing is paid, so it answers RESULT_CANCELED and finishes.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class PurchaseScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}

/*
 * Runs the library once under Robolectric and prints what happens instead of asserting: a purchase
 * answered by PurchaseScreen, a restore, then one notification from LocalReceiver and one from
 * LocalPushIntentService.
 */
package com.dranotix.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PurchaseScreen;

import java.security.KeyPairGenerator;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: the game's part and Android's, in Robolectric.
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// Only the public half of a new pair is kept, so nothing here is signed for it and any
		// purchase BillingService held would fail verification.
		String key = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		MafActivity activity = Robolectric.buildActivity(MafActivity.class).setup().get();
		InAppPurchase.setResultListener((code, purchase) -> System.out.println("result: " + code + ", " + purchase));
		InAppPurchase.setRestoreListener(list -> System.out.println("restore: " + list));

		InAppPurchase.startPurchase(activity, "gem_100", key);
		// The flow finishes only once the screen's own result code and intent are fed back to the
		// activity, reaching InAppPurchase through MafActivity.onActivityResult.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity store = Robolectric.buildActivity(PurchaseScreen.class, screen).setup().get();
		shadowOf(activity).receiveResult(screen, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		InAppPurchase.startRestore(activity, new ArrayList<String>(Arrays.asList("gem_100", "non_adfree")), key);

		Context context = activity.getApplicationContext();
		// The receiver takes title, message, package, colour channels and vibrate from these
		// extras, as LocalPushTest checks field by field.
		new LocalReceiver().onReceive(context, new Intent().putExtra("Title", "Come back").putExtra("Msg", "Your dragon is hungry")
				.putExtra("Package", context.getPackageName()).putExtra("colorr", 255).putExtra("colorg", 128)
				.putExtra("colorb", 0).putExtra("vibrate", true));
		Intent push = new Intent(context, LocalPushIntentService.class);
		Robolectric.buildService(LocalPushIntentService.class, push).create().get().onHandleIntent(push);
		// Prints both notifications from the shadow notification manager's record.
		for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}

/*
 * Checks the notifications posted by LocalPushIntentService and LocalReceiver, read back from
 * Robolectric's shadow notification manager. The service must post id 1 with a fixed title,
 * non-empty text, the app icon, a large icon and a sound; the receiver builds its notification
 * from the intent extras. Both must open MafActivity and cancel themselves when tapped.
 */
package com.dranotix.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

	Context context = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	void assertOpensMafActivity(Notification n) {
		assertEquals(MafActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void serviceNotifies() {
		Intent intent = new Intent(context, LocalPushIntentService.class);
		Robolectric.buildService(LocalPushIntentService.class, intent).create().get().onHandleIntent(intent);
		Notification n = shadowOf(nm).getNotification(1);
		// The title is compared as a fixed string, while the text only has to be non-empty.
		assertEquals("\ubd09\uc2dd\uc774\uac00 \ub0a0\ub6f0\uace0 \uc788\uc2b5\ub2c8\ub2e4.", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertFalse(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().isEmpty());
		assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		assertNotNull(n.sound);
		assertOpensMafActivity(n);
	}

	Notification receive(boolean vibrate) {
		// Cancelling first leaves the receiver's notification as the only one, so index 0 is it.
		nm.cancelAll();
		new LocalReceiver().onReceive(context, new Intent().putExtra("Title", "T").putExtra("Msg", "M")
				.putExtra("Package", context.getPackageName()).putExtra("colorr", 1).putExtra("colorg", 2)
				.putExtra("colorb", 3).putExtra("vibrate", vibrate));
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void receiverNotifiesWithItsExtras() {
		Notification n = receive(true);
		assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("M", n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.push_icon, n.getSmallIcon().getResId());
		// colorr, colorg and colorb of 1, 2 and 3 must give Color.rgb(1, 2, 3) as the notification
		// colour.
		assertEquals(Color.rgb(1, 2, 3), n.color);
		// vibrate true adds DEFAULT_VIBRATE to sound and lights; false leaves just those two, as
		// the next line checks.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, n.defaults);
		assertOpensMafActivity(n);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, receive(false).defaults);
	}
}

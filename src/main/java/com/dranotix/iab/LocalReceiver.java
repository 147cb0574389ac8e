/*
 * Broadcast receiver that builds a notification from intent extras: a title, a message, the
 * package used to look up a push_icon drawable, an RGB accent color and a vibration flag. Each
 * notification gets a time-based id, so separate broadcasts show as separate notifications.
 */
package com.dranotix.iab;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

public class LocalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
			
			String title = intent.getStringExtra("Title");
			String msg = intent.getStringExtra("Msg");
			String pack = intent.getStringExtra("Package");
			
			// Each missing component defaults to 255, so with no color extras the accent is white.
			int r = intent.getIntExtra("colorr", 0xff);
			int g = intent.getIntExtra("colorg", 0xff);
			int b = intent.getIntExtra("colorb", 0xff);
			
			boolean vib =  intent.getBooleanExtra("vibrate", false);
			
			int colorNotiICon = Color.rgb(r,g,b);
			
			Resources res = context.getResources();

			// getIdentifier returns 0 when the package has no drawable named push_icon.
			int icon = res.getIdentifier("push_icon", "drawable", pack);
			
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
					
				    new Intent(context, MafActivity.class),
				    0);
			
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			
				    Notification n  = new NotificationCompat.Builder(context)
				        .setContentTitle(title)
				        .setContentText(msg)
				        .setSmallIcon(icon)
				        .setColor(colorNotiICon)
				        .setAutoCancel(true)
				        .setContentIntent(pendingIntent)
				        .setWhen(System.currentTimeMillis())
				        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
				        .build();
				    
			// Sound, lights and vibration are all set as defaults, and vibration is then masked
			// out when the extra is false or absent.
			if(!vib) {
				n.defaults &= ~Notification.DEFAULT_VIBRATE;
			}
				    
				
				    // The cast keeps the low 32 bits of the millisecond time, so the id can be
				    // negative; two broadcasts in the same millisecond share an id, and the later
				    // one replaces the earlier.
				    nm.notify((int)System.currentTimeMillis(), n);
		 
	}

}

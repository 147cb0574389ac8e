/*
 * Background service that, when started, briefly wakes the device and posts a notification with a
 * fixed title and one of five messages picked at random. Tapping the notification opens
 * MafActivity. Every call reuses notification id 1, so each new notification replaces the previous
 * one.
 */
package com.dranotix.iab;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public class LocalPushIntentService extends IntentService {
	   
	
       public LocalPushIntentService() {
            super("LocalPushIntentService");
       }

       @Override
       protected void onHandleIntent(Intent intent) {
             PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
             // These flags turn the screen on, and the 10-second timeout caps how long the lock
             // can be held.
             PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                         PowerManager.ON_AFTER_RELEASE, "LocalPushIntentService");
             wl.acquire(10000);
   
             wl.release(); 
   
             sendNotification();
       } 

       private void sendNotification() {
             Random rand = new Random();
             // nextInt(5) gives 0 to 4, so num is 1 to 5 and each branch below can be reached; for
             // example, a draw of 2 gives num 3 and the third message.
             int num = rand.nextInt(5)+1;

             String strTitle = "\ubd09\uc2dd\uc774\uac00 \ub0a0\ub6f0\uace0 \uc788\uc2b5\ub2c8\ub2e4.";
             String strMsg = "";

      	   if(num == 1) {
      	      strMsg = "\uc774\ubd10\uc774\ubd10!!\uad49\uc7a5\ud55c \uac83\uc744 \ubc1c\uacac\ud588\uc5b4!!";
      	   } else if(num == 2) {
      		  strMsg = "\uccc7.. \ub098 \ud63c\uc790 \uc2ec\uc2ec\ud558\ub2e4\uace0..";
      	   } else if(num == 3) {
      		  strMsg = "\ub098\ub97c \ubc8c\uc368 \uc78a\uc740 \uac83\uc778\uac00..";
      	   } else if(num == 4) {
      		  strMsg = "\uc800\uae30.. \ub098 \ud63c\uc790 \uc788\ub294\ub370...";
      	   } else if(num == 5) {
      		  strMsg = "\uc640\uc11c \ub098 \uc880 \ub3c4\uc640\uc918 \u3160\u3160";
      	   }


             
             NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

             Intent contentIntent = new Intent(this, MafActivity.class);

             // SINGLE_TOP reuses the activity if it is already on top, and FLAG_UPDATE_CURRENT
             // with request code 0 updates any existing matching pending intent instead of making
             // a new one.
             contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
             PendingIntent pend = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

             Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

             Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
             
             NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
             .setAutoCancel(true)
             .setSmallIcon(R.drawable.app_icon)
             .setLargeIcon(largeIcon)
             .setTicker(strTitle)
             .setContentTitle(strTitle)
             .setContentText(strMsg)
             .setSound(soundUri);

             mBuilder.setContentIntent(pend);


             // Because the id is fixed, a new notification replaces an earlier one that is still
             // showing.
             mNotificationManager.notify(1, mBuilder.build());
       
        }
   
}

/*
 * Turns an incoming broadcast's "message" extra into a status-bar notification with a custom sound
 * and expandable text, whose tap opens QbotMainActivity with a "message_center" flag. onReceive
 * stores the context in a field that sendNotification then reads, so that assignment must come
 * first.
 */
package com.cytalio.receiver;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.cytalio.activity.QbotMainActivity;
import com.quatetec.R;

public class GcmBroadcastReceiver extends BroadcastReceiver {  
    static final String TAG = "GCMBroadcastReceiver";  
    /**
     * A fixed ID means each new message replaces the previous notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;  
    Context ctx;  
    @Override  
    public void onReceive(Context context, Intent intent) {  
        ctx = context;  
        // getString yields null when the "message" key is absent, so the notification would then
        // show no text.
        String message = intent.getExtras().getString("message");  
         
        sendNotification(message);
        setResultCode(Activity.RESULT_OK);  
    }  
      
    private void sendNotification(String msg) {  
        NotificationManager mNotificationManager = (NotificationManager)  
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);  
          
        Intent intent = new Intent(ctx,QbotMainActivity.class);  
        intent.putExtra("message_center", true);  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,  
                intent, 0);  
        
        
        // The sound is addressed by package name plus the raw resource id.
        Uri soundUri = Uri.parse("android.resource://com.quatetec/" + R.raw.notification);
        NotificationCompat.Builder mBuilder =  
                new NotificationCompat.Builder(ctx)  
                .setSmallIcon(R.drawable.ic_launcher)  
                .setSound(soundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))  
                .setContentText(msg);  
        mBuilder.setContentIntent(contentIntent);  
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());  
    }  
}

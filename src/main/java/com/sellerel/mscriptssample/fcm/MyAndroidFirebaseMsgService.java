/*
 * Receives Firebase Cloud Messaging events for the app. A new registration token is stored in
 * Global.deviceToken, where other code can read it. A message with a data payload becomes a local
 * notification built from its "title" and "body" entries, and tapping it opens MainActivity. A
 * notification payload is only logged here.
 */
package com.sellerel.mscriptssample.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.albertsons.android.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sellerel.mscriptslibrary.data.Global;
import com.sellerel.mscriptssampleapp.MainActivity;

public class MyAndroidFirebaseMsgService extends FirebaseMessagingService {

    private static final String TAG = "MyAndroidFCMService";

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Global.deviceToken = newToken;
        // sendRegistrationToServer only stores the token in Global.deviceToken again; nothing is
        // sent over the network in this class.
        sendRegistrationToServer(newToken);
        Log.d(TAG, "newToken: " + newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // A missing body or title key gives null, and the notification is shown without that text.
            createNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    private void sendRegistrationToServer(String token) {
        Global.deviceToken = token;
    }

    private void createNotification(String msgBody, String msgTitle) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26). Creating channel-01 again on
        // each message is allowed and does not reset an existing channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The channel id must match the one created above, because on API 26+ a notification
        // posted to an unknown channel is not shown. setWhen(0) sets the timestamp to 0 rather
        // than to the current time.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel-01")
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(msgTitle)
                .setWhen(0)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon))
                .setContentText(msgBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgBody))
                .setAutoCancel(true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        // TaskStackBuilder gives the opened MainActivity its own back stack. Android 12 and later
        // require an explicit mutability flag, here FLAG_IMMUTABLE, with request code 0.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        // The id is the current time in milliseconds truncated to int, so notifications posted at
        // different moments get different ids and do not replace one another.
        notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }
}

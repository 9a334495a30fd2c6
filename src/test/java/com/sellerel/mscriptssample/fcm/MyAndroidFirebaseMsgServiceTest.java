/*
 * Drives MyAndroidFirebaseMsgService directly under Robolectric. A new token must land in
 * Global.deviceToken. A data message's title and body must become a posted notification whose
 * content intent opens MainActivity. A message with a title and no body must still post a
 * notification.
 */
package com.sellerel.mscriptssample.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sellerel.mscriptslibrary.data.Global;
import com.sellerel.mscriptssampleapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAndroidFirebaseMsgServiceTest {

    /**
     * Built through Robolectric so that onCreate runs and the service has a context for posting
     * notifications.
     */
    private final MyAndroidFirebaseMsgService service =
            Robolectric.buildService(MyAndroidFirebaseMsgService.class).create().get();

    @Test
    public void newTokenIsKeptInGlobal() {
        service.onNewToken("token-1");
        // deviceToken is a static field, so the value stays for later readers in the same process.
        assertEquals("token-1", Global.deviceToken);
    }

    @Test
    public void dataMessagePostsNotificationThatOpensMainActivity() {
        // A data-only message, so the title and body come from the data map rather than a
        // notification payload.
        service.onMessageReceived(new RemoteMessage.Builder("app@push")
                .addData("title", "Order ready")
                .addData("body", "Your order is ready for pickup")
                .build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Order ready", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your order is ready for pickup", shadowOf(notification).getContentText().toString());
        // The shadow exposes the intent saved in the PendingIntent, so the target activity can be
        // checked without sending it.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The earlier notification stays posted, so the one for a title without a body is searched
        // for among all of them.
        service.onMessageReceived(new RemoteMessage.Builder("app@push").addData("title", "No body").build());
        assertTrue(shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "No body".equals(shadowOf(n).getContentTitle().toString())));
    }
}

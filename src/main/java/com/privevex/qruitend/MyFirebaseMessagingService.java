/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is passed on to the server.
 * Each incoming message becomes a tray notification, followed by a broadcast inside the app.
 * onMessageReceived works out the title, body and tap target, then showNotification builds a back
 * stack, creates the channel if it is missing and posts the notification under a fresh id.
 */
package com.privevex.qruitend;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM messages and shows each one as a tray notification. Title and
 * body come from the `notification` block and are overridden by `title` and
 * `body` (or `message`) in the `data` payload. `open=shift_requests` routes
 * the tap to the Shift Requests inbox.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    /** Broadcast sent to the app so an open notification list can refresh. */
    public static final String ACTION_NOTIFICATION_RECEIVED =
            "com.privevex.qruitend.NOTIFICATION_RECEIVED";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken");
        // Called whenever a token is issued or rotated; the server needs the latest one to reach
        // this device.
        FcmTokenHelper.sendTokenToServer(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Fallbacks when neither block supplies a value: the app name as title and an empty body.
        String title = getString(R.string.app_name);
        String body = "";
        boolean openShiftRequests = false;

        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            if (notification.getTitle() != null) {
                title = notification.getTitle();
            }
            if (notification.getBody() != null) {
                body = notification.getBody();
            }
        }

        Map<String, String> data = message.getData();
        if (data != null) {
            // The data map is read second, so it wins. A notification title "A" with a data title
            // "B" shows "B". Data "message" is used only when "body" is absent.
            if (data.containsKey("title")) {
                title = data.get("title");
            }
            if (data.containsKey("body")) {
                body = data.get("body");
            } else if (data.containsKey("message")) {
                body = data.get("message");
            }
            // A missing "open" key gives false, because equals is called on the constant and
            // accepts null.
            openShiftRequests = "shift_requests".equals(data.get("open"));
        }

        showNotification(title, body, openShiftRequests);

        // Tell an open notification list to refresh.
        sendBroadcast(new Intent(ACTION_NOTIFICATION_RECEIVED)
                .setPackage(getPackageName()));
    }

    private void showNotification(String title, String body, boolean openShiftRequests) {
        String channelId = getString(R.string.default_notification_channel_id);

        // The tap opens the target list with the Dashboard beneath it in the
        // back stack, so going back lands on the main screen.
        Intent home = new Intent(this, Dashboard.class);
        Intent target = new Intent(this, openShiftRequests
                ? ShiftRequestsActivity.class
                : NotificationsActivity.class);
        PendingIntent pendingIntent = TaskStackBuilder.create(this)
                .addNextIntent(home)
                .addNextIntent(target)
                .getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created only when missing; an existing channel keeps the settings it
        // already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The millisecond clock, truncated to int, gives each post its own id, so new
        // notifications add tray entries instead of replacing earlier ones.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}

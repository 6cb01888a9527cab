/*
 * Turns each incoming Firebase push message into a system notification that opens MainActivity
 * when tapped. onMessageReceived copies the message title and body into a NotificationCompat
 * builder with the default notification sound. On Android 8 and later it makes sure the channel
 * exists, then posts the notification. onNewToken only hands the token to the base class.
 */
package com.belmera.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belmera.android.R;
import com.belmera.android.ui.MainActivity;

public class FirebaseCloudMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages carry no notification part, so the title and body reads below depend
        // on one being present.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String notif_title = notification.getTitle();
        String notif_body = notification.getBody();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this tap intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentTitle(notif_title);
        builder.setContentText(notif_body);
        builder.setAutoCancel(true);
        builder.setSound(alarmSound);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);


        // Channels exist only from API 26. Creating a channel that already exists keeps its
        // current settings, so repeating this on every message changes nothing.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId,
                            getString(R.string.fcm_notif),
                            NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking with it.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}

package com.belmera.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belmera.android.R;
import com.belmera.android.ui.MainActivity;

import e.i.e.i_2;

import f.l.d.w.i0;

public class FirebaseCloudMessagingService extends FirebaseMessagingService {

    @Override
    public void a(RemoteMessage remoteMessage) {
        // build the message's notification part from its bundle when not yet cached
        if (remoteMessage.b == null && i0.a(remoteMessage.a)) {
            remoteMessage.b = new RemoteMessage.b(new i0(remoteMessage.a), null);
        }
        RemoteMessage.b notification = remoteMessage.b;
        String notif_title = notification.a;
        String notif_body = notification.b;

        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed and it is brought to the front.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and FLAG_ONE_SHOT the intent can be sent only once. A second tap on
        // the same notification does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        i_2 builder = new i_2(this, channelId);
        builder.R.icon = R.drawable.ic_stat_name;
        builder.b(notif_title);
        builder.a(notif_body);
        builder.a(true);
        builder.a(alarmSound);
        builder.g = pendingIntent;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);


        // From Android 8.0 a notification posted to a channel that does not exist is not shown, so
        // the channel is created before notify. Creating it again with the same id only updates
        // its name.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId,
                            getString(R.string.fcm_notif),
                            NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, builder.a());
    }

    @Override
    public void a(String s) {
        super.a(s);
    }
}

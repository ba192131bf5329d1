package com.lanrenex.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanrenex.R;
import com.lanrenex.TunerActivity;
import com.lanrenex.services.BootBroadcast;

import java.util.concurrent.TimeUnit;

/**
 * The tuning reminder: its channel, its work tag and input keys, and the one call that posts it.
 */
public class NotificationUtils {
    public static final String TAG_NOTIFICATION_WORK = "TAG_NOTIFICATION_WORK";
    public static final String KEY_NOTIFICATION_TITLE = "KEY_NOTIFICATION_TITLE";
    public static final String KEY_NOTIFICATION_MESSAGE = "KEY_NOTIFICATION_MESSAGE";
    /**
     * Days between two reminders, as a string.
     */
    public static final String KEY_NOTIFICATION_PERIOD = "KEY_NOTIFICATION_PERIOD";
    /**
     * Set on the intent that the reminder opens, so the tuner knows where it was opened from.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    private static final String CHANNEL_ID = "tuning_reminders";

    public static void createNotificationChannelIfNeeded(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    /**
     * The first reminder comes one day from now. That time is kept, so that BootReceiver can set
     * it again after a reboot; the delay in ms is returned.
     */
    public static long scheduleFirstNotification() {
        long delay = TimeUnit.DAYS.toMillis(1);
        NotificationPrefs.get().setNotificationTime(System.currentTimeMillis() + delay);
        return delay;
    }

    /**
     * Posts the reminder; tapping it opens the tuner.
     */
    public static void showNotification(Context context, String title, String message) {
        createNotificationChannelIfNeeded(context);
        Intent intent = new Intent(context, TunerActivity.class)
                .putExtra(EXTRA_FROM_NOTIFICATION, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, BootBroadcast.TUNER_NOTIFICATION_REQUEST,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(BootBroadcast.TUNER_NOTIFICATION_REQUEST, builder.build());
    }
}

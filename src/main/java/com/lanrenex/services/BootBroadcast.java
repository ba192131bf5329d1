/*
 * Shows the app's notification when the alarm that BootReceiver schedules goes off, unless the
 * user has since turned notifications off in NotificationPrefs.
 */
package com.lanrenex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrenex.R;
import com.lanrenex.notification.NotificationPrefs;
import com.lanrenex.notification.NotificationUtils;

public class BootBroadcast extends BroadcastReceiver {
    public static final int TUNER_NOTIFICATION_REQUEST = 1;
    /**
     * The request code BootReceiver passes when it schedules this receiver.
     */
    public static final int REQUEST_CODE = 500;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The check runs when the alarm is delivered, so an alarm set while notifications were on
        // stays silent if they were disabled afterwards.
        if (!NotificationPrefs.get().isNotificationsEnabled()) {
            return;
        }
        NotificationUtils.showNotification(context, context.getString(R.string.notification_title),
                context.getString(R.string.notification_text));
    }
}

package com.lanrenex.notification;

import android.content.Context;

import com.lanrenex.App;
import com.lanrenex.R;
import com.lanrenex.util.MemoryManager;

/**
 * Reminder settings. The on/off state is MemoryManager's notification option; the time of the next
 * reminder and the repeat value sit in the same preferences file.
 */
public class NotificationPrefs {
    private static final String KEY_NOTIFICATION_TIME = "key_notification_time";
    private static final String KEY_NOTIFICATION_REPEAT = "key_notification_repeat";

    private static NotificationPrefs sUniqueInstance;

    public static synchronized void initialize() {
        if (sUniqueInstance == null) {
            sUniqueInstance = new NotificationPrefs();
        }
    }

    public static NotificationPrefs get() {
        if (sUniqueInstance == null) {
            initialize();
        }
        return sUniqueInstance;
    }

    private MemoryManager memory() {
        return App.get().getMemory();
    }

    public boolean isNotificationsEnabled() {
        return memory().isNotificationEnabled();
    }

    public void invertEnableNotifications() {
        memory().setNotificationOption(!isNotificationsEnabled());
    }

    /**
     * When the next reminder is due, in ms since the epoch; 0 when none was scheduled.
     */
    public long getNotificationTime() {
        return memory().pref.getLong(KEY_NOTIFICATION_TIME, 0L);
    }

    public void setNotificationTime(long time) {
        memory().editor.putLong(KEY_NOTIFICATION_TIME, time).commit();
    }

    /**
     * One of R.array.notifications_values (days between reminders); the first entry by default.
     */
    public String getNotificationRepeatValue(Context context) {
        String[] values = context.getResources().getStringArray(R.array.notifications_values);
        return memory().pref.getString(KEY_NOTIFICATION_REPEAT, values[0]);
    }
}

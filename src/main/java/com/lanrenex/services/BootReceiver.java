package com.lanrenex.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrenex.notification.NotificationPrefs;

/**
 * BootReceiver.java
 * Renova a agenda de notificação após reinicialização do sistema operacional,
 * visto que as agendas são perdidas ao reiniciar o SO.
 */

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Verifica se o usuário habilitou as notificações
        if (NotificationPrefs.get().isNotificationsEnabled()) {
            long notificationTime = NotificationPrefs.get().getNotificationTime();
            long now = System.currentTimeMillis();

            Intent repeatingIntent = new Intent(context, BootBroadcast.class);
            // The fixed request code with FLAG_UPDATE_CURRENT makes a second boot delivery
            // reuse the same pending alarm instead of adding one. FLAG_IMMUTABLE is needed because
            // newer Android versions require PendingIntents to declare mutability.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, BootBroadcast.REQUEST_CODE, repeatingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Se o horário já passou, agenda para daqui a 30 segundos
            long scheduleAt = notificationTime < now ? now + 30000 : notificationTime;
            // A time already in the past becomes 30000 ms from now. For example, now = 1000 gives
            // 31000. A future time is used as stored.
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleAt, pendingIntent);


        }
    }
}

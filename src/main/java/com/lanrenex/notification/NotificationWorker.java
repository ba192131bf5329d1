/*
 * Runs one step of the reminder chain under WorkManager: it posts the reminder with the title and
 * message from its input, then enqueues a fresh one-time request of its own class with the same
 * input and tag, a period later. The chain continues until the tagged work is cancelled, and the
 * next due time is stored in NotificationPrefs.
 */
package com.lanrenex.notification;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Posts one tuning reminder from its input data, then queues the next one a period later.
 */
public class NotificationWorker extends Worker {

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        NotificationUtils.showNotification(getApplicationContext(),
                input.getString(NotificationUtils.KEY_NOTIFICATION_TITLE),
                input.getString(NotificationUtils.KEY_NOTIFICATION_MESSAGE));

        // The period is a day count as a string: "7" gives 604,800,000 ms. A missing or
        // non-numeric value makes Long.parseLong throw after the notification has already been
        // posted.
        long period = TimeUnit.DAYS.toMillis(Long.parseLong(input.getString(NotificationUtils.KEY_NOTIFICATION_PERIOD)));
        OneTimeWorkRequest next = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(period, TimeUnit.MILLISECONDS)
                .setInputData(input)
                .addTag(NotificationUtils.TAG_NOTIFICATION_WORK)
                .build();
        WorkManager.getInstance(getApplicationContext()).enqueue(next);
        // Stored after the request is queued; NotificationUtils keeps this time so that
        // BootReceiver can arm the reminder again after a reboot.
        NotificationPrefs.get().setNotificationTime(System.currentTimeMillis() + period);
        return Result.success();
    }
}

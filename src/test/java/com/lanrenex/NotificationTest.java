/*
 * Robolectric tests for the tuning reminder. The first turns the settings switch off and on and
 * checks the work WorkManager cancels or queues and the stored due time. The second runs
 * NotificationWorker directly and checks the posted notification, the intent it opens and the next
 * queued request. The third drives BootReceiver and BootBroadcast through the alarm they arm after
 * a reboot. Before each test, WorkManager starts from scratch through the manifest's startup
 * provider.
 */
package com.lanrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.lanrenex.notification.NotificationPrefs;
import com.lanrenex.notification.NotificationUtils;
import com.lanrenex.notification.NotificationWorker;
import com.lanrenex.services.BootBroadcast;
import com.lanrenex.services.BootReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class NotificationTest extends TunerTestBase {
    /**
     * Adapter position of the notifications row in the settings list; the tall screen qualifier
     * lets it be laid out, since findViewHolderForAdapterPosition returns null for rows that are
     * not bound.
     */
    private static final int NOTIFICATIONS_ROW = 9;

    /** The host's part: the manifest's startup provider initialises WorkManager, anew for each test. */
    @Before
    public void startWorkManager() throws Exception {
        // These singletons would otherwise carry the WorkManager of the previous test, tied to its
        // old application.
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(AppInitializer.class, "sInstance", null);
        // The provider's onCreate runs the startup initialisers, which set up the WorkManager that
        // later calls use.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.lanrenex.androidx-startup");
    }

    private List<WorkInfo> reminders() throws Exception {
        // get() blocks on the future, so the list is complete when it is returned.
        return WorkManager.getInstance(app).getWorkInfosByTag(NotificationUtils.TAG_NOTIFICATION_WORK).get();
    }

    /** Read off the main thread, as Room asks. */
    private long initialDelay(WorkInfo work) throws Exception {
        // Reads the initial delay stored on the request's WorkSpec row, which is what the
        // scheduling code set.
        return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(work.getId().toString()).initialDelay).get();
    }

    private SwitchCompat notificationsSwitch(TunerActivity tuner) {
        // Opening settings commits a fragment transaction, and idle() lets it run so the list is
        // laid out before the row is looked up.
        tuner.findViewById(R.id.settingsButton).performClick();
        idle();
        RecyclerView rows = tuner.findViewById(R.id.rv_settings);
        return rows.findViewHolderForAdapterPosition(NOTIFICATIONS_ROW).itemView.findViewById(R.id.settings_switch);
    }

    @Test
    public void switchSchedulesTheFirstReminderAndCancelsIt() throws Exception {
        pastFirstStart();
        SwitchCompat toggle = notificationsSwitch(startTuner());
        // Checked at the start, so in this setup reminders begin switched on.
        assertTrue(toggle.isChecked());

        toggle.performClick();
        assertFalse(NotificationPrefs.get().isNotificationsEnabled());
        // allMatch is also true for an empty list, so this holds whether or not a reminder was
        // queued before.
        assertTrue(reminders().stream().allMatch(work -> work.getState() == WorkInfo.State.CANCELLED));

        toggle.performClick();
        List<WorkInfo> enqueued = reminders();
        // Cancelled requests stay in the tag's list, so only the ENQUEUED one is the newly
        // scheduled reminder.
        WorkInfo next = enqueued.stream().filter(work -> work.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
        // One day, 86,400,000 ms, as scheduleFirstNotification gives.
        assertEquals(TimeUnit.DAYS.toMillis(1), initialDelay(next));
        // A 5-second tolerance covers the time between scheduling and this check.
        assertEquals(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1), NotificationPrefs.get().getNotificationTime(), 5000);

        toggle.performClick();
        // A fresh tuner shows the switch off, so its state is read from the stored option and not
        // kept by the old view.
        assertFalse(notificationsSwitch(startTuner()).isChecked());
    }

    @Test
    public void workerPostsTheReminderAndQueuesTheNextOne() throws Exception {
        // The same keys the scheduling code uses; a period of "7" means seven days between
        // reminders.
        Data input = new Data.Builder()
                .putString(NotificationUtils.KEY_NOTIFICATION_TITLE, "Tune up")
                .putString(NotificationUtils.KEY_NOTIFICATION_MESSAGE, "Strings drift")
                .putString(NotificationUtils.KEY_NOTIFICATION_PERIOD, "7")
                .build();
        // Built by hand so that doWork can be called directly; Runnable::run makes the background
        // executor run tasks at once on the test thread.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                WorkManagerImpl.getInstance(app).getWorkTaskExecutor(), WorkerFactory.getDefaultWorkerFactory(), null, null);

        new NotificationWorker(app, parameters).doWork();

        // The notification is looked up by the id that showNotification posts it under.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BootBroadcast.TUNER_NOTIFICATION_REQUEST);
        assertEquals("Tune up", shadowOf(posted).getContentTitle().toString());
        assertEquals("Strings drift", shadowOf(posted).getContentText().toString());
        // The saved intent is the one that tapping the notification would open.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(TunerActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(NotificationUtils.EXTRA_FROM_NOTIFICATION, false));

        // WorkManager was started fresh for this test, so the worker's queued request is the only
        // one under the tag.
        WorkInfo next = reminders().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());
        // Seven days, 604,800,000 ms, parsed from the "7" period.
        assertEquals(TimeUnit.DAYS.toMillis(7), initialDelay(next));
        assertEquals(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7), NotificationPrefs.get().getNotificationTime(), 5000);
    }

    @Test
    public void afterARebootTheAlarmComesBackAndPostsTheReminder() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A due time five hours ahead is still in the future, so the alarm must be armed for
        // exactly that time.
        long due = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(5);
        NotificationPrefs.get().setNotificationTime(due);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(due, alarm.triggerAtTime);

        // 1000 ms after the epoch lies in the past, so the alarm comes 30 seconds from now
        // instead, checked within 1 second.
        NotificationPrefs.get().setNotificationTime(1000);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 30000, alarm.triggerAtTime, 1000);

        // The alarm's pending intent targets BootBroadcast; delivering it by hand posts the
        // reminder with the app's default title.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BootBroadcast.class.getName(), broadcast.getComponent().getClassName());
        new BootBroadcast().onReceive(app, broadcast);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(BootBroadcast.TUNER_NOTIFICATION_REQUEST);
        assertEquals(app.getString(R.string.notification_title), shadowOf(posted).getContentTitle().toString());

        // Switched off after the alarm was armed: it fires, and posts nothing.
        NotificationPrefs.get().invertEnableNotifications();
        // Cleared first, so a missing notification afterwards can only come from the next
        // delivery.
        notifications.cancelAll();
        new BootBroadcast().onReceive(app, broadcast);
        assertNull(shadowOf(notifications).getNotification(BootBroadcast.TUNER_NOTIFICATION_REQUEST));
        // With reminders off, a reboot leaves no alarm scheduled, not even the one armed earlier
        // in this test.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms.getNextScheduledAlarm());
    }
}

/*
 * Checks the repeating reminder that MainActivity schedules when it pauses. The test fires that
 * alarm by hand twice. The first time nothing is queued and no notification with id 0 appears. The
 * second time the device is offline and two upload records are stored directly in the database,
 * and the notification must give that count, sit on a channel that is not muted and open
 * ExpensesLogoActivity. freshProcess runs before and after each test to keep app state from
 * leaking between tests.
 */
package com.pelbefen.expenses.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.screen.ExpensesLogoActivity;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The reminder the main screen sets when it goes to the background. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private StubServer server;
    /**
     * Kept in a field so stopServer can close the screen even when the test fails midway.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void startServer() throws Exception {
        AppHost.freshProcess();
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        AppHost.close(screen);
        server.stop();
        AppHost.freshProcess();
    }

    @Test
    public void reminderCountsTheUnsyncedExpenses() {
        Intent mainIntent = AppHost.signIn(server, "oliver", "UK", "Oliver-2024");
        // setup takes the screen through create, start and resume, so the later pause is a real
        // transition.
        screen = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        AppHost.idle();
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Nothing waits: the reminder stays silent.
        screen.pause();
        // peek leaves the alarm scheduled; 5 × 60 × 1000 = 300000 ms, a five-minute repeat.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000L, alarm.getIntervalMs());
        // Fires the alarm's intent now instead of waiting out the interval.
        shadowOf(alarms).fireAlarm(alarm);
        AppHost.idle();
        assertNull(shadowOf(notifications).getNotification(0));
        // Resumed so that the next pause schedules the alarm again.
        screen.resume();

        // Offline, two saved expenses stay queued (as the details screen stores them).
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ExpensesDatabaseManager db = new ExpensesDatabaseManager(AppHost.app());
        for (int i = 0; i < 2; i++) {
            db.storeExternalTransactionUploadData(new ExternalTransactionUploadData(new ExternalTransactionBase(null, "GBP"), "", null));
        }
        // A fresh pause reschedules the alarm, now with two records queued.
        screen.pause();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        AppHost.idle();

        Notification reminder = shadowOf(notifications).getNotification(0);
        assertNotNull(reminder);
        // The count in the text, 2, is the number of records the loop stored.
        assertEquals("2 expenses are waiting to be synchronized.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationChannel channel = notifications.getNotificationChannel(reminder.getChannelId());
        assertNotNull("Android 8+ drops a notification without a channel", channel);
        // A channel at IMPORTANCE_NONE would keep the notification from showing.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, channel.getImportance());
        assertEquals(ExpensesLogoActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}

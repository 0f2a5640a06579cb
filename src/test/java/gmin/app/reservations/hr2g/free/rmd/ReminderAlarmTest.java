package gmin.app.reservations.hr2g.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import app.backup.DatabaseHelper;
import app.backup.ReminderDao;
import app.prefs.ReminderScheduler;
import gmin.app.reservations.hr2g.free.R;

/** Appointment reminders: the alarms set for them, the check they start, the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "gmin."})
public class ReminderAlarmTest {
    private Application ctx;
    private DatabaseHelper db;
    private NotificationManager nm;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = RmdTestData.start(ctx, 12);
        RmdTestData.startWorkManager(ctx);
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void reminderOfTomorrowsAppointmentFiresNotification() throws Exception {
        long cu = RmdTestData.customer(ctx, db, 1, "Anna", "Berg", "+4917012345");
        RmdTestData.appointment(ctx, db, 1, 10, "," + cu, 4, -1); // one hour before
        new ReminderScheduler().rescheduleAll(ctx, db);            // as the appointment screen's save does

        List<ShadowAlarmManager.ScheduledAlarm> alarms = RmdTestData.alarms(ctx, "AT");
        assertEquals(1, alarms.size());
        assertEquals(RmdTestData.day(1, 9).getTimeInMillis(), alarms.get(0).getTriggerAtMs());
        RmdTestData.fire(ctx, alarms.get(0));

        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.endsWith("10:00  Anna Berg"));
        assertEquals(ctx.getString(R.string.text_NC_ID_Notifications_stbar), n.getChannelId());
        // the alarm tone starts, and the fired reminder is gone
        Intent audio = shadowOf(ctx).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), audio.getComponent().getClassName());
        assertEquals(0, ReminderDao.getDueReminders(ctx, db, 2).size());
        // swiping the notification away stops the alarm tone
        assertTrue(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false));
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", true));
    }

    @Test
    public void rebootSetsAlarmsAgainAndFiresTheMissedReminder() throws Exception {
        long cu = RmdTestData.customer(ctx, db, 1, "Anna", "Berg", "+4917012345");
        RmdTestData.appointment(ctx, db, 1, 10, "," + cu, 4, -1);
        RmdTestData.appointment(ctx, db, 1, 15, "," + cu, 4, -1);
        new ReminderScheduler().rescheduleAll(ctx, db);
        assertEquals(2, RmdTestData.alarms(ctx, "AT").size());

        // switched off over the 9:00 reminder, on again at 9:30 tomorrow
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        RmdTestData.setClock(RmdTestData.day(1, 9).getTimeInMillis() + 30 * 60 * 1000L);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        RmdTestData.awaitWork(ctx, 0);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = RmdTestData.alarms(ctx, "AT");
        assertEquals(1, alarms.size());
        assertEquals(RmdTestData.day(1, 14).getTimeInMillis(), alarms.get(0).getTriggerAtMs());
        assertEquals(1, RmdTestData.alarms(ctx, "hr2gf938uk9fd5").size());
        assertEquals(1, shadowOf(nm).size());
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("10:00"));
    }

    @Test
    public void noReminderAndPastRemindersSetNoAlarmAndTheDailyCheckShowsNothing() throws Exception {
        long cu = RmdTestData.customer(ctx, db, 1, "Anna", "Berg", "+4917012345");
        RmdTestData.appointment(ctx, db, 1, 10, "," + cu, -1, -1); // no reminder
        RmdTestData.appointment(ctx, db, 0, 13, "," + cu, 5, 7);   // 11:00 today and 8:00 yesterday: past
        new ReminderScheduler().rescheduleAll(ctx, db);

        assertEquals(0, RmdTestData.alarms(ctx, "AT").size());
        assertEquals(0, ReminderDao.getDueReminders(ctx, db, 2).size());
        List<ShadowAlarmManager.ScheduledAlarm> daily = RmdTestData.alarms(ctx, "hr2gf938uk9fd5");
        assertEquals(RmdTestData.day(1, 0).getTimeInMillis() + 12000, daily.get(0).getTriggerAtMs());
        RmdTestData.fire(ctx, daily.get(0));
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(ctx).getNextStartedService());
    }
}

package gmin.app.reservations.hr2g.free.rmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.shadows.ShadowAlarmManager;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.R;

/**
 * Shared set-up of the reminder and message tests: the splash's default database without its
 * sample appointments and customers, customers and appointments stored as their screens store
 * them, alarms and workers. Tests that run the app's packages instrumented (@Config
 * instrumentedPackages) make the app read System.currentTimeMillis() from Robolectric's clock,
 * which these helpers move (forward only).
 */
public class RmdTestData {

    /** Fresh default database, the app clock at today hh:00. */
    public static DatabaseHelper start(Context ctx, int hour) {
        setClock(day(0, hour).getTimeInMillis());
        DatabaseHelper db = new DatabaseHelper(ctx);
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_appointment), null, null);
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_user), null, null);
        return db;
    }

    /**
     * A WorkManager of this test's application (the manifest's start-up provider does not run here)
     * that runs its workers in place, on the main looper: its in-memory test database lets Room
     * take the main thread.
     */
    public static void startWorkManager(Context ctx) {
        Configuration cfg = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
    }

    public static void setClock(long millis) {
        SystemClock.setCurrentTimeMillis(millis);
    }

    /** dayOffset days from today at hour:00. */
    public static Calendar day(int dayOffset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static long customer(Context ctx, DatabaseHelper db, long group, String firstName, String surname, String phone) {
        ContentValues cu = new ContentValues();
        cu.put(ctx.getString(R.string.tc_user_group_id), group);
        cu.put(ctx.getString(R.string.tc_user_phonebook_id), 0);
        cu.put(ctx.getString(R.string.tc_user_surname), firstName);
        cu.put(ctx.getString(R.string.tc_user_name), surname);
        cu.put(ctx.getString(R.string.tc_user_tel_no), phone);
        cu.put(ctx.getString(R.string.tc_user_email), "");
        cu.put(ctx.getString(R.string.tc_user_address), "");
        cu.put(ctx.getString(R.string.tc_user_note), "");
        return db.getWritableDatabase().insertOrThrow(ctx.getString(R.string.db_tbl_user), null, cu);
    }

    /** An appointment dayOffset days from today at hour:00 for an hour, with the two reminder modes. */
    public static long appointment(Context ctx, DatabaseHelper db, int dayOffset, int hour, String persons, int reminderMode, int smsReminderMode) {
        Calendar t = day(dayOffset, hour);
        ContentValues ap = new ContentValues();
        ap.put(ctx.getString(R.string.tc_rsv_year), t.get(Calendar.YEAR));
        ap.put(ctx.getString(R.string.tc_rsv_month), t.get(Calendar.MONTH));
        ap.put(ctx.getString(R.string.tc_rsv_day), t.get(Calendar.DAY_OF_MONTH));
        ap.put(ctx.getString(R.string.tc_rsv_hour), hour);
        ap.put(ctx.getString(R.string.tc_rsv_minute), 0);
        ap.put(ctx.getString(R.string.tc_rsv_end_hour), hour + 1);
        ap.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        ap.put(ctx.getString(R.string.tc_rsv_grp_id), 1);
        ap.put(ctx.getString(R.string.tc_rsv_title), "");
        ap.put(ctx.getString(R.string.tc_rsv_persons_list), persons);
        ap.put(ctx.getString(R.string.tc_reminder_mode), reminderMode);
        ap.put(ctx.getString(R.string.tc_sms_reminder_mode), smsReminderMode);
        return db.getWritableDatabase().insertOrThrow(ctx.getString(R.string.db_tbl_appointment), null, ap);
    }

    /** The scheduled alarms sent to the given receiver action, earliest first. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context ctx, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> res = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                res.add(a);
        res.sort((a, b) -> Long.compare(a.getTriggerAtMs(), b.getTriggerAtMs()));
        return res;
    }

    /** Moves the clock to the alarm's time, fires it and waits for the reminder check it queues. */
    public static void fire(Context ctx, ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        int before = works(ctx).size();
        setClock(alarm.getTriggerAtMs() + 1000);
        shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        awaitWork(ctx, before);
    }

    /** Every BgWorker run queued so far. */
    public static List<WorkInfo> works(Context ctx) throws Exception {
        return WorkManager.getInstance(ctx).getWorkInfosByTag(BgWorker.class.getName()).get();
    }

    /** Runs the main looper until more than queuedBefore BgWorker runs are queued and all have finished; fails after 20 s. */
    public static void awaitWork(Context ctx, int queuedBefore) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> works = works(ctx);
            boolean done = works.size() > queuedBefore;
            for (WorkInfo w : works)
                done &= w.getState().isFinished();
            if (done)
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the reminder check did not run within 20 s: " + works);
            Thread.sleep(20);
        }
    }
}

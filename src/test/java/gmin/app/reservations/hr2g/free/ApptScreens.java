package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.schema.DatabaseMigrator;

/**
 * Steps shared by the appointment tests (not a test itself): the splash's default database with
 * the permissions a reminder needs granted, the editor started as the main screen starts it,
 * screens followed and answered, views found by their text.
 */
public final class ApptScreens {

    public static DatabaseHelper freshDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(ctx);
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return db;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    public static void answer(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The first TextView (or Button) under v whose trimmed text starts with the given text. */
    public static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().startsWith(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The editor as the main screen's hour menu starts it. */
    public static AddAppointmentActivity newEditor(int year, int month, int day, int hour, int minute) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAppointmentActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        return start(AddAppointmentActivity.class, intent);
    }

    /** The editor as the main screen's appointment menu starts it. */
    public static AddAppointmentActivity openEditor(long appointmentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAppointmentActivity.class);
        intent.putExtra("appointment_db_id", Long.valueOf(appointmentId));
        return start(AddAppointmentActivity.class, intent);
    }

    /** Adds the customer the way CustomersActivity's pick mode answers the editor. */
    public static void pickCustomer(AddAppointmentActivity editor, long customerId) {
        click(editor, R.id.add_cu_iv);
        Intent request = shadowOf(editor).getNextStartedActivity();
        assertEquals(CustomersActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("pid", customerId));
        idle();
    }

    /** OK runs the save 20 ms later. */
    public static void save(AddAppointmentActivity editor) {
        editor.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Books through the editor; returns the new row's id. */
    public static long book(int year, int month, int day, int hour, int minute, long customerId) {
        AddAppointmentActivity editor = newEditor(year, month, day, hour, minute);
        if (customerId > 0) pickCustomer(editor, customerId);
        save(editor);
        assertTrue(editor.isFinishing());
        long id = -1;
        Context ctx = RuntimeEnvironment.getApplication();
        for (app.backup.PersonRecord r : AppointmentDb.getAppointmentsForDay(year, month, day, ctx, new DatabaseHelper(ctx)))
            id = Math.max(id, r.getPersonId());
        return id;
    }
}

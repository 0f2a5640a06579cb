package gmin.app.reservations.hr2g.free.srch2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.ServantDao;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

/**
 * Steps shared by the search tests (not a test itself): the splash's default database plus two
 * customers, two employees and three appointments made through the app's writers, the search
 * task run in place, lists laid out, popups answered.
 */
public class SearchScreens {

    public final Context ctx = RuntimeEnvironment.getApplication();
    public final DatabaseHelper db = new DatabaseHelper(ctx);
    public long anna, bruno, eva, max;
    /** Anna with Eva in 5 days at 9:00, Bruno with Max in 6 days at 11:00, Anna with Max in 7 days at 14:00. */
    public long haircut, colour, massage;

    public SearchScreens() {
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        eva = employee(a, "Eva", "Stone", R.integer.SERVANT1_CONST_ID);
        max = employee(a, "Max", "Ruiz", R.integer.SERVANT2_CONST_ID);
        anna = customer(a, "Anna", "Kowalska");
        bruno = customer(a, "Bruno", "Meier");
        haircut = appointment(a, 5, 9, anna, eva, "Haircut", "bring the blue scarf");
        colour = appointment(a, 6, 11, bruno, max, "Colour", "refresh of the ends");
        massage = appointment(a, 7, 14, anna, max, "Massage", "back and neck");
    }

    private long employee(Activity a, String name, String surname, int constId) {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_servant_name), name);
        v.put(ctx.getString(R.string.tc_servant_surname), surname);
        v.put(ctx.getString(R.string.tc_servant_const_id), ctx.getResources().getInteger(constId));
        return ServantDao.insertServant(v, a, db);
    }

    private long customer(Activity a, String name, String surname) {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_user_name), name);
        v.put(ctx.getString(R.string.tc_user_surname), surname);
        v.put(ctx.getString(R.string.tc_user_tel_no), "");
        v.put(ctx.getString(R.string.tc_user_email), "");
        v.put(ctx.getString(R.string.tc_user_note), "");
        return CustomerDb.insertCustomer(v, a, db);
    }

    private long appointment(Activity a, int daysAhead, int hour, long customer, long employee, String title, String note) {
        Calendar c = day(daysAhead);
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        v.put(ctx.getString(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        v.put(ctx.getString(R.string.tc_rsv_day), c.get(Calendar.DAY_OF_MONTH));
        v.put(ctx.getString(R.string.tc_rsv_hour), hour);
        v.put(ctx.getString(R.string.tc_rsv_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), hour + 1);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_duration), 60);
        v.put(ctx.getString(R.string.tc_rsv_title), title);
        v.put(ctx.getString(R.string.tc_rsv_note), note);
        v.put(ctx.getString(R.string.tc_rsv_grp_id), employee);
        v.put(ctx.getString(R.string.tc_rsv_persons_list), "" + customer);
        return AppointmentDb.insertAppointment(v, a, db);
    }

    public static Calendar day(int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        return c;
    }

    /** A result row's date text for the appointment in that many days at that hour. */
    public String when(int daysAhead, int hour) {
        Calendar c = day(daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return DateTimeFormats.formatFullDateTime(ctx, c);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The screen's result list laid out, or null before the first search. */
    public static RecyclerView list(Activity activity) {
        idle();
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rows_recycler_view);
        if (rv.getAdapter() == null) return null;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    public static View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The content of the popup shown last (group picker, options). */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Picks an employee by its button text ("surname" + "name") in the group picker shown last. */
    public static void pickEmployee(String label) {
        LinearLayout items = (LinearLayout) popup().findViewById(R.id.items_list_ll);
        for (int i = 0; i < items.getChildCount(); i++)
            if (label.equals(((TextView) items.getChildAt(i)).getText().toString())) items.getChildAt(i).performClick();
        idle();
    }

    /** Answers the date picker the date button opened, as DatePickerAct does: svi, y, zero-based m, d. */
    public static void pickDate(Activity activity, int buttonId, int daysAhead) {
        click(activity, buttonId);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Calendar c = day(daysAhead);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("svi", pick.getIntExtra("svi", -1))
                .putExtra("y", c.get(Calendar.YEAR)).putExtra("m", c.get(Calendar.MONTH)).putExtra("d", c.get(Calendar.DAY_OF_MONTH)));
        idle();
    }
}

package gmin.app.reservations.hr2g.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;
import widget.DayButton;
import widget.HourButton;

@RunWith(RobolectricTestRunner.class)
public class MainExploreTest {
    Context ctx;

    @Before
    public void db() {
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, new DatabaseHelper(ctx));
    }

    ActivityController<CsAppMl21Activity> start() {
        Intent i = new Intent(ctx, CsAppMl21Activity.class);
        i.putExtra("start_lang", "");
        ActivityController<CsAppMl21Activity> c = Robolectric.buildActivity(CsAppMl21Activity.class, i).setup();
        idle();
        return c;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void dump(View v, String ind) {
        String s = v.getClass().getSimpleName();
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        if (v.getContentDescription() != null) s += " cd=" + v.getContentDescription();
        if (v instanceof AppointmentButton) s += " id=" + ((AppointmentButton) v).getAppointmentId();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) s += " top=" + ((ViewGroup.MarginLayoutParams) lp).topMargin + " h=" + lp.height + " w=" + lp.width;
        System.out.println(ind + s);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static int count(View v, Class<?> t) {
        int n = t.isInstance(v) ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), t);
        return n;
    }

    static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.getContentView();
    }

    @Test
    public void grid() {
        CsAppMl21Activity a = start().get();
        System.out.println("date btn: " + ((Button) a.findViewById(R.id.date_buttonH)).getText());
        System.out.println("hours " + count(a.findViewById(R.id.hours), HourButton.class)
                + " days " + count(a.findViewById(R.id.days_header), DayButton.class)
                + " appts " + count(a.findViewById(R.id.days_container), AppointmentButton.class));
        dump(a.findViewById(R.id.days_container), "");
    }

    @Test
    public void bookAndMoveAndDelete() {
        CsAppMl21Activity a = start().get();
        LinearLayout days = a.findViewById(R.id.days_container);
        DayLinearLayout d1 = (DayLinearLayout) days.getChildAt(3);
        System.out.println("col " + d1.day + "-" + d1.week + "-" + d1.column);
        float y = 4 * a.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) + 2;
        long t = SystemClock.uptimeMillis();
        d1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        d1.performLongClick();
        idle();
        View pv = popup();
        System.out.println("popup title: " + ((TextView) pv.findViewById(R.id.hdr_text_tv)).getText());
        pv.findViewById(R.id.hour_menu_add).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("started " + next.getComponent().getShortClassName() + " " + next.getExtras());
    }

    static AppointmentButton findAppt(View v, String label) {
        if (v instanceof AppointmentButton && ((AppointmentButton) v).getText().toString().equals(label)) return (AppointmentButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AppointmentButton b = findAppt(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }

    void touchRow(CsAppMl21Activity a, DayLinearLayout d, int row) {
        float y = row * a.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) + 2;
        long t = SystemClock.uptimeMillis();
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
    }

    static String row(Context ctx, long id) {
        android.content.ContentValues v = AppointmentDb.getAppointmentValues(id, ctx, new DatabaseHelper(ctx));
        return v == null ? "none" : v.getAsString("rsv_year") + "-" + v.get("rsv_month") + "-" + v.get("rsv_day") + " " + v.get("rsv_hour") + ":" + v.get("rsv_minute") + " st=" + v.get("rsv_state") + " " + v;
    }

    @Test
    public void fullJobs() {
        ActivityController<CsAppMl21Activity> c = start();
        CsAppMl21Activity a = c.get();
        LinearLayout days = a.findViewById(R.id.days_container);
        DayLinearLayout d1 = (DayLinearLayout) days.getChildAt(3);
        touchRow(a, d1, 4);
        d1.performLongClick();
        idle();
        popup().findViewById(R.id.hour_menu_add).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        ActivityController<AddAppointmentActivity> ec = Robolectric.buildActivity(AddAppointmentActivity.class, next).setup();
        AddAppointmentActivity e = ec.get();
        ((TextView) e.findViewById(R.id.title_edit)).setText("Booked");
        e.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        System.out.println("editor finishing " + e.isFinishing() + " result " + shadowOf(e).getResultCode() + " " + shadowOf(e).getResultIntent());
        shadowOf(a).receiveResult(next, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        c.pause().resume();
        idle();
        AppointmentButton b = findAppt(days, "Booked");
        System.out.println("booked button " + b + (b == null ? "" : " id=" + b.getAppointmentId() + " " + row(a, b.getAppointmentId())));
        long id = b.getAppointmentId();
        // move: to cache, then another day and hour
        b.performLongClick();
        idle();
        View pv = popup();
        System.out.println("appt popup: " + ((TextView) pv.findViewById(R.id.hdr_text_tv)).getText());
        pv.findViewById(R.id.hour_item_menu_move2cache).performClick();
        idle();
        System.out.println("cache children " + ((LinearLayout) a.findViewById(R.id.cache_layout)).getChildCount() + " " + row(a, id));
        DayLinearLayout d2 = (DayLinearLayout) days.getChildAt(7);
        touchRow(a, d2, 10);
        d2.performLongClick();
        idle();
        pv = popup();
        System.out.println("free popup: " + ((TextView) pv.findViewById(R.id.hdr_text_tv)).getText() + " put vis=" + pv.findViewById(R.id.hour_menu_put_from_cache_ll).getVisibility());
        pv.findViewById(R.id.hour_menu_put_from_cache).performClick();
        idle();
        System.out.println("after put: cache " + ((LinearLayout) a.findViewById(R.id.cache_layout)).getChildCount() + " " + row(a, id));
        b = findAppt(days, "Booked");
        System.out.println("button now in " + (b == null ? null : ((DayLinearLayout) b.getParent().getParent()).getContentDescription()));
        // delete
        b.performLongClick();
        idle();
        popup().findViewById(R.id.hour_item_menu_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        System.out.println("after delete " + row(a, id) + " btn " + findAppt(days, "Booked"));
    }

    static String firstDay(Activity a) {
        LinearLayout h = a.findViewById(R.id.days_header);
        for (int i = 0; i < h.getChildCount(); i++) if (h.getChildAt(i) instanceof DayButton) return ((DayButton) h.getChildAt(i)).getText().toString();
        return null;
    }

    @Test
    public void navigation() {
        ActivityController<CsAppMl21Activity> c = start();
        CsAppMl21Activity a = c.get();
        System.out.println("first " + firstDay(a) + " date " + ((Button) a.findViewById(R.id.date_buttonH)).getText());
        a.findViewById(R.id.date_arr_right).performClick(); idle();
        System.out.println("next " + firstDay(a) + " date " + ((Button) a.findViewById(R.id.date_buttonH)).getText());
        a.findViewById(R.id.date_arr_left).performClick(); idle();
        a.findViewById(R.id.date_arr_left).performClick(); idle();
        System.out.println("prev " + firstDay(a) + " date " + ((Button) a.findViewById(R.id.date_buttonH)).getText());
        a.findViewById(R.id.date_buttonH).performClick(); idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("picker " + next.getComponent().getShortClassName() + " " + next.getExtras());
        ActivityController<DatePickerAct> pc = Robolectric.buildActivity(DatePickerAct.class, next).setup();
        Intent res = new Intent(); res.putExtra("y", 2027); res.putExtra("m", 2); res.putExtra("d", 10);
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, res);
        c.pause().resume(); idle();
        System.out.println("picked " + firstDay(a) + " date " + ((Button) a.findViewById(R.id.date_buttonH)).getText());
        for (int k = 0; k < 3; k++) {
            a.findViewById(R.id.hour_btns_topSpare).performClick(); idle();
            popup().findViewById(R.id.app_opt_dayWeekSwitch).performClick(); idle();
            System.out.println("days now " + count(a.findViewById(R.id.days_header), DayButton.class));
        }
    }

    @Test
    public void options() {
        ActivityController<CsAppMl21Activity> c = start();
        CsAppMl21Activity a = c.get();
        int[] ids = {R.id.app_opt_mapView, R.id.app_opt_customers, R.id.app_opt_tasks, R.id.app_opt_save2file, R.id.app_opt_grpmsg, R.id.app_opt_settings};
        for (int id : ids) open(c, a, id, 0);
        for (int id : new int[]{R.id.searchbyname_btn, R.id.searchbytext_btn, R.id.searchbygroup_btn}) open(c, a, R.id.app_opt_search, id);
    }

    void open(ActivityController<CsAppMl21Activity> c, CsAppMl21Activity a, int id, int sub) {
        a.findViewById(R.id.hour_btns_topSpare).performClick(); idle();
        popup().findViewById(id).performClick(); idle();
        if (sub != 0) { popup().findViewById(sub).performClick(); idle(); }
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("option " + a.getResources().getResourceEntryName(sub != 0 ? sub : id) + " -> " + (next == null ? null : next.getComponent().getShortClassName()));
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> t = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> oc = Robolectric.buildActivity(t, next).setup();
            idle();
            oc.get().onBackPressed(); idle();
            System.out.println("   opened, finishing=" + oc.get().isFinishing());
            shadowOf(a).receiveResult(next, Activity.RESULT_CANCELED, null);
            c.pause().resume(); idle();
            System.out.println("   back, appts " + count(a.findViewById(R.id.days_container), AppointmentButton.class) + " progress " + a.findViewById(R.id.running_circle_progress_rl).getVisibility());
        } catch (Throwable ex) {
            System.out.println("   FAILED " + ex);
            ex.printStackTrace(System.out);
        }
    }

    static HourButton hourBtn(Activity a, int i) { return (HourButton) ((LinearLayout) a.findViewById(R.id.hours)).getChildAt(i); }

    @Test
    public void more() {
        ActivityController<CsAppMl21Activity> c = start();
        CsAppMl21Activity a = c.get();
        LinearLayout days = a.findViewById(R.id.days_container);
        System.out.println("date " + ((Button) a.findViewById(R.id.date_buttonH)).getText());
        // cache path: move Title0 to cache, then select Wednesday column and hour 14:00, cache popup move2hr
        AppointmentButton b = findAppt(days, "Title0");
        long id = b.getAppointmentId();
        b.performLongClick(); idle();
        popup().findViewById(R.id.hour_item_menu_move2cache).performClick(); idle();
        DayLinearLayout d = (DayLinearLayout) days.getChildAt(5);
        touchRow(a, d, 0);
        hourBtn(a, 16).performClick(); idle();
        System.out.println("hour sel " + hourBtn(a, 16).getText() + " " + hourBtn(a, 16).selected);
        LinearLayout cache = a.findViewById(R.id.cache_layout);
        System.out.println("cache btn " + ((Button) cache.getChildAt(0)).getText());
        cache.getChildAt(0).performLongClick(); idle();
        View pv = popup();
        System.out.println("cache popup " + ((TextView) pv.findViewById(R.id.hdr_text_tv)).getText());
        pv.findViewById(R.id.cache_item_menu_move2hr).performClick(); idle();
        System.out.println("after move2hr " + row(a, id) + " cache " + cache.getChildCount());
        // hour button long press popup
        hourBtn(a, 2).performLongClick(); idle();
        pv = popup();
        System.out.println("hour popup " + ((TextView) pv.findViewById(R.id.hdr_text_tv)).getText());
        pv.findViewById(R.id.hour_menu_add).performClick(); idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("  -> " + next.getComponent().getShortClassName() + " " + next.getExtras());
        // day header click
        LinearLayout h = a.findViewById(R.id.days_header);
        DayButton db = null; int n = 0;
        for (int i = 0; i < h.getChildCount(); i++) if (h.getChildAt(i) instanceof DayButton && n++ == 2) db = (DayButton) h.getChildAt(i);
        db.performClick(); idle();
        System.out.println("after header click first " + firstDay(a) + " date " + ((Button) a.findViewById(R.id.date_buttonH)).getText());
        // day label long click menu
        db = null;
        for (int i = 0; i < h.getChildCount(); i++) if (h.getChildAt(i) instanceof DayButton) { db = (DayButton) h.getChildAt(i); break; }
        db.performLongClick(); idle();
        pv = popup();
        System.out.println("day menu " + ((TextView) pv.findViewById(R.id.hdr_text_tv)).getText() + " move enabled " + pv.findViewById(R.id.move_all_btn).isEnabled());
        pv.findViewById(R.id.move_all_btn).performClick(); idle();
        next = shadowOf(a).getNextStartedActivity();
        System.out.println("  -> " + next.getComponent().getShortClassName() + " " + next.getExtras());
    }

    @Test
    public void outsideHours() {
        DatabaseHelper dh = new DatabaseHelper(ctx);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        for (int[] t : new int[][]{{7, 0, 7, 30}, {20, 0, 20, 45}}) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("rsv_year", cal.get(java.util.Calendar.YEAR)); v.put("rsv_month", cal.get(java.util.Calendar.MONTH)); v.put("rsv_day", cal.get(java.util.Calendar.DAY_OF_MONTH));
            v.put("rsv_hour", t[0]); v.put("rsv_minute", t[1]); v.put("rsv_end_hour", t[2]); v.put("rsv_end_minute", t[3]); v.put("rsv_duration", -1);
            v.put("rsv_state", 1); v.put("rsv_title", "Out" + t[0]); v.put("rsv_grp_id", 2); v.put("rsv_persons_list", "");
            dh.getWritableDatabase().insert("db_tbl_appointment", null, v);
        }
        CsAppMl21Activity a = start().get();
        LinearLayout hours = a.findViewById(R.id.hours);
        System.out.println("rows " + hours.getChildCount() + " first " + hourBtn(a, 0).getText() + " last " + hourBtn(a, hours.getChildCount() - 1).getText());
        dump(a.findViewById(R.id.days_container).getParent() instanceof View ? ((ViewGroup) a.findViewById(R.id.days_container)).getChildAt(1) : null, "");
    }
}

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
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;
import widget.DayButton;
import widget.HourButton;

/** Test helpers for the main calendar: start it as the splash does, read and touch its grid. */
class CsAppMainScreen {

    /** The default database as the splash builds it. */
    static Context defaultDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, new DatabaseHelper(ctx));
        return ctx;
    }

    /** The main screen with the splash's extras. */
    static ActivityController<CsAppMl21Activity> start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CsAppMl21Activity.class);
        i.putExtra("start_lang", "");
        ActivityController<CsAppMl21Activity> c = Robolectric.buildActivity(CsAppMl21Activity.class, i).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static <T extends View> ArrayList<T> all(View v, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(v))
            out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static ArrayList<AppointmentButton> appointmentButtons(Activity a) {
        return all(a.findViewById(R.id.days_container), AppointmentButton.class, new ArrayList<AppointmentButton>());
    }

    static ArrayList<DayLinearLayout> dayColumns(Activity a) {
        return all(a.findViewById(R.id.days_container), DayLinearLayout.class, new ArrayList<DayLinearLayout>());
    }

    static ArrayList<DayButton> dayButtons(Activity a) {
        return all(a.findViewById(R.id.days_header), DayButton.class, new ArrayList<DayButton>());
    }

    static ArrayList<HourButton> hourButtons(Activity a) {
        return all(a.findViewById(R.id.hours), HourButton.class, new ArrayList<HourButton>());
    }

    static AppointmentButton button(Activity a, String label) {
        for (AppointmentButton b : appointmentButtons(a))
            if (b.getText().toString().equals(label))
                return b;
        return null;
    }

    static DayLinearLayout columnOf(View button) {
        View v = button;
        while (!(v instanceof DayLinearLayout))
            v = (View) v.getParent();
        return (DayLinearLayout) v;
    }

    /** Touches a day column on a time-slot row and holds it: the free-place popup opens. */
    static void holdSlot(Activity a, DayLinearLayout column, int row) {
        float y = row * a.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) + 2;
        long t = SystemClock.uptimeMillis();
        column.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        column.performLongClick();
        idle();
    }

    static LinearLayout cache(Activity a) {
        return a.findViewById(R.id.cache_layout);
    }
}

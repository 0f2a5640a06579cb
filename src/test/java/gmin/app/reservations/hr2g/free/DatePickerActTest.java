package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.ApptScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DatabaseHelper;

/** The date picker as the main screen's day menu and date button start it. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerActTest {
    Context ctx;
    DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = freshDatabase();
    }

    @Test
    public void movesAndCopiesADayToAnotherPickedDay() {
        long id = book(2031, 2, 12, 10, 0, 1);
        Intent start = new Intent(ctx, CsAppMl21Activity.class).putExtra("start_lang", "");
        CsAppMl21Activity main = start(CsAppMl21Activity.class, start);

        main.showDayLabelMenu(2031, 2, 12, main.findViewById(R.id.date_buttonH), main);
        popup().findViewById(R.id.move_all_btn).performClick();
        DatePickerAct picker = follow(main, DatePickerAct.class);
        findText(picker.findViewById(R.id.month_days_table), "19").performClick();
        answer(main, picker);
        assertEquals(19, (int) AppointmentDb.getAppointmentValues(id, ctx, db).getAsInteger(ctx.getString(R.string.tc_rsv_day)));

        main.showDayLabelMenu(2031, 2, 19, main.findViewById(R.id.date_buttonH), main);
        popup().findViewById(R.id.copy_all_btn).performClick();
        picker = follow(main, DatePickerAct.class);
        picker.findViewById(R.id.date_arr_left).performClick();
        findText(picker.findViewById(R.id.month_days_table), "28").performClick();
        answer(main, picker);
        ContentValues copy = AppointmentDb.getOkAppointmentsForDay(ctx, db, 2031, 1, 28).get(0).getValues();
        assertEquals(10, (int) copy.getAsInteger(ctx.getString(R.string.tc_rsv_hour)));
        assertEquals(1, AppointmentDb.getOkAppointmentsForDay(ctx, db, 2031, 2, 19).size());
    }

    @Test
    public void monthEdges() {
        Intent intent = new Intent(ctx, DatePickerAct.class).putExtra("svi", R.id.date_buttonH)
                .putExtra("y", 2031).putExtra("m", 11).putExtra("d", 31);
        DatePickerAct picker = start(DatePickerAct.class, intent);
        picker.findViewById(R.id.date_arr_right).performClick();
        assertTrue(((TextView) picker.findViewById(R.id.top_center_tv)).getText().toString().endsWith(" 2032"));
        // January 2032 starts on a Thursday: three blank cells open the Monday-based first week
        TableLayout grid = picker.findViewById(R.id.month_days_table);
        TableRow firstWeek = (TableRow) grid.getChildAt(2);
        assertEquals("", ((TextView) firstWeek.getChildAt(2)).getText().toString());
        assertEquals("1", ((TextView) firstWeek.getChildAt(3)).getText().toString());
        firstWeek.getChildAt(3).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(2032, result.getIntExtra("y", -1));
        assertEquals(0, result.getIntExtra("m", -1));
        assertEquals(1, result.getIntExtra("d", -1));
        assertEquals(11, result.getIntExtra("fm", -1));
        assertEquals(R.id.date_buttonH, result.getIntExtra("svi", -1));

        // the earliest month shown is January 1970
        picker = start(DatePickerAct.class, new Intent(ctx, DatePickerAct.class).putExtra("svi", R.id.date_buttonH)
                .putExtra("y", 1970).putExtra("m", 0).putExtra("d", 10));
        String shown = ((TextView) picker.findViewById(R.id.top_center_tv)).getText().toString();
        picker.findViewById(R.id.date_arr_left).performClick();
        assertEquals(shown, ((TextView) picker.findViewById(R.id.top_center_tv)).getText().toString());
    }
}

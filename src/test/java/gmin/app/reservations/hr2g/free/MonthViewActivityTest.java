package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.ApptScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DateTimeFormats;

/** The month view opened on a month with extras y, m, d. */
@RunWith(RobolectricTestRunner.class)
public class MonthViewActivityTest {
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        freshDatabase();
    }

    MonthViewActivity open(int year, int month) {
        return start(MonthViewActivity.class, new Intent(ctx, MonthViewActivity.class)
                .putExtra("y", year).putExtra("m", month).putExtra("d", 1));
    }

    int dayColor(MonthViewActivity view, String day) {
        return findText(view.findViewById(R.id.month_days_table), day).getCurrentTextColor();
    }

    @Test
    public void marksTheBookedDays() {
        book(2031, 2, 12, 10, 0, 1);
        book(2031, 2, 20, 9, 0, 2);
        MonthViewActivity view = open(2031, 2);
        assertEquals(Color.YELLOW, dayColor(view, "12"));
        assertEquals(Color.YELLOW, dayColor(view, "20"));
        assertEquals(Color.LTGRAY, dayColor(view, "13"));

        findText(view.findViewById(R.id.month_days_table), "20").performClick();
        Intent result = shadowOf(view).getResultIntent();
        assertEquals(2031, result.getIntExtra("to_year", -1));
        assertEquals(2, result.getIntExtra("to_month", -1));
        assertEquals(20, result.getIntExtra("to_day", -1));
    }

    @Test
    public void opensOnJanuaryAndStepsBackOverTheYear() {
        book(2031, 11, 31, 10, 0, 1);
        MonthViewActivity view = open(2032, 0);
        Calendar january = Calendar.getInstance();
        january.set(2032, 0, 1);
        assertEquals(DateTimeFormats.formatMonthName(january) + " 2032",
                ((TextView) view.findViewById(R.id.date_buttonH)).getText().toString());

        view.findViewById(R.id.date_arr_left).performClick();
        assertTrue(((TextView) view.findViewById(R.id.date_buttonH)).getText().toString().endsWith(" 2031"));
        assertEquals(Color.YELLOW, dayColor(view, "31"));
    }
}

package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmin.app.reservations.hr2g.free.MassMessageActivity2;
import gmin.app.reservations.hr2g.free.R;

/** The reminder picker of the appointment, task and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class ReminderUtilsTest {

    @Test
    public void dayBeforeReminderIsPickedWithItsCodeAndClock() {
        Activity act = Robolectric.buildActivity(MassMessageActivity2.class).setup().get();
        final int[] picked = {0};
        ReminderUtils.showReminderPopup(act, act.findViewById(R.id.ok_btn), "?", R.layout.sel_rmd_dlg,
                new int[]{R.id.btn_normd, R.id.rmd_1h, R.id.rmd_1d8, R.id.rmd_1d19}, m -> { picked[0] = m.arg1; return true; });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Button at8 = popup.getContentView().findViewById(R.id.rmd_1d8);
        assertEquals(DateTimeFormats.formatClock(act, 8, 0) + " " + act.getString(R.string.text_rmd_dayBefore), at8.getText().toString());
        at8.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, picked[0]);
        assertFalse(popup.isShowing());
        // the day-before reminders show the clock of their own hour
        assertEquals(R.drawable.ic_clock2_8am, ReminderUtils.getReminderIcon(act, 7));
        assertEquals(R.drawable.ic_clock2_11am, ReminderUtils.getReminderIcon(act, 8));
        assertEquals(R.drawable.ic_clock2_4pm, ReminderUtils.getReminderIcon(act, 9));
        assertEquals(R.drawable.ic_clock2_7pm, ReminderUtils.getReminderIcon(act, 10));
    }
}

package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.srch2.SearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.backup.DateTimeFormats;
import gmin.app.reservations.hr2g.free.srch2.SearchScreens;

/** The per-service (employee group) search screen: a tapped row goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class SearchServiceReservationActivityTest {

    @Test
    public void aServicesAppointmentsAreListedAndATappedOneIsReturned() {
        new SearchScreens();
        SearchServiceReservationActivity screen = start(SearchServiceReservationActivity.class, new Intent());
        click(screen, R.id.srchPerSrvc_service_spinner_btn);
        pickEmployee("RuizMax");

        LinearLayout rows = screen.findViewById(R.id.text_rows_ll);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();

        Calendar in6 = day(6);
        assertTrue(screen.isFinishing());
        Intent picked = shadowOf(screen).getResultIntent();
        assertEquals(in6.get(Calendar.YEAR), picked.getIntExtra("to_year", 0));
        assertEquals(in6.get(Calendar.MONTH), picked.getIntExtra("to_month", 0));
        assertEquals(in6.get(Calendar.DAY_OF_MONTH), picked.getIntExtra("to_day", 0));
        assertEquals(DateTimeFormats.formatClock(screen, 11, 0), picked.getStringExtra("to_time"));
    }
}

package gmin.app.reservations.hr2g.free.srch2;

import static gmin.app.reservations.hr2g.free.srch2.SearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity;

import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.R;

/** The employee (group) search the main screen's search menu opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchResourceRsv_v2Test {

    @Test
    public void anEmployeeFindsTheirAppointmentsAndARowOpensForEditing() {
        SearchScreens data = new SearchScreens();
        // as the main screen's "by group" button starts it
        SearchResourceRsv_v2 screen = start(SearchResourceRsv_v2.class,
                new Intent(data.ctx, SearchResourceRsv_v2.class).putExtra("m", 1));

        // no employee picked yet: nothing found
        click(screen, R.id.search_btn);
        assertEquals(0, list(screen).getAdapter().getItemCount());

        click(screen, R.id.srchPerSrvc_service_spinner_btn);
        pickEmployee("RuizMax");
        assertEquals("RuizMax", text(screen, R.id.srchPerSrvc_service_spinner_btn));
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals(data.when(6, 11), text(row(screen, 0), R.id.date_tv));
        assertEquals(data.when(7, 14), text(row(screen, 1), R.id.date_tv));

        row(screen, 0).findViewById(R.id.row_hdr_ll).performClick();
        assertEquals("Meier Bruno", text(row(screen, 0), R.id.participants_tv));
        row(screen, 0).findViewById(R.id.row_edit_ico).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AddAppointmentActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(data.colour, edit.intent.getLongExtra("appointment_db_id", -1));

        click(screen, R.id.ok_btn);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(-1, shadowOf(screen).getResultIntent().getIntExtra("y", 0));
    }

    @Test
    public void aCustomersAppointmentsAreSearchedAtOnce() {
        SearchScreens data = new SearchScreens();
        SearchResourceRsv_v2 screen = start(SearchResourceRsv_v2.class,
                new Intent(data.ctx, SearchResourceRsv_v2.class).putExtra("m", 2).putExtra("cid", data.anna));
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals(data.when(5, 9), text(row(screen, 0), R.id.date_tv));
    }

    @Test
    public void aSearchCancelledByClosingTheScreenShowsNoRows() throws Exception {
        SearchScreens data = new SearchScreens();
        Thread[] worker = new Thread[1];
        ShadowPausedAsyncTask.overrideExecutor(r -> (worker[0] = new Thread(r)).start());
        ActivityController<SearchResourceRsv_v2> controller = Robolectric.buildActivity(SearchResourceRsv_v2.class,
                new Intent(data.ctx, SearchResourceRsv_v2.class).putExtra("m", 1)).setup();
        controller.get().findViewById(R.id.search_btn).performClick();
        // the task waits in its pause before the query
        while (worker[0].getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        controller.pause().stop().destroy();
        worker[0].join();
        assertNull(list(controller.get()));
    }
}

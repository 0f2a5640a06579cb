package gmin.app.reservations.hr2g.free.srch2;

import static gmin.app.reservations.hr2g.free.srch2.SearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.core.content.FileProvider;

import app.backup.DatabaseInitializer;
import app.backup.GroupMode;
import app.search.DetailsBinder;
import gmin.app.reservations.hr2g.free.ActHtmlViewer;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;

/** The name and text searches the main screen's search menu opens, with their branches. */
@RunWith(RobolectricTestRunner.class)
public class SearchRsv_v2Test {

    private SearchScreens data;

    @Before
    public void setUp() {
        data = new SearchScreens();
    }

    /** Started as the main screen's "by name" button starts it. */
    private SearchRsv_v2 byName() {
        return start(SearchRsv_v2.class, new Intent(data.ctx, SearchRsv_v2.class));
    }

    /** Started as the main screen's "by text" button starts it. */
    private SearchRsv_v2 byText() {
        return start(SearchRsv_v2.class, new Intent(data.ctx, SearchRsv_v2.class)
                .putExtra("md", SearchReservationActivity.TEXT_SEARCH_MODE));
    }

    private static void search(Activity screen, String typed) {
        ((AutoCompleteTextView) screen.findViewById(R.id.customer_edit)).setText(typed);
        click(screen, R.id.search_btn);
    }

    /** The names the box suggests for what was typed. */
    private static String suggestions(Activity screen, String typed) {
        AutoCompleteTextView box = screen.findViewById(R.id.customer_edit);
        box.setText(typed);
        ListAdapter names = box.getAdapter();
        ((Filterable) names).getFilter().filter(typed);
        idle();
        String all = "";
        for (int i = 0; i < names.getCount(); i++) all += (all.isEmpty() ? "" : ";") + names.getItem(i);
        return all;
    }

    @Test
    public void partOfANameFindsTheCustomersAppointmentsAndAPickOpensItsDay() {
        SearchRsv_v2 screen = byName();
        assertEquals("Kowalska Anna", suggestions(screen, "kowal"));
        ((AutoCompleteTextView) screen.findViewById(R.id.customer_edit)).setText("Kowalska Anna");
        idle();

        // Anna's two appointments, in time order; Bruno's is left out
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals(data.when(5, 9), text(row(screen, 0), R.id.date_tv));
        assertEquals(data.when(7, 14), text(row(screen, 1), R.id.date_tv));

        // a tap on the row opens its details
        row(screen, 0).findViewById(R.id.row_hdr_ll).performClick();
        View details = row(screen, 0);
        assertEquals(View.VISIBLE, details.findViewById(R.id.item_details_container_ll).getVisibility());
        assertEquals("Haircut", text(details, R.id.rsv_title_tv));
        assertEquals("Kowalska Anna", text(details, R.id.participants_tv));
        assertEquals("bring the blue scarf", text(details, R.id.rsv_descr_tv));

        // its calendar icon opens the main screen on that day (month counted from 0)
        details.findViewById(R.id.row_calendar_ico).performClick();
        Intent day = shadowOf(screen).getNextStartedActivity();
        Calendar in5 = day(5);
        assertEquals(CsAppMl21Activity.class.getName(), day.getComponent().getClassName());
        assertEquals(in5.get(Calendar.YEAR), day.getIntExtra("y", 0));
        assertEquals(in5.get(Calendar.MONTH), day.getIntExtra("m", 0));
        assertEquals(in5.get(Calendar.DAY_OF_MONTH), day.getIntExtra("d", 0));

        // OK closes the search with no date for the main screen to move to
        click(screen, R.id.ok_btn);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(-1, shadowOf(screen).getResultIntent().getIntExtra("y", 0));
    }

    @Test
    public void textInTheNotesFindsTheAppointmentWhateverTheCase() {
        SearchRsv_v2 screen = byText();
        search(screen, "BLUE");
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals(data.when(5, 9), text(row(screen, 0), R.id.date_tv));
        row(screen, 0).findViewById(R.id.row_hdr_ll).performClick();
        assertEquals("bring the blue scarf", text(row(screen, 0), R.id.rsv_descr_tv));
    }

    @Test
    public void aQueryWithNoMatchListsNothing() {
        // a name no customer has: nothing suggested, and the search starts no query
        SearchRsv_v2 names = byName();
        assertEquals("", suggestions(names, "Nobody"));
        click(names, R.id.search_btn);
        assertNull(list(names));

        SearchRsv_v2 texts = byText();
        search(texts, "nothing like this");
        assertEquals(0, list(texts).getAdapter().getItemCount());
        // LIKE wildcards typed by the user are matched literally, not as "anything"
        search(texts, "%");
        assertEquals(0, list(texts).getAdapter().getItemCount());
        search(texts, "_");
        assertEquals(0, list(texts).getAdapter().getItemCount());
    }

    @Test
    public void anEmptyQueryStartsNoSearchAndNeverListsEverything() {
        SearchRsv_v2 screen = byText();
        search(screen, "neck");
        assertEquals(1, list(screen).getAdapter().getItemCount());
        search(screen, "");
        assertEquals(1, list(screen).getAdapter().getItemCount());

        // the query itself answers an empty text with no rows
        assertEquals(0, new DetailsBinder().queryAppointments(-1, GroupMode.BY_TEXT, null, screen, data.db, null,
                day(0).getTimeInMillis(), day(30).getTimeInMillis(), "").size());
    }

    /**
     * With searching in titles and in notes both switched off, a text found in a title lists nothing,
     * and the page saved from the options menu lists no appointment either.
     */
    @Test
    public void withTitlesAndNotesSwitchedOffTheSavedPageListsNoAppointment() throws Exception {
        // FileProvider keeps the folders of its first use in a static cache; this test has its own
        // external files folder, so the cache of an earlier test is dropped.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        SearchRsv_v2 screen = byText();
        search(screen, "Hair");
        assertEquals(1, list(screen).getAdapter().getItemCount());
        click(screen, R.id.menu_btn);
        ((CheckBox) popup().findViewById(R.id.opt_title_cb)).setChecked(false);
        idle();
        click(screen, R.id.menu_btn);
        ((CheckBox) popup().findViewById(R.id.opt_descr_cb)).setChecked(false);
        idle();
        assertEquals(0, list(screen).getAdapter().getItemCount());

        // save, pick a folder: the page is written and opened in the viewer
        click(screen, R.id.menu_btn);
        popup().findViewById(R.id.srch_opt_save).performClick();
        idle();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports")));
        idle();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActHtmlViewer.class.getName(), viewer.getComponent().getClassName());
        File dir = new File(DatabaseInitializer.readConfigValue(data.ctx, data.ctx.getString(R.string.app_cfg_param_bcp_path)), "HTML");
        String page = new String(Files.readAllBytes(new File(dir, Uri.parse(viewer.getStringExtra("fp")).getLastPathSegment()).toPath()), "UTF-8");
        assertTrue(page.endsWith("</body></html>"));
        assertFalse(page.contains("Kowalska") || page.contains("blue scarf"));
    }

    @Test
    public void theDateRangeBoundsTheSearchBothEndsIncludedAndIsKeptForTheNextSearch() {
        SearchRsv_v2 screen = byName();
        ((AutoCompleteTextView) screen.findViewById(R.id.customer_edit)).setText("Kowalska Anna");
        idle();
        assertEquals(2, list(screen).getAdapter().getItemCount());

        // ending on the day of the first: only that one
        pickDate(screen, R.id.hdr_to_date_btn, 5);
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals(data.when(5, 9), text(row(screen, 0), R.id.date_tv));

        // from the day after it to the day of the second: only the second
        pickDate(screen, R.id.hdr_to_date_btn, 7);
        pickDate(screen, R.id.hdr_from_date_btn, 6);
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals(data.when(7, 14), text(row(screen, 0), R.id.date_tv));

        // the next search screen starts on the same range: of the three with an "e", the first is left out
        SearchRsv_v2 next = byText();
        assertEquals(text(screen, R.id.hdr_from_date_btn), text(next, R.id.hdr_from_date_btn));
        assertEquals(text(screen, R.id.hdr_to_date_btn), text(next, R.id.hdr_to_date_btn));
        search(next, "e");
        assertEquals(2, list(next).getAdapter().getItemCount());
    }
}

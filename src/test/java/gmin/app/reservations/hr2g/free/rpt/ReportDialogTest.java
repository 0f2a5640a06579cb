package gmin.app.reservations.hr2g.free.rpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.core.content.FileProvider;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.ActHtmlViewer;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;

/** The report dialog of the main menu: an HTML page of the shown days, opened in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ReportDialogTest {

    private Context ctx;

    @Before
    public void defaultDatabase() throws Exception {
        // FileProvider keeps the folders of its first use in a static cache; each test here has its
        // own external files folder, so the cache of an earlier test is dropped.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, new DatabaseHelper(ctx));
    }

    private static Intent reportIntent(Context ctx, Calendar day) {
        return new Intent(ctx, SelRsvItems4rptDlg.class).setAction(Intent.ACTION_PICK)
                .putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH))
                .putExtra("d", day.get(Calendar.DATE)).putExtra("vd", 7);
    }

    /**
     * OK, pick a folder, then open each page the report task shows in the viewer and let it finish
     * loading, until the task is done: the report of the days, then the page of the saved range.
     * Returns the viewers in that order.
     */
    private ArrayList<Activity> runReport(Activity dlg, ArrayList<String> pages) throws Exception {
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        Intent folderPicker = shadowOf(dlg).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPicker.getAction());
        shadowOf(dlg).receiveResult(folderPicker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports")));
        ArrayList<Activity> viewers = new ArrayList<Activity>();
        long end = System.currentTimeMillis() + 20000;
        while (!dlg.findViewById(R.id.dlg_ok_btn).isEnabled()) {
            assertTrue("the report task did not end within 20 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent show = shadowOf(dlg).getNextStartedActivity();
            if (show != null) {
                pages.add(show.getStringExtra("fp"));
                viewers.add(Robolectric.buildActivity(ActHtmlViewer.class, show).setup().get());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            if (ActHtmlViewer.isPending() && !viewers.isEmpty()) {
                WebView web = viewers.get(viewers.size() - 1).findViewById(R.id.web_view);
                shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            }
        }
        assertEquals(2, viewers.size());
        return viewers;
    }

    /** The page behind the viewer's content uri: a file of the HTML folder under the backup path. */
    private String read(String uri) throws Exception {
        File dir = new File(DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path)), "HTML");
        return new String(Files.readAllBytes(new File(dir, Uri.parse(uri).getLastPathSegment()).toPath()), "UTF-8");
    }

    @Test
    public void weekReportFromTheMainMenu() throws Exception {
        Activity main = Robolectric.buildActivity(CsAppMl21Activity.class,
                new Intent(ctx, CsAppMl21Activity.class).putExtra("start_lang", "")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.app_opt_save2file).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent entry = shadowOf(main).getNextStartedActivity();
        assertEquals(7, entry.getIntExtra("vd", 0));
        Activity dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, entry).setup().get();

        ArrayList<String> pages = new ArrayList<String>();
        Activity viewer = runReport(dlg, pages).get(0);
        Calendar today = Calendar.getInstance();
        String name = String.format("Rpt_%tY%tm%td.html", today, today, today);
        assertTrue(pages.get(0).endsWith("/HTML/" + name));
        assertEquals(name, ((TextView) viewer.findViewById(R.id.hdr_label)).getText().toString());
        assertEquals(pages.get(0), shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl());
        String html = read(pages.get(0));
        // the seeded appointments of the shown days: blocks in the day columns, and rows with their
        // customers and services
        assertTrue(html.contains("<div class=\"gc3\""));
        assertTrue(html.contains("Title0<") && html.contains("Title23<"));
        assertTrue(html.contains("Sophie Miller"));
        assertTrue(html.contains("Haircut"));
        assertTrue(pages.get(1).contains("/HTML/report_"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyPeriodStillGivesAPage() throws Exception {
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        Activity dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, reportIntent(ctx, yearAgo)).setup().get();
        ArrayList<String> pages = new ArrayList<String>();
        runReport(dlg, pages);
        String html = read(pages.get(0));
        assertTrue(pages.get(0).endsWith(String.format("Rpt_%tY%tm%td.html", yearAgo, yearAgo, yearAgo)));
        assertTrue(html.contains("10:00") && html.endsWith("</body></html>"));
        assertFalse(html.contains("<div class=\"gc3\"") || html.contains("Title0<"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutFolderAccessNoReportIsMade() throws Exception {
        Activity dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, reportIntent(ctx, Calendar.getInstance())).setup().get();
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        shadowOf(dlg).receiveResult(shadowOf(dlg).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // no report task started: it would have greyed OK out at once, before its own thread runs
        assertTrue(dlg.findViewById(R.id.dlg_ok_btn).isEnabled());
        assertNull(shadowOf(dlg).getNextStartedActivity());
        String dir = DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path));
        assertFalse(new File(dir, "HTML").exists());
    }
}

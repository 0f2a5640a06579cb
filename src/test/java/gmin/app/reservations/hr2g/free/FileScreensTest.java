package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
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

/** Folder browser, HTML viewer, disk space, SMS log and info screens. */
@RunWith(RobolectricTestRunner.class)
public class FileScreensTest {

    private Context ctx;
    private String bcpPath;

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
        bcpPath = DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path));
        new File(bcpPath, "HTML").mkdirs();
        write(new File(bcpPath, "HTML/week.html"), "<html><body>week</body></html>");
        write(new File(bcpPath, ctx.getString(R.string.text_smsLogFileName)), "14.12.2026\tsent\tAnna Bauer\n");
    }

    private static void write(File f, String text) throws IOException {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    private static View row(Activity fm, String path) {
        LinearLayout rows = fm.findViewById(R.id.data_rows);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (path.equals(String.valueOf(rows.getChildAt(i).getContentDescription())))
                return rows.getChildAt(i);
        return null;
    }

    @Test
    public void browseFoldersViewAndDeleteAFileThenPickTheFolder() {
        Activity fm = Robolectric.buildActivity(FileManagerActivity.class, new Intent(ctx, FileManagerActivity.class)
                .putExtra(ctx.getString(R.string.app_cfg_param_bcp_path), bcpPath)).setup().get();
        String html = bcpPath + "/HTML";
        row(fm, html).performClick();
        assertEquals(html, fm.findViewById(R.id.fm_path).getContentDescription().toString());

        // a long press on the report opens the file menu, whose first entry shows it
        String report = html + "/week.html";
        row(fm, report).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_btn).performClick();
        Intent view = shadowOf(fm).getNextStartedActivity();
        assertEquals(report, view.getStringExtra("fp"));
        Activity viewer = Robolectric.buildActivity(ActHtmlViewer.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(report, ((TextView) viewer.findViewById(R.id.hdr_label)).getText().toString());
        assertEquals("file:///" + report, shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl());

        // delete after confirming; the list is rebuilt without it
        row(fm, report).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(report).exists());
        assertEquals(null, row(fm, report));

        // ".." goes back up, OK returns the folder shown
        row(fm, bcpPath).performClick();
        fm.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        assertEquals(bcpPath, shadowOf(fm).getResultIntent().getStringExtra(ctx.getString(R.string.app_cfg_param_bcp_path)));
    }

    /** Starting in a folder outside the app's own, ".." climbs to "/"; tapping it there stays at "/". */
    @Test
    public void upRowStopsAtTheFileSystemRoot() throws IOException {
        File start = Files.createTempDirectory("fm").toFile();
        start.deleteOnExit();
        Activity fm = Robolectric.buildActivity(FileManagerActivity.class, new Intent(ctx, FileManagerActivity.class)
                .putExtra(ctx.getString(R.string.app_cfg_param_bcp_path), start.getPath())).setup().get();
        LinearLayout rows = fm.findViewById(R.id.data_rows);
        // rows: the default folder, a separator line, then ".."
        for (File dir = start; dir.getParent() != null; dir = dir.getParentFile())
            rows.getChildAt(2).performClick();
        assertEquals("/", ((TextView) fm.findViewById(R.id.fm_path)).getText().toString());
        rows.getChildAt(2).performClick();
        assertEquals("/", ((TextView) fm.findViewById(R.id.fm_path)).getText().toString());
        assertEquals("/", fm.findViewById(R.id.fm_path).getContentDescription().toString());
    }

    /** Sharing a file from its long-press menu hands the other app a content:// uri of the app's provider. */
    @Test
    public void shareFromTheFileMenuSendsAProviderUri() {
        Activity fm = Robolectric.buildActivity(FileManagerActivity.class, new Intent(ctx, FileManagerActivity.class)
                .putExtra(ctx.getString(R.string.app_cfg_param_bcp_path), bcpPath)).setup().get();
        row(fm, bcpPath + "/" + ctx.getString(R.string.text_smsLogFileName)).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(fm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(ctx.getPackageName() + ".provider", stream.getAuthority());
    }

    /** Runs the main looper until the cache service's answer has replaced the spinner; fails after 20 s. */
    private static void waitWhileSpinning(Activity ds) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (ds.findViewById(R.id.calcMemSizeProgress_pb).getVisibility() == View.VISIBLE) {
            assertTrue("the map cache service did not answer within 20 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void diskSpaceScreenShowsStorageAndClearsTheMapCache() throws Exception {
        String tiles = StoragePaths.getBaseDirectory(ctx) + "/tiles";
        new File(tiles, "Mapnik/12").mkdirs();
        write(new File(tiles, "Mapnik/12/2200.tile"), new String(new char[2048]).replace('\0', 'x'));
        String size = android.text.format.Formatter.formatFileSize(ctx, 2048);

        Activity ds = Robolectric.buildActivity(DiskSpaceInfoAct.class,
                new Intent(ctx, DiskSpaceInfoAct.class).setAction(Intent.ACTION_PICK)).setup().get();
        TableRow first = (TableRow) ((TableLayout) ds.findViewById(R.id.freememTbl_tl)).getChildAt(0);
        assertEquals(ctx.getString(R.string.text_DeviceStorageC), ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("( " + tiles + " )\n" + size, ((TextView) ds.findViewById(R.id.tilesDirPath_lbl)).getText().toString());

        // the size query goes to the cache service, whose answer replaces the spinner
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("AGS", ask.getAction());
        assertEquals(tiles, ask.getStringExtra("FD"));
        Robolectric.buildIntentService(ClearMapCacheService.class, ask).create().handleIntent();
        waitWhileSpinning(ds);
        assertEquals(size, ((TextView) ds.findViewById(R.id.eraseBuffer_btn_label)).getText().toString());

        ds.findViewById(R.id.eraseBuffer_btn).performClick();
        Intent erase = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("AER", erase.getAction());
        Robolectric.buildIntentService(ClearMapCacheService.class, erase).create().handleIntent();
        waitWhileSpinning(ds);
        assertEquals("0 B", ((TextView) ds.findViewById(R.id.tempBufferSize_tv)).getText().toString());
        // the folder is made again, empty, for the map to fill
        assertTrue(new File(tiles).isDirectory());
        assertEquals(0, new File(tiles).list().length);
    }

    @Test
    public void logAndInfoScreens() {
        Activity log = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.text_SmsLogFile), ((TextView) log.findViewById(R.id.hdr_label)).getText().toString());
        String text = ((TextView) log.findViewById(R.id.textView)).getText().toString();
        assertTrue(text.startsWith(ctx.getString(R.string.text_File) + ":  " + bcpPath + "/"));
        assertTrue(text.contains("14.12.2026      sent      Anna Bauer"));
        log.findViewById(R.id.cancel_btn).performClick();
        assertTrue(log.isFinishing());

        Activity info = Robolectric.buildActivity(InfoDialogAct.class).setup().get();
        assertEquals(ctx.getString(R.string.text_PurchaseRenewalRquiredEx), ((TextView) info.findViewById(R.id.msg_tv)).getText().toString());
        info.findViewById(R.id.dlg_cancel_btn).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
    }
}

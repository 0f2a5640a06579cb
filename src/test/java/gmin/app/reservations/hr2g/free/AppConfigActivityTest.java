package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.backup.BackupHelper;
import app.backup.BackupManager;
import app.backup.ConfigTable;
import app.backup.CuPhotoStore;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.HistoryTable;
import app.backup.ServantDao;
import app.backup.ServiceDao;
import app.backup.ServiceTable;
import app.backup.ThemeUtils;
import app.backup.TimelineDao;
import app.backup.TodoTaskStore;
import app.backup.ZipUtils;
import app.schema.DatabaseMigrator;

/** The settings screen: local backup and restore, and settings read back through DatabaseInitializer. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigActivityTest {

    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void defaultDatabase() {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
    }

    private String cfg(int name) {
        return DatabaseInitializer.readConfigValue(ctx, ctx.getString(name));
    }

    /** Every row of the 11 backed-up tables, as their own exporters write them. */
    private String allRows() {
        ArrayList<ArrayList<String>> tables = new ArrayList<ArrayList<String>>(Arrays.asList(
                ConfigTable.readConfigEntries(ctx, db), ServantDao.exportAllServants(ctx, db),
                CustomerDb.exportCustomerStrings(ctx, db), AppointmentDb.exportAppointments(ctx, db),
                CuPhotoStore.getCuPhotoStrings(ctx, db), TodoTaskStore.exportTodoTasks(ctx, db),
                ServiceTable.listAsStrings(ctx, db), HistoryTable.exportAll(ctx, db),
                ServiceDao.exportServices(ctx, db), HistoryTable.getHistoryList(ctx, db),
                TimelineDao.serializeAll(ctx, db)));
        StringBuilder sb = new StringBuilder();
        for (ArrayList<String> rows : tables)
            if (rows != null)
                for (String row : rows)
                    sb.append(row).append('\n');
        return sb.toString();
    }

    /** Runs the main looper until the backup task's spinner is gone; fails after 20 s. */
    private static void runBackupTask(Activity act) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (act.findViewById(R.id.running_circle_progress_rl).getVisibility() == View.VISIBLE) {
            assertTrue("the backup task did not end within 20 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void restoreFrom(Activity act, File file) throws InterruptedException {
        act.findViewById(R.id.rst_btn).performClick();
        Intent picker = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        runBackupTask(act);
    }

    @Test
    public void backupThenClearThenRestoreGivesBackEveryRow() throws Exception {
        String rows = allRows();
        Activity act = Robolectric.buildActivity(AppConfigActivity.class).setup().get();

        // no backup folder picked yet: the button asks for one, then backs up into the app's folder
        act.findViewById(R.id.bcp_btn).performClick();
        Intent folderPicker = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPicker.getAction());
        shadowOf(act).receiveResult(folderPicker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups")));
        runBackupTask(act);
        File dir = new File(cfg(R.string.app_cfg_param_bcp_path));
        File[] zips = dir.listFiles((d, name) -> name.startsWith("bcp-") && name.endsWith(".zip"));
        assertEquals(1, zips.length);
        assertEquals(1, new File(dir, "HTML").list().length);

        AppointmentDb.deleteAllAppointments(act, db);
        CustomerDb.deleteAllCustomers(act, db);
        assertNotEquals(rows, allRows());

        // restore asks for the contacts permission first and goes on to the file picker once it is granted
        act.findViewById(R.id.rst_btn).performClick();
        String[] asked = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        shadowOf(act.getApplication()).grantPermissions(asked);
        shadowOf(act).getNextStartedActivity();
        act.onRequestPermissionsResult(shadowOf(act).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        Intent filePicker = shadowOf(act).getNextStartedActivity();
        assertNotNull("the restore goes on after the permission is granted", filePicker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, filePicker.getAction());
        shadowOf(act).receiveResult(filePicker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zips[0])));
        runBackupTask(act);
        assertEquals(ctx.getString(R.string.text_ok), ((TextView) act.findViewById(R.id.progress_spinner_tv)).getText().toString());
        assertEquals(rows, allRows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(act.isFinishing());
        assertEquals(1, shadowOf(act).getNextStartedActivity().getIntExtra("rst", 0));

        // a damaged file is refused with a message and leaves the data as it is
        File damaged = new File(dir, "damaged.zip");
        Files.write(damaged.toPath(), Arrays.copyOf(Files.readAllBytes(zips[0].toPath()), 2000));
        Activity again = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        restoreFrom(again, damaged);
        assertEquals(ctx.getString(R.string.text_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
        assertEquals(rows, allRows());
    }

    /** The backup folder lies under a plain file, so nothing can be written: the backup button ends in a "failed" popup. */
    @Test
    public void aBackupThatCannotBeWrittenShowsFailed() throws Exception {
        File plainFile = new File(cfg(R.string.app_cfg_param_bcp_path) + "-file");
        plainFile.getParentFile().mkdirs();
        Files.write(plainFile.toPath(), "not a folder".getBytes());
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path), plainFile + "/backups");
        Activity act = Robolectric.buildActivity(AppConfigActivity.class).setup().get();

        act.findViewById(R.id.bcp_btn).performClick();
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups")));
        runBackupTask(act);
        PopupWindow result = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup tells the user how the backup ended", result);
        assertEquals(ctx.getString(R.string.text_failed),
                ((TextView) result.getContentView().findViewById(R.id.alert_text1)).getText().toString());
    }

    @Test
    public void aBackupFileOpenedByAFileUriIsOfferedForImport() {
        Uri file = Uri.fromFile(new File(ctx.getFilesDir(), "x_bcp_1.hrb"));
        ActBcpReader reader = Robolectric.buildActivity(ActBcpReader.class, new Intent(Intent.ACTION_VIEW, file)).setup().get();
        String msg = ((TextView) reader.findViewById(R.id.msg_tv)).getText().toString();
        assertTrue(msg.endsWith(ctx.getString(R.string.text_UnknownFileType)));
    }

    @Test
    public void withoutFolderAccessNoBackupIsMade() {
        Activity act = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        act.findViewById(R.id.bcp_btn).performClick();
        Intent folderPicker = shadowOf(act).getNextStartedActivity();
        shadowOf(act).receiveResult(folderPicker, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, act.findViewById(R.id.running_circle_progress_rl).getVisibility());
        String[] files = new File(cfg(R.string.app_cfg_param_bcp_path)).list();
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void backupOfAnotherTableSetIsRefusedAndChangesNothing() throws Exception {
        String rows = allRows();
        String dir = cfg(R.string.app_cfg_param_bcp_path);
        String zip = BackupHelper.createBackup(dir, ctx, db, false);
        // the same backup, but its customer rows carry a table id this version does not know
        File work = new File(dir, "other");
        ZipUtils.unzipFromUri(ctx, Uri.fromFile(new File(zip)), work.getPath(), ZipUtils.MODE_NO_DIRS);
        File data = new File(work, ctx.getString(R.string.text_bcp_DbDataFileName));
        Method cipher = BackupHelper.class.getDeclaredMethod("createCipher", Context.class, int.class);
        cipher.setAccessible(true);
        CipherInputStream in = new CipherInputStream(new FileInputStream(data), (Cipher) cipher.invoke(null, ctx, Cipher.DECRYPT_MODE));
        String plain = new String(in.readAllBytes());
        in.close();
        assertTrue(plain.contains("<t>a3f</t>"));
        CipherOutputStream out = new CipherOutputStream(new FileOutputStream(data), (Cipher) cipher.invoke(null, ctx, Cipher.ENCRYPT_MODE));
        out.write(plain.replace("<t>a3f</t>", "<t>a63f</t>").getBytes());
        out.close();
        ZipUtils.createBackup(work.getPath(), "other.zip", new String[]{data.getName()});

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(BackupHelper.restoreBackup(false, BackupManager.MODE_RESTORE, Uri.fromFile(new File(work, "other.zip")), act, db));
        assertEquals(rows, allRows());
    }

    @Test
    public void changedSettingsAreReadBackByDatabaseInitializer() {
        Activity act = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        act.findViewById(R.id.from_btn).performClick();
        Intent timePicker = shadowOf(act).getNextStartedActivity();
        assertEquals(10, timePicker.getIntExtra("h", -1));
        shadowOf(act).receiveResult(timePicker, Activity.RESULT_OK,
                new Intent().putExtra("svi", R.id.from_btn).putExtra("h", 8).putExtra("m", 30));
        act.findViewById(R.id.to_btn).performClick();
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("svi", R.id.to_btn).putExtra("h", 17).putExtra("m", 45));
        ((CheckBox) act.findViewById(R.id.chk_saturday)).setChecked(false);
        ((CheckBox) act.findViewById(R.id.chk_sunday)).setChecked(true);
        act.findViewById(R.id.calTimeslot_btn).performClick();
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        list.getContentView().findViewById(R.id.btn_calTimeslot_30min).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.text_rsvDur_30min), ((Button) act.findViewById(R.id.calTimeslot_btn)).getText().toString());
        ((EditText) act.findViewById(R.id.sms_sign)).setText("  Studio Anna ");
        act.findViewById(R.id.ok_btn).performClick();

        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("8:30", cfg(R.string.app_cfg_param_show_from_hour));
        assertEquals("17:45", cfg(R.string.app_cfg_param_show_to_hour));
        assertEquals("1,2,3,4,5,7", cfg(R.string.app_cfg_param_show_days));
        assertEquals("30", cfg(R.string.app_cfg_param_time_slot_size));
        assertEquals("Studio Anna", cfg(R.string.app_cfg_param_sms_sign));

        // the next visit shows the stored values; the colours button moves to the next theme and reopens the screen
        Activity next = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        assertFalse(((CheckBox) next.findViewById(R.id.chk_saturday)).isChecked());
        assertEquals("Studio Anna", ((EditText) next.findViewById(R.id.sms_sign)).getText().toString());
        int theme = ThemeUtils.getUiTheme(ctx);
        next.findViewById(R.id.uiThemeSel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals((theme + 1) % 7, ThemeUtils.getUiTheme(ctx));
        assertTrue(next.isFinishing());
    }

    @Test
    public void invalidInputLeavesSettingsAsTheyWere() {
        String units = cfg(R.string.appCfg_paymentUnits);
        Activity act = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        // a time picker answer without minutes is ignored
        act.findViewById(R.id.from_btn).performClick();
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("svi", R.id.from_btn).putExtra("h", 6));
        // an empty payment unit is not stored
        ((EditText) act.findViewById(R.id.paymentUnits_et)).setText("");
        // a backup password is cut to 32 characters
        act.findViewById(R.id.bcp_password_et).performClick();
        View dlg = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) dlg.findViewById(R.id.name_edit)).setText("0123456789012345678901234567890123456789");
        dlg.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        act.findViewById(R.id.ok_btn).performClick();

        assertEquals("10:00", cfg(R.string.app_cfg_param_show_from_hour));
        assertEquals(units, cfg(R.string.appCfg_paymentUnits));
        assertEquals("01234567890123456789012345678901", ctx.getSharedPreferences(ctx.getPackageName(), 0)
                .getString(ctx.getString(R.string.appBackupPass_shPrefName), ""));
    }
}

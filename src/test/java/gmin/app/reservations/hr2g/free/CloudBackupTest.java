package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DatabaseSetup;
import app.backup.ProductExpiry;
import app.drive.backup.DriveBackupScheduler;
import app.schema.DatabaseMigrator;
import driveserver.DriveServer;
import gmin.app.reservations.hr2g.free.ntbcp.BgWorkerDrive;

/**
 * Cloud backup to the stand-in Drive server: turned on in settings with the product bought and the
 * account signed in, run by WorkManager, the folder and today's file kept on the server and updated
 * by the next run; then the branches: folder already there, no product, no network, sign-in cancelled.
 * WorkManager's own code is instrumented so that its 9 s start delay runs on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class CloudBackupTest {
    private Application ctx;
    private DatabaseHelper db;
    private DriveServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        server = new DriveServer(0);
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_drive_rootUrl), server.getRootUrl());
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wi-Fi with internet: unmetered, as the backup job's constraint asks. */
    private void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    /** Buys cloud backup through the billing stand-in; the purchase screen records it. */
    private void buyCloudBackup() {
        BillingClient.recordPurchaseForTest(ctx, ProductExpiry.getNtbcp180(), System.currentTimeMillis());
        Robolectric.buildActivity(PurchaseProdAct.class).setup();
        idle();
        assertTrue(ProductExpiry.isNtbcpActive(ctx));
    }

    private Activity openSettings() {
        Activity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        idle();
        return settings;
    }

    /** Ticks "cloud backup"; returns the sign-in screen it starts, or null. */
    private Intent tickCloudBackup(Activity settings) {
        settings.findViewById(R.id.cloud_cb).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Runs the sign-in screen and hands its answer back to the settings screen. */
    private void signIn(Activity settings, Intent signInIntent) {
        Activity signIn = Robolectric.buildActivity(SignInStandInActivity.class, signInIntent).setup().get();
        shadowOf(settings).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
    }

    private void addCustomer(Activity activity, String name) {
        ContentValues cv = new ContentValues();
        cv.put(ctx.getString(R.string.tc_user_name), name);
        cv.put(ctx.getString(R.string.tc_user_surname), "Smith");
        CustomerDb.insertCustomer(cv, activity, db);
    }

    private boolean cloudBackupOn() {
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getBoolean("ntbcp", false);
    }

    /** The cloud backup's status-bar notice, or null. */
    private String notice() {
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1002);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Lets the main looper's clock and the backup's own thread run until the backup posts its notice; fails after 20 s. */
    private String awaitNotice() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (notice() == null) {
            assertTrue("the cloud backup posted no notice within 20 s", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        return notice();
    }

    /** The worker run straight, as WorkManager runs it once its constraints hold. */
    private void runWorker() {
        new BgWorkerDrive(ctx, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                null, 0, 0, null, null, null, null, null)).doWork();
    }

    private byte[] localBackup(String name) throws Exception {
        String dir = DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path));
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void backupGoesToDriveAndNextRunUpdatesTheSameFile() throws Exception {
        goOnline();
        buyCloudBackup();
        Activity settings = openSettings();
        addCustomer(settings, "Ann");
        signIn(settings, tickCloudBackup(settings));
        assertTrue(((CheckBox) settings.findViewById(R.id.cloud_cb)).isChecked());
        assertTrue(cloudBackupOn());

        // leaving the main screen with changes not yet uploaded enqueues the job through WorkManager
        assertTrue(DatabaseSetup.isUploadPending(ctx, db));
        WorkManager.initialize(ctx, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        new DriveBackupScheduler().enqueueBackup(ctx);
        assertEquals(ctx.getString(R.string.text_CloudBcpUpdated), awaitNotice());

        List<DriveServer.Entry> top = server.children("root");
        assertEquals(1, top.size());
        assertEquals("application/vnd.google-apps.folder", top.get(0).mimeType);
        assertEquals(ctx.getString(R.string.app_defaultFilesDirName).replace(' ', '_').replaceAll("[.,]", "")
                + "-" + ctx.getString(R.string.text_Backup), top.get(0).name);
        List<DriveServer.Entry> files = server.children(top.get(0).id);
        assertEquals(1, files.size());
        DriveServer.Entry file = files.get(0);
        assertTrue(file.name, file.name.matches("bcp-[0-9]{8}-[0-9]{4}" + ctx.getString(R.string.text_bcp_zipFileSuffix)));
        byte[] first = file.content;
        assertArrayEquals(localBackup(file.name), first);
        assertFalse(DatabaseSetup.isUploadPending(ctx, db));

        // more data, the next run: the same file on Drive takes the new backup
        addCustomer(settings, "Bob");
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new DriveBackupScheduler().enqueueBackup(ctx);
        assertEquals(ctx.getString(R.string.text_CloudBcpUpdated), awaitNotice());
        assertEquals(1, server.children("root").size());
        files = server.children(top.get(0).id);
        assertEquals(1, files.size());
        assertEquals(file.id, files.get(0).id);
        assertArrayEquals(localBackup(files.get(0).name), files.get(0).content);
        assertFalse(java.util.Arrays.equals(first, files.get(0).content));
    }

    @Test
    public void existingFolderGetsANewFileForANewDay() throws Exception {
        goOnline();
        buyCloudBackup();
        Activity settings = openSettings();
        addCustomer(settings, "Ann");
        signIn(settings, tickCloudBackup(settings));
        runWorker();
        assertEquals(ctx.getString(R.string.text_CloudBcpUpdated), awaitNotice());
        DriveServer.Entry folder = server.children("root").get(0);
        DriveServer.Entry older = server.children(folder.id).get(0);
        older.name = "bcp-20000101-0900" + ctx.getString(R.string.text_bcp_zipFileSuffix);
        byte[] olderContent = older.content;

        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        runWorker();
        assertEquals(ctx.getString(R.string.text_CloudBcpUpdated), awaitNotice());
        assertEquals(1, server.children("root").size());
        List<DriveServer.Entry> files = server.children(folder.id);
        assertEquals(2, files.size());
        assertArrayEquals(olderContent, files.get(0).content);
        assertArrayEquals(localBackup(files.get(1).name), files.get(1).content);
    }

    @Test
    public void withoutTheProductNothingIsUploaded() {
        goOnline();
        Activity settings = openSettings();
        assertNull(tickCloudBackup(settings));
        assertFalse(((CheckBox) settings.findViewById(R.id.cloud_cb)).isChecked());
        assertEquals(ctx.getString(R.string.text_PurchaseRenewalRquiredEx), dialogText(R.id.hint_tv_white));

        // an account signed in earlier: the job still stops at the product check and says so
        Robolectric.buildActivity(SignInStandInActivity.class).setup();
        runWorker();
        assertEquals(ctx.getString(R.string.text_PurchaseRenewalRquiredEx), notice());
        assertTrue(server.children("root").isEmpty());
    }

    @Test
    public void withoutNetworkNothingIsUploaded() {
        goOnline();
        buyCloudBackup();
        goOffline();
        Activity settings = openSettings();
        assertNull(tickCloudBackup(settings));
        assertFalse(((CheckBox) settings.findViewById(R.id.cloud_cb)).isChecked());
        assertEquals(ctx.getString(R.string.text_NoNetworkConn), dialogText(R.id.alert_text1));
        assertFalse(cloudBackupOn());

        Robolectric.buildActivity(SignInStandInActivity.class).setup();
        runWorker();
        assertNull(notice());
        assertTrue(server.children("root").isEmpty());
    }

    @Test
    public void cancelledSignInLeavesCloudBackupOff() {
        goOnline();
        buyCloudBackup();
        Activity settings = openSettings();
        Intent signInIntent = tickCloudBackup(settings);
        shadowOf(settings).receiveResult(signInIntent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(((CheckBox) settings.findViewById(R.id.cloud_cb)).isChecked());
        assertEquals(ctx.getString(R.string.text_SignInFailedX), dialogText(R.id.alert_text1));
        assertFalse(cloudBackupOn());
        assertNull(GoogleSignIn.getLastSignedInAccount(ctx));

        runWorker();
        assertNull(notice());
        assertTrue(server.children("root").isEmpty());
    }
}

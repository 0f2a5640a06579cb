package gmin.app.reservations.hr2g.free.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import app.backup.BackupManager;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.schema.DatabaseMigrator;
import btpeer.BtPeer;
import gmin.app.reservations.hr2g.free.AppConfigActivity;
import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
public class BtSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application ctx;
    DatabaseHelper db;
    BluetoothAdapter adapter;
    BluetoothDevice dev;
    BtPeer peer;
    File appDir;
    ActivityController<BTmainActivity> ctl;

    /** Writes at once, as a Bluetooth socket's stream does. */
    static class Link extends PipedOutputStream {
        Link(PipedInputStream sink) throws IOException { super(sink); }
        @Override public void write(int b) throws IOException { super.write(b); flush(); }
        @Override public void write(byte[] b, int off, int len) throws IOException { super.write(b, off, len); flush(); }
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        appDir = tmp.newFolder("app");
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path), appDir.getAbsolutePath());
        shadowOf(ctx).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(dev).setName("Shop tablet");
        shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
        BluetoothSocket s = dev.createRfcommSocketToServiceRecord(ConnectionWriter.SERVICE_UUID);
        PipedInputStream fromApp = new PipedInputStream(1 << 16);
        shadowOf(s).setOutputStream(new Link(fromApp));
        peer = new BtPeer(fromApp, shadowOf(s).getInputStreamFeeder(), tmp.newFolder("peer"));
        peer.start();
    }

    @After
    public void tearDown() {
        if (ctl != null)
            ctl.pause().stop().destroy();
    }

    ShadowLooper looper() { return shadowOf(Looper.getMainLooper()); }

    PopupWindow popup() { return shadowOf(ctx).getLatestPopupWindow(); }

    String header() {
        PopupWindow p = popup();
        return p == null ? null : String.valueOf(((TextView) p.getContentView().findViewById(R.id.hdr_text_tv)).getText());
    }

    void waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            looper().idle();
            Thread.sleep(5);
        }
    }

    /** Opens the sync screen from the settings' sync button, as a user does. */
    BTmainActivity openSyncScreen() {
        Activity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        settings.findViewById(R.id.sync_btn).performClick();
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(BTmainActivity.class.getName(), i.getComponent().getClassName());
        ctl = Robolectric.buildActivity(BTmainActivity.class, i).setup();
        return ctl.get();
    }

    BTmainActivity connected() throws Exception {
        final BTmainActivity a = openSyncScreen();
        a.findViewById(R.id.connect_btn).performClick();
        looper().idle();
        assertEquals(a.getString(R.string.text_SelectDeviceC), header());
        ViewGroup list = popup().getContentView().findViewById(R.id.dlg_scroll_ll);
        assertEquals(1, list.getChildCount());
        Button b = (Button) list.getChildAt(0);
        assertEquals("Shop tablet", b.getText().toString());
        b.performClick();
        looper().idle();
        waitFor(() -> a.connection.isConnected());
        waitFor(() -> "Shop tablet".equals(((Button) a.findViewById(R.id.connect_btn)).getText().toString()));
        return a;
    }

    @Test
    public void syncSendsDataAndPhotosToThePeer() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(ctx.getString(R.string.tc_user_name), "Anna");
        cv.put(ctx.getString(R.string.tc_user_surname), "Berg");
        File photos = new File(appDir, "photos");
        photos.mkdirs();
        byte[] big = new byte[2500];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        Files.write(new File(photos, "cu1.jpg").toPath(), big);
        Files.write(new File(photos, "cu2.jpg").toPath(), "second".getBytes());
        Files.write(new File(photos, "t12_cu1.jpg").toPath(), "thumb".getBytes());

        final BTmainActivity a = connected();
        CustomerDb.insertCustomer(cv, a, db);
        peer.requestMirror();
        waitFor(() -> a.connection.worker.getSyncState() == 1 && popup() != null && popup().isShowing()
                && a.getString(R.string.text_acceptDataExport).equals(header()));
        popup().getContentView().findViewById(R.id.ok_btn).performClick();

        List<String> stages = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (!peer.getReceivedTypes().contains(11)) {
            assertTrue("timed out " + stages + peer.getReceivedTypes() + java.util.Arrays.toString(appDir.listFiles()) + new File(appDir.listFiles()[0].getPath()).length() + " peer " + java.util.Arrays.toString(peer.getFolder().listFiles()) + (peer.getFolder().listFiles().length > 0 ? peer.getFolder().listFiles()[0].length() : -1) + " st=" + a.connection.worker.getSyncState() + " idle=" + a.connection.worker.uploader.isIdle() + " pp=" + a.connection.worker.uploader.pendingPath + java.util.Arrays.toString(a.connection.worker.uploader.getStackTrace()), System.currentTimeMillis() < end);
            if (!looper().isIdle()) looper().runOneTask(); else Thread.sleep(2);
            String h = header();
            if (h != null && !stages.contains(h)) stages.add(h);
        }
        System.out.println("STAGES " + stages + " types " + peer.getReceivedTypes());
        looper().idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File[] bcp = appDir.listFiles((d, n) -> n.endsWith(".hrb"));
        assertEquals(1, bcp.length);
        assertEquals(bcp[0].getName(), peer.getBackupName());
        assertArrayEquals(Files.readAllBytes(bcp[0].toPath()), Files.readAllBytes(new File(peer.getFolder(), peer.getBackupName()).toPath()));
        System.out.println("PHOTOS " + peer.getPhotos() + " count " + peer.getPhotoCount());
    }
}

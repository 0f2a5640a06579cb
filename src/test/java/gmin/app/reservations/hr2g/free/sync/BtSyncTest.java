package gmin.app.reservations.hr2g.free.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.backup.BackupManager;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.schema.DatabaseMigrator;
import btpeer.BtPeer;
import gmin.app.reservations.hr2g.free.AppConfigActivity;
import gmin.app.reservations.hr2g.free.R;

/**
 * Bluetooth sync with a paired stand-in device whose socket leads to the stand-in peer: the other
 * phone asks for this phone's data, the user accepts, the backup and photos go over with the
 * progress stages shown; cancel, the timeout check, no paired device, Bluetooth off.
 */
@RunWith(RobolectricTestRunner.class)
public class BtSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application ctx;
    DatabaseHelper db;
    BluetoothAdapter adapter;
    BtPeer peer;
    File appDir;
    ActivityController<BTmainActivity> ctl;

    /**
     * The app's end of the link: every write reaches the peer at once, as a Bluetooth socket's
     * stream does, whichever thread writes. (A piped stream would fail the peer's read once a
     * thread that wrote to it has ended.) Closing it ends the peer's stream.
     */
    static class Link extends PipedOutputStream {
        final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
        final InputStream peerEnd = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    int b = bytes.take();
                    if (b < 0) bytes.add(b);
                    return b;
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        };
        @Override public void write(int b) { bytes.add(b & 0xff); }
        @Override public void write(byte[] b, int off, int len) { for (int i = off; i < off + len; i++) write(b[i]); }
        @Override public void flush() {}
        @Override public void close() { bytes.add(-1); }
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
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(dev).setName("Shop tablet");
        shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
        BluetoothSocket s = dev.createRfcommSocketToServiceRecord(ConnectionWriter.SERVICE_UUID);
        Link link = new Link();
        shadowOf(s).setOutputStream(link);
        peer = new BtPeer(link.peerEnd, shadowOf(s).getInputStreamFeeder(), tmp.newFolder("peer"));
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
        return p == null || !p.isShowing() ? null : String.valueOf(((TextView) p.getContentView().findViewById(R.id.hdr_text_tv)).getText());
    }

    /**
     * Runs the main looper one task at a time until the condition holds, noting each new header
     * text of the shown popup.
     */
    void runUntil(BooleanSupplier c, List<String> stages) throws InterruptedException {
        runUntil(c, stages, 0);
    }

    /** As above; with nothing to run the clock goes on by stepMs. */
    void runUntil(BooleanSupplier c, List<String> stages, long stepMs) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out at " + stages, System.currentTimeMillis() < end);
            if (!looper().isIdle()) looper().runOneTask();
            else if (stepMs > 0) looper().idleFor(Duration.ofMillis(stepMs));
            else Thread.sleep(2);
            String h = header();
            if (h != null && !stages.contains(h)) stages.add(h);
        }
    }

    BTmainActivity open() {
        ctl = Robolectric.buildActivity(BTmainActivity.class, new Intent(ctx, BTmainActivity.class).setAction(Intent.ACTION_PICK)).setup();
        return ctl.get();
    }

    /** Taps connect and picks the stand-in from the list of paired devices. */
    void connect(final BTmainActivity a) throws Exception {
        a.findViewById(R.id.connect_btn).performClick();
        looper().idle();
        assertEquals(a.getString(R.string.text_SelectDeviceC), header());
        ViewGroup list = popup().getContentView().findViewById(R.id.dlg_scroll_ll);
        assertEquals(1, list.getChildCount());
        Button b = (Button) list.getChildAt(0);
        assertEquals("Shop tablet", b.getText().toString());
        b.performClick();
        runUntil(() -> "Shop tablet".equals(((Button) a.findViewById(R.id.connect_btn)).getText().toString()), new ArrayList<>());
    }

    /** The other phone asks for this phone's data and the user accepts. */
    void acceptRequest(final BTmainActivity a) throws Exception {
        peer.requestMirror();
        runUntil(() -> a.getString(R.string.text_acceptDataExport).equals(header()), new ArrayList<>());
        popup().getContentView().findViewById(R.id.ok_btn).performClick();
    }

    @Test
    public void syncSendsDataAndPhotosToThePeer() throws Exception {
        File photos = new File(appDir, "photos");
        photos.mkdirs();
        byte[] big = new byte[2500];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        Files.write(new File(photos, "cu1.jpg").toPath(), big);
        Files.write(new File(photos, "cu2.jpg").toPath(), "second".getBytes());
        Files.write(new File(photos, "t12_cu1.jpg").toPath(), "thumb".getBytes());
        // the peer has cu2.jpg already
        new File(peer.getFolder(), "photos").mkdirs();
        Files.write(new File(peer.getFolder(), "photos/cu2.jpg").toPath(), "SECOND".getBytes());

        Activity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        ContentValues cv = new ContentValues();
        cv.put(ctx.getString(R.string.tc_user_name), "Anna");
        cv.put(ctx.getString(R.string.tc_user_surname), "Berg");
        CustomerDb.insertCustomer(cv, settings, db);
        settings.findViewById(R.id.sync_btn).performClick();
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(BTmainActivity.class.getName(), i.getComponent().getClassName());
        ctl = Robolectric.buildActivity(BTmainActivity.class, i).setup();
        final BTmainActivity a = ctl.get();
        connect(a);

        peer.holdRestore();
        acceptRequest(a);
        List<String> stages = new ArrayList<>();
        runUntil(() -> a.getString(R.string.text_databaseUpdateWaitResult).equals(header()), stages);
        ProgressBar bar = popup().getContentView().findViewById(R.id.progressHoriz);
        assertEquals(100, bar.getProgress());
        peer.finishRestore();
        runUntil(() -> a.connection.worker.getSyncState() == 0 && looper().isIdle(), stages);
        assertFalse(popup().isShowing());
        // the screen closes a second after the end
        runUntil(() -> a.isFinishing(), stages, 500);
        stages.remove(a.getString(R.string.text_acceptDataExport));
        assertEquals(Arrays.asList(a.getString(R.string.text_dataPreparation), a.getString(R.string.text_dataTransmission),
                a.getString(R.string.text_databaseUpdateWaitResult), a.getString(R.string.text_sendingPhotos)), stages);
        assertTrue(peer.getReceivedTypes().contains(11));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // the backup the peer got is this phone's, and it restores the customer
        File[] bcp = appDir.listFiles((d, n) -> n.endsWith(".hrb"));
        assertEquals(1, bcp.length);
        File got = new File(peer.getFolder(), peer.getBackupName());
        assertArrayEquals(Files.readAllBytes(bcp[0].toPath()), Files.readAllBytes(got.toPath()));
        CustomerDb.deleteAllCustomers(a, db);
        assertTrue(BackupManager.restoreBackup(true, BackupManager.MODE_RESTORE, got.getPath(), a, db));
        assertEquals("Anna", CustomerDb.loadCustomerList(a, db).get(0).getValues().getAsString(ctx.getString(R.string.tc_user_name)));
        // photos: the thumbnail stays, the one the peer has is skipped
        assertEquals(2, peer.getPhotoCount());
        assertEquals(Collections.singletonList("cu1.jpg"), peer.getPhotos());
        assertArrayEquals(big, Files.readAllBytes(new File(peer.getFolder(), "photos/cu1.jpg").toPath()));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        BTmainActivity a = open();
        Button connect = a.findViewById(R.id.connect_btn);
        assertEquals(a.getString(R.string.text_enableBluetooth), connect.getText().toString());
        connect.performClick();
        looper().idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(popup());
    }

    @Test
    public void noPairedDeviceListsNone() {
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        BTmainActivity a = open();
        a.findViewById(R.id.connect_btn).performClick();
        looper().idle();
        assertEquals(a.getString(R.string.text_SelectDeviceC), header());
        ViewGroup list = popup().getContentView().findViewById(R.id.dlg_scroll_ll);
        assertEquals(1, list.getChildCount());
        assertEquals(a.getString(R.string.text_noPairedDevices), ((TextView) list.getChildAt(0)).getText().toString());
        assertNull(a.connection.worker);
    }

    @Test
    public void cancelMidwayStopsBothSides() throws Exception {
        final BTmainActivity a = open();
        connect(a);
        peer.holdRestore();
        acceptRequest(a);
        runUntil(() -> a.getString(R.string.text_databaseUpdateWaitResult).equals(header()), new ArrayList<>());
        PopupWindow progress = popup();
        progress.getContentView().findViewById(R.id.cancel_btn).performClick();
        runUntil(() -> a.connection.worker.getSyncState() == 0, new ArrayList<>());
        looper().idle();
        assertFalse(progress.isShowing());
        assertFalse(a.isFinishing());
        assertTrue("the peer got no cancel within 20 s", peer.awaitType(1, 20000));
    }

    @Test
    public void stateOverItsTimeoutIsCancelled() throws Exception {
        final BTmainActivity a = open();
        connect(a);
        peer.holdRestore();
        acceptRequest(a);
        runUntil(() -> a.getString(R.string.text_databaseUpdateWaitResult).equals(header()), new ArrayList<>());
        SyncWorker w = a.connection.worker;
        looper().idleFor(Duration.ofSeconds(1));
        assertEquals(4, w.getSyncState());
        // five minutes without an answer
        w.lastChangeMs -= w.timeoutMs + 1;
        looper().idleFor(Duration.ofSeconds(1));
        runUntil(() -> w.getSyncState() == 0, new ArrayList<>());
        looper().idle();
        assertFalse(popup().isShowing());
        assertTrue("the peer got no cancel within 20 s", peer.awaitType(1, 20000));
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1);
        assertEquals(a.getString(R.string.text_SyncTimeoutEx), msg.getText().toString());
    }
}

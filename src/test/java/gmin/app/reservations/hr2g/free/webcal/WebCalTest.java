package gmin.app.reservations.hr2g.free.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.ProductExpiry;
import app.backup.ReminderScheduler;
import app.backup.ServantDao;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.ConnMonitorSrvc;
import gmin.app.reservations.hr2g.free.PurchaseProdAct;
import gmin.app.reservations.hr2g.free.R;
import webcalserver.WebCalServer;

/**
 * The web calendar with the product bought: folder and password set in ActWebCal, appointments
 * uploaded to the stand-in server, password changed; refused values, server errors, no network.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application ctx;
    private DatabaseHelper db;
    private WebCalServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        server = new WebCalServer(0, tmp.getRoot());
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_serverUrl), server.getUrl());
        // The purchase screen needs a network with internet to read the purchase history.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys the web calendar through the billing stand-in; the purchase screen records it. */
    private void buyWebCalendar() {
        BillingClient.recordPurchaseForTest(ctx, ProductExpiry.getWebcal100(), System.currentTimeMillis());
        Robolectric.buildActivity(PurchaseProdAct.class).setup();
        idle();
        assertTrue(ProductExpiry.isWebcalActive(ctx));
    }

    /**
     * Runs the web calendar services the app started, as the system would; each upload thread runs
     * to its end. Returns the last other service started (the connection monitor), or null.
     */
    private Intent runStartedServices() throws Exception {
        Intent i;
        Intent other = null;
        while ((i = shadowOf(ctx).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            if (name.equals(SrvcWebCal.class.getName())) {
                SrvcWebCal s = Robolectric.buildIntentService(SrvcWebCal.class, i).create().handleIntent().get();
                if (s.updateThread != null) {
                    s.updateThread.join(20000);
                    assertFalse("the upload did not end within 20 s", s.updateThread.isAlive());
                }
            } else if (name.equals(SrvcGetServerDir.class.getName())) {
                Robolectric.buildIntentService(SrvcGetServerDir.class, i).create().handleIntent();
            } else if (name.equals(SrvcChgPass.class.getName())) {
                Robolectric.buildIntentService(SrvcChgPass.class, i).create().handleIntent();
            } else {
                other = i;
            }
            idle();
        }
        return other;
    }

    private ActWebCal openWebCal() {
        ActWebCal w = Robolectric.buildActivity(ActWebCal.class, new Intent()).setup().get();
        idle();
        return w;
    }

    /** Types the password, taps OK and signs in; the app gets its folder and uploads. */
    private ActWebCal saveWithPassword(String password) throws Exception {
        ActWebCal w = openWebCal();
        ((EditText) w.findViewById(R.id.password_et)).setText(password);
        ((EditText) w.findViewById(R.id.co_name_et)).setText("Anna's Hair");
        w.findViewById(R.id.ok_btn).performClick();
        idle();
        Intent signIn = shadowOf(w).getNextStartedActivity();
        if (signIn != null) {
            Activity s = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(signIn.getComponent().getClassName()).asSubclass(Activity.class), signIn).setup().get();
            shadowOf(w).receiveResult(signIn, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
            idle();
        }
        runStartedServices();
        return w;
    }

    private String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString();
    }

    private String config(int key) {
        return DatabaseInitializer.readConfigValue(ctx, ctx.getString(key));
    }

    private void setConfig(int key, String value) {
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(key), value);
    }

    /** Saves an appointment in a day's time as the appointment screen does; returns its start. */
    private String makeAppointment(Activity a, int days, int hour, int endHour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        v.put(ctx.getString(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        v.put(ctx.getString(R.string.tc_rsv_day), c.get(Calendar.DAY_OF_MONTH));
        v.put(ctx.getString(R.string.tc_rsv_hour), hour);
        v.put(ctx.getString(R.string.tc_rsv_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), endHour);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_duration), -1);
        v.put(ctx.getString(R.string.tc_rsv_title), "Cut");
        v.put(ctx.getString(R.string.tc_rsv_grp_id), ServantDao.loadServantRecords(ctx, db).get(0).getPersonId());
        v.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        AppointmentDb.insertAppointment(v, a, db);
        new ReminderScheduler().schedule(a, System.currentTimeMillis(), 2);
        return String.format("start:'%tF %02d:00:00',dur_mins:'%d'", c, hour, (endHour - hour) * 60);
    }

    private String calendarFileOnServer() throws Exception {
        File f = new File(new File(tmp.getRoot(), config(R.string.appCfg_webCal_subDir)),
                ctx.getString(R.string.webCal_jsDataFile_name));
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void appointmentsReachTheCalendarOnTheServer() throws Exception {
        buyWebCalendar();
        ActWebCal w = saveWithPassword("secret1");
        assertTrue(config(R.string.appCfg_webCal_subDir).matches("[0-9]{3,}"));
        assertEquals(config(R.string.appCfg_webCal_subDir), ((TextView) w.findViewById(R.id.serverdir_tv)).getText().toString());
        assertEquals(ctx.getString(R.string.text_Updated), shownMessage());
        assertTrue(new File(new File(tmp.getRoot(), config(R.string.appCfg_webCal_subDir)),
                ctx.getString(R.string.webCal_coDataFile_name)).exists());

        String first = makeAppointment(w, 1, 10, 11);
        String second = makeAppointment(w, 2, 14, 16);
        runStartedServices();
        String calendar = calendarFileOnServer();
        assertTrue(calendar, calendar.contains(first));
        assertTrue(calendar, calendar.contains(second));
        assertFalse(ReminderScheduler.hasPendingGridDataUpdate(ctx));
    }

    @Test
    public void passwordChangeIsKeptByTheServer() throws Exception {
        buyWebCalendar();
        saveWithPassword("secret1");
        ActWebCal w = openWebCal();
        w.findViewById(R.id.password_chg_btn).performClick();
        idle();
        PopupWindow popup = shadowOf(ctx).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.name_edit)).setText("newSecret");
        popup.getContentView().findViewById(R.id.ok_btn).performClick();
        idle();
        runStartedServices();
        assertEquals(ctx.getString(R.string.text_Updated) + ": newSecret", shownMessage());
        assertEquals("newSecret", config(R.string.appCfg_webCal_pass));

        // The next upload, made with the new password, is accepted.
        String start = makeAppointment(w, 1, 9, 10);
        runStartedServices();
        assertTrue(calendarFileOnServer().contains(start));
    }

    @Test
    public void nothingIsSentWithoutTheProductOrWithValuesUnder3Characters() throws Exception {
        ActWebCal w = openWebCal();
        ((EditText) w.findViewById(R.id.password_et)).setText("secret1");
        w.findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(ctx.getString(R.string.text_PurchaseRenewalRquiredEx), shownMessage());
        assertNull(shadowOf(ctx).getNextStartedService());

        buyWebCalendar();
        saveWithPassword("secret1");
        String folder = config(R.string.appCfg_webCal_subDir);
        for (File f : new File(tmp.getRoot(), folder).listFiles()) {
            f.delete();
        }
        setConfig(R.string.appCfg_webCal_pass, "ab");
        saveWithPassword("ab");
        assertEquals(ctx.getString(R.string.text_UpdateFailedEx), shownMessage());
        setConfig(R.string.appCfg_webCal_subDir, "12");
        saveWithPassword("secret1");
        assertEquals(ctx.getString(R.string.text_UpdateFailedEx), shownMessage());
        assertEquals(0, new File(tmp.getRoot(), folder).list().length);
        assertEquals(1, tmp.getRoot().list().length);

        // A new password under 3 characters is refused too; the old one stays.
        setConfig(R.string.appCfg_webCal_subDir, folder);
        w = openWebCal();
        w.findViewById(R.id.password_chg_btn).performClick();
        idle();
        PopupWindow popup = shadowOf(ctx).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.name_edit)).setText("xy");
        popup.getContentView().findViewById(R.id.ok_btn).performClick();
        idle();
        runStartedServices();
        assertEquals(ctx.getString(R.string.text_UpdateFailedEx), shownMessage());
        assertEquals("secret1", config(R.string.appCfg_webCal_pass));
    }

    @Test
    public void aServerErrorLeavesTheCalendarPending() throws Exception {
        buyWebCalendar();
        ActWebCal w = saveWithPassword("secret1");
        // The server knows no folder 4321: it answers 404.
        setConfig(R.string.appCfg_webCal_subDir, "4321");
        makeAppointment(w, 1, 10, 11);
        runStartedServices();
        assertTrue(ReminderScheduler.hasPendingGridDataUpdate(ctx));
    }

    @Test
    public void withNoNetworkTheMonitorUploadsWhenItIsBack() throws Exception {
        buyWebCalendar();
        ActWebCal w = saveWithPassword("secret1");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        String start = makeAppointment(w, 1, 10, 11);
        // SrvcWebCal starts the connection monitor, which waits for a network.
        Intent monitor = runStartedServices();
        assertFalse(calendarFileOnServer().contains(start));
        assertTrue(ReminderScheduler.hasPendingGridDataUpdate(ctx));
        assertEquals(ConnMonitorSrvc.class.getName(), monitor.getComponent().getClassName());
        ConnMonitorSrvc m = Robolectric.buildService(ConnMonitorSrvc.class, monitor).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(cm).getNetworkCallbacks().isEmpty()) {
            assertTrue("the monitor did not wait for a network within 20 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        shadowOf(cm).setActiveNetworkInfo(network);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(cm.getActiveNetwork());
        }
        runStartedServices();
        assertTrue(calendarFileOnServer().contains(start));
        assertFalse(ReminderScheduler.hasPendingGridDataUpdate(ctx));
        assertTrue(shadowOf(m).isStoppedBySelf());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}

package gmin.app.reservations.hr2g.free.webcal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.ProductExpiry;
import app.backup.ReminderScheduler;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.AppConfigActivity;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.PurchaseProdAct;
import gmin.app.reservations.hr2g.free.R;
import webcalserver.WebCalServer;

@RunWith(RobolectricTestRunner.class)
public class WebCalExploreTest {
    Application ctx;
    DatabaseHelper db;
    WebCalServer server;
    File root;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Files.createTempDirectory("webcal").toFile();
        server = new WebCalServer(0, root);
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_serverUrl), server.getUrl());
        System.out.println("URL setting: " + DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_serverUrl)));
    }

    @After
    public void tearDown() { server.stop(); }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void recordProduct() {
        assertFalse(ProductExpiry.isWebcalActive(ctx));
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities nc = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        BillingClient.recordPurchaseForTest(ProductExpiry.getWebcal100(), System.currentTimeMillis());
        Robolectric.buildActivity(PurchaseProdAct.class).setup();
        idle();
        System.out.println("webcal active: " + ProductExpiry.isWebcalActive(ctx));
    }

    Intent nextService() {
        Intent i = shadowOf(ctx).getNextStartedService();
        System.out.println("service: " + (i == null ? null : i.getComponent().getShortClassName() + " " + i.getAction() + " " + i.getExtras()));
        return i;
    }

    void runService(Intent i) throws Exception {
        String c = i.getComponent().getClassName();
        if (c.endsWith("SrvcWebCal")) {
            SrvcWebCal s = Robolectric.buildIntentService(SrvcWebCal.class, i).create().handleIntent().get();
            if (s.updateThread != null) s.updateThread.join(10000);
        } else if (c.endsWith("SrvcGetServerDir")) {
            Robolectric.buildIntentService(SrvcGetServerDir.class, i).create().handleIntent();
        } else if (c.endsWith("SrvcChgPass")) {
            Robolectric.buildIntentService(SrvcChgPass.class, i).create().handleIntent();
        }
        idle();
    }

    String dlg() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) return null;
        TextView t = d.findViewById(R.id.alert_text1);
        return t == null ? "?" : t.getText().toString();
    }

    void appt(Activity a, int addDays, int h, int m, int eh, int em, String title) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, addDays);
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        v.put(ctx.getString(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        v.put(ctx.getString(R.string.tc_rsv_day), c.get(Calendar.DAY_OF_MONTH));
        v.put(ctx.getString(R.string.tc_rsv_hour), h);
        v.put(ctx.getString(R.string.tc_rsv_minute), m);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), eh);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), em);
        v.put(ctx.getString(R.string.tc_rsv_duration), -1);
        v.put(ctx.getString(R.string.tc_rsv_title), title);
        v.put(ctx.getString(R.string.tc_rsv_grp_id), app.backup.ServantDao2.loadServantRecords(ctx, db).get(0).getPersonId());
        v.put(ctx.getString(R.string.tc_rsv_persons_list), "");
        v.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        long id = AppointmentDb.insertAppointment(v, a, db);
        System.out.println("appt id " + id);
        new ReminderScheduler().schedule(a, System.currentTimeMillis(), 2);
    }

    void dump() throws Exception {
        for (File d : root.listFiles()) {
            System.out.println("DIR " + d.getName());
            File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) System.out.println("  " + f.getName() + ":\n" + new String(Files.readAllBytes(f.toPath())));
        }
    }

    @Test
    public void job() throws Exception {
        recordProduct();
        AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        idle();
        cfg.findViewById(R.id.webcalendar_btn).performClick();
        Intent i = shadowOf(cfg).getNextStartedActivity();
        System.out.println("started " + i);
        ActWebCal w = Robolectric.buildActivity(ActWebCal.class, i).setup().get();
        idle();
        ((EditText) w.findViewById(R.id.password_et)).setText("secret1");
        ((EditText) w.findViewById(R.id.co_name_et)).setText("Anna's Hair");
        ((EditText) w.findViewById(R.id.co_descr_et)).setText("Cuts");
        ((EditText) w.findViewById(R.id.tel_no_et)).setText("555 123");
        ((EditText) w.findViewById(R.id.email_et)).setText("anna@example.org");
        w.findViewById(R.id.ok_btn).performClick();
        idle();
        Intent si = shadowOf(w).getNextStartedActivityForResult() == null ? null : null;
        Intent signIn = shadowOf(w).peekNextStartedActivity();
        System.out.println("sign in: " + signIn + " dlg " + dlg());
        if (signIn != null) {
            signIn = shadowOf(w).getNextStartedActivity();
            Activity s = Robolectric.buildActivity(Class.forName(signIn.getComponent().getClassName()).asSubclass(Activity.class), signIn).setup().get();
            shadowOf(w).receiveResult(signIn, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
            idle();
        }
        Intent gsd = nextService();
        runService(gsd);
        System.out.println("serverdir_tv " + ((TextView) w.findViewById(R.id.serverdir_tv)).getText() + " dlg " + dlg());
        Intent gda = nextService();
        runService(gda);
        System.out.println("after GDA dlg " + dlg() + " finishing " + w.isFinishing());
        dump();
        appt(w, 1, 10, 0, 10, 45, "Cut");
        appt(w, 2, 14, 30, 15, 30, "Colour");
        Intent g;
        while ((g = nextService()) != null) runService(g);
        dump();

        // change password
        ActWebCal w2 = Robolectric.buildActivity(ActWebCal.class).setup().get();
        idle();
        System.out.println("pwd field " + ((EditText) w2.findViewById(R.id.password_et)).getText() + " enabled " + w2.findViewById(R.id.password_et).isEnabled());
        w2.findViewById(R.id.password_chg_btn).performClick();
        idle();
        android.widget.PopupWindow pw = shadowOf(ctx).getLatestPopupWindow();
        System.out.println("popup " + pw);
        ((EditText) pw.getContentView().findViewById(R.id.name_edit)).setText("newSecret");
        pw.getContentView().findViewById(R.id.ok_btn).performClick();
        idle();
        runService(nextService());
        System.out.println("after chp dlg " + dlg() + " pass " + DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_pass)));
        appt(w2, 3, 9, 0, 9, 30, "Wash");
        while ((g = nextService()) != null) runService(g);
        dump();
        System.out.println("pending grid " + ReminderScheduler.hasPendingGridDataUpdate(ctx) + " co " + ReminderScheduler.hasPendingCoDataUpdate(ctx));
    }

    void configured(String folder, String pass) {
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_subDir), folder);
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_pass), pass);
    }

    @Test
    public void branches() throws Exception {
        recordProduct();
        // get a folder from server
        StringBuilder b = new StringBuilder();
        configured("", "secret1");
        Robolectric.buildIntentService(SrvcGetServerDir.class, new Intent().putExtra("cgae", "a@b")).create().handleIntent();
        String folder = new File(root.listFiles()[0].getName()).getName();
        System.out.println("folder " + folder);
        // refused: short password
        configured(folder, "ab");
        ActWebCal w = Robolectric.buildActivity(ActWebCal.class).setup().get();
        idle();
        System.out.println("pwd enabled " + w.findViewById(R.id.password_et).isEnabled() + " text " + ((EditText) w.findViewById(R.id.password_et)).getText());
        w.findViewById(R.id.ok_btn).performClick();
        idle();
        Intent g = nextService();
        runService(g);
        System.out.println("short pass dlg " + dlg() + " files " + java.util.Arrays.toString(new File(root, folder).list()));
        configured("12", "secret1");
        ActWebCal w2 = Robolectric.buildActivity(ActWebCal.class).setup().get();
        idle();
        w2.findViewById(R.id.ok_btn).performClick();
        idle();
        runService(nextService());
        System.out.println("short folder dlg " + dlg() + " root " + java.util.Arrays.toString(root.list()));
        // short password in change
        configured(folder, "secret1");
        ActWebCal w3 = Robolectric.buildActivity(ActWebCal.class).setup().get();
        idle();
        w3.findViewById(R.id.password_chg_btn).performClick();
        idle();
        android.widget.PopupWindow pw = shadowOf(ctx).getLatestPopupWindow();
        ((EditText) pw.getContentView().findViewById(R.id.name_edit)).setText("xy");
        pw.getContentView().findViewById(R.id.ok_btn).performClick();
        idle();
        runService(nextService());
        System.out.println("short new pass dlg " + dlg() + " pass " + DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_pass)));
        // fresh: short password, no folder
        configured("", "");
        ActWebCal w4 = Robolectric.buildActivity(ActWebCal.class).setup().get();
        idle();
        ((EditText) w4.findViewById(R.id.password_et)).setText("ab");
        w4.findViewById(R.id.ok_btn).performClick();
        idle();
        Intent gi = nextService();
        if (gi != null) runService(gi);
        System.out.println("fresh short dlg " + dlg() + " progress " + w4.findViewById(R.id.running_circle_progress_rl).getVisibility() + " next " + nextService());

        // server error: unknown folder
        configured("4321", "secret1");
        new ReminderScheduler().schedule(w, System.currentTimeMillis(), 2);
        runService(nextService());
        System.out.println("unknown folder pending " + ReminderScheduler.hasPendingGridDataUpdate(ctx) + " root " + java.util.Arrays.toString(root.list()));
        // wrong password
        configured(folder, "wrongpass");
        ActWebCal w5 = Robolectric.buildActivity(ActWebCal.class).setup().get();
        idle();
        w5.findViewById(R.id.ok_btn).performClick();
        idle();
        runService(nextService());
        System.out.println("wrong pass dlg " + dlg());

        // no network
        configured(folder, "secret1");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        new ReminderScheduler().schedule(w, System.currentTimeMillis(), 2);
        runService(nextService());
        Intent mon = nextService();
        System.out.println("monitor " + mon + " " + (mon == null ? "" : mon.getAction()));
        gmin.app.reservations.hr2g.free.ConnMonitorSrvc ms = Robolectric.buildService(gmin.app.reservations.hr2g.free.ConnMonitorSrvc.class, mon).create().startCommand(0, 1).get();
        for (int k = 0; k < 50 && shadowOf(cm).getNetworkCallbacks().isEmpty(); k++) Thread.sleep(20);
        System.out.println("callbacks " + shadowOf(cm).getNetworkCallbacks());
        shadowOf(cm).setActiveNetworkInfo(ni);
        for (android.net.ConnectivityManager.NetworkCallback cb : new java.util.ArrayList<>(shadowOf(cm).getNetworkCallbacks())) cb.onAvailable(cm.getActiveNetwork());
        idle();
        System.out.println("callbacks after " + shadowOf(cm).getNetworkCallbacks() + " stopped " + shadowOf(ms).isStoppedBySelf());
        while ((g = nextService()) != null) runService(g);
        System.out.println("after net back pending " + ReminderScheduler.hasPendingGridDataUpdate(ctx) + " files " + java.util.Arrays.toString(new File(root, folder).list()));

        // AppConfig OK with changed day
        AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        idle();
        android.widget.LinearLayout days = cfg.findViewById(R.id.days_chk_layout);
        System.out.println("days children " + days.getChildCount());
        outer:
        for (int c = 0; c < days.getChildCount(); c++) if (days.getChildAt(c) instanceof android.widget.LinearLayout) {
            android.widget.LinearLayout r = (android.widget.LinearLayout) days.getChildAt(c);
            for (int k = 0; k < r.getChildCount(); k++) if (r.getChildAt(k) instanceof android.widget.CheckBox) { r.getChildAt(k).performClick(); break outer; }
        }
        cfg.findViewById(R.id.ok_btn).performClick();
        idle();
        while ((g = nextService()) != null) runService(g);
        dump();
        // usage info
        w5 = Robolectric.buildActivity(ActWebCal.class).setup().get();
        w5.findViewById(R.id.info_btn_iv).performClick();
        Intent ui = shadowOf(w5).getNextStartedActivity();
        ActWebCalUsageInfo u = Robolectric.buildActivity(ActWebCalUsageInfo.class, ui).setup().get();
        System.out.println("usage url " + ((TextView) u.findViewById(R.id.url_tv)).getText());
    }
}

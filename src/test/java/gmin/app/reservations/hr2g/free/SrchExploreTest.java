package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.ServantDao2;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.srch2.*;

@RunWith(RobolectricTestRunner.class)
public class SrchExploreTest {
    Context ctx;
    DatabaseHelper db;
    long cu1, cu2, emp1, emp2, a1, a2, a3;

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    long appt(Activity a, int daysAhead, int hour, long cust, long emp, String title, String note) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        v.put(ctx.getString(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        v.put(ctx.getString(R.string.tc_rsv_day), c.get(Calendar.DAY_OF_MONTH));
        v.put(ctx.getString(R.string.tc_rsv_hour), hour);
        v.put(ctx.getString(R.string.tc_rsv_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), hour + 1);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_duration), 60);
        v.put(ctx.getString(R.string.tc_rsv_title), title);
        v.put(ctx.getString(R.string.tc_rsv_note), note);
        v.put(ctx.getString(R.string.tc_rsv_grp_id), emp);
        v.put(ctx.getString(R.string.tc_rsv_persons_list), "" + cust);
        return AppointmentDb.insertAppointment(v, a, db);
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues s = new ContentValues();
        s.put(ctx.getString(R.string.tc_servant_name), "Eva");
        s.put(ctx.getString(R.string.tc_servant_surname), "Stone");
        s.put(ctx.getString(R.string.tc_servant_const_id), ctx.getResources().getInteger(R.integer.SERVANT1_CONST_ID));
        emp1 = ServantDao2.insertServant(s, a, db);
        s.put(ctx.getString(R.string.tc_servant_name), "Max");
        s.put(ctx.getString(R.string.tc_servant_surname), "Ruiz");
        s.put(ctx.getString(R.string.tc_servant_const_id), ctx.getResources().getInteger(R.integer.SERVANT2_CONST_ID));
        emp2 = ServantDao2.insertServant(s, a, db);
        ContentValues u = new ContentValues();
        u.put(ctx.getString(R.string.tc_user_name), "Anna");
        u.put(ctx.getString(R.string.tc_user_surname), "Kowalska");
        u.put(ctx.getString(R.string.tc_user_tel_no), "+100");
        u.put(ctx.getString(R.string.tc_user_email), "");
        u.put(ctx.getString(R.string.tc_user_note), "");
        cu1 = CustomerDb.insertCustomer(u, a, db);
        u.put(ctx.getString(R.string.tc_user_name), "Bruno");
        u.put(ctx.getString(R.string.tc_user_surname), "Meier");
        cu2 = CustomerDb.insertCustomer(u, a, db);
        a1 = appt(a, 5, 9, cu1, emp1, "Haircut", "bring the blue scarf");
        a2 = appt(a, 6, 11, cu2, emp2, "Colour", "refresh of the ends");
        a3 = appt(a, 7, 14, cu1, emp2, "Massage", "back and neck");
    }

    RecyclerView list(Activity act) {
        idle();
        RecyclerView rv = act.findViewById(R.id.rows_recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    int count(Activity act) { RecyclerView rv = list(act); return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount(); }

    @Test
    public void fromMainScreen() {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, new Intent()).get();
        android.os.Message m = new android.os.Message(); m.arg1 = R.id.searchbyname_btn;
        main.searchMenuCallback.handleMessage(m);
        Intent i = shadowOf(main).getNextStartedActivity();
        System.out.println("STARTED " + i + " extras " + i.getExtras());
        SearchRsv_v2 s = Robolectric.buildActivity(SearchRsv_v2.class, i).setup().get();
        idle();
        System.out.println("from " + ((TextView) s.findViewById(R.id.hdr_from_date_btn)).getText() + " to " + ((TextView) s.findViewById(R.id.hdr_to_date_btn)).getText());
        AutoCompleteTextView ed = s.findViewById(R.id.customer_edit);
        ed.setText("Kowal"); idle();
        System.out.println("after partial count " + count(s));
        ListAdapter ad = ed.getAdapter();
        ((android.widget.Filterable) ad).getFilter().filter("Kowal"); idle();
        System.out.println("suggestions " + ad.getCount() + " " + (ad.getCount() > 0 ? ad.getItem(0) : ""));
        ed.setText((String) ad.getItem(0)); idle();
        RecyclerView rv = list(s);
        System.out.println("rows " + rv.getAdapter().getItemCount());
        for (int k = 0; k < rv.getAdapter().getItemCount(); k++) {
            View row = rv.findViewHolderForAdapterPosition(k).itemView;
            System.out.println(" row " + ((TextView) row.findViewById(R.id.date_tv)).getText());
        }
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.row_hdr_ll).performClick(); idle();
        rv = list(s);
        row = rv.findViewHolderForAdapterPosition(0).itemView;
        System.out.println("details: " + ((TextView) row.findViewById(R.id.rsv_title_tv)).getText() + " | " + ((TextView) row.findViewById(R.id.rsv_date_dur_tv)).getText()
            + " | " + ((TextView) row.findViewById(R.id.participants_tv)).getText() + " | " + ((TextView) row.findViewById(R.id.rsv_descr_tv)).getText());
        row.findViewById(R.id.row_calendar_ico).performClick(); idle();
        Intent back = shadowOf(s).getNextStartedActivity();
        System.out.println("calendar -> " + back + " " + back.getExtras());
        ed.setText("Nobody Here"); s.findViewById(R.id.search_btn).performClick(); idle();
        System.out.println("no match rows " + count(s));
        s.findViewById(R.id.ok_btn).performClick(); idle();
        System.out.println("finishing " + s.isFinishing() + " result " + shadowOf(s).getResultCode() + " " + shadowOf(s).getResultIntent().getExtras());
    }

    Intent fromMain(int btn) {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, new Intent()).get();
        android.os.Message m = new android.os.Message(); m.arg1 = btn;
        main.searchMenuCallback.handleMessage(m);
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("STARTED " + r.intent + " " + r.intent.getExtras() + " rc " + r.requestCode);
        return r.intent;
    }

    @Test
    public void textAndOptions() {
        System.out.println("=== text");
        SearchRsv_v2 s = Robolectric.buildActivity(SearchRsv_v2.class, fromMain(R.id.searchbytext_btn)).setup().get();
        idle();
        AutoCompleteTextView ed = s.findViewById(R.id.customer_edit);
        System.out.println("hint " + ed.getHint());
        ed.setText("BLUE"); s.findViewById(R.id.search_btn).performClick(); idle();
        System.out.println("text rows " + count(s));
        ed.setText("Massage"); s.findViewById(R.id.search_btn).performClick(); idle();
        System.out.println("title rows " + count(s));
        // options: turn off titles
        s.findViewById(R.id.menu_btn).performClick(); idle();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        System.out.println("cb title checked " + ((android.widget.CheckBox) pop.findViewById(R.id.opt_title_cb)).isChecked() + " vis " + pop.findViewById(R.id.textsearch_cboxes_ll).getVisibility());
        pop.findViewById(R.id.opt_title_cb).performClick(); idle();
        System.out.println("after titles off rows " + count(s));
        ed.setText("50%"); s.findViewById(R.id.search_btn).performClick(); idle();
        System.out.println("percent rows " + count(s));
        ed.setText("nothing like this"); s.findViewById(R.id.search_btn).performClick(); idle();
        System.out.println("nomatch rows " + count(s));
        // date range: to = 6 days ahead
        ed.setText("e"); 
        s.getSharedPreferences(s.getPackageName(), 0).edit().putBoolean(s.getString(R.string.appShPref_searchInTitle), true).commit();
        s.findViewById(R.id.search_btn).performClick(); idle();
        System.out.println("e rows " + count(s));
        s.findViewById(R.id.hdr_to_date_btn).performClick(); idle();
        Intent pick = shadowOf(s).getNextStartedActivity();
        System.out.println("picker " + pick + " " + pick.getExtras());
        Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, 6);
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.hdr_to_date_btn).putExtra("y", c.get(Calendar.YEAR)).putExtra("m", c.get(Calendar.MONTH)).putExtra("d", c.get(Calendar.DAY_OF_MONTH)));
        idle();
        System.out.println("to " + ((TextView) s.findViewById(R.id.hdr_to_date_btn)).getText() + " rows " + count(s));
        c.add(Calendar.DAY_OF_MONTH, -1);
        s.findViewById(R.id.hdr_from_date_btn).performClick(); idle();
        pick = shadowOf(s).getNextStartedActivity();
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.hdr_from_date_btn).putExtra("y", c.get(Calendar.YEAR)).putExtra("m", c.get(Calendar.MONTH)).putExtra("d", c.get(Calendar.DAY_OF_MONTH)));
        idle();
        System.out.println("from " + ((TextView) s.findViewById(R.id.hdr_from_date_btn)).getText() + " rows " + count(s));
        System.out.println("stored " + RowSelectionHelper.getStoredTimestamp(ctx, true) + " " + RowSelectionHelper.getStoredTimestamp(ctx, false));
        // delete via selection
        s.findViewById(R.id.menu_btn).performClick(); idle();
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.srch_opt_del).performClick(); idle();
        RecyclerView rv = list(s);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        System.out.println("cb vis " + row.findViewById(R.id.row_cb_ll).getVisibility() + " del vis " + s.findViewById(R.id.delBtn_btn).getVisibility());
        ((android.widget.CheckBox) row.findViewById(R.id.row_cb)).setChecked(true);
        s.findViewById(R.id.delBtn_btn).performClick(); idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(R.id.ok_btn).performClick(); idle();
        System.out.println("after delete rows " + count(s) + " a2 exists " + (AppointmentDb.getAppointmentValues(a2, ctx, db) != null));
        // save
        s.findViewById(R.id.menu_btn).performClick(); idle();
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.srch_opt_save).performClick(); idle();
        System.out.println("after save started " + shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void groupAndService() {
        System.out.println("=== group");
        SearchResourceRsv_v2 s = Robolectric.buildActivity(SearchResourceRsv_v2.class, fromMain(R.id.searchbygroup_btn)).setup().get();
        idle();
        System.out.println("initial rows " + count(s) + " btn " + ((TextView) s.findViewById(R.id.srchPerSrvc_service_spinner_btn)).getText());
        s.findViewById(R.id.search_btn).performClick(); idle();
        System.out.println("search without group rows " + count(s));
        s.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick(); idle();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.LinearLayout ll = pop.findViewById(R.id.items_list_ll);
        for (int k = 0; k < ll.getChildCount(); k++) {
            String t = ((TextView) ll.getChildAt(k)).getText().toString();
            if (t.equals("StoneEva")) { ll.getChildAt(k).performClick(); break; }
        }
        idle();
        System.out.println("btn " + ((TextView) s.findViewById(R.id.srchPerSrvc_service_spinner_btn)).getText() + " rows " + count(s));
        RecyclerView rv = list(s);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.row_hdr_ll).performClick(); idle();
        rv = list(s); row = rv.findViewHolderForAdapterPosition(0).itemView;
        System.out.println("details " + ((TextView) row.findViewById(R.id.rsv_title_tv)).getText() + " / " + ((TextView) row.findViewById(R.id.participants_tv)).getText());
        row.findViewById(R.id.row_edit_ico).performClick(); idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        System.out.println("edit -> " + r.intent + " " + r.intent.getExtras() + " rc " + r.requestCode);
        System.out.println("=== service m=0");
        SearchResourceRsv_v2 s0 = Robolectric.buildActivity(SearchResourceRsv_v2.class, new Intent(ctx, SearchResourceRsv_v2.class).putExtra("m", 0)).setup().get();
        s0.findViewById(R.id.search_btn).performClick(); idle();
        System.out.println("service rows " + count(s0));
        System.out.println("=== SearchServiceReservationActivity");
        SearchServiceReservationActivity ss = Robolectric.buildActivity(SearchServiceReservationActivity.class, new Intent()).setup().get();
        idle();
        ss.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick(); idle();
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ll = pop.findViewById(R.id.items_list_ll);
        for (int k = 0; k < ll.getChildCount(); k++) {
            String t = ((TextView) ll.getChildAt(k)).getText().toString();
            if (t.equals("RuizMax")) { ll.getChildAt(k).performClick(); break; }
        }
        idle();
        android.widget.LinearLayout tr = ss.findViewById(R.id.text_rows_ll);
        System.out.println("svc rows " + tr.getChildCount());
        tr.getChildAt(0).performClick(); idle();
        System.out.println("svc result " + ss.isFinishing() + " " + shadowOf(ss).getResultIntent().getExtras());
        System.out.println("=== SearchReservationActivity");
        SearchReservationActivity sr = Robolectric.buildActivity(SearchReservationActivity.class, new Intent()).setup().get();
        idle();
        ((AutoCompleteTextView) sr.findViewById(R.id.customer_edit)).setText("Meier Bruno"); idle();
        tr = sr.findViewById(R.id.text_rows_ll);
        System.out.println("sr rows " + tr.getChildCount());
        tr.getChildAt(0).performClick(); idle();
        System.out.println("sr result " + sr.isFinishing() + " " + shadowOf(sr).getResultIntent().getExtras());
        System.out.println("=== SearchTextAct");
        SearchTextAct st = Robolectric.buildActivity(SearchTextAct.class, new Intent().putExtra("tx", "one blue line\nsecond line\nthird blue")).setup().get();
        idle();
        ((android.widget.EditText) st.findViewById(R.id.pattern_etv)).setText("blue"); idle();
        System.out.println("matches " + ((TextView) st.findViewById(R.id.match_cnt_tv)).getText());
        st.findViewById(R.id.ico_arrow_down).performClick();
        st.findViewById(R.id.cancel_btn).performClick();
        System.out.println("st finishing " + st.isFinishing());
    }

    @Test
    public void cidAndSave() {
        SearchRsv_v2 s = Robolectric.buildActivity(SearchRsv_v2.class, new Intent(ctx, SearchRsv_v2.class).putExtra("cid", cu1)).setup().get();
        idle();
        System.out.println("cid text " + ((TextView) s.findViewById(R.id.customer_edit)).getText() + " rows " + count(s));
        s.findViewById(R.id.menu_btn).performClick(); idle();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        System.out.println("cboxes vis " + pop.findViewById(R.id.textsearch_cboxes_ll).getVisibility());
        pop.findViewById(R.id.srch_opt_save).performClick(); idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        System.out.println("save -> " + r.intent + " rc " + r.requestCode);
        android.net.Uri tree = android.net.Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups");
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        System.out.println("after access next " + shadowOf(s).getNextStartedActivity());
        System.out.println("bcp path " + DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path)));
        java.io.File dir = new java.io.File(DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path)));
        String[] l = dir.list();
        System.out.println("files " + (l == null ? "null" : java.util.Arrays.toString(l)));
    }

    @Test
    public void popupLayout() {
        SearchRsv_v2 host = Robolectric.buildActivity(SearchRsv_v2.class, new Intent()).setup().get();
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, new Intent()).get();
        app.backup.ButtonPopups.showButtonDialog(host, main.searchMenuCallback, R.layout.app_opt_search_sel_dlg, new int[]{R.id.searchbyname_btn, R.id.searchbygroup_btn, R.id.searchbytext_btn }, host.getString(R.string.text_search), host.findViewById(R.id.search_btn));
        idle();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        System.out.println("HDR " + ((TextView) pop.findViewById(R.id.hdr_text_tv)).getText() + " showing " + shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        pop.findViewById(R.id.searchbygroup_btn).performClick(); idle();
        System.out.println("showing " + shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing() + " main started " + shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void legacyDelete() {
        SearchServiceReservationActivity ss = Robolectric.buildActivity(SearchServiceReservationActivity.class, new Intent()).setup().get();
        idle();
        ss.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick(); idle();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.LinearLayout ll = pop.findViewById(R.id.items_list_ll);
        for (int k = 0; k < ll.getChildCount(); k++) {
            String t = ((TextView) ll.getChildAt(k)).getText().toString();
            if (t.equals("RuizMax")) { ll.getChildAt(k).performClick(); break; }
        }
        idle();
        ss.findViewById(R.id.menu_btn).performClick(); idle();
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.srch_opt_del).performClick(); idle();
        System.out.println("edit mode allrow " + ss.findViewById(R.id.allCboxRow_ll).getVisibility() + " cbrows " + ((android.widget.LinearLayout) ss.findViewById(R.id.cb_rows_ll)).getChildCount());
        ((android.widget.CheckBox) ss.findViewById(R.id.all_cb)).setChecked(true);
        ss.findViewById(R.id.delBtn_btn).performClick(); idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick(); idle();
        System.out.println("after delete rows " + ((android.widget.LinearLayout) ss.findViewById(R.id.text_rows_ll)).getChildCount() + " a2 " + AppointmentDb.getAppointmentValues(a2, ctx, db) + " a3 " + AppointmentDb.getAppointmentValues(a3, ctx, db) + " a1 " + (AppointmentDb.getAppointmentValues(a1, ctx, db) != null));
    }
}

package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.ServiceItem;
import app.backup.ServiceTable;
import app.schema.DatabaseMigrator;

/** Services: add one with price and duration, edit it, pick two for an appointment. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSelectActTest {
    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        db = new DatabaseHelper(ctx);
        new DatabaseMigrator().createTables(ctx, db);
    }

    /** The row whose name is the text: its check box (child 0) and its name, duration, price views. */
    private static LinearLayout row(ServiceSelectAct act, String name) {
        LinearLayout rows = act.findViewById(R.id.text_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            if (((TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(0)).getText().toString().equals(name))
                return row;
        }
        return null;
    }

    /** Runs the editor the intent opens with the new price (and name and duration when given). */
    private Intent edit(Intent open, String name, String price, String minutes) {
        ServiceEditAct editor = Robolectric.buildActivity(ServiceEditAct.class, open).setup().get();
        if (name != null)
            ((EditText) editor.findViewById(R.id.srvc_name_et)).setText(name);
        ((EditText) editor.findViewById(R.id.srvc_price_et)).setText(price);
        if (minutes != null)
            ((EditText) editor.findViewById(R.id.srvc_dur_et)).setText(minutes);
        editor.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent();
    }

    @Test
    public void addEditAndPickTwoServices() {
        ServiceSelectAct act = Robolectric.buildActivity(ServiceSelectAct.class,
                new Intent(ctx, ServiceSelectAct.class).putExtra("svi", "")).setup().get();
        act.findViewById(R.id.add_btn).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(-1, open.getLongExtra("id", 0));
        Intent added = edit(open, "Beard trim", "12.5", "20");
        shadowOf(act).receiveResult(open, Activity.RESULT_OK, added);
        long id = added.getLongExtra("id", -1);

        // a row click opens the editor of that service
        row(act, "Beard trim").getChildAt(1).performClick();
        open = shadowOf(act).getNextStartedActivity();
        assertEquals(id, open.getLongExtra("id", -1));
        shadowOf(act).receiveResult(open, Activity.RESULT_OK, edit(open, null, "15", null));
        ContentValues v = ServiceTable.getValuesById(id, ctx, db);
        assertEquals(15.0, v.getAsDouble(ctx.getString(R.string.tc_srvc_price)), 0);
        assertEquals(20, (int) v.getAsInteger(ctx.getString(R.string.tc_srvc_def_dur_mins)));

        ((CheckBox) row(act, "Beard trim").getChildAt(0)).performClick();
        ((CheckBox) row(act, "Massage").getChildAt(0)).performClick();
        assertEquals("1 h 20 min", ((TextView) act.findViewById(R.id.sum_time_tv)).getText().toString());
        act.findViewById(R.id.ok_btn).performClick();

        ArrayList<ServiceItem> picked = AppointmentDb.parseServiceList(shadowOf(act).getResultIntent().getStringExtra("svi"));
        assertEquals(2, picked.size());
        assertEquals(id, picked.get(0).getServiceId());
        assertEquals(15.0, picked.get(0).getPrice(), 0);
        assertEquals("Massage", ServiceTable.getValuesById(picked.get(1).getServiceId(), ctx, db).getAsString(ctx.getString(R.string.tc_srvc_name)));
        assertEquals(50.0, picked.get(1).getPrice(), 0);
    }

    /** The user types a new price on an unchecked service, then checks it and OKs: the edited price is picked. */
    @Test
    public void editedPriceOfUncheckedServiceIsPicked() {
        ServiceSelectAct act = Robolectric.buildActivity(ServiceSelectAct.class,
                new Intent(ctx, ServiceSelectAct.class).putExtra("svi", "")).setup().get();
        LinearLayout massage = row(act, "Massage");
        ((EditText) ((LinearLayout) massage.getChildAt(1)).getChildAt(2)).setText("40");
        ((CheckBox) massage.getChildAt(0)).performClick();
        String total = ((TextView) act.findViewById(R.id.sum_price_tv)).getText().toString().trim();
        act.findViewById(R.id.ok_btn).performClick();

        ArrayList<ServiceItem> picked = AppointmentDb.parseServiceList(shadowOf(act).getResultIntent().getStringExtra("svi"));
        assertEquals(1, picked.size());
        assertEquals(40.0, picked.get(0).getPrice(), 0);
        assertTrue(total, total.startsWith("40"));
    }
}

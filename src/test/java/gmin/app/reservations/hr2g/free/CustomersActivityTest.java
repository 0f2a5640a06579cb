package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.UserRecords;
import app.schema.DatabaseMigrator;
import widgets.CustomerRowView;

/** The customer list and form: add, edit, delete, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {
    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        db = new DatabaseHelper(ctx);
        new DatabaseMigrator().createTables(ctx, db);
        // the form loads its photos in an AsyncTask
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the form the intent opens and presses OK. */
    private CreateUserActivity save(Intent form, String firstName, String name, String tel, String email) {
        CreateUserActivity act = Robolectric.buildActivity(CreateUserActivity.class, form).setup().get();
        ((EditText) act.findViewById(R.id.first_name)).setText(firstName);
        ((EditText) act.findViewById(R.id.name)).setText(name);
        ((EditText) act.findViewById(R.id.tel_no)).setText(tel);
        ((EditText) act.findViewById(R.id.email)).setText(email);
        act.findViewById(R.id.ok_btn).performClick();
        return act;
    }

    private static long savedId(CreateUserActivity form) {
        assertTrue(form.isFinishing());
        return shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
    }

    /** Clicks the list row that starts with the text and returns the item menu it opens. */
    private static View openRowMenu(CustomersActivity list, String text) {
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            if (((CustomerRowView) row.getChildAt(1)).getText().toString().startsWith(text)) {
                row.performClick();
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            }
        }
        return null;
    }

    private String email(long customerId) {
        return CustomerDb.loadCustomerValues(customerId, ctx, db).getAsString(ctx.getString(R.string.tc_user_email));
    }

    @Test
    public void addEditAndDeleteCustomers() {
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        list.findViewById(R.id.add_new_btn).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        long anna = savedId(save(add, "Anna", "Kowalska", "+48 600 100 200", "anna@example.com"));
        long bob = savedId(save(add, "Bob", "Nowak", "", ""));
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals("anna@example.com", email(anna));

        // edit: row menu, Edit, the form shows the stored names
        openRowMenu(list, "Bob Nowak").findViewById(R.id.edit_btn).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, edit).setup().get();
        assertEquals("Bob", ((EditText) form.findViewById(R.id.first_name)).getText().toString());
        ((EditText) form.findViewById(R.id.email)).setText("bob@example.com");
        form.findViewById(R.id.ok_btn).performClick();
        assertEquals("bob@example.com", email(bob));

        // delete: the form's delete button, confirmed
        openRowMenu(list, "Anna Kowalska").findViewById(R.id.edit_btn).performClick();
        form = Robolectric.buildActivity(CreateUserActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        form.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertNull(CustomerDb.loadCustomerValues(anna, ctx, db));
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        assertNull(openRowMenu(list, "Anna"));
        assertNotNull(openRowMenu(list, "Bob Nowak"));
    }

    @Test
    public void aLocationPickedOnTheMapIsSavedForACustomerWithoutOne() {
        long cu = savedId(save(new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", -1L), "Ola", "Map", "", ""));
        ActivityController<CreateUserActivity> controller = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", cu)).setup();
        CreateUserActivity form = controller.get();
        form.findViewById(R.id.location_iv).performClick();
        Intent map = shadowOf(form).getNextStartedActivity();
        // what the map screen's OK leaves for the customer form
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit()
                .putFloat(ctx.getString(R.string.appShPref_retValCuGpsLat), 52.5f)
                .putFloat(ctx.getString(R.string.appShPref_retValCuGpsLng), 13.25f).commit();
        controller.pause().stop().restart();
        shadowOf(form).receiveResult(map, Activity.RESULT_OK, null);
        controller.resume();
        form.findViewById(R.id.ok_btn).performClick();
        assertEquals(52.5, CustomerDb.loadCustomerValues(cu, ctx, db).getAsDouble(ctx.getString(R.string.tc_user_loc_lat)), 1e-4);
    }

    @Test
    public void formWithoutATwoLetterNameSavesNothing() {
        int before = UserRecords.listUserSummaries(ctx, db).length;
        CreateUserActivity form = save(new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", -1L), " ", "X", "123456", "");
        assertFalse(form.isFinishing());
        assertEquals(before, UserRecords.listUserSummaries(ctx, db).length);
    }

    @Test
    public void deletedCustomerLeavesTheAppointments() {
        long cu = savedId(save(new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", -1L), "Ewa", "Lis", "5550001", ""));
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", cu)).setup().get();
        ContentValues appt = new ContentValues();
        appt.put(ctx.getString(R.string.tc_rsv_persons_list), "" + cu);
        long own = AppointmentDb.insertAppointment(appt, form, db);
        appt.put(ctx.getString(R.string.tc_rsv_persons_list), "2," + cu);
        long shared = AppointmentDb.insertAppointment(appt, form, db);

        form.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // an appointment of this customer alone goes, a shared one keeps the others
        assertNull(AppointmentDb.getAppointmentValues(own, ctx, db));
        assertEquals("2", AppointmentDb.getAppointmentValues(shared, ctx, db).getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
    }

    @Test
    public void contactFlagsDecideTheOffersAndRecipients() {
        Intent add = new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", -1L);
        save(add, "Pia", "Phone", "+46 70 123 45 67", "");
        save(add, "Max", "Mail", "", "max@example.com");

        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        assertEquals(View.GONE, openRowMenu(list, "Pia Phone").findViewById(R.id.email_btn_ll).getVisibility());
        assertEquals(View.VISIBLE, openRowMenu(list, "Max Mail").findViewById(R.id.email_btn_ll).getVisibility());

        // phone numbers (ct 1) list Pia and not Max; e-mail addresses (ct 2) the other way round
        assertEquals("+46 70 123 45 67", pick(1, "Pia Phone", "Max Mail"));
        assertEquals("max@example.com", pick(2, "Max Mail", "Pia Phone"));
    }

    /** Checks the row of one customer in SelPersonsAct, asserts another is not listed, returns "iss". */
    private String pick(int contactType, String listed, String notListed) {
        SelPersonsAct act = Robolectric.buildActivity(SelPersonsAct.class,
                new Intent(ctx, SelPersonsAct.class).putExtra("ct", contactType).putExtra("svi", 7)).setup().get();
        LinearLayout rows = act.findViewById(R.id.data_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            String label = ((TextView) row.getChildAt(1)).getText().toString();
            assertFalse(label.startsWith(notListed));
            if (label.startsWith(listed))
                ((CheckBox) row.getChildAt(0)).performClick();
        }
        act.findViewById(R.id.ok_btn).performClick();
        assertEquals(7, shadowOf(act).getResultIntent().getIntExtra("svi", -1));
        return shadowOf(act).getResultIntent().getStringExtra("iss");
    }
}

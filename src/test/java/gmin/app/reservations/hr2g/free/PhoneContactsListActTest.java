package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import app.backup.PersonRecord;
import app.schema.DatabaseMigrator;

/** Importing customers from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactsListActTest {
    private Context ctx;
    private DatabaseHelper db;

    /** The phone's address book for the test: contacts and their data rows, raw id = contact id. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase sql;

        @Override
        public boolean onCreate() {
            sql = SQLiteDatabase.create(null);
            sql.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            sql.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data4 TEXT)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(0).equals("data") ? "data" : "contacts";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return sql.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (table(uri).equals("contacts"))
                return ContentUris.withAppendedId(uri, sql.insert("contacts", "display_name", new ContentValues()));
            values.put(ContactsContract.Data.CONTACT_ID, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
                sql.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ?",
                        new Object[]{values.getAsString(ContactsContract.Data.DATA1), values.getAsLong(ContactsContract.Data.CONTACT_ID)});
            return ContentUris.withAppendedId(uri, sql.insert("data", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return sql.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return sql.update(table(uri), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        db = new DatabaseHelper(ctx);
        new DatabaseMigrator().createTables(ctx, db);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    private void addContact(String name, String tel, String email) {
        long id = ContentUris.parseId(ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        String[][] rows = {
                {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, tel},
                {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email}};
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, row[0]);
            v.put(ContactsContract.Data.DATA1, row[1]);
            ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }
    }

    /** Names listed by the import screen; row 0 is the select-all box. */
    private static String listed(PhoneContactsListAct act) {
        LinearLayout rows = act.findViewById(R.id.data_rows_ll);
        String names = "";
        for (int i = 1; i < rows.getChildCount(); i++)
            names += ((TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(1)).getText() + ";";
        return names;
    }

    @Test
    public void checkedContactBecomesACustomer() {
        addContact("Eva Lind", "+46 70 111 22 33", "eva@example.com");
        addContact("Karl Berg", "+46 70 444 55 66", "");
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        list.findViewById(R.id.import_btn).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        PhoneContactsListAct act = Robolectric.buildActivity(PhoneContactsListAct.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Eva Lind;Karl Berg;", listed(act));

        LinearLayout rows = act.findViewById(R.id.data_rows_ll);
        ((CheckBox) ((LinearLayout) rows.getChildAt(1)).getChildAt(0)).performClick();
        act.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());

        PersonRecord eva = CustomerDb.loadCustomerList(list, db).get(0);
        ContentValues v = CustomerDb.loadCustomerValues(eva.getPersonId(), ctx, db);
        assertEquals("Eva", v.getAsString(ctx.getString(R.string.tc_user_surname)));
        assertEquals("Lind", v.getAsString(ctx.getString(R.string.tc_user_name)));
        assertEquals("+46 70 111 22 33", v.getAsString(ctx.getString(R.string.tc_user_tel_no)));
        assertEquals("eva@example.com", v.getAsString(ctx.getString(R.string.tc_user_email)));
        assertEquals(1, (int) v.getAsInteger(ctx.getString(R.string.tc_user_phonebook_id)));

        // a linked contact is not offered again
        act = Robolectric.buildActivity(PhoneContactsListAct.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Karl Berg;", listed(act));
    }

    /** Ticking the select-all box and OK imports every listed contact and nothing else. */
    @Test
    public void selectAllImportsEachContactOnce() {
        addContact("Eva Lind", "+46 70 111 22 33", "eva@example.com");
        addContact("Karl Berg", "+46 70 444 55 66", "");
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        int before = CustomerDb.loadCustomerList(list, db).size();
        list.findViewById(R.id.import_btn).performClick();
        PhoneContactsListAct act = Robolectric.buildActivity(PhoneContactsListAct.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Eva Lind;Karl Berg;", listed(act));

        LinearLayout rows = act.findViewById(R.id.data_rows_ll);
        ((CheckBox) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).performClick();
        act.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        assertEquals(before + 2, CustomerDb.loadCustomerList(list, db).size());
    }
}

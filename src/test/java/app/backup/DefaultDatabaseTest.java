package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

/** Builds the default database the way the splash screen does and reads the seeded rows back. */
@RunWith(RobolectricTestRunner.class)
public class DefaultDatabaseTest {

    @Test
    public void splashBuildsSeededDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(ctx);
        assertTrue(new DatabaseInitializer(ctx).createDefaultDatabase(""));
        new DatabaseMigrator().createTables(ctx, db);

        // config: seeded working hours, and the short language code falls back to English
        assertEquals("10:00", DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_show_from_hour)));
        assertEquals("en", DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_language)));

        // sample customer, employees and appointments (8 a day, from today on)
        assertEquals(ctx.getString(R.string.test_customer1_surname),
                CustomerDb.loadCustomerValues(1, ctx, db).getAsString(ctx.getString(R.string.tc_user_name)));
        assertEquals(15, ServantDao.loadServantRecords(ctx, db).size());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(8, AppointmentDb.getAppointmentsForDay(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH), ctx, db).size());

        // the schema step adds the reminder table
        Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{ctx.getString(R.string.tbl_reminder)});
        assertEquals(1, c.getCount());
        c.close();

        // a second start keeps the seeded rows as they are
        assertTrue(new DatabaseInitializer(ctx).createDefaultDatabase("de"));
        assertEquals("en", DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_language)));
        db.close();
    }

    @Test
    @Config(qualifiers = "fr")
    public void aLocaleWithoutACountrySeedsEveryTable() {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(ctx);
        assertTrue(new DatabaseInitializer(ctx).createDefaultDatabase(""));
        assertEquals(ctx.getString(R.string.text_defaultPayUnit), DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_paymentUnits)));
        assertEquals(15, ServantDao.loadServantRecords(ctx, db).size());
        db.close();
    }
}

/*
 * Brings an existing app database up to the current layout, and most steps check the current state
 * first, so running the migration again leaves earlier results in place. createTables is the one
 * public entry. It turns triggers off through DatabaseSetup, creates missing tables, adds missing
 * columns, seeds absent config entries, rewrites message templates, fills in appointment end times
 * and updates the backup path, then turns triggers back on. The helpers use the caller's
 * DatabaseHelper, except updateAppointmentEnds, which opens and closes its own. Table and column
 * names all come from string resources, so every SQL statement is built at run time.
 */
package app.schema;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DatabaseSetup;
import app.backup.DatabaseInitializer;

public class DatabaseMigrator {
    /**
     * Adds a config row for tcName only when readConfigValue returns null for it, so a value
     * already stored, empty or not, is left unchanged. insertOrThrow lets an insert failure escape
     * as an exception, and the method returns true whenever it completes.
     */
    private boolean insertConfig(Context context, DatabaseHelper dbHelper, String tcName, String tcValue) {
        final String TC_PARAM_TAG = DatabaseInitializer.readConfigValue(context, tcName);
        if (TC_PARAM_TAG == null) {
            String tableName = context.getString(R.string.db_tbl_config);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.clear();
            initialValues.put(context.getString(R.string.tc_cfg_param_name), tcName);
            initialValues.put(context.getString(R.string.tc_cfg_param_value), tcValue);
            db.insertOrThrow(tableName, null, initialValues);
        }
        return true;
    }

    /**
     * Probes the table with a one-row query on _id, and any exception from that probe, such as a
     * missing table or one without an _id column, leads to running createStr. Returns true if the
     * probe worked or the CREATE succeeded, and false only when both failed; errors from either
     * step are swallowed.
     */
    private boolean createTableIfMissing(Context context, DatabaseHelper dbHelper, String tableName, String createStr) {
        boolean success = false;
        try {
            Cursor c = dbHelper.getWritableDatabase().query(tableName, new String[] {"_id"}, "", new String[] {}, "", "", "", "1");
            // A failure to close is ignored so that it cannot hide the fact that the probe
            // succeeded.
            try { c.close(); } catch (Exception e) {}
            success = true;
        } catch (Exception e2) {}

        if (!success) {
            try {
                dbHelper.getWritableDatabase().execSQL(createStr);
                success = true;
            } catch (Exception e2) {
            }
        }

        return success;
    }

    private boolean addColumnIfMissing(Context context, DatabaseHelper dbHelper, String tableName, String colName, String colType, String defaultVal) {
        boolean shouldAddColumn = false;
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (cursor != null && cursor.moveToFirst()) {
            String columnName;
            boolean found = false;
            do {
                // column 1 of "PRAGMA table_info" holds the column name
                columnName = cursor.getString(1);
                if (columnName.equals(colName)) {
                    found = true;
                    break;
                }
            } while (cursor.moveToNext());
            shouldAddColumn = !found;
        }

        if (shouldAddColumn) {
            // Existing rows take defaultVal; for example, table t, column c, type INTEGER and
            // default -1 give ALTER TABLE t ADD COLUMN c INTEGER DEFAULT -1.
            dbHelper.getWritableDatabase().execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + colName + " " + colType + " " + "DEFAULT " + defaultVal);
        }

        if (cursor != null) {
            cursor.close();
        }

        return true;
    }

    /**
     * Converts each appointment's stored duration into an end hour and end minute. A duration of
     * -1 marks a row as already converted: the query skips such rows and each update writes -1
     * back, so a second run changes nothing.
     */
    @SuppressLint("Range")
    private void updateAppointmentEnds(Context context) {
        Calendar calendar = Calendar.getInstance();
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        ContentValues values = new ContentValues();

        String query_filter = context.getString(R.string.tc_rsv_duration) + " <> ?";
        String[] query_argms = { "-1" };

        String appointmentTableName =  context.getResources().getString(R.string.db_tbl_appointment);
        String[] appointmentTableCols = new String[]{
                context.getString(R.string.tc_id),
                context.getString(R.string.tc_rsv_year),
                context.getString(R.string.tc_rsv_month),
                context.getString(R.string.tc_rsv_day),
                context.getString(R.string.tc_rsv_hour),
                context.getString(R.string.tc_rsv_minute),
                context.getString(R.string.tc_rsv_duration)
        };
        // Seconds are zeroed once, before the loop; the five-field set below leaves seconds alone
        // and adding minutes keeps them, so every row starts at second 0.
        calendar.set(Calendar.SECOND, 0);

        Cursor cursor = dbHelper.getWritableDatabase().query(
                appointmentTableName,
                appointmentTableCols,
                query_filter,
                query_argms,
                null,
                null,
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                calendar.set(
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute)))
                );
                // Treats the duration as minutes and lets Calendar carry into hours and days:
                // 10:45 plus 90 gives 12:15, and 23:30 plus 60 gives 0:30, because only the hour
                // of day and the minute are stored.
                calendar.add(Calendar.MINUTE, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration))));
                // values is reused across rows, but all three keys are overwritten on each pass,
                // so nothing carries over from the previous row.
                values.put(context.getString(R.string.tc_rsv_end_hour), calendar.get(Calendar.HOUR_OF_DAY));
                values.put(context.getString(R.string.tc_rsv_end_minute), calendar.get(Calendar.MINUTE));
                values.put(context.getString(R.string.tc_rsv_duration), -1);

                String where = "_id = ?";
                String[] whereArgs = new String[]{ id + "" };
                dbHelper.getWritableDatabase().update(appointmentTableName, values, where, whereArgs);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        dbHelper.close();
    }

    /**
     * Replaces the old duration placeholder with the new one in five message templates held in the
     * config table, each keyed by its resource string. Templates that are null, empty or free of
     * the old placeholder are left alone, and String.replace swaps every occurrence, so a second
     * run finds nothing to change.
     */
    private void migrateTemplates(Context context, DatabaseHelper dbHelper) {
        String tableName = context.getString(R.string.db_tbl_config);
        ContentValues values = new ContentValues();

        String where = context.getString(R.string.tc_cfg_param_name) + " = ?";

        int[] templateIds = new int[]{
                R.string.appCfg_msgSimpleTemplate,
                R.string.appCfg_msgExtTemplate,
                R.string.appCfg_msgRmdTemplate,
                R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate,
                R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate
        };

        for (int templateId : templateIds) {
            String key = context.getString(templateId);
            String template = DatabaseInitializer.readConfigValue(context,key);

            if (template != null && !template.isEmpty()) {
                if (template.contains(context.getString(R.string.smsPattern_duration_old))) {
                    String newTemplate = template.replace(context.getString(R.string.smsPattern_duration_old), context.getString(R.string.smsPattern_duration));
                    String[] whereArgs = new String[]{ key };
                    values.clear();
                    values.put(context.getString(R.string.tc_cfg_param_value), newTemplate);
                    dbHelper.getWritableDatabase().update(tableName, values, where, whereArgs);
                }
            }
        }
    }

    /**
     * The helpers' boolean results are not read here, so a false from one step does not stop the
     * later ones.
     */
    public void createTables(Context context, DatabaseHelper dbHelper) {
        // Triggers go off with 0 before any change and back on with 1 at the end; if an
        // intermediate step throws, that final call is not reached.
        DatabaseSetup.setTriggersEnabled(context, dbHelper, 0);

        // A table is created only when the probe fails, so an existing table keeps its columns
        // even where they differ from this statement.
        createTableIfMissing(
                context,
                dbHelper,
                context.getString(R.string.tbl_reminder),
                "CREATE TABLE " + context.getString(R.string.tbl_reminder) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + context.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1,"
                        + context.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1,"
                        + context.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0,"
                        + context.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )"
        );

        addColumnIfMissing(
                context,
                dbHelper,
                context.getString(R.string.db_tbl_todotask),
                context.getString(R.string.tc_todotask_reminder_mode),
                "INTEGER",
                "-1"
        );

        createTableIfMissing(
                context,
                dbHelper,
                context.getString(R.string.tbl_timeline),
                "CREATE TABLE " + context.getString(R.string.tbl_timeline) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + context.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0,"
                        + context.getString(R.string.tc_tmln_ts) + "  DATE DEFAULT 0,"
                        + context.getString(R.string.tc_tmln_title) + " TEXT DEFAULT '',"
                        + context.getString(R.string.tc_tmln_note) + " TEXT DEFAULT '' )"
        );

        addColumnIfMissing(
                context,
                dbHelper,
                context.getString(R.string.db_tbl_history),
                context.getString(R.string.tc_hist_rsv_id),
                "INTEGER",
                "0"
        );

        createTableIfMissing(
                context,
                dbHelper,
                context.getString(R.string.tbl_history_rsv_service),
                "CREATE TABLE " + context.getString(R.string.tbl_history_rsv_service)
                        + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + context.getString(R.string.tc_hrs_hist_id) + " INTEGER DEFAULT 0,"
                        + context.getString(R.string.tc_hrs_srvc_id) + " INTEGER DEFAULT 0,"
                        + context.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT '',"
                        + context.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0,"
                        + context.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )"
        );

        createTableIfMissing(
                context,
                dbHelper,
                context.getString(R.string.tbl_history_cu_rsv),
                "CREATE TABLE " + context.getString(R.string.tbl_history_cu_rsv)
                        + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + context.getString(R.string.tc_hcur_hist_id) + " INTEGER DEFAULT 0,"
                        + context.getString(R.string.tc_hcur_cu_id) + " INTEGER DEFAULT 0,"
                        + context.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT '' )"
        );

        // These three calls repeat the history checks above; once those have run, the column is
        // found and both tables answer the probe, so nothing changes.
        addColumnIfMissing(context, dbHelper, context.getString(R.string.db_tbl_history), context.getString(R.string.tc_hist_rsv_id), "INTEGER", "0");
        createTableIfMissing(context, dbHelper, context.getString(R.string.tbl_history_rsv_service), "CREATE TABLE "+ context.getString(R.string.tbl_history_rsv_service)+"( _id INTEGER PRIMARY KEY AUTOINCREMENT,"+context.getString(R.string.tc_hrs_hist_id)+" INTEGER DEFAULT 0,"+context.getString(R.string.tc_hrs_srvc_id)+" INTEGER DEFAULT 0,"+context.getString(R.string.tc_hrs_srvc_name)+" TEXT DEFAULT '',"+context.getString(R.string.tc_hrs_rsv_srvc_amount)+" INTEGER DEFAULT 0,"+context.getString(R.string.tc_hrs_rsv_srvc_cost)+" REAL DEFAULT 0.0 )");
        createTableIfMissing(context, dbHelper, context.getString(R.string.tbl_history_cu_rsv), "CREATE TABLE "+ context.getString(R.string.tbl_history_cu_rsv)+"( _id INTEGER PRIMARY KEY AUTOINCREMENT,"+context.getString(R.string.tc_hcur_hist_id)+" INTEGER DEFAULT 0,"+context.getString(R.string.tc_hcur_cu_id)+" INTEGER DEFAULT 0,"+context.getString(R.string.tc_hcur_cu_name)+" TEXT DEFAULT '' )");

        // Each key is seeded only when absent, so values already stored survive.
        insertConfig(context, dbHelper, context.getString(R.string.appCfg_webCal_labelType), context.getString(R.string.text_labelType_DEFAULT));
        insertConfig(context, dbHelper, context.getString(R.string.appCfg_webCal_serverUrl), "");
        insertConfig(context, dbHelper, context.getString(R.string.appCfg_drive_rootUrl), "");

        migrateTemplates(context, dbHelper);
        // The end-hour and end-minute columns must exist before updateAppointmentEnds writes into
        // them, and existing appointments start at -1 in both.
        addColumnIfMissing(context, dbHelper, context.getString(R.string.db_tbl_appointment), context.getString(R.string.tc_rsv_end_hour), "INTEGER", "-1");
        addColumnIfMissing(context, dbHelper, context.getString(R.string.db_tbl_appointment), context.getString(R.string.tc_rsv_end_minute), "INTEGER", "-1");
        updateAppointmentEnds(context);

        DatabaseInitializer.updateBackupPath(context, dbHelper);
        DatabaseSetup.setTriggersEnabled(context, dbHelper, 1);
    }
}

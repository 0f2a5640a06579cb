/*
 * Keeps a one-row bookkeeping table, row _id 0, that records when the tracked tables last changed
 * and when their data was last uploaded. createTable creates that table and seeds the row.
 * createTriggers then installs SQLite triggers so that any insert, update or delete on a listed
 * table stamps the change time inside the database. The triggers fire only while the row's enabled
 * flag is 1, which setTriggersEnabled switches. isUploadPending compares that change time with the
 * upload value written by setUploadTimestamp.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.hr2g.free.R;

@SuppressLint("Range")
public class DatabaseSetup {

    /**
     * Opens its own helper and installs three triggers per entry of triggerTables. If any execSQL
     * throws, the exception propagates and the close at the end is not reached.
     */
    public static void createTriggers(Context context){
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        String sTN_0;
        String sql_s;
        // Trigger names are an event prefix plus the table's code, so codes must be unique across
        // triggerTables. Because of IF NOT EXISTS, a trigger already installed under that name is
        // kept as it is, so editing the SQL built here does not change existing databases.
        for(TriggerTable triggerTable : triggerTables) {
            // On Delete
            sTN_0 = "agt_" + triggerTable.code;
            // The WHEN subquery reads the enabled flag, so any value other than 1 silences every
            // trigger at once without dropping them. The trigger body always writes row _id 0.
            sql_s = "CREATE TRIGGER IF NOT EXISTS " + sTN_0 + " AFTER DELETE ON " + context.getString(triggerTable.tableNameRes) + " WHEN (SELECT " + context.getString(R.string.tc_triggers_enabled) + " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1 "
                    + " BEGIN  "
                    + " UPDATE " + context.getString(R.string.tbl_timestamp) + "     SET " + context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')";
            // Only tables flagged updatesWebcal also stamp the second change column, with
            // fractional-second text from %f rather than whole seconds.
            if (triggerTable.updatesWebcal)
                sql_s += "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            sql_s += "     WHERE _id = 0;  END";
            dbHelper.getWritableDatabase().execSQL(sql_s);
            // On Update
            sTN_0 = "agt2_" + triggerTable.code;
            sql_s = "CREATE TRIGGER IF NOT EXISTS " + sTN_0 + " AFTER UPDATE ON " + context.getString(triggerTable.tableNameRes) + " WHEN (SELECT " + context.getString(R.string.tc_triggers_enabled) + " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1 "
                    + " BEGIN  "
                    + " UPDATE " + context.getString(R.string.tbl_timestamp) + "     SET " + context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')";
            if (triggerTable.updatesWebcal)
                sql_s += "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            sql_s += "     WHERE _id = 0;  END";
            dbHelper.getWritableDatabase().execSQL(sql_s);
            // On Insert
            sTN_0 = "agt3_" + triggerTable.code;
            sql_s = "CREATE TRIGGER IF NOT EXISTS " + sTN_0 + " AFTER INSERT ON " + context.getString(triggerTable.tableNameRes) + " WHEN (SELECT " + context.getString(R.string.tc_triggers_enabled) + " FROM " + context.getString(R.string.tbl_timestamp) + ") = 1 "
                    + " BEGIN  "
                    + " UPDATE " + context.getString(R.string.tbl_timestamp) + "     SET " + context.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')";
            if (triggerTable.updatesWebcal)
                sql_s += "," + context.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            sql_s += "     WHERE _id = 0;  END";
            dbHelper.getWritableDatabase().execSQL(sql_s);
        }

        dbHelper.close();
    }

    /**
     * Creates the bookkeeping table if it is absent, then makes sure row _id 0 exists. Repeated
     * calls leave an existing table and row unchanged.
     */
    public static void createTable(Context ctx) {
        DatabaseHelper dbHelper = new DatabaseHelper(ctx);
        String sql = "CREATE TABLE IF NOT EXISTS " + ctx.getString(R.string.tbl_timestamp) + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                ctx.getString(R.string.tc_triggers_enabled) + " INTEGER DEFAULT 1," +
                ctx.getString(R.string.tc_db_updt_ts_ntbcp) + " DATETIME DEFAULT 0" + "," +
                ctx.getString(R.string.tc_upload_ts_ntbcp) + " DATETIME DEFAULT 0" + "," +
                ctx.getString(R.string.tc_db_updt_ts_webcal) + " DATETIME DEFAULT 0" + "," +
                ctx.getString(R.string.tc_upload_ts_webcal) + " DATETIME DEFAULT 0" +
                ")";
        dbHelper.getWritableDatabase().execSQL(sql);
        long l;
        l = getNtbcpTimestampMillis(ctx, dbHelper);
        // A result of -1 means row _id 0 could not be read. Only then is the row inserted, with
        // flag 1 and zero timestamps in the column order of the CREATE statement.
        if(-1 == l) {
            sql = "INSERT INTO " + ctx.getString(R.string.tbl_timestamp) + " VALUES (  0, 1, 0, 0, 0, 0)";
            dbHelper.getWritableDatabase().execSQL(sql);
        }
        dbHelper.close();
    }

    /**
     * Stamps the change column with the current UTC time in whole seconds. SQL errors are
     * swallowed, so the caller gets no signal when the table is missing.
     */
    public static void touchNtbcpTimestamp(Context ctx, DatabaseHelper dbHelper){
        String sql;
        sql = "UPDATE " + ctx.getString(R.string.tbl_timestamp) + " SET " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now') WHERE _id = 0;";
        try{
            dbHelper.getWritableDatabase().execSQL(sql);
        }
        catch (Exception e) {
        }
    }

    public static void touchWebcalTimestamp(Context ctx, DatabaseHelper dbHelper){
        String sql;
        sql = "UPDATE " + ctx.getString(R.string.tbl_timestamp) + " SET " + ctx.getString(R.string.tc_db_updt_ts_webcal) + "=datetime('now') WHERE _id = 0;";
        try{
            dbHelper.getWritableDatabase().execSQL(sql);
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns the change time of row _id 0 in milliseconds, as STRFTIME('%s') seconds times 1000,
     * so the last three digits are zero. A failed query or a missing row gives -1, which
     * createTable relies on.
     */
    public static long getNtbcpTimestampMillis(Context ctx, DatabaseHelper dbHelper){
        String sql;
        Cursor cursor;
        long l = -1;

        sql = "SELECT " +
                "_id" + ", " +
                "1000*STRFTIME('%s', " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + ")" +
                " AS ts1" +
                " FROM " + ctx.getString(R.string.tbl_timestamp) + " WHERE _id = 0;";
        try{
            cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
        }
        catch(Exception e){
            return -1;
        }
        if (cursor != null && cursor.moveToFirst()) {
            cursor.getLong(cursor.getColumnIndex("_id"));
            l = cursor.getLong(cursor.getColumnIndex("ts1"));
            cursor.close();
            return l;
        }
        if (cursor != null) {
            cursor.close();
        }
        return -1;
    }

    /**
     * The query subtracts the stored upload value, taken as milliseconds, from the change time in
     * milliseconds; a positive difference means pending. For example, a change at 5000 s gives
     * 5000000, and an upload value of 4999000 leaves 1000, so the result is true. The change time
     * is cut to whole seconds, so a change in the same second as a later upload gives a negative
     * difference and false. A failed query or a missing row also gives false.
     */
    public static boolean isUploadPending(Context ctx, DatabaseHelper dbHelper){
        String sql;
        Cursor cursor;
        long l = 0;

        sql = "SELECT " +
                "( 1000*STRFTIME('%s', " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + ") " +
                " - " + ctx.getString(R.string.tc_upload_ts_ntbcp) + ") AS ts1" +
                " FROM " + ctx.getString(R.string.tbl_timestamp) + " WHERE _id = 0;";
        try{
            cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
        }
        catch(Exception e){
            return false;
        }
        if (cursor != null && cursor.moveToFirst()) {
            l = cursor.getLong(cursor.getColumnIndex("ts1"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return l > 0;
    }

    /**
     * flag is written straight into the SQL. The triggers fire only while it is 1, so any other
     * value pauses change stamping until 1 is written again. Errors are ignored.
     */
    public static void setTriggersEnabled(Context ctx, DatabaseHelper dbHelper, int flag){
        String sql;
        sql = "UPDATE " + ctx.getString(R.string.tbl_timestamp) + " SET " + ctx.getString(R.string.tc_triggers_enabled) + "=" + flag + " WHERE _id = 0;";
        try{
            dbHelper.getWritableDatabase().execSQL(sql);
        }
        catch (Exception e) {
        }
    }
    /**
     * isUploadPending reads this value as milliseconds. Errors are ignored, and a missing row _id
     * 0 simply updates nothing.
     */
    public static void setUploadTimestamp(Context ctx, DatabaseHelper dbHelper, long timestamp){
        String table = ctx.getResources().getString(R.string.tbl_timestamp);
        String whereClause = "_id = ?";
        String[] whereArgs = {"0"};
        ContentValues values = new ContentValues();
        values.put(ctx.getString(R.string.tc_upload_ts_ntbcp), timestamp);
        try {
            int count = dbHelper.getWritableDatabase().update(
                    table,
                    values,
                    whereClause,
                    whereArgs);
        }
        catch (Exception e) {
        }
    }

    /**
     * Each entry pairs a string resource holding a table name with the code used in its trigger
     * names, plus whether it also stamps the second change column. Only the first and fifth
     * entries set that flag.
     */
    private static TriggerTable[] triggerTables = {
            new TriggerTable(R.string.db_tbl_config, 301, true),
            new TriggerTable(R.string.db_tbl_servant, 302, false),
            new TriggerTable(R.string.db_tbl_user, 303, false),
            new TriggerTable(R.string.db_tbl_cuphoto, 304, false),
            new TriggerTable(R.string.db_tbl_appointment, 305, true),
            new TriggerTable(R.string.db_tbl_history, 307, false),
            new TriggerTable(R.string.tbl_history_rsv_service, 308, false),
            new TriggerTable(R.string.tbl_history_cu_rsv, 309, false),
            new TriggerTable(R.string.db_tbl_service, 310, false),
            new TriggerTable(R.string.tbl_timeline, 313, false)
    };
    static class TriggerTable {
        int tableNameRes;
        int code;
        boolean updatesWebcal;
        public TriggerTable(int indAtResArray, int code, boolean updatesWebcal){
            this.tableNameRes = indAtResArray;
            this.code = code;
            this.updatesWebcal = updatesWebcal;
        }
    }
}

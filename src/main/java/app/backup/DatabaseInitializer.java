/*
 * Creates the app's SQLite schema on first run, fills it with default settings and sample records,
 * and gives static read and write access to a name–value configuration table.
 * createDefaultDatabase probes each table with a one-row query and creates only the tables whose
 * probe throws. It fills some of the new tables with sample rows. Row ids returned while filling
 * servants, services and customers are kept in local arrays and written into later sample
 * appointments and timeline rows, so the order of the sections matters. Each static config helper
 * opens its own DatabaseHelper and closes it before returning. Two backup-path methods move the
 * stored backup folder to the first external files directory and rewrite its config row.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import androidx.core.content.ContextCompat;

import config.ConfigHolder;
import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Only createDefaultDatabase needs an instance, because it reads the context captured by the
 * constructor; the other methods are static and take their context as an argument.
 */
public class DatabaseInitializer
    {
    // class members
    private Context                 context;
    private final boolean           ready = false;

    //------------------------------------------------------------------------------------------
    //    configTableExists
    //------------------------------------------------------------------------------------------
    private static boolean configTableExists(Context context, DatabaseHelper dbHelper)
    {
    // Reports whether the configuration table can be queried and holds at least one row. A missing
    // table makes query throw, the catch turns that into false, and an existing but empty table
    // also gives false. The caller owns dbHelper; it is neither closed nor replaced here.
    boolean result = false;
    SQLiteOpenHelper applicationDbHelper = dbHelper;
    String[] columns = {context.getString(R.string.tc_cfg_param_name)};
    // Empty strings for selection, grouping, having and order add no clause to the built SQL, so
    // the query simply reads from the start of the whole table.
    String selection ="";
    String[] selectionArgs = new String[] {};
    String groupBy = "";
    String having = "";
    String orderBy = "";
    // The limit caps the result at one row, so a count of exactly 1 means at least one row exists,
    // whatever the table's size.
    String limitCount = "1";
    String table_name = context.getResources().getString( R.string.db_tbl_config);
    Cursor cursor;
    try {
        // A writable database is requested even though this only reads. Opening runs the helper's
        // create or upgrade callbacks when they are due, and any failure there falls into the same
        // catch and reads as no table.
        SQLiteDatabase sqldb = applicationDbHelper.getWritableDatabase();
        cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
        // Example: a table with forty rows still returns one row under the limit and gives true,
        // and an empty table returns zero rows and gives false.
        if( cursor.getCount() == 1){
            result = true;
        }
    } catch( Exception ex) {
        result = false;
    }
    return result;
    }

    //------------------------------------------------------------------------------------------
    //   DatabaseInitializer
    //------------------------------------------------------------------------------------------
    public DatabaseInitializer( Context context )
        {
        // No database work happens here; tables are only probed and created once
        // createDefaultDatabase is called.
        this.context = context;
        }

    public static ContentValues readConfigValues(Context context)
        {
        // Loads every configuration row into a ContentValues map keyed by parameter name, with the
        // stored text as each value. When the table cannot be queried the map comes back empty
        // rather than null, so callers test for missing keys instead of catching failures. A new
        // helper is opened and closed on each call. Unlike readConfigValue this method is not
        // synchronized, so it does not take the class lock.
        ContentValues configData = new ContentValues();
        String table_name = context.getResources().getString( R.string.db_tbl_config);
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        Cursor cursor = null;
        String[] columns = {
            context.getString( R.string.tc_cfg_param_name ),
            context.getString( R.string.tc_cfg_param_value )
            };
        // Null selection, grouping, order and limit read all rows. The name column is the primary
        // key where this class creates the table, so each name appears once and no put overwrites
        // another.
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        boolean tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            // The null limit argument means no LIMIT clause, unlike the one-row probes elsewhere
            // in this class.
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, null );
            tbl_accessible = true;
        } catch( Exception ex) {
            // table is not accessible
        }
        // tbl_accessible is set only after query returns, so it is true exactly when a cursor was
        // obtained. If the table has no rows, moveToFirst returns false, the loop is skipped and
        // the map stays empty.
        if( (tbl_accessible == true) && (cursor != null) ) {
            if (cursor.moveToFirst()) {
                    do {
                    // Column indexes are looked up by the same resource names used in the
                    // projection, so both stay in step when a column resource changes.
                    String paramName = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_name)));
                    String paramValue = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
                    configData.put(paramName, paramValue);
                    } while (cursor.moveToNext());
                }
            }
        // Both the cursor and the helper are released on the empty path and on the failed-query
        // path as well.
        if (cursor != null) cursor.close();
        dbHelper.close();
        return configData;
        }

    //------------------------------------------------------------------------------------------
    //  readConfigValue
    //------------------------------------------------------------------------------------------
    public synchronized static String readConfigValue( Context context, String paramName)
        {
        // Returns the stored value for one parameter name, or null when no row matches, when the
        // stored value is SQL NULL, or when opening or querying fails. It is synchronized static,
        // so it shares the class lock with updateConfigValue, and a read and an update made
        // through these two methods never overlap. It builds its helper from the application
        // context, not from the caller's context.
        SQLiteOpenHelper dbHelper = new DatabaseHelper( context.getApplicationContext());
        ContentValues paramData = new ContentValues();
        String[] columns = {
                context.getResources().getString( R.string.tc_cfg_param_name ),
                context.getResources().getString( R.string.tc_cfg_param_value )
            };
        // The name is bound as a ? argument, so it is matched literally and never spliced into the
        // SQL text.
        String selection = context.getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        String[] selectionArgs = { paramName };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String table_name = context.getResources().getString( R.string.db_tbl_config);
        // Starts as null so that the close after the try can test it whether or not query was
        // reached.
        Cursor cursor = null;

        String text_value = null;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, null );
            // When several rows match, only the first is read; with the name column as primary key
            // at most one can match.
            if( cursor != null && cursor.moveToFirst() ) {
                text_value = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
                }
        } catch(Exception ex){
            // reading failed
            text_value = null;
            }
        // Closing happens after the try, so both the success path and the failure path release the
        // cursor and the helper.
        if (cursor != null) cursor.close();
        dbHelper.close();
        return text_value;
        }

    //------------------------------------------------------------------------------------------
    private static void moveRecursively(File srcFile, File dstFile)
        {
        // Moves a file or a whole directory tree from srcFile to dstFile. Directories are handled
        // depth-first: each child moves to the same name under dstFile, then the now-empty source
        // directory is deleted. Files move with renameTo after the destination's parent
        // directories are made. Any step that reports failure throws a RuntimeException with no
        // message, which stops the walk, and items already moved stay at the destination.
        if ( srcFile.isDirectory())
            {
            // Destination paths are built by name: moving src/a/b.txt with dst as target yields
            // dst/a/b.txt, and its parent dst/a is made by mkdirs in the file branch.
            for (File child : srcFile.listFiles()) {
                moveRecursively(child, new File(dstFile, child.getName()));
                }
            // Runs only after every child has been moved, because File.delete removes a directory
            // only when it is empty.
            if (!srcFile.delete()) {
                throw new RuntimeException();
                }
            } else
            {
            File parent = dstFile.getParentFile();
            // Parents are made only when absent; a false result from mkdirs then counts as failure
            // and throws.
            if (!parent.exists() && !parent.mkdirs())
                {
                throw new RuntimeException();
                }
            // renameTo signals failure by returning false rather than throwing, so the result is
            // checked and turned into an exception here.
            if (!srcFile.renameTo(dstFile)) {
                throw new RuntimeException();
                }
            }
        }

    //------------------------------------------------------------------------------------------
    //   updateConfigValue
    //------------------------------------------------------------------------------------------
    public synchronized static void updateConfigValue( Context context, String paramName, String value )
        {
        // Overwrites the value of an existing configuration row. It never inserts, so a name with
        // no row stays absent and the call changes nothing. Like readConfigValue it is
        // synchronized on the class and opens its own helper. Errors from opening or updating are
        // not caught and reach the caller.
        SQLiteOpenHelper dbHelper = new DatabaseHelper( context.getApplicationContext());
        ContentValues recordValues = new ContentValues();
        String selection = context.getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        // The parameter name is bound as a ? argument, so only the row with exactly that name is
        // matched.
        String[] selectionArgs = { paramName };
        String table_name = context.getResources().getString( R.string.db_tbl_config);

        recordValues.clear();
        // The value is appended to an empty string, so a null argument is stored as the text null
        // rather than SQL NULL. Only the value column is written; the name stays as selected.
        recordValues.put(context.getResources().getString(R.string.tc_cfg_param_value), "" + value);
        SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
        // The count of changed rows that update returns is not used, so callers cannot tell a
        // missing name from a successful write.
        sqldb.update(table_name, recordValues, selection, selectionArgs);
        dbHelper.close();
        }

    // Names the map screens use for the two members above.
    public static String getConfig( Context context, String paramName ) { return readConfigValue(context, paramName); }
    public static void setConfig( Context context, String paramName, String value ) { updateConfigValue(context, paramName, value); }

    /**
     * Moves the backup folder recorded in the configuration to the app's current default location,
     * then records that location. It gives up when the first external files directory is
     * unavailable, which getExternalFilesDirs reports as a null entry. It also gives up when the
     * configuration table is missing or empty. It opens and closes its own helper;
     * updateBackupPath does the same work on a helper owned by the caller.
     */
    public static void migrateBackupPath( Context context) {
        if (ContextCompat.getExternalFilesDirs(context, null)[0] == null) {
            return;
        }
        // The helper is created before the table check because configTableExists needs it, so each
        // exit from here on has to close it.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues recordValues = new ContentValues();
        String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
        // Selection and argument together match only the row whose name is the backup-path
        // parameter.
        String[] selectionArgs = new String[]{context.getString(R.string.app_cfg_param_bcp_path)};
        String table_name = context.getResources().getString(R.string.db_tbl_config);
        // config table must exist
        if (!configTableExists(context, dbHelper)) {
            // configTableExists leaves its helper open, so this early return closes it here.
            dbHelper.close();
            return;
        }
        String store_value;
        File safDriveName;
        String safPrefFolderName;
        String safAbsFolderPath;
        // readConfigValue opens a second helper of its own; the stored path is null when the row
        // is absent or unreadable.
        store_value = DatabaseInitializer.readConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
        safDriveName = ContextCompat.getExternalFilesDirs(context, null)[0];
        safPrefFolderName = context.getString(R.string.appSafSubDirName_prefix);
        // The target is the first external files directory plus the configured subfolder name. For
        // a directory E and a subfolder name P this gives E/P, because a File concatenated into a
        // String contributes its path.
        safAbsFolderPath = safDriveName + File.separator + safPrefFolderName;
        // move the stored backup folder when it differs from the current one
        if (store_value != null && !store_value.equals(safAbsFolderPath)) {
            try {
                // A failed move is only logged. Execution continues, so the next steps record the
                // new path even if files were left at the old one.
                DatabaseInitializer.moveRecursively(new File(store_value), new File(safAbsFolderPath));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        recordValues.clear();
        // Writing the name column is harmless because the selection already pins that name. The
        // update touches only that one row and inserts nothing when it is absent.
        recordValues.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path));
        recordValues.put(context.getString(R.string.tc_cfg_param_value), safAbsFolderPath);
        // Update failures are swallowed, so the method returns normally whether or not the row
        // changed.
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            sqldb.update(table_name, recordValues, selection, selectionArgs);
        } catch (Exception ex) {
        }
        // Closed on this normal path as well as on the early return above.
        dbHelper.close();
        return;
    }

    public static void updateBackupPath(Context context, DatabaseHelper dbHelper) {
        // Does the same relocation as migrateBackupPath, but on a helper supplied by the caller,
        // and this method never closes it. The caller keeps ownership and closes it after the
        // call. The stored path is still read through readConfigValue, which opens and closes a
        // helper of its own.
        if (ContextCompat.getExternalFilesDirs(context, null)[0] == null) {
            return;
        }
        ContentValues recordValues = new ContentValues();
        String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String[] selectionArgs = new String[]{context.getString(R.string.app_cfg_param_bcp_path)};
        String table_name = context.getResources().getString(R.string.db_tbl_config);
        // config table must exist
        if (!configTableExists(context, dbHelper)) {
            return;
        }
        String store_value;
        File safDriveName;
        String safPrefFolderName;
        String safAbsFolderPath;
        // As in migrateBackupPath, null here means no stored path, and then nothing is moved but
        // the row is still rewritten below.
        store_value = DatabaseInitializer.readConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
        safDriveName = ContextCompat.getExternalFilesDirs(context, null)[0];
        safPrefFolderName = context.getString(R.string.appSafSubDirName_prefix);
        safAbsFolderPath = safDriveName + File.separator + safPrefFolderName;
        if (safAbsFolderPath == null) return;
        // move the stored backup folder when it differs from the current one
        if ( (store_value != null) && (!store_value.equals(safAbsFolderPath)) ) {
            try {
                DatabaseInitializer.moveRecursively(new File(store_value), new File(safAbsFolderPath));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        recordValues.clear();
        recordValues.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path));
        recordValues.put(context.getString(R.string.tc_cfg_param_value), safAbsFolderPath);
        try {
            // Uses the caller's helper, which hands back its already open database when it has
            // one; update errors are swallowed as in migrateBackupPath.
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            sqldb.update(table_name, recordValues, selection, selectionArgs);
        } catch (Exception ex) {
        }
        return;
    }

    //------------------------------------------------------------------------------------------
    //   createDefaultDatabase
    //------------------------------------------------------------------------------------------
    public boolean createDefaultDatabase( String language )
        {
        // Creates every missing table, fills the new ones with defaults or samples, then hands
        // over to DatabaseSetup for further tables and triggers. result starts true and is never
        // changed, so the method returns true whenever it finishes. Failures of insertOrThrow, of
        // resource lookups or of number parsing come out as exceptions instead. language must be
        // non-null because its length is read before the language row is inserted.
        boolean result = true;
        Resources r = context.getApplicationContext().getResources();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues recordValues = new ContentValues();
        // Probes for every table except the configuration table select _id with a limit of 1 and
        // no other clauses. A missing table makes query throw, and that marks it for creation. An
        // existing table passes even when empty; one that exists without an _id column throws too
        // and is treated as missing.
        String[] columns = { "_id" };
        String selection = "";
        String[] selectionArgs = new String[]{};
        String groupBy = "";
        String having = "";
        String orderBy = "";
        String limitCount = "1";
        String table_name = context.getResources().getString( R.string.db_tbl_config);
        Cursor cursor;
        long newrowedId = 0;
        boolean tbl_accessible = false;
        String configTableCreationString = "";
        String servantTableCreationString = "";
        String serviceTableCreationString = "";
        String userTableCreationString = "";
        String cuphotoTableCreationString = "";
        String appointmentTableCreationString = "";
        String tmodoTaskTableCreationString = "";
        String historyTableCreationString ="";
        String c_name = null;
        // Row ids collected while seeding: grp_id keeps 15 servant ids in 20 slots, service_id_cnt
        // 4 service ids in 7 slots, and customer_id all 7 customer ids. When the matching table
        // already existed its section is skipped and the slots stay 0, so later sample rows then
        // refer to id 0.
        long[] grp_id = new long[20];
        long[] service_id_cnt = new long[]{0, 0, 0, 0, 0, 0, 0};
        long[] customer_id = new long[]{0, 0, 0, 0, 0, 0, 0};

        // Uses the row-count check, not the _id probe. An existing but empty configuration table
        // therefore counts as absent; the CREATE TABLE below then fails, and no defaults are
        // inserted.
        if( !configTableExists( context, dbHelper)) {
            // -----------------------------------------
            // create configuration table
            // -----------------------------------------
            configTableCreationString =
                    "CREATE TABLE " + table_name + "("
                            + r.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY,"
                            + r.getString(R.string.tc_cfg_param_value) + " TEXT )";

            try {
                // tbl_accessible becomes true only if this CREATE succeeds, and it gates every
                // default insert below.
                dbHelper.getWritableDatabase().execSQL(configTableCreationString);
                tbl_accessible = true;
            } catch (Exception ex) {
                tbl_accessible = false;
            }
            if (tbl_accessible == true) {
                // create version
                dbHelper.getWritableDatabase().setVersion( 1 );
                // The setVersion call above writes SQLite's user_version, which SQLiteOpenHelper
                // compares with its own version on later opens. The locale set here drives
                // localized collation.
                dbHelper.getWritableDatabase().setLocale( Locale.getDefault() );
                dbHelper.getWritableDatabase().setLockingEnabled( true );

                // create details
                recordValues.clear();
                // Each default is one row keyed by a parameter name taken from resources. That
                // name is the primary key, so a repeated name would make insertOrThrow fail and
                // stop the whole method.
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_show_days));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "1,2,3,4,5,6");
                // insertOrThrow raises an SQLException on failure instead of returning -1 as
                // insert does, so a failed default insert stops the method rather than being
                // skipped.
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_time_slot_size));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "15");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_keep_days));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "ALWAYS");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_show_from_hour));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "10:00");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_show_to_hour));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "19:00");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_use_as_label));
                // An Integer goes into a TEXT column, and SQLite's text affinity stores it as
                // decimal text. That is the same form the calendar-layout default builds
                // explicitly by string concatenation.
                recordValues.put(r.getString(R.string.tc_cfg_param_value), r.getInteger(R.integer.OPT_LABEL_USE_TITLE));
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                // Examples: an empty string or a single letter becomes en, while a two-letter code
                // or a longer tag is stored unchanged.
                if (language.length() < 2) language = "en"; // fall back to English for short language codes
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_language));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), language);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_sms_sign));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "Android Application");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_calendar_layout_type));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "" + r.getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY));
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_view_days));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "7");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_lastSyncTs));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "-1");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_dev1));
                // Empty strings give keys that exist but carry no text, so readConfigValue returns
                // an empty string for them rather than null.
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_dev2));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_useGsm));
                // Stores Y when PhoneActions reports either SMS or voice capability and N
                // otherwise, so a device with only one of the two still gets Y.
                if( ( PhoneActions.isSmsCapable(context) == true) || ( PhoneActions.isVoiceCapable(context) == true) )
                    recordValues.put(r.getString(R.string.tc_cfg_param_value), "Y");
                else
                    {
                    recordValues.put(r.getString(R.string.tc_cfg_param_value), "N");
                    }
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                // default backup folder on the app's external files storage
                File safDriveName = null;
                String safSubDirName = null;
                new ConfigHolder();
                // The default backup folder is the first external files directory joined with the
                // configured subfolder name. The backup-path methods compute the same path, so
                // right after a first run they find the stored path equal to the target and move
                // nothing.
                safDriveName = ContextCompat.getExternalFilesDirs( context, null)[0];
                safSubDirName = safDriveName + File.separator + context.getString(R.string.appSafSubDirName_prefix);
                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_bcp_path));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), safSubDirName);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);
                // create blank directory if it does not exist
                File f = new File(safSubDirName);
                // The folder is made only if it is not already a directory. The result of mkdirs
                // and any exception are ignored, so the path is stored even when creation fails.
                if( !f.isDirectory()) { try{ f.mkdirs(); } catch( Exception ex) { } }

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_rmdToneName));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_rmdToneUriStr));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_rmdVolume));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "5");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_alertPeriodMs));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "15000");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgSimpleTemplate));
                // Message templates take their defaults from string resources, so a first run
                // stores the text in the language of the active resources.
                recordValues.put(r.getString(R.string.tc_cfg_param_value), r.getString( R.string.msgText_simpleMessage_default));
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgExtTemplate));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), r.getString( R.string.msgText_extendedMessage_default ));
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgRmdTemplate));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), r.getString( R.string.msgText_reminder_default) );
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_adCnt_dpAct));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);
                
                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_adCnt_mtvAct));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_defaultRsvDur));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_defaultRsvRmd));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "-1");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_defaultRsvSmsRmd));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "-1");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                // currency symbol of the current locale, or the default payment unit
                // A locale with no country has no currency and gives an empty symbol.
                String jsymbol = "";
                try { jsymbol = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol(); } catch (Exception ex) { }
                // When the symbol is empty the stored unit is the text_defaultPayUnit string;
                // otherwise the locale currency's symbol is stored.
                String jcurrencyStr = jsymbol.isEmpty() ? r.getString(R.string.text_defaultPayUnit) : jsymbol;
                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_paymentUnits));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), jcurrencyStr );
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_lastKnownLocation));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "52.516449,13.420381"); /* default Berlin */
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);
                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_targetLocation));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "52.515703, 13.423432"); /* default Berlin */
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_targetOnMapEnabled));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "1");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_trackMyLocation));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                // appCfg_msgAutoConfirmOnRsvCreatedTemplate
                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), r.getString(R.string.msgText_autoConfirm_created));
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), r.getString(R.string.msgText_autoConfirm_cancelled));
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_autoSmsOnRsvCreated));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_autoSmsOnRsvCancelled));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_distanceUnit));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                // The web-calendar entries start as empty text or 0 so that their keys exist for
                // updateConfigValue, which only changes rows that already exist.
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coName));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coDescr));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coTel));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coEma));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coLocLat));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coLocLng));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "0");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_subDir));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_pass));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_orderNo));
                recordValues.put(r.getString(R.string.tc_cfg_param_value), "");
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_labelType));
                // Defaults are written only on this creation path, so a database whose
                // configuration table already had rows gets none of the keys added to this block
                // after it was created.
                recordValues.put(r.getString(R.string.tc_cfg_param_value), r.getString(R.string.webCal_labelType_DEFAULT));
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            } // table created
        } // db has configuration table

        // servants table
        table_name = context.getResources().getString( R.string.db_tbl_servant);
        // tbl_accessible is reset before each probe so that the previous table's result cannot
        // leak into this decision.
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
        } catch( Exception ex) {
            tbl_accessible = false;
            cursor = null;
        }
        // Sample servants are inserted only when the table had to be created; an existing table,
        // even an empty one, is left as it is.
        if( tbl_accessible == false) {

            servantTableCreationString =
                    "CREATE TABLE " + table_name + "("
                            + BaseColumns._ID       + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_servant_phonebook_id) + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_servant_name) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_servant_surname) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_servant_tel_no) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_servant_email) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_servant_note) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_servant_is_default) + " INTEGER DEFAULT 0,"  // no
                            + r.getString(R.string.tc_servant_available) + " INTEGER DEFAULT 1,"  // yes (default)
                            + r.getString(R.string.tc_servant_const_id) + " INTEGER,"
                            + r.getString(R.string.tc_grp_list_position) + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";

            try {
                // A failed CREATE is ignored here, but the inserts below use insertOrThrow, so
                // they would then throw and stop the rest of the setup.
                dbHelper.getWritableDatabase().execSQL(servantTableCreationString);
            } catch (Exception ex) {
            }
            // create version
            dbHelper.getWritableDatabase().setVersion( 1 );
            // Version and locale are set again for each created table; each call writes the same
            // values.
            dbHelper.getWritableDatabase().setLocale( Locale.getDefault() );
            dbHelper.getWritableDatabase().setLockingEnabled( true );

            // create details
            recordValues.clear();
            // Fifteen sample servants follow one pattern. Name and note both hold the group-name
            // resource, const_id takes a fixed integer resource, and the list position comes from
            // ServantDao.lookupOrder entries 1 through 15, so that array needs at least 16
            // elements. The new row id goes to grp_id[0] through grp_id[14].
            c_name = r.getString(R.string.test_cu_grp1_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT1_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[1]);
            grp_id[0] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp2_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            // Only the second sample servant is marked default; the others keep the column default
            // of 0.
            recordValues.put(r.getString(R.string.tc_servant_is_default), 1);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT2_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[2]);
            grp_id[1] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp3_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT3_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[3]);
            grp_id[2] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp4_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT4_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[4]);
            grp_id[3] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp5_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT5_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[5]);
            grp_id[4] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp6_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT6_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[6]);
            grp_id[5] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp7_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT7_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[7]);
            grp_id[6] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp8_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT8_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[8]);
            grp_id[7] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp9_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT9_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[9]);
            grp_id[8] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp10_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT10_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[10]);
            grp_id[9] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp11_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT11_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[11]);
            grp_id[10] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp12_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT12_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[12]);
            grp_id[11] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp13_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT13_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[13]);
            grp_id[12] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp14_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT14_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[14]);
            grp_id[13] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            c_name = r.getString(R.string.test_cu_grp15_name);
            recordValues.put(r.getString(R.string.tc_servant_name), c_name);
            recordValues.put(r.getString(R.string.tc_servant_note), c_name);
            recordValues.put(r.getString(R.string.tc_servant_const_id), r.getInteger(R.integer.SERVANT15_CONST_ID));
            recordValues.put(r.getString(R.string.tc_grp_list_position), ServantDao.lookupOrder[15]);
            grp_id[14] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

        } // db has servants table

        // Same probe as for servants: table_name is reassigned for each section, while the other
        // query arguments stay as set at the start of the method.
        table_name = context.getResources().getString( R.string.db_tbl_service);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
        } catch( Exception ex) {
            tbl_accessible = false;
        }
        // Services are created and filled only when the probe failed, so the service ids stay 0
        // for appointments whenever this table already existed.
        if( tbl_accessible == false) {
            // -----------------------------------------
            // create services table
            // -----------------------------------------
            serviceTableCreationString =
                    "CREATE TABLE " + table_name + "("
                            + BaseColumns._ID       + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_srvc_name) + " TEXT    DEFAULT '',"
                            + r.getString(R.string.tc_srvc_note) + " TEXT    DEFAULT '',"
                            + r.getString(R.string.tc_srvc_is_default) + " INTEGER DEFAULT  0,"  // no
                            + r.getString(R.string.tc_srvc_enabled) + " INTEGER DEFAULT  1,"  // yes
                            + r.getString(R.string.tc_srvc_def_dur_mins) + " INTEGER DEFAULT -1,"  // in minutes
                            + r.getString(R.string.tc_srvc_price) + " REAL DEFAULT 0.0)";

            try {
                dbHelper.getWritableDatabase().execSQL(serviceTableCreationString);
            } catch (Exception ex) {
            }
            // create version
            dbHelper.getWritableDatabase().setVersion( 1 );
            dbHelper.getWritableDatabase().setLocale( Locale.getDefault() );
            recordValues.clear();
            // sample services
            int[] srvc_names = {
                    R.string.test_srvc3_name,
                    R.string.test_srvc4_name,
                    R.string.test_srvc5_name,
                    R.string.test_srvc6_name};
            int[] srvc_descr = {
                    R.string.test_srvc3_descr,
                    R.string.test_srvc4_descr,
                    R.string.test_srvc5_descr,
                    R.string.test_srvc6_descr};
            int[] srvc_price = {
                    R.string.test_srvc3_price,
                    R.string.test_srvc4_price,
                    R.string.test_srvc5_price,
                    R.string.test_srvc6_price};
            int[] srvc_duration = {
                    R.string.test_srvc3_dur_mins,
                    R.string.test_srvc4_dur_mins,
                    R.string.test_srvc5_dur_mins,
                    R.string.test_srvc6_dur_mins};
            for (int iii = 0; iii < srvc_names.length; iii++) {
                recordValues.clear();
                recordValues.put(r.getString(R.string.tc_srvc_name), r.getString(srvc_names[iii]));
                recordValues.put(r.getString(R.string.tc_srvc_note), r.getString(srvc_descr[iii]));
                // Only the first sample service, index 0, becomes the default.
                if (iii == 0) {
                    recordValues.put(r.getString(R.string.tc_srvc_is_default), 1);
                } else {
                    recordValues.put(r.getString(R.string.tc_srvc_is_default), 0);
                }
                // Price and duration are kept in resources as text and parsed here; a value that
                // is not a number throws NumberFormatException and stops the method.
                recordValues.put(r.getString(R.string.tc_srvc_price), Double.parseDouble(r.getString(srvc_price[iii])));
                recordValues.put(r.getString(R.string.tc_srvc_def_dur_mins), Integer.parseInt(r.getString(srvc_duration[iii])));
                // Ids land in service_id_cnt[0] through service_id_cnt[3], and the sample
                // appointments refer only to those four indexes.
                service_id_cnt[iii] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);
            }
        } // db has services table

        table_name = context.getResources().getString( R.string.db_tbl_user);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
        } catch( Exception ex) {
            tbl_accessible = false;
        }
        // Customers are created only with a missing table; otherwise customer_id stays all zero,
        // and so do the persons lists and timeline parent ids built from it.
        if( tbl_accessible == false) {
            // -----------------------------------------
            // create users table
            // -----------------------------------------
            userTableCreationString =
                    "CREATE TABLE " + table_name + "("
                            + BaseColumns._ID       + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_user_group_id) + " INTEGER,"
                            + r.getString(R.string.tc_user_phonebook_id) + " INTEGER,"
                            + r.getString(R.string.tc_user_name) + " TEXT,"
                            + r.getString(R.string.tc_user_surname) + " TEXT, "
                            + r.getString(R.string.tc_user_tel_no) + " TEXT, "
                            + r.getString(R.string.tc_user_email) + " TEXT,"
                            + r.getString(R.string.tc_user_address) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_user_loc_lat) + " REAL DEFAULT -1.0,"
                            + r.getString(R.string.tc_user_loc_lng) + " REAL DEFAULT -1.0,"
                            + r.getString(R.string.tc_user_note) + " TEXT,"
                            + r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";

            try {
                dbHelper.getWritableDatabase().execSQL(userTableCreationString);
            } catch (Exception ex) {
            }
            // create version
            dbHelper.getWritableDatabase().setVersion(1);
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
            dbHelper.getWritableDatabase().setLockingEnabled(true);

            // sample customers
            recordValues.clear();
            // Customer k is tied to servant grp_id[k-1] for k from 1 to 7, and every sample
            // customer gets phonebook id -1.
            recordValues.put(r.getString(R.string.tc_user_group_id), grp_id[0]);
            recordValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            recordValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer1_surname));
            recordValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer1_name));
            recordValues.put(r.getString(R.string.tc_user_tel_no), "+41601601601");
            recordValues.put(r.getString(R.string.tc_user_email), "ema@ema1.com");
            // The address is the text_address string plus a suffix _1 to _7 that matches the
            // customer number.
            recordValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_1");
            recordValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer1_note));
            recordValues.put(r.getString(R.string.tc_user_loc_lat), 52.605481);
            recordValues.put(r.getString(R.string.tc_user_loc_lng), 13.231884);
            // customer_id[0] through customer_id[6] receive these row ids, which the appointment
            // persons lists and the timeline's parent id use.
            customer_id[0] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            recordValues.put(r.getString(R.string.tc_user_group_id), grp_id[1]);
            recordValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            recordValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer2_surname));
            recordValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer2_name));
            recordValues.put(r.getString(R.string.tc_user_tel_no), "+42602602602");
            recordValues.put(r.getString(R.string.tc_user_email), "ema@ema2.com");
            recordValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_2");
            recordValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer2_note));
            recordValues.put(r.getString(R.string.tc_user_loc_lat), 52.199137);
            recordValues.put(r.getString(R.string.tc_user_loc_lng), 13.920575);
            customer_id[1] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            recordValues.put(r.getString(R.string.tc_user_group_id), grp_id[2]);
            recordValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            recordValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer3_surname));
            recordValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer3_name));
            recordValues.put(r.getString(R.string.tc_user_tel_no), "+43603603603");
            recordValues.put(r.getString(R.string.tc_user_email), "ema@ema3.com");
            recordValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_3");
            recordValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer3_note));
            recordValues.put(r.getString(R.string.tc_user_loc_lat), 52.625187);
            recordValues.put(r.getString(R.string.tc_user_loc_lng), 13.686836);
            customer_id[2] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            recordValues.put(r.getString(R.string.tc_user_group_id), grp_id[3]);
            recordValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            recordValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer4_surname));
            recordValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer4_name));
            recordValues.put(r.getString(R.string.tc_user_tel_no), "+44604604604");
            recordValues.put(r.getString(R.string.tc_user_email), "ema@ema4.com");
            recordValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_4");
            recordValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer4_note));
            recordValues.put(r.getString(R.string.tc_user_loc_lat), 52.541306);
            recordValues.put(r.getString(R.string.tc_user_loc_lng), 13.22611);
            customer_id[3] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            recordValues.put(r.getString(R.string.tc_user_group_id), grp_id[4]);
            recordValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            recordValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer5_surname));
            recordValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer5_name));
            recordValues.put(r.getString(R.string.tc_user_tel_no), "+45605605605");
            recordValues.put(r.getString(R.string.tc_user_email), "ema@ema5.com");
            recordValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_5");
            recordValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer5_note));
            recordValues.put(r.getString(R.string.tc_user_loc_lat), 52.506425);
            recordValues.put(r.getString(R.string.tc_user_loc_lng), 14.135757);
            customer_id[4] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            recordValues.put(r.getString(R.string.tc_user_group_id), grp_id[5]);
            recordValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            recordValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer6_surname));
            recordValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer6_name));
            recordValues.put(r.getString(R.string.tc_user_tel_no), "+46606606606");
            recordValues.put(r.getString(R.string.tc_user_email), "ema@ema6.com");
            recordValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_6");
            recordValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer6_note));
            recordValues.put(r.getString(R.string.tc_user_loc_lat), 52.409990);
            recordValues.put(r.getString(R.string.tc_user_loc_lng), 13.060056);
            customer_id[5] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

            recordValues.clear();
            recordValues.put(r.getString(R.string.tc_user_group_id), grp_id[6]);
            recordValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            recordValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer7_surname));
            recordValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer7_name));
            recordValues.put(r.getString(R.string.tc_user_tel_no), "+47607607607");
            recordValues.put(r.getString(R.string.tc_user_email), "ema@ema7.com");
            recordValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_7");
            recordValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer7_note));
            recordValues.put(r.getString(R.string.tc_user_loc_lat), 52.415183);
            recordValues.put(r.getString(R.string.tc_user_loc_lng), 12.437325);
            customer_id[6] = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, recordValues);

        } // db has user table


        // customer photo table
        table_name = context.getResources().getString( R.string.db_tbl_cuphoto);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
        } catch( Exception ex) {
            tbl_accessible = false;
        }
        // The customer-photo table is created empty; no sample rows are added for it.
        if( tbl_accessible == false) {
            cuphotoTableCreationString =
                    "CREATE TABLE " + table_name + "("
                            + BaseColumns._ID                                               + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_cuphoto_cuId)             + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_cuphoto_fname)                + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_cuphoto_title)            + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_cuphoto_descr)            + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_rdb_id)                       + " INTEGER DEFAULT -1 )";
            try {
                dbHelper.getWritableDatabase().execSQL(cuphotoTableCreationString);
                tbl_accessible = true;
            } catch (Exception ex) {
            }
        }



        // appointments table
        table_name = context.getResources().getString( R.string.db_tbl_appointment);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
        } catch( Exception ex) {
            tbl_accessible = false;
        }
        if( tbl_accessible == false) {
            // Column defaults embed integer resources into the SQL text at creation time, so later
            // changes to those resources do not change an existing table's defaults.
            appointmentTableCreationString =
                    "CREATE TABLE " + table_name + "("
                            + BaseColumns._ID               + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_rsv_repeat_mode) + " INTEGER DEFAULT "+ r.getInteger(R.integer.DONT_REPEAT_CONST_ID)+ ","
                            + r.getString(R.string.tc_rsv_seq_id) + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_rsv_seq_to_date) + " DATE DEFAULT 'NULL',"
                            + r.getString(R.string.tc_rsv_state) + " INTEGER DEFAULT "+ r.getInteger(R.integer.APPOINTMENT_STATE_OK)+ ","
                            + r.getString(R.string.tc_rsv_year) + " INTEGER,"
                            + r.getString(R.string.tc_rsv_month) + " INTEGER,"
                            + r.getString(R.string.tc_rsv_day) + " INTEGER,"
                            + r.getString(R.string.tc_rsv_hour) + " INTEGER,"
                            + r.getString(R.string.tc_rsv_minute) + " INTEGER,"
                            + r.getString(R.string.tc_rsv_end_hour) + " INTEGER,"
                            + r.getString(R.string.tc_rsv_end_minute) + " INTEGER,"
                            + r.getString(R.string.tc_rsv_duration) + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_rsv_title) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_rsv_note) + " TEXT,"
                            + r.getString(R.string.tc_rsv_grp_id) + " INTEGER,"
                            + r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_reminder_minutes)     + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_reminder_mode)            + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_sms_reminder_mode)    + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_rsv_persons_list) + " TEXT DEFAULT '', "
                            + r.getString(R.string.tc_rsv_progress_note)    + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_rsv_loc_lat)          + " REAL DEFAULT -1.0,"
                            + r.getString(R.string.tc_rsv_loc_lng)          + " REAL DEFAULT -1.0,"
                            + r.getString(R.string.tc_rsv_srvcs)            + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_rsv_rtc_start_ts)        + " DATE DEFAULT 0,"
                            + r.getString(R.string.tc_rsv_rtc_duration_ms)     + " DATE DEFAULT 0)";
            try {
                dbHelper.getWritableDatabase().execSQL(appointmentTableCreationString);
                tbl_accessible = true;
            } catch (Exception ex) {
                tbl_accessible = false;
            }
            
            // One ContentValues is reused for all 24 sample appointments. clear() before each row
            // means any column that is not put falls back to its CREATE TABLE default.
            ContentValues values = new ContentValues();
            // cal starts at the current date and moves forward one day at the end of each round,
            // so rounds 0 to 2 use today, tomorrow and the day after.
            Calendar cal = Calendar.getInstance();
            // running number appended to the sample titles
            int titleNo = 0;

            // appointments creation works in days sequence
            // round 0 -> today
            // round 1 -> tomorrow
            // round 2 -> after 2 days
            for (int iii = 0; iii < 3; iii++) {
                String sAppointmentSrvcs = null;
                // Version, locale and locking are set again in each round; these repeated calls
                // write the same settings each time.
                dbHelper.getWritableDatabase().setVersion(1);
                dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
                dbHelper.getWritableDatabase().setLockingEnabled(true);

                values.clear();
                // Only the first row of each day sets repeat mode, sequence end date and reminder
                // mode; the other seven take the column defaults for them.
                values.put(r.getString(R.string.tc_rsv_repeat_mode), r.getInteger(R.integer.DONT_REPEAT_CONST_ID));
                values.put(r.getString(R.string.tc_rsv_seq_to_date), "2013-07-01");
                // Calendar.MONTH is zero-based, so January is stored as 0, and readers of these
                // rows must treat the column the same way.
                values.put(r.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                values.put(r.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                values.put(r.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                // Hours shift with the round: the first three rows sit at 10:15, 10:30 and 10:45
                // in round 0, and at 12:15, 12:30 and 12:45 in round 2.
                values.put(r.getString(R.string.tc_rsv_hour), iii + 10); // <- reservation HOUR
                values.put(r.getString(R.string.tc_rsv_minute), 15); // <- reservation MINUTE
                values.put(r.getString(R.string.tc_rsv_duration), 15); // <- in minutes
                if (iii == 0) {
                    // Persons lists are customer row ids joined by commas. With customer ids 1 to
                    // 7 in insert order, this first-round list is 7,2.
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[6] + "," + customer_id[1]); // <- Customer ID
                } else if (iii == 1) {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[1] + "," + customer_id[2]); // <- Customer ID
                } else {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[6] + "," + customer_id[5]); // <- Customer ID
                }

                values.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                // titleNo is incremented after each use, so the 24 sample titles end in 0 to 23 in
                // insertion order.
                c_name = r.getString(R.string.text_Title) + titleNo++;
                values.put(r.getString(R.string.tc_rsv_title), c_name);
                values.put(r.getString(R.string.tc_rsv_note), r.getString(R.string.test_appointment1_note)); // <-reservation NOTE
                // tc_rsv_grp_id takes a servant id from grp_id; over the eight rows of a day the
                // indexes used are 8, 0, 3, 2, 6, 1, 10 and 12.
                values.put(r.getString(R.string.tc_rsv_grp_id), grp_id[8]);
                values.put(r.getString(R.string.tc_reminder_mode), 1);
                // services
                sAppointmentSrvcs =
                        service_id_cnt[0] + ":" + 0;
                // Services are stored as text made of a service id, a colon and a number. With
                // service ids 1 to 4 this first row stores 1:0, and the next two rows build
                // comma-joined pairs of the same shape.
                values.put(r.getString(R.string.tc_rsv_srvcs), sAppointmentSrvcs);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);

                // Built before the clear below but stored after it, so this string belongs to the
                // second row of the day.
                sAppointmentSrvcs = "," +
                        service_id_cnt[1] + ":" + 0 +
                        "," +
                        service_id_cnt[2] + ":" + 3;
                // From this row on, fields that are not put again, such as repeat mode and
                // reminder mode, fall back to column defaults.
                values.clear();
                values.put(r.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                values.put(r.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                values.put(r.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                values.put(r.getString(R.string.tc_rsv_hour), iii + 10); // <- reservation HOUR
                values.put(r.getString(R.string.tc_rsv_minute), 30); // <- reservation MINUTE
                values.put(r.getString(R.string.tc_rsv_duration), 15); // <- in minutes
                if (iii == 0) {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[1] + "," + customer_id[2]);
                } else if (iii == 1) {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[2] + "," + customer_id[3]);
                } else {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[4] + "," + customer_id[2]);

                }
                values.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                c_name = r.getString(R.string.text_Title) + titleNo++;
                values.put(r.getString(R.string.tc_rsv_title), c_name);
                values.put(r.getString(R.string.tc_rsv_note), r.getString(R.string.test_appointment2_note)); // <-reservation NOTE
                values.put(r.getString(R.string.tc_rsv_grp_id), grp_id[0]);
                // services
                values.put(r.getString(R.string.tc_rsv_srvcs), sAppointmentSrvcs);

                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);

                // Feeds the third row of the day; rows four to eight put no services and keep the
                // empty default.
                sAppointmentSrvcs =  ","+service_id_cnt[2] + ":" + 3 +
                        "," + service_id_cnt[3] + ":" + 0;
                values.clear();
                values.put(r.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                values.put(r.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                values.put(r.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                values.put(r.getString(R.string.tc_rsv_hour), iii + 10); // <- reservation HOUR
                values.put(r.getString(R.string.tc_rsv_minute), 45); // <- reservation MINUTE
                values.put(r.getString(R.string.tc_rsv_duration), 15); // <- in minutes
                if (iii == 0) {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[2] + "");
                } else if (iii == 1) {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[5] + "");
                } else {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[6] + "");
                }

                values.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                c_name = r.getString(R.string.text_Title) + titleNo++;
                values.put(r.getString(R.string.tc_rsv_title), c_name);
                values.put(r.getString(R.string.tc_rsv_note), r.getString(R.string.test_appointment3_note)); // <-reservation NOTE
                values.put(r.getString(R.string.tc_rsv_grp_id), grp_id[3]);
                // services
                values.put(r.getString(R.string.tc_rsv_srvcs), sAppointmentSrvcs);

                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                values.put(r.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                values.put(r.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                values.put(r.getString(R.string.tc_rsv_hour), iii + 11); // <- reservation HOUR
                // 00 is an int literal equal to 0, so this row starts on the hour: 11:00 in round
                // 0, lasting 30 minutes.
                values.put(r.getString(R.string.tc_rsv_minute), 00); // <- reservation MINUTE
                values.put(r.getString(R.string.tc_rsv_duration), 30); // <- in minutes
                if (iii == 0) {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[5] + "," + customer_id[6]);
                } else if (iii == 1) {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[0] + "," + customer_id[1]);
                } else {
                    values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[5] + "," + customer_id[4]);
                }

                values.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                c_name = r.getString(R.string.text_Title) + titleNo++;
                values.put(r.getString(R.string.tc_rsv_title), c_name);
                values.put(r.getString(R.string.tc_rsv_note), r.getString(R.string.test_appointment4_note)); // <-reservation NOTE
                values.put(r.getString(R.string.tc_rsv_grp_id), grp_id[2]);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                values.put(r.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                values.put(r.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                values.put(r.getString(R.string.tc_rsv_hour), iii + 11); // <- reservation HOUR
                values.put(r.getString(R.string.tc_rsv_minute), 30); // <- reservation MINUTE
                values.put(r.getString(R.string.tc_rsv_duration), 15); // <- in minutes
                // Rows five and six of each day both list only the first customer.
                values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[0] + "");

                values.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                c_name = r.getString(R.string.text_Title) + titleNo++;
                values.put(r.getString(R.string.tc_rsv_title), c_name);
                values.put(r.getString(R.string.tc_rsv_note), r.getString(R.string.test_appointment5_note)); // <-reservation NOTE
                values.put(r.getString(R.string.tc_rsv_grp_id), grp_id[6]);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                values.put(r.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                values.put(r.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                values.put(r.getString(R.string.tc_rsv_hour), iii + 11); // <- reservation HOUR
                values.put(r.getString(R.string.tc_rsv_minute), 45); // <- reservation MINUTE
                values.put(r.getString(R.string.tc_rsv_duration), 15); // <- in minutes
                values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[0] + "");

                values.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                c_name = r.getString(R.string.text_Title) + titleNo++;
                values.put(r.getString(R.string.tc_rsv_title), c_name);
                values.put(r.getString(R.string.tc_rsv_note), r.getString(R.string.test_appointment6_note)); // <-reservation NOTE
                values.put(r.getString(R.string.tc_rsv_grp_id), grp_id[1]);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                values.put(r.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                values.put(r.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                values.put(r.getString(R.string.tc_rsv_hour), iii + 12); // <- reservation HOUR
                values.put(r.getString(R.string.tc_rsv_minute), 0); // <- reservation MINUTE
                values.put(r.getString(R.string.tc_rsv_duration), 15); // <- in minutes
                values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[1] + "");

                values.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                c_name = r.getString(R.string.text_Title) + titleNo++;
                values.put(r.getString(R.string.tc_rsv_title), c_name);
                values.put(r.getString(R.string.tc_rsv_note), r.getString(R.string.test_appointment7_note)); // <-reservation NOTE
                values.put(r.getString(R.string.tc_rsv_grp_id), grp_id[10]);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_rsv_year), cal.get(Calendar.YEAR));
                values.put(r.getString(R.string.tc_rsv_month), cal.get(Calendar.MONTH));
                values.put(r.getString(R.string.tc_rsv_day), cal.get(Calendar.DAY_OF_MONTH));
                values.put(r.getString(R.string.tc_rsv_hour), iii + 12); // <- reservation HOUR
                values.put(r.getString(R.string.tc_rsv_minute), 15); // <- reservation MINUTE
                values.put(r.getString(R.string.tc_rsv_duration), 15); // <- in minutes
                values.put(r.getString(R.string.tc_rsv_persons_list), customer_id[2] + "");

                values.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                c_name = r.getString(R.string.text_Title) + titleNo++;
                values.put(r.getString(R.string.tc_rsv_title), c_name);
                values.put(r.getString(R.string.tc_rsv_note), r.getString(R.string.test_appointment8_note)); // <-reservation NOTE
                values.put(r.getString(R.string.tc_rsv_grp_id), grp_id[12]);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);

                // Adding to DAY_OF_MONTH rolls over month and year ends, so a run on the last day
                // of a month puts round 1 on the first of the next month.
                cal.add(Calendar.DAY_OF_MONTH, 1);

            } // for 3 days reservations
            
        } // appointment creation scheme


        // to-do tasks table
        table_name = context.getResources().getString( R.string.db_tbl_todotask);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
        } catch( Exception ex) {
            tbl_accessible = false;
        }
        
        // Sample tasks are inserted only when the table had to be created; an existing task table
        // is left untouched.
        if( tbl_accessible == false) {
            tmodoTaskTableCreationString =
            "CREATE TABLE " + table_name + "("
                + BaseColumns._ID                                   + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + r.getString(R.string.tc_todotask_due_ts)          + " DATE DEFAULT -1,"
                + r.getString(R.string.tc_todotask_rsv_id)          + " INTEGER DEFAULT -1,"
                + r.getString(R.string.tc_todotask_subitem_id)      + " INTEGER DEFAULT -1,"
                + r.getString(R.string.tc_todotask_subitem_type)    + " INTEGER DEFAULT -1,"
                + r.getString(R.string.tc_todotask_done)                + " INTEGER DEFAULT 0,"
                + r.getString(R.string.tc_todotask_done_ts)         + " DATE DEFAULT -1,"
                + r.getString(R.string.tc_todotask_title)           + " TEXT DEFAULT '',"
                + r.getString(R.string.tc_todotask_desc)            + " TEXT DEFAULT '',"
                + r.getString(R.string.tc_todotask_progress)        + " TEXT DEFAULT '',"
                + r.getString(R.string.tc_create_ts)                + " DATE DEFAULT -1,"
                + r.getString(R.string.tc_rdb_id)                   + " INTEGER DEFAULT -1, "
                + r.getString(R.string.tc_todotask_reminder_mode)   + " INTEGER DEFAULT -1 )";

            try {
                dbHelper.getWritableDatabase().execSQL(tmodoTaskTableCreationString);
            } catch( Exception ex) {
            }

            ContentValues values = new ContentValues();
            Calendar cal;
            // Due times start today at 07:00 with the seconds cleared.
            cal = Calendar.getInstance();
            cal.set( Calendar.SECOND, 0);
            cal.set( Calendar.HOUR_OF_DAY, 7);
            cal.set( Calendar.MINUTE, 0);
            String crTitle = "";
            // Five tasks 15 minutes apart are due at 07:00, 07:15, 07:30, 07:45 and 08:00, titled
            // text_Task plus -1 to -5. Only the fourth, at 07:45 when iii is 3, is stored as done,
            // and other columns keep their table defaults.
            for (long iii = 0; iii < 5; iii++) {
                values.clear();
                // The due time is stored as epoch milliseconds in a column declared DATE; SQLite's
                // numeric affinity keeps the long as an integer.
                values.put(r.getString(R.string.tc_todotask_due_ts), cal.getTimeInMillis());
                if (iii == 3) {
                    values.put(r.getString(R.string.tc_todotask_done), 1);
                } else {
                    values.put(r.getString(R.string.tc_todotask_done), 0);
                }
                crTitle = r.getString(R.string.text_Task) + "-" + (iii + 1);
                values.put(r.getString(R.string.tc_todotask_title), crTitle);
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);
                cal.add(Calendar.MINUTE, 15);

            } // for
        } // creation scheme


        // history table
        table_name = context.getResources().getString( R.string.db_tbl_history);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
            } catch( Exception ex) {
            tbl_accessible = false;
            }

        // The history table and the three tables after it are created empty; this method inserts
        // no sample rows into any of them.
        if( tbl_accessible == false)
            {
            historyTableCreationString =
                    "CREATE TABLE " + table_name + "("
                            + BaseColumns._ID
                            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_hist_complete_ts) + " DATE DEFAULT -1,"
                            + r.getString(R.string.tc_hist_title) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_td_due_ts) + " DATE DEFAULT -1,"
                            + r.getString(R.string.tc_hist_rsv_grp_name) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_rsv_from_ts) + " DATE DEFAULT -1,"
                            + r.getString(R.string.tc_hist_rsv_to_ts) + " DATE DEFAULT -1,"
                            + r.getString(R.string.tc_hist_rsv_dur) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_desc) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_progress) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_closing_comment) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_rsv_participants_text) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_rsv_services_text) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_rsv_paymentTotal) + "  REAL DEFAULT 0.0,"
                            + r.getString(R.string.tc_hist_rsv_paymentDiscount) + "  REAL DEFAULT 0.0,"
                            + r.getString(R.string.tc_hist_rsv_paymentAdvance) + "  REAL DEFAULT 0.0,"
                            + r.getString(R.string.tc_hist_rsv_paymentDeposit) + "  REAL DEFAULT 0.0,"
                            + r.getString(R.string.tc_hist_rsv_paymentUnit) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_rsv_employee_text) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_rsv_resource_text) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hist_rsv_adults_cnt) + " INTEGER DEFAULT 0,"
                            + r.getString(R.string.tc_hist_rsv_children_cnt) + " INTEGER DEFAULT 0,"
                            + r.getString(R.string.tc_hist_rsv_loc_lat) + " REAL DEFAULT -1.0,"
                            + r.getString(R.string.tc_hist_rsv_loc_lon) + " REAL DEFAULT -1.0,"
                            + r.getString(R.string.tc_hist_rsv_id) + " INTEGER DEFAULT 0 )";

            try {
                dbHelper.getWritableDatabase().execSQL(historyTableCreationString);
                } catch( Exception ex) {
                String s = ex.toString();
                }

            ContentValues values = new ContentValues();
            Calendar cal;
            cal = Calendar.getInstance();
            } // creation scheme


        // history reservation services table
        table_name = context.getResources().getString( R.string.tbl_history_rsv_service);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
            } catch( Exception ex) {
            tbl_accessible = false;
            }
        if( tbl_accessible == false) {
                // historyTableCreationString is reused for this table and the following ones; each
                // assignment replaces the previous SQL before it runs.
                historyTableCreationString =
                    "CREATE TABLE " + table_name + "( _id"
                            +" INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_hrs_hist_id) + "  INTEGER DEFAULT 0,"
                            + r.getString(R.string.tc_hrs_srvc_id) + "  INTEGER DEFAULT 0,"
                            + r.getString(R.string.tc_hrs_srvc_name)+ " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0,"
                            + r.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )";

            try {
                dbHelper.getWritableDatabase().execSQL(historyTableCreationString);
            } catch(Exception ex)
            {
            String s = ex.toString();
            }
        }
        // history customer reservation table
        table_name = context.getResources().getString( R.string.tbl_history_cu_rsv);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
            } catch( Exception ex) {
            tbl_accessible = false;
            }
        if( tbl_accessible == false) {
            historyTableCreationString =
                    "CREATE TABLE " + table_name + "( _id"
                            +" INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_hcur_hist_id) + "  INTEGER DEFAULT 0,"
                            + r.getString(R.string.tc_hcur_cu_id) + "  INTEGER DEFAULT 0,"
                            + r.getString(R.string.tc_hcur_cu_name)+ " TEXT DEFAULT '' )";

            try {
                dbHelper.getWritableDatabase().execSQL(historyTableCreationString);
            } catch(Exception ex)
            {
            String s = ex.toString();
            }
        }

        // reminder table
        table_name = context.getResources().getString( R.string.tbl_reminder);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
        } catch( Exception ex) {
            tbl_accessible = false;
        }
        // The reminder table is created empty, so no reminder rows exist until other code adds
        // them.
        if( tbl_accessible == false) {
            historyTableCreationString =
                    "CREATE TABLE " + table_name + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1,"
                            + r.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0,"
                            + r.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )";

            try {
                dbHelper.getWritableDatabase().execSQL(historyTableCreationString);
            } catch(Exception ex)
            {
            }

            Calendar cal;
            cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
        } // creation scheme

        // timeline table
        table_name = context.getResources().getString( R.string.tbl_timeline);
        tbl_accessible = false;
        try {
            SQLiteDatabase sqldb = dbHelper.getWritableDatabase();
            cursor = sqldb.query(table_name, columns, selection, selectionArgs, groupBy, having, orderBy, limitCount );
            tbl_accessible = true;
            } catch( Exception ex) {
            tbl_accessible = false;
            }
        // The timeline is the last table seeded here, and it depends on customer_id from the
        // customer section.
        if( tbl_accessible == false)
            {
            historyTableCreationString =
                    "CREATE TABLE " + table_name + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + r.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0,"
                            + r.getString(R.string.tc_tmln_ts) + " DATE DEFAULT 0,"
                            + r.getString(R.string.tc_tmln_title) + " TEXT DEFAULT '',"
                            + r.getString(R.string.tc_tmln_note) + " TEXT DEFAULT '' )";
            try {
                dbHelper.getWritableDatabase().execSQL(historyTableCreationString);
                } catch(Exception ex)
                {
                }
            Calendar cal;
            cal = Calendar.getInstance();
            // Milliseconds are cleared once here and again in each round, so stored timestamps
            // fall on whole seconds.
            cal.set( Calendar.MILLISECOND, 0);
            ContentValues values = new ContentValues();
            int iii, jjj;
            int crCount;
            // Eleven timeline entries for the first sample customer, each earlier than the one
            // before.
            for( iii=0; iii<11; iii++) {
                // Going back one day and then forward 12 hours nets 12 hours back per round, with
                // the minute forced to 15. Starting at 09:40 today, round 0 gives yesterday 21:15,
                // round 1 yesterday 09:15, and round 2 the day before at 21:15, alternating after
                // that.
                cal.add( Calendar.DAY_OF_YEAR, -1);
                cal.set( Calendar.SECOND, 0);
                cal.set( Calendar.MINUTE, 15);
                cal.add( Calendar.HOUR_OF_DAY, 12);
                cal.set( Calendar.MILLISECOND, 0);
                values.clear();
                // Every entry hangs off customer_id[0], which is 0 when the customer table already
                // existed and its section was skipped.
                values.put( context.getString( R.string.tc_tmln_parent_id), customer_id[0]);
                values.put( context.getString( R.string.tc_tmln_ts), cal.getTimeInMillis());
                values.put( context.getString( R.string.tc_tmln_title), context.getString( R.string.text_Title) + "-" + iii);
                StringBuilder noteString =  new StringBuilder( "");
                // at most 10 description lines per entry
                crCount = 10;
                // Entry iii gets min(iii + 1, 10) description lines, separated by newlines with
                // none before the first. Entry 0 has one line ending in text 0, entry 2 has three,
                // and entries 9 and 10 both stop at ten.
                for(jjj=0; ( jjj<=iii ) && ( jjj<crCount ); jjj++){
                    if( jjj > 0) noteString.append( "\n");
                    noteString.append(
                            context.getString( R.string.text_Description) + " text " + jjj);
                    }
                values.put( context.getString( R.string.tc_tmln_note), noteString.toString() );
                // Titles run text_Title-0 to text_Title-10, matching the round number.
                newrowedId = dbHelper.getWritableDatabase().insertOrThrow(table_name, null, values);
                }
            } // creation scheme

        // The helper is closed before DatabaseSetup runs; those calls receive only the context,
        // not this helper.
        if (cursor != null) cursor.close();
        dbHelper.close();
        // -----------------------------------------------------------------------------------
        // missing tables and triggers
        // -----------------------------------------------------------------------------------
        DatabaseSetup.createTable( context ); // missing tables
        // Tables are added before triggers, since SQLite refuses to create a trigger on a table
        // that does not exist.
        DatabaseSetup.createTriggers( context ); // missing triggers
        return( result);
    } // fn. createDefaultDatabase

} // class

/*
 * Stores reminder rows and selects them by comparing their timestamp column with the current time
 * and with the last-fired timestamp column. replaceReminder removes any row with the same parent
 * id and type before inserting. getDueReminders returns rows as PersonRecord objects ordered by
 * timestamp, and deleteExpired prunes the table. Table and column names all come from string
 * resources, so those resource values must match the actual schema.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class ReminderDao {

    /**
     * The delete runs only when both parent id and type are present; without them the insert can
     * add a second row for the same pair. insertOrThrow raises SQLException on failure instead of
     * returning -1. Otherwise the new row id is returned.
     */
    public static long replaceReminder(ContentValues rmdVals, Context context, DatabaseHelper dbHelper) {
        String tableName;
        String whereClause;
        String[] whereArgs;
        String whereArgs_;

        tableName = context.getString(R.string.tbl_reminder);

        if(rmdVals.containsKey(context.getString(R.string.tc_rmd_parent_id)) && rmdVals.containsKey(context.getString(R.string.tc_rmd_type))) {
            whereClause = context.getString(R.string.tc_rmd_parent_id) + " = ? and " + context.getString(R.string.tc_rmd_type) + " = ?";
            whereArgs_ = "" + rmdVals.getAsLong(context.getString(R.string.tc_rmd_parent_id)) + "";
            whereArgs = new String[] {whereArgs_,     ""+ rmdVals.getAsInteger(context.getString(R.string.tc_rmd_type))      };
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(tableName, whereClause, whereArgs);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        return db.insertOrThrow(tableName, null, rmdVals);
    }

    /**
     * Returns true whatever the number of rows changed, including 0 when no row has this id.
     */
    public static boolean updateReminder(long id, ContentValues rmdVals, Context context, DatabaseHelper dbHelper) {
        String tableName;
        String[] whereArgs;
        String whereArgs_;

        tableName = context.getString(R.string.tbl_reminder);

        whereArgs_ = "" + id + "";
        whereArgs = new String[] {whereArgs_};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tableName, rmdVals, "_id = ?", whereArgs);

        return true;
    }

    /**
     * round 0 returns rows whose ts is positive and at most now+1 s, and whose lastfired is below
     * ts. round 1 returns rows whose ts is after now+1 s, and whose lastfired is below ts. Any
     * other round returns every row. Example: now=10000 gives a bound of 11000; a row with
     * ts=10500 and lastfired=0 comes back in round 0, and one with ts=20000 comes back in round 1.
     */
    public static ArrayList<PersonRecord> getDueReminders(Context context, DatabaseHelper dbHelper, int round) {

        String tableName;
        String[] cols4QueryingDbTbl;
        String whereClause = null;
        String[] whereArgs = null;
        Cursor cursor;
        ArrayList<PersonRecord> res;

        Long id = 0l;
        ContentValues vals;

        res = new ArrayList<PersonRecord>();
        tableName = context.getString(R.string.tbl_reminder);

        cols4QueryingDbTbl = new String[]{"*"};

        String orderBy00 = context.getString(R.string.tc_rmd_ts) + " ASC" ;
        String whereClause10 ;
        String[] whereArgs10;
        String whereClause11 ;
        String whereArgs_ ;
        String[] whereArgs11 ;

        if(round == 0) {
            whereClause10 =   context.getString(R.string.tc_rmd_ts) + " > 0 and " + context.getString(R.string.tc_rmd_ts) + " <= ? and " + context.getString(R.string.tc_rmd_lastfired_ts)  + " < " + context.getString(R.string.tc_rmd_ts);
            // The one-second margin includes reminders due within the next second in round 0.
            whereArgs_ = "" + (System.currentTimeMillis() + 1000) + "";
            whereArgs10 = new String[] {                                       whereArgs_};

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query(tableName, cols4QueryingDbTbl
                    , whereClause10, whereArgs10
                    , null, null, orderBy00, null);
        } else if(round == 1) {
            whereClause11 =   context.getString(R.string.tc_rmd_ts) + " > ? and " + context.getString(R.string.tc_rmd_lastfired_ts)  + " < " + context.getString(R.string.tc_rmd_ts);
            whereArgs_ = "" + (System.currentTimeMillis() + 1000) + "";
            whereArgs11 = new String[] {                                          whereArgs_};

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query(tableName, cols4QueryingDbTbl
                    , whereClause11, whereArgs11
                    , null, null, orderBy00, null);
        }
        else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query(tableName, cols4QueryingDbTbl
                    , whereClause, whereArgs
                    , null, null, orderBy00, null);
        }

        PersonRecord rmnder;

        // An empty result leaves res as an empty list, never null.
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                // Only id, parent id, type, ts and lastfired are copied from each row; any other
                // columns that * returns are not kept.
                id = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                vals = new ContentValues();
                vals.put(context.getString(R.string.tc_rmd_parent_id)
                        , new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_rmd_parent_id))))
                );
                vals.put(context.getString(R.string.tc_rmd_type)
                        , new Integer(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_rmd_type))))
                );
                vals.put(context.getString(R.string.tc_rmd_ts)
                        , new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_rmd_ts))))
                );
                vals.put(context.getString(R.string.tc_rmd_lastfired_ts)
                        , new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_rmd_lastfired_ts))))
                );
                rmnder = new PersonRecord(id, vals);
                // i always equals the current list size, so add(i, ...) appends in cursor order,
                // which is ascending ts.
                res.add(i++, rmnder);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    public static void reset(Context context, DatabaseHelper dbHelper) {
    }

    /**
     * Deletes every row for which the NOT(...) condition is true. A row is kept only while its ts
     * is earlier than now and its lastfired is below its ts. If either column is NULL, the
     * condition evaluates to NULL and the row is kept.
     */
    public static void deleteExpired(Context context, DatabaseHelper dbHelper) {
        String tableName;
        String whereClause;
        String[] whereArgs;

        tableName = context.getString(R.string.tbl_reminder);

        whereClause =  "NOT( " + context.getString(R.string.tc_rmd_ts) + " < ? and (" + context.getString(R.string.tc_rmd_lastfired_ts)  + " < " + context.getString(R.string.tc_rmd_ts) + " ))";
        String args1 = System.currentTimeMillis() + "";
        whereArgs = new String[] {args1};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tableName, whereClause, whereArgs);
    }
}

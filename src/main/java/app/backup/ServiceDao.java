/*
 * Exports and imports rows of the service history table as tagged text for backup, and deletes
 * them. exportServices reads every id, loads each row through getServiceValues, and wraps five
 * fields encoded by BackupManager.base64Encode in numbered open and close tags built from string
 * resources. importServices reverses this for one record's items and inserts through
 * insertService. Only the first exported record carries the header prefix, and an empty table
 * yields null instead of an empty list.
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
public class ServiceDao {
    /**
     * Returns one string per row in query order, or null when the table is empty or the query
     * returns no cursor.
     */
    public static ArrayList<String> exportServices(Context context, DatabaseHelper dbHelper) {
        String tableName;
        String valDlmtr;
        String[] cols4QueryingDbTbl;
        String whereClause;
        String[] whereArgs;
        String orderBy = null;
        Cursor cursor;
        ArrayList<String> res;
        Long id = 0l;
        String res2 = "";

        res = new ArrayList<String>();
        tableName = context.getString(R.string.tbl_history_rsv_service);
        valDlmtr = context.getString(R.string.a44f);

        cols4QueryingDbTbl = new String[]{context.getString(R.string.tc_id)};
        whereClause = null;
        whereArgs = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the id column is read here; the field values come from a second query per row in
        // getServiceValues.
        cursor = db.query(tableName, cols4QueryingDbTbl
                , whereClause, whereArgs
                , null, null, orderBy, null);

        String lt = context.getString(R.string.lt);
        String nlt = context.getString(R.string.nlt);
        String gt = context.getString(R.string.gt);
        String dr = context.getString(R.string.dr);
        String ndr = context.getString(R.string.ndr);
        // str00 holds the header pieces and is emptied after the first record, so only the first
        // exported string begins with it.
        String str00 = context.getString(R.string.ltt) + valDlmtr + context.getString(R.string.nltt);

        PersonRecord serv;

        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                id = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                // Each record is str00 + dr + id + gt. Then, for each field n from 0 to 4, it adds
                // lt + n + gt + encoded value + nlt + n + gt, and it ends with ndr. Tag numbers 0
                // to 4 must match the numbers that importServices tests.
                res2 = str00 + dr + id  + gt;
                ContentValues vals = getServiceValues(id, context, dbHelper);
                serv = new PersonRecord(id, vals);
                // Concatenating with "" turns a null value into the text null before encoding. On
                // import, that text fails numeric parsing.
                res2 += lt + 0 + gt + BackupManager.base64Encode(""+ serv.getValues().getAsLong(context.getString(R.string.tc_hrs_hist_id))) + nlt + 0 + gt;
                res2 += lt + 1 + gt + BackupManager.base64Encode(""+ serv.getValues().getAsLong(context.getString(R.string.tc_hrs_srvc_id))) + nlt + 1 + gt;
                res2 += lt + 2 + gt + BackupManager.base64Encode(""+ serv.getValues().getAsString(context.getString(R.string.tc_hrs_srvc_name))) + nlt + 2 + gt;
                res2 += lt + 3 + gt + BackupManager.base64Encode(""+ serv.getValues().getAsInteger(context.getString(R.string.tc_hrs_rsv_srvc_amount))) + nlt + 3 + gt;
                res2 += lt + 4 + gt + BackupManager.base64Encode(""+ serv.getValues().getAsDouble(context.getString(R.string.tc_hrs_rsv_srvc_cost))) + nlt + 4 + gt;
                res2 += ndr;
                res.add(i++, res2);
                str00 = "";
            }
            while (cursor.moveToNext());
        } else res = null;

        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * Returns null when no row has this id. Otherwise it returns the five fields typed Long, Long,
     * String, Integer and Double, matching what importServices parses.
     */
    public static ContentValues getServiceValues(long id, Context context, DatabaseHelper dbHelper) {
        Cursor cursor;

        String tableName = context.getString(R.string.tbl_history_rsv_service);
        String[] cols4QueryingDbTbl = new String[]{"*"};
        String whereClause = context.getString(R.string.tc_id) + " = ?";
        String[] whereArgs = new String[]{id + ""};

        String orderBy = null;

        ContentValues res = new ContentValues();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        cursor = db.query(tableName, cols4QueryingDbTbl
                , whereClause, whereArgs
                , null, null, orderBy, null);

        // Only the first matching row is read.
        if (cursor != null && cursor.moveToFirst()) {
            res.put(context.getString(R.string.tc_hrs_hist_id)
                , new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hrs_hist_id))))
            );
            res.put(context.getString(R.string.tc_hrs_srvc_id)
                , new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hrs_srvc_id)))));
            res.put(context.getString(R.string.tc_hrs_srvc_name)
                , cursor.getString(cursor.getColumnIndex(context.getString(R.string.tc_hrs_srvc_name))));
            res.put(context.getString(R.string.tc_hrs_rsv_srvc_amount)
                , new Integer(cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_hrs_rsv_srvc_amount)))));
            res.put(context.getString(R.string.tc_hrs_rsv_srvc_cost)
                , new Double(cursor.getDouble(cursor.getColumnIndex(context.getString(R.string.tc_hrs_rsv_srvc_cost)))));
        }  else res = null;

        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * Returns the new row id. insertOrThrow raises SQLException, for example on a duplicate id,
     * instead of returning -1.
     */
    public static long insertService(ContentValues vals, Context context, DatabaseHelper dbHelper) {
        String tableName = context.getString(R.string.tbl_history_rsv_service);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        return db.insertOrThrow(tableName, null, vals);
    }

    /**
     * id is stored as the row id, so imported rows keep their exported ids. Each item is matched
     * by its lt + n + gt prefix, and items with any other prefix are ignored. Fields missing from
     * items are simply absent from vals.
     */
    public static void importServices(Context context, DatabaseHelper dbHelper, long id, String[] items) {
        ContentValues vals = new ContentValues();
        String lt = context.getString(R.string.lt);
        String gt = context.getString(R.string.gt);
        try {
            vals.put(context.getString(R.string.tc_id),id);
            for (String itm : items) {
                if(itm.startsWith(lt + 0 + gt)){
                    // The value is everything after the first literal '>' character in the item,
                    // not after the gt resource string. The decoded text must parse as the field's
                    // type.
                    String contentStr = itm.substring(itm.indexOf(">")+1, itm.length());
                    Long l = new Long (BackupManager.base64Decode(contentStr));
                    vals.put(context.getString(R.string.tc_hrs_hist_id), l);
                }
                else if(itm.startsWith(lt + 1 + gt)){
                    String contentStr = itm.substring(itm.indexOf(">")+1, itm.length());
                    Long l = new Long (BackupManager.base64Decode(contentStr));
                    vals.put(context.getString(R.string.tc_hrs_srvc_id), l);
                }
                else if(itm.startsWith(lt + 2 + gt)){
                    String contentStr = itm.substring(itm.indexOf(">")+1, itm.length());
                    String s1 = BackupManager.base64Decode(contentStr);
                    vals.put(context.getString(R.string.tc_hrs_srvc_name), s1);
                }
                else if(itm.startsWith(lt + 3 + gt)){
                    String contentStr = itm.substring(itm.indexOf(">")+1, itm.length());
                    Integer i = new Integer (BackupManager.base64Decode(contentStr));
                    vals.put(context.getString(R.string.tc_hrs_rsv_srvc_amount), i);
                }
                else if(itm.startsWith(lt + 4 + gt)){
                    String contentStr = itm.substring(itm.indexOf(">")+1, itm.length());
                    Double d = new Double (BackupManager.base64Decode(contentStr));
                    vals.put(context.getString(R.string.tc_hrs_rsv_srvc_cost), d);
                }
            }
        } catch (Exception e){vals = null;}
        // This call is outside the try, so an insert failure such as a duplicate id propagates to
        // the caller.
        if(vals != null) insertService(vals, context,dbHelper);
    }

    public static boolean deleteAllServices(Context context, DatabaseHelper dbHelper) {
        String tableName = context.getString(R.string.tbl_history_rsv_service);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // A null where clause removes every row in the table.
        int res = db.delete(tableName, null, null);

        // This returns true whenever the delete completes, whatever the number of rows removed.
        if(res >= 0) return true; else return false;

    }

    /**
     * Matches on the history record id column, not on the row id, so every service row belonging
     * to that history record is removed.
     */
    public static void deleteService(long historyRecordId, Context context, DatabaseHelper dbHelper) {
        String tableName = context.getString(R.string.tbl_history_rsv_service);

        String whereClause = context.getString(R.string.tc_hrs_hist_id) + " = ?";
        String[] whereArgs = new String[]{"" + historyRecordId};

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(tableName, whereClause, whereArgs);
    }

}

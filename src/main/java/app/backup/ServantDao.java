package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

public class ServantDao extends ServantDao2 {
	/**
	 * Returns -1 when no row has the default flag set; with several flagged rows the first
	 * returned by the query wins.
	 */
	public static long findDefaultServantId(Context context)  {
		long retValue = -1;
        Cursor c;
        SQLiteDatabase db;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        String tc_servant_is_default;
        { //get the default servant Id from the database
            String tableName = context.getResources().getString(R.string.db_tbl_servant);
            tc_servant_is_default = context.getResources().getString(R.string.tc_servant_is_default);
            String[] fromColumns = {
                    "_id",
                    tc_servant_is_default,
                    context.getResources().getString(R.string.tc_servant_const_id)
            };
            String where = tc_servant_is_default + " = ?";
            // The flag is matched as the value 1.
            String[] selectionArgs = {"1"};

            db = dbHelper.getReadableDatabase();
            c = db.query(tableName, fromColumns, where, selectionArgs, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The int is widened to the long return type; ids above the int range would be
                // truncated.
                retValue = c.getInt(c.getColumnIndex("_id"));
            }
            if (c != null)
                c.close();
            // Closing the helper also closes the database opened above.
            dbHelper.close();
        }
		return retValue;
	}

    /**
     * Returns an empty ContentValues when no row has this id, so callers must check size or keys
     * rather than null.
     */
    public static ContentValues getServantValues(Context context, long servantId) {
        ContentValues servantValues = new ContentValues();
        String tableName = context.getResources().getString(R.string.db_tbl_servant);
        String field_id = "_id";
        String field_const_id = context.getResources().getString(R.string.tc_servant_const_id);
        String field_surname = context.getResources().getString(R.string.tc_servant_surname);
        String field_name = context.getResources().getString(R.string.tc_servant_name);
        String field_is_default = context.getResources().getString(R.string.tc_servant_is_default);
        String field_note = context.getResources().getString(R.string.tc_servant_note);
        String[] fromColumns = {field_id, field_const_id, field_surname, field_name, field_is_default, field_note};
        String where = field_id + " = ?";
        String[] selectionArgs = {String.valueOf(servantId)};
        DatabaseHelper dbHelper = new DatabaseHelper(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(tableName, fromColumns, where, selectionArgs, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            // Keys are the column names from resources, so lookups on the result must use the same
            // strings; all but _id are read as strings.
            servantValues.put(field_id, c.getInt(c.getColumnIndex(field_id)));
            servantValues.put(field_const_id, c.getString(c.getColumnIndex(field_const_id)));
            servantValues.put(field_surname, c.getString(c.getColumnIndex(field_surname)));
            servantValues.put(field_name, c.getString(c.getColumnIndex(field_name)));
            servantValues.put(field_is_default, c.getString(c.getColumnIndex(field_is_default)));
            servantValues.put(field_note, c.getString(c.getColumnIndex(field_note)));
        }
        if (c != null)
            c.close();
        dbHelper.close();

        return servantValues;
    }
}

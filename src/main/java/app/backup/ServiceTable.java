/*
 * Reads and writes rows of the service table through a DatabaseHelper, taking table and column
 * names from string resources. listAsStrings serializes each row for backup by reading the full
 * row back through getValuesById, and importFromStrings parses one record's field lines and
 * inserts them through insert. getAll supplies a name-sorted list of records, while deleteAll,
 * deleteById and update2 change rows wholesale or by id. Every method opens the writable database
 * itself, and the query methods close their cursors before returning.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class ServiceTable {

	public static boolean deleteAll(Activity activity, DatabaseHelper dbh) {
		int rows_deleted = 0;
		String table = activity.getResources().getString(R.string.db_tbl_service);

		SQLiteDatabase db = dbh.getWritableDatabase();
		// A null where clause removes all rows, and SQLiteDatabase then reports how many were
		// removed.
		rows_deleted = db
				.delete(
						table,
						null,
						null);

		// True whenever the delete completes, whatever the number of rows removed.
		return rows_deleted>=0;
	}

	public static boolean deleteById(long id, Activity activity, DatabaseHelper dbh) {
		// deletes a service from the database by id
		String table = activity.getResources().getString(R.string.db_tbl_service);
		String where_clause = "_id = ?";
		// The id is bound to the placeholder as a string; for example, id 42 becomes "42".
		String[] where_clause_args = new String[]{""+id};

		SQLiteDatabase db = dbh.getWritableDatabase();
		db
				.delete(
						table,
						where_clause,
						where_clause_args);

		// Returns true whether or not a row with that id existed.
		return true;
	}

	/**
	 * Returns one string per service row in query order, or null when the table is empty or no
	 * cursor comes back, so callers must check for null rather than an empty list.
	 */
	public static ArrayList<String> listAsStrings(Context context, DatabaseHelper dbh) {
		ArrayList<String> out = new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor c = null;
		String table = context.getResources().getString(R.string.db_tbl_service);
		String noise_tag = context.getResources().getString(R.string.a21f);
		// Only the id column is queried; the remaining fields come from getValuesById, which costs
		// one extra query per row.
		String[] what = new String[]{context.getResources().getString(R.string.tc_id)};

		db = dbh.getWritableDatabase();
		c = db.query(	table, what,
						null,	null, null, null, null, null);

		String lt = context.getResources().getString(R.string.lt);
		String nlt = context.getResources().getString(R.string.nlt);
		String gt = context.getResources().getString(R.string.gt);
		String dr = context.getResources().getString(R.string.dr);
		String ndr = context.getResources().getString(R.string.ndr);
		String noisetag = context.getResources().getString(R.string.ltt)
				+ noise_tag
				+ context.getResources().getString(R.string.nltt);
		if (c!=null && c.moveToFirst()) {
			int i = 0;
			do {
				Long pr_id = new Long(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_id))));
				ContentValues values = getValuesById(pr_id, context, dbh);
				PersonRecord pr = new PersonRecord(pr_id, values);
				// Each field is wrapped in opening and closing markers tagged with its index 0 to
				// 5, and its value is the Base64 form of its string; a missing name or note
				// becomes the text "null" through string concatenation.
				out.add(i,
						noisetag
								+ dr + pr_id + gt
								+ lt + "0" + gt + BackupManager.base64Encode(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_srvc_name))) + nlt + "0" + gt
								+ lt + "1" + gt + BackupManager.base64Encode(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_srvc_note))) + nlt + "1" + gt
								+ lt + "2" + gt + BackupManager.base64Encode(""+pr.getValues().getAsInteger(context.getResources().getString(R.string.tc_srvc_is_default))) + nlt + "2" + gt
								+ lt + "3" + gt + BackupManager.base64Encode(""+pr.getValues().getAsInteger(context.getResources().getString(R.string.tc_srvc_enabled))) + nlt + "3" + gt
								+ lt + "4" + gt + BackupManager.base64Encode(""+pr.getValues().getAsInteger(context.getResources().getString(R.string.tc_srvc_def_dur_mins))) + nlt + "4" + gt
								+ lt + "5" + gt + BackupManager.base64Encode(""+pr.getValues().getAsDouble(context.getResources().getString(R.string.tc_srvc_price))) + nlt + "5" + gt
								+ ndr
				);
				// only the first record is preceded by the noise tag
				noisetag = "";
				// i always equals the list size, so add(i, …) appends.
				i++;
			} while (c.moveToNext());
		}else {
			out = null;
		}
		if (c!=null) c.close();

		return out;
	}

	/**
	 * Returns an empty ContentValues when no row matches; otherwise it holds the six service
	 * columns without the id, even though the query selects every column.
	 */
	public static ContentValues getValuesById(long id, Context context, DatabaseHelper dbh) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = null;
		Cursor c = null;
		String table = context.getResources().getString(R.string.db_tbl_service);
		String[] what = new String[]{"*"};
		String where_clause = context.getResources().getString(R.string.tc_id) + " = ?";
		String[] where_clause_args = new String[]{ "" + id };

		db = dbh.getWritableDatabase();
		c = db.query(
				table,	what, where_clause,	where_clause_args,
				null, null, null, null);

		// Only the first matching row is read.
		if (c!=null && c.moveToFirst()) {
			values.put(context.getResources().getString(R.string.tc_srvc_name), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_srvc_name))));
			values.put(context.getResources().getString(R.string.tc_srvc_note), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_srvc_note))));
			values.put(context.getResources().getString(R.string.tc_srvc_is_default), c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_srvc_is_default))));
			values.put(context.getResources().getString(R.string.tc_srvc_enabled), c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_srvc_enabled))));
			values.put(context.getResources().getString(R.string.tc_srvc_def_dur_mins), c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_srvc_def_dur_mins))));
			values.put(context.getResources().getString(R.string.tc_srvc_price), c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_srvc_price))));
		}
		if (c!=null) c.close();

		return values;
	}

	/**
	 * Rows come back sorted by name ignoring case, without the note column, and an empty table
	 * gives an empty list rather than null.
	 */
	public static ArrayList<PersonRecord> getAll(Activity activity, DatabaseHelper dbh) {
		ArrayList<PersonRecord> records = new ArrayList<PersonRecord>();
		SQLiteDatabase db = null;
		Cursor c = null;
		String table = activity.getResources().getString(R.string.db_tbl_service);
		String[] what = new String[]{
				 activity.getResources().getString(R.string.tc_id)
				,activity.getResources().getString(R.string.tc_srvc_name)
				,activity.getResources().getString(R.string.tc_srvc_is_default)
				,activity.getResources().getString(R.string.tc_srvc_enabled)
				,activity.getResources().getString(R.string.tc_srvc_price)
				,activity.getResources().getString(R.string.tc_srvc_def_dur_mins)
		};
		String order_by = activity.getResources().getString(R.string.tc_srvc_name) + " COLLATE NOCASE";

		db = dbh.getWritableDatabase();
		c = db.query(
				table,	what, null,	null,
				null, null, order_by, null);

		if (c!=null && c.moveToFirst()) {
			int i = 0;
			do {
				Long pr_id = new Long(c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
				ContentValues values = new ContentValues();
				values.put(activity.getResources().getString(R.string.tc_srvc_name),		c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_name))));
				values.put(activity.getResources().getString(R.string.tc_srvc_is_default), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_is_default))));
				values.put(activity.getResources().getString(R.string.tc_srvc_enabled), 	c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_enabled))));
				values.put(activity.getResources().getString(R.string.tc_srvc_price), 		c.getDouble(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_price))));
				values.put(activity.getResources().getString(R.string.tc_srvc_def_dur_mins), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_def_dur_mins))));
				PersonRecord pr = new PersonRecord(pr_id, values);
				records.add(i, pr);
				i++;
			} while (c.moveToNext());
		}
		if (c!=null) c.close();

		return records;
	}

	public static long insert(ContentValues values, Activity activity, DatabaseHelper dbh) {
		// returns -1 on failure, the id of the new row inserted otherwise
		SQLiteDatabase db;
		long newrow = -1;
		String table = activity.getResources().getString(R.string.db_tbl_service);

		db = dbh.getWritableDatabase();
		newrow=db.insertOrThrow(table, null, values);

		return newrow;
	}

	/**
	 * Builds one service row from a backup record's lines, keyed by the tag prefixes 0 to 5, and
	 * inserts it with cust_id stored in the id column.
	 */
	public static void importFromStrings(Activity activity, DatabaseHelper dbh, long cust_id, String[] cuLines70, boolean is_add_mode) {
		ContentValues values = new ContentValues();
		values.clear();
		String lt = activity.getResources().getString(R.string.lt);
		String gt = activity.getResources().getString(R.string.gt);
		try {
			values.put(activity.getResources().getString(R.string.tc_id), cust_id);
			for(String line : cuLines70) {
				// The value is everything after the first '>' in the line, Base64-decoded; lines
				// without a known prefix are ignored, and a later line with the same prefix
				// overwrites an earlier one.
				if      (line.startsWith(lt + "0" + gt)) values.put(activity.getResources().getString(R.string.tc_srvc_name), 			BackupManager.base64Decode(line.substring(line.indexOf(">") + 1, line.length())));
				else if (line.startsWith(lt + "1" + gt)) values.put(activity.getResources().getString(R.string.tc_srvc_note), 			BackupManager.base64Decode(line.substring(line.indexOf(">") + 1, line.length())));
				else if (line.startsWith(lt + "2" + gt)) values.put(activity.getResources().getString(R.string.tc_srvc_is_default), 	new Integer(BackupManager.base64Decode(line.substring(line.indexOf(">") + 1, line.length()))));
				else if (line.startsWith(lt + "3" + gt)) values.put(activity.getResources().getString(R.string.tc_srvc_enabled), 		new Integer(BackupManager.base64Decode(line.substring(line.indexOf(">") + 1, line.length()))));
				else if (line.startsWith(lt + "4" + gt)) values.put(activity.getResources().getString(R.string.tc_srvc_def_dur_mins), 	new Integer(BackupManager.base64Decode(line.substring(line.indexOf(">") + 1, line.length()))));
				else if (line.startsWith(lt + "5" + gt)) values.put(activity.getResources().getString(R.string.tc_srvc_price), 			new Double (BackupManager.base64Decode(line.substring(line.indexOf(">") + 1, line.length()))));
			}
		} catch (Exception ex ) {
			// Any decode or number-parse failure drops the whole record, so nothing is inserted
			// for it; the insert sits outside the try, so a database error still reaches the
			// caller.
			values = null;
		}

		if (values!=null) ServiceTable.insert(values, activity, dbh);
	}

	/**
	 * Applies the values to the row whose _id matches and returns true regardless of how many rows
	 * changed.
	 */
	public static boolean update2(long id, ContentValues values, Activity activity, DatabaseHelper dbh) {
		SQLiteDatabase db;
		String table = activity.getResources().getString(R.string.db_tbl_service);
		String where_clause = "_id = ?";
		String[] where_clause_args = new String[]{""+id};

		db = dbh.getWritableDatabase();
		db.update(table,
				values, where_clause, where_clause_args);

		return true;
	}

}

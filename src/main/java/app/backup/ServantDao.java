/*
 * Reads and writes rows of the servant table in SQLite and converts them to and from a tagged text
 * form whose values pass through BackupManager.base64Encode. Query methods resolve table and
 * column names from string resources, read the first row or every row from a cursor into
 * ContentValues or PersonRecord objects, and close the cursor before returning. exportAllServants
 * builds one string per row, with a header only on the first, in the numbered-field format that
 * saveServantFromStrings parses back into an insert. Most methods take a caller-owned
 * DatabaseHelper and leave it open, while findDefaultServantId and the two-argument
 * getServantValues create their own helper and close it.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ServantDao {
	/**
	 * Returns the _id of the first row whose default column equals 1, or -1 when no row matches.
	 * It opens its own DatabaseHelper and closes it before returning, so the caller does not need
	 * to hold one.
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
            // The ? placeholder is bound to "1" through selectionArgs, matching rows flagged as
            // default.
            String where = tc_servant_is_default + " = ?";
            String[] selectionArgs = {"1"};

            db = dbHelper.getReadableDatabase();
            c = db.query(tableName, fromColumns, where, selectionArgs, null, null, null, null);
            // moveToFirst is false on an empty result, leaving retValue at -1; if several rows are
            // flagged, only the first is used.
            if (c != null && c.moveToFirst()) {
                retValue = c.getInt(c.getColumnIndex("_id"));
            }
            // The cursor is closed before the helper, so no cursor outlives its database
            // connection.
            if (c != null)
                c.close();
            dbHelper.close();
        }
		return retValue;
	}

    /**
     * Loads one row by _id into ContentValues keyed by the resource column names, including _id
     * itself. It returns an empty ContentValues, not null, when no row matches, unlike the
     * three-argument overload, which returns null. Uses and closes its own DatabaseHelper.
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
        // Only the first row is read; since _id is the selection key, at most one is expected.
        if (c != null && c.moveToFirst()) {
            servantValues.put(field_id, c.getInt(c.getColumnIndex(field_id)));
            servantValues.put(field_const_id, c.getString(c.getColumnIndex(field_const_id)));
            servantValues.put(field_surname, c.getString(c.getColumnIndex(field_surname)));
            servantValues.put(field_name, c.getString(c.getColumnIndex(field_name)));
            servantValues.put(field_is_default, c.getString(c.getColumnIndex(field_is_default)));
            servantValues.put(field_note, c.getString(c.getColumnIndex(field_note)));
        }
        // Cursor and helper are both released before the values are returned, so the result does
        // not depend on an open database.
        if (c != null)
            c.close();
        dbHelper.close();

        return servantValues;
    }

	public static int[] lookupOrder = new int[]{-1, 6, 0, 11, 8, 4, 14, 13, 7, 3, 9, 1, 2, 5, 12, 10};
	
	/**
	 * Passing a null where clause to delete removes every row of the servant table. The helper is
	 * the caller's and stays open.
	 */
	public static boolean deleteAll(Activity parentActivity, DatabaseHelper helper) {
		boolean success = false;
		
		String tableName = parentActivity.getResources().getString(R.string.db_tbl_servant);
		
		int delRows = helper.getWritableDatabase().delete(tableName, null, null);
		if (delRows == 1) {
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Builds one export string per servant row. Each string is dr, the row id and gt, then ten
	 * fields numbered 0 to 9, each wrapped as lt+n+gt, the encoded value and nlt+n+gt, and finally
	 * ndr. The header ltt+delimiter+nltt is put in front of the first string only. Returns null,
	 * not an empty list, when the table has no rows.
	 */
	public static ArrayList<String> exportAllServants(Context context, DatabaseHelper helper) {
		ArrayList<String> strings = new ArrayList<String>();
		
		String tableName = context.getResources().getString(R.string.db_tbl_servant);
		// The delimiter appears only inside the header.
		String commonDelimiter = context.getResources().getString(R.string.a2f);
		String[] servantColumns = new String[]{context.getResources().getString(R.string.tc_id)};
		// Only the id column is selected here; all field values are fetched per row through
		// getServantValues.
		Cursor servantCursor = helper.getWritableDatabase().query(tableName, servantColumns, null, null, null, null, null, null);
		
		String lt = context.getResources().getString(R.string.lt);
		String nlt = context.getResources().getString(R.string.nlt);
		String gt = context.getResources().getString(R.string.gt);
		String dr = context.getResources().getString(R.string.dr);
		String ndr = context.getResources().getString(R.string.ndr);
		String ltt = context.getResources().getString(R.string.ltt);
		String nltt = context.getResources().getString(R.string.nltt);
		
		String header = ltt + commonDelimiter + nltt;
		
		if ((servantCursor != null) && (servantCursor.moveToFirst())) {
			int stringIndex = 0;
			do {
				Long servantId = new Long(servantCursor.getLong(servantCursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
				String servantString = header;
				
				servantString += dr + servantId + gt;
				
				// The three-argument getServantValues supplies the phonebook id, tel, email and
				// list position columns that this cursor does not select.
				ContentValues servantValues = getServantValues(servantId, context, helper);
				PersonRecord struc = new PersonRecord(servantId, servantValues);
				
				// Each value is turned to text by concatenation with an empty string before
				// encoding, so a missing Integer or String becomes the text null. For example, a
				// phonebook id of 12 becomes lt, 0, gt, the encoding of "12", nlt, 0, gt.
				String idString = lt + 0 + gt + BackupManager.base64Encode("" + struc.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_phonebook_id))) + nlt + 0 + gt;
				servantString += idString;
				
				// Fields 1 to 5 are text columns read with getAsString: surname, name, tel, email
				// and note.
				String surnameString = lt + 1 + gt + BackupManager.base64Encode("" + struc.getValues().getAsString(context.getResources().getString(R.string.tc_servant_surname))) + nlt + 1 + gt;
				servantString += surnameString;
				
				String nameString = lt + 2 + gt + BackupManager.base64Encode("" + struc.getValues().getAsString(context.getResources().getString(R.string.tc_servant_name))) + nlt + 2 + gt;
				servantString += nameString;
				
				String telString = lt + 3 + gt + BackupManager.base64Encode("" + struc.getValues().getAsString(context.getResources().getString(R.string.tc_servant_tel_no))) + nlt + 3 + gt;
				servantString += telString;
				
				String emailString = lt + 4 + gt + BackupManager.base64Encode("" + struc.getValues().getAsString(context.getResources().getString(R.string.tc_servant_email))) + nlt + 4 + gt;
				servantString += emailString;
				
				String noteString = lt + 5 + gt + BackupManager.base64Encode("" + struc.getValues().getAsString(context.getResources().getString(R.string.tc_servant_note))) + nlt + 5 + gt;
				servantString += noteString;
				
				// Fields 6 to 9 are integer columns read with getAsInteger: default, available,
				// const id and list position. saveServantFromStrings expects the same numbers for
				// the same columns.
				String defaultString = lt + 6 + gt + BackupManager.base64Encode("" + struc.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_is_default))) + nlt + 6 + gt;
				servantString += defaultString;
				
				String availableString = lt + 7 + gt + BackupManager.base64Encode("" + struc.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_available))) + nlt + 7 + gt;
				servantString += availableString;
				
				String constIdString = lt + 8 + gt + BackupManager.base64Encode("" + struc.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id))) + nlt + 8 + gt;
				servantString += constIdString;
				
				String listPositionString = lt + 9 + gt + BackupManager.base64Encode("" + struc.getValues().getAsInteger(context.getResources().getString(R.string.tc_grp_list_position))) + nlt + 9 + gt;
				servantString += listPositionString;
				
				servantString += ndr;
				
				// stringIndex always equals the current list size here, so add(index, value)
				// appends.
				strings.add(stringIndex++, servantString);
				
				// Clearing header after the first row means only the first string in the list
				// carries it.
				header = "";
			} while (servantCursor.moveToNext());
		} else {
			// An empty table gives null, so callers must check before iterating.
			strings = null;
		}
		
		if (servantCursor != null) servantCursor.close();
		
		return strings;
	}
	
	/**
	 * Returns the first row flagged as default, with id, surname, name, default, available and
	 * const id copied, or an empty ContentValues when no row is flagged. All columns are selected
	 * but only these six are kept.
	 */
	public static ContentValues getDefaultServant(Context context, DatabaseHelper helper) {
		ContentValues defV = new ContentValues();
		
		String tableName = context.getResources().getString(R.string.db_tbl_servant);
		String[] columns = new String[]{"*"};
		String field0Name = context.getResources().getString(R.string.tc_servant_is_default);
		String selection = field0Name + " = ?";
		String field0Value = "" + 1;
		String[] selectionArgs = new String[]{field0Value};
		
		Cursor resCursor = helper.getWritableDatabase().query(tableName, columns, selection, selectionArgs, null, null, null, null);
		
		if ((resCursor != null) && resCursor.moveToFirst()) {
			// Values are looked up by resource column name, so each name must match a real column
			// or getColumnIndex returns -1 and the read fails.
			defV.put(context.getResources().getString(R.string.tc_id), resCursor.getLong(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
			defV.put(context.getResources().getString(R.string.tc_servant_surname), resCursor.getString(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
			defV.put(context.getResources().getString(R.string.tc_servant_name), resCursor.getString(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
			defV.put(context.getResources().getString(R.string.tc_servant_is_default), resCursor.getInt(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))));
			defV.put(context.getResources().getString(R.string.tc_servant_available), resCursor.getInt(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
			defV.put(context.getResources().getString(R.string.tc_servant_const_id), resCursor.getInt(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
		}
		
		if (resCursor != null) resCursor.close();
		
		return defV;
	}
	
	/**
	 * Maps a servant const id to one of fifteen selector drawables by comparing it, in order,
	 * against the integer resources SERVANT1_CONST_ID to SERVANT15_CONST_ID. The first equal
	 * resource wins, and a value matching none falls back to service1_selector.
	 */
	public static int getSelectorResId(Context context, int constId) {
		
		int resId = R.drawable.service1_selector;
		
		// look up the constant id to find the selector resource id
		if (constId == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
			resId = R.drawable.service1_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
			resId = R.drawable.service2_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
			resId = R.drawable.service3_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
			resId = R.drawable.service4_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
			resId = R.drawable.service5_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
			resId = R.drawable.service6_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
			resId = R.drawable.service7_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
			resId = R.drawable.service8_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
			resId = R.drawable.service9_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
			resId = R.drawable.service10_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
			resId = R.drawable.service11_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
			resId = R.drawable.service12_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
			resId = R.drawable.service13_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
			resId = R.drawable.service14_selector;
		} else if (constId == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
			resId = R.drawable.service15_selector;
		}
		
		return resId;
	}
	
	/**
	 * Builds a map from each servant id to its selector drawable. It uses loadServantRecords,
	 * which returns an empty list for an empty table, so the map is then empty rather than the
	 * call failing.
	 */
	public static HashMap<Long, Integer> getIdToSelectorMap(Context context, DatabaseHelper helper) {
		HashMap<Long, Integer> serviceIdsMap = new HashMap<Long, Integer>();
		
		ArrayList<PersonRecord> servantStructs = loadServantRecords(context, helper);
		for (PersonRecord struc : servantStructs) {
			// getAsInteger yields an Integer that is unboxed into int before the lookup.
			int constId = struc.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id));
			int resId = getSelectorResId(context, constId); 
			serviceIdsMap.put(struc.getPersonId(), resId);
		}
		
		return serviceIdsMap;
	}
	
	/**
	 * Same walk as getIdToSelectorMap, but it stores the raw const id instead of a drawable id.
	 */
	public static HashMap<Long, Integer> getIdToConstIdMap(Context context, DatabaseHelper helper) {
		HashMap<Long, Integer> serviceIdsMap = new HashMap<Long, Integer>();
		
		ArrayList<PersonRecord> servantStructs = loadServantRecords(context, helper);
		for (PersonRecord struc : servantStructs) {
			int constId = struc.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id));
			serviceIdsMap.put(struc.getPersonId(), constId);
		}
		
		return serviceIdsMap;
	}
	
	/**
	 * Maps each servant id to surname and name joined with no separator, e.g. surname "Ray" and
	 * name "Ann" give "RayAnn".
	 */
	public static HashMap<Long, String> getIdToFullNameMap(Context context, DatabaseHelper helper) {
		HashMap<Long, String> idToFullNameMap = new HashMap<Long, String>();
		
		ArrayList<PersonRecord> servantStructs = loadServantRecords(context, helper);
		for (PersonRecord struc : servantStructs) {
			String surname = struc.getValues().getAsString(context.getResources().getString(R.string.tc_servant_surname));
			String name = struc.getValues().getAsString(context.getResources().getString(R.string.tc_servant_name));
			String fullName = surname + name;
			idToFullNameMap.put(struc.getPersonId(), fullName);
		}
		
		return idToFullNameMap;
	}
	
	/**
	 * Loads one row by id and returns null when none matches. It copies ten columns, phonebook id,
	 * surname, name, tel, email, note, default, available, const id and list position, which are
	 * exactly the fields exportAllServants writes. _id is not included, so callers keep the id
	 * separately.
	 */
	public static ContentValues getServantValues(long servantId, Context context, DatabaseHelper helper) {
		ContentValues servantValues = null;
		
		String tableName = context.getResources().getString(R.string.db_tbl_servant);
		String[] columns = new String[]{"*"};
		String field0Name = context.getResources().getString(R.string.tc_id);
		String selection = field0Name + " = ?";
		String field0Value = "" + servantId;
		String[] selectionArgs = new String[]{field0Value};
		
		// Uses the caller's helper and does not close it; only the cursor is closed below.
		Cursor resCursor = helper.getWritableDatabase().query(tableName, columns, selection, selectionArgs, null, null, null, null);
		
		if ((resCursor != null) && resCursor.moveToFirst()) {
			servantValues = new ContentValues();
			servantValues.put(context.getResources().getString(R.string.tc_servant_phonebook_id), resCursor.getInt(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_phonebook_id))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_surname), resCursor.getString(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_name), resCursor.getString(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_tel_no), resCursor.getString(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_tel_no))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_email), resCursor.getString(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_email))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_note), resCursor.getString(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_note))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_is_default), resCursor.getInt(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_available), resCursor.getInt(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_const_id), resCursor.getInt(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
			servantValues.put(context.getResources().getString(R.string.tc_grp_list_position), resCursor.getInt(resCursor.getColumnIndex(context.getResources().getString(R.string.tc_grp_list_position))));
		}
		
		if (resCursor != null) resCursor.close();
		
		return servantValues;
	}
	
	/**
	 * Loads every row as a PersonRecord keyed by _id, with nine value columns but without list
	 * position. It returns null when the table is empty, whereas loadServantRecords returns an
	 * empty list.
	 */
	public static ArrayList<PersonRecord> getAllServantRecords(Activity parentActivity, DatabaseHelper helper) {
		ArrayList<PersonRecord> servantStructs = new ArrayList<PersonRecord>();
		
		String tableName = parentActivity.getResources().getString(R.string.db_tbl_servant);
		String[] columns = new String[]{"*"};
		String selection = null;
		String[] selectionArgs = null;
				
		// Rows sort by list position, then const id, surname and name. COLLATE NOCASE binds only
		// to the name term, so the earlier keys use the default collation.
		String orderby = parentActivity.getResources().getString(R.string.tc_grp_list_position) + "," + parentActivity.getResources().getString(R.string.tc_servant_const_id) + "," + parentActivity.getResources().getString(R.string.tc_servant_surname) + "," + parentActivity.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";
		
		Cursor resCursor = helper.getWritableDatabase().query(tableName, columns, selection, selectionArgs, null, null, orderby, null);
		
		if ((resCursor != null) && resCursor.moveToFirst()) {
			int stringIndex = 0;
			do {
				Long servantId = new Long(resCursor.getLong(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_id))));
				
				// create a struc
				ContentValues servantValues = new ContentValues();
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_phonebook_id), resCursor.getInt(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_phonebook_id))));
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_surname), resCursor.getString(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_surname))));
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_name), resCursor.getString(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_name))));
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_tel_no), resCursor.getString(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_tel_no))));
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_email), resCursor.getString(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_email))));
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_note), resCursor.getString(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_note))));
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_is_default), resCursor.getInt(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_is_default))));
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_available), resCursor.getInt(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_available))));
				servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_const_id), resCursor.getInt(resCursor.getColumnIndex(parentActivity.getResources().getString(R.string.tc_servant_const_id))));
				
				PersonRecord servantStruc = new PersonRecord(servantId, servantValues);
				
				// stringIndex tracks the list size, so each record is appended in cursor order.
				servantStructs.add(stringIndex++, servantStruc);
			} while (resCursor.moveToNext());
		} else {
			servantStructs = null;
		}
		
		if (resCursor != null) resCursor.close();
		
		return servantStructs;
	}
	
	/**
	 * Lighter read of six columns: _id becomes the PersonRecord key, and surname, name, const id,
	 * available and list position go into its values.
	 */
	public static ArrayList<PersonRecord> loadServantRecords(Context contextArg, DatabaseHelper helper) {
		ArrayList<PersonRecord> servantStructs = new ArrayList<PersonRecord>();
		
		String tableName = contextArg.getResources().getString(R.string.db_tbl_servant);
		String[] columns = new String[]{contextArg.getResources().getString(R.string.tc_id), contextArg.getResources().getString(R.string.tc_servant_surname), contextArg.getResources().getString(R.string.tc_servant_name), contextArg.getResources().getString(R.string.tc_servant_const_id), contextArg.getResources().getString(R.string.tc_servant_available), contextArg.getResources().getString(R.string.tc_grp_list_position)};
		
		String selection = null;
		String[] selectionArgs = null;
				
		// Same ordering as getAllServantRecords, so both list servants in the same sequence.
		String orderby = contextArg.getResources().getString(R.string.tc_grp_list_position) + "," + contextArg.getResources().getString(R.string.tc_servant_const_id) + "," + contextArg.getResources().getString(R.string.tc_servant_surname) + "," + contextArg.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";
		
		Cursor resCursor = helper.getWritableDatabase().query(tableName, columns, selection, selectionArgs, null, null, orderby, null);
		
		if ((resCursor != null) && resCursor.moveToFirst()) {
			int stringIndex = 0;
			do {
				Long servantId = new Long(resCursor.getLong(resCursor.getColumnIndex(contextArg.getResources().getString(R.string.tc_id))));
				
				// create a struc
				ContentValues servantValues = new ContentValues();
				servantValues.put(contextArg.getResources().getString(R.string.tc_servant_surname), resCursor.getString(resCursor.getColumnIndex(contextArg.getResources().getString(R.string.tc_servant_surname))));
				servantValues.put(contextArg.getResources().getString(R.string.tc_servant_name), resCursor.getString(resCursor.getColumnIndex(contextArg.getResources().getString(R.string.tc_servant_name))));
				servantValues.put(contextArg.getResources().getString(R.string.tc_servant_const_id), resCursor.getInt(resCursor.getColumnIndex(contextArg.getResources().getString(R.string.tc_servant_const_id))));
				servantValues.put(contextArg.getResources().getString(R.string.tc_servant_available), resCursor.getInt(resCursor.getColumnIndex(contextArg.getResources().getString(R.string.tc_servant_available))));
				servantValues.put(contextArg.getResources().getString(R.string.tc_grp_list_position), resCursor.getInt(resCursor.getColumnIndex(contextArg.getResources().getString(R.string.tc_grp_list_position))));
				
				PersonRecord servantStruc = new PersonRecord(servantId, servantValues);
				
				// If the cursor is empty, the loop never runs and the initial empty list is
				// returned.
				servantStructs.add(stringIndex++, servantStruc);
			} while (resCursor.moveToNext());
		}
		
		if (resCursor != null) resCursor.close();
		
		return servantStructs;
	}
	
	/**
	 * insertOrThrow throws SQLException on failure instead of returning -1, so -1 is only the
	 * value held before the call. If servantValues holds _id, as saveServantFromStrings provides,
	 * the row is inserted with that explicit id.
	 */
	public static long insertServant(ContentValues servantValues, Activity parentActivity, DatabaseHelper helper) {
		long insertedServantId = -1;
		
		String tableName = parentActivity.getResources().getString(R.string.db_tbl_servant);
		
		insertedServantId = helper.getWritableDatabase().insertOrThrow(tableName, null, servantValues);
				
		return insertedServantId;
	}
	
	/**
	 * Parses strings in the exportAllServants field format back into a row and inserts it with _id
	 * set to servantId. Each string is matched by its lt+n+gt prefix, and its value is the rest of
	 * the string after the first '>' character, decoded with BackupManager.base64Decode. Fields 0,
	 * 6, 7, 8 and 9 are parsed to Integer. Strings with no known prefix are ignored.
	 */
	public static void saveServantFromStrings(Activity parentActivity, DatabaseHelper helper, long servantId, String[] servantStrings, boolean useOriginalId) {
		ContentValues servantValues = new ContentValues();
		servantValues.clear();
		
		String lt = parentActivity.getResources().getString(R.string.lt);
		String gt = parentActivity.getResources().getString(R.string.gt);
		try {
			servantValues.put(parentActivity.getResources().getString(R.string.tc_id), servantId);
			for (String servantString : servantStrings) {
				if (servantString.startsWith(lt + 0 + gt)) {
					// For example, a string with prefix lt+0+gt whose value decodes to "12" stores
					// Integer 12 in the phonebook id column.
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_phonebook_id), new Integer(BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length()))));
				} else if (servantString.startsWith(lt + 1 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_surname), BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length())));
				} else if (servantString.startsWith(lt + 2 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_name), BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length())));
				} else if (servantString.startsWith(lt + 3 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_tel_no), BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length())));
				} else if (servantString.startsWith(lt + 4 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_email), BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length())));
				} else if (servantString.startsWith(lt + 5 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_note), BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length())));
				} else if (servantString.startsWith(lt + 6 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_is_default), new Integer(BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length()))));
				} else if (servantString.startsWith(lt + 7 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_available), new Integer(BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length()))));
				} else if (servantString.startsWith(lt + 8 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_servant_const_id), new Integer(BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length()))));
				} else if (servantString.startsWith(lt + 9 + gt)) {
					servantValues.put(parentActivity.getResources().getString(R.string.tc_grp_list_position), new Integer(BackupManager.base64Decode(servantString.substring(servantString.indexOf(">") + 1, servantString.length()))));
				}
			}
		} catch (Exception e) {
			// Any exception, such as a number that fails to parse or a null element in
			// servantStrings, discards the whole row, so nothing is inserted.
			servantValues = null;
		}
		
		if (servantValues != null ) {
			// Errors raised by insertOrThrow are outside the try block and reach the caller.
			insertServant(servantValues, parentActivity, helper);
		}
	}
	
	/**
	 * Makes one row the default. It first clears the flag on every row with a null where clause,
	 * then sets default and available to 1 on the given id. Reversing the order would let the
	 * reset clear the new default. If servantId matches no row, the table is left with no default.
	 */
	public static void setDefaultServant(Context contextArg, DatabaseHelper helper, long servantId) {
		String tableName = contextArg.getResources().getString(R.string.db_tbl_servant);
		String whereClause = "_id = ?";
		String field0Value = "" + servantId;
		String[] whereArgs = new String[]{field0Value};
		
		// first set is_default of all to zero
		ContentValues resetDefaultValues = new ContentValues();
		resetDefaultValues.put(contextArg.getResources().getString(R.string.tc_servant_is_default), new Integer(0));
		// A null where clause applies the update to every row.
		helper.getWritableDatabase().update(tableName, resetDefaultValues, null, null);
		
		// second set default for the servant with the specified id
		ContentValues setDefaultValue = new ContentValues();
		setDefaultValue.put(contextArg.getResources().getString(R.string.tc_servant_is_default), new Integer(1));
		setDefaultValue.put(contextArg.getResources().getString(R.string.tc_servant_available), new Integer(1));
		// The chosen servant is also marked available whenever it becomes the default.
		helper.getWritableDatabase().update(tableName, setDefaultValue, whereClause, whereArgs);
	}
	
	/**
	 * Applies the given values to the row with that _id and returns true whatever row count update
	 * reports, including zero.
	 */
	public static boolean updateServant(long servantId, ContentValues servantValues, Activity parentActivity, DatabaseHelper helper) {
		String tableName = parentActivity.getResources().getString(R.string.db_tbl_servant);
		String whereClause = "_id = ?";
		String field0Value = "" + servantId;
		String[] whereArgs = new String[]{field0Value};
		
		helper.getWritableDatabase().update(tableName, servantValues, whereClause, whereArgs);
		
		return true;
	}
}

/*
 * Reads user rows from the SQLite table named by the db_tbl_user resource, and takes every column
 * name from string resources too. loadUserById fetches one row by _id into ContentValues, using a
 * helper it opens and closes itself. listUserSummaries runs a raw query through the caller's
 * helper and returns each user as one pipe-separated string, ordered by surname then name.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import gmin.app.reservations.hr2g.free.R;

//************************************************ UserRecords ******************************************************************************************************
//User records
public class UserRecords {

//****************************** record load **********************************************
	//Get user record from database by user id
	public static ContentValues loadUserById(Context _context, long _userId) 
	{
		ContentValues cv = new ContentValues();
		
        boolean dataOk = true;
    
        //Load user record
        SQLiteOpenHelper dbHelper = new DatabaseHelper(_context);

    	String tableName = _context.getResources().getString(R.string.db_tbl_user);

    	String tc03 = _context.getResources().getString(R.string.tc_user_group_id);
    	String tc05 = _context.getResources().getString(R.string.tc_user_phonebook_id);
    	String tc10 = _context.getResources().getString(R.string.tc_user_name);
    	String tc11 = _context.getResources().getString(R.string.tc_user_surname);
    	String tc12 = _context.getResources().getString(R.string.tc_user_tel_no);
    	String tc14 = _context.getResources().getString(R.string.tc_user_email);
    	String tc15 = _context.getResources().getString(R.string.tc_user_address);
    	String tc16 = _context.getResources().getString(R.string.tc_user_note);
    	String[] cols = new String[]{BaseColumns._ID,tc03,tc05,tc10,tc11,tc12,tc14,tc15,tc16};
        // The id is turned into text, bound as a selection argument and matched against
        // BaseColumns._ID.
        String whereClause = BaseColumns._ID + " = ?";
        String[] selectionArgs = new String[]{_userId + ""};

        Cursor c = dbHelper.getReadableDatabase().query(tableName, cols, whereClause, selectionArgs, null,null,null,null);
      
        // If the cursor is null or has no matching row, the load is marked as failed, and the
        // method returns null rather than an empty ContentValues.
        if ((c == null) || !c.moveToFirst()) {  
            dataOk = false;
        }
        else {
        	// Values are keyed by column name. The group and phonebook ids are read as ints and
        	// the rest as strings; _id is queried but not copied.
        	cv.put(tc03,c.getInt(c.getColumnIndex(tc03)));
        	cv.put(tc05,c.getInt(c.getColumnIndex(tc05)));
        	cv.put(tc10,c.getString(c.getColumnIndex(tc10)));
        	cv.put(tc11,c.getString(c.getColumnIndex(tc11)));
        	cv.put(tc12,c.getString(c.getColumnIndex(tc12)));
        	cv.put(tc14,c.getString(c.getColumnIndex(tc14)));
        	cv.put(tc15,c.getString(c.getColumnIndex(tc15)));
        	cv.put(tc16,c.getString(c.getColumnIndex(tc16)));
        }
	    if (c != null) {
		    c.close();
		}
		// The cursor is closed before the helper it came from, on both the found and the not-found
		// paths.
		dbHelper.close();
		if (!dataOk) {
			cv = null;
		}
		return cv;
	}

//************************** list user names and user id's **************************	
//Sorted by surname
	public static String[] listUserSummaries(Context _context, DatabaseHelper _dbHelper) 
	{
        String tableName = _context.getResources().getString(R.string.db_tbl_user);
    	String tc03 = _context.getResources().getString(R.string.tc_user_group_id);
    	String tc10 = _context.getResources().getString(R.string.tc_user_name);
    	String tc11 = _context.getResources().getString(R.string.tc_user_surname);
    	String tc12 = _context.getResources().getString(R.string.tc_user_tel_no);
    	// tc18 and tc19 repeat the name and surname columns. They form the sort key name_s as
    	// surname joined directly to name, so surname "Smith" with name "Ann" sorts as "SmithAnn".
    	String tc18 = _context.getResources().getString(R.string.tc_user_name);
    	String tc19 = _context.getResources().getString(R.string.tc_user_surname);

    	String cols = "select  _id," + tc03 + "," + tc10 + "," + tc11 + "," + tc12 + 
    			",(" + tc19 + "||" + tc18 + ") as name_s";
        String from = " from " + tableName;
        String order = " order by name_s";
		String sqlQuery = cols + from + order;

        // The helper belongs to the caller and is left open; only the cursor is closed here.
        SQLiteDatabase db = _dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlQuery, null);
        String[] outputRecords = null;
        // With no rows, the method returns null rather than an empty array.
        if (c != null) {
        	if (c.moveToFirst()) {
    	    	Long longitude = new Long(0);
    	    	int noOfRecs = c.getCount();
    			outputRecords = new String[noOfRecs];
    	    	int ii = 0;
    	    	// Each entry has the form id|surname|name|tel|group followed by a trailing space,
    	    	// for example "7|Smith|Ann|555|2 ". A SQL NULL field is read as null and appears
    	    	// as the text "null" in the string.
    	    	do {
    	    		/// Return list records by user id | surname | first name | tel no | group id | <sp>
    				outputRecords[ii] = Long.toString(c.getLong(c.getColumnIndex(BaseColumns._ID))) + "|" 
    					+ c.getString(c.getColumnIndex(_context.getResources().getString(R.string.tc_user_surname))) + "|" 
    					+ c.getString(c.getColumnIndex(_context.getResources().getString(R.string.tc_user_name))) + "|"
    					+ c.getString(c.getColumnIndex(_context.getResources().getString(R.string.tc_user_tel_no))) + "|"
    					+ c.getString(c.getColumnIndex(_context.getResources().getString(R.string.tc_user_group_id))) + " ";
    				ii++;
    	    	} while (c.moveToNext());
    	    } 
        }
       	if (c != null) {
        	c.close();
        }
        return outputRecords;
	}

}
//********************************************** (end) UserRecords **************************************************************************************************

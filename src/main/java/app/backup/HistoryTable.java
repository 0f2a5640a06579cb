/*
 * Reads, writes and serializes rows of two SQLite tables named by resources: a small table with
 * three values per row, and a wider history table with about two dozen reservation and task
 * fields. Export methods walk every row id, load the row's values, and append each value
 * Base64-encoded between numbered field tags to build one record string per row. Import methods
 * take a record split into fields, match each field's tag prefix, decode and type-convert the
 * value, and insert a row that keeps the given id. Query helpers select history rows by time
 * window, and the delete helpers remove linked rows in a fixed order.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import gmin.app.reservations.hr2g.free.R;

import app.timeline.HistoryItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Range lint is suppressed because getColumnIndex can return -1 in lint's view, while every column
 * read here is either in the projection or selected with "*".
 */
@SuppressLint("Range")
public class HistoryTable {

    /**
     * Builds one tagged record string per row of the three-value table, in cursor order. Each
     * row's id is fetched first, then getHistoryValues loads its values, which are wrapped in a
     * PersonRecord. Fields 0, 1 and 2 hold the history id, the linked id and the name, each
     * converted to text with "" + value and then Base64-encoded. Returns null, not an empty list,
     * when the table has no rows or the cursor is null.
     */
    public static ArrayList<String> getHistoryList( Context context, DatabaseHelper dbHelper ){
        ArrayList<String> list = new ArrayList<String>();
        String tbl = context.getString(R.string.tbl_history_cu_rsv);
        // This resource string becomes part of the head that only the first record string carries.
        String val = context.getString(R.string.a45f);
        String[] tColumns = { context.getString(R.string.tc_id) };

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query( tbl, tColumns, null, null, null, null, null, null );

        String ltr = context.getString( R.string.lt );
        String ngtr = context.getString( R.string.nlt );
        String gtr = context.getString( R.string.gt );
        String gts = context.getString( R.string.dr );
        String ndrr = context.getString( R.string.ndr );
        // The head is placed in front of the first record only. It is cleared after the first
        // pass, so with two rows the second string starts directly with the id part.
        String str = context.getString( R.string.ltt ) + val + context.getString( R.string.nltt );

        if( cursor != null && cursor.moveToFirst() ) {
            int p = 0;
            do {
                String s = str;
                // The row id sits between the dr and gt strings, right after any head, so the
                // importer can recover it separately from the numbered fields.
                Long id = new Long( cursor.getLong( cursor.getColumnIndex( context.getString(R.string.tc_id) )));
                s += gts + id + gtr;
                ContentValues historyValues = getHistoryValues( id, context, dbHelper );
                PersonRecord history = new PersonRecord( id, historyValues );

                // A null value is turned into the text "null" before encoding, because "" + null
                // yields "null".
                s += ltr + "0" + gtr +
                        BackupManager.base64Encode("" + history.getValues().getAsLong( context.getString(R.string.tc_hcur_hist_id ) ) ) +
                        ngtr + "0" + gtr;

                s += ltr + "1" + gtr +
                        BackupManager.base64Encode("" + history.getValues().getAsLong( context.getString(R.string.tc_hcur_cu_id ) ) ) +
                        ngtr + "1" + gtr;

                s += ltr + "2" + gtr +
                        BackupManager.base64Encode("" + history.getValues().getAsString( context.getString(R.string.tc_hcur_cu_name ) ) ) +
                        ngtr + "2" + gtr;

                s = s + ndrr;   // end record string

                list.add( p++, s );
                // Clearing str here is what limits the head to the first record.
                str = "";
            }while( cursor.moveToNext() );
        }else{
            // Callers must handle null here as the no-rows case.
            list = null;
        }
        if( cursor != null ) cursor.close();

        return list;
    }
    /**
     * Returns values of history record by id
     * @param l id of history record
     * @return ContentValues
     */
    public static ContentValues getHistoryValues( long l, Context context, DatabaseHelper dbHelper ) {
        // Selects all columns of the row whose id equals l, passed as a bound argument, and copies
        // three of them into a new ContentValues with their Long, Long and String types. Returns
        // null when no row matches or the cursor is null.
        ContentValues v = new ContentValues();
        String tbl = context.getString(R.string.tbl_history_cu_rsv);
        String[] tColumns = { "*" };

        String whereStmt = context.getString(R.string.tc_id) + " = ?";
        String[] whereFields = {"" + l};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query( tbl, tColumns, whereStmt, whereFields, null, null, null, null);

        if( cursor != null && cursor.moveToFirst() ){
                v.put( context.getString(R.string.tc_hcur_hist_id),
                        cursor.getLong( cursor.getColumnIndex( context.getString(R.string.tc_hcur_hist_id ) ) ) );
                v.put( context.getString(R.string.tc_hcur_cu_id),
                        cursor.getLong( cursor.getColumnIndex( context.getString(R.string.tc_hcur_cu_id ) ) ) );
                v.put( context.getString(R.string.tc_hcur_cu_name),
                        cursor.getString( cursor.getColumnIndex( context.getString(R.string.tc_hcur_cu_name ) ) ) );

        }else v = null;

        if( cursor != null ) cursor.close();
        return v;
    }

    /**
     * Add new history record to history table
     * @param history is a values with setted fields
     */
    public static long insertHistory(ContentValues history, Context context, DatabaseHelper dbHelper ) {
        // insertOrThrow raises SQLException when the insert fails, for example on a duplicate id,
        // rather than returning -1. On success the new row id is returned.
        String tbl = context.getString(R.string.tbl_history_cu_rsv);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insertOrThrow( tbl, null, history );
        return id;
    }

    /**
     * Rebuilds one three-value row from a parsed record. Field strings are matched by their tag
     * prefix for 0, 1 or 2, and other fields are ignored. The value is taken from just after the
     * first '>' in the field and Base64-decoded. Fields 0 and 1 are also parsed as Long. The row
     * is inserted only when every step succeeded.
     */
    public static void saveHistoryEntries(Context context, DatabaseHelper dbHelper, long id, String[] xmlRecord ){
        ContentValues v = new ContentValues();
        String ltr = context.getString( R.string.lt );
        String gtr = context.getString( R.string.gt );
        try {
            // The id recovered from the record is stored explicitly, so the restored row keeps its
            // exported id.
            v.put( context.getString(R.string.tc_id), id );
            String str;
            Long l;
            for( String s : xmlRecord ){
                if( s.startsWith(ltr + "0" + gtr) ) {
                    str = context.getString(R.string.tc_hcur_hist_id);
                    // A value that does not parse as a number, such as the text "null" written for
                    // a missing value, throws NumberFormatException, which the catch below
                    // handles.
                    l = new Long( BackupManager.base64Decode( s.substring( s.indexOf(">") + 1, s.length() ) ));
                    v.put( str, l );
                }else if( s.startsWith(ltr + "1" + gtr) ) {
                    str = context.getString(R.string.tc_hcur_cu_id);
                    l = new Long( BackupManager.base64Decode( s.substring( s.indexOf(">") + 1, s.length() ) ));
                    v.put( str, l );
                }else if( s.startsWith(ltr + "2" + gtr) ) {
                    str = context.getString(R.string.tc_hcur_cu_name);
                    v.put( str, BackupManager.base64Decode( s.substring( s.indexOf(">") + 1, s.length() ) ));
                }
            }
        }catch (Exception e){
            // Any failure drops the whole record, so a partly parsed row is never inserted.
            v = null;
        }
        if( v != null ) insertHistory(v, context, dbHelper );
    }

    /**
     * Removes every row of the three-value table, since a null where clause matches all rows.
     */
    public static boolean deleteAllHistory(Context context, DatabaseHelper dbHelper) {
        String tbl = context.getString(R.string.tbl_history_cu_rsv);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int number = db.delete( tbl, null, null );
        return number == 1;
    }

    /**
     * delete history record by history id
     */
    public static void deleteHistory( long id, Context context, DatabaseHelper dbHelper ) {
        // Matches on the stored history-id column rather than on the row id, so every row
        // referencing that history id is removed.
        String tbl = context.getString(R.string.tbl_history_cu_rsv);

        String whereStmt = (context.getString(R.string.tc_hcur_hist_id )) + " = ?" ;
        String[] whereFields = {"" + id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete( tbl, whereStmt, whereFields );
    }

	
	/**
	 * Deletes every row of the wide history table, which is a different table from the one
	 * deleteAllHistory clears.
	 */
	public static boolean clearAll(Activity act, DatabaseHelper dbHelper){
		String tbl = act.getResources().getString(R.string.db_tbl_history);
		int deleted = dbHelper.getWritableDatabase().delete(tbl, null, null);
		return deleted==1;
	}
	
	/**
	 * Removes an entry together with its linked rows: services keyed by the same id first, then
	 * three-value rows whose history-id column equals it, and finally the history row itself by
	 * _id. The method is synchronized on the class, so it never overlaps with the other
	 * synchronized methods here.
	 */
	public static synchronized boolean deleteById(long entryId, Activity act, DatabaseHelper dbHelper){
		String tbl = act.getResources().getString(R.string.db_tbl_history);
		String whereClause = "_id = ?";
		String[] whereArgs = { "" + entryId }; 
		
		ServiceDao.deleteService( entryId, act, dbHelper);
		HistoryTable.deleteHistory( entryId, act, dbHelper);
		
		dbHelper.getWritableDatabase().delete( tbl, whereClause, whereArgs);
		
		// Returns true no matter how many rows the three deletes removed.
		return true;
	}
	
	/**
	 * Exports every history row as one tagged record string in cursor order, reading each row
	 * again through getValuesById. Fields 0 to 23 have a fixed order that importEntry mirrors;
	 * each value is turned into text and Base64-encoded. Returns null, not an empty list, when the
	 * table is empty or the cursor is null.
	 */
	public static ArrayList<String> exportAll( Context context, DatabaseHelper dbHelper){
		ArrayList<String> backupEntries = new ArrayList<String>();
		int cnt = 0;
		String tbl = context.getResources().getString(R.string.db_tbl_history);
		String entryHead = context.getResources().getString(R.string.a40f);
		String[] columns = { context.getResources().getString(R.string.tc_id)};
		Cursor c = dbHelper.getReadableDatabase().query( tbl, columns, null, null, null, null, null, null);
		String lt = context.getResources().getString(R.string.lt);
		String nlt = context.getResources().getString(R.string.nlt);
		String gt = context.getResources().getString(R.string.gt);
		String dr = context.getResources().getString(R.string.dr);
		String ndr = context.getResources().getString(R.string.ndr);
		// The head is built once and cleared after the first record, so only the first string
		// starts with it.
		String fieldIdBegin = context.getResources().getString(R.string.ltt)+ entryHead + context.getResources().getString(R.string.nltt);
		if(c!=null && c.moveToFirst()){
			do{
				Long idNo = c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_id)));
				String resval = fieldIdBegin + dr + idNo + gt;
				// Each row is loaded again by its id instead of being read from this cursor, which
				// only holds the id column.
				ContentValues cv = HistoryTable.getValuesById( idNo, context, dbHelper);
				PersonRecord pr = new PersonRecord( idNo, cv);
				// Long, Integer and Double values become decimal text. For example, a total of
				// 12.5 is written as "12.5" and is read back by Double.valueOf on import.
				resval += lt +"0"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_complete_ts)))+ nlt+"0"+gt;
				resval += lt +"1"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_title)))+ nlt+"1"+gt;
				resval += lt +"2"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_td_due_ts)))+ nlt+"2"+gt;
				resval += lt +"3"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_grp_name)))+ nlt+"3"+gt;
				resval += lt +"4"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_from_ts)))+ nlt+"4"+gt;
				resval += lt +"5"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_to_ts)))+ nlt+"5"+gt;
				resval += lt +"6"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_dur)))+ nlt+"6"+gt;
				resval += lt +"7"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_desc)))+ nlt+"7"+gt;
				resval += lt +"8"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_progress)))+ nlt+"8"+gt;
				resval += lt +"9"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_closing_comment)))+ nlt+"9"+gt;
				resval += lt +"10"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_participants_text)))+ nlt+"10"+gt;
				resval += lt +"11"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_services_text)))+ nlt+"11"+gt;
				resval += lt +"12"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal)))+ nlt+"12"+gt;
				resval += lt +"13"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)))+ nlt+"13"+gt;
				resval += lt +"14"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)))+ nlt+"14"+gt;
				resval += lt +"15"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)))+ nlt+"15"+gt;
				resval += lt +"16"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit)))+ nlt+"16"+gt;
				resval += lt +"17"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_employee_text)))+ nlt+"17"+gt;
				resval += lt +"18"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_resource_text)))+ nlt+"18"+gt;
				resval += lt +"19"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsInteger(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt)))+ nlt+"19"+gt;
				resval += lt +"20"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsInteger(context.getResources().getString(R.string.tc_hist_rsv_children_cnt)))+ nlt+"20"+gt;
				resval += lt +"21"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsDouble(context.getResources().getString(R.string.tc_hist_rsv_loc_lat)))+ nlt+"21"+gt;
				resval += lt +"22"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsDouble(context.getResources().getString(R.string.tc_hist_rsv_loc_lon)))+ nlt+"22"+gt;
				resval += lt +"23"+ gt+ BackupHelper.encodeBase64(""+pr.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_id)))+ nlt+"23"+gt;
				// The ndr string closes each record, after field 23.
				resval += ndr;
				backupEntries.add(cnt++, resval);
				fieldIdBegin = "";
			}while(c.moveToNext());
		}else{
			// An empty table makes the result null, which matches getHistoryList's convention.
			backupEntries = null;
		}
		// verify and close
		if(c!=null){
			c.close();
			c = null;
		}
		return backupEntries;
	}
	
	/**
	 * Rebuilds one history row from a record split into field strings. Each field is matched by
	 * its tag prefix, 0 to 23. The text after the first '>' is Base64-decoded and converted to the
	 * column's type: Long for timestamps and ids, Double for payments and coordinates, Integer for
	 * counts, and String otherwise. Fields with no matching tag are ignored. The row is inserted
	 * through insertEntry only when nothing threw.
	 */
	public static void importEntry( Activity act, DatabaseHelper dbHelper, long id, String[] bfields){
		ContentValues cv = new ContentValues();
		String lt = act.getResources().getString(R.string.lt);
		String gt = act.getResources().getString(R.string.gt);
		try{
			// The record's own id is written into the id column, so the restored row keeps the
			// exported id; an existing row with that id makes insertOrThrow throw.
			cv.put(act.getResources().getString(R.string.tc_id), id);
			for(String bf:bfields){
				if (bf.startsWith(lt+"0"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_complete_ts), Long.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"1"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_title), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"2"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_td_due_ts), Long.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"3"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_grp_name), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"4"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_from_ts), Long.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"5"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_to_ts), Long.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"6"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_dur), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"7"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_desc), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"8"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_progress), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"9"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_closing_comment), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"10"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_participants_text), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"11"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_services_text), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"12"+gt)){
					// Fields 12 to 15 are parsed as Double, so the exported text of a payment
					// value must be a decimal number such as "12.5".
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_paymentTotal), Double.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"13"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), Double.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"14"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), Double.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"15"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), Double.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"16"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_paymentUnit), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"17"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_employee_text), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"18"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_resource_text), BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length())));
				}else if (bf.startsWith(lt+"19"+gt)){
					// Counts are parsed as Integer; text such as "2.0" would throw and drop the
					// record.
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_adults_cnt), Integer.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"20"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_children_cnt), Integer.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"21"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_loc_lat), Double.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"22"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_loc_lon), Double.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}else if (bf.startsWith(lt+"23"+gt)){
					cv.put(act.getResources().getString(R.string.tc_hist_rsv_id), Long.valueOf(BackupHelper.decodeBase64(bf.substring(bf.indexOf(">")+1, bf.length()))));
				}
			}
		}catch(Exception e){
			// A parse or decode failure in any field discards the whole entry, and nothing is
			// inserted.
			cv=null;
		}
		
		if(cv!= null){
			HistoryTable.insertEntry( cv, act, dbHelper);
		}
		
	}
	
	/**
	 * Lists history rows whose reservation start or due time falls strictly between dateFrom and
	 * dateTo, as HistoryItem objects. For each row, the reservation start is used when it is not
	 * -1; otherwise the due time is used, and the item is flagged as not a reservation. Returns an
	 * empty list, never null, when nothing matches.
	 */
	public static ArrayList<HistoryItem> getItemsBetween( Context context, DatabaseHelper dbHelper, long dateFrom, long dateTo){		
		ArrayList<HistoryItem> list = new ArrayList<HistoryItem>();
		String tbl =  context.getString(R.string.db_tbl_history);
		String[] columns = { BaseColumns._ID, context.getString(R.string.tc_hist_complete_ts), context.getString(R.string.tc_hist_rsv_id), 
								context.getString(R.string.tc_hist_td_due_ts), context.getString(R.string.tc_hist_rsv_from_ts), context.getString(R.string.tc_hist_closing_comment)};
		
		// Both comparisons are strict, so a timestamp exactly equal to dateFrom or dateTo is not
		// selected.
		String selection = "  ("+context.getString(R.string.tc_hist_rsv_from_ts)+" > ?  AND "+context.getString(R.string.tc_hist_rsv_from_ts)+" < ?  ) | ( "+context.getString(R.string.tc_hist_td_due_ts)+" > ?  AND "+context.getString(R.string.tc_hist_td_due_ts)+" < ?  )";
	    String[] selectionArgs = { ""+dateFrom, ""+dateTo, ""+dateFrom, ""+dateTo };
	    // Rows are ordered by the sum of the two timestamps, descending. A row with start -1 and
	    // due 1000 therefore sorts as 999, and an unset value shifts the key by only 1.
	    String sortOrder = context.getString(R.string.tc_hist_rsv_from_ts)+" + "+context.getString(R.string.tc_hist_td_due_ts)+" DESC";
	    int cnt=0;
	    long ts = -1;
	    boolean isRsv = true;
	    
	    Cursor c = dbHelper.getWritableDatabase().query( tbl, columns, selection, selectionArgs, null, null, sortOrder, null);
		if(c!=null && c.moveToFirst()){
			do{
				Long idNo = new Long( c.getLong(c.getColumnIndex(context.getString(R.string.tc_id))));
				// The value -1 marks a row without a reservation start, and the due timestamp is
				// used in its place.
				if(c.getLong(c.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts)))!=-1){
					ts = c.getLong(c.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts)));
					isRsv = true;
				}else{
					ts = c.getLong(c.getColumnIndex(context.getString(R.string.tc_hist_td_due_ts)));
					isRsv = false;
				}
				list.add(cnt++, new HistoryItem(idNo, ts, isRsv));
			}while(c.moveToNext());
		}	
		// verify an close
		if(c!=null){
			c.close();
			c = null;
		}
		return list;
	}
	
	/**
	 * Returns all 24 exported fields of the history row with the given id, each converted to its
	 * column type, or null when no row matches. The method is synchronized like the other writers,
	 * so it never runs while one of them is changing the table.
	 */
	public static synchronized ContentValues getValuesById(long id, Context context, DatabaseHelper dbHelper ) {
		ContentValues cv = new ContentValues();
		String tbl = context.getResources().getString(R.string.db_tbl_history);
		String[] columns = { "*" };
		String whereClause = context.getResources().getString(R.string.tc_id)+" = ?";
		String[] whereArgs = { ""+id };
		Cursor c = dbHelper.getWritableDatabase().query( tbl, columns, whereClause, whereArgs, null, null, null, null);
		// Cursor getters return typed values that are boxed before being put, so each key keeps
		// the same Java type that importEntry writes.
		if(c!=null && c.moveToFirst()){
			cv.put(context.getResources().getString(R.string.tc_hist_complete_ts), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_complete_ts)))));
			cv.put(context.getResources().getString(R.string.tc_hist_title), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_title))));
			cv.put(context.getResources().getString(R.string.tc_hist_td_due_ts), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_td_due_ts)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_to_ts)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_dur), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_dur))));
			cv.put(context.getResources().getString(R.string.tc_hist_desc), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_desc))));
			cv.put(context.getResources().getString(R.string.tc_hist_progress), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_progress))));
			cv.put(context.getResources().getString(R.string.tc_hist_closing_comment), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_closing_comment))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_services_text))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), Integer.valueOf(c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), Integer.valueOf(c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_children_cnt)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lat)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lon)))));
			cv.put(context.getResources().getString(R.string.tc_hist_rsv_id), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_id)))));
		}else{
			// Null here tells exportAll and other callers that the id no longer exists.
			cv=null;
		}
		// verify and close
		if(c!=null){
			c.close();
			c = null;
		}
		return cv;
	}
	
	/**
	 * Returns full history rows dated after a cut-off, newest first by the summed-timestamp order,
	 * each wrapped as a PersonRecord. The cut-off is 23:59 today, moved back by a number of days
	 * chosen by startDaysBack. timeFilter 1 keeps only rows that have a reservation start, 2 keeps
	 * only rows without one, and any other value keeps all rows.
	 */
	public static synchronized ArrayList<PersonRecord> getEntriesForPeriod( Context context, DatabaseHelper dbHelper, int startDaysBack, int timeFilter){
		ArrayList<PersonRecord> valueSets = new ArrayList<PersonRecord>();
		
		String tbl = context.getResources().getString(R.string.db_tbl_history);
		String[] columns = { "*" };
		String selection = "("+context.getResources().getString(R.string.tc_hist_rsv_from_ts)+" > ? ) |  ( "+context.getResources().getString(R.string.tc_hist_td_due_ts)+" > ? )";
		// create start timestamp
		Calendar startCal = Calendar.getInstance();
		// Seconds are set to 0 but milliseconds keep the current value, so the cut-off lies within
		// the first second of 23:59.
		startCal.set( Calendar.SECOND, 0);
		startCal.set( Calendar.HOUR_OF_DAY, 23);
		startCal.set( Calendar.MINUTE, 59);
		// Codes 1 to 4 move back 1, 3, 7 and 31 days. For code 3, the cut-off is 23:59 seven days
		// before today, and Calendar.add rolls over month and year boundaries.
		switch(startDaysBack){
			case 1:
				startCal.add( Calendar.DAY_OF_YEAR, -1);
				break;
			case 2:
				startCal.add( Calendar.DAY_OF_YEAR, -3);
				break;
			case 3:
				startCal.add( Calendar.DAY_OF_YEAR, -7);
				break;
			case 4:
				startCal.add( Calendar.DAY_OF_YEAR, -31);
				break;
			case 5:
				// Month index 1 is February, so code 5 sets the cut-off to 23:59 on February 1,
				// 1970, which admits essentially every positive timestamp.
				startCal.set( Calendar.YEAR, 1970);
				startCal.set( Calendar.MONTH, 1); // - to february
				startCal.set( Calendar.DAY_OF_MONTH, 1); // - to first day
				break;
			// With an unknown code, the cut-off stays at 23:59 today, so only rows dated later
			// than tonight are returned.
			default:
				// don't move back if we do not know
				break;
		}
	    // The same cut-off is bound to both placeholders, one for the reservation start and one
	    // for the due time.
	    String[] selectionArgs = { ""+startCal.getTimeInMillis(), ""+startCal.getTimeInMillis()};
	    String sortOrder = context.getResources().getString(R.string.tc_hist_rsv_from_ts)+" + "+context.getResources().getString(R.string.tc_hist_td_due_ts)+" DESC";
	    int cnt=0;
		Cursor c = dbHelper.getWritableDatabase().query( tbl, columns, selection, selectionArgs, null, null, sortOrder, null);
		if(c!=null && c.moveToFirst()){
			do{
				// The reservation start decides the timeFilter test; with filter 1 a -1 row fails
				// the first clause, and with filter 2 a row with a real start fails the second.
				long rsvTs=c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts)));
				// filter 1 keeps entries with a reservation start, filter 2 keeps those without one
				if((timeFilter != 1 || rsvTs != -1)&&(timeFilter != 2 || rsvTs == -1)){
					Long idNo = new Long( c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_id))));
					ContentValues cv = new ContentValues();
					cv.put(context.getResources().getString(R.string.tc_hist_complete_ts), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_complete_ts)))));
					cv.put(context.getResources().getString(R.string.tc_hist_title), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_title))));
					cv.put(context.getResources().getString(R.string.tc_hist_td_due_ts), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_td_due_ts)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_to_ts)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_dur), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_dur))));
					cv.put(context.getResources().getString(R.string.tc_hist_desc), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_desc))));
					cv.put(context.getResources().getString(R.string.tc_hist_progress), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_progress))));
					cv.put(context.getResources().getString(R.string.tc_hist_closing_comment), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_closing_comment))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_services_text))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), Integer.valueOf(c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), Integer.valueOf(c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_children_cnt)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lat)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), Double.valueOf(c.getDouble(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lon)))));
					cv.put(context.getResources().getString(R.string.tc_hist_rsv_id), Long.valueOf(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_id)))));
					valueSets.add(cnt++, new PersonRecord(idNo, cv));
				}
			}while(c.moveToNext());
		}
		// verify and close
		if(c!=null){
			c.close();
			c = null;
		}
		return valueSets;
	}
	
	/**
	 * Inserts into the wide history table; insertOrThrow raises SQLException on failure, so a
	 * successful call always returns the new row id.
	 */
	public static synchronized long insertEntry( ContentValues cv, Context context, DatabaseHelper dbHelper) {
		String tbl = context.getResources().getString(R.string.db_tbl_history);
		long newEntryId = dbHelper.getWritableDatabase().insertOrThrow(tbl,null,cv);	
		return newEntryId;
	}
	
	/**
	 * Updates the row whose _id equals id with the given values, leaving other columns unchanged.
	 * Returns true whether or not a row matched.
	 */
	public static synchronized boolean updateEntry( long id, ContentValues cv, Activity act, DatabaseHelper dbHelper ) {
		String tbl = act.getResources().getString(R.string.db_tbl_history);
	    String whereClause = "_id = ?";
	    String[] whereArgs = { ""+id};
		dbHelper.getWritableDatabase().update( tbl, cv, whereClause, whereArgs);
		return true;
	}
}

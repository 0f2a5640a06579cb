package app.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class HistoryTable {

    /**
     * Serializes each history row into a delimited record string with base64 fields tagged 0, 1
     * and 2. Returns null, not an empty list, when the table is empty.
     */
    public static ArrayList<String> getHistoryList( Context context, DatabaseHelper dbHelper ){
        ArrayList<String> list = new ArrayList<String>();
        String tbl = context.getString(R.string.tbl_history_cu_rsv);
        String val = context.getString(R.string.a45f);
        String[] tColumns = { context.getString(R.string.tc_id) };

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query( tbl, tColumns, null, null, null, null, null, null );

        String ltr = context.getString( R.string.lt );
        String ngtr = context.getString( R.string.nlt );
        String gtr = context.getString( R.string.gt );
        String gts = context.getString( R.string.dr );
        String ndrr = context.getString( R.string.ndr );
        // The header prefix is used only for the first record; str is cleared after it, so later
        // records start bare.
        String str = context.getString( R.string.ltt ) + val + context.getString( R.string.nltt );

        if( cursor != null && cursor.moveToFirst() ) {
            int p = 0;
            do {
                String s = str;
                Long id = new Long( cursor.getLong( cursor.getColumnIndex( context.getString(R.string.tc_id) )));
                s += gts + id + gtr;
                // Each row is queried again by id to read its full values, one query per row.
                ContentValues historyValues = getHistoryValues( id, context, dbHelper );
                PersonRecord history = new PersonRecord( id, historyValues );

                // The field order 0, 1, 2 must match the tags saveHistoryEntries parses when
                // restoring.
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
                str = "";
            }while( cursor.moveToNext() );
        }else{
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
        String tbl = context.getString(R.string.tbl_history_cu_rsv);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insertOrThrow( tbl, null, history );
        return id;
    }

    /**
     * Rebuilds a row from tagged record parts and inserts it under the given id; any parse failure
     * skips the insert.
     */
    public static void saveHistoryEntries(Context context, DatabaseHelper dbHelper, long id, String[] xmlRecord ){
        ContentValues v = new ContentValues();
        String ltr = context.getString( R.string.lt );
        String gtr = context.getString( R.string.gt );
        try {
            v.put( context.getString(R.string.tc_id), id );
            String str;
            Long l;
            for( String s : xmlRecord ){
                if( s.startsWith(ltr + "0" + gtr) ) {
                    str = context.getString(R.string.tc_hcur_hist_id);
                    // The value is taken after the first '>', which assumes the tag closes with
                    // '>' and contains none before it.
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
            v = null;
        }
        if( v != null ) insertHistory(v, context, dbHelper );
    }

    /**
     * Returns true only if exactly one row was deleted, so clearing several rows reports false.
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
        String tbl = context.getString(R.string.tbl_history_cu_rsv);

        String whereStmt = (context.getString(R.string.tc_hcur_hist_id )) + " = ?" ;
        String[] whereFields = {"" + id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete( tbl, whereStmt, whereFields );
    }
}

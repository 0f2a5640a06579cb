/*
 * Stores photo records tied to a customer id and converts them to and from backup text. Reads go
 * through getCuPhotoValues, which loads one row's customer id, file name, title and description.
 * getCuPhotos and getCuPhotoStrings list row ids and call it once per row. getCuPhotoStrings
 * writes each record as tagged, base64-encoded fields, and importCuPhotos parses such items back
 * into a row that keeps the backed-up _id. Deletions remove stored photo files through
 * PhotoAttachments before removing rows.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class CuPhotoStore {
    /**
     * Row-id column name used by the lookups and updates here, except deletePhotoById, which
     * writes "_id" directly. It is a non-final static, so assigning it changes every query that
     * uses it.
     */
    static String idColumn = "_id";

    public static boolean deleteAllCuPhotos(Activity a, DatabaseHelper dbHelper) {
        String tblName = a.getResources().getString(R.string.db_tbl_cuphoto);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tblName,null,null) == 1;
    }

    /**
     * Removes every photo row of customer cuId. The files are removed first, while that customer's
     * rows are still in the table.
     */
    public static void deleteCuPhoto(long cuId, Activity a, DatabaseHelper dbHelper) {
        // delete photo-related files from app private storage
        PhotoAttachments.deletePhotoFiles(cuId, a, dbHelper);

        // delete from database
        String tblName  = a.getResources().getString(R.string.db_tbl_cuphoto);
        String where    = a.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] args={String.valueOf(cuId)};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tblName,where, args);
    }

    /**
     * Removes one photo by row id, the file first and then the row. It returns true whatever the
     * number of rows deleted.
     */
    public static boolean deletePhotoById(long id, Activity a, DatabaseHelper myhelper) {
        String table = a.getResources().getString(R.string.db_tbl_cuphoto);
        String where = "_id = ?";

        String[] args = new String[] {String.valueOf(id)};

        // delete photo file from app private storage
        PhotoAttachments.deletePhotoFile(id, a, myhelper);

        // delete photo from db
        SQLiteDatabase db = myhelper.getWritableDatabase();
        db.delete(table,where, args);

        return true;
    }

    /**
     * Builds one backup string per photo row. It returns null, not an empty list, when the table
     * has no rows. The header made of the ltt and nltt strings around a16f appears only before the
     * first record, because line is reset to empty after each record is added.
     */
    public static ArrayList<String> getCuPhotoStrings(Context context, DatabaseHelper myHelper) {
        ArrayList<String> returnRecords = new ArrayList<String>();
        String table = context.getResources().getString(R.string.db_tbl_cuphoto);
        String one = context.getResources().getString(R.string.a16f);
        String[] columns = {idColumn};
        SQLiteDatabase db = myHelper.getReadableDatabase();
        Cursor c;
        c = db.query(table,columns,null, null,
                null,null,null,null);
        int idx = 0;

        String originalItemOpen = context.getResources().getString(R.string.lt);
        String originalItemClose = context.getResources().getString(R.string.nlt);
        String cs  = context.getResources().getString(R.string.gt);
        String oo = context.getResources().getString(R.string.dr);
        String oc = context.getResources().getString(R.string.ndr);
        String line = context.getResources().getString(R.string.ltt) + one + context.getResources().getString(R.string.nltt);

        if (c != null && c.moveToFirst()) {
            do {
                Long Id = new Long(c.getLong(c.getColumnIndex(idColumn)));
                // Each record opens with dr, the row id and gt, and closes with ndr.
                line += oo + Id + cs;
                // get original items
                ContentValues tmp = getCuPhotoValues(Id, context, myHelper);
                PersonRecord rec = new PersonRecord(Id, tmp);

                // Each field is written as lt + index + gt, the base64 of its text, then nlt +
                // index + gt. The order is 0 customer id, 1 file name, 2 title, 3 description, and
                // importCuPhotos reads the same indexes back. The "" + concatenation turns a null
                // value into the text null before encoding.
                line +=  originalItemOpen + "0" + cs + BackupManager.base64Encode(""+rec.getValues().getAsLong(context.getResources().getString(R.string.tc_cuphoto_cuId))) + originalItemClose + "0" + cs;
                line +=  originalItemOpen + "1" + cs + BackupManager.base64Encode(""+rec.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_fname))) + originalItemClose + "1" + cs;
                line +=  originalItemOpen + "2" + cs + BackupManager.base64Encode(""+rec.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_title))) + originalItemClose + "2" + cs;
                line +=  originalItemOpen + "3" + cs + BackupManager.base64Encode(""+rec.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_descr))) + originalItemClose + "3" + cs;

                line +=  oc;
                returnRecords.add(idx++,line);

                line = "";
            } while (c.moveToNext());
        }
        else {
            returnRecords = null;
        }
        if (c != null)
            c.close();

        return returnRecords;
    }


    /**
     * Loads the four photo fields of one row into a ContentValues keyed by column name. It returns
     * null when no row has that id.
     */
    @SuppressLint("Range")
    public static ContentValues getCuPhotoValues (long cuPhotoId, Context context, DatabaseHelper myHelper) {
        ContentValues cv = new ContentValues();
        String table = context.getResources().getString(R.string.db_tbl_cuphoto);

        String[] columns = new String[]{"*"};
        String where = idColumn + " = ?";
        String[] whereArgs = new String[]{String.valueOf(cuPhotoId)};

        SQLiteDatabase db = myHelper.getReadableDatabase();
        Cursor c;
        c = db.query(table,columns,where, whereArgs,
                null,null,null,null);
        if (c != null && c.moveToFirst()) {
            cv.put(context.getResources().getString(R.string.tc_cuphoto_cuId),  c.getLong(c.getColumnIndex( context.getResources().getString(R.string.tc_cuphoto_cuId))));
            cv.put(context.getResources().getString(R.string.tc_cuphoto_fname), c.getString(c.getColumnIndex( context.getResources().getString(R.string.tc_cuphoto_fname))));
            cv.put(context.getResources().getString(R.string.tc_cuphoto_title), c.getString(c.getColumnIndex( context.getResources().getString(R.string.tc_cuphoto_title))));
            cv.put(context.getResources().getString(R.string.tc_cuphoto_descr), c.getString(c.getColumnIndex( context.getResources().getString(R.string.tc_cuphoto_descr))));
        }
        else
            cv = null;

        if (c != null)
            c.close();

        return cv;
    }


    /**
     * Lists the photos of one customer as PersonRecord objects, or of all customers when cuId is
     * -9999. It returns null rather than an empty list when nothing matches. Each match costs a
     * second query through getCuPhotoValues for its full fields.
     */
    @SuppressLint("Range")
    public static ArrayList<PersonRecord> getCuPhotos (long cuId, Activity a, DatabaseHelper myHelper) {
        ArrayList<PersonRecord> photos = new ArrayList<PersonRecord>();

        String table = a.getResources().getString(R.string.db_tbl_cuphoto);

        String[] columns = new String[] {idColumn, a.getResources().getString(R.string.tc_cuphoto_cuId)};
        String where =  a.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] whereArgs = new String[]{String.valueOf(cuId)};

        if (cuId == -9999) { // don't filter
            where = null;
            whereArgs = null;
        }

        SQLiteDatabase db = myHelper.getReadableDatabase();
        Cursor c;
        c = db.query(table,columns,where, whereArgs,
                null,null,null,null);

        int idx = 0;
        if (c != null && c.moveToFirst()) {
            do {
                Long Id = new Long(c.getLong(c.getColumnIndex(idColumn)));
                ContentValues cv = getCuPhotoValues (Id, a, myHelper);
                PersonRecord rec = new PersonRecord(Id, cv);
                photos.add(idx++, rec);
            } while (c.moveToNext());
        }
        else
            photos = null;

        if (c != null)
            c.close();

        return photos;
    }



    /**
     * Inserts one row and returns its new id. insertOrThrow throws an SQLException on a constraint
     * failure, such as a duplicate _id, instead of returning -1.
     */
    public static long insertCuPhoto (ContentValues cv, Activity a, DatabaseHelper myhelper){
        SQLiteDatabase db;

        String table = a.getResources().getString(R.string.db_tbl_cuphoto);

        db = myhelper.getWritableDatabase();
        long id = db.insertOrThrow(table, null, cv);

        return id;
    }


    /**
     * Rebuilds one photo row from backup items and inserts it with the given id as its _id. An
     * item is recognised by its lt + index + gt prefix, and its value is the text after the first
     * '>' character, base64-decoded. Items with other prefixes are ignored.
     */
    public static void importCuPhotos(Activity a, DatabaseHelper myHelper,  long id, String[] items, boolean bOverride ) {
        ContentValues cv = new ContentValues();
        String oo = a.getResources().getString(R.string.lt);
        String cs  = a.getResources().getString(R.string.gt);

        try {
            cv.put(idColumn, id);

            String s;
            for (String item : items) {
                if (item.startsWith(oo + "0" + cs)) {      // 0 - cuId
                    s = item.substring (item.indexOf(">")+1, item.length());
                    cv.put(a.getResources().getString(R.string.tc_cuphoto_cuId),  new Long(BackupManager.base64Decode(s)));
                }
                else if (item.startsWith(oo + "1" + cs)) {  // 1 - fname
                    s = item.substring (item.indexOf(">")+1, item.length());
                    cv.put(a.getResources().getString(R.string.tc_cuphoto_fname), BackupManager.base64Decode(s));
                }
                else if (item.startsWith(oo + "2" + cs)) {  // 2 - title
                    s = item.substring (item.indexOf(">")+1, item.length());
                    cv.put(a.getResources().getString(R.string.tc_cuphoto_title), BackupManager.base64Decode(s));
                }
                else if (item.startsWith(oo + "3" + cs)) {  // 3 - descr
                    s = item.substring (item.indexOf(">")+1, item.length());
                    cv.put(a.getResources().getString(R.string.tc_cuphoto_descr), BackupManager.base64Decode(s));
                }
            }
        }
        catch (Exception e) {
            // Any exception while parsing, such as a customer id that is not a number, drops the
            // whole record. The insert is outside the try, so its failure reaches the caller.
            cv = null;
        }

        if (cv != null) {
            insertCuPhoto(cv, a, myHelper);
        }
    }




    /**
     * Writes the columns present in cv to the row with that id; columns absent from cv keep their
     * values. It returns true whatever the number of rows changed.
     */
    public static boolean updateCuPhoto (long id, ContentValues cv, Activity a, DatabaseHelper myhelper){

        SQLiteDatabase db;

        String table = a.getResources().getString(R.string.db_tbl_cuphoto);
        String where = idColumn + " = ?";
        String[] whereArgs = new String[]{String.valueOf(id)};

        db = myhelper.getWritableDatabase();
        db.update(table, cv, where, whereArgs);

        return true;
    }




    /**
     * Sets the customer id to id on every photo row whose customer id is -1, leaving rows linked
     * to other customers untouched. Example: with id 42, every row holding -1 gets 42.
     */
    public static void unlinkCuPhotoCuId(long id, Activity a, DatabaseHelper dbHelper) {
        String tblName  = a.getResources().getString(R.string.db_tbl_cuphoto);
        String where    = a.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] args=new String[]{"-1"};

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues srcCv = new ContentValues();
        srcCv.clear();
        srcCv.put(a.getResources().getString(R.string.tc_cuphoto_cuId), id);

        db.update(tblName,
            srcCv, where, args);
    }
}

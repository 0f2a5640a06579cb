/*
 * Reads and writes rows of the timeline table, each tied to a parent id and carrying a timestamp,
 * title and note. It also converts rows to and from a tagged, base64-encoded text form.
 * serializeAll walks every row id, loads each row through readValues and emits one string per row.
 * updateFromStrings takes the fields of one such string and inserts the row again under a given
 * id. query2 lists one parent's rows; the remaining methods wrap SQLiteDatabase delete, insert and
 * update.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class TimelineDao {

    /**
     * Removes every row but returns true only when exactly one row was deleted, so an empty table
     * or several rows both yield false.
     */
    public static boolean deleteAll(Activity ac, DatabaseHelper dbHelper){
        String sTN = ac.getResources().getString(R.string.tbl_timeline);
        int numRowsDeleted = dbHelper.getWritableDatabase().delete(sTN, null, null);
        return (numRowsDeleted == 1);
    }
    /**
     * Returns true whatever the delete count, including when no row has this id.
     */
    public static boolean deleteById(long id, Activity ac, DatabaseHelper dbHelper){
        String sTN = ac.getResources().getString(R.string.tbl_timeline);
        String whereClause = "_id = ?";
        String[] whereArg = {""+id};
        int numRowsDeleted = dbHelper.getWritableDatabase().delete(sTN, whereClause, whereArg);
        return true;
    }

    /**
     * Each string holds the header prefix (first row only), the record open token, the id and a
     * tag end. Then come fields 0 to 3 (parent id, timestamp, title, note), each base64 text
     * wrapped in numbered open and close tags, and finally the record end token. Returns null, not
     * an empty list, when the table has no rows.
     */
    public static ArrayList<String> serializeAll(Context ctx, DatabaseHelper dbHelper){
        ArrayList<String> s = new ArrayList<>();
        String sTN = ctx.getResources().getString(R.string.tbl_timeline);
        String sAlt42 = ctx.getResources().getString(R.string.a42f);
        String[] colId = {ctx.getResources().getString(R.string.tc_id)};
        // Only ids are fetched here; each row's columns come from a second query in readValues.
        Cursor cursor = dbHelper.getWritableDatabase().query(sTN, colId, null, null, null, null, null, null);
        String sTagO = ctx.getResources().getString(R.string.lt);
        String sTagC= ctx.getResources().getString(R.string.nlt);
        String sTagE = ctx.getResources().getString(R.string.gt);
        String sTokB = ctx.getResources().getString(R.string.dr);
        String sTokE = ctx.getResources().getString(R.string.ndr);
        String sTokAB = ctx.getResources().getString(R.string.ltt) + sAlt42 + ctx.getResources().getString(R.string.nltt);

        if(cursor != null && cursor.moveToFirst()){
            int i = 0;
            while(true){
                Long l = new Long(cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                String sTokenBegin = sTokAB + sTokB + l + sTagE;
                ContentValues values = readValues(l, ctx, dbHelper);
                PersonRecord oRec = new PersonRecord(l, values);
                // Values are turned into strings with "" + before encoding, so a null held in the
                // ContentValues is encoded as the text null.
                String sRec = sTokenBegin +
                        sTagO + "0" + sTagE + BackupManager.base64Encode("" + oRec.getValues().getAsLong(ctx.getResources().getString(R.string.tc_tmln_parent_id)))+ sTagC + "0" + sTagE +
                        sTagO + "1" + sTagE + BackupManager.base64Encode("" + oRec.getValues().getAsLong(ctx.getResources().getString(R.string.tc_tmln_ts)))+ sTagC + "1" + sTagE +
                        sTagO + "2" + sTagE + BackupManager.base64Encode("" + oRec.getValues().getAsString(ctx.getResources().getString(R.string.tc_tmln_title)))+ sTagC + "2" + sTagE +
                        sTagO + "3" + sTagE + BackupManager.base64Encode("" + oRec.getValues().getAsString(ctx.getResources().getString(R.string.tc_tmln_note)))+ sTagC + "3" + sTagE +
                        sTokE;
                // i always equals the list size, so this appends.
                s.add(i++, sRec);
                if(!cursor.moveToNext())
                    break;
                // the header prefix is written before the first record only
                sTokAB = "";
            }
        }
        else{
            s = null;
        }
        if(cursor != null)
            cursor.close();
        return s;
    }
    /**
     * Loads parent id, timestamp, title and note of one row, without its id. Returns null when no
     * row has that id.
     */
    public static ContentValues readValues(long lId, Context ctx, DatabaseHelper dbHelper){
        ContentValues values = new ContentValues();
        String sTN = ctx.getResources().getString(R.string.tbl_timeline);
        String[] colsStar = {"*"};
        String whereClause = ctx.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereArg = {""+lId};
        Cursor cursor = dbHelper.getWritableDatabase().query(sTN, colsStar, whereClause, whereArg, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            values.put(ctx.getResources().getString(R.string.tc_tmln_parent_id), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_tmln_parent_id))));
            values.put(ctx.getResources().getString(R.string.tc_tmln_ts), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_tmln_ts))));
            values.put(ctx.getResources().getString(R.string.tc_tmln_title), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_tmln_title))));
            values.put(ctx.getResources().getString(R.string.tc_tmln_note), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_tmln_note))));
        }
        else {
            values = null;
        }

        if(cursor != null)
            cursor.close();
        return values;
    }

    /**
     * Rows come sorted by ascending timestamp and carry timestamp, title and note, but not the
     * parent id. The window applies only when both bounds are positive, and both are exclusive:
     * with 100 and 200, timestamps 101 to 199 match but 100 does not. If either bound is 0 or
     * less, all of the parent's rows qualify. Returns an empty list, never null, when nothing
     * matches.
     */
    public static ArrayList<PersonRecord> query2(Activity ac, DatabaseHelper dbHelper, long lParentId, long lMinTS, long lMaxTS, String sFilter){
        ArrayList<PersonRecord> recs = new ArrayList<PersonRecord>();
        String sTN = ac.getResources().getString(R.string.tbl_timeline);
        String[] colsStar = {"*"};
        String whereClause;
        String[] whereArg;

        if((lMinTS > 0) && (lMaxTS > 0)){
            whereClause = ac.getString(R.string.tc_tmln_parent_id) + " = ?" + " AND " + ac.getString(R.string.tc_tmln_ts) + " > ?" + " AND " + ac.getString(R.string.tc_tmln_ts) + " < ?";
            whereArg = new String[]{"" + lParentId, "" + lMinTS, "" + lMaxTS};
        }
        else {
            whereClause = ac.getString(R.string.tc_tmln_parent_id) + " = ?";
            whereArg = new String[]{"" + lParentId};
        }

        // The filter matches as a substring of title or note. It is wrapped in % but not escaped,
        // so a % or _ from the caller acts as a wildcard unless prefixed with a backslash, the
        // declared escape character.
        if(sFilter != null && !sFilter.isEmpty()){
            whereClause += " AND ( " + ac.getString(R.string.tc_tmln_title) + " LIKE ? ESCAPE '\\'"
                + "  OR " + ac.getString(R.string.tc_tmln_note) + " LIKE ? ESCAPE '\\' )";
            String sPattern = "%" + sFilter + "%";
            // The pattern arguments are appended last so their order matches the placeholders:
            // parent id, then the optional bounds, then the title and note patterns.
            String[] filterArgs = new String[whereArg.length + 2];
            System.arraycopy(whereArg, 0, filterArgs, 0, whereArg.length);
            filterArgs[whereArg.length] = sPattern;
            filterArgs[whereArg.length + 1] = sPattern;
            whereArg = filterArgs;
        }
        String sOrderBy = ac.getResources().getString(R.string.tc_tmln_ts) + " ASC";
        int i = 0;
        Cursor cursor = dbHelper.getWritableDatabase().query(sTN, colsStar, whereClause, whereArg, null, null, sOrderBy, null);
        if(cursor != null && cursor.moveToFirst()){
            do {
                Long l = new Long(cursor.getLong(cursor.getColumnIndex(ac.getResources().getString(R.string.tc_id))));
                ContentValues values = new ContentValues();
                values.put(ac.getResources().getString(R.string.tc_tmln_ts), cursor.getLong(cursor.getColumnIndex(ac.getResources().getString(R.string.tc_tmln_ts))));
                values.put(ac.getResources().getString(R.string.tc_tmln_title), cursor.getString(cursor.getColumnIndex(ac.getResources().getString(R.string.tc_tmln_title))));
                values.put(ac.getResources().getString(R.string.tc_tmln_note), cursor.getString(cursor.getColumnIndex(ac.getResources().getString(R.string.tc_tmln_note))));
                PersonRecord oRec = new PersonRecord(l, values);
                recs.add(i++, oRec);
            } while (cursor.moveToNext());
        }
        if(cursor != null)
            cursor.close();
        return recs;
    }
    /**
     * insertOrThrow raises SQLException on a failed insert instead of returning -1.
     */
    public static long insert(ContentValues values, Activity ac, DatabaseHelper dbHelper){
        String sTN = ac.getResources().getString(R.string.tbl_timeline);
        long newRowId = dbHelper.getWritableDatabase().insertOrThrow(sTN, null, values);
        return newRowId;
    }

    /**
     * Despite its name, this inserts a new row with id lId, filling columns from fields tagged 0
     * to 3 as serializeAll writes them. Each value is decoded from the text after the first >
     * character. Fields with other tags are ignored, and absent ones are left to column defaults.
     * Any exception, such as a non-numeric parent id or timestamp or a conflict on an existing id,
     * is swallowed, so that row is silently not restored.
     */
    public static void updateFromStrings(Activity ac, DatabaseHelper dbHelper, long lId, String[] recFields){
        ContentValues newValues = new ContentValues();
        String lt = ac.getResources().getString(R.string.lt);
        String gt = ac.getResources().getString(R.string.gt);
        try{
            newValues.put(ac.getResources().getString(R.string.tc_id), lId);
            for (String s : recFields){
                if(s.startsWith(lt + "0" + gt))
                    newValues.put(ac.getResources().getString(R.string.tc_tmln_parent_id), new Long(BackupManager.base64Decode(s.substring(s.indexOf(">") + 1 , s.length()))));
                else if(s.startsWith(lt + "1" + gt))
                    newValues.put(ac.getResources().getString(R.string.tc_tmln_ts), new Long(BackupManager.base64Decode(s.substring(s.indexOf(">") + 1 , s.length()))));
                else if(s.startsWith(lt + "2" + gt))
                    newValues.put(ac.getResources().getString(R.string.tc_tmln_title), BackupManager.base64Decode(s.substring(s.indexOf(">") + 1 , s.length())));
                else if(s.startsWith(lt + "3" + gt))
                    newValues.put(ac.getResources().getString(R.string.tc_tmln_note), BackupManager.base64Decode(s.substring(s.indexOf(">") + 1 , s.length())));
            }
            TimelineDao.insert(newValues, ac, dbHelper);
        }
        catch (Exception e){}
    }

    /**
     * Returns true whatever the update count, so a missing id is not reported.
     */
    public static boolean updateById(long id, ContentValues values, Activity ac, DatabaseHelper dbHelper) {
        String table = ac.getResources().getString(R.string.tbl_timeline);
        String whereClause = "_id = ?";
        String[] whereArgs = {""+id};
        int count = dbHelper.getWritableDatabase().update(
                table,
                values,
                whereClause,
                whereArgs);
        return true;
    }
}

/*
 * Turns listed rows of the configuration table into tagged, Base64-encoded text entries for a
 * backup, and writes such entries back on restore. readConfigEntries reads every row, keeps those
 * whose parameter name is in a fixed list, and emits one string per kept row, with field 0 holding
 * the name and field 1 the value. importConfigEntries reads those same two fields from one
 * record's parts and passes them to saveConfigValues, which updates the existing row with that
 * name. Tag strings, table name and column names all come from string resources, so both
 * directions depend on the same resource values.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class ConfigTable {
    /**
     * Returns one string per kept row, in cursor order. An empty table, or one with no listed
     * parameter, yields an empty list, and then the table tag is never emitted.
     */
    public static ArrayList<String> readConfigEntries(Context context, DatabaseHelper dbH) {
        ArrayList<String> RetVal = new ArrayList<String>();

        String TBL = context.getResources().getString(R.string.db_tbl_config);
        String TAG_CFG = context.getResources().getString(R.string.a0f);
        // The "*" projection fetches every column, but only the name and value columns are read
        // below.
        String[] Columns = new String[]{"*"};

        SQLiteDatabase db = dbH.getWritableDatabase();
        Cursor cur = db.query(TBL, Columns, null, null, null, null, null, null);

        // XML tags
        String LT = context.getResources().getString(R.string.lt);
        String NLT = context.getResources().getString(R.string.nlt);
        String GT = context.getResources().getString(R.string.gt);

        String DR = context.getResources().getString(R.string.dr);
        String NDR = context.getResources().getString(R.string.ndr);

        // local vars; the table tag goes in front of the first stored record only
        String EntryXML = context.getResources().getString(R.string.ltt) + TAG_CFG
                + context.getResources().getString(R.string.nltt);
        int SubRecordNo;
        long RecordNo;
        // Only rows whose name equals one of these resource strings are backed up, and any other
        // configuration row is left out. A setting missing from this array is therefore not saved.
        String[] Params = {
                context.getResources().getString(R.string.app_cfg_param_time_slot_size),
                context.getResources().getString(R.string.app_cfg_param_show_from_hour),
                context.getResources().getString(R.string.app_cfg_param_show_to_hour),
                context.getResources().getString(R.string.app_cfg_param_sms_sign),
                context.getResources().getString(R.string.appCfg_msgSimpleTemplate),
                context.getResources().getString(R.string.appCfg_msgExtTemplate),
                context.getResources().getString(R.string.appCfg_msgRmdTemplate),
                context.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
                context.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
                context.getResources().getString(R.string.appCfg_autoSmsOnRsvCreated),
                context.getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled),
                context.getResources().getString(R.string.appCfg_defaultRsvDur),
                context.getResources().getString(R.string.appCfg_defaultRsvRmd),
                context.getResources().getString(R.string.appCfg_defaultRsvSmsRmd),
                context.getResources().getString(R.string.appCfg_paymentUnits),

                context.getResources().getString(R.string.appCfg_webCal_coName),
                context.getResources().getString(R.string.appCfg_webCal_coDescr),
                context.getResources().getString(R.string.appCfg_webCal_coTel),
                context.getResources().getString(R.string.appCfg_webCal_coEma),
                context.getResources().getString(R.string.appCfg_webCal_coLocLat),
                context.getResources().getString(R.string.appCfg_webCal_coLocLng),
                context.getResources().getString(R.string.appCfg_webCal_subDir),
                context.getResources().getString(R.string.appCfg_webCal_pass),
                context.getResources().getString(R.string.appCfg_webCal_orderNo),
                context.getResources().getString(R.string.appCfg_webCal_labelType),

                context.getResources().getString(R.string.app_cfg_param_calendar_layout_type),
                context.getResources().getString(R.string.app_cfg_param_view_days),
                context.getResources().getString(R.string.app_cfg_param_show_days),
                context.getResources().getString(R.string.app_cfg_param_keep_days),

                context.getResources().getString(R.string.app_cfg_param_use_as_label),
                context.getResources().getString(R.string.app_cfg_param_useGsm),
                context.getResources().getString(R.string.appCfg_alertPeriodMs),
        };
        if (cur != null) {
            if (cur.moveToFirst()) {
                RecordNo = 0;
                do {
                    // if record matches from a list
                    boolean ParamMatch = false;
                    // This is a linear search, and the name column index is looked up again on
                    // each comparison.
                    for (String Param : Params) {
                        if (cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_name))).equals(Param)) {
                            ParamMatch = true;
                            break;
                        }
                    }
                    // RecordNo counts only kept rows, so record numbers run without gaps. For
                    // example, rows that are listed, unlisted, then listed give records 0 and 1.
                    if (ParamMatch) {
                        // open record
                        EntryXML = EntryXML + DR + RecordNo + GT;
                        SubRecordNo = 0;
                        // field ParameterName
                        EntryXML = EntryXML + LT + SubRecordNo + GT + BackupHelper.encodeBase64("" + cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_name)))) + NLT + SubRecordNo + GT;
                        SubRecordNo++;
                        // field ParameterValue
                        EntryXML = EntryXML + LT + SubRecordNo + GT + BackupHelper.encodeBase64("" + cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)))) + NLT + SubRecordNo + GT;
                        // close record
                        EntryXML = EntryXML + NDR;

                        // RecordNo equals the list size at this point, so this add appends rather
                        // than inserts.
                        RetVal.add((int) RecordNo, EntryXML);

                        RecordNo++;
                        // Clearing the buffer after the first kept row is what confines the table
                        // tag to the first entry.
                        EntryXML = "";
                    }
                } while (cur.moveToNext());
            }
        }
        if (cur != null)
            cur.close();

        return RetVal;
    }

    /**
     * Updates, by parameter name, the existing row. The name column is also in cv and is written
     * back unchanged. If no row has that name, the update changes nothing and no row is inserted.
     * The result is true whatever the update does.
     */
    public static boolean saveConfigValues(ContentValues cv, Activity ctx, DatabaseHelper dbH) {
        String TBL = ctx.getResources().getString(R.string.db_tbl_config);
        String whereClause = ctx.getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        String[] whereArgs = new String[1];
        // A missing name makes getAsString return null, which the concatenation turns into the
        // text "null". The where clause then matches only a row with that literal name.
        whereArgs[0] = cv.getAsString(ctx.getResources().getString(R.string.tc_cfg_param_name)) + "";
        SQLiteDatabase db = dbH.getWritableDatabase();
        db.update(TBL, cv, whereClause, whereArgs);

        return true;
    }

    /**
     * Takes the field strings of one backed-up record. A field starting with the open tag plus 0
     * supplies the name, one with 1 supplies the value, and other parts are ignored. A later
     * duplicate overwrites the earlier entry in cv.
     */
    public static void importConfigEntries(Activity ctx, DatabaseHelper dbH, String[] records) {
        ContentValues cv = new ContentValues();

        // XML tags
        String LT = ctx.getResources().getString(R.string.lt);
        String GT = ctx.getResources().getString(R.string.gt);

        try {
            for (String record : records) {
                // The text decoded is everything from just after the first '>' character to the
                // end of the string.
                if (record.startsWith(LT + "0" + GT))
                    cv.put(ctx.getResources().getString(R.string.tc_cfg_param_name), BackupHelper.decodeBase64(record.substring(record.indexOf(">") + 1, record.length())));
                else if (record.startsWith(LT + "1" + GT))
                    cv.put(ctx.getResources().getString(R.string.tc_cfg_param_value), BackupHelper.decodeBase64(record.substring(record.indexOf(">") + 1, record.length())));
            }
        } catch (Exception e) {
            // Any exception, such as a failed decode, discards the whole record, so no partial
            // update is written.
            cv = null;
        }

        // cv is still non-null here when no field matched, so the call is made even for a record
        // with no recognized fields.
        if (cv != null)
            ConfigTable.saveConfigValues(cv, ctx, dbH);

    }


}

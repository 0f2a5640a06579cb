/*
 * Reads and writes rows of the to-do task table through a DatabaseHelper, looking up every table
 * and column name from string resources. Loading and single-row reads copy cursor columns into
 * ContentValues, which loading and export wrap in PersonRecord objects. Reminder building selects
 * open tasks with a reminder mode and turns each due time into a reminder row through
 * computeReminderMillis. Export writes each task as one string of indexed, Base64-encoded cells,
 * and importTodoTask parses that same cell layout back and inserts it under a row id the caller
 * supplies. Maintenance methods unlink all tasks, delete by id, or purge old finished tasks and
 * linked tasks whose link column is -1.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Suppresses the lint check on Cursor.getColumnIndex possibly returning -1. Every read here
 * assumes the resource-named column exists in the result set; a missing column makes the getter
 * fail at run time.
 */
@SuppressLint("Range")
public class TodoTaskStore {

    // Moves the due time back by the reminder offset, or to a fixed hour on the previous day
    private static long computeReminderMillis(Calendar cal, int mode) {
        // Mode -1 means no reminder, and 0 tells the caller there is nothing to schedule. Note
        // that cal is the caller's object and is changed in place.
        if (mode == -1) {
            return 0L;
        }
        // Truncating to a whole minute first means offset modes give clean times. For example, a
        // due time of 14:37:42 with mode 3 becomes 14:07:00.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        switch (mode) {
            case 1:
                cal.add(Calendar.MINUTE, -5);
                break;
            case 2:
                cal.add(Calendar.MINUTE, -15);
                break;
            case 3:
                cal.add(Calendar.MINUTE, -30);
                break;
            case 4:
                cal.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case 5:
                cal.add(Calendar.HOUR_OF_DAY, -2);
                break;
            case 6:
                cal.add(Calendar.HOUR_OF_DAY, -4);
                break;
            case 7:
                // Modes 7 to 10 ignore the due time of day: they move to the previous calendar day
                // and pin the clock at 8, 11, 16 or 19 o'clock. For example, a task due at 14:37
                // on day D with mode 7 is reminded at 08:00 on day D-1.
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case 8:
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case 9:
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 16);
                break;
            case 10:
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 19);
                break;
            // Mode 0 and any unlisted mode leave the due time unchanged, so the reminder fires at
            // the due minute itself.
            default:
                break;
        }

        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns every task row, oldest due time first, as PersonRecord objects keyed by row id. The
     * row id is not copied into the ContentValues. An empty table gives an empty list, not null.
     */
    public static ArrayList<PersonRecord> loadAllTodoTasks(Activity activity
            , DatabaseHelper databaseHelper) {
        ArrayList<PersonRecord> todoList     = new ArrayList<PersonRecord>();
        @NonNull final String   sTable       = activity.getResources().getString(R.string.db_tbl_todotask);
        @NonNull final String[] columns      = { "*" };
        @Nullable final String  whereClause  = null;
        @Nullable final String[] whereArgs   = null;
        @Nullable final String  groupBy      = null;
        @Nullable final String  having       = null;
        // Backtick quoting lets the resource column name be used even if it collides with an SQL
        // keyword. Ascending order here fixes the order of the returned list.
        @Nullable final String  orderBy      = "`" + activity.getResources().getString(R.string.tc_todotask_due_ts) + "` ASC";
        @Nullable final String  limit        = null;
        Cursor                  c            = databaseHelper.getWritableDatabase()
                .query(/*tables*/   sTable       , /*columns*/   columns
                        , /*where*/    whereClause  , /*args*/      whereArgs
                        , /*group by*/ groupBy       , /*having*/    having
                        , /*sort*/     orderBy       , /*limit*/     limit);

        if (c != null && c.moveToFirst()) {
            int index = 0;
            do {
                long             id   = c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id)));
                Long             Id   = new Long(id);
                ContentValues    cv   = new ContentValues();
                cv.put( activity.getResources().getString(R.string.tc_todotask_due_ts)
                        , c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_due_ts))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_reminder_mode)
                        , c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_reminder_mode))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_rsv_id)
                        , c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_rsv_id))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_subitem_id)
                        , c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_id))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_subitem_type)
                        , c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_type))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_done)
                        , c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_done_ts)
                        , c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done_ts))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_title)
                        , c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_title))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_desc)
                        , c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_desc))));
                cv.put( activity.getResources().getString(R.string.tc_todotask_progress)
                        , c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_progress))));
                cv.put( activity.getResources().getString(R.string.tc_create_ts)
                        , c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_create_ts))));
                // Each ContentValues holds exactly the eleven columns copied above, under the same
                // resource names that readTodoTaskValues and importTodoTask use.
                PersonRecord prec = new PersonRecord(Id, cv);

                todoList.add(index++, prec);

            } while (c.moveToNext());
        }

        // The cursor is closed only after the full iteration; an exception thrown by a getter
        // inside the loop would skip this close.
        if (c != null) c.close();

        return todoList;
    }

    /**
     * Builds unsaved reminder rows, one per open task whose computed reminder is still more than a
     * second in the future. The caller is left to store or schedule them. The list follows
     * due-time order, not reminder order, so a mode-7 reminder can appear after a mode-1 reminder
     * that fires later.
     */
    public static ArrayList<ContentValues> buildTodoReminders(Context context
            , DatabaseHelper databaseHelper) {
        ArrayList<ContentValues> reminders = new ArrayList<ContentValues> ();
        @NonNull final String sTable      = context.getResources().getString(R.string.db_tbl_todotask);
        @NonNull final String[] columns   = { context.getResources().getString(R.string.tc_id)
                                            , context.getResources().getString(R.string.tc_todotask_due_ts)
                                            , context.getResources().getString(R.string.tc_todotask_done_ts)
                                            , context.getResources().getString(R.string.tc_todotask_reminder_mode) };
        // A done timestamp of -1 marks an open task. Reminder mode -1 is excluded, and due time is
        // converted from milliseconds to local datetime so that tasks due any time today still
        // qualify. Tasks due on earlier days are dropped in SQL before any Java work.
        @Nullable final String  whereClause  = context.getResources()
                                                        .getString(R.string.tc_todotask_done_ts) + " == ? "
                                                + " AND ( " + context.getResources()
                                                                    .getString(R.string.tc_todotask_reminder_mode)
                                                + " <> ?  ) "
                                                /*never remind about tasks in the past */
                                                + "AND (   DATETIME(" + context.getResources()
                                                                        .getString(R.string.tc_todotask_due_ts)
                                                                + "/1000,'unixepoch','localtime') "
                                                + " >= DATETIME('now', 'localtime', 'start of day') )";
        // Both placeholders bind to -1: the first for the done timestamp, the second for the
        // reminder mode.
        @Nullable final String[] whereArgs   = {"-1", "-1" };
        @Nullable final String  groupBy      = null;
        @Nullable final String  having       = null;
        @Nullable final String  orderBy      = context.getResources()
                                                    .getString(R.string.tc_todotask_due_ts);
        @Nullable final String  limit        = null;

        Cursor                  c            = databaseHelper.getWritableDatabase()
                .query(/*tables*/   sTable       , /*columns*/   columns
                        , /*where*/    whereClause  , /*args*/      whereArgs
                        , /*group by*/ groupBy       , /*having*/    having
                        , /*sort*/     orderBy       , /*limit*/     limit);

        if (c != null && c.moveToFirst()) {
            int index = 0;

            // One Calendar is reused for every row. This works only because each iteration resets
            // it from the row's due time before computeReminderMillis mutates it.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            long now = System.currentTimeMillis();

            do {
                long id = c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                Long Id = new Long(id);

                cal.setTimeInMillis(c.getLong(c.getColumnIndex(context.getResources()
                                                                    .getString(R.string.tc_todotask_due_ts))));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                long startDate = cal.getTimeInMillis();

                int mode = c.getInt(c.getColumnIndex(context.getResources()
                                                            .getString(R.string.tc_todotask_reminder_mode)));
                long reminderTs = computeReminderMillis(cal, mode);

                // The SQL filter keeps tasks due earlier today, so their reminder may already be
                // past; this check drops them. For example, a task due at 10:00 with mode 4, read
                // at 09:30, gets 09:00 and is skipped. Mode -1 gives 0 and would fail here too.
                // The extra 1000 ms avoids scheduling something that fires immediately.
                if (reminderTs > now + 1000) {
                    ContentValues values = new ContentValues();
                    values.put(context.getString(R.string.tc_rmd_parent_id), Id);
                    // Every row built here carries the reminder type value 3 and a last-fired time
                    // of 0, meaning it has not fired yet.
                    values.put(context.getString(R.string.tc_rmd_type), 3);
                    values.put(context.getString(R.string.tc_rmd_ts), reminderTs);
                    values.put(context.getString(R.string.tc_rmd_lastfired_ts), 0L);

                    reminders.add(index++, values);
                }
            } while (c.moveToNext());
        }

        if (c != null) c.close();

        return reminders;
    }

    /**
     * Maps each reservation id to a pair {task id, due timestamp} for tasks linked to a
     * reservation but not to a subitem. Several tasks with the same reservation id collapse to one
     * entry: the row read last wins, and with no ORDER BY which one that is is left to SQLite.
     */
    public static HashMap<Long, long[]> mapTodoTaskIds(Context context
            , DatabaseHelper databaseHelper) {
        HashMap<Long, long[]> taskIdForReservation = new HashMap<Long, long[]> ();
        @NonNull final String sTable      = context.getString(R.string.db_tbl_todotask);
        @NonNull final String[] columns   = { context.getString(R.string.tc_id)
                , context.getString(R.string.tc_todotask_due_ts)
                , context.getString(R.string.tc_todotask_rsv_id)
                , context.getString(R.string.tc_todotask_subitem_id)
                , context.getString(R.string.tc_todotask_due_ts) };
        // Selects rows whose reservation id is set (not -1) while the subitem id is -1; both
        // placeholders bind to "-1".
        @Nullable final String  whereClause  = context.getString(R.string.tc_todotask_rsv_id) + " != ?"
                + " AND " + context.getString(R.string.tc_todotask_subitem_id) + " = ?";
        @Nullable final String[] whereArgs   = {"-1", "-1" };
        @Nullable final String  groupBy      = null;
        @Nullable final String  having       = null;
        @Nullable final String  orderBy      = null;
        @Nullable final String  limit        = null;

        Cursor c = databaseHelper.getWritableDatabase()
                .query(/*tables*/   sTable       , /*columns*/   columns
                        , /*where*/    whereClause  , /*args*/      whereArgs
                        , /*group by*/ groupBy       , /*having*/    having
                        , /*sort*/     orderBy       , /*limit*/     limit);

        if (c != null && c.moveToFirst()) {
            do {
                long reservation_record_id	= c.getLong(c.getColumnIndex(context.getString(R.string.tc_todotask_rsv_id)));
                long todotask_id			= c.getLong(c.getColumnIndex(context.getString(R.string.tc_id)));
                long todotask_ts			= c.getLong(c.getColumnIndex(context.getString(R.string.tc_todotask_due_ts)));

                taskIdForReservation.put(reservation_record_id, new long[] {todotask_id, todotask_ts});
            } while (c.moveToNext());
        }

        if (c != null) c.close();

        return taskIdForReservation;
    }

    /**
     * Deletes every row in the task table, since a null where clause matches all rows. The boolean
     * reflects the count that delete reports.
     */
    public static boolean deleteAllTodoTasks(Activity activity, DatabaseHelper databaseHelper) {
        String sTable = activity.getResources().getString(R.string.db_tbl_todotask);

        SQLiteDatabase  sqldb = databaseHelper.getWritableDatabase();
        int numberOfRecordsDeleted = sqldb.delete(sTable, null, null);

        boolean allRecordsDeleted = (numberOfRecordsDeleted == 1);

        return allRecordsDeleted;
    }

    /**
     * Writes -1 into the tc_rdb_id column of every task row. A later deleteExpiredTodoTasks then
     * treats each task with a reservation id other than -1 as orphaned and deletes it, so the
     * order of these two calls matters.
     */
    public static void unlinkTodoTasks(Activity activity, DatabaseHelper databaseHelper) {
        String sTable = activity.getResources().getString(R.string.db_tbl_todotask);

        ContentValues  cv    = new ContentValues();
        cv.put(activity.getResources().getString(R.string.tc_rdb_id), -1);
        SQLiteDatabase sqldb = databaseHelper.getWritableDatabase();
        sqldb.update(sTable, cv, /*clause*/ null, /*clause args*/ null);
    }

    /**
     * Deletes one task by row id. It reports true whether or not a row matched.
     */
    public static boolean deleteTodoTask(long todoId, Activity activity
            , DatabaseHelper databaseHelper) {
        String sTable  = activity.getResources().getString(R.string.db_tbl_todotask);
        // Uses the literal column name "_id", unlike the resource-named tc_id used elsewhere, so
        // the two must name the same column.
        String whereClause = "_id = ?";
        String[] whereArgs = new String[] {todoId + ""};
        SQLiteDatabase sqldb = databaseHelper.getWritableDatabase();
        sqldb.delete(sTable, whereClause, whereArgs);
        return true;
    }

    /**
     * Purges two kinds of rows: unlinked (reservation id -1) finished tasks due before a cutoff
     * two years back, and linked tasks whose tc_rdb_id is -1.
     */
    public static boolean deleteExpiredTodoTasks(Activity activity, DatabaseHelper databaseHelper) {
        String sTable  = activity.getResources().getString(R.string.db_tbl_todotask);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        // The cutoff starts at 00:00:05 today; milliseconds are left as read from the clock.
        // Subtracting two years then gives 00:00:05 on the same calendar day two years earlier.
        cal.set(Calendar.SECOND, 5);

        cal.add(Calendar.YEAR, -2);
        String whereClause = "( " + activity.getResources().getString(R.string.tc_todotask_rsv_id)
                                + " == ? "
                                + "AND " + activity.getResources().getString(R.string.tc_todotask_due_ts)
                                + " < ? "
                                + "AND " + activity.getResources().getString(R.string.tc_todotask_done)
                                + " = ? "
                             + ") "
                             + "OR ( " + activity.getResources().getString(R.string.tc_todotask_rsv_id)
                                + " <> ? "
                                + "AND " + activity.getResources().getString(R.string.tc_rdb_id)
                                + " = ? )";
        // The order of arguments follows the placeholders: reservation -1, due cutoff in
        // milliseconds, done = 1, then reservation not -1, and tc_rdb_id -1.
        String[] whereArgs = new String[] {"-1", "" + cal.getTimeInMillis(), "1", "-1", "-1" };

        SQLiteDatabase sqldb = databaseHelper.getWritableDatabase();
        int numberOfRecordsDeleted = sqldb.delete(sTable, whereClause, whereArgs);

        boolean allRecordsDeleted = (numberOfRecordsDeleted == 1);

        return allRecordsDeleted;
    }

    public static long insertTodoTask(ContentValues values, Activity activity
            , DatabaseHelper databaseHelper) {
        String              sTable  = activity.getResources().getString(R.string.db_tbl_todotask);
        SQLiteDatabase      sqldb   = databaseHelper.getWritableDatabase();
        // insertOrThrow raises SQLException instead of returning -1 when the insert fails. For
        // example, this happens when values holds an explicit id that already exists, as
        // importTodoTask supplies.
        long                rowId   = sqldb.insertOrThrow(sTable, null, values);

        return rowId;
    }

    /**
     * Overwrites only the columns present in values on the row with this id. It reports true
     * regardless of how many rows changed.
     */
    public static boolean updateTodoTask(long id, ContentValues values, Activity   activity
            , DatabaseHelper databaseHelper) {
        String              sTable = activity.getResources().getString(R.string.db_tbl_todotask);
        String              where  = "_id = ?";
        String[]            whereArgs = new String[] {id + ""};
        SQLiteDatabase      sqldb = databaseHelper.getWritableDatabase();
        sqldb.update(sTable, values, where, whereArgs);
        return true;
    }

    /**
     * Serialises every task into one string per row, in the cell layout that importTodoTask reads.
     * An empty table returns null rather than an empty list, so callers must check for null.
     */
    public static ArrayList<String> exportTodoTasks(Context context, DatabaseHelper databaseHelper) {
        ArrayList<String> exportedTasks  = new ArrayList<String>();
        String            sTable  = context.getResources().getString(R.string.db_tbl_todotask);
        // Resource strings supply every delimiter. The code assumes the right-cell indicator
        // matches the literal ">" that importTodoTask splits on.
        String            separator = context.getResources().getString(R.string.a17f);
        String[]          columns = new String[] {
                context.getResources().getString(R.string.tc_id),
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        SQLiteDatabase sqldb = databaseHelper.getWritableDatabase();
        Cursor c = sqldb.query(sTable, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        String cellLeftIndicator = context.getResources().getString(R.string.lt);
        String cellRightIndicator = context.getResources().getString(R.string.gt);
        String cellClosingLeftIndicator = context.getResources().getString(R.string.nlt);
        String rowLeftIndicator = context.getResources().getString(R.string.ltt);
        String rowRightIndicator = context.getResources().getString(R.string.nltt);
        String dbRecLeftIndicator = context.getResources().getString(R.string.dr);
        String dbRecRightIndicator = context.getResources().getString(R.string.ndr);

        // Only the first exported string carries the row indicators and separator as a prefix,
        // because the accumulator is reset to an empty string after each record.
        String exportThisMdrRecord = rowLeftIndicator + separator + rowRightIndicator;
        if (c != null && c.moveToFirst()) {
            int index = 0;
            do {
                long         id = c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                Long         Id = new Long(id);

                exportThisMdrRecord += dbRecLeftIndicator + Id + cellRightIndicator;

                // The cursor supplies only ids, and each row's columns are fetched again by a
                // separate query through readTodoTaskValues.
                ContentValues values = readTodoTaskValues(id, context, databaseHelper);

                long lDueTs = values.getAsLong(context.getResources().getString(R.string.tc_todotask_due_ts));
                long lSubitemId = values.getAsLong(context.getResources().getString(R.string.tc_todotask_subitem_id));

                if (lDueTs == -1) {
                    lSubitemId = -1;
                }

                PersonRecord prec = new PersonRecord(Id, values);
                int cellIndex = 0;
                // Each cell is written as left indicator, index, right indicator, Base64 value,
                // closing-left indicator, the same index and right indicator. Indices run 0 to 10
                // in this fixed order, and the import branches must use the same numbers.
                exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
                                          + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsLong(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_due_ts)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsLong(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_rsv_id)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsLong(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_subitem_id)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsInteger(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_subitem_type)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsInteger(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_done)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsLong(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_done_ts)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				// Concatenating with "" turns a null title, description or progress into the
				// four-letter text "null". That text is what gets encoded and later restored on
				// import.
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsString(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_title)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsString(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_desc)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsString(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_progress)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
				exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
										  + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsLong(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_create_ts)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;
                // Reminder mode is cell 10, after create time at 9, even though it is read second
                // in readTodoTaskValues. Only the index matters to the import.
                exportThisMdrRecord    += cellLeftIndicator + cellIndex++ + cellRightIndicator
                                          + BackupManager.base64Encode("" + prec.getValues().
                                                                            getAsInteger(context.getResources()
                                                                                .getString(R.string
                                                                                    .tc_todotask_reminder_mode)))
                                          + cellClosingLeftIndicator + (cellIndex - 1) + cellRightIndicator;


                exportThisMdrRecord    += dbRecRightIndicator;
                exportedTasks.add(index++, exportThisMdrRecord);
                exportThisMdrRecord     = "";

            } while (c.moveToNext());
        } else {
            // A null cursor or no rows yields null. A non-null cursor is still closed below.
            exportedTasks = null;
        }

        if (c != null) c.close();

        return exportedTasks;
    }

    /**
     * Rebuilds one task from the cells of an exported record and inserts it with newRecID as its
     * row id. Cells with unknown indices are ignored, and missing cells leave their columns to the
     * table defaults.
     */
    public static void importTodoTask(Activity activity, DatabaseHelper databaseHelper
            , long newRecID, String[] importThisMdrRecord, boolean resolveConflicts) {

        ContentValues cv = new ContentValues();
        String cellLeftIndicator = activity.getResources().getString(R.string.lt);
        String cellRightIndicator = activity.getResources().getString(R.string.gt);

        try {
			// Putting the id explicitly makes the restored row keep the id the caller chose,
			// instead of a newly assigned one.
			cv.put(activity.getResources().getString(R.string.tc_id), newRecID);
            for (String sCell : importThisMdrRecord) {
                // Cells are told apart by their opening prefix. The value is everything after the
                // first ">" in the cell, which is then Base64-decoded.
                if (sCell.startsWith(cellLeftIndicator + "0" + cellRightIndicator)) {
                    // Numeric cells are parsed after decoding. Text that is not a number, such as
                    // an exported "null", throws here and abandons the whole record.
                    Long lValue = new Long(BackupManager.base64Decode(sCell.substring(sCell.indexOf(">") + 1, sCell.length())));
                    cv.put(activity.getResources().getString(R.string.tc_todotask_due_ts), lValue);
                } else if (sCell.startsWith(cellLeftIndicator + "1" + cellRightIndicator)) {
                    Long lValue = new Long(BackupManager.base64Decode(sCell.substring(sCell.indexOf(">") + 1, sCell.length())));
                    cv.put(activity.getResources().getString(R.string.tc_todotask_rsv_id), lValue);
                } else if (sCell.startsWith(cellLeftIndicator + "2" + cellRightIndicator)) {
                    Long lValue = new Long(BackupManager.base64Decode(sCell.substring(sCell.indexOf(">") + 1, sCell.length())));
                    cv.put(activity.getResources().getString(R.string.tc_todotask_subitem_id), lValue);
                } else if (sCell.startsWith(cellLeftIndicator + "3" + cellRightIndicator)) {
                    Integer iValue = new Integer(BackupManager.base64Decode(sCell.substring(sCell.indexOf(">") + 1, sCell.length())));
                    cv.put(activity.getResources().getString(R.string.tc_todotask_subitem_type), iValue);
                } else if (sCell.startsWith(cellLeftIndicator + "4" + cellRightIndicator)) {
                    Integer iValue = new Integer(BackupManager.base64Decode(sCell.substring(sCell.indexOf(">") + 1, sCell.length())));
                    cv.put(activity.getResources().getString(R.string.tc_todotask_done), iValue);
                } else if (sCell.startsWith(cellLeftIndicator + "5" + cellRightIndicator)) {
                    Long lValue = new Long(BackupManager.base64Decode(sCell.substring(sCell.indexOf(">") + 1, sCell.length())));
                    cv.put(activity.getResources().getString(R.string.tc_todotask_done_ts), lValue);
                } else if (sCell.startsWith(cellLeftIndicator + "6" + cellRightIndicator)) {
                    // Text cells are stored exactly as decoded, with no parsing, so they cannot
                    // fail the import on content.
                    String sValue = sCell.substring(sCell.indexOf(">") + 1, sCell.length());
                    cv.put(activity.getResources().getString(R.string.tc_todotask_title), BackupManager.base64Decode(sValue));
                } else if (sCell.startsWith(cellLeftIndicator + "7" + cellRightIndicator)) {
                    String sValue = sCell.substring(sCell.indexOf(">") + 1, sCell.length());
                    cv.put(activity.getResources().getString(R.string.tc_todotask_desc), BackupManager.base64Decode(sValue));
                } else if (sCell.startsWith(cellLeftIndicator + "8" + cellRightIndicator)) {
                    String sValue = sCell.substring(sCell.indexOf(">") + 1, sCell.length());
                    cv.put(activity.getResources().getString(R.string.tc_todotask_progress), BackupManager.base64Decode(sValue));
                } else if (sCell.startsWith(cellLeftIndicator + "9" + cellRightIndicator)) {
                    Long lValue = new Long(BackupManager.base64Decode(sCell.substring(sCell.indexOf(">") + 1, sCell.length())));
                    cv.put(activity.getResources().getString(R.string.tc_create_ts), lValue);
                } else if (sCell.startsWith(cellLeftIndicator + "10" + cellRightIndicator)) {
                    Integer iValue = new Integer(BackupManager.base64Decode(sCell.substring(sCell.indexOf(">") + 1, sCell.length())));
                    cv.put(activity.getResources().getString(R.string.tc_todotask_reminder_mode), iValue);
                }
            }
        } catch (Exception e) {
            // Any failure while parsing discards the whole record. Nothing is inserted, and the
            // caller gets no signal.
            cv = null;
        }
        if (cv != null) {
            // The insert sits outside the try, so an SQLException from insertOrThrow, such as a
            // duplicate id, reaches the caller instead of being swallowed.
            insertTodoTask(cv, activity, databaseHelper);
        }
    }

    /**
     * Reads one task's columns by row id into a fresh ContentValues under the resource column
     * names. The id itself is not included. It returns null when no row has that id.
     */
    public static ContentValues readTodoTaskValues(long id, Context context, DatabaseHelper dbHelper) {
        ContentValues result = new ContentValues();

        String sTable         = context.getResources().getString(R.string.db_tbl_todotask);
        String[] columns      = new String[]{ "*" };
        String selClause      = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selArgs      = new String[]{ "" + id };
        String groupBy        = null;
        String having         = null;
        String orderBy        = null;
        String limit          = null;

        SQLiteDatabase sqldb  = dbHelper.getWritableDatabase();
        Cursor c              = sqldb.query(sTable, columns, selClause, selArgs, groupBy, having, orderBy, limit);

        // If duplicate ids could match, only the first row found is read.
        if (c != null && c.moveToFirst()) {
            long lValue = c.getLong(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_due_ts)));
            result.put(context.getResources().getString(R.string.tc_todotask_due_ts), lValue);

            int iValue = c.getInt(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_reminder_mode)));
            result.put(context.getResources().getString(R.string.tc_todotask_reminder_mode), iValue);

            lValue = c.getLong(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_rsv_id)));
            result.put(context.getResources().getString(R.string.tc_todotask_rsv_id), lValue);

            lValue = c.getLong(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_subitem_id)));
            result.put(context.getResources().getString(R.string.tc_todotask_subitem_id), lValue);

            iValue = c.getInt(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_subitem_type)));
            result.put(context.getResources().getString(R.string.tc_todotask_subitem_type), iValue);

            iValue = c.getInt(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_done)));
            result.put(context.getResources().getString(R.string.tc_todotask_done), iValue);

            lValue = c.getLong(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_done_ts)));
            result.put(context.getResources().getString(R.string.tc_todotask_done_ts), lValue);

            String sValue = c.getString(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_title)));
            result.put(context.getResources().getString(R.string.tc_todotask_title), sValue);

            sValue = c.getString(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_desc)));
            result.put(context.getResources().getString(R.string.tc_todotask_desc), sValue);

            sValue = c.getString(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_todotask_progress)));
            result.put(context.getResources().getString(R.string.tc_todotask_progress), sValue);

            lValue = c.getLong(c.getColumnIndex(context.getResources()
                    .getString(R.string.tc_create_ts)));
            result.put(context.getResources().getString(R.string.tc_create_ts), lValue);
        } else {
            result = null;
        }

        if (c != null) c.close();

        return result;
    }
}

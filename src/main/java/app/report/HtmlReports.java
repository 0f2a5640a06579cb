/*
 * Writes HTML reports of reservations, groups, services, customers and to-do tasks into files in
 * an "HTML" folder below a storage path, and can open the result in ActHtmlViewer. The export
 * methods share one pattern: create the folder and a FileWriter (on failure show the result dialog
 * and stop), append the raw header resource, write a header table, query the database through
 * DatabaseHelper, append one table row per record, then close the HTML, flush and close the
 * writer. The viewer Intent gets the file Uri in "fp" and the UI theme in "thx". The period report
 * places absolutely positioned divs: writeHourGrid draws the time rows, writeDayColumn adds one
 * column per day, and writeReservationsTable lists the same reservations below the grid.
 * colorPalette is static shared state that initColorPalette refills on every writeDayColumn call.
 * Write errors are caught at each append, so the remaining appends still run.
 */
package app.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.ActHtmlViewer;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.DayViewBuilder;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

import app.backup.AppointmentCache;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.CustomerDb;
import app.backup.PersonRecord;
import app.backup.ServantDao;
import app.backup.TodoTaskStore;
import app.backup.ThemeUtils;
import app.backup.UserRecords;
import app.model.AppointmentItem;
import storage.ActivityResultHelper;

import todolist.adapter.TodoListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Suppresses the lint "Range" check, which flags the many Cursor.getColumnIndex results passed
 * straight into getInt or getString without testing for -1.
 */
@SuppressLint("Range")
public class HtmlReports {

    // group colors; entries 1..15 are replaced from the color resources
	static final String[] colorPalette =
            {"#ffffff", "#aaccaa", "#aabbfe", "#dd9988", "#cccc88", "#99cec3", "#c692de", "#db91de",
             "#c2d587", "#77b6c6", "#d1b777", "#b7cafa", "#a7daea", "#b1ceb7", "#fba7da", "#e7b1a1"};
	/**
	 * Pixel width of one appointment block in the period grid. writeDayColumn builds each block
	 * from left and right borders of half this width each (66 px + 66 px), and uses the full width
	 * for the label div.
	 */
	static final int   htmlDayColumnWidth   = 132;
	/**
	 * Horizontal pixel distance between neighbouring sub-columns and between day columns. It is 4
	 * px more than htmlDayColumnWidth, which leaves a gap between blocks. writeDayColumn returns
	 * right + htmlDayColumnStep + 4 as the next column's left edge.
	 */
	private static final int   htmlDayColumnStep    = 136;
	/**
	 * Pixel height of one grid row. Row 0 holds the day headers, so grid row n starts at (n + 1) *
	 * 33 px. The same value positions the footer and the reservations table below the grid.
	 */
	private static final int   htmlCellHeight       = 33;

    /**
     * Appends a totals row: a "sum" label cell, then empty cells, then the price cell. With
     * colSpan below 2 nothing is written. For colSpan 4 the loop runs once (i = 2), giving label,
     * one empty cell, price. For colSpan 3 it writes no empty cells.
     */
    private static void writePaymentRow(Context context, FileWriter fileWriter, double totPrice,
                                        int colSpan){
        if(colSpan < 2)
            return;
        // "#.##" prints at most two decimals and drops trailing zeros, so 12.0 prints "12", 12.5
        // prints "12.5" and 3.456 prints "3.46".
        NumberFormat formatter = new DecimalFormat("#.##");
        // The unit is the first token of the payment-units config value, split at a space or
        // comma, with a space in front. For example, "EUR, euro" gives " EUR". The value is not
        // trimmed before the split here, so a value that starts with a space yields an empty first
        // token.
        String currency = " " + DatabaseInitializer.readConfigValue(context,
                context.getString(R.string.appCfg_paymentUnits))
                .split("[\\ ,]")[0].trim();
        // The price cell is a small nested table: an italic price label on the left and the bold
        // total with its unit right-aligned.
        String priceCell = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>" +
                context.getString(R.string.text_PriceC) +
                "</i></td><td id=\"rgt\">&nbsp;<b>" +
                formatter.format(totPrice) + "</b> " +
                currency + "</td></tr></table></td>";
        try {
            fileWriter.append("<tr>");
            fileWriter.append("<td id=\"cdt1\"><i><b>" +
                    context.getString(R.string.text_SumC) + "</b></i></td>");
            // Runs from 2 up to colSpan - 2, which gives colSpan - 3 empty cells between the sum
            // label and the price.
            for(int i=2; i < colSpan -1; i++)
                fileWriter.append("<td></td>");
            fileWriter.append("<td>"+priceCell+"</td>");
            fileWriter.append("</tr>");
        } catch (IOException e ) { }
    }
	/**
	 * Writes a table with one row per appointment whose state is not the in-cache state and whose
	 * start lies within [dateF, dateTo]. A bound of -1 means that side is open. Columns other than
	 * the date are switched on or off by SharedPreferences flags, each defaulting to true. Rows
	 * whose group is missing or has its available flag at 0 are left out. A totals row is added if
	 * the payments flag allows. When top is not -1 the table is wrapped in an absolutely
	 * positioned div at that pixel offset, as the period report requires.
	 */
	private static void writeReservationsTable(
                Activity activity, DatabaseHelper mHelper, DatabaseInitializer mCfg,
                long dateF, long dateTo, FileWriter fileWriter, int top ) {

        // The flags live in the SharedPreferences file named after the package. The same keys are
        // read again for every data row and for the totals row, so header, rows and totals keep
        // the same columns.
        SharedPreferences p = activity.getSharedPreferences( activity.getPackageName(), Context.MODE_PRIVATE );

        // Only the period report passes a real offset. exportBackup passes -1, so its table flows
        // after the earlier tables.
        if( top != -1 ) {
            try {
                fileWriter.append( "<div  style=\" position: absolute; top: " + top +
                        "px; left: 20px; text-align: center; color: #000;\">" );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // The date column is always present. Each further header cell is written only when its
            // preference flag is true, in the same order the data cells use below.
            fileWriter.append("<table class=\"bbrdo\"><tr><th>" +
                    activity.getString(R.string.text_appoitment_date) +
                    "</th>");
            if(p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_dur),
                    true))
                fileWriter.append("<th>" +
                        activity.getString(R.string.text_reserv_duration) +
                        "</th>");
            if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_participants),
                    true) )
                fileWriter.append("<th>" +
                        activity.getString(R.string.text_Participants) +
                        "</th>");
            if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_title),
                    true) )
                fileWriter.append( "<th>" +
                        activity.getString(R.string.text_Title) +
                        "</th>");
            if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs),
                    true) )
                fileWriter.append("<th>" +
                        activity.getString(R.string.text_ServicesC) +
                        "</th>");
            if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_desc),
                    true) )
                fileWriter.append("<th>" +
                        activity.getString(R.string.text_Description) +
                        "</th>");
            fileWriter.append("</tr>");
        } catch (IOException e) {}

        Calendar d      = Calendar.getInstance();
        // Moves the lower bound to 00:00 of its day, so any appointment on the start day passes
        // the inclusive check below whatever its hour.
        if (dateF != -1) {
            d.setTimeInMillis(dateF);
            d.set(Calendar.SECOND, 0);
            d.set(Calendar.MINUTE, 0);
            d.set(Calendar.HOUR_OF_DAY, 0);
            dateF = d.getTimeInMillis();
        }
        // Moves the upper bound to 23:59 of its day. For example, a dateTo of 10:15 on some day
        // becomes 23:59 on that day, so appointments up to 23:59 on the last day are kept.
        if (dateTo != -1) {
            d.setTimeInMillis(dateTo);
            d.set(Calendar.SECOND, 0);
            d.set(Calendar.MINUTE, 59);
            d.set(Calendar.HOUR_OF_DAY, 23);
            dateTo = d.getTimeInMillis();
        }
        // The SQL query filters only by state. The date range is checked in Java per row, because
        // the date is stored as separate year, month, day, hour and minute columns.
        String tbl = activity.getString(R.string.db_tbl_appointment);
        String[] qCols = {activity.getString(R.string.tc_rsv_year),
                activity.getString(R.string.tc_rsv_month),
                activity.getString(R.string.tc_rsv_day),
                activity.getString(R.string.tc_rsv_hour),
                activity.getString(R.string.tc_rsv_minute),
                activity.getString(R.string.tc_rsv_end_hour),
                activity.getString(R.string.tc_rsv_end_minute),
                activity.getString(R.string.tc_rsv_duration),
                activity.getString(R.string.tc_rsv_title),
                activity.getString(R.string.tc_rsv_note),
                activity.getString(R.string.tc_rsv_progress_note),
                activity.getString(R.string.tc_rsv_grp_id),
                activity.getString(R.string.tc_rsv_persons_list),
                activity.getString(R.string.tc_rsv_srvcs)
        };
        // Sorts by start date and time, then by end hour, so rows appear in chronological order
        // and equal starts are ordered by their end.
        String ordBy = activity.getString(R.string.tc_rsv_year) + "," +
                activity.getString(R.string.tc_rsv_month) + "," +
                activity.getString(R.string.tc_rsv_day) + "," +
                activity.getString(R.string.tc_rsv_hour) + "," +
                activity.getString(R.string.tc_rsv_minute) + "," +
                activity.getString(R.string.tc_rsv_end_hour);
        String qWhr = activity.getString(R.string.tc_rsv_state) + " <> ? ";
        // The query keeps every state except APPOINTMENT_STATE_IN_CACHE. The value is passed as a
        // bound string argument.
        String[] qArgs = {activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)+""};
        Cursor c    = mHelper.getReadableDatabase().query(tbl,
                qCols, qWhr, qArgs, null, null, ordBy, null);

        ContentValues cv = new ContentValues();
        // All rows, totals and the closing tags are written only when the cursor has at least one
        // row.
        if(c != null && c.moveToFirst()) {
            // Sums the service totals of the rows that get written. The "continue" statements
            // below run before the addition, so skipped rows add nothing.
            double totPrice = 0;
            do {
                int yr = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_year)));
                int mo = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_month)));
                int dy = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_day)));
                int hr = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
                int mi = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
                // The duration shown is derived from the start and end columns through
                // DateTimeFormats.minutesBetween, not read from the duration column.
                int dr = DateTimeFormats.minutesBetween(
                        c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_hour))),
                        c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_minute))),
                        c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_end_hour))),
                        c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_end_minute)))
                );
                long grp = c.getLong(c.getColumnIndex(activity.getString(R.string.tc_rsv_grp_id)));
                // Loads the row's group. A null result drops the row, and so does a group whose
                // available flag is 0.
                ContentValues cvG = ServantDao.getServantValues(grp, activity, mHelper);
                if( cvG == null )
                    continue;
                if( cvG.getAsInteger(activity.getString(R.string.tc_servant_available)) == 0 )
                    continue;

                // The stored month goes straight to Calendar.set, because both use the same
                // numbering. Seconds and milliseconds keep the values left in d, which line up
                // with how the bounds were set above.
                d.set( yr, mo, dy, hr, mi );
                // Both bounds are inclusive, and a -1 bound always passes.
                if(!((dateF == -1 || d.getTimeInMillis() >= dateF) &&
                        (dateTo == -1 || d.getTimeInMillis() <= dateTo)) )
                    continue;
                // Locale-formatted day of month, abbreviated month name and four-digit year.
                String dt = String.format(Locale.getDefault(), "%te %tb %tY", d, d, d);
                // Builds a two-letter weekday label: the first letter of the locale's short
                // weekday name upper-cased, the second lower-cased. For example, "mon" gives "Mo".
                // The length check avoids substring(1, 2) on a one-character name.
                String dayOfWeek = String.format(Locale.getDefault(), "%ta", d, d).substring(0,1).toUpperCase();
                if( String.format(Locale.getDefault(), "%ta", d, d).length() > 1)
                    dayOfWeek += String.format(Locale.getDefault(), "%ta", d, d).substring(1,2).toLowerCase();
                String tm = DateTimeFormats.formatClock(activity, hr, mi);
                // For durations of an hour or more with leftover minutes, the text has a newline.
                // It is written here without conversion to a br tag, so the browser shows it as a
                // space.
                String sdur = HtmlReports.formatDuration(activity, dr);
                String cmt      = c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_note)));
                ArrayList<Long> persList;

                String nm = "";
                // Participant names come from the id list stored in the row. Ids whose customer
                // can't be loaded are skipped. Names are joined with ",<br>", and the surname is
                // put in front only when it is non-empty.
                persList = AppointmentDb.parsePersonIds(c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                for( int pno = 0; pno < persList.size(); pno++ )
                {
                    ContentValues persCv = CustomerDb.loadCustomerNameValues(persList.get(pno), activity,
                            mHelper);
                    if( persCv == null)
                        continue;
                    if( nm.length() > 0 )
                        nm += ",<br>";
                    if( persCv.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0 )
                        nm += htmlText(persCv.get(activity.getString(R.string.tc_user_surname)))
                                + " ";
                    nm += htmlText(persCv.get(activity.getString(R.string.tc_user_name)));
                }
                // buildServicesSummary returns a ContentValues whose "txt" holds the service lines
                // and "tot" the price sum. Both are read directly here once the result is
                // non-null.
                ContentValues cvSrvc = AppointmentDb.buildServicesSummary( c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_srvcs))), activity, mHelper);
                String services = "";
                if( cvSrvc != null ) {
                    services = cvSrvc.getAsString("txt");
                    totPrice += cvSrvc.getAsDouble("tot");
                }
                // The description cell shows the note, then a dashed separator and the progress
                // note, but only when a progress note exists.
                String nmTitle = c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_note)) );
                String nmReport = c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_progress_note)));
                if( nmReport != null && !nmReport.isEmpty() ) {
                    nmTitle += ("\n-------\n" + nmReport);
                }

                try {
                    fileWriter.append("<tr>");
                    // The bold two-letter weekday and the bold start time surround the date,
                    // separated by non-breaking spaces.
                    fileWriter.append("<td><b>" + dayOfWeek + "</b>&nbsp;&nbsp;&nbsp;" + dt + "&nbsp;&nbsp;&nbsp;<b>" + tm + "</b></td>");
                    if(p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_dur),
                            true))
                        fileWriter.append("<td>" + sdur + "</td>");
                    if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_participants),
                            true) )
                    fileWriter.append("<td>" + nm + "</td>");
                    if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_title),
                            true) )
                    fileWriter.append("<td>" +
                            htmlText(c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_title)))) +
                            "</td>");
                    if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs),
                            true) )
                    fileWriter.append("<td>" + TextUtils.htmlEncode(services).replace("\n", "<br>") + "</td>");
                    if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_desc),
                            true) )
                    fileWriter.append("<td>" +
                            TextUtils.htmlEncode(nmTitle).replace("\n", "<br>") +
                            "</td>");
                    fileWriter.append("</tr>");
                } catch (IOException e) {        }
            } while (c.moveToNext());
            // The cursor is closed only in this branch, which is the one where it was non-null and
            // had rows.
            c.close();
            // The totals row is optional, controlled by the payments flag.
            if( p.getBoolean( activity.getString(R.string.appShPref_htmlDlg_inc_payments), true )) {
                NumberFormat formatter = new DecimalFormat("#.##");
                String currency = " " + DatabaseInitializer.readConfigValue(activity,
                        activity.getString(R.string.appCfg_paymentUnits))
                        .split("[\\ ,]")[0].trim();
                String priceCell = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>" +
                        activity.getString(R.string.text_PriceC) +
                        "</i></td><td id=\"rgt\">&nbsp;<b>" +
                        formatter.format(totPrice) + "</b> " +
                        currency + "</td></tr></table></td>";
                try {
                    fileWriter.append("<tr>");
                    fileWriter.append("<td id=\"cdt1\"><i><b>" +
                            activity.getString(R.string.text_SumC) + "</b></i></td>");
                    // With the services column hidden, the price cell follows the sum label
                    // directly. Otherwise each visible column gets an empty cell and the services
                    // column gets the price. For example, with duration and participants shown,
                    // title hidden, services and description shown, the row is: label, empty,
                    // empty, price, empty. That matches the five header cells.
                    if( !p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs),
                            true) )
                        fileWriter.append(priceCell);
                    else {
                    if (p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_dur),
                            true))
                        fileWriter.append("<td></td>");
                    if (p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_participants),
                            true))
                            fileWriter.append("<td></td>");
                        if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_title),
                                true) )
                            fileWriter.append("<td></td>");
                        if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs),
                                true) )
                            fileWriter.append(priceCell);
                        if( p.getBoolean(activity.getString(R.string.appShPref_htmlRsv_desc),
                                true) )
                        fileWriter.append("<td></td>");
                    }
                    fileWriter.append("</tr>");
                } catch (IOException e) {
                }
            }
            // Closes the table, and the positioning div when one was opened at the start.
            try {
            fileWriter.append("</table>");
            if( top != -1 )
                fileWriter.append("</div>");
            } catch (IOException e) {}
        }
    }
	/**
	 * Appends the footer: the quoted application name followed by the footer suffix string. The
	 * div has no position style, so it follows the content before it. The period report writes its
	 * own absolutely positioned copy instead.
	 */
	public static void writeFooter(FileWriter fileWriter, Context context) {
		try {
			fileWriter.append("<div class=\"lbl\" style=\" left: 20px; text-align: center; color: #000;\">'" +
			context.getString(R.string.app_name) + "' " +
	        context.getResources().getString(R.string.text_fotterLogoSuffix)
	        + "</div>");
		} catch (IOException e) { }
	}

    /**
     * String.valueOf turns a null value into the text "null" before encoding, so missing values
     * show as that word instead of throwing.
     */
    private static String htmlText( Object value ) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds text such as "1 <hours unit>" + newline + "30 <minutes unit>" for 90 minutes. 60
     * minutes gives only the hours part, 45 gives only the minutes part, and 0 gives an empty
     * string.
     */
    private static String formatDuration( Context c, int durMins ) {
        String fmtTm = "";
        if(durMins >= 60)
            fmtTm = (durMins / 60) + " " +
                c.getString(R.string.text_unit_hours);
        if(durMins % 60 > 0 ) {
            // The newline is added only when an hours part exists and minutes follow. For a
            // 30-minute duration no newline is added.
            if(durMins > 60)
                fmtTm += "\n";
            fmtTm += (durMins % 60) + " " +
                c.getString(R.string.text_unit_minutes);
        }
        return fmtTm;
    }

    /**
     * Writes the report for one group over the calendar days df to dt into pth/HTML/fileName, then
     * opens it in the viewer. The rows come from an SQL query that filters by group id, state and
     * date range. Every row is listed with fixed columns, and the totals row is always written.
     * The viewer Uri is built from the configured backup path and fileName, not from pth.
     */
    public static void exportGroupReport(
	                         Activity activity, DatabaseHelper mHelper, long  groupID,
	                         Calendar df, Calendar dt, String pth, String fileName
        ) {

		FileWriter fileWriter = null;
		Resources res = activity.getResources();

		// mkdirs creates any missing parent folders. Any exception while creating the folder or
		// the writer leaves fileWriter null, which the next check turns into the failure dialog.
		try {
			File rptFile = new File( pth + "/HTML" );
			if( !rptFile.exists() ) {
				rptFile.mkdirs();
			}
			rptFile = new File(rptFile, fileName );
			fileWriter = new FileWriter( rptFile );
		} catch (Exception e) {  }
		if( fileWriter == null ) {
			HtmlReports.showResultDialog(activity, false, "");
			return;
		}
		try {
			// The report starts with the raw header resource. If the resource can't be read,
			// readRawResource returns null.
			fileWriter.append( HtmlReports.readRawResource(activity, R.raw.rpt_hdr1) );
		} catch (IOException e) {     }

		// Loads the group's values. Its surname, name and note fill the header table together with
		// the report period.
		ContentValues cv = ServantDao.getServantValues( activity, groupID );

		try {
			// The period prints both calendars with the full month name. The note is encoded and
			// its newlines become br tags.
			fileWriter.append(
					"<table class=\"bbrdo\"><tr>" +
					"<td id=\"c1\"><i>" +
					activity.getResources().getString(R.string.text_Group) +
					":</i></td><td><b>" +
					htmlText(cv.get(res.getString(R.string.tc_servant_surname))) + " " +
					htmlText(cv.get(res.getString(R.string.tc_servant_name))) +
	                "</b></td></tr>" +
	                "<tr><td id=\"c1\"><i>" +
	                activity.getResources().getString(R.string.text_Description) +
	                ":</i></td><td>" +
	                TextUtils.htmlEncode(cv.get(res.getString(R.string.tc_servant_note)).toString()).replace("\n", "<br>") +
	                "</td></tr>" +
					"<tr><td id=\"c1\"><i>" +
	                activity.getResources().getString(R.string.text_report) +
	                ":</i></td><td id=\"nowrp\"><b>" +
					String.format(Locale.getDefault(), "%te %tB %tY", df, df, df )+
	                "&nbsp; .... &nbsp;" +
	                String.format(Locale.getDefault(), "%te %tB %tY", dt, dt, dt )+
	                "</b></td></tr>" +
					"</table><p>");
		} catch (IOException e) {       }

		// The column list includes the id, state and duration columns. The row loop below does not
		// read them.
		String   tbl  = res.getString(R.string.db_tbl_appointment);
		String[] cols = {BaseColumns._ID,
				res.getString(R.string.tc_rsv_year),
				res.getString(R.string.tc_rsv_month),
				res.getString(R.string.tc_rsv_day),
				res.getString(R.string.tc_rsv_hour),
				res.getString(R.string.tc_rsv_minute),
				res.getString(R.string.tc_rsv_end_hour),
				res.getString(R.string.tc_rsv_end_minute),
				res.getString(R.string.tc_rsv_duration),
				res.getString(R.string.tc_rsv_grp_id),
				res.getString(R.string.tc_rsv_state),
				res.getString(R.string.tc_rsv_title),
                res.getString(R.string.tc_rsv_note),
                res.getString(R.string.tc_rsv_progress_note),
				res.getString(R.string.tc_rsv_persons_list),
                res.getString(R.string.tc_rsv_srvcs)
		};
		// stored months are 0-based, so both sides add 1 before comparing the dates
		String   qwhr   = res.getString(R.string.tc_rsv_grp_id) + " = ?" +
				"AND " + res.getString(R.string.tc_rsv_state) + " <> ? " +
				" AND ( strftime('%Y %m %d', " + res.getString(R.string.tc_rsv_year) +
				"||'-'||substr('0' || (" + res.getString(R.string.tc_rsv_month) +
				"+1), -2) ||'-'||substr('0' || (" + res.getString(R.string.tc_rsv_day) +
				"), -2),  '-0 day' ) BETWEEN " +
				"strftime('%Y %m %d', " + df.get(Calendar.YEAR)  +
				"||'-'||substr('0' || (" + df.get(Calendar.MONTH)  +
				"+1), -2) ||'-'||substr('0' || (" + df.get(Calendar.DAY_OF_MONTH) +
				"), -2),  '-0 day' ) AND strftime('%Y %m %d', " + dt.get(Calendar.YEAR)  +
				"||'-'||substr('0' || (" + dt.get(Calendar.MONTH)  +
				"+1), -2) ||'-'||substr('0' || (" + dt.get(Calendar.DAY_OF_MONTH) +
				"), -2),  '-0 day' ) )";
		// Orders by start date and time. Unlike writeReservationsTable, the end hour is not a
		// tie-breaker.
		String   ordby  = res.getString(R.string.tc_rsv_year) + "," +
				res.getString(R.string.tc_rsv_month) + "," +
				res.getString(R.string.tc_rsv_day) + "," +
				res.getString(R.string.tc_rsv_hour) + "," +
				res.getString(R.string.tc_rsv_minute);
		// The bound arguments are the group id and the excluded state. The df and dt date parts
		// are put into the SQL text as integers, and SQLite compares the padded "YYYY MM DD"
		// strings with an inclusive BETWEEN. For example, a stored month of 11 becomes '012', and
		// its last two characters give '12'. A day of 7 becomes '07'.
		String[] params = {groupID + "", res.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)+""};

		// Only the date of d is set for each row. The time of day left over from getInstance does
		// not matter, because only the date is printed.
		Calendar      d     = Calendar.getInstance();

		Cursor c    = mHelper.getReadableDatabase().query(tbl, cols, qwhr, params, null, null, ordby, null);

		// Fixed header, five columns: date, participants, title, services, description. These
		// match the five cells of each row below.
		try {
			fileWriter.append(
					"<table class=\"bbrdo\"><tr>" +
							"<th>" + activity.getResources().getString(R.string.text_appoitment_date) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Participants) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_ServicesC) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
							"</tr>");
		} catch (IOException e) {       }
		// Accumulates "tot" from every listed row for the totals row.
		double totPrice = 0;
		if(c != null && c.moveToFirst()) {
			do {
				int     yr     = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_year)));
				int     mo     = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_month)));
				int     dy     = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_day)));
				int hr = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_hour)));
				int mi = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_minute)));
				int     dr =
						DateTimeFormats.minutesBetween(
						c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_hour))),
				c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_minute))),
				c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_end_hour))),
				c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_end_minute)))
				);
				d.set( yr, mo, dy );
				String dateStr = String.format(Locale.getDefault(), "%te %tB %tY", d, d, d);
				// The date cell carries the start time, a br tag, and the duration in bold.
				String tm =   DateTimeFormats.formatClock(activity, hr, mi)
				              + "<br>    <b>" + HtmlReports.formatDuration(activity, dr) + "</b>";
				String cmt      = c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_note)));
				ArrayList<Long> persList;

				String nm = "";
				persList = AppointmentDb.parsePersonIds(c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_persons_list))));
				for( int pno = 0; pno < persList.size(); pno++ )
				{
					ContentValues persCv = CustomerDb.loadCustomerNameValues(persList.get(pno), activity,
							mHelper);
					if( persCv == null)
						continue;
					if( nm.length() > 0 )
						nm += ",<br>";
					if( persCv.getAsString(res.getString(R.string.tc_user_surname)).length() > 0 )
						nm += htmlText(persCv.get(res.getString(R.string.tc_user_surname)))
								+ " ";
					nm += htmlText(persCv.get(res.getString(R.string.tc_user_name)));
				}
				ContentValues cvSrvc = AppointmentDb.buildServicesSummary( c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_srvcs))), activity, mHelper);
				String services = "";
				if( cvSrvc != null ) {
					// The keys are checked before reading, so a summary without "txt" leaves the
					// services cell empty, and one without "tot" adds nothing.
					if( cvSrvc.containsKey("txt"))
					services = cvSrvc.getAsString("txt");
					if( cvSrvc.containsKey("tot") )
					totPrice += cvSrvc.getAsDouble("tot");
				}
				try {
					// Unlike writeReservationsTable, the separator and the progress note are
					// always written, even when the progress note is empty.
					fileWriter.append( "<tr><td id=\"cdt1\">" + dateStr + " " + tm + "</td><td>" + nm + "</td>" +
							"<td>" + htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_title)))) + "</td>" +
							"<td>" + TextUtils.htmlEncode(services).replace("\n", "<br>") + "</td>" +
							"<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_note)))).replace("\n", "<br>") +
							"<br>-----<br>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_progress_note)))).replace("\n", "<br>") +
							"</td></tr>");
				} catch (IOException e) {        }
			} while (c.moveToNext());
			c.close();
		}
		// colSpan 4 produces the sum label, one empty cell and the price cell. It is written
		// whether or not any row was found.
		HtmlReports.writePaymentRow(activity, fileWriter, totPrice, 4 );
		try {
			fileWriter.append("</table>") ;
			HtmlReports.writeFooter(fileWriter, activity );
			fileWriter.append("</body></html>");
			// Flushing and closing before the viewer is started make sure the whole file is on
			// disk when the viewer reads it.
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
		}

	    String  bcpPth  = DatabaseInitializer.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_bcp_path) );
	    // The Uri is built for the configured backup path plus "HTML" and the same file name the
	    // writer used.
	    Uri intentURI = (new ActivityResultHelper()).getFileUri( activity,  bcpPth + File.separator + "HTML",
                    fileName );
	    Intent i1  = new Intent( activity, ActHtmlViewer.class );
	    i1.putExtra("fp", intentURI.toString() );
	    i1.putExtra( "thx", ThemeUtils.getUiTheme(activity) );
	    // NEW_TASK lets the Intent start from an Activity context in any state. REORDER_TO_FRONT
	    // brings an existing ActHtmlViewer in the task to the front instead of stacking a new one.
	    i1.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    i1.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
	    activity.startActivity( i1 );

	}

    /**
     * Writes a report of appointments within df to dt, in one of two modes. In PERSON_SEARCH_MODE
     * srchID is a customer id: the header shows that customer, and only rows whose participant
     * list contains the id are kept. In TEXT_SEARCH_MODE the header shows the pattern, and the SQL
     * adds a LIKE match on the title and note. Any other mode applies only the state and date
     * filters. The file goes to pth/HTML/fileName and is then opened in the viewer.
     */
    public static void exportFilteredReport(
            Activity activity, DatabaseHelper mHelper,
            long  srchID, Calendar df, Calendar dt,
            String pth, String fileName,
            String pattern, int searchMode
    ) {

        String likePattern = pattern;
        // In text mode an empty or null pattern ends the call before any file is created.
        // Otherwise "%" and "_" get a backslash in front so they match literally. For example,
        // "50%" becomes "50\%", and with the wildcards added below the argument is "%50\%%".
        if(searchMode == SearchReservationActivity.TEXT_SEARCH_MODE ) {
            if (pattern == null || pattern.isEmpty())
                return;
            likePattern = pattern.replace("%", "\\%")
                             .replace("_", "\\_");
        }
        FileWriter fileWriter = null;
        Resources res = activity.getResources();

        try {
            File rptFile = new File( pth + "/HTML" );
            if( !rptFile.exists() ) {
                rptFile.mkdirs();
            }
            rptFile = new File(rptFile, fileName );
            fileWriter = new FileWriter( rptFile );
        } catch (Exception e) {  }
        if( fileWriter == null ) {
            HtmlReports.showResultDialog(activity, false, "");
            return;
        }
        try {
            fileWriter.append( HtmlReports.readRawResource(activity, R.raw.rpt_hdr1) );
        } catch (IOException e) {     }

        ContentValues cv;
        // In person mode a missing or empty customer record ends the call right after the header
        // resource is written.
        if( searchMode == SearchReservationActivity.PERSON_SEARCH_MODE ) {
            cv = UserRecords.loadUserById( activity, srchID );
            if( cv == null || cv.size() == 0 )
                return;
            try {
                fileWriter.append(
                        "<table class=\"bbrdo\">" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.text_personName) +
                        ":</i></td><td><b>" +
                        htmlText(cv.get( res.getString(R.string.tc_user_surname) )) + " " +
                        htmlText(cv.get( res.getString(R.string.tc_user_name) )) +
                        "</b></td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.text_tel_no) +
                        ":</i></td><td>" +
                        htmlText(cv.get( res.getString(R.string.tc_user_tel_no) )) +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.text_email) +
                        ":</i></td><td>" +
                        htmlText(cv.get( res.getString(R.string.tc_user_email) )) +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.text_address) +
                        ":</i></td><td>" +
                        htmlText(cv.get( res.getString(R.string.tc_user_address) )) +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.text_Description) +
                        ":</i></td><td>" +
                        TextUtils.htmlEncode(cv.get( res.getString(R.string.tc_user_note) ).toString()).replace("\n", "<br>") +
                        "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.text_report) +
                        ":</i></td><td id=\"nowrp\"><b>" +
                                String.format(Locale.getDefault(), "%te %tB %tY", df, df, df) +
                        "&nbsp; .... &nbsp;" +
                                String.format(Locale.getDefault(), "%te %tB %tY", dt, dt, dt) +
                        "</b></td></tr>" +
                        "</table><p>");
            } catch (IOException e) {       }
        } else {
            // Outside person mode the header shows the raw pattern between "..." markers, encoded,
            // with the report period below it.
            try {
                fileWriter.append(
                        "<table class=\"bbrdo\">" +
                        "<tr>" +
                        "<td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.text_Description) +
                        ":</i></td><td>... " +
                        htmlText(pattern) +
                        " ... </td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        activity.getResources().getString(R.string.text_report) +
                        ":</i></td><td id=\"nowrp\"><b>" +
                                String.format(Locale.getDefault(), "%te %tB %tY", df, df, df) +
                        "&nbsp; .... &nbsp;" +
                                String.format(Locale.getDefault(), "%te %tB %tY", dt, dt, dt) +
                        "</b></td></tr>" +
                        "</table><p>");
            } catch (IOException e) {       }
        }
        String tbl  = res.getString(R.string.db_tbl_appointment);
        String[] cols = {BaseColumns._ID,
                res.getString(R.string.tc_rsv_year),
                res.getString(R.string.tc_rsv_month),
                res.getString(R.string.tc_rsv_day),
                res.getString(R.string.tc_rsv_hour),
                res.getString(R.string.tc_rsv_minute),
                res.getString(R.string.tc_rsv_end_hour),
                res.getString(R.string.tc_rsv_end_minute),
                res.getString(R.string.tc_rsv_duration),
                res.getString(R.string.tc_rsv_grp_id),
                res.getString(R.string.tc_rsv_state),
                res.getString(R.string.tc_rsv_title),
                res.getString(R.string.tc_rsv_note),
                res.getString(R.string.tc_rsv_progress_note),
                res.getString(R.string.tc_rsv_persons_list),
                res.getString(R.string.tc_rsv_srvcs)
        };
        // Same state and inclusive date-range condition as the group report, but without the group
        // filter.
        String   qwhr   =
                res.getString(R.string.tc_rsv_state) + " <> ? " +
                " AND ( strftime('%Y %m %d', " + res.getString(R.string.tc_rsv_year) +
                "||'-'||substr('0' || (" + res.getString(R.string.tc_rsv_month) +
                "+1), -2) ||'-'||substr('0' || (" + res.getString(R.string.tc_rsv_day) +
                "), -2),  '-0 day' ) BETWEEN " +
                "strftime('%Y %m %d', " + df.get(Calendar.YEAR)  +
                "||'-'||substr('0' || (" + df.get(Calendar.MONTH)  +
                "+1), -2) ||'-'||substr('0' || (" + df.get(Calendar.DAY_OF_MONTH) +
                "), -2),  '-0 day' ) AND strftime('%Y %m %d', " + dt.get(Calendar.YEAR)  +
                "||'-'||substr('0' || (" + dt.get(Calendar.MONTH)  +
                "+1), -2) ||'-'||substr('0' || (" + dt.get(Calendar.DAY_OF_MONTH) +
                "), -2),  '-0 day' ) )";

        // In text mode the WHERE clause gets one more LIKE condition on the concatenation of the
        // enabled fields. Only the title and description flags affect it.
        if (searchMode == SearchReservationActivity.TEXT_SEARCH_MODE) {
            SharedPreferences p = activity.getSharedPreferences( activity.getPackageName(), Context.MODE_PRIVATE);
            boolean  search_title_en  = p.getBoolean( activity.getString(R.string.appShPref_searchInTitle),
                    true );
            boolean  search_dscr_en   = p.getBoolean( activity.getString(R.string.appShPref_searchInDescr),
                    true );
            boolean  search_prgrs_en  = p.getBoolean( activity.getString(R.string.appShPref_searchInProgress),
                    true );
            boolean  search_include_todo = p.getBoolean( activity.getString(R.string.appShPref_searchIncludeTasks),
                    true);


            String qwhrdt;
            boolean  joinUsed = false;
            // Title and note are joined with SQL "||" and no separator. For example, title "Cut"
            // and note "blue" are matched as "Cutblue", so a pattern can span the boundary. In
            // SQLite "||" with a NULL operand yields NULL, which LIKE does not match.
            qwhrdt = qwhr + " AND ";
            if (search_title_en) {
                qwhrdt += activity.getString(R.string.tc_rsv_title);
                joinUsed = true;
            }
            if (search_dscr_en) {
                // The "||" goes in only when the title was added first, so a note-only search
                // produces a plain column name.
                if (joinUsed)
                    qwhrdt += "||";
                qwhrdt += activity.getString(R.string.tc_rsv_note);
            }
            // With both switches off the condition is NULL LIKE ?, which no row meets, so the report
            // lists nothing, as the search list does.
            if (!search_title_en && !search_dscr_en)
                qwhrdt += "NULL";
            // ESCAPE '\' makes the backslashes added to the pattern above mark literal "%" and
            // "_".
            qwhrdt += " LIKE ? ESCAPE '\\'";
            qwhr = qwhrdt;
        }
        String   ordby  = res.getString(R.string.tc_rsv_year) + "," +
                res.getString(R.string.tc_rsv_month) + "," +
                res.getString(R.string.tc_rsv_day) + "," +
                res.getString(R.string.tc_rsv_hour) + "," +
                res.getString(R.string.tc_rsv_minute);
        // The first argument is always the excluded state. In text mode the escaped pattern is
        // wrapped in "%" to match it as a substring, which SQLite LIKE compares without case for
        // ASCII letters.
        String[] params = {res.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)+""};
        if (searchMode == SearchReservationActivity.TEXT_SEARCH_MODE)
            params = new String[]{params[0], "%" + likePattern + "%"};

        Calendar      d     = Calendar.getInstance();

        // Person filtering is not in the SQL. It happens per row below, after the participant id
        // list is parsed.
        Cursor c    = mHelper.getReadableDatabase().query(tbl, cols, qwhr, params, null, null, ordby, null);

        try {
            fileWriter.append(
                    "<table class=\"bbrdo\"><tr>" +
                            "<th>" + activity.getResources().getString(R.string.text_appoitment_date) + "</th>" +
                            "<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
                            "<th>" + activity.getResources().getString(R.string.text_ServicesC) + "</th>" +
                            "<th>" + activity.getResources().getString(R.string.text_Participants) + "</th>" +
                            "<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
                            "</tr>");
        } catch (IOException e) {       }
        double totPrice = 0;
        if(c != null && c.moveToFirst()) {
            do {
                ArrayList<Long> persListSrch;

                persListSrch = AppointmentDb.parsePersonIds(c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_persons_list))));
                // contains compares boxed Long values by equality, so a row is kept only when its
                // parsed list holds srchID.
                if( SearchReservationActivity.PERSON_SEARCH_MODE == searchMode  ) {
                    if( !persListSrch.contains(srchID) )
                        continue;
                }

                int yr = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_year)));
                int mo = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_month)));
                int dy = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_day)));
                int hr = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_hour)));
                int mi = c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_minute)));
                int dr =
                        DateTimeFormats.minutesBetween(
                                c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_hour))),
                                c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_minute))),
                                c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_end_hour))),
                                c.getInt(c.getColumnIndex(res.getString(R.string.tc_rsv_end_minute)))
                        );

                long grp = c.getLong(c.getColumnIndex(res.getString(R.string.tc_rsv_grp_id)));

                d.set(yr, mo, dy);
                String dateStr = String.format(Locale.getDefault(), "%te %tB %tY", d, d, d);
                String tm = DateTimeFormats.formatClock(activity, hr, mi)
                                        + "<br>    <b>" + HtmlReports.formatDuration(activity, dr) + "</b>";
                String cmt      = c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_note)));
                ArrayList<Long> persList;

                // Services are summed into totPrice only for rows that passed the person filter,
                // since the filter's "continue" comes first.
                ContentValues cvSrvc = AppointmentDb.buildServicesSummary( c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_srvcs))), activity, mHelper);
                String services = "";
                if( cvSrvc != null ) {
                    if( cvSrvc.containsKey("txt"))
                        services = cvSrvc.getAsString("txt");
                    if( cvSrvc.containsKey("tot") )
                        totPrice += cvSrvc.getAsDouble("tot");
                }
                String nm = "";
                // Reuses the list parsed for the person filter. Each participant's display name is
                // encoded and joined with br tags.
                persList = persListSrch;
                for( int pno = 0; pno < persList.size(); pno++ )
                {
                    if( !nm.isEmpty() )
                        nm += "<br>";
                    nm +=   htmlText(CustomerDb.getCustomerDisplayName(activity, mHelper,
                            persList.get(pno), 2));
                }
                try {
                    // Cell order is date, title, services, participants, description. This matches
                    // the header written before the loop.
                    fileWriter.append( "<tr><td id=\"cdt1\">" + dateStr + " " + tm + "</td>" +
                            "<td>" + htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_title)))) + "</td>" +
                            "<td>" + TextUtils.htmlEncode(services).replace("\n", "<br>") + "</td>" +
                            "<td>" + nm + "<br>" +
                            "<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_note)))).replace("\n", "<br>") +
                            "<br>-----<br>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_progress_note)))).replace("\n", "<br>") +
                            "</td></tr>");
                } catch (IOException e) {        }
            } while (c.moveToNext());
            c.close();
        }
        // colSpan 3 gives the sum label followed directly by the price cell, with no empty cells
        // between.
        HtmlReports.writePaymentRow(activity, fileWriter, totPrice, 3);
        try {
            fileWriter.append("</table>") ;
            HtmlReports.writeFooter(fileWriter, activity );
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
        }

        String  bcpPth  = DatabaseInitializer.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_bcp_path) );
        Uri intentURI = (new ActivityResultHelper()).getFileUri( activity,  bcpPth + File.separator + "HTML",
                fileName );
        Intent i1  = new Intent( activity, ActHtmlViewer.class );
        i1.putExtra("fp", intentURI.toString() );
        i1.putExtra( "thx", ThemeUtils.getUiTheme(activity) );
        i1.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        i1.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        activity.startActivity( i1 );
    }

/**
 * Builds a full export: a period header, then the groups, services and customers tables, then the
 * reservations table from writeReservationsTable. It returns "/HTML/" plus the file name, or the
 * failure text when no writer could be opened. In silent mode the period and the included sections
 * come from the saved dialog preferences, and the viewer is opened afterwards. Otherwise the
 * period runs from today with no end, all sections are written, and no viewer is started. The
 * method is synchronized on the class, so concurrent calls run one at a time.
 */
public static synchronized String exportBackup(Activity activity, DatabaseHelper mHelper, boolean silent) {

    DatabaseInitializer mConfig = new DatabaseInitializer(activity);
    ContentValues cvConfig = DatabaseInitializer.readConfigValues(activity);
    Resources res = activity.getResources();
    Calendar d  = Calendar.getInstance();

    SharedPreferences p = activity.getSharedPreferences( activity.getPackageName(), Context.MODE_PRIVATE );

    String pth;
        // The default start is 00:00:00 today, and the default end is open. In non-silent mode
        // these defaults stay.
        long fDateTime = 0;
        long tDateTime = 0;
        Calendar fDate = Calendar.getInstance();

        fDate.setTimeInMillis(System.currentTimeMillis());
        fDate.set(Calendar.SECOND,0);
        fDate.set(Calendar.MINUTE,0);
        fDate.set(Calendar.HOUR_OF_DAY,0);
        fDateTime = fDate.getTimeInMillis();

        // A saved start above 0 replaces today only in silent mode. A saved end of 0 or less
        // becomes -1, an open bound.
        long savedFrom = p.getLong(activity.getString(R.string.appShPref_htmlDlg_from), 0);
        if( silent ) {
            if (savedFrom > 0) {
                fDate.setTimeInMillis(savedFrom);
                fDateTime = savedFrom;
            }
            tDateTime = p.getLong(activity.getString(R.string.appShPref_htmlDlg_to), 0);
            if (tDateTime <= 0)
                tDateTime = -1;
        }
        else
            tDateTime = -1;

    // The header label starts as the formatted start date followed by " ... ". The end date is
    // appended only when an end exists.
    String dh1 = DateTimeFormats.formatDayMonthYear(activity, fDate) + " ... ";
    // The file name is the resource name without ".html", then "_" and the start as YYYYMMDD. With
    // an end, "-" and the end as YYYYMMDD follow, and ".html" is added last. This gives
    // <base>_YYYYMMDD-YYYYMMDD.html.
    String fname = res.getString(R.string.backup_file_name).replace(".html","")
                + "_" + String.format(Locale.getDefault(), "%tY%tm%td", fDate, fDate, fDate );
    if( tDateTime > 0) {
        // fDate is reused for the end date. From here it holds the end, while fDateTime still
        // holds the start passed to writeReservationsTable.
        fDate.setTimeInMillis(tDateTime);
        dh1 += DateTimeFormats.formatDayMonthYear(activity, fDate);
        fname += "-" + String.format(Locale.getDefault(), "%tY%tm%td", fDate, fDate, fDate);
    }
    fname += ".html";
    // A blank configured path falls back to the external storage root.
    pth =  cvConfig.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
    if( pth.trim().equals("") )
        pth = Environment.getExternalStorageDirectory().getAbsolutePath();

    FileWriter fileWriter = null;

    try {
        File rptFile = new File( pth + "/HTML" );
        if( !rptFile.exists() ) {
            rptFile.mkdirs();
        }
        rptFile = new File(rptFile, fname );
        fileWriter = new FileWriter( rptFile );
    } catch (Exception e) {  }
    if( fileWriter == null ) {
        HtmlReports.showResultDialog(activity, false,"");
        return( res.getString(R.string.text_failed ) );
    }
    try {
        fileWriter.append( HtmlReports.readRawResource(activity,R.raw.rpt_hdr1) );
    } catch (IOException e) {     }
    try {
        fileWriter.append( "<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                activity.getResources().getString(R.string.text_report) +
                "</i></td><td><b>" + dh1 + "</b></td></tr></table><p>");
    } catch (IOException e) {     }

    boolean includeGroups = p.getBoolean( activity.getString(R.string.appShPref_htmlDlg_inc_groups), true );
    // "&&" binds tighter than "||", so the condition reads !silent || (silent && includeGroups).
    // The section is written whenever not silent, or when the groups flag is set.
    if( !silent || silent && includeGroups ) {
        try {
            fileWriter.append("<table class=\"bbrdo\"><tr><th>" +
                    activity.getResources().getString(R.string.text_Group) + "</th><th>" +
                    activity.getResources().getString(R.string.text_Description) +
                    "</th></tr>");
        } catch (IOException e) {
        }
        String tbl  = res.getString(R.string.db_tbl_servant);
        String[] cols = {
                res.getString(R.string.tc_servant_name),
                res.getString(R.string.tc_servant_surname),
                res.getString(R.string.tc_servant_note)
        };
        String   qwhr   = null;
        String[] params = null;

        // All groups are read in database order, with no filter or sort.
        Cursor c    = mHelper.getReadableDatabase().query(tbl, cols, qwhr, params, null, null, null, null);

        if(c != null && c.moveToFirst()) {
            Long    grp = new Long(0);
            do {
                // Any exception on a row drops that row and the loop goes on with the next one.
                try {
                    fileWriter.append( "<tr><td id=\"cgrpnm\">" +
                            htmlText(c.getString(c.getColumnIndex( res.getString(R.string.tc_servant_surname )))) + " " +
                            htmlText(c.getString(c.getColumnIndex( res.getString(R.string.tc_servant_name )))) +
                            "</td><td>" +
                            TextUtils.htmlEncode(c.getString(c.getColumnIndex( res.getString(R.string.tc_servant_note )))).replace("\n", "<br>") +
                            "</td></tr>");
                }
                catch (Exception e) {        }
            } while (c.moveToNext());
            c.close();
        }
        try {
            fileWriter.append("</table>");
        } catch (IOException e) {
        }
    }

    boolean includeServices = p.getBoolean( activity.getString(R.string.appShPref_htmlDlg_inc_srvcs), true );
    // Same rule as for groups, using the services flag.
    if( !silent || silent && includeServices ) {
        try {
            fileWriter.append("<table class=\"bbrdo\"><tr><th>" +
                    activity.getResources().getString(R.string.text_Service) + "</th><th>" +
                    activity.getResources().getString(R.string.text_reserv_duration).replace(":", "") + "</th><th>" +
                    activity.getResources().getString(R.string.text_PriceC).replace(":", "") + "</th><th>" +
                    activity.getResources().getString(R.string.text_Description) +
                    "</th></tr>");
        } catch (IOException e) {
        }
        String tbl = res.getString(R.string.db_tbl_service);
        String[] cols = {
                res.getString(R.string.tc_srvc_name),
                res.getString(R.string.tc_srvc_def_dur_mins),
                res.getString(R.string.tc_srvc_price),
                res.getString(R.string.tc_srvc_note)
        };
        String qwhr = null;
        String[] params = null;
        // Here the config value is trimmed before the split, so a leading space still yields the
        // first real word as the unit.
        String currency = " " + DatabaseInitializer.readConfigValue(activity,
                res.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        Cursor c = mHelper.getReadableDatabase().query(tbl, cols, qwhr, params, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            Long grp = new Long(0);
            do {
                try {
                    // Each service row shows its name, its default duration through
                    // formatDuration, its stored price text followed by the unit, and its note
                    // with br tags for newlines.
                    fileWriter.append("<tr><td id=\"cgrpnm\">" +
                            htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_srvc_name)))) +
                            "</td><td>" +
                            HtmlReports.formatDuration(activity, c.getInt(c.getColumnIndex(res.getString(R.string.tc_srvc_def_dur_mins)))) +
                            "</td><td>" +
                            htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_srvc_price)))) + currency +
                            "</td><td>" +
                            TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_srvc_note)))).replace("\n", "<br>") +
                            "</td></tr>");
                } catch (Exception e) {
                }
            } while (c.moveToNext());
            c.close();
        }
        try {
            fileWriter.append("</table>");
        } catch (IOException e) {
        }
    }

    boolean includeCustomers = p.getBoolean( activity.getString(R.string.appShPref_htmlDlg_inc_customers), true );
    // Same rule as for groups, using the customers flag.
    if( !silent || silent && includeCustomers ) {
        try {
            fileWriter.append("<table class=\"bbrdo\"><tr><th>" +
                    res.getString(R.string.text_CustomerC) + "</th><th>" +
                    res.getString(R.string.text_tel_no) + "<br>" +
                    res.getString(R.string.text_email) + "</th><th>" +
                    res.getString(R.string.text_address) + "</th><th>" +
                    res.getString(R.string.text_Description) +
                    "</th></tr>");
        } catch (IOException e) {
        }
        String tbl = res.getString(R.string.db_tbl_user);
        String[] cols = {
                res.getString(R.string.tc_user_surname),
                res.getString(R.string.tc_user_name),
                res.getString(R.string.tc_user_tel_no),
                res.getString(R.string.tc_user_email),
                res.getString(R.string.tc_user_address),
                res.getString(R.string.tc_user_note)
        };
        String qwhr = null;
        String[] params = null;

        Cursor c = mHelper.getReadableDatabase().query(tbl, cols, qwhr, params, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            Long grp = new Long(0);
            do {
                try {
                    // Phone and e-mail share one cell, separated by a br tag. Address and note are
                    // encoded with newlines turned into br tags.
                    fileWriter.append("<tr><td id=\"cgrpnm\">" +
                            htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_surname)))) + " " +
                            htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_name)))) +
                            "</td><td>" +
                            htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_tel_no)))) +
                            "<br>" +
                            htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_email)))) +
                            "</td><td>" +
                            TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_address)))).replace("\n", "<br>") +
                            "</td><td>" +
                            TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_note)))).replace("\n", "<br>") +
                            "</td></tr>");
                } catch (Exception e) {
                }
            } while (c.moveToNext());
            c.close();
        }
        try {
            fileWriter.append("</table>");
        } catch (IOException e) {
        }
    }
        // Passes fDateTime and tDateTime, where -1 means an open end. Passing -1 as top lets the
        // table follow the earlier tables in normal flow.
        HtmlReports.writeReservationsTable( activity, mHelper, mConfig, fDateTime, tDateTime, fileWriter,
                    -1 );
    try {
        HtmlReports.writeFooter(fileWriter, activity );
        fileWriter.append("</body></html>");
        fileWriter.flush();
        fileWriter.close();
    } catch (IOException e) {
    }

    // The Uri is built from the configured path, even when the file was written to the external
    // storage fallback above.
    String  bcpPth  = DatabaseInitializer.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_bcp_path) );
    Uri intentURI = (new ActivityResultHelper()).getFileUri( activity,  bcpPth + File.separator + "HTML",
            fname );

    // Only silent mode opens the viewer, and without REORDER_TO_FRONT. The non-silent caller gets
    // only the returned path.
    if( silent ) {
        Intent i1  = new Intent( activity, ActHtmlViewer.class );
        i1.putExtra("fp", intentURI.toString() );
        i1.putExtra( "thx", ThemeUtils.getUiTheme(activity) );
        i1.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        activity.startActivity( i1 );
    }

    // The returned path is relative to the storage folder, with a leading "/HTML/".
    return( "/HTML/" + fname);
}

    /**
     * Writes a grid report: hour rows down the left, one absolutely positioned column per day from
     * df up to dt (at most ten), a footer below the grid, and then the reservations list for the
     * same span. The file is named Rpt_ plus df as YYYYMMDD. The viewer is opened only when show
     * is true, and "/HTML/" plus the name is returned. df is moved forward in place by the day
     * loop, so the caller's Calendar ends up after the last column drawn.
     */
    public static synchronized String exportPeriodReport(
            Activity activity, DatabaseHelper mHelper, DatabaseInitializer mCfg, long serv,
            Calendar df, Calendar dt,
            boolean show ) {

        // The bounds are captured before the loop moves df, so the reservations table below still
        // covers the original start.
        long dateF = df.getTimeInMillis();
        long dateTo = dt.getTimeInMillis();

        String pth      = DatabaseInitializer.readConfigValues(activity).getAsString( activity.getResources().getString(R.string.app_cfg_param_bcp_path) );
        if(pth.trim().equals(""))
            pth     = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The name depends only on the start day, so a second report with the same start replaces
        // the file.
        String fname = "Rpt_" +
                String.format(Locale.getDefault(), "%tY%tm%td", df, df, df) +
                ".html";
        FileWriter fileWriter = null;

        try {
            File rptFile = new File( pth + "/HTML" );
            if( !rptFile.exists() ) {
                rptFile.mkdirs();
            }
            rptFile = new File(rptFile, fname );
            fileWriter = new FileWriter( rptFile );
        } catch (Exception e) {  }
        if( fileWriter == null ) {
            HtmlReports.showResultDialog(activity, false, "");
            return( activity.getResources().getString(R.string.text_file_not_saved ) );
        }
        try {
            // Two raw resources make the page start: tc1 first, then the shared report header.
            fileWriter.append( HtmlReports.readRawResource(activity, R.raw.tc1) );
            fileWriter.append( HtmlReports.readRawResource(activity, R.raw.rpt_hdr1) );
        } catch (IOException e) {     }

        // The grid rows depend on the start day's occupied hours. The returned row count sets
        // every column's height and the positions of the footer and table.
        int lastRow = HtmlReports.writeHourGrid( df.get(Calendar.YEAR), df.get(Calendar.MONTH),
                df.get(Calendar.DAY_OF_MONTH), activity, mHelper, mCfg, fileWriter );

        // The first day column starts at pixel 81, to the right of the hour labels.
        int left = 80 + 1;

        // at most ten day columns
        int i = 0;
        // One column per day while df is more than a second before dt. For example, df at 00:00
        // and dt three days later at 00:00 draw three columns.
        while ( df.getTimeInMillis()+1000 < dt.getTimeInMillis() ) {
            left = HtmlReports.writeDayColumn( lastRow, left,
                    df.get(Calendar.YEAR),
                    df.get(Calendar.MONTH),
                    df.get(Calendar.DAY_OF_MONTH),
                    true, activity, mHelper, mCfg, fileWriter );
            // Days are added through Calendar, which handles month and year ends.
            df.add(Calendar.DAY_OF_MONTH, 1);
            if( i > 8 )
                break;
            i++;
        }
        try {
            // The footer sits one row below the last grid row. With 20 rows it is at 21 * 33 = 693
            // px.
            fileWriter.append("<div class=\"lbl\" style=\" position: absolute; top: " +
                    (lastRow+1)*htmlCellHeight + "px; left: 20px; text-align: center; color: #000;\">'" +
                            activity.getString(R.string.app_name) + "' " +
                            activity.getResources().getString(R.string.text_fotterLogoSuffix)
                            + "</div>");
            // The table starts three rows below the last grid row. With 20 rows, top is 23 * 33 =
            // 759 px.
            lastRow += 3;
            HtmlReports.writeReservationsTable( activity, mHelper, mCfg, dateF, dateTo, fileWriter,
                    lastRow*htmlCellHeight );
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
        }

        String  bcpPth  = DatabaseInitializer.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_bcp_path) );
        Uri intentURI = (new ActivityResultHelper()).getFileUri( activity,  bcpPth + File.separator + "HTML",
                fname );

        if( show ) {
            Intent i1  = new Intent( activity, ActHtmlViewer.class );
            i1.putExtra( "thx", ThemeUtils.getUiTheme(activity) );
            i1.putExtra("fp", intentURI.toString() );
            i1.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            i1.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            activity.startActivity(i1);
        }
        return  "/HTML/" + fname;
    }

	/**
	 * Writes the to-do task report to the tasks file name in the HTML folder and opens it in the
	 * viewer. whatMask 1 keeps only tasks linked to a reservation, whatMask 2 keeps only unlinked
	 * ones, and any other value keeps both. Tasks due after dueTs and tasks marked done are always
	 * left out. isDoneMask and dueTs_direction are only passed to describeFilter for the header
	 * text.
	 */
	public static void exportTasksReport(int whatMask, int isDoneMask,
                                         int dueTs_direction, long dueTs,
                                         Activity activity, DatabaseHelper dbHelper) {

        DatabaseInitializer mConfig     = new DatabaseInitializer(activity);
        ContentValues   cvConfig        = DatabaseInitializer.readConfigValues(activity);


        // A blank configured path falls back to the external storage root, as in exportBackup.
        String pth =  cvConfig.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));
        if( pth.trim().equals("") )
            pth = Environment.getExternalStorageDirectory().getAbsolutePath();

		FileWriter fileWriter = null;

            File rptFile = null;
            try {
                rptFile = new File(pth + "/HTML");
                if (!rptFile.exists()) {
                    rptFile.mkdirs();
                }
                // rptFile is kept outside the try block because its name is needed for the viewer
                // Uri at the end.
                rptFile = new File(rptFile, activity.getString(R.string.tasksHtml_fileName));
                fileWriter = new FileWriter(rptFile);
            } catch (Exception e) {
            }
            if (fileWriter == null) {
                HtmlReports.showResultDialog(activity, false, "");
                return;
            }
        try {
            fileWriter.append( HtmlReports.readRawResource(activity, R.raw.rpt_hdr1) );
        } catch (IOException e) {     }

        Calendar d      = Calendar.getInstance();
        try {
            fileWriter.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.text_report) +
                    "</i></td><td><b>" +
                    String.format(Locale.getDefault(), "%te %tB %tY", d, d, d) +
                    "</b></td></tr><tr><td>" +
                    activity.getResources().getString(R.string.text_Tasks) + "</td><td>" +
                    ToDoTasksActivity.describeFilter(whatMask, isDoneMask, dueTs_direction, activity)
                    +
                    "</table><p>");
        } catch (IOException e) {
        }
        try {
            fileWriter.append("<table class=\"bbrdo\"><tr><th>" +
                    activity.getResources().getString(R.string.text_Due) +
                    "</th><th>" + activity.getResources().getString(R.string.text_Title) +
                    "</th><th>" + activity.getResources().getString(R.string.text_Description) +
                    "</th><th>" + activity.getResources().getString(R.string.text_Progress) +
                    "</th></tr>");
        } catch (IOException e) {
        }

        // A null task list ends the call after the table header is written.
        ArrayList<PersonRecord> tdList = TodoTaskStore.loadAllTodoTasks(activity, dbHelper);
        if( tdList == null )
            return;
        Calendar      d1     = Calendar.getInstance();
        // todayDate is 23:59:59 of yesterday and tmrDate is 23:59:59 of today. A time between them
        // counts as today, with a day difference of 0.
        Calendar d2 = Calendar.getInstance();
        d2.add( Calendar.DAY_OF_MONTH, -1 );
        d2.set(Calendar.HOUR_OF_DAY, 23 );
        d2.set(Calendar.MINUTE, 59 );
        d2.set(Calendar.SECOND, 59 );
        long todayDate = d2.getTimeInMillis();
        d2.add( Calendar.DAY_OF_MONTH, 1 );
        long tmrDate = d2.getTimeInMillis();

        ContentValues cvRsv = null;
        // Maps group ids to full names, used to label tasks that are linked to a reservation.
        HashMap<Long, String> mapPerson = ServantDao.getIdToFullNameMap( activity, dbHelper );

        for( PersonRecord task : tdList ) {
            // Filters run in this order: due after dueTs, link state against whatMask, then done
            // == 1. A task failing any of them is skipped.
            if( task.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)) > dueTs )
                continue;
            if( whatMask == 2 &&
                    task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))
                            != -1 )
                continue;
            if( whatMask == 1 &&
                    task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))
                            == -1 )
                continue;
            if( task.getValues().getAsInteger(activity.getString(R.string.tc_todotask_done)) == 1 )
                continue;

            // A task linked to a reservation with subitem id -1 takes the reservation's start
            // time. Every other task takes its own due timestamp.
            d.setTimeInMillis( (task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1) &&
                    task.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)) == -1 ?
                    ToDoTasksActivity.reservationTimeMillis( task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),
                            activity, dbHelper )
                    :
                    task.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts))
            );

            // The clock text is taken before d is shifted by whole days below, so it shows the
            // task's own time of day.
            String dt = DateTimeFormats.formatClock(activity, d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE));

            // count whole days to today; tasks more than 5370 days away are skipped
            int numDaysDiff = 0;
            // Steps d one day at a time until it lands in today, counting the steps. For example,
            // a task at 10:00 tomorrow is past tmrDate; one step back puts it at 10:00 today, so
            // the count is 1. A task at 15:00 yesterday steps forward once, so the count is -1.
            if( d.getTimeInMillis() > tmrDate ) {
                while ( d.getTimeInMillis() > tmrDate ) {
                    d.add( Calendar.DAY_OF_MONTH, -1 );
                    if( ++numDaysDiff > 5*1074 )
                        break;
                }
                if( numDaysDiff > 5*1074 )
                    continue;
            }
            else if( d.getTimeInMillis() < todayDate ) {
                while ( d.getTimeInMillis() < todayDate ) {
                    d.add( Calendar.DAY_OF_MONTH, 1 );
                    if( --numDaysDiff < -5*1074 )
                        break;
                }
                if( numDaysDiff < -5*1074 )
                    continue;
            }
            // Today shows a bold "Today" label before the time. Past tasks show a negative count
            // with the plural day unit. Future tasks show "+n", with the singular unit only for n
            // = 1.
            if( numDaysDiff == 0 )
                dt = "&nbsp;&nbsp;&nbsp;" + "<b>" + activity.getString(R.string.text_Today) + "</b>" +
                        "&nbsp;&nbsp;@&nbsp;" + dt;
            else if( numDaysDiff < 0 )
                dt = "" + numDaysDiff + "&nbsp;&nbsp;" +
                        activity.getString(R.string.text_unit_days) +
                        "&nbsp;&nbsp;@&nbsp;" + dt;
            else if( numDaysDiff > 0 )
                dt = "" + "+" + numDaysDiff + "&nbsp;&nbsp;" +
                        (numDaysDiff == 1 ? activity.getString(R.string.text_unit_day)
                                : activity.getString(R.string.text_unit_days) ) +
                        "&nbsp;&nbsp;@&nbsp;" + dt;

            String title = "";
            // For linked tasks the reservation is loaded, and its group name, title and
            // participant list form the title. A reservation that can't be loaded drops the task.
            // Unlinked tasks use their own title.
            if( task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 ) {
                cvRsv = AppointmentDb.getAppointmentValues( task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),
                        activity, dbHelper );
                if( cvRsv == null )
                    continue;
                title   = htmlText(TodoListAdapter.buildPersonLabel(activity, dbHelper,
                        mapPerson.get( cvRsv.getAsLong( activity.getString(R.string.tc_rsv_grp_id) ) ),
                        cvRsv.getAsString( activity.getString(R.string.tc_rsv_title) ),
                        cvRsv.getAsString( activity.getString(R.string.tc_rsv_persons_list) )
                        ));
            }
            else {
                title = htmlText(task.getValues().getAsString(activity.getString(R.string.tc_todotask_title)));
            }
            String desc = "";
            String progr = "";
            // Linked tasks take description and progress from the reservation loaded in this same
            // pass. Unlinked tasks take their own fields.
            desc = task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 ?
                    cvRsv.getAsString( activity.getString(R.string.tc_rsv_note) ) :
                    task.getValues().getAsString(activity.getString(R.string.tc_todotask_desc));
            progr = task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 ?
                    cvRsv.getAsString( activity.getString(R.string.tc_rsv_progress_note) ) :
                    task.getValues().getAsString(activity.getString(R.string.tc_todotask_progress));

            try {
                // Each row shows the relative due label, the title, and the encoded description
                // and progress with br tags for newlines. Any exception drops only that row.
                fileWriter.append( "<tr><td id=\"cgrpnm\">" + dt + "</td><td>" + title + "</td><td>" +
                        TextUtils.htmlEncode(desc).replace("\n", "<br>") + "</td><td>" +
                        TextUtils.htmlEncode(progr).replace("\n", "<br>") + "</td></tr>");
            } catch (Exception e) {        }
        }
        try {
            fileWriter.append("</table>") ;
            HtmlReports.writeFooter(fileWriter, activity );
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
        }

        // Uses the name the writer was opened with to build the viewer Uri under the configured
        // path.
        String fname = rptFile.getName();
        String bcpPth =  DatabaseInitializer.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        Uri intentURI = (new ActivityResultHelper()).getFileUri( activity,  bcpPth + File.separator + "HTML",
                fname );
        Intent i1  = new Intent( activity, ActHtmlViewer.class );
        i1.putExtra("fp", intentURI.toString() );
        i1.putExtra( "thx", ThemeUtils.getUiTheme(activity) );
        i1.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        i1.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        activity.startActivity( i1 );
    }



    /**
     * Refills entries 1 to 15 of colorPalette from the group color resources, leaving entry 0 as
     * it is. Each color int is printed as hex. An opaque ARGB value such as ff336699 has eight
     * digits, loses its first two, and is stored as "#336699".
     */
    private static void initColorPalette(Context context) {

        // The loop covers entries 1 up to the array length minus one, which is 15 for the 16-entry
        // array.
        for(int i = 1; i < colorPalette.length; i++) {
            int id = -1;

            switch(i){
                case 1:
                    id = R.color.cu_group1_hColor;
                    break;
                case 2:
                    id = R.color.cu_group2_hColor;
                    break;
                case 3:
                    id = R.color.cu_group3_hColor;
                    break;
                case 4:
                    id = R.color.cu_group4_hColor;
                    break;
                case 5:
                    id = R.color.cu_group5_hColor;
                    break;
                case 6:
                    id = R.color.cu_group6_hColor;
                    break;
                case 7:
                    id = R.color.cu_group7_hColor;
                    break;
                case 8:
                    id = R.color.cu_group8_hColor;
                    break;
                case 9:
                    id = R.color.cu_group9_hColor;
                    break;
                case 10:
                    id = R.color.cu_group10_hColor;
                    break;
                case 11:
                    id = R.color.cu_group11_hColor;
                    break;
                case 12:
                    id = R.color.cu_group12_hColor;
                    break;
                case 13:
                    id = R.color.cu_group13_hColor;
                    break;
                case 14:
                    id = R.color.cu_group14_hColor;
                    break;
                case 15:
                    id = R.color.cu_group15_hColor;
                    break;
            }
            // ContextCompat.getColor returns the ARGB int. "%x" prints it in lower-case hex
            // without leading zeros.
            colorPalette[i] = String.format( "%x", ContextCompat.getColor(
                    context, id) );

            // drop the alpha byte
            if(colorPalette[i].length() > 6)
                colorPalette[i] = colorPalette[i].substring(2, colorPalette[i].length());
            colorPalette[i] = "#" + colorPalette[i];
        }
    }

    /**
     * Draws the time rows of the period grid: for each slot, a horizontal line div and a
     * right-aligned time label, stepping 33 px down from a top of 33. Start and stop hours come
     * from the config and are widened to cover occupied hours over 7 days from the given date. The
     * stop hour gets only its first slot. Returns the number of rows. For example, hours 8 to 10
     * with 30-minute slots give rows 8:00, 8:30, 9:00, 9:30 and 10:00, which is 5 rows.
     */
    public static int writeHourGrid(int yr, int mo, int dy, Activity activity, DatabaseHelper mHelper, DatabaseInitializer cfgHelper,
                                    FileWriter fileWriter) {

        ContentValues cv = DatabaseInitializer.readConfigValues(activity);
        // Only the hour part of each "H:MM" config value is used for the range. Each hour is split
        // into steps of slot_size minutes.
        int slot_size = Integer.parseInt( cv.getAsString(activity.getResources().getString(R.string.app_cfg_param_time_slot_size)) );

        String  startTimeStr = cv.getAsString(activity.getResources().getString(R.string.app_cfg_param_show_from_hour));
        String  stopTimeStr  = cv.getAsString(activity.getResources().getString(R.string.app_cfg_param_show_to_hour));

        int startHour   = Integer.parseInt(startTimeStr.split(":")[0].trim());
        int startMins   = Integer.parseInt(startTimeStr.split(":")[1].trim());
        int stopHour    = Integer.parseInt(stopTimeStr.split(":")[0].trim());
        int stopMins    = Integer.parseInt(stopTimeStr.split(":")[1].trim());

        // The occupied-hours result gives the earliest hour in [0] and the latest in [1], with -1
        // meaning none. It can only widen the configured range, never narrow it.
        int[] temp      = AppointmentCache.getOccupiedHoursForRange(activity, mHelper, yr, mo, dy, 7);
        if( temp[0] != -1 && temp[0] < startHour )
            startHour   = temp[0];
        if( temp[1] != -1 && temp[1] > stopHour )
            stopHour    = temp[1];

        Calendar d      = Calendar.getInstance();

        int top  = htmlCellHeight;
        int left = 1;
        int hr = startHour;
        int i  = 0;
        // The do-while draws at least one hour even when stopHour is below startHour.
        do {
            d.set(Calendar.HOUR_OF_DAY, hr);
            d.set(Calendar.MINUTE, 0);

            for (int m = 0; m < 60; m += slot_size) {
                String hourMinsStr = "";
                // Hours past 23 are labelled modulo 24, so hour 25 shows as 1:00.
                if( hr >= 24 )
                    hourMinsStr =
                        DateTimeFormats.formatClock(activity, hr % 24, m);
                else
                    hourMinsStr =
                            DateTimeFormats.formatClock(activity, hr, m);
                int   adj = 0;
                // The label starts at pixel 3 plus 9 px for each character short of 8. A
                // 4-character "9:00" starts at 3 + 4 * 9 = 39.
                left = 1 + adj + 2;
                // right-align short labels
                if ( hourMinsStr.length() < 8)
                    left += (8-hourMinsStr.length())*9;
                try {
                    // The line div sits at the row top. Its label sits 4 px lower.
                    fileWriter.append( "<div class=\"hr\" style=\"position: absolute; top: "
                            + top + "px; left: 1px; \"></div>");
                    fileWriter.append( "<div class=\"lbl\" style=\"position: absolute; top: " + (top+4) + "px; left: " + left + "px;\">" +
                            hourMinsStr + "</div>");
                }
                catch (IOException e) {        }
                top += htmlCellHeight;

                i++;
                // Ends the minute loop after the first slot of the stop hour, so the grid ends on
                // that hour's full-hour line.
                if( hr == stopHour )
                    break;
            }
        } while( ++hr <= stopHour );

        return i;
    }

    /**
     * Draws one day of the period grid starting at pixel left: a colored block per appointment
     * item, a vertical separator after the rightmost sub-column, and a day header over the
     * column's full width. Items from DayViewBuilder carry a row (vertical slot), a column
     * (sub-column for overlaps), a span and a color index. Returns the left edge for the next day.
     * Labels are drawn only when bold is true.
     */
    public static int writeDayColumn(int    rows,
                                     int    left,
                                     int    yr,
                                     int    mo,
                                     int    dy,
                                     boolean bold,
                                     Activity activity,
                                     DatabaseHelper mHelper, DatabaseInitializer mCfg, FileWriter fileWriter
    ) {
        // Runs on every call, so the palette reflects the current color resources before any index
        // is used.
        initColorPalette(activity);
        Calendar d      = Calendar.getInstance();
        d.set(Calendar.YEAR, yr);
        d.set(Calendar.MONTH, mo);
        d.set(Calendar.DAY_OF_MONTH, dy);
        // Only the date of d is used, for loading items and for the header. Hour 1 keeps it on the
        // intended day.
        d.set(Calendar.HOUR_OF_DAY, 1);

        int cols;
        int right;

        ArrayList<AppointmentItem> slotItm =   DayViewBuilder.loadAppointmentItems( activity,
                mHelper, mCfg, rows, d.get(Calendar.YEAR), d.get(Calendar.MONTH),
                d.get(Calendar.DAY_OF_MONTH),
                0 );

        if( slotItm != null ) {
            cols = 1;
            right = 0;

            for(AppointmentItem itm : slotItm) {
                // lft1 holds the item's vertical pixel offset (row + 1 header row, times 33), and
                // top1 its horizontal offset (column * 136 from left). For example, row 2, column
                // 1 at left 81 gives 99 and 217.
                int lft1    = itm.getRow()*htmlCellHeight + htmlCellHeight;
                int top1    = itm.getColumn()*htmlDayColumnStep + left;
                // right tracks the largest horizontal offset and cols the highest sub-column plus
                // one. Both size the separator and the header.
                if(right < top1)
                    right = top1;
                if(cols < itm.getColumn()+1)
                    cols = itm.getColumn()+1;
                // Half the block height. A span of 2 gives 2 * 33 / 2 - 2 = 31, so the block is 62
                // px tall. A span of 1 gives 16 - 2 = 14.
                int halfb = itm.getSpan()*htmlCellHeight/2 - 2;

                try {
                    // An empty div whose four borders share one color draws a solid rectangle, 132
                    // px wide and 2 * halfb tall, set 2 px below its row line.
                    fileWriter.append( "<div class=\"gc3\" " +
                                    "style=\"position: absolute; " +
                                    "border-top: " + halfb + "px solid " +
                                    colorPalette[itm.getColorIndex()] +
                                    "; border-bottom: " + halfb + "px solid " +
                                    colorPalette[itm.getColorIndex()] +
                                    "; border-left: " + (htmlDayColumnWidth/2) + "px solid " +
                                    colorPalette[itm.getColorIndex()] +
                                    "; border-right: " + (htmlDayColumnWidth/2) + "px solid " +
                                    colorPalette[itm.getColorIndex()] +
                                    "; top: " + (lft1+2) +
                                    "px; left: " + top1 + "px;" +
                                    "\"></div>" );
                    int   adj = 0;
                    int padtop = 4;
                    if (itm.getSpan() > 1 ) {
                        // Multi-row blocks push the label down toward the middle: halfb - 13 for
                        // labels under 16 characters, halfb - 17 for longer ones. For a span of 2
                        // with a short label that is 31 - 13 = 18 px. Single-row blocks use 4.
                        padtop = itm.getLabel().length() < 16 ? halfb - 8 - 5 : halfb - 17;
                    }

                    if( bold ) {
                        fileWriter.append(
                                "<div class=\"lbl\" " +
                                        "style=\"position: absolute; " +
                                        "top: " + ( (lft1+2+0)+adj ) + "px; " +
                                        "left: " + (top1+0) + "px; " +
                                        "width: " + htmlDayColumnWidth + "px; " +
                                        "height: " + (2*halfb) + "px; " +
                                        "padding-top: " + padtop + "px; " +
                                        " color: #ffffff; " +
                                        "text-align: center;" +
                                        "\">" +
                                        htmlText(itm.getLabel()) +
                                        "</div>" );
                    }

                }
                catch (IOException e) {        }
            }
        }

        else {
            // With no items the separator is placed as for a single empty sub-column starting at
            // left. A negative left is clamped to 0.
            right = left;
            if( right <= 0)
                right = 0;
            cols = 1;
        }
        try {
            // The vertical separator starts below the header row and is rows * 33 px tall, drawn
            // as a 1 px black left border, 136 px past right.
            fileWriter.append("<div style=\"position: absolute; top: 33px; left: " + (0+right+htmlDayColumnStep) +
                    "px; border-top: " + rows*htmlCellHeight + "px solid #000; border-left: 1px solid #000; \"></div>");
        } catch (IOException e) {}
        String bg_color = "#ececec";
        String fmt = "color: #000; font-weight:normal;";
        try {
                    // Sundays get a pink header background and a red bold label. Other days use a
                    // grey background with normal black text.
                    if (d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        bg_color = "#ffdddd";
                        fmt = "color: #cc0000; font-weight:bold;";
                    }
                    // The header background is again a border-only div, cols * 136 - 4 px wide and
                    // two half-cells tall, at the top of the page.
                    fileWriter.append("<div class=\"\" " +
                    "style=\"position: absolute; " +
                    "border-top: " + htmlCellHeight/2 + "px solid " +
                    bg_color +
                    "; border-bottom: " + htmlCellHeight/2 + "px solid " +
                    bg_color +
                    "; border-left: " + (cols*htmlDayColumnStep/2 - 2) + "px solid " +
                    bg_color +
                    "; border-right: " + (cols*htmlDayColumnStep/2 - 2) + "px solid " +
                    bg_color +
                    "; top: " + 0 +
                    "px; left: " + left + "px;\"></div>");
                    fileWriter.append( "<div class=\"lbl\" " +
                    "style=\"position: absolute; " +
                    "top: 0px; " +
                    "left: " + left + "px; " +
                    "width: " + (cols*htmlDayColumnStep-2) + "px; " +
                    "height: " + (htmlCellHeight) + "px; " +
                    "padding-top: 4px; " +
                    " text-align: center; " +
                    (d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "color: #AA0000; font-weight:bold;" :
                    fmt) +
                    " \">" +
                    String.format(Locale.getDefault(), "%ta %te %tb", d, d, d ) + "</div>" );
        }
        catch (IOException e) {        }
        // The next column starts 140 px after the rightmost sub-column's offset. For example, left
        // 81 with one sub-column returns 221.
        return( right+htmlDayColumnStep+4 );

    }


    /**
     * Reads a raw resource as UTF-8 text line by line, ending each line with "\n". readLine
     * removes "\r\n" or "\n", so line endings come out as "\n" and a final newline is always
     * present. Returns null if the charset is unsupported or reading fails.
     */
    private static String readRawResource( Context context, int id ) {
        InputStream  input = context.getResources().openRawResource(id);
        BufferedReader r = null;
		try {
			r = new BufferedReader( new InputStreamReader(input,"UTF-8")
				);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
        StringBuilder total = new StringBuilder();
        String line;
        try {
			while ((line = r.readLine()) != null) {
			    total.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		}
        return total.toString();
    }

    /**
     * Shows a one-button dialog titled with the report string. On success the message is the
     * "saved" text plus fname with "/mnt" removed. On failure it is the "not saved" text, and
     * fname is not used. Nothing is shown for a null or finishing Activity, and any exception from
     * show() is caught. It is synchronized on the class, like the export methods.
     */
    public static synchronized void showResultDialog(
            Activity activity, final boolean success, final String fname )
    {
        if(activity == null || activity.isFinishing() )
            return;
        AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(activity).create();
        if( success ) {
            alertDialog.setTitle(activity.getResources().getString(R.string.text_report));
            alertDialog.setMessage(
                    activity.getResources().getString(R.string.text_file_saved) +
                            ":\n" + fname.replace("/mnt", ""));
            // The OK button only cancels the dialog, and nothing else runs on close.
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        } else {
            alertDialog.setTitle(activity.getResources().getString(R.string.text_report));
            alertDialog.setMessage(activity.getResources().getString(R.string.text_file_not_saved));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        // show() can throw when the Activity's window is no longer valid. The exception is caught
        // so a report export does not fail because of the dialog.
        try {
            alertDialog.show();
        }
        catch (Exception e) {}
    }


}

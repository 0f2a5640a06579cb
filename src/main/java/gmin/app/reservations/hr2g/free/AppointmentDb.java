/*
 * Stores, queries and exports appointment rows in the SQLite table named by the db_tbl_appointment
 * resource, looking up most table and column names from string resources on each call. Date-keyed
 * helpers (move, copy, delete, day and range queries) select rows by year, 0-based month and day
 * columns, and most of them filter on the APPOINTMENT_STATE_OK or APPOINTMENT_STATE_IN_CACHE
 * state. Writes that change a day are bracketed by DayCacheUpdater calls. Reminder helpers turn
 * each appointment's reminder and SMS reminder modes into fire timestamps, and exportAppointments
 * writes index-tagged Base64 fields that restoreAppointment reads back by the same index numbers.
 * showFooter fills the hosting Activity's footer bar from one row plus its customers, services and
 * servant; every method is static and works only on the database helper and context passed in.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.backup.BackupManager;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.FooterAnimator;
import app.backup.GroupMode;
import app.backup.PersonRecord;
import app.backup.ReminderUtils;
import app.backup.ServantDao;
import app.backup.ServiceTable;
import app.backup.TimerWidget;
import gmin.app.reservations.hr2g.free.PhoneList;
import app.prefs.DayCacheUpdater;
import app.prefs.ReminderScheduler;
import app.search.Appointment;
import app.backup.ServiceItem;

/**
 * Cursor.getColumnIndex may return -1, and lint's Range check flags passing that straight into the
 * cursor getters used throughout this class; the annotation switches that check off for the whole
 * class.
 */
@SuppressLint("Range")
public class AppointmentDb {
    /**
     * Moves every APPOINTMENT_STATE_OK row dated on the old day to the new day by rewriting only
     * its year, month and day columns in one UPDATE, so ids, times and all other fields stay as
     * they were. Months are 0-based like Calendar.MONTH, because the SQL date expressions
     * elsewhere in the class add 1 to them. Rows in other states on the old day are left in place.
     */
    public static void moveAppointments(Context ctx, DatabaseHelper mDbHelper, int oldDayYear, int oldDayMonth, int oldDayDay, int dayYear, int dayMonth, int dayDay) {
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String WHERE = ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND " +
                ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        // The placeholders bind the OK state first and then the old year, 0-based month and day,
        // in the same order as the ? marks in WHERE.
        String WHERE_CONDITION[] = {"" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), "" + oldDayYear, "" + oldDayMonth, "" + oldDayDay};

        ContentValues values = new ContentValues();
        values.put(ctx.getResources().getString(R.string.tc_rsv_year), dayYear);
        values.put(ctx.getResources().getString(R.string.tc_rsv_month), dayMonth);
        values.put(ctx.getResources().getString(R.string.tc_rsv_day), dayDay);
        // The old day's cache call, with argument 2, runs while the rows still sit on that day,
        // and the target day's call, with argument 1, runs after the UPDATE, so each call sees the
        // table as it is at that point; reordering them changes what each one finds.
        DayCacheUpdater.update(oldDayYear, oldDayMonth, oldDayDay, 2, ctx, mDbHelper);
        mDbHelper.getWritableDatabase().update(DB_TABLE, values, WHERE, WHERE_CONDITION);
        DayCacheUpdater.update(dayYear, dayMonth, dayDay, 1, ctx, mDbHelper);
    }

    /**
     * Parses a comma-separated list of customer ids such as "3,-1,x,7" into [3, 7]: -1 entries and
     * tokens that are not whole numbers are dropped, and null or blank input gives an empty list.
     * Only the whole string is trimmed, so a token such as " 7" with a space fails Long.parseLong
     * and is skipped; the writer in removePersonFromAppointments joins ids with bare commas, the
     * form read here.
     */
    public static ArrayList<Long> parsePersonIds(String data) {
        ArrayList<Long> v = new ArrayList<>();
        v.clear();
        if(data==null)
            return v;
        if(data.trim().length()>0){
            String tokens[] = data.trim().split(",");

            for(String token:tokens){
                // A parse failure on the first parseLong skips both the -1 test and the add, so a
                // bad token never leaves a partial entry.
                try {
                    if(Long.parseLong(token)!=-1)
                        v.add(Long.parseLong(token));
                }catch(Exception e){}
            }
        }
        return v;
    }
    
    /**
     * Builds the footer's services text and total price from an appointment's services string.
     * Each parsed entry is looked up in ServiceTable and unknown ids are skipped. The text lists
     * the found service names one per line, then a line "( duration / payment units )" where
     * duration is the sum of the services' default minutes. Returns ContentValues with keys "txt"
     * and "tot"; they stay "" and 0.0 when no entry resolves.
     */
    public static ContentValues buildServicesSummary(String data, Context c, DatabaseHelper mDbHelper) {
        String txt="";
        double tot=0;
        boolean anyOk=false;
        int serviceDurations=0;
        ContentValues v = new ContentValues();
        v.put("txt", "");
        v.put("tot", (double) 0.0);
        // Each element is a ServiceItem carrying a service id, a quantity and an optional price,
        // as built by parseServiceList.
        ArrayList<ServiceItem> persons = AppointmentDb.parseServiceList(data);

        for(int i=0;i<persons.size();i++){
            ContentValues person = ServiceTable.getValuesById(persons.get(i).getServiceId(), c, mDbHelper);
            if(person==null || person.size()==0)
                continue;
            String s = person.getAsString(c.getResources().getString(R.string.tc_srvc_name));
            // An entry price of -1.0 is the marker parseServiceList leaves when the entry has no
            // usable price, and then the catalog price from the service row is used. Example:
            // "5:1,8:2:12.5" where service 5 costs 20 in the catalog gives tot = 20 + 12.5 = 32.5.
            double price = persons.get(i).getPrice()==-1.0 ? person.getAsDouble(c.getResources().getString(R.string.tc_srvc_price)) : persons.get(i).getPrice();
            int serviceDuration = person.getAsInteger(c.getResources().getString(R.string.tc_srvc_def_dur_mins));
            tot+=price;
            serviceDurations+=serviceDuration;
            // Names are joined with newlines, so the first name has no leading break.
            if(!txt.isEmpty())
                txt+="\n";
            txt+=s;
            anyOk=true;
        }
        // The bracketed duration and payment line is appended only once at least one service
        // resolved, so an appointment whose services are all unknown yields empty text.
        if(anyOk==true) {
            txt+="\n"+" ( ";
            String durationTxt = DateTimeFormats.formatDuration(c, serviceDurations);
            txt += durationTxt;
            // The payment unit config value is trimmed and cut at the first comma or space,
            // keeping only its first token with a leading space: "abc, def" becomes " abc". An
            // empty config value leaves just the single space.
            String units = DatabaseInitializer.readConfigValue(c, c.getResources().getString(R.string.appCfg_paymentUnits)).trim();
            units = " "+units.split("[,\\ ]")[0];
            String decimals = "%.0f";
            // Whole totals print without decimals and any fraction prints with two: 30.0 becomes
            // "30" and 32.5 becomes "32.50". String.format uses the default locale, so the decimal
            // separator follows the device.
            if((tot%1.0)!=0.0) {
                decimals = "%.2f";
            }
            String payment = String.format(decimals, tot);
            txt += " / "+payment+units;
            txt += " )";
        }
        v.put("txt", txt);
        v.put("tot", (double) tot);
        return v;
    }

    /**
     * Parses the services string: comma-separated entries of the form id:quantity[:price]. An
     * entry with fewer than two colon parts, or whose id is missing, unparsable or not above zero,
     * is skipped; an unparsable quantity becomes 0 and a missing or unparsable price becomes -1.0.
     * Example: "5:1,0:3,8:2:12.5,9" yields (5,1,-1.0) and (8,2,12.5). data must not be null, since
     * split is called on it without a check, unlike parsePersonIds.
     */
    public static ArrayList<ServiceItem> parseServiceList(String data) {
        String tokens[];
        ArrayList<ServiceItem> v = new ArrayList<>();
        int cnt=0;
        tokens = data.split(",");
        for(String token:tokens){
            String subTokens[]=token.split(":");
            if(subTokens.length>=2){
                long id=-1;
                try {
                    id=Long.parseLong(subTokens[0]);
                }catch(Exception ex){}
                int quantity=0;
                try {
                    quantity=Integer.parseInt(subTokens[1]);
                }catch(Exception ex){}
                double price=-1.0;
                try {
                    // When only id and quantity are present, subTokens[2] throws
                    // ArrayIndexOutOfBoundsException, which the catch swallows, leaving price at
                    // -1.0.
                    price=Double.parseDouble(subTokens[2]);
                }catch(Exception ex){}
                if(id<=0)
                    continue;
                // cnt always equals the current list size, so add(cnt, …) appends in input order.
                v.add(cnt,new ServiceItem(id, quantity, price));
                cnt++;
            }
        }
        return v;
    }

    /**
     * Displays the footer info bar for the given appointment.
     */
        public static void showFooter(long parentId, Activity activity, DatabaseHelper mDbHelper, boolean teamUpMulti) {

            // All six footer text fields are cleared first, so an early return when the
            // appointment row is missing leaves them empty instead of showing an earlier
            // appointment's text.
            TextView txt = activity.findViewById(R.id.fotter_hour_tv);
            txt.setText("");

            txt = activity.findViewById(R.id.fotter_dur_tv);
            txt.setText("");

            txt = activity.findViewById(R.id.fotter_cu_name);
            txt.setText("");


            TextView txt1 = (TextView) activity.findViewById(R.id.fotter_srvcs_tv);
            txt1.setText("");

            txt1 = (TextView) activity.findViewById(R.id.fotter_text);
            txt1.setText("");

            txt1 = (TextView) activity.findViewById(R.id.fotter_text2);
            txt1.setText("");

            // getAppointmentValues returns null for an unknown id; the footer then stays cleared
            // and is never made visible, because the visibility and animation steps come last.
            ContentValues c1 = getAppointmentValues(parentId, activity, mDbHelper);
            if( c1 == null)
                return;
            ContentValues values;

//------ <contact_name>--

            values = new ContentValues();
            // Each customer in the persons list adds a line "surname name / phone"; ids whose
            // customer row cannot be loaded are skipped, and the name view is written only once at
            // least one customer loads, so it stays empty otherwise.
            String customerName = "";
            ArrayList<Long> personIds = AppointmentDb.parsePersonIds(c1.getAsString(activity.getResources().getString(R.string.tc_rsv_persons_list)));
            for (Long aLong : personIds) {
                values = CustomerDb.loadCustomerValues(aLong, activity, mDbHelper);
                if(values==null)
                    continue;
                String name = values.getAsString(activity.getResources().getString(R.string.tc_user_surname)) + " " + values.getAsString(activity.getResources().getString(R.string.tc_user_name)) + " / " + values.getAsString(activity.getResources().getString(R.string.tc_user_tel_no));
                if (customerName.length() > 0)
                    customerName += "\n";
                customerName += name;
                txt = (TextView) activity.findViewById(R.id.fotter_cu_name);
                txt.setText(customerName);
            }
//------ </contact_name>--

//------ <duration>--

            String viewText = DateTimeFormats.formatDuration(activity, DateTimeFormats.minutesBetween(c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_hour)),
                    c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_minute)),
                    c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_end_hour)),
                    c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_end_minute))));

            // The note and progress note fill the two free-text lines; viewText, the start-to-end
            // duration computed just above through DateTimeFormats.minutesBetween, is placed later
            // inside the hour block.
            txt1 = (TextView) activity.findViewById(R.id.fotter_text);
            txt1.setText(c1.getAsString(activity.getResources().getString(R.string.tc_rsv_note)));

            txt1 = activity.findViewById(R.id.fotter_text2);
            txt1.setText(c1.getAsString(activity.getResources().getString(R.string.tc_rsv_progress_note)));
//------ </duration>--

            ContentValues c2 = ServantDao.getServantValues(c1.getAsLong(activity.getResources().getString(R.string.tc_rsv_grp_id)), activity, mDbHelper);
            // The servant row for the appointment's group id supplies the button background;
            // without it the method stops here, leaving the hour, duration, services, click
            // handlers and footer visibility unset while names and notes are already written.
            if( c2 == null)
                return;
            // getSelectorResId turns the servant's tc_servant_const_id into the resource id used
            // as the footer button's background.
            int bgResourceId = ServantDao.getSelectorResId(activity, c2.getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id)));
            LinearLayout imgv = activity.findViewById(R.id.fotter_btn);
            imgv.setBackgroundResource(bgResourceId);
            final Activity act = activity;
            // Tapping the footer button calls showAddButton, which hides the footer and, in the
            // main calendar activity, shows the add button again.
            imgv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddButton(act);
                }
            });
            // view_hour and setup_footer_dimensions are plain statement labels that only group
            // steps; nothing breaks out of them, so both blocks run in order.
            view_hour:{
//----- <view_hour>----

                Calendar currTime = Calendar.getInstance();
                // Seconds are zeroed before the five-field set, which leaves the seconds field
                // alone, so the formatters see the appointment's date and clock time with zero
                // seconds. The stored month is used directly as Calendar.MONTH, which is 0-based.
                currTime.set(Calendar.SECOND, 0);

                currTime.set(c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_year)),
                        c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_month)),
                        c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_day)),
                        c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_hour)),
                        c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_minute))
                );

                // formatWeekday and formatDayMonth read the Calendar, while formatClock takes the
                // raw hour and minute, so the third line does not depend on the Calendar.
                String hourTitle_1 = DateTimeFormats.formatWeekday(activity, currTime);
                String hourTitle_2 = DateTimeFormats.formatDayMonth(activity, currTime);
                String hourTitle_3 = DateTimeFormats.formatClock(activity, c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_hour)), c1.getAsInteger(activity.getResources().getString(R.string.tc_rsv_minute)));

                // The hour view shows three lines: weekday, then day and month, then start clock
                // time.
                hourTitle_1 = hourTitle_1 + '\n' + hourTitle_2 + '\n' + hourTitle_3;

                txt = activity.findViewById(R.id.fotter_hour_tv);
                txt.setText(hourTitle_1);

                // teamUpMulti switches the hour text from white to a fixed opaque colour given as
                // an ARGB literal.
                txt.setTextColor(teamUpMulti == true ? 0xfff0ff00 : Color.WHITE);

                txt = activity.findViewById(R.id.fotter_dur_tv);
                txt.setText(viewText);

                // The services line is hidden when the stored services string is empty or when no
                // entry resolved to a known service, since buildServicesSummary then returns an
                // empty "txt".
                ContentValues values1 = buildServicesSummary(c1.getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, mDbHelper);
                String summary = (values1 == null || !values1.containsKey("txt")) ? "" : values1.getAsString("txt");

                if(c1.getAsString(activity.getResources().getString(R.string.tc_rsv_srvcs)).isEmpty() || summary.isEmpty() ){
                    ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
                }
                else {
                    ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.VISIBLE);
                    ((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setText(summary);
                }
                // Only the map activity gets a click handler on listview_footerC; onFooterClick
                // casts the activity to MapMainOSMAct, and this instanceof check is what keeps
                // that cast valid.
                if (activity instanceof MapMainOSMAct) {
                    (activity.findViewById(R.id.listview_footerC)).setOnClickListener(view -> {
                        onFooterClick(activity, parentId, view);
                    });
                }
                // In CsAppMl21Activity the rsv_rtc_duration_btn view is bound to a refresh
                // callback for this appointment: an existing callback is called with refresh and
                // this appointment's id, otherwise a new TimerWidget is built with the same
                // arguments.
                if (activity instanceof CsAppMl21Activity) {
                    // A no-argument Handler binds to the Looper of the thread running showFooter,
                    // so the callback posts back to that thread.
                    Handler hr = new Handler();
                    CsAppMl21Activity mcontext = (CsAppMl21Activity) activity;
                    if (mcontext.getRefreshCallback() != null) {
                        mcontext.getRefreshCallback().refresh(activity, mDbHelper, hr, null, (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn), parentId, false);
                    } else {
                        // The new TimerWidget is stored on the activity, so the next showFooter
                        // call in the same activity takes the refresh branch and reuses it.
                        mcontext.setRefreshCallback(new TimerWidget(activity, mDbHelper, hr, null, (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn), parentId, false));
                    }
                }
//----- </view_hour>----
            }
            setup_footer_dimensions:
            {

                int width1 = activity.getResources().getDisplayMetrics().widthPixels;
                int height1 = activity.getResources().getDisplayMetrics().heightPixels;

                // The footer container's height is forced to the calInfoFotter_height dimension
                // before it is shown, so the bar opens at that fixed size; setLayoutParams then
                // requests a new layout pass.
                ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) (((LinearLayout) activity.findViewById(R.id.listview_footerA)).getLayoutParams());

                // getDimensionPixelSize converts the dimension resource to whole pixels for the
                // current display density.
                params.height = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
                ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(params);

                ((LinearLayout) activity.findViewById(R.id.listview_footerA)).invalidate();

                // Visibility and the animation on listview_footerB come last, so the footer
                // appears only after all its fields are filled.
                activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);

                (( LinearLayout) activity.findViewById(R.id.listview_footerB) ).startAnimation(
                        AnimationUtils.loadAnimation(activity, R.anim.anim_fotter_infobar));

            }
        }

    /**
     * Updates one row by primary key with just the given columns; other columns keep their values.
     * The result is always true and does not tell whether any row matched.
     */
    public static boolean updateAppointment(long parentId, ContentValues values, Context activity, DatabaseHelper mDbHelper) {
        String DB_TABLE = activity.getResources().getString(R.string.db_tbl_appointment);
        String WHERE = "_id = ?";
        String[] WHERE_CONDITION = {""+parentId};
        mDbHelper.getWritableDatabase().update(DB_TABLE, values, WHERE, WHERE_CONDITION);
        return true;
    }


    /**
     * Reports whether any appointment not in the IN_CACHE state, dated today or later in local
     * time, has a regular or SMS reminder firing more than 15 seconds from now. The SQL narrows
     * rows by state, by at least one reminder mode not being -1 and by date; the loop then
     * computes each fire time with ReminderUtils.getReminderTime and stops at the first one past
     * the margin.
     */
    public static boolean hasUpcomingReminder(Context ctx, DatabaseHelper mDbHelper) {
        boolean hasUpcomingReminder = false;
        // now is read once before the query, so every reminder is compared against the same
        // instant.
        long now = System.currentTimeMillis();
        java.util.Calendar apointmentTime = Calendar.getInstance();
        apointmentTime.set(Calendar.SECOND, 0);

        String DB_TABLE = ctx.getString(R.string.db_tbl_appointment);
        // Only the columns the loop reads are fetched, plus id, state and reminder minutes.
        String[] cols = {ctx.getString(R.string.tc_id), ctx.getString(R.string.tc_rsv_year), ctx.getString(R.string.tc_rsv_month),
                ctx.getString(R.string.tc_rsv_day), ctx.getString(R.string.tc_rsv_hour), ctx.getString(R.string.tc_rsv_minute),
                ctx.getString(R.string.tc_rsv_state), ctx.getString(R.string.tc_reminder_minutes),
                ctx.getString(R.string.tc_reminder_mode), ctx.getString(R.string.tc_sms_reminder_mode)
        };
        Cursor c;
        // The stored date parts are rebuilt into SQLite datetime text: the month gets +1 because
        // rows keep 0-based months, and substr('0' || n, -2) pads to two digits, so month 8
        // becomes '09' and month 10 gives '011' cut to '11'. strftime with the '-0 day' modifier
        // adds nothing, but returns NULL for text that is not a valid datetime, and such a row
        // fails the comparison and is left out.
        String where = ctx.getString(R.string.tc_rsv_state) + " <> ?  AND ( " + ctx.getString(R.string.tc_reminder_mode) + " <> ? OR "
                + ctx.getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( "+
                "strftime('%Y-%m-%d %H:%M:%S', " +
                ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ctx.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                ctx.getString(R.string.tc_rsv_day) + "), -2)  ||' '||substr('0' || (" +
                ctx.getString(R.string.tc_rsv_hour) + "), -2)  ||':'||substr('0' || (" +
                ctx.getString(R.string.tc_rsv_minute) + "), -2)  ||':'||'00', '-0 day' ) >= DATETIME('now', 'localtime', 'start of day') )";

        // The placeholders bind, in order, the excluded IN_CACHE state and -1 for both reminder
        // mode columns, the value computeReminderTime also treats as no reminder.
        String[] where_statement = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "-1", "-1"};
        c = mDbHelper.getWritableDatabase().query(DB_TABLE, cols, where, where_statement, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // The loop repeats the SQL mode test row by row, so a row with both modes at
                    // -1 never reaches the time calculation.
                    if (c.getLong(c.getColumnIndex(ctx.getString(R.string.tc_reminder_mode))) != -1 ||
                            c.getLong(c.getColumnIndex(ctx.getString(R.string.tc_sms_reminder_mode))) != -1) {
                        // One Calendar is reused for every row; only the five date and time fields
                        // are replaced, seconds are zeroed again after the set, and milliseconds
                        // keep the value from Calendar.getInstance.
                        apointmentTime.set(c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_year))),
                                c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_month))),
                                c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_day))),
                                c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_hour))),
                                c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_minute)))
                        );
                        apointmentTime.set(Calendar.SECOND, 0);
                        long appointmentTimestamp = apointmentTime.getTimeInMillis();
                        long reminderTimestamp = ReminderUtils.getReminderTime(c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_reminder_mode))),
                                appointmentTimestamp);
                        // The 15000 ms margin ignores reminders due within the next 15 seconds:
                        // with now at T, a reminder at T+10 s does not count while one at T+20 s
                        // does. The SMS reminder is checked only when the regular one does not
                        // already qualify.
                        if (reminderTimestamp > (now+15000)) {
                            hasUpcomingReminder = true;
                            break;
                        }

                        reminderTimestamp = ReminderUtils.getReminderTime(c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_sms_reminder_mode))),
                                appointmentTimestamp);
                        if (reminderTimestamp > (now+15000)) {
                            hasUpcomingReminder = true;
                            break;
                        }
                    }
                } while (c.moveToNext());
            }
        }
        // The cursor is closed after the loop on every path, including the early break.
        if (c != null)
            c.close();
        return hasUpcomingReminder;
    }

/**
 * Turns an appointment Calendar into its reminder fire time, moving cal in place. Modes 1 to 6
 * subtract 5, 15 or 30 minutes or 1, 2 or 4 hours; modes 7 to 10 move to the previous day at
 * 08:00, 11:00, 16:00 or 19:00. Example: an appointment at 14:30 gives 14:15 for mode 2 and 08:00
 * the day before for mode 7. Mode -1 returns 0 without touching cal; any other unlisted mode
 * returns the appointment time itself with seconds and milliseconds cleared.
 */
private static long computeReminderTime(java.util.Calendar cal, int mode) {
    // -1 is checked before seconds are cleared, so the caller's Calendar is left exactly as passed
    // for a disabled reminder, and the 0 result never passes the future-time tests in
    // buildReminderValues.
    if (mode == -1)
        return 0;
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
            // Day-before modes subtract a day of year first, which rolls into the previous month
            // or year as needed, then pin hour and minute, so the appointment's own clock time
            // does not matter.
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
    }

    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
}


    /**
     * Returns bit flags over the customers in a persons list: 0x01 when at least one loaded
     * customer has a non-empty phone number, 0x02 when at least one has a non-empty e-mail.
     * Example: one customer with only a phone and another with only an e-mail give 0x03. Null or
     * blank lists, -1 ids, unparsable tokens and customers that cannot be loaded contribute
     * nothing, and an exception within one token is swallowed so the remaining tokens are still
     * checked.
     */
    public static int getContactFlags(String persons_list, Context ctx, DatabaseHelper mDbHelper) {
        ContentValues values;
        // Flags start at 0, which is also the result for a null or empty list.
        int flags_contact = 0;
        if(persons_list==null)
            return 0;
        if(persons_list.trim().length()>0){
            String tokens[] = persons_list.trim().split(",");
            for(String token:tokens){
                try {
                    if(Long.parseLong(token)!=-1) {
                        values = CustomerDb.loadCustomerValues(Long.parseLong(token), ctx, mDbHelper);
                        if(values == null || values.size()==0)
                            continue;
                        if (!values.getAsString(ctx.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) {
                            flags_contact |= 0x01;
                        }
                        if (!values.getAsString(ctx.getResources().getString(R.string.tc_user_email)).isEmpty()) {
                            flags_contact |= 0x02;
                        }
                    }
                }catch(Exception e){}
            }
        }
        return flags_contact;
    }

    /**
     * Deletes every APPOINTMENT_STATE_OK row on the given day; rows in other states on that day
     * remain. DayCacheUpdater is called with argument 2 before the delete, the same order
     * moveAppointments uses for the day it empties.
     */
    public static void deleteAppointmentsOnDate(Context context, DatabaseHelper mDbHelper, int dayYear, int dayMonth, int dayDay) {
        String DB_TABLE = context.getResources().getString(R.string.db_tbl_appointment);
        String WHERE = context.getResources().getString(R.string.tc_rsv_state) + " = ? AND " + context.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + context.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                + context.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        // Binds the OK state and the year, 0-based month and day in the order of the ? marks.
        String[] WHERE_CONDITION = {""+context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), ""+dayYear, ""+dayMonth, ""+dayDay};
        DayCacheUpdater.update(dayYear, dayMonth, dayDay, 2, context, mDbHelper);
        mDbHelper.getWritableDatabase().delete(DB_TABLE, WHERE, WHERE_CONDITION);
    }

    /**
     * Deletes every row of the appointment table regardless of state and returns whether the
     * delete call reported a positive row count.
     */
    public static boolean deleteAllAppointments(Activity activity, DatabaseHelper mDbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_appointment);
        int result = mDbHelper.getWritableDatabase().delete(table, null, null);
        if(result>0)
            return true;
        else
            return false;
    }

    /**
     * Duplicates every APPOINTMENT_STATE_OK row of the old day onto the new day as new rows: the
     * columns put below are copied from the source row with year, month and day replaced, and _id
     * is left out so SQLite assigns a new one. Columns not put take their column default, NULL
     * when none is declared. The source rows are not changed.
     */
    public static void copyAppointmentsToDate(Context ctx, DatabaseHelper mDbHelper, int oldDayYear, int oldDayMonth, int oldDayDay, int dayYear, int dayMonth, int dayDay) {
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String WHERE = ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                + ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String WHERE_CONDITION[] = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), ""+oldDayYear, ""+oldDayMonth, ""+oldDayDay};
        // "*" fetches every column so the copy loop can read any of them by name.
        String[] resultColumns = new String[] { "*" };
        ContentValues values = new ContentValues();
        Cursor c  = mDbHelper.getWritableDatabase().query(DB_TABLE, resultColumns, WHERE, WHERE_CONDITION, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // One ContentValues is reused for every row and cleared at the start of each
                    // pass, so nothing from the previous row reaches the next insert.
                    values.clear();
                    values.put(ctx.getResources().getString(R.string.tc_rsv_year), dayYear);
                    values.put(ctx.getResources().getString(R.string.tc_rsv_month), dayMonth);
                    values.put(ctx.getResources().getString(R.string.tc_rsv_day), dayDay);
                    values.put(ctx.getResources().getString(R.string.tc_rsv_repeat_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_repeat_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_seq_id), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_id))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_seq_to_date), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_to_date))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_duration), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_loc_lat), c.getDouble(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_loc_lat))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_loc_lng), c.getDouble(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_loc_lng))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_state), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_state))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_title), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_note), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_note))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));
                    values.put(ctx.getResources().getString(R.string.tc_reminder_minutes), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_minutes))));
                    values.put(ctx.getResources().getString(R.string.tc_reminder_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_progress_note), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_progress_note))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_persons_list), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_persons_list))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_srvcs), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_srvcs))));
                    // insertOrThrow raises SQLException on a failed insert, which ends this method
                    // at that row; copies already inserted stay.
                    mDbHelper.getWritableDatabase().insertOrThrow(DB_TABLE, null, values);
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        // Only the target day is passed to DayCacheUpdater, with argument 1, after all copies are
        // in; the source day keeps its rows.
        DayCacheUpdater.update(dayYear, dayMonth, dayDay, 1, ctx, mDbHelper);
    }

    /**
     * Removes one customer id from the persons list of every appointment: when other ids remain
     * the list is rewritten without it, and when it was the only id the appointment itself is
     * deleted. Reminders are then rescheduled through both ReminderScheduler classes.
     */
    public static void removePersonFromAppointments(long remove_ID, Activity activity, DatabaseHelper mDbHelper) {
        String DB_TABLE = activity.getResources().getString(R.string.db_tbl_appointment);
        // Only id and persons list are fetched, since the scan needs nothing else.
        String[] resultColumns = new String[] { activity.getResources().getString(R.string.tc_id), activity.getResources().getString(R.string.tc_rsv_persons_list) };
        ArrayList<Long> idsList = new ArrayList<Long>();
        idsList.clear();
        ContentValues values=new ContentValues();
        // The scan has no WHERE clause, so rows in every state are checked.
        Cursor c  = mDbHelper.getWritableDatabase().query(DB_TABLE, resultColumns, null, null, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Long id = new Long(c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                    String strDataList = c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_persons_list)));
                    ArrayList<Long> v = AppointmentDb.parsePersonIds(strDataList);
                    if (v.size() != 0) {
                        // remove_ID is a primitive long, which does not narrow to int, so v.remove
                        // boxes it and calls remove(Object), deleting the first element equal by
                        // value rather than by index. An id listed twice therefore stays once.
                        if (v.contains(remove_ID)) {
                            v.remove(remove_ID);
                            // Example: list "4,9,12" with remove_ID 9 is rewritten as "4,12",
                            // joined with bare commas; list "9" leaves nothing, so that row's id
                            // is queued for deletion instead.
                            if (v.size() > 0) {            //if not the only one
                                String strFinal = "";
                                for (Long aLong : v) {
                                    long person_id = aLong;
                                    if (strFinal.length() > 0)
                                        strFinal += ",";
                                    strFinal += person_id;
                                }
                                values.clear();
                                values.put(activity.getResources().getString(R.string.tc_rsv_persons_list), strFinal);
                                updateAppointment(id.longValue(), values, activity, mDbHelper);
                            } else {
                                idsList.add(new Long(id.longValue()));
                            }
                        }
                    }

                } while (c.moveToNext());
            }
        }
        // Queued rows are deleted after the scan has finished reading the cursor, one primary key
        // at a time.
        for (Long aLong : idsList) {
            long _id = aLong;
            String DB_TABLE2 = activity.getResources().getString(R.string.db_tbl_appointment);
            String WHERE = activity.getResources().getString(R.string.tc_id) + " = ?";
            String WHERE_CONTENT[] = {""+_id};
            mDbHelper.getWritableDatabase().delete(DB_TABLE2, WHERE, WHERE_CONTENT);
        }
        if(c!=null)
            c.close();
        // Two classes share the simple name ReminderScheduler: the imported app.prefs one receives
        // rescheduleAll, and the app.backup one, written with its full name to avoid the clash,
        // receives schedule with the current time and argument 2.
        new ReminderScheduler().rescheduleAll(activity, mDbHelper);
        new app.backup.ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
    }
    
    /**
     * Deletes one appointment by primary key, then calls the app.backup ReminderScheduler with the
     * current time and argument 2; the result is always true whether or not a row matched.
     */
    public static boolean deleteAppointment(long parentId, Activity activity, DatabaseHelper mDbHelper) {
        boolean result=true;
        String DB_TABLE = activity.getResources().getString(R.string.db_tbl_appointment);
        String WHERE = "_id = ?";
        String[] WHERE_CONTENT = {""+parentId};
        mDbHelper.getWritableDatabase().delete(DB_TABLE, WHERE, WHERE_CONTENT);
        new app.backup.ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
        return result;
    }

    /**
     * Serialises every appointment row into a list of text records, one entry per row in cursor
     * order, and returns null when the query yields no row. Each record opens with the dr string,
     * the row id and the gt string, holds 25 fields tagged 0 to 24, each written as lt + index +
     * gt, the Base64 text of the value, then nlt + index + gt, and closes with the ndr string.
     * Only the first entry is prefixed by the ltt, header and nltt strings.
     */
    public static ArrayList<String> exportAppointments(Context activity, DatabaseHelper mDbHelper) {
        ArrayList<String> buffer = new ArrayList<>();
        String DB_TABLE = activity.getResources().getString(R.string.db_tbl_appointment);
        // HEADER_VALUE comes from the a15f string resource and is written once, at the front of
        // the first record.
        String HEADER_VALUE = activity.getResources().getString(R.string.a15f);
        String resultColumns[] = new String[] {activity.getResources().getString(R.string.tc_id) };
        Cursor c = mDbHelper.getWritableDatabase().query(DB_TABLE, resultColumns, null, null, null, null, null, null);
        String XML_MAIN_ENTITY_START1 = activity.getResources().getString(R.string.lt);
        String XML_MAIN_ENTITY_START2 = activity.getResources().getString(R.string.nlt);
        String XML_MAIN_ENTITY_START3 = activity.getResources().getString(R.string.gt);
        String XML_MAIN_ENTITY_START4 = activity.getResources().getString(R.string.dr);
        String XML_MAIN_ENTITY_START5 = activity.getResources().getString(R.string.ndr);
        String SERVICES_DATA = "";
        SERVICES_DATA += activity.getResources().getString(R.string.ltt);
        SERVICES_DATA += HEADER_VALUE;
        SERVICES_DATA += activity.getResources().getString(R.string.nltt);
        // A null cursor and an empty result both take the else branch.
        if (c != null && c.moveToFirst()) {
            int c_index=0;
            do {
                // Each row is reloaded in full through getAppointmentValues, because the query
                // above fetches only ids.
                Long id = new Long(c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                SERVICES_DATA += XML_MAIN_ENTITY_START4+id+XML_MAIN_ENTITY_START3;
                ContentValues values = getAppointmentValues(id.longValue(), activity, mDbHelper);
                PersonRecord record = new PersonRecord(id.longValue(), values);
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"0"+XML_MAIN_ENTITY_START3;
                // Values become text with +"", so a null column turns into the text "null" before
                // Base64 encoding and numbers use their Java string form. The index numbers are
                // the contract with restoreAppointment, for example 0 repeat mode, 3 to 5 year,
                // 0-based month and day, 17 persons list, 18 services, 23 and 24 end hour and
                // minute; changing an index here needs the same change there.
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_repeat_mode))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"0"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"1"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_seq_id))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"1"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"2"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsString(activity.getResources().getString(R.string.tc_rsv_seq_to_date))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"2"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"3"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_year))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"3"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"4"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_month))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"4"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"5"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_day))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"5"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"6"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_hour))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"6"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"7"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_minute))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"7"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"8"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_duration))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"8"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"9"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_state))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"9"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"10"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsString(activity.getResources().getString(R.string.tc_rsv_title))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"10"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"11"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsString(activity.getResources().getString(R.string.tc_rsv_note))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"11"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"12"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsLong(activity.getResources().getString(R.string.tc_rsv_grp_id))+"");

                SERVICES_DATA += XML_MAIN_ENTITY_START2+"12"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"13"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_reminder_minutes))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"13"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"14"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_reminder_mode))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"14"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"15"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsString(activity.getResources().getString(R.string.tc_rsv_progress_note))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"15"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"16"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_sms_reminder_mode))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"16"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"17"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsString(activity.getResources().getString(R.string.tc_rsv_persons_list))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"17"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"18"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsString(activity.getResources().getString(R.string.tc_rsv_srvcs))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"18"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"19"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsDouble(activity.getResources().getString(R.string.tc_rsv_loc_lat))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"19"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"20"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsDouble(activity.getResources().getString(R.string.tc_rsv_loc_lng))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"20"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"21"+XML_MAIN_ENTITY_START3;
                // Indices 21 and 22 hold the rtc start and duration as Long, which
                // getAppointmentValues fills with c.getLong for every row it finds.
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsLong(activity.getResources().getString(R.string.tc_rsv_rtc_start_ts))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"21"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"22"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsLong(activity.getResources().getString(R.string.tc_rsv_rtc_duration_ms))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"22"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"23"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_end_hour))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"23"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START1+"24"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += BackupManager.base64Encode(record.getValues().getAsInteger(activity.getResources().getString(R.string.tc_rsv_end_minute))+"");
                SERVICES_DATA += XML_MAIN_ENTITY_START2+"24"+XML_MAIN_ENTITY_START3;
                SERVICES_DATA += XML_MAIN_ENTITY_START5;
                // c_index counts the records already added, so add(c_index++, …) appends in cursor
                // order.
                buffer.add(c_index++, SERVICES_DATA);
                // only the first record carries the header
                SERVICES_DATA = "";
            } while (c.moveToNext());
        } else {
            // Callers get null, not an empty list, when there are no appointments and must check
            // for it.
            buffer = null;
        }
        if(c!=null)
            c.close();
        return buffer;
    }

    /**
     * Loads one row by primary key into ContentValues keyed by the resource column names, each
     * column copied at the SQL type read below; _id itself is not included. Returns null when no
     * row has that id, so a caller gets either the full set or nothing.
     */
    public static ContentValues getAppointmentValues(long pkey, Context activity, DatabaseHelper mDbHelper) {
        // The new ContentValues is filled only when the row exists; on a miss the reference is
        // replaced by null rather than returned empty.
        ContentValues values = new ContentValues();
        String DB_TABLE = activity.getResources().getString(R.string.db_tbl_appointment);
        String[] resultColumns = new String[] { "*" };
        String WHERE = activity.getResources().getString(R.string.tc_id) + " = ?";
        String[] WHERE_CONDITION = {""+pkey};
        Cursor c = mDbHelper.getWritableDatabase().query(DB_TABLE, resultColumns, WHERE, WHERE_CONDITION, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            values.put(activity.getResources().getString(R.string.tc_rsv_repeat_mode), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_repeat_mode))));
            values.put(activity.getResources().getString(R.string.tc_rsv_seq_id), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_seq_id))));
            values.put(activity.getResources().getString(R.string.tc_rsv_seq_to_date), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_seq_to_date))));
            values.put(activity.getResources().getString(R.string.tc_rsv_year), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_year))));
            values.put(activity.getResources().getString(R.string.tc_rsv_month), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_month))));
            values.put(activity.getResources().getString(R.string.tc_rsv_day), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_day))));
            values.put(activity.getResources().getString(R.string.tc_rsv_hour), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_hour))));
            values.put(activity.getResources().getString(R.string.tc_rsv_minute), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_minute))));
            values.put(activity.getResources().getString(R.string.tc_rsv_end_hour), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_end_hour))));
            values.put(activity.getResources().getString(R.string.tc_rsv_end_minute), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_end_minute))));
            values.put(activity.getResources().getString(R.string.tc_rsv_duration), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_duration))));
            values.put(activity.getResources().getString(R.string.tc_rsv_state), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_state))));
            values.put(activity.getResources().getString(R.string.tc_rsv_title), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_title))));
            values.put(activity.getResources().getString(R.string.tc_rsv_note), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_note))));
            values.put(activity.getResources().getString(R.string.tc_rsv_grp_id), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_grp_id))));
            values.put(activity.getResources().getString(R.string.tc_reminder_minutes), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_reminder_minutes))));
            values.put(activity.getResources().getString(R.string.tc_reminder_mode), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_reminder_mode))));
            values.put(activity.getResources().getString(R.string.tc_sms_reminder_mode), c.getInt(c.getColumnIndex(activity.getResources().getString(R.string.tc_sms_reminder_mode))));
            values.put(activity.getResources().getString(R.string.tc_rsv_progress_note), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_progress_note))));
            values.put(activity.getResources().getString(R.string.tc_rsv_persons_list), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_persons_list))));
            values.put(activity.getResources().getString(R.string.tc_rsv_srvcs), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_srvcs))));
            values.put(activity.getResources().getString(R.string.tc_rsv_loc_lat), c.getDouble(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_loc_lat))));
            values.put(activity.getResources().getString(R.string.tc_rsv_loc_lng), c.getDouble(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_loc_lng))));
            values.put(activity.getResources().getString(R.string.tc_rsv_rtc_start_ts), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
            values.put(activity.getResources().getString(R.string.tc_rsv_rtc_duration_ms), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
        } else {
            values = null;
        }
        if(c!=null)
            c.close();
        return values;
    }


    /**
     * Builds the pending reminder entries for appointments not in the IN_CACHE state that have at
     * least one reminder mode set and are dated after the local start of today. Each appointment
     * yields up to two entries, type 0 for the regular reminder and type 1 for the SMS reminder,
     * each holding the parent id, the fire time from computeReminderTime and a last-fired time of
     * 0.
     */
    public static ArrayList<ContentValues> buildReminderValues(Context ctx, DatabaseHelper mDbHelper) {
        ArrayList<ContentValues> v = new ArrayList<>();

        // One Calendar is reused for all rows; seconds and milliseconds are cleared after each set
        // so app_ts falls on a whole minute.
        Calendar cal = Calendar.getInstance();
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] resultColumns = new String[] {ctx.getResources().getString(R.string.tc_id), ctx.getResources().getString(R.string.tc_rsv_year), ctx.getResources().getString(R.string.tc_rsv_month),
                ctx.getResources().getString(R.string.tc_rsv_day), ctx.getResources().getString(R.string.tc_rsv_hour), ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_state), ctx.getResources().getString(R.string.tc_reminder_mode), ctx.getResources().getString(R.string.tc_sms_reminder_mode) };
        // Same date expression as hasUpcomingReminder, but compared with >, so an appointment
        // stamped exactly 00:00 today is not selected here.
        String WHERE = ctx.getResources().getString(R.string.tc_rsv_state) + " <> ?  AND ( " + ctx.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                + ctx.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( "+
                "strftime('%Y-%m-%d %H:%M:%S', " + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                ctx.getResources().getString(R.string.tc_rsv_day) + "), -2)  ||' '||substr('0' || (" +
                ctx.getResources().getString(R.string.tc_rsv_hour) + "), -2)  ||':'||substr('0' || (" +
                ctx.getResources().getString(R.string.tc_rsv_minute) + "), -2)  ||':'||'00', '-0 day' ) > DATETIME('now', 'localtime', 'start of day') )";
        // Binds the excluded IN_CACHE state and -1 for both reminder mode columns.
        String WHERE_CONDITION[] = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "-1", "-1"};
        String cols = ctx.getResources().getString(R.string.tc_rsv_year) + ","+ ctx.getResources().getString(R.string.tc_rsv_month) + ","+ ctx.getResources().getString(R.string.tc_rsv_day) + ","+ ctx.getResources().getString(R.string.tc_rsv_hour)+ ","+ ctx.getResources().getString(R.string.tc_rsv_minute);

        // The year, month, day, hour, minute list is the ORDER BY, so entries follow appointment
        // time; fire times can still be out of order, for example a day-before reminder at 08:00
        // for tomorrow's appointment comes after a 5-minute reminder for an appointment this
        // evening.
        Cursor c = mDbHelper.getWritableDatabase().query(DB_TABLE, resultColumns, WHERE, WHERE_CONDITION, null, null, cols, null);

        if (c != null) {
            if (c.moveToFirst()) {
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // now_ts is read once, so every row is compared against the same instant.
                long now_ts=System.currentTimeMillis();
                int c_index=0;
                do {
                    Long id = new Long(c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));

                    int year = c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year)));
                    int month = c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month)));
                    int day = c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day)));
                    int hour = c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour)));
                    int minute = c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute)));

                    cal.set(year, month, day, hour, minute);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    // computeReminderTime moves cal in place, so the appointment time is kept in
                    // app_ts first.
                    long app_ts=cal.getTimeInMillis();

                    // check for reminderMode;
                    long reminderTimeStamp = computeReminderTime(cal, c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                    // A disabled mode makes computeReminderTime return 0, which never passes this
                    // test, so it adds no entry.
                    if( reminderTimeStamp > (now_ts+1000) ) { // if the reminder is over 1 second in the future
                        ContentValues values = new ContentValues();
                        values.put(ctx.getString(R.string.tc_rmd_parent_id), id);
                        values.put(ctx.getString(R.string.tc_rmd_type), 0);                     // reminder
                        values.put(ctx.getString(R.string.tc_rmd_ts), reminderTimeStamp);
                        values.put(ctx.getString(R.string.tc_rmd_lastfired_ts), 0L);
                        v.add(c_index++, values);
                    }
                    // cal is reset to the appointment time before the SMS reminder is computed;
                    // without this the SMS time would be shifted from the already-moved regular
                    // reminder time.
                    cal.setTimeInMillis(app_ts);
                    reminderTimeStamp = computeReminderTime(cal, c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));
                    if( reminderTimeStamp > (now_ts+1000) ) { // if the reminder is over 1 second in the future
                        ContentValues values = new ContentValues();
                        values.put(ctx.getString(R.string.tc_rmd_parent_id), id);
                        values.put(ctx.getString(R.string.tc_rmd_type), 1);                     // sms reminder
                        values.put(ctx.getString(R.string.tc_rmd_ts), reminderTimeStamp);
                        values.put(ctx.getString(R.string.tc_rmd_lastfired_ts), ((long) 0) );
                        v.add(c_index++, values);
                    }
                } while (c.moveToNext());
            }
        }

        if(c!=null)
            c.close();
        return v;
    }


    /**
     * Returns "lat" and "lng" for an appointment, with -1.0 as the not-set marker. When both of
     * the appointment's own coordinates are -1.0, its customers are tried in list order and the
     * first with both coordinates set wins; when only one appointment coordinate is -1.0 the pair
     * is returned as stored. The id must name an existing row, because getAppointmentValues
     * returns null otherwise and that result is read without a check.
     */
    public static ContentValues getAppointmentLocation(long appointmentParentId, Context ctx, DatabaseHelper mDbHelper) {
        ContentValues values = new ContentValues();
        ContentValues appointment = AppointmentDb.getAppointmentValues(appointmentParentId, ctx, mDbHelper);
        double loc_lat = appointment.getAsDouble(ctx.getResources().getString(R.string.tc_rsv_loc_lat));
        double loc_lng = appointment.getAsDouble(ctx.getResources().getString(R.string.tc_rsv_loc_lng));

        // Exact comparison with -1.0 matches the marker, since -1.0 is stored and read back as the
        // same double.
        if(loc_lat==-1.0 && loc_lng==-1.0) {
            ArrayList<Long> personIds = AppointmentDb.parsePersonIds(appointment.getAsString(ctx.getResources().getString(R.string.tc_rsv_persons_list)));
            for (Long aLong : personIds) {
                ContentValues customer = CustomerDb.loadCustomerValues(aLong, ctx, mDbHelper);
                if(customer==null || customer.size()==0)
                    continue;
                loc_lat = customer.getAsDouble(ctx.getResources().getString(R.string.tc_user_loc_lat));
                loc_lng = customer.getAsDouble(ctx.getResources().getString(R.string.tc_user_loc_lng));
                // A customer with either coordinate at -1.0 is passed over but its values stay in
                // loc_lat and loc_lng; when no customer qualifies, the result is the last loaded
                // customer's pair, or the appointment's -1.0, -1.0 when none loaded.
                if (loc_lat == -1.0 || loc_lng == -1.0)
                    continue;
                break;
            }
        }
        values.put("lat", loc_lat);
        values.put("lng", loc_lng);
        return values;
    }

    /**
     * @param ctx_parent milliseconds or -1
     * @param ctx_child milliseconds or -1
     */
    public static ArrayList<PersonRecord> getAppointmentsInRange(Context ctx, DatabaseHelper mDbHelper, long ctx_parent, long ctx_child) {
        // Returns every appointment not in the IN_CACHE state whose date falls between the local
        // dates of the two millisecond bounds, both inclusive, ordered by date and time, each as a
        // PersonRecord with most columns copied. A bound of -1 opens that side: the lower becomes
        // 0, the Unix epoch, and the upper a fixed large millisecond value.
        Cursor c;
        ArrayList<PersonRecord> a = new ArrayList<>();
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] cols = new String[]{"*"};
        if(ctx_parent==-1)
            ctx_parent=0;
        if(ctx_child==-1)
            ctx_child=67092816972922l;
        // The bounds are written into the SQL as numbers, and ms/1000 is integer division in
        // SQLite since both operands are integers, giving whole seconds for 'unixepoch';
        // 'localtime' then yields the device's local date. Both sides compare as 'YYYY-MM-DD'
        // text, which sorts the same way as the dates.
        String where = ctx.getResources().getString(R.string.tc_rsv_state) + " <> ?  AND strftime('%Y-%m-%d', " +
                ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                ctx.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' )  >= DATE( " + ctx_parent + "/1000,'unixepoch','localtime') "+
                " AND strftime('%Y-%m-%d', " +
                ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                ctx.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' )  <= DATE( " + ctx_child + "/1000,'unixepoch','localtime') ";
        // Rows are sorted ascending by year, month, day, hour and minute.
        String cols2 = ctx.getResources().getString(R.string.tc_rsv_year) + "," + ctx.getResources().getString(R.string.tc_rsv_month) + "," + ctx.getResources().getString(R.string.tc_rsv_day) + "," + ctx.getResources().getString(R.string.tc_rsv_hour) + "," + ctx.getResources().getString(R.string.tc_rsv_minute);

        // The single placeholder is the excluded IN_CACHE state; the date bounds are part of the
        // SQL text.
        String WHERE_CONDITION[] = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        };
        c = mDbHelper.getWritableDatabase().query(DB_TABLE, cols, where, WHERE_CONDITION, null, null, cols2, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int z=0;
                do {
                    Long id = new Long(c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                    ContentValues values = new ContentValues();
                    values.put(ctx.getResources().getString(R.string.tc_rsv_year), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_month), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_day), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_state), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_state))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_duration), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_title), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_note), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_note))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));
                    values.put(ctx.getResources().getString(R.string.tc_reminder_minutes), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_minutes))));
                    values.put(ctx.getResources().getString(R.string.tc_reminder_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_progress_note), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_progress_note))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_persons_list), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_persons_list))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_loc_lat), c.getDouble(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_loc_lat))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_loc_lng), c.getDouble(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_loc_lng))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_rtc_start_ts), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_rtc_duration_ms), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_repeat_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_repeat_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_seq_id), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_id))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_seq_to_date), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_to_date))));

                    // The id is passed apart from the values, which hold no _id column.
                    PersonRecord p = new PersonRecord(id.longValue(), values);
                    a.add(z++,p);
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        return a;
    }


    /**
     * Returns the appointments of one day in any state, each as a PersonRecord. For today's date,
     * appointments whose start is already past are skipped: at 10:15 one starting at 10:00 (600 <
     * 615 minutes) is dropped while one at 10:15 stays. For any other day every row is returned.
     */
    public static ArrayList<PersonRecord> getAppointmentsForDay(int viewDayYear, int viewDayMonth, int viewDayDay, Context ctx, DatabaseHelper mDbHelper) {
/*----------<dbRawQuery_getAppointmentsForDay>-------------------------------------------------------------------------------------*/
        boolean isTodaysDate=false;
        Calendar now = Calendar.getInstance();
        int now_hour = now.get(Calendar.HOUR_OF_DAY);
        int now_minute = now.get(Calendar.MINUTE);
        // isTodaysDate compares the requested year, 0-based month and day with the device's
        // current local date.
        if(now.get(Calendar.YEAR)==viewDayYear && now.get(Calendar.MONTH)==viewDayMonth && now.get(Calendar.DAY_OF_MONTH)==viewDayDay){
            isTodaysDate=true;
        }
        now.set(Calendar.SECOND, 1);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.YEAR, viewDayYear);
        now.set(Calendar.MONTH, viewDayMonth);
        now.set(Calendar.DAY_OF_MONTH, viewDayDay);
        int z=0;
        Cursor c;
        ArrayList<PersonRecord> a = new ArrayList<>();
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] cols = new String[]{"*"};
        String WHERE = ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND " +
                ctx.getResources().getString(R.string.tc_rsv_day) + " = ?";
        String cols2 = ctx.getResources().getString(R.string.tc_rsv_year) + "," + ctx.getResources().getString(R.string.tc_rsv_month) + "," + ctx.getResources().getString(R.string.tc_rsv_day) + "," + ctx.getResources().getString(R.string.tc_rsv_hour) + "," + ctx.getResources().getString(R.string.tc_rsv_minute)+" DESC";
        String WHERE_CONDITION[] = {"" + viewDayYear, "" + viewDayMonth, "" + viewDayDay};
        // The day filter has no state condition, so rows in every state, IN_CACHE included, are
        // returned.
        c = mDbHelper.getWritableDatabase().query(DB_TABLE, cols, WHERE, WHERE_CONDITION, null, null, cols2, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    long app_hour = c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour)));
                    long app_minute = c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute)));
                    // Times are compared as minutes since midnight, hour*60 + minute, against the
                    // clock read at entry; row order does not change which rows pass.
                    if( isTodaysDate==true && app_hour*60+app_minute < now_hour*60+now_minute)
                        continue;
                    Long id = new Long(c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                    ContentValues values = new ContentValues();
                    values.put(ctx.getResources().getString(R.string.tc_rsv_repeat_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_repeat_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_seq_id), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_id))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_seq_to_date), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_seq_to_date))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_year), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_month), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_day), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_duration), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_state), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_state))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_title), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_note), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_note))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));
                    values.put(ctx.getResources().getString(R.string.tc_reminder_minutes), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_minutes))));
                    values.put(ctx.getResources().getString(R.string.tc_reminder_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_progress_note), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_progress_note))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_persons_list), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_persons_list))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_loc_lat), c.getDouble(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_loc_lat))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_loc_lng), c.getDouble(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_loc_lng))));

/*----------</dbRawQuery_getAppointmentsForDay>----------------------------------------------------------------------------------*/

                    PersonRecord p = new PersonRecord(id.longValue(), values);
                    a.add(z++, p);
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        return a;
    }

    /**
     * Works like getAppointmentsInRange but keeps only APPOINTMENT_STATE_OK rows and copies just
     * the date and start-time columns into each PersonRecord; -1 bounds are opened the same way.
     */
    public static ArrayList<PersonRecord> getOkAppointmentsInRange(Context ctx, DatabaseHelper mDbHelper, long ctx_parent, long ctx_child) {
        Cursor c;
        ArrayList<PersonRecord> a = new ArrayList<>();
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] cols = new String[]{ctx.getString(R.string.tc_id), ctx.getString(R.string.tc_rsv_state),
                ctx.getString(R.string.tc_rsv_year), ctx.getString(R.string.tc_rsv_month),
                ctx.getString(R.string.tc_rsv_day), ctx.getString(R.string.tc_rsv_hour),
                ctx.getString(R.string.tc_rsv_minute)
        };
        if(ctx_parent==-1)
            ctx_parent=0;
        if(ctx_child==-1)
            ctx_child=67092816972922l;
        // Same local-date window as getAppointmentsInRange, with state = ? in place of <> ?.
        String where = ctx.getResources().getString(R.string.tc_rsv_state) + " = ?  AND strftime('%Y-%m-%d', " +
                ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                ctx.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' )  >= DATE( " + ctx_parent + "/1000,'unixepoch','localtime') "+
                " AND strftime('%Y-%m-%d', " +
                ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                ctx.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' )  <= DATE( " + ctx_child + "/1000,'unixepoch','localtime') ";
        String cols2 = ctx.getResources().getString(R.string.tc_rsv_year) + "," + ctx.getResources().getString(R.string.tc_rsv_month) + "," + ctx.getResources().getString(R.string.tc_rsv_day) + "," + ctx.getResources().getString(R.string.tc_rsv_hour) + "," + ctx.getResources().getString(R.string.tc_rsv_minute);
        String WHERE_CONDITION[] = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)
        };
        c = mDbHelper.getWritableDatabase().query(DB_TABLE, cols, where, WHERE_CONDITION, null, null, cols2, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int z=0;
                do {
                    Long id = new Long(c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                    ContentValues values = new ContentValues();
                    values.put(ctx.getResources().getString(R.string.tc_rsv_year), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_month), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_day), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                    PersonRecord p = new PersonRecord(id.longValue(), values);
                    a.add(z++, p);
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        return a;
    }

    /**
     * Returns appointments not in the IN_CACHE state dated today or later, ordered by date, start
     * time and duration. The SQL bound DATE('now', '-1 day') has no 'localtime' modifier and so is
     * yesterday's UTC date; the Java check below then drops every row dated before today's local
     * date.
     */
    public static ArrayList<PersonRecord> getUpcomingAppointments(Context ctx, DatabaseHelper mDbHelper) {
        Cursor c;
        ArrayList<PersonRecord> a = new ArrayList<>();
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String[] cols = new String[]{ ctx.getResources().getString(R.string.tc_id),
                ctx.getResources().getString(R.string.tc_rsv_year),
                ctx.getResources().getString(R.string.tc_rsv_month),
                ctx.getResources().getString(R.string.tc_rsv_day),
                ctx.getResources().getString(R.string.tc_rsv_hour),
                ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_end_hour),
                ctx.getResources().getString(R.string.tc_rsv_end_minute),
                ctx.getResources().getString(R.string.tc_rsv_state),
                ctx.getResources().getString(R.string.tc_rsv_duration),
                ctx.getResources().getString(R.string.tc_rsv_grp_id),
                ctx.getResources().getString(R.string.tc_rsv_title),
                ctx.getResources().getString(R.string.tc_rsv_persons_list)
        };
        String where = ctx.getResources().getString(R.string.tc_rsv_state) + " <> ?  AND ( strftime('%Y-%m-%d', " + ctx.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ctx.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                ctx.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) >=  DATE('now', '-1 day') )" ;
        // Duration is the last sort key, so two appointments starting at the same minute come out
        // shorter first.
        String cols2 = ctx.getResources().getString(R.string.tc_rsv_year) + "," + ctx.getResources().getString(R.string.tc_rsv_month) + "," + ctx.getResources().getString(R.string.tc_rsv_day) + "," +
                ctx.getResources().getString(R.string.tc_rsv_hour) + "," + ctx.getResources().getString(R.string.tc_rsv_minute)+ ","+ ctx.getResources().getString(R.string.tc_rsv_duration);
        String WHERE_CONDITION[] = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};
        c = mDbHelper.getWritableDatabase().query(DB_TABLE, cols, where, WHERE_CONDITION, null, null, cols2, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int y=0;
                // cal is set to today's local date at 00:01 with seconds zeroed and the current
                // milliseconds kept, and only year, month and day change per row, so each row's
                // timestamp differs from now_day_start by whole days. A row dated today gives
                // exactly now_day_start and is kept; one dated yesterday is a day less and is
                // skipped.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                long now_day_start = cal.getTimeInMillis();
                do {
                    Long id = new Long(c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                    cal.set(Calendar.YEAR, c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    cal.set(Calendar.MONTH, c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    cal.set(Calendar.DAY_OF_MONTH, c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));
                    if( cal.getTimeInMillis()<now_day_start)
                        continue;

                    ContentValues values = new ContentValues();
                    values.put(ctx.getResources().getString(R.string.tc_rsv_year), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_month), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_day), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));

                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_duration), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));
                    // These records also carry the id inside their values under tc_id, unlike the
                    // other list methods in this class.
                    values.put(ctx.getResources().getString(R.string.tc_id), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_title), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_persons_list), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_persons_list))));

                    PersonRecord p = new PersonRecord(id.longValue(), values);
                    a.add(y++, p);
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        return a;
    }

    /**
     * Returns the rows of one day whose state is not IN_CACHE, sorted by start hour, minute and
     * duration, with reminder modes and the persons list included.
     */
    public static ArrayList<PersonRecord> getCachedAppointmentsForDay(Context ctx, DatabaseHelper mDbHelper, int year_current_day_parent, int month_current_day_parent, int mDayParent) {
        Cursor c;
        ArrayList<PersonRecord> a = new ArrayList<>();
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String cols[] = {ctx.getResources().getString(R.string.tc_id), ctx.getResources().getString(R.string.tc_rsv_title),
                ctx.getResources().getString(R.string.tc_rsv_year), ctx.getResources().getString(R.string.tc_rsv_month), ctx.getResources().getString(R.string.tc_rsv_day),
                ctx.getResources().getString(R.string.tc_rsv_hour), ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_end_hour), ctx.getResources().getString(R.string.tc_rsv_end_minute), ctx.getResources().getString(R.string.tc_rsv_state),
                ctx.getResources().getString(R.string.tc_rsv_duration), ctx.getResources().getString(R.string.tc_rsv_grp_id),
                ctx.getResources().getString(R.string.tc_reminder_mode), ctx.getResources().getString(R.string.tc_sms_reminder_mode),
                ctx.getResources().getString(R.string.tc_rsv_persons_list)
        };
        // The state test sits outside the parentheses, so it applies together with all three date
        // equalities.
        String WHERE = ctx.getResources().getString(R.string.tc_rsv_state) + " <> ?  AND ( " + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND " +
                ctx.getResources().getString(R.string.tc_rsv_day) + " = ? )";
        String cols2 = ctx.getResources().getString(R.string.tc_rsv_hour) + "," + ctx.getResources().getString(R.string.tc_rsv_minute)+ "," + ctx.getResources().getString(R.string.tc_rsv_duration);
        // Binds the excluded IN_CACHE state and then the year, 0-based month and day.
        String WHERE_CONDITION[] = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "" + year_current_day_parent,
                "" + month_current_day_parent,
                "" + mDayParent
        };
        c = mDbHelper.getWritableDatabase().query(DB_TABLE, cols, WHERE, WHERE_CONDITION, null, null, cols2, null);

        if (c != null) {
            if (c.moveToFirst()) {
                int y=0;
                do {
                    Long id = new Long(c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                    ContentValues values = new ContentValues();
                    values.put(ctx.getResources().getString(R.string.tc_rsv_year), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_month), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_day), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_duration), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_grp_id), c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_grp_id))));
                    values.put(ctx.getResources().getString(R.string.tc_reminder_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_reminder_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_sms_reminder_mode), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_sms_reminder_mode))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_title), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_title))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_persons_list), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_persons_list))));

                    PersonRecord p = new PersonRecord(id.longValue(), values);
                    a.add(y++, p);
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        return a;
    }

    /**
     * Finds appointments between the local dates of context_parent and context_child, inclusive,
     * excluding IN_CACHE rows, sorted by date and time. The GroupMode picks the filter: BY_GROUP
     * matches the group id against searchUserId in SQL, BY_USER keeps rows whose persons list
     * contains searchUserId, and BY_TEXT matches searchTxt in the title, the note or both,
     * following two shared preferences. Any other mode, null included, returns an empty list. Each
     * hit becomes an Appointment with its id, start timestamp and its group's selector.
     */
    public static ArrayList<Appointment> searchAppointments(Context ctx, DatabaseHelper mDbHelper, GroupMode mode, String searchTxt, long searchUserId, long context_parent, long context_child) {
        ArrayList<Appointment> v = new ArrayList<>();
        Calendar viewDate_parent = Calendar.getInstance();
        Calendar viewDate_child = Calendar.getInstance();
        viewDate_parent.setTimeInMillis(context_parent);
        viewDate_parent.set(Calendar.SECOND, 0);
        viewDate_child.setTimeInMillis(context_child);
        viewDate_child.set(Calendar.SECOND, 0);

        // The group-id-to-selector map is loaded once per search and looked up per row.
        HashMap<Long, Integer> hm = ServantDao.getIdToSelectorMap(ctx, mDbHelper);
        // Both search-field preferences default to true, so with no saved choice a text search
        // covers title and note.
        SharedPreferences appPrefs = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        boolean appointment_title = appPrefs.getBoolean(ctx.getString(R.string.appShPref_searchInTitle), true);
        boolean appointment_description = appPrefs.getBoolean(ctx.getString(R.string.appShPref_searchInDescr), true);
        Cursor c;
        String DB_TABLE = ctx.getString(R.string.db_tbl_appointment);
        String cols[] = {"_id",
                ctx.getString(R.string.tc_rsv_year),
                ctx.getString(R.string.tc_rsv_month),
                ctx.getString(R.string.tc_rsv_day),
                ctx.getString(R.string.tc_rsv_hour),
                ctx.getString(R.string.tc_rsv_minute),
                ctx.getString(R.string.tc_rsv_end_hour),
                ctx.getString(R.string.tc_rsv_end_minute),
                ctx.getString(R.string.tc_rsv_grp_id),
                ctx.getString(R.string.tc_rsv_state),
                ctx.getString(R.string.tc_rsv_title),
                ctx.getString(R.string.tc_rsv_note),
                ctx.getString(R.string.tc_rsv_duration),
                ctx.getString(R.string.tc_rsv_persons_list)
        };
        // Both bounds are built from Calendar fields written in as numbers, with the same +1 month
        // and two-digit padding as the row side, so BETWEEN compares three 'YYYY-MM-DD' strings
        // and the time of day in the two bounds plays no part.
        String WHERE = ctx.getString(R.string.tc_rsv_state) + " <> ?  AND ( " +
                "strftime('%Y-%m-%d', " + ctx.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" +
                ctx.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                ctx.getString(R.string.tc_rsv_day) + "), -2),  '-0 day' )" +
                " BETWEEN strftime('%Y-%m-%d', " + (viewDate_parent.get(Calendar.YEAR)) + "||'-'||substr('0' || (" +
                (viewDate_parent.get(Calendar.MONTH)) + "+1), -2) ||'-'||substr('0' || (" +
                (viewDate_parent.get(Calendar.DAY_OF_MONTH)) + "), -2),  '-0 day' )" +
                " AND strftime('%Y-%m-%d', " + (viewDate_child.get(Calendar.YEAR)) + "||'-'||substr('0' || (" +
                (viewDate_child.get(Calendar.MONTH)) + "+1), -2) ||'-'||substr('0' || (" +
                (viewDate_child.get(Calendar.DAY_OF_MONTH)) + "), -2),  '-0 day' )" +
                " )";


        String orderBy = ctx.getString(R.string.tc_rsv_year) + "," + ctx.getString(R.string.tc_rsv_month) + "," +
                ctx.getString(R.string.tc_rsv_day) + "," + ctx.getString(R.string.tc_rsv_hour) + "," +
                ctx.getString(R.string.tc_rsv_minute);
        String WHERE_CONDITION[]={"" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };

        // BY_GROUP adds one more ? bound to searchUserId and compared with the group id column.
        if (mode==GroupMode.BY_GROUP){
            WHERE  = WHERE + " AND "+ctx.getString(R.string.tc_rsv_grp_id)+" = ?";
            WHERE_CONDITION = new String[]{"" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "" + searchUserId};
        }else if (mode==GroupMode.BY_USER){
            // BY_USER keeps the base query and filters each row in the loop.
            WHERE_CONDITION = new String[]{"" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
        }else if (mode==GroupMode.BY_TEXT){
            // With both preferences on, the clause is title||note LIKE ?, so the text may match
            // across the join of the two fields; with one on, only that column is tested; with
            // both off the method returns an empty list without querying.
            if( appointment_title || appointment_description ){
                WHERE  = WHERE + " AND ";
                boolean on=false;
                if( appointment_title){
                    on=true;
                    WHERE= WHERE+ctx.getString(R.string.tc_rsv_title);
                }

                if( appointment_description ){
                    if(on)
                        WHERE+="||";
                    on=true;
                    WHERE=WHERE+ctx.getString(R.string.tc_rsv_note);
                }
                if(on)
                    WHERE=WHERE+" LIKE ? ESCAPE '\\'";
            }else{
                return v;
            }
            // The search text is wrapped in % on both sides and bound as given; ESCAPE '\\' lets a
            // caller match a literal % or _ by prefixing it with a backslash.
            WHERE_CONDITION = new String[]{"" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "%" + searchTxt + "%"};
        }else
            WHERE_CONDITION = null;
        if(WHERE_CONDITION==null)
            return v;

        // This is the only query in the class that uses the readable database handle.
        c = mDbHelper.getReadableDatabase().query(DB_TABLE, cols, WHERE, WHERE_CONDITION, null, null, orderBy, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    long appointmentId = c.getLong(c.getColumnIndex("_id"));
                    ArrayList<Long> ar = AppointmentDb.parsePersonIds(c.getString(c.getColumnIndex(ctx.getString(R.string.tc_rsv_persons_list))));
                    // BY_USER is applied here rather than in SQL, on the ids parsePersonIds reads
                    // from the persons string; contains compares the boxed Long by value.
                    if( mode==GroupMode.BY_USER && ar.contains(searchUserId)==false)
                        continue;

                    long viewDateTamestamp = 0;

                    // viewDate_child is reused as scratch for each row's start time; the WHERE
                    // string already holds its earlier date as text, so the query is not affected.
                    viewDate_child.set(c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_year))),
                            c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_month))),
                            c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_day))),
                            c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_hour))),
                            c.getInt(c.getColumnIndex(ctx.getString(R.string.tc_rsv_minute))));
                    viewDate_child.set(Calendar.SECOND, 0);

                    viewDateTamestamp = viewDate_child.getTimeInMillis();

                    // hm.get returns null for a group id missing from the map, and that value is
                    // passed on as the selector; the last two arguments are empty strings.
                    v.add( new Appointment(
                            appointmentId,
                            viewDateTamestamp,
                            hm.get(c.getLong(c.getColumnIndex(ctx.getString(R.string.tc_rsv_grp_id)))),
                            "",
                        ""
                        ));
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        return v;
    }


    /**
     * Collects the distinct phone numbers of customers booked on APPOINTMENT_STATE_OK appointments
     * of one day, in first-seen order, with a display name and an empty summary at the same index
     * in three parallel lists. Customers without a phone number, customers that cannot be loaded
     * and repeats of a number already collected are skipped, so a customer booked twice that day
     * appears once.
     */
    public static PhoneList getPhoneNumbersForDay(Context ctx, DatabaseHelper mDbHelper, int year, int month, int day) {
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String WHERE = ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND " +
                ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String WHERE_CONDITION[] = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), ""+year, ""+month, ""+day};
        String[] resultColumns = new String[] { ctx.getResources().getString(R.string.tc_rsv_persons_list) };
        // The three lists stay the same length: each collected number adds one entry to each list
        // at index cnt.
        ArrayList<String> tel = new ArrayList<String>();
        ArrayList<String> name = new ArrayList<String>();
        ArrayList<String> summary = new ArrayList<String>();
        Cursor c  = mDbHelper.getWritableDatabase().query(DB_TABLE, resultColumns, WHERE, WHERE_CONDITION, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int cnt=0;
                do {
                    String strDataList = c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_persons_list)));
                    // Rows with a null or empty persons list are skipped before parsing.
                    if( strDataList!=null && !strDataList.isEmpty() ) {
                        ArrayList<Long> values = AppointmentDb.parsePersonIds(strDataList);
                        for (Long id : values) {
                            ContentValues customerValues = CustomerDb.loadCustomerValues(id, ctx, mDbHelper);
                            if( customerValues==null || customerValues.size()==0 )
                                continue;
                            // Duplicates are detected by exact phone text, so the same number
                            // written two different ways is listed twice.
                            if (!customerValues.getAsString(ctx.getResources().getString(R.string.tc_user_tel_no)).isEmpty())
                                if( !tel.contains(customerValues.getAsString(ctx.getResources().getString(R.string.tc_user_tel_no))) ) {
                                    // The name is the surname, a space when the surname is
                                    // non-empty, then the given name.
                                    String person =customerValues.getAsString(ctx.getResources().getString(R.string.tc_user_surname));
                                    if(person!=null && !person.isEmpty())
                                        person+=" ";
                                    person +=customerValues.getAsString(ctx.getResources().getString(R.string.tc_user_name));
                                    tel.add(cnt, customerValues.getAsString(ctx.getResources().getString(R.string.tc_user_tel_no)));
                                    name.add(cnt, person );
                                    summary.add(cnt,"");
                                    cnt++;
                                }
                        }
                    }
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        // PhoneList receives the lists in name, tel, summary order.
        return new PhoneList(name, tel, summary);
    }

    /**
     * Returns the APPOINTMENT_STATE_OK appointments of one day with times, duration and persons
     * list; no ORDER BY is given, so row order is whatever SQLite returns.
     */
    public static ArrayList<PersonRecord> getOkAppointmentsForDay(Context ctx, DatabaseHelper mDbHelper, int year, int month, int day) {
        Cursor c;
        ArrayList<PersonRecord> a = new ArrayList<>();
        String DB_TABLE = ctx.getResources().getString(R.string.db_tbl_appointment);
        String WHERE = ctx.getResources().getString(R.string.tc_rsv_state) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + ctx.getResources().getString(R.string.tc_rsv_month) + " = ? AND " +
                ctx.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String WHERE_CONDITION[] = {""+ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), ""+year, ""+month, ""+day};
        String[] resultColumns = new String[] {ctx.getResources().getString(R.string.tc_id),
                ctx.getResources().getString(R.string.tc_rsv_year), ctx.getResources().getString(R.string.tc_rsv_month), ctx.getResources().getString(R.string.tc_rsv_day),
                ctx.getResources().getString(R.string.tc_rsv_hour), ctx.getResources().getString(R.string.tc_rsv_minute),
                ctx.getResources().getString(R.string.tc_rsv_end_hour), ctx.getResources().getString(R.string.tc_rsv_end_minute),
                ctx.getResources().getString(R.string.tc_rsv_duration), ctx.getResources().getString(R.string.tc_rsv_persons_list)};
        c  = mDbHelper.getWritableDatabase().query(DB_TABLE, resultColumns, WHERE, WHERE_CONDITION, null, null, null, null);
        if (c != null) {
            int z=0;
            if (c.moveToFirst()) {
                do {
                    Long id = new Long(c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id))));
                    ContentValues values = new ContentValues();
                    values.put(ctx.getResources().getString(R.string.tc_rsv_year), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_year))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_month), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_month))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_day), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_day))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_hour), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_hour))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_end_minute), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_end_minute))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_duration), c.getInt(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_duration))));
                    values.put(ctx.getResources().getString(R.string.tc_rsv_persons_list), c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_rsv_persons_list))));
                    PersonRecord p = new PersonRecord(id.longValue(), values);
                    a.add(z++, p);
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        return a;
    }


    /**
     * Hides the footer bar if it is shown and, only in CsAppMl21Activity, makes the round add
     * button visible again; the footer button's listener set in showFooter calls this.
     */
    public static void showAddButton(Activity activity) {
        new FooterAnimator().hideFooterIfVisible(activity);
        // Other activities get only the footer hidden.
        if (activity instanceof CsAppMl21Activity) {
            activity.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts an appointment row.
     *
     * @return the new row id, or -1 on failure
     */
    public static long insertAppointment(ContentValues values, Activity activity, DatabaseHelper mDbHelper) {
        // Inserts the values as a new row and returns its id; any exception raised by
        // insertOrThrow is swallowed and reported as -1.
        long result = -1;

        String DB_TABLE = activity.getResources().getString(R.string.db_tbl_appointment);
        try{
                result = mDbHelper.getWritableDatabase().insertOrThrow(DB_TABLE, null, values);
        }catch(Exception e){}
        return result;
    }

    /**
     * Rebuilds one appointment from the field tokens of an exported record and inserts it under
     * the given id. Each token is matched by its lt + index + gt prefix as exportAppointments
     * writes it, and its value is Base64-decoded from the text after the first '>' character, then
     * parsed for numeric fields. Tokens with unknown prefixes are ignored; if any decode or parse
     * fails, the whole record is dropped.
     */
    public static void restoreAppointment(Activity activity, DatabaseHelper mDbHelper, long id, String tokens[], boolean as_copy) {
        String s;
        ContentValues values = new ContentValues();
        String XML_MAIN_ENTITY_START1 = activity.getResources().getString(R.string.lt);
        String XML_MAIN_ENTITY_START3 = activity.getResources().getString(R.string.gt);
        try {
            // The primary key is set explicitly, so a restored row keeps the id it had at export;
            // any insert failure is absorbed by insertAppointment.
            values.put(activity.getResources().getString(R.string.tc_id), id);
            for (String token : tokens) {
                if (token.startsWith(XML_MAIN_ENTITY_START1 + "0" + XML_MAIN_ENTITY_START3)) {
                    // new Integer(String) parses the decoded decimal text and throws
                    // NumberFormatException for anything else, which the outer catch turns into a
                    // dropped record.
                    values.put(activity.getResources().getString(R.string.tc_rsv_repeat_mode), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "1" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_seq_id), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "2" + XML_MAIN_ENTITY_START3)) {
                    // Sequence end date, title, note, progress note, persons list and services are
                    // stored as decoded text without parsing.
                    values.put(activity.getResources().getString(R.string.tc_rsv_seq_to_date), BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length())));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "3" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_year), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "4" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_month), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "5" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_day), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "6" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_hour), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "7" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_minute), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "8" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_duration), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "9" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_state), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "10" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_title), BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length())));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "11" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_note), BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length())));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "12" + XML_MAIN_ENTITY_START3)) {
                    s = BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()));
                    values.put(activity.getResources().getString(R.string.tc_rsv_grp_id), new Long(s));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "13" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_reminder_minutes), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "14" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_reminder_mode), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "15" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_progress_note), BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length())));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "16" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_sms_reminder_mode), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "17" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_persons_list), BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length())));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "18" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_srvcs), BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length())));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "19" + XML_MAIN_ENTITY_START3)) {
                    // Coordinates are parsed from the Java double text written at export, for
                    // example "-1.0" for an unset coordinate.
                    values.put(activity.getResources().getString(R.string.tc_rsv_loc_lat), new Double(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "20" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_loc_lng), new Double(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "21" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_rtc_start_ts), new Long(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "22" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_rtc_duration_ms), new Long(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "23" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_end_hour), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                } else if (token.startsWith(XML_MAIN_ENTITY_START1 + "24" + XML_MAIN_ENTITY_START3)) {
                    values.put(activity.getResources().getString(R.string.tc_rsv_end_minute), new Integer(BackupManager.base64Decode(token.substring(token.indexOf(">") + 1, token.length()))));

                }
            }
        }catch(Exception e){
            // Setting values to null stops the insert below, so a record with one bad field is
            // skipped as a whole instead of being stored partly filled.
            values=null;
        }
        if( values!=null) {
            insertAppointment(values, activity, mDbHelper);
        }
    }

    /**
     * Counts the APPOINTMENT_STATE_OK rows on a day by stepping through the cursor and returns
     * true when there are none; rows in other states do not make a day non-empty.
     */
    public static boolean isDayEmpty(Context context, DatabaseHelper mDbHelper, int year, int month, int day) {
        int appoinments_count=0;

        String DB_TABLE = context.getResources().getString(R.string.db_tbl_appointment);
        String WHERE = context.getResources().getString(R.string.tc_rsv_state) + " = ? AND " + context.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + context.getResources().getString(R.string.tc_rsv_month)
                + " = ? AND " + context.getResources().getString(R.string.tc_rsv_day) + " = ? ";
        String WHERE_CONDITION[] = {""+context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), ""+year, ""+month, ""+day};
        String resultColumns[] = {context.getResources().getString(R.string.tc_id)};

        // Only ids are fetched, since the method needs just the row count.
        Cursor c  = mDbHelper.getWritableDatabase().query(DB_TABLE, resultColumns, WHERE, WHERE_CONDITION, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    appoinments_count++;
                } while (c.moveToNext());
            }
        }
        if(c!=null)
            c.close();
        return appoinments_count==0;
    }

    /**
     * Handles clicks on the footer.
     *
     * @param activity
     * @param view
     */
    private static void onFooterClick(Activity activity, long appointment, View view) {
        ((MapMainOSMAct) activity).showItemMenu(appointment, activity.findViewById(R.id.listview_footerC));
    }

}

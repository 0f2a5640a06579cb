/*
 * Builds a multi-day calendar screen from SQLite appointment rows: a header row of day buttons
 * and, under it, one column per day holding appointment buttons packed into side-by-side
 * sub-columns. buildDayColumns is the entry point: it walks forward from the given date one day at
 * a time, creates a DayButton and a DayLinearLayout for each day, calls buildAppointments to fill
 * the column, and wires the click, long-click and touch listeners. Views are created and measured
 * on the calling thread, but changes to views already on screen are posted to the given Handler,
 * so they run later on its thread in the order they were posted. All pixel sizes are divided by a
 * scale divider read from shared preferences, and the static buttonCounter numbers appointment
 * buttons across one whole build. loadAppointmentItems is a separate path that assigns each
 * appointment a lane per time slot and returns model items instead of views.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;

import app.model.AppointmentItem;
import widget.DayButton;
import widget.HourButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.FooterAnimator;
import app.backup.PersonRecord;
import app.backup.ServantDao;
import app.backup.ThemeUtils;

/**
 * Holds only static helpers and two static fields that every build shares.
 */
public class DayViewBuilder {
    //------------------------------------------------------------
    static int buttonCounter;
    //------------------------------------------------------------
    static float scale = 1.0F;
    //------------------------------------------------------------
    private static void addVerticalSeparators(Activity activity, Handler handler,
                                              final LinearLayout container, final LinearLayout header) {
        // Adds a full-height strip one thin border wide to both the day container and the header,
        // so that columns and header labels keep the same horizontal offsets. buildDayColumns
        // calls this once before its loop and once after each day, so n days get n+1 strips; that
        // is why getSelectedDate treats child 0 as a separator.
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        linParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        linParams.width = activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
        linParams.rightMargin = 0;
        linParams.leftMargin = 0;
        //----------------
        final View upperView = new View(activity);
        upperView.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.day_vLineSeparator_color));
        final View containerView = new View(activity);
        // The alpha byte is zero, so the header strip is fully transparent and only takes up
        // width.
        containerView.setBackgroundColor(0x0000FF00);
        //----------------
        final ViewGroup.LayoutParams imp_linParams = linParams;
        // Both adds sit in one Runnable, so the container and the header always gain their strips
        // in the same step.
        handler.post(new Runnable() {
            public void run() {
                container.addView(upperView, imp_linParams);
                header.addView(containerView, imp_linParams);
            }
        });
    }

    //------------------------------------------------------------
    private static void drawGridLines(Activity activity, Handler handler, SharedPreferences shPref,
                                      RelativeLayout rl, int oosColWidth, int startHour, int timeSlotSize,
                                      int rowCount, int col1Width) {
        // Grid lines are shown when the preference has never been set.
        if (!shPref.getBoolean(activity.getString(R.string.shPref_showGridLines), true))
            return;
        float shScaleDivider = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
        // Height of one time-slot row after scaling; for example 48 px with a divider of 1.5 gives
        // 32 px.
        int btnMinHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / shScaleDivider);
        int gridLineRate = 1;
        // gridLineRate is how many slot rows lie between two lines, which puts a line on every
        // hour: 10-minute slots give every 6th row, 15 every 4th, 20 every 3rd and 30 every 2nd.
        // 5-minute slots share the value 6 and so get a line every 30 minutes; any other slot size
        // gets a line on every row.
        switch (timeSlotSize) {
            case 5:
            case 10: {
                gridLineRate = 6;
                break;
            }
            case 15: {
                gridLineRate = 4;
                break;
            }
            case 20: {
                gridLineRate = 3;
                break;
            }
            case 30: {
                gridLineRate = 2;
                break;
            }
            default: {
                gridLineRate = 1;
            }
        }

        // a line on the first row and then on every gridLineRate-th row
        int gridLineCalc = gridLineRate + 1;
        for (int i = 0; i < rowCount; i++) {
            if (i > 0 && --gridLineCalc > 0)
                continue;
            gridLineCalc = gridLineRate;
            //-------------------
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Rows are stacked at a fixed height, so the line for row i starts i row heights below
            // the top.
            rlParams.topMargin = btnMinHeight * i;

            rlParams.height = activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
            // A positive first width gives an explicit width of two margins plus the first width.
            // buildAppointments passes the button width here and the left margin as col1Width, so
            // the line spans margin, button and margin. Passing -1 keeps MATCH_PARENT.
            if (oosColWidth > 0)
                rlParams.width = col1Width * 2 + oosColWidth;
            //-------------------
            final TextView gridFrame = new TextView(activity);
            gridFrame.setPadding(0, 0, 0, 0);
            gridFrame.setClickable(false);
            gridFrame.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.day_vLineSeparator_color));
            // The line is drawn at 75% opacity over the column background.
            gridFrame.setAlpha(0.75f);

            // Added directly rather than through the handler: every caller passes a RelativeLayout
            // that has not been attached to the screen yet.
            rl.addView(gridFrame, rlParams);
        }
    }

    /**
     * Adds one themed band at the top of a sub-column. The height that is applied in the end is
     * btnMinHeight times calendarLayoutType. buildAppointments passes its own oosColWidth argument
     * in that position, so the band is that many rows tall. The width covers the margins and the
     * button unless noReservPaddingRightCfg is set.
     */
    private static void drawOutOfServiceArea(Activity activity, Handler handler,
                                             RelativeLayout rl, boolean isEmptyDay,
                                             int startHour, int startMinute, int actHour, int actMinute,
                                             int endOfDayHour, int timeSlotSize, int btnMinHeight, int calendarLayoutType,
                                             int oosColWidth, int col1Width, int correctMinutes, boolean noReservPaddingRightCfg) {
        // Reads the scale divider from preferences itself instead of taking it as a parameter.
        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float shScaleDivider = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
        int dateBarMinWidth = activity.getResources().getDimensionPixelSize(R.dimen.oos_date_btn_minWidth);
        int oosColor = ThemeUtils.getThemeColor(activity, R.attr.calDay_oosArea_color);
        //-------------------
        RelativeLayout.LayoutParams rlOOSAreaParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rlOOSAreaParams2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlOOSAreaParams.leftMargin = 0;
        rlOOSAreaParams.rightMargin = 0;
        // The empty-day call passes true, which leaves the width at WRAP_CONTENT and sets no
        // minimum width further down.
        if (!noReservPaddingRightCfg)
            rlOOSAreaParams.width = oosColWidth + col1Width * 2;
        //-------------------
        int startMinutes = startHour * 60 + startMinute;
        int dayMinutes = endOfDayHour * 60;
        int diffInMinutes = 0;
        // Counts timeSlotSize steps from the end-of-day time up to the start time, so
        // diffInMinutes is a slot count. For example, end hour 8, start 9:00 and 30-minute slots
        // give 2.
        while (dayMinutes < startMinutes) {
            dayMinutes += timeSlotSize;
            diffInMinutes++;
        }
        //----------------
        rlOOSAreaParams.topMargin = 0;
        rlOOSAreaParams.height = 0;
        if (diffInMinutes > 0) {
            rlOOSAreaParams.height = btnMinHeight * diffInMinutes;
            // With a non-default divider, one scaled bottom margin is added so the band meets the
            // first button.
            if (shScaleDivider != 1.0F) {
                rlOOSAreaParams.height += 1 * (int) (activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom) / (float) shScaleDivider);
            }
        }
        //----------------
        rlOOSAreaParams.height = btnMinHeight * calendarLayoutType;
        //-------------------
        final View viewVertAbsAreaBottomInner = new View(activity);
        viewVertAbsAreaBottomInner.setBackgroundColor(oosColor);
        viewVertAbsAreaBottomInner.setPadding(0, 0, 0, 0);
        if (!noReservPaddingRightCfg)
            viewVertAbsAreaBottomInner.setMinimumWidth(oosColWidth + col1Width * 2);
        final ViewGroup.LayoutParams impRlOOSAreaParams = rlOOSAreaParams;

        // Added straight to the detached sub-column, before any appointment button, so the buttons
        // added later draw on top of it.
        rl.addView(viewVertAbsAreaBottomInner, impRlOOSAreaParams);
    }

    /**
     * Returns every hour button in R.id.hours to its normal background, colour, weight and text
     * scale, undoing highlightHour. The touch listener calls this on ACTION_UP. Every Button child
     * of that layout must be an HourButton, or the casts below throw.
     */
    private static void resetHourButtons(Activity activity) {

        LinearLayout specLayoutHourBtns = (LinearLayout) activity.findViewById(R.id.hours);

        for (int i = 0; i < specLayoutHourBtns.getChildCount(); i++) {
            if (specLayoutHourBtns.getChildAt(i) instanceof Button) {
                ((HourButton) specLayoutHourBtns.getChildAt(i)).setBackgroundResource(R.drawable.day_hour_selector);
                ((HourButton) specLayoutHourBtns.getChildAt(i)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalHourBtnTextColor));
                ((HourButton) specLayoutHourBtns.getChildAt(i)).selected = false;
                ((HourButton) specLayoutHourBtns.getChildAt(i)).setTypeface(null, Typeface.NORMAL);
                ((HourButton) specLayoutHourBtns.getChildAt(i)).setTextScaleX(1.0f);
            }
        }
    }

    //------------------------------------------------------------
    public static int getViewDays(final Activity activity, DatabaseInitializer dbInit) {
        // Integer.parseInt throws NumberFormatException when the config value is missing or not
        // numeric; nothing here catches it. buildDayColumns rejects values outside 1 to 31.
        int viewDaysNum = Integer.parseInt(dbInit.readConfigValue(activity,
                activity.getString(R.string.app_cfg_param_view_days)));
        return viewDaysNum;
    }

    //------------------------------------------------------------
    private static String buildPersonNames(Activity activity, DatabaseHelper mdb, String adsc) {
        // Joins the customer names for every person id parsed from the list string: each entry is
        // "surname name", or just the part that is present, and entries are separated by ", ". For
        // example, a person with both names followed by a person with only a first name C gives
        // "Surname Name, C". Ids whose customer values load as null are skipped, and an empty list
        // returns "". The surname and name values must not be null, since their lengths are read
        // directly.
        String fullName = "";
        //---------------
        ArrayList<Long> personIdsVector = AppointmentDb.parsePersonIds(adsc);
        if (personIdsVector.size() > 0) {
            for (Long pid : personIdsVector) {
                ContentValues rsvpVal = CustomerDb.loadCustomerNameValues(pid, activity, mdb);
                if (rsvpVal != null) {
                    if (fullName.length() > 0)
                        fullName += ", ";
                    //-------------
                    if (rsvpVal.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) {
                        fullName += rsvpVal.getAsString(activity.getString(R.string.tc_user_surname));
                        if (rsvpVal.getAsString(activity.getString(R.string.tc_user_name)).length() > 0)
                            fullName += " ";
                    }
                    if (rsvpVal.getAsString(activity.getString(R.string.tc_user_name)).length() > 0)
                        fullName += rsvpVal.getAsString(activity.getString(R.string.tc_user_name));
                }
            }
        }
        return fullName;
    }

    //------------------------------------------------------------
    public static Calendar getSelectedDate(Activity activity) {
        // Returns the date of the selected day column, falling back to the first day column and
        // then to today if no column exists. The fields day, week and column are read into YEAR,
        // MONTH and DAY_OF_MONTH, in the same order buildDayColumns passes year, month and day to
        // the DayLinearLayout constructor.
        LinearLayout daysBox = (LinearLayout) activity.findViewById(R.id.days_container);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 1);
        for (int i = 0; i < daysBox.getChildCount(); i++) {
            if (daysBox.getChildAt(i) instanceof DayLinearLayout) {
                // child 0 is the leading separator, so child 1 is the first day column (fallback)
                if (i == 1) {
                    c.set(Calendar.YEAR, ((DayLinearLayout) daysBox.getChildAt(i)).day);
                    c.set(Calendar.MONTH, ((DayLinearLayout) daysBox.getChildAt(i)).week);
                    c.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout) daysBox.getChildAt(i)).column);
                }
                if (((DayLinearLayout) daysBox.getChildAt(i)).isSelected()) {
                    c.set(Calendar.YEAR, ((DayLinearLayout) daysBox.getChildAt(i)).day);
                    c.set(Calendar.MONTH, ((DayLinearLayout) daysBox.getChildAt(i)).week);
                    c.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout) daysBox.getChildAt(i)).column);
                    // Returns at the first selected column, so if several were marked, the
                    // leftmost one wins.
                    return c;
                }
            }
        }
        return c;
    }

    //------------------------------------------------------------
    private static void highlightHour(Activity activity, DayLinearLayout dayLl, float y) {
        (new FooterAnimator()).hideFooterIfVisible(activity);
        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float shScaleDivider = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
        //------------------------------------
        LinearLayout specLayoutHourBtns = activity.findViewById(R.id.hours);
        // Row height after scaling; this is the same figure drawGridLines and buildAppointments
        // use for one slot.
        int btnHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / shScaleDivider);
        // with grid lines shown the touch is rounded to the nearest hour row
        int containerMargin = 0;
        if (shPref.getBoolean(activity.getString(R.string.shPref_showGridLines), true))
            containerMargin = btnHeight / 2;
        // The cast applies to the sum, and the division is integer division. With 40 px rows and
        // grid lines on (margin 20): y=55 gives 75/40=1 and y=65 gives 85/40=2; without grid lines
        // both give 1. The index is compared with the raw child index in the hours layout, so
        // children that are not HourButtons still count toward it.
        int btnIndex = (int) (y + containerMargin) / btnHeight;
        //------------------------------------
        for (int i = 0; i < specLayoutHourBtns.getChildCount(); i++) {
            if (specLayoutHourBtns.getChildAt(i) instanceof HourButton) {
                HourButton dayHourChooserBtn = (HourButton) specLayoutHourBtns.getChildAt(i);
                // An index past the last child leaves every hour button unhighlighted.
                if (i != btnIndex) {
                    dayHourChooserBtn.setBackgroundResource(R.drawable.day_hour_selector);
                    dayHourChooserBtn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalHourBtnTextColor));
                    ((HourButton) specLayoutHourBtns.getChildAt(i)).selected = false;
                    ((HourButton) specLayoutHourBtns.getChildAt(i)).setTypeface(null, Typeface.NORMAL);
                    ((HourButton) specLayoutHourBtns.getChildAt(i)).setTextScaleX(1.0f);
                } else {
                    //---------
                    dayHourChooserBtn.setBackgroundResource(R.drawable.day_selected_hour_selector);
                    //---------
                    dayHourChooserBtn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalHourBtnPressedTextColor));
                    ((HourButton) specLayoutHourBtns.getChildAt(i)).selected = true;
                    ((HourButton) specLayoutHourBtns.getChildAt(i)).setTypeface(null, Typeface.BOLD);
                    ((HourButton) specLayoutHourBtns.getChildAt(i)).setTextScaleX(0.942f);
                    //---------
                }
            }
        }
        //------------------------------------
        LinearLayout specLayoutDaysBtns = (LinearLayout) activity.findViewById(R.id.days_header);
        //------------------------------------
        LinearLayout daysBox = (LinearLayout) activity.findViewById(R.id.days_container);
        //------------------------------------
        for (int i = 0; i < daysBox.getChildCount(); i++) {
            // Every column is cleared before dayLl is selected, so the previous selection never
            // survives.
            if (daysBox.getChildAt(i) instanceof DayLinearLayout)
                ((DayLinearLayout) daysBox.getChildAt(i)).deselect();
        }
        //------------------------------------
        dayLl.select();
    }

    @SuppressLint("Range")
    public static int buildAppointments(Activity activity, DatabaseHelper mdb, DatabaseInitializer dbInit,
                                        Handler handler, HashMap<Long, Integer> selectorMap,
                                        HashMap<Long, String> fullNameMap, final DayLinearLayout dayLl,
                                        int aYear, int aMonth, int aDay,
                                        int calendarLayoutType, int oosColWidth) {
        // Fills one day column with appointment buttons for rows in the OK state on the given
        // date. Rows come sorted by start time, and each goes into the first sub-column whose last
        // appointment has already ended, so overlapping appointments sit side by side. Returns the
        // number of sub-columns used, or 0 when the day has no such appointments. Sub-columns are
        // built on the calling thread and attached to dayLl through the handler.
        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float shScaleDivider = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
        //---------------------------------
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        //---------------------------------
        int btnMinHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / shScaleDivider);
        // Left margin of each button inside its sub-column; it also serves as the gap between
        // sub-columns in the width sum at the end.
        int oosColWidth1 = (int) (activity.getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft) / shScaleDivider);
        //---------------------------------
        HashMap<Integer, RelativeLayout> lostContainers = new HashMap<Integer, RelativeLayout>();
        HashMap<Integer, Integer> lostContainersLastMinute = new HashMap<Integer, Integer>();
        //---------------------------------
        handler.post(new Runnable() {
            public void run() {
                dayLl.removeAllViews();
            }
        });
        //---------------------------------
        int colWidth1 = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) / shScaleDivider);
        // Falls back to 30 minutes when the config value is missing or unparsable; every exception
        // is swallowed.
        int timeSlotSize = 30;

        //----------------
        try {
            timeSlotSize = Integer.parseInt(dbInit.readConfigValue(activity,
                    activity.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {

        }
        //----------------
        int correctStartMinutes = 0;
        //----------------
        int startHour = CalendarState.getStartHour();

        String sqlTable = activity.getString(R.string.db_tbl_appointment);
        String[] sqlColumns = new String[]{"_id",
                activity.getString(R.string.tc_rsv_year),
                activity.getString(R.string.tc_rsv_month),
                activity.getString(R.string.tc_rsv_day),
                activity.getString(R.string.tc_rsv_hour),
                activity.getString(R.string.tc_rsv_minute),
                activity.getString(R.string.tc_rsv_end_hour),
                activity.getString(R.string.tc_rsv_end_minute),
                activity.getString(R.string.tc_rsv_grp_id),
                activity.getString(R.string.tc_rsv_duration),
                activity.getString(R.string.tc_rsv_state),
                activity.getString(R.string.tc_rsv_title),
                activity.getString(R.string.tc_reminder_mode),
                activity.getString(R.string.tc_sms_reminder_mode),
                activity.getString(R.string.tc_rsv_persons_list)
        };
        // Only rows whose state equals APPOINTMENT_STATE_OK for that exact year, month and day are
        // drawn.
        String sqlSelection = activity.getString(R.string.tc_rsv_state) + " = ? " + " AND " +
                activity.getString(R.string.tc_rsv_year) + " = ? " + " AND " +
                activity.getString(R.string.tc_rsv_month) + " = ? " + " AND " +
                activity.getString(R.string.tc_rsv_day) + " = ?";
        // Start time ascending, then end time as hour*100+minute descending, so of two
        // appointments starting together the longer comes first; for example 9:00 to 10:30 (1030)
        // comes before 9:00 to 9:45 (945). The sub-column search below depends on start times
        // never decreasing.
        String sqlSortOrder = activity.getString(R.string.tc_rsv_hour) + " ASC, " +
                activity.getString(R.string.tc_rsv_minute) + " ASC, " +
                "(" + activity.getString(R.string.tc_rsv_end_hour) + "*100+" +
                activity.getString(R.string.tc_rsv_end_minute) + ") DESC";
        String[] sqlSelectionArgs = new String[]{
                "" + activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + aYear,
                "" + aMonth,
                "" + aDay
        };
        SQLiteDatabase db = mdb.getReadableDatabase();
        Cursor cci = db.query(sqlTable, sqlColumns, sqlSelection,
                sqlSelectionArgs, null, null, sqlSortOrder, null);
        int existingAppointment = 0;
        // The loop has no condition; it only ends through the break after the last row, which also
        // closes the cursor and attaches the sub-columns.
        if (cci != null && cci.moveToFirst()) {
            do {
                existingAppointment++;
                long cid = cci.getLong(cci.getColumnIndex("_id"));
                int cHour = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
                int cMinute = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
                int cEndHour = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_end_hour)));
                int cEndMinute = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_end_minute)));
                final long caid = cid;

                // Duration in minutes from start to end, as computed by
                // DateTimeFormats.minutesBetween.
                int appLength = DateTimeFormats.minutesBetween(cHour, cMinute, cEndHour, cEndMinute);
                long capersonid = cci.getLong(cci.getColumnIndex(activity.getString(R.string.tc_rsv_grp_id)));
                int creminder_mode = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_reminder_mode)));
                int csms_reminder_mode = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_sms_reminder_mode)));

                final Activity myActivity = activity;
                AppointmentButton rsvBtn = new AppointmentButton(activity, caid, cHour, cMinute,
                        appLength, capersonid, scale);
                rsvBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ThemeUtils.applyStyle(activity, rsvBtn, R.style.dataForm_labelStyle);
                rsvBtn.setTextColor(Color.WHITE);
                rsvBtn.setContentDescription(activity.getString(R.string.appointment_ok));
                rsvBtn.setGravity(Gravity.CENTER);

                rsvBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppointmentDb.showFooter(caid, myActivity, mdb, false);
                    }
                });

                rsvBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        ((CsAppMl21Activity) myActivity).showAppointmentSimpleMenuPopup(v);
                        return true;
                    }
                });

                // The map value is unboxed to int, so a group id missing from selectorMap throws
                // NullPointerException; every group id on the day must be in the map.
                int selectorType = selectorMap.get(capersonid);
                // The default label is the full name mapped to the group id. The label config
                // below can replace it with the title or the person names, and only when that text
                // is non-empty.
                String csrv_desc = fullNameMap.get(capersonid);
                String additionalInfo = "";
                // Parsed again for every row. The title option falls back to the person names when
                // the title is empty; the name option uses the names only. Any other value keeps
                // the default label.
                int useInfo = Integer.parseInt(dbInit.readConfigValue(activity, activity.getString(R.string.app_cfg_param_use_as_label)));
                if (useInfo == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                    additionalInfo = cci.getString(cci.getColumnIndex(activity.getString(R.string.tc_rsv_title)));
                    if (additionalInfo.length() == 0) {
                        additionalInfo = buildPersonNames(activity, mdb, cci.getString(cci.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                    }
                    if (additionalInfo.length() != 0)
                        csrv_desc = additionalInfo;
                } else if (useInfo == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                    additionalInfo = buildPersonNames(activity, mdb, cci.getString(cci.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                    if (additionalInfo.length() != 0)
                        csrv_desc = additionalInfo;
                }
                // Null happens when the group id is missing from fullNameMap and no override
                // applied.
                if (csrv_desc == null)
                    csrv_desc = "";

                rsvBtn.setBackgroundResource(selectorType);
                // Replaces the description set above with a tag that is unique across the whole
                // build.
                rsvBtn.setContentDescription("dayApptBtn" + (buttonCounter++));


                // Length in slots; for example 45 minutes with 30-minute slots gives 1.5.
                float appLength2 = (1.0F * appLength) / timeSlotSize;

                //------------------------------------------------------
                float oosBtnHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) * appLength2 / shScaleDivider);
                oosBtnHeight -= activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);

                //------------------------------------------------------
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                int appMinute1 = (cHour * 60) + cMinute;
                rsvBtn.setEllipsize(TextUtils.TruncateAt.END);

                // One slot or less gets a single line; longer buttons get the whole number of
                // slots as their line count, so 2.5 slots allow 2 lines.
                if (appLength2 <= 1.0f) {
                    rsvBtn.setSingleLine();
                } else {
                    rsvBtn.setMaxLines((int) appLength2);
                }

                int startMinute = (startHour * 60);

                int startCheckMinutes = startMinute;
                while (startCheckMinutes < appMinute1) {
                    startCheckMinutes += timeSlotSize;
                }
                //---------------------------------------------------------
                int endAppMinute = (appMinute1 + appLength);
                //--------

                // first sub-column whose last appointment ends before this one starts
                int subColNo = 0;

                // Takes the first sub-column whose stored end is not after this start. Trace: A
                // 9:00 to 10:00 goes to column 0 (end 600); B 9:30 to 10:00 finds 600 > 570 and
                // goes to column 1; C 10:00 to 11:00 finds 600 <= 600 and goes back to column 0.
                // Appointments that only touch share a column.
                while (subColNo < lostContainers.size()) {
                    if (lostContainersLastMinute.get(subColNo) > appMinute1)
                        subColNo++;
                    else
                        break;
                }

                //---
                RelativeLayout rl;
                // A new sub-column gets its grid lines and, unless the day is closed, its band
                // before any button, so both draw beneath the buttons.
                if (lostContainers.containsKey(subColNo)) {
                    rl = lostContainers.get(subColNo);
                } else {
                    rl = new RelativeLayout(activity);
                    rl.setContentDescription("daySubCol" + subColNo);

                    drawGridLines(activity, handler, shPref, rl, colWidth1, startHour, timeSlotSize, CalendarState.getRowCount(), oosColWidth1);

                    if (!dayLl.isClosed()) {
                        drawOutOfServiceArea(activity, handler, rl, true,
                                startHour, 0, 17, 0,
                                startHour, timeSlotSize, btnMinHeight, oosColWidth, colWidth1, oosColWidth1, correctStartMinutes, false);
                    }
                    lostContainers.put(new Integer(subColNo), rl);
                    // Starting at 0 lets any appointment fit into a newly created sub-column.
                    lostContainersLastMinute.put(new Integer(subColNo), 0);
                }

                rl = lostContainers.get(subColNo);

                // Rows from startHour times row height, plus one margin. For example, start hour
                // 9, an appointment at 10:15, 30-minute slots and 48 px rows give (615-540)/30 =
                // 2.5 rows, so 120 px plus the margin. An appointment before startHour gets a
                // negative offset.
                rlParams.topMargin = (int) (btnMinHeight * ((appMinute1 * 1.0F - startMinute) / timeSlotSize))
                        + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);

                rlParams.leftMargin = (int) (oosColWidth1);
                rlParams.width = (int) (colWidth1);

                rlParams.height = (int) (oosBtnHeight);
                //-------------------
                rsvBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((rsvBtn.getTextSize() / shScaleDivider)));
                if (appLength2 < 1.0F)
                    rsvBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (1.0F - 0.4F * appLength2) * oosBtnHeight);

                int topPad = 0;
                int sizePad = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);
                int rightPad = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);
                // Short buttons get a negative top padding that lifts the text: 0.5 slot and 20 px
                // give -(0.5*0.2*20) = -2 px.
                if (appLength2 < 1.0f)
                    topPad = (int) ((1.0f - appLength2) * (0.2f) * oosBtnHeight) * -1;
                boolean hasRemindersOnBtn = false;
                // A mode of -1 means no reminder; any larger value shows an icon.
                if (creminder_mode > -1)
                    hasRemindersOnBtn = true;
                if (csms_reminder_mode > -1)
                    hasRemindersOnBtn = true;
                // When an icon is shown, the left padding grows to the scaled icon size plus the
                // normal left padding, so the text starts to the right of the icon.
                if (hasRemindersOnBtn) {
                    // leave room for the reminder icons on the left
                    sizePad = (int) (activity.getResources().getDimensionPixelSize(R.dimen.rmdIcon_size) / shScaleDivider
                            + activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft));
                }
                rsvBtn.setPadding((int) (sizePad), topPad, rightPad, 0);
                //-------------------
                rsvBtn.setText(csrv_desc);
                rl.addView(rsvBtn, rlParams);

                // Stores this button's end minute for the sub-column search of the rows that
                // follow.
                lostContainersLastMinute.put(subColNo, endAppMinute);

                if (hasRemindersOnBtn) {
                    if (creminder_mode > -1) {
                        RelativeLayout.LayoutParams rlParamsImgView = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


                        // The bell sits at the button's top edge, raised when the divider is above
                        // 1. It is inset by one margin, two when the divider is above 1, and then
                        // the inset and the icon width are divided by the divider.
                        rlParamsImgView.topMargin = rlParams.topMargin;
                        if (shScaleDivider > 1.0F)
                            rlParamsImgView.topMargin -= (int) (1.1f * shScaleDivider * activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));

                        rlParamsImgView.leftMargin = rlParams.leftMargin;
                        rlParamsImgView.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                        if (shScaleDivider > 1.0F)
                            rlParamsImgView.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                        int rmdIconWidth = activity.getResources().getDimensionPixelSize(R.dimen.rmdIcon_size);
                        rlParamsImgView.leftMargin = (int) (rlParamsImgView.leftMargin / shScaleDivider);
                        rlParamsImgView.width = (int) (rmdIconWidth / shScaleDivider);
                        final ImageView bellImgView = new ImageView(activity);
                        bellImgView.setImageResource(R.drawable.bell);
                        rl.addView(bellImgView, rlParamsImgView);
                    }
                    //-------------------
                    if (csms_reminder_mode > -1) {
                        RelativeLayout.LayoutParams rlParamsSmsImgView = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        //-----------------
                        rlParamsSmsImgView.topMargin = rlParams.topMargin;
                        // The SMS icon starts at the button top plus a scaled offset and sits at
                        // 1.4 times the button's left margin plus one margin, which places it
                        // beside the bell.
                        rlParamsSmsImgView.topMargin += (int) (activity.getResources().getDimensionPixelSize(R.dimen.smsrmdIcon_topMarginOffset) / shScaleDivider);

                        if (shScaleDivider > 1.0F)
                            rlParamsSmsImgView.topMargin -= (int) (1.1f * shScaleDivider * activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));


                        rlParamsSmsImgView.leftMargin = (int) (rlParams.leftMargin * 1.4
                                + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
                        if (shScaleDivider > 1.0F)
                            rlParamsSmsImgView.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                        int rmdSmsIconWidth = activity.getResources().getDimensionPixelSize(R.dimen.smsrmdIcon_size);
                        rlParamsSmsImgView.leftMargin = (int) (rlParamsSmsImgView.leftMargin / shScaleDivider);
                        rlParamsSmsImgView.width = (int) (rmdSmsIconWidth / shScaleDivider);

                        final ImageView bellSmsImgView = new ImageView(activity);
                        bellSmsImgView.setImageResource(R.drawable.auto_sms_gray);
                        rl.addView(bellSmsImgView, rlParamsSmsImgView);
                    }
                }
                //-------------------
                if (!cci.moveToNext()) {
                    cci.close();
                    for (int i = 0; i < lostContainers.size(); i++) {
                        final int imp_i = i;
                        final HashMap<Integer, RelativeLayout> lostContainersImp = lostContainers;

                        handler.post(new Runnable() {
                            public void run() {
                                if (imp_i == lostContainersImp.size() - 1) {
                                    lostContainersImp.get(imp_i).setPadding(0, 0, 0, 0);
                                }
                                dayLl.addView(lostContainersImp.get(imp_i), linParams);
                            }
                        });
                    }
                    break;
                }
            }
            while (true);
        } else if (cci != null) {
            cci.close();
        }
        //---------------------------------
        if (lostContainers.size() == 0) {
            RelativeLayout firstRl = new RelativeLayout(activity);
            lostContainers.put(0, firstRl);
            drawGridLines(activity, handler, shPref, firstRl, -1, startHour, timeSlotSize, CalendarState.getRowCount(), oosColWidth1);
            if (!dayLl.isClosed()) {
                drawOutOfServiceArea(activity, handler, firstRl, true,
                        startHour, 0, 17, 0,
                        startHour, timeSlotSize, btnMinHeight, oosColWidth, colWidth1, oosColWidth1, correctStartMinutes, true);
            }
            final HashMap<Integer, RelativeLayout> lostContainersImp = lostContainers;
            final int imp_i = 0;
            handler.post(new Runnable() {
                public void run() {
                    dayLl.addView(lostContainersImp.get(imp_i));
                }
            });
        }

        // invisible button at the bottom keeps the column as tall as all rows
        Button dummyBtn = new Button(activity);
        dummyBtn.setId(9999);
        dummyBtn.setBackgroundColor(0x00000000);
        dummyBtn.setText("");

        int dummyBtnTopMargin = btnMinHeight * oosColWidth;
        // The height given to the constructor is replaced by 1 two lines below.
        RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dummyBtnTopMargin);
        rlParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlParams2.topMargin = dummyBtnTopMargin;
        rlParams2.height = 1;
        final Button impDummyBtn = dummyBtn;
        final ViewGroup.LayoutParams impRlParams2 = rlParams2;
        final HashMap<Integer, RelativeLayout> lostContainersImp = lostContainers;
        handler.post(new Runnable() {
            public void run() {
                lostContainersImp.get(0).addView(impDummyBtn, impRlParams2);
            }
        });

        // Resizes the hour column's top spacer to match the header buttons. Its height uses the
        // same formula as the day-button height in buildDayColumns, so the hour rows line up with
        // the day columns. It is posted once per day with identical values.
        final float scaleDivider2 = shScaleDivider;
        final Activity imp_activity = activity;
        handler.post(new Runnable() {
            public void run() {
                int padSize = (int) (imp_activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding) * 0.6F / scaleDivider2);
                imp_activity.findViewById(R.id.hour_btns_topSpare).setPadding(padSize, padSize, padSize, padSize);
                ViewGroup.LayoutParams impSpecialHourBtnParams;
                if (scaleDivider2 > 1.0F)
                    impSpecialHourBtnParams = imp_activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams();
                else
                    impSpecialHourBtnParams = imp_activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams();
                if (scaleDivider2 > 1.0F) {
                    impSpecialHourBtnParams.height = (int) (imp_activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight) / (scaleDivider2 * 0.75F));
                } else {
                    impSpecialHourBtnParams.height = imp_activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight);

                }
            }
        });
        // Returns without setting a width; buildDayColumns then applies its narrow width for days
        // with no appointments.
        if (existingAppointment == 0)
            return 0;

        // Width is n buttons plus n+1 margins; for example 2 sub-columns, 100 px buttons and 10 px
        // margins give 230 px.
        dayLl.setLayoutParams(new ViewGroup.LayoutParams(
                colWidth1 * lostContainers.size() + oosColWidth1 * (lostContainers.size() + 1),
                ViewGroup.LayoutParams.WRAP_CONTENT));


        return lostContainers.size();
    }

    //------------------------------------------------------------
    @SuppressLint("Range")
    public static ArrayList<AppointmentItem> loadAppointmentItems(Activity activity, DatabaseHelper mdb,
                                                                  DatabaseInitializer dbInit, int lanesNum,
                                                                  int aYear, int aMonth, int aDay,
                                                                  int resideNumInt3) {

        // Builds one AppointmentItem for every appointment of the date whose state is not
        // APPOINTMENT_STATE_IN_CACHE and whose servant is marked available, giving each a lane per
        // time slot. Returns null when the query finds no rows, and an empty list when rows exist
        // but none pass the availability check.
        ArrayList<AppointmentItem> curAppointments = new ArrayList<AppointmentItem>();
        ArrayList<PersonRecord> persons = ServantDao.loadServantRecords(activity, mdb);
        //---------------------------------
        HashMap<Integer, RelativeLayout> lostContainers = new HashMap<Integer, RelativeLayout>();
        // lanes is indexed by slot number, not by lane. Each entry records which lane numbers are
        // taken in that slot and the next unused one. lanesNum must exceed the highest slot index
        // any appointment covers, or the array access below throws.
        ColumnState[] lanes = new ColumnState[lanesNum];
        for (int pos = 0; pos < lanesNum; pos++) {
            ColumnState newCS = new ColumnState();
            lanes[pos] = newCS;
            newCS.appointmentCount = 0;
            newCS.nextColumn = 0;
            newCS.maxColumn = 0;
            newCS.usedColumns = new ArrayList<Integer>();
        }
        //---------------------------------
        int timeSlotSize = 30;
        try {
            timeSlotSize = Integer.parseInt(dbInit.readConfigValue(activity,
                    activity.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {

        }
        //----------------
        int startHour = CalendarState.getStartHour();
        //----------------
        String sqlTable = activity.getString(R.string.db_tbl_appointment);
        String[] sqlColumns = new String[]{"_id",
                activity.getString(R.string.tc_rsv_year),
                activity.getString(R.string.tc_rsv_month),
                activity.getString(R.string.tc_rsv_day),
                activity.getString(R.string.tc_rsv_hour),
                activity.getString(R.string.tc_rsv_minute),
                activity.getString(R.string.tc_rsv_end_hour),
                activity.getString(R.string.tc_rsv_end_minute),
                activity.getString(R.string.tc_rsv_grp_id),
                activity.getString(R.string.tc_rsv_duration),
                activity.getString(R.string.tc_rsv_state),
                activity.getString(R.string.tc_rsv_title),
                activity.getString(R.string.tc_rsv_note),
                activity.getString(R.string.tc_rsv_persons_list)
        };
        // Unlike buildAppointments, this matches every state except the cache state.
        String sqlSelection = activity.getString(R.string.tc_rsv_state) + " <> ?" + " AND " +
                activity.getString(R.string.tc_rsv_year) + " = ?" + " AND " +
                activity.getString(R.string.tc_rsv_month) + " = ?" + " AND " +
                activity.getString(R.string.tc_rsv_day) + " = ?";
        String sqlSortOrder = activity.getString(R.string.tc_rsv_hour) + " ASC, " +
                activity.getString(R.string.tc_rsv_minute) + " ASC, " +
                "(" + activity.getString(R.string.tc_rsv_end_hour) + "*100+" +
                activity.getString(R.string.tc_rsv_end_minute) + ") DESC";
        String[] sqlSelectionArgs = new String[]{
                "" + activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "" + aYear,
                "" + aMonth,
                "" + aDay
        };
        SQLiteDatabase db = mdb.getReadableDatabase();
        Cursor cci = db.query(sqlTable, sqlColumns, sqlSelection,
                sqlSelectionArgs, null, null, sqlSortOrder, null);
        int existingAppointment = 0;
        if (cci != null && cci.moveToFirst()) {
            do {
                existingAppointment++;
                int cYear = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_year)));
                int cMonth = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_month)));
                int cDay = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_day)));
                int cHour = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
                int cMinute = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
                int cEndHour = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_end_hour)));
                int cEndMinute = cci.getInt(cci.getColumnIndex(activity.getString(R.string.tc_rsv_end_minute)));

                int appLength = DateTimeFormats.minutesBetween(cHour, cMinute, cEndHour, cEndMinute);
                long cphid = cci.getLong(cci.getColumnIndex(activity.getString(R.string.tc_rsv_grp_id)));
                // getServantValues must return values containing the servant constant id, since
                // getAsInteger is unboxed to int.
                int csphid = ServantDao.getServantValues(activity, cphid).getAsInteger(activity.getString(R.string.tc_servant_const_id));
                boolean processAppointmentRow = false;
                if (csphid == activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT4_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT5_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT6_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT7_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT8_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT9_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT10_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT11_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT12_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT13_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT14_CONST_ID))
                    processAppointmentRow = true;
                else if (csphid == activity.getResources().getInteger(R.integer.SERVANT15_CONST_ID))
                    processAppointmentRow = true;

                // Looks up the servant by id. Only an available one (flag non-zero) marks the row
                // for output, and its label is surname and name joined with no separator.
                String servantFullName = "";
                int isServantLaneAvailable = -1;
                for (PersonRecord pr : persons) {
                    if (pr.getPersonId() == cphid) {
                        if (pr.getValues().getAsInteger(activity.getString(R.string.tc_servant_available)) != 0) {
                            isServantLaneAvailable = 999;
                            servantFullName = pr.getValues().getAsString(activity.getString(R.string.tc_servant_surname))
                                    + pr.getValues().getAsString(activity.getString(R.string.tc_servant_name));
                        }
                        break;
                    }
                }

                if (isServantLaneAvailable != -1) {
                    String additionalInfo = "";
                    // Same label choice as in buildAppointments: the title falling back to person
                    // names, or the names only, and each replaces the servant name only when
                    // non-empty.
                    int useInfo = Integer.parseInt(dbInit.readConfigValue(activity, activity.getString(R.string.app_cfg_param_use_as_label)));
                    if (useInfo == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                        additionalInfo = cci.getString(cci.getColumnIndex(activity.getString(R.string.tc_rsv_title)));

                        if (additionalInfo.length() == 0) {

                            additionalInfo = buildPersonNames(activity, mdb, cci.getString(cci.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                        }
                        if (additionalInfo.length() != 0)
                            servantFullName = additionalInfo;
                    } else if (useInfo == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                        additionalInfo = buildPersonNames(activity, mdb, cci.getString(cci.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                        if (additionalInfo.length() != 0)
                            servantFullName = additionalInfo;
                    }
                    if (servantFullName == null)
                        servantFullName = "";
                    // Labels longer than 12 characters are cut to 10 characters plus "..."; a
                    // 14-character name becomes 13 characters.
                    if (servantFullName.length() > 12)
                        servantFullName = servantFullName.substring(0, 10) + "...";
                    //------------------------------------------------------

                    int colsBusy = 1;
                    if (appLength > timeSlotSize)
                        colsBusy = (appLength + timeSlotSize - 1) / timeSlotSize;

                    int appStartMinutes = cHour * 60 + cMinute;
                    int slotMinutes = startHour * 60;
                    // Counts slot boundaries from startHour up to the first boundary at or after
                    // the start. Trace: start hour 9, appointment 10:15, 30-minute slots steps
                    // 540, 570, 600, 630, giving slot number 3 with slotMinutes at 630.
                    int appStartSlotNum = 0;
                    while (slotMinutes < appStartMinutes) {
                        slotMinutes += timeSlotSize;
                        appStartSlotNum++;
                    }
                    int appEndMinutes = appStartMinutes + appLength;

                    int counter = 0;
                    int chosenLane = 0;
                    //-----------
                    // take the first free lane of the starting slot and occupy it in every covered slot
                    boolean laneFound = false;
                    // In the first covered slot, the lowest lane number below nextColumn that is
                    // not yet used is chosen, or else nextColumn itself. That lane is then marked
                    // used in every covered slot. Trace in an empty slot: no search, lane 0,
                    // nextColumn becomes 1; a second appointment there finds 0 taken and gets lane
                    // 1. An appointment that ends before the next boundary, such as 10:15 to 10:25
                    // with slotMinutes at 630, marks no slot and keeps lane 0.
                    for (; slotMinutes < appEndMinutes; slotMinutes += timeSlotSize) {
                        int lane = appStartSlotNum + counter;

                        if (counter == 0) {
                            int laneNo = 0;
                            while (laneNo < lanes[lane].nextColumn) {
                                if (!lanes[lane].usedColumns.contains(laneNo)) {
                                    chosenLane = laneNo;
                                    laneFound = true;
                                    break;
                                }
                                laneNo++;
                            }
                            if (!laneFound)
                                chosenLane = lanes[lane].nextColumn;
                        }

                        if (!laneFound)
                            lanes[lane].nextColumn = chosenLane + 1;
                        else
                            lanes[lane].nextColumn++;

                        lanes[lane].usedColumns.add(chosenLane);
                        lanes[lane].appointmentCount++;
                        counter++;
                    }
                    //---------------------------
                    RelativeLayout rl;
                    // These layouts are only keyed by lane here; they are never filled or
                    // attached.
                    if (lostContainers.containsKey(chosenLane)) {
                        rl = lostContainers.get(chosenLane);
                    } else {
                        rl = new RelativeLayout(activity);
                        rl.setContentDescription("daySubCol" + chosenLane);
                        lostContainers.put(new Integer(chosenLane), rl);
                    }
                    //-------------
                    rl = lostContainers.get(chosenLane);

                    // The timestamp marks the appointment's day at 00:00:01; the time of day
                    // travels in the slot number.
                    Calendar appCal = Calendar.getInstance();
                    appCal.set(Calendar.YEAR, cYear);
                    appCal.set(Calendar.MONTH, cMonth);
                    appCal.set(Calendar.DAY_OF_MONTH, cDay);
                    appCal.set(Calendar.HOUR_OF_DAY, 0);
                    appCal.set(Calendar.MINUTE, 0);
                    appCal.set(Calendar.SECOND, 1);


                    AppointmentItem newApp = new AppointmentItem(appCal.getTimeInMillis(), servantFullName,
                            chosenLane, appStartSlotNum, csphid, colsBusy);
                    curAppointments.add(newApp);
                    //--------------------
                }
                //-------------------
                if (!cci.moveToNext()) {
                    cci.close();
                    break;
                }
            }
            while (true);
        } else if (cci != null) {
            cci.close();
        }
        //---------------------------------
        int mr = lostContainers.size();
        if (mr == 0) {
            RelativeLayout firstRl = new RelativeLayout(activity);
            lostContainers.put(0, firstRl);
        }
        // Only a query with no rows at all gives null; rows that are all filtered out give an
        // empty list.
        if (existingAppointment == 0)
            return null;

        return curAppointments;
    }

    //------------------------------------------------------------
    static public void buildDayColumns(
            Activity activity, DatabaseHelper mdb, DatabaseInitializer dbInit,
            Handler handler, int aYear, int aMonth, int aDay, int calendarLayoutType) {
        // Rebuilds the whole multi-day view starting at the given date: it clears the header and
        // the container, then for each of viewDaysNum days adds a day button, a day column filled
        // by buildAppointments, their sizing and listeners, and a separator. Config errors in the
        // day count or the show-days list throw from the parsing calls.
        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), activity.MODE_PRIVATE);
        float shScaleDivider = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);

        int boldHourColor = ThemeUtils.getThemeColor(activity, R.attr.calDay_oosArea_color);

        int viewDaysNum = getViewDays(activity, dbInit);
        // A day count outside 1 to 31 returns before anything is cleared, leaving the previous
        // view on screen.
        if (viewDaysNum < 1 || viewDaysNum > 31) {
            return;
        }
        //---------------------------
        HashMap<Long, Integer> selectorMap = ServantDao.getIdToSelectorMap(activity, mdb);
        HashMap<Long, String> fullNameMap = ServantDao.getIdToFullNameMap(activity, mdb);

        //---------------------------

        Calendar c = Calendar.getInstance();
        int tdYear = c.get(Calendar.YEAR);
        int tdMonth = c.get(Calendar.MONTH);
        int tdDay = c.get(Calendar.DAY_OF_MONTH);
        // c starts at the given date and moves forward one day per loop pass. The time is set to
        // 00:00:01, and c is also reused for the formatted labels.
        c.set(Calendar.YEAR, aYear);
        c.set(Calendar.MONTH, aMonth);
        c.set(Calendar.DAY_OF_MONTH, aDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        //-------------------------------------
        final LinearLayout header = (LinearLayout) activity.findViewById(R.id.days_header);
        final LinearLayout dayBox = (LinearLayout) activity.findViewById(R.id.days_container);
        //-------------------------------------
        final LinearLayout imp_header = header;
        final LinearLayout imp_dayBox = dayBox;
        // Posted before any add from this build, so the old views are removed first.
        handler.post(new Runnable() {
            public void run() {
                imp_dayBox.removeAllViews();
                imp_header.removeAllViews();
            }
        });
        //-------------------------------------
        int col2Width = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth);
        int dateBarColNum = activity.getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
        // A comma-separated list of weekday numbers, used only when it contains a digit.
        String showDaysStr = dbInit.readConfigValue(activity, activity.getString(R.string.app_cfg_param_show_days));
        addVerticalSeparators(activity, handler, dayBox, header);

        buttonCounter = 0;
        for (int i = 0; i < viewDaysNum; i++) {
            boolean isDisabled = false;

            // 7 (and 0) map to DAY_OF_WEEK 1, Sunday, and 1 to 6 map to Monday to Saturday; a
            // listed day is marked disabled. For example "6,7" disables Saturday and Sunday. An
            // entry that is not a number throws NumberFormatException.
            if (showDaysStr != null && showDaysStr.matches(".*[0-9].*")) {
                String[] sda = showDaysStr.split(",");
                for (String s : sda) {
                    int s1 = Integer.parseInt(s.trim());
                    if (s1 == 7) s1 = 0;
                    if ((s1 + 1) == c.get(Calendar.DAY_OF_WEEK)) {
                        isDisabled = true;
                        break;
                    }
                }
            }
            //-------------------------------------
            String dayName = String.format(Locale.getDefault(), "%ta", c, c).substring(0, 1).toUpperCase();
            if (String.format(Locale.getDefault(), "%ta", c, c).length() > 1)
                dayName += String.format(Locale.getDefault(), "%ta", c, c).substring(1, 2).toLowerCase();
            //-------------------------------------

            boolean isToday = false;
            if (c.get(Calendar.YEAR) == tdYear &&
                    c.get(Calendar.MONTH) == tdMonth &&
                    c.get(Calendar.DAY_OF_MONTH) == tdDay)
                isToday = true;
            //-------------------------------------

            boolean curDay = false;

            // Only true on the first pass, because c starts at the given date and moves forward.
            if (c.get(Calendar.YEAR) == aYear &&
                    c.get(Calendar.MONTH) == aMonth &&
                    c.get(Calendar.DAY_OF_MONTH) == aDay)
                curDay = true;
            //-------------------------------------

            final Activity myActivity = activity;
            final DayButton btn = new DayButton(myActivity, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.DAY_OF_WEEK), isDisabled, isToday);
            ThemeUtils.applyStyle(activity, btn, R.style.dataForm_labelStyle);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(0, 0, 0, 0);
            // Label is the weekday, three spaces, the day of month without a leading zero and the
            // short month name.
            btn.setText(dayName + "   " + String.format(Locale.getDefault(), "%te %tb", c, c));
            btn.setContentDescription("weekDayBtn" + i);
            btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
            // DAY_OF_WEEK 1 is Sunday, which gets its own background.
            if (c.get(Calendar.DAY_OF_WEEK) == 1)
                btn.setBackgroundResource(ThemeUtils.getThemeResource(activity, R.attr.calDaysBarDay7Btn));
            else
                btn.setBackgroundResource(ThemeUtils.getThemeResource(activity, R.attr.calDaysBarDayBtn));
            if (isToday) {
                btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
            }

            final LinearLayout.LayoutParams reservButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Same height as the hour spacer set in buildAppointments, so the header and the hour
            // column align.
            reservButtonParams.height = activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight);
            if (shScaleDivider > 1.0F) {
                reservButtonParams.height = (int) (reservButtonParams.height / (shScaleDivider * 0.75f));
            }
            // The given day's button keeps only a right margin; every other button gets a margin
            // on both sides.
            if (curDay)
                reservButtonParams.setMargins(0, 0,
                        (int) (activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) / 1.0), 0);
            else
                reservButtonParams.setMargins((int) (activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) / 1.0), 0,
                        (int) (activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) / 1.0), 0);

            //---------------------------
            final DayLinearLayout dayLl = new DayLinearLayout(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), isDisabled);
            dayLl.setContentDescription("dayCont" + i);
            dayLl.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1), 0);
            dayLl.setBackgroundColor(activity.getResources().getColor(R.color.day_container_bgColor));
            dayLl.setGravity(Gravity.TOP);

            //---------------------------
            int colsUsedNum = buildAppointments(activity, mdb, dbInit, handler, selectorMap,
                    fullNameMap, dayLl, c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY, calendarLayoutType);
            //---------------------------
            if (shScaleDivider == 1.0F)
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (btn.getTextSize() / (shScaleDivider * 0.85)));
            else
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (btn.getTextSize() / (shScaleDivider * 0.75)));

            final Activity imp_activity = activity;
            final DatabaseHelper imp_mdb = mdb;
            final DatabaseInitializer imp_dbInit = dbInit;
            final Handler imp_handler = handler;
            final int imp_v = viewDaysNum;
            final Activity imp_a = activity;
            final DayLinearLayout dayLlImp = dayLl;

            // The header button and the column are attached in one Runnable, so they appear
            // together and in order.
            handler.post(new Runnable() {
                public void run() {
                    imp_header.addView(btn, reservButtonParams);
                    imp_dayBox.addView(dayLlImp);
                }
            });

            final LinearLayout.LayoutParams impReservButtonParams = reservButtonParams;
            Runnable sizeRunnable;
            // For days with no appointments, the column gets a fixed narrow width of
            // (out-of-service width plus two borders) divided by the divider, and the header
            // button gets that width minus its margins.
            if (colsUsedNum == 0) {
                int oosDayBtnWidth = activity.getResources().getDimensionPixelSize(R.dimen.oos_date_btn_minWidth);
                LinearLayout.LayoutParams impBoldParams = new LinearLayout.LayoutParams(oosDayBtnWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                impBoldParams.width = (int) ((impBoldParams.width
                        + activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) * 2) / shScaleDivider);

                final LinearLayout.LayoutParams impBoldParams2 = impBoldParams;
                sizeRunnable = new Runnable() {
                    public void run() {
                        dayLlImp.setLayoutParams(impBoldParams2);
                        btn.setWidth(impBoldParams2.width - impReservButtonParams.leftMargin - impReservButtonParams.rightMargin);
                    }
                };
            } else {
                // Otherwise the header button copies the width buildAppointments gave the column,
                // minus its own margins. That width was set on the calling thread before this
                // Runnable runs.
                sizeRunnable = new Runnable() {
                    public void run() {
                        btn.setWidth(dayLlImp.getLayoutParams().width - impReservButtonParams.leftMargin - impReservButtonParams.rightMargin);
                    }
                };
            }
            // Posted after the attach, so the sizing runs once both views are in place.
            handler.post(sizeRunnable);

            //-----------------
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Resets every day button's text colour. Then, among closed columns only, it
                    // selects the one whose day, week and column match the clicked button and
                    // deselects the rest. Finally it stores the date in the activity and reloads
                    // appointments for viewDaysNum days.
                    for (int i = 0; i < header.getChildCount(); i++) {
                        if (header.getChildAt(i) instanceof DayButton) {
                            boolean isSelected = ((DayButton) header.getChildAt(i)).selected;
                            ((Button) header.getChildAt(i)).setTextColor(activity.getResources().getColor(R.color.date_td_btn_textColor));
                        }
                    }
                    for (int i = 0; i < dayBox.getChildCount(); i++) {
                        if (dayBox.getChildAt(i) instanceof DayLinearLayout) {
                            if (((DayLinearLayout) dayBox.getChildAt(i)).isClosed()) {
                                boolean day = (((DayLinearLayout) dayBox.getChildAt(i)).day == ((DayButton) v).day);
                                boolean week = (((DayLinearLayout) dayBox.getChildAt(i)).week == ((DayButton) v).week);
                                boolean column = (((DayLinearLayout) dayBox.getChildAt(i)).column == ((DayButton) v).column);

                                if (day && week && column)
                                    ((DayLinearLayout) dayBox.getChildAt(i)).select();
                                else
                                    ((DayLinearLayout) dayBox.getChildAt(i)).deselect();
                            }
                        }
                    }
                    ((Button) v).setTextColor(activity.getResources().getColor(R.color.date_btn_selected_textColor));
                    //---------------------------
                    DayButton rBtn = (DayButton) v;
                    ((CsAppMl21Activity) imp_activity).setSelectedDate(rBtn.day, rBtn.week, rBtn.column);
                    ((CsAppMl21Activity) imp_activity).updateDateButton();
                    CalendarState.loadDayAppointments((CsAppMl21Activity) imp_a,
                            imp_mdb, imp_dbInit, imp_handler,
                            rBtn.day, rBtn.week, rBtn.column, imp_v);
                }
            });
            //-----------------
            btn.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    ((CsAppMl21Activity) imp_a)
                            .showDayLabelMenu(((DayButton) v).day, ((DayButton) v).week,
                            ((DayButton) v).column, v, imp_a);
                    // Returning false leaves the long press unconsumed, so the click listener also
                    // runs when the finger lifts.
                    return false;
                }
            });
            //-----------------
            dayLl.setOnTouchListener(new View.OnTouchListener() {
                // On ACTION_DOWN the touch height is stored in the column's weight field and the
                // matching hour is highlighted; ACTION_UP clears the highlight.
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        DayLinearLayout myV = (DayLinearLayout) v;
                        myV.weight = event.getY();
                        DayViewBuilder.highlightHour(imp_activity, myV, event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        DayViewBuilder.resetHourButtons(imp_activity);
                    }
                    // Returning false passes the events on, so the column's long-click listener
                    // can still fire.
                    return false;
                }
            });
            //-----------------
            dayLl.setOnLongClickListener(new View.OnLongClickListener() {
                // Opens the free-place popup for the pressed column.
                public boolean onLongClick(View v) {
                    ((CsAppMl21Activity) imp_a).showFreePlacePopup(v);
                    LinearLayout rlMill1 = (LinearLayout) imp_activity.findViewById(R.id.hours);

                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, ((DayLinearLayout) v).day);
                    c.set(Calendar.YEAR, ((DayLinearLayout) v).week);
                    c.set(Calendar.YEAR, ((DayLinearLayout) v).column);
                    c.set(Calendar.HOUR_OF_DAY, 1);
                    for (int i = 0; i < rlMill1.getChildCount(); i++) {
                        boolean isButton = rlMill1.getChildAt(i) instanceof Button;
                    }

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            //-----------------
            addVerticalSeparators(activity, handler, dayBox, header);

            // Calendar carries the step over month and year ends.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Posted last, so the padding reset runs after every add from this build.
        handler.post(new Runnable() {
            public void run() {
                dayBox.setPadding(0, 0, 0, 0);
            }
        });
    }
}

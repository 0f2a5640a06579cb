package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import widget.HourButton;

import app.backup.AppointmentCache;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.ThemeUtils;

/**
 * Draws the day grid of the main screen and keeps its shape: the first hour shown and the number
 * of time-slot rows. DayViewBuilder reads both while it lays out the day columns.
 */
public class CalendarState {
    private static int startHour = 0;
    private static int rowCount = 0;

    public static int getStartHour() {
        return startHour;
    }

    public static int getRowCount() {
        return rowCount;
    }

    /**
     * The hours run from the working-hours setting (show_from/to_hour, "H:MM", hour only), widened
     * to the appointments of the viewDays shown days, as in HtmlReports.writeHourGrid. Each hour
     * gives 60 / time slot rows. The hour column is refilled with one HourButton per row before the
     * day columns are built at that height.
     */
    public static void refresh(Activity activity, DatabaseHelper mdb, DatabaseInitializer dbInit, Handler handler,
                               int aYear, int aMonth, int aDay, int viewDays) {
        int timeSlotSize = 30;
        try {
            timeSlotSize = Integer.parseInt(DatabaseInitializer.readConfigValue(activity,
                    activity.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {

        }
        int fromHour = Integer.parseInt(DatabaseInitializer.readConfigValue(activity,
                activity.getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
        int toHour = Integer.parseInt(DatabaseInitializer.readConfigValue(activity,
                activity.getString(R.string.app_cfg_param_show_to_hour)).split(":")[0].trim());

        // -1 means the range has no appointments, and the configured hour is kept.
        int[] occupied = AppointmentCache.getOccupiedHoursForRange(activity, mdb, aYear, aMonth, aDay, viewDays);
        if (occupied[0] != -1 && occupied[0] < fromHour)
            fromHour = occupied[0];
        if (occupied[1] != -1 && occupied[1] > toHour)
            toHour = occupied[1];

        startHour = fromHour;
        rowCount = (toHour - fromHour) * 60 / timeSlotSize;

        // The date label follows every redraw, also after the date picker and on start.
        ((CsAppMl21Activity) activity).updateDateButton();
        fillHourColumn(activity, handler, timeSlotSize);
        DayViewBuilder.buildDayColumns(activity, mdb, dbInit, handler, aYear, aMonth, aDay, rowCount);
    }

    /**
     * Redraws the grid from the given day, as refresh does; DayViewBuilder calls it when a day
     * header is tapped.
     */
    public static void loadDayAppointments(CsAppMl21Activity activity, DatabaseHelper mdb, DatabaseInitializer dbInit,
                                           Handler handler, int aYear, int aMonth, int aDay, int viewDays) {
        refresh(activity, mdb, dbInit, handler, aYear, aMonth, aDay, viewDays);
    }

    /**
     * One HourButton per row, each as tall as a grid row. A tap selects the row; a long tap opens
     * the booking popup. Rows past midnight (hour 24 and later, shown modulo 24) belong to the next
     * day and are marked occupied, so they offer no booking.
     */
    private static void fillHourColumn(final Activity activity, Handler handler, int timeSlotSize) {
        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float shScaleDivider = shPref.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
        int btnMinHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / shScaleDivider);

        final ArrayList<HourButton> buttons = new ArrayList<HourButton>();
        for (int i = 0; i < rowCount; i++) {
            int minutes = startHour * 60 + i * timeSlotSize;
            HourButton btn = new HourButton(activity, minutes / 60, minutes % 60);
            btn.occupied = btn.hour >= 24;
            ThemeUtils.setButtonTextAppearance(activity, btn, R.style.dataForm_labelStyle);
            btn.setText(DateTimeFormats.formatClock(activity, btn.hour % 24, btn.minute));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (btn.getTextSize() / shScaleDivider));
            btn.setBackgroundResource(R.drawable.day_hour_selector);
            btn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.mainCalHourBtnTextColor));
            btn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            btn.setPadding(0, 0, 0, 0);
            btn.setContentDescription("hourBtn" + i);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((CsAppMl21Activity) activity).onHourSelected(v);
                }
            });
            btn.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    ((CsAppMl21Activity) activity).showHourPopup(v);
                    return true;
                }
            });
            buttons.add(btn);
        }

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, btnMinHeight);
        final LinearLayout hours = (LinearLayout) activity.findViewById(R.id.hours);
        handler.post(new Runnable() {
            public void run() {
                hours.removeAllViews();
                for (HourButton btn : buttons)
                    hours.addView(btn, params);
            }
        });
    }
}

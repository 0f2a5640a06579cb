/*
 * Supplies the rows of a home-screen widget list whose single row is one bitmap showing the
 * displayed day as a timeline. Down the left it has time labels, then a white frame, then one
 * gradient box per appointment, colored by its servant group and labeled with a title, person
 * names or the servant's full name. The constructor stores the Context, which every helper reads
 * through the reloadRows field. onCreate and onDataSetChanged call reload, which resets rowIds to
 * one entry, so getCount reports one row. getViewAt does all the reading and drawing on each call
 * through its own DatabaseHelper, which it closes before each of its returns.
 */
package app.widget.timeline;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.PersonRecord;
import app.backup.ServantDao;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.wdg.MyAppWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Collection factory for the timeline widget: it keeps only a row-id list and the Context, and
 * rebuilds the bitmap from the database on every getViewAt call.
 */
public class TimelineWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Context from the constructor, used for resources, configuration reads, database helpers and
     * the package name; each method here reads it, so none works before the constructor has run.
     */
    private Context reloadRows = null;

    /**
     * Its size is what getCount reports; resetRows leaves exactly one element in it and onDestroy
     * empties it.
     */
    private List<Integer> rowIds = new ArrayList<>();
    String primaryTag = "tdp";
    String secondaryTag = "lm";
    /**
     * Widget id taken from the launching intent, 0 when the intent carries no such extra.
     */
    private int appWidgetId;


    /**
     * Rebuilds rowIds so that it holds exactly one element, the value 0; the host therefore asks
     * getViewAt for position 0 only.
     */
    private void resetRows(Context pContext) { // this.reloadRows
        ArrayList<Integer> appWidgetIdsTemp = new ArrayList<Integer>();
        appWidgetIdsTemp.clear();
        rowIds.clear();

        // Inserting at index 0 of the just-cleared list makes it the only element.
        appWidgetIdsTemp.add(0,Integer.valueOf(0));
        rowIds.addAll(appWidgetIdsTemp);
    }


    /**
     * Bare row layout with no bitmap assigned, returned by getViewAt whenever there is nothing it
     * can draw.
     */
    private RemoteViews emptyRow() {
        return(new RemoteViews(this.reloadRows.getPackageName(),R.layout.app_widget_row));
    }


    /**
     * @param pPersonIds person id list as parsed by AppointmentDb.parsePersonIds
     * @return concatenated string surname name, surname name,surname name, ..etc
     */
    private static String buildPersonNames(Context pContext, DatabaseHelper pDbHelper, String pPersonIds) {
        // Each parsed id is looked up with CustomerDb and turned into "surname name", and the
        // pieces are joined with ", "; for example a first customer with surname "Doe" and name
        // "Ann" and a second with an empty surname and name "Lee" give "Doe Ann, Lee".
        ArrayList<Long> personList = AppointmentDb.parsePersonIds(pPersonIds);
        int personCount = personList.size();
        String titlePreparation = "";

        ContentValues values;

        // When no ids are parsed the loop is skipped and the result is the empty string.
        if (personCount > 0) {
            for (Long anId : personList) {
                values = CustomerDb.loadCustomerNameValues(
                        anId,
                        pContext,
                        pDbHelper
                );

                // A customer that cannot be loaded adds neither text nor separator, because the
                // comma below is only written after this check.
                if (values == null) {
                    continue; // skip since it will provide no meaningful data
                }

                // The separator goes in front of an entry only once something has been written, so
                // the result never starts with a comma.
                if (titlePreparation.length() > 0) {
                    titlePreparation = titlePreparation + ", ";
                }

                // Both the surname and name keys are read with length(), so each loaded
                // ContentValues must hold non-null strings for them; the space is written only
                // when both parts are non-empty.
                if (values.getAsString(pContext.getString(R.string.tc_user_surname)).length() > 0) {
                    titlePreparation = titlePreparation + values.getAsString(pContext.getString(R.string.tc_user_surname));
                    if (values.getAsString(pContext.getString(R.string.tc_user_name)).length() > 0) {
                        titlePreparation = titlePreparation + " ";
                    }
                }

                if (values.getAsString(pContext.getString(R.string.tc_user_name)).length() > 0) {
                    titlePreparation = titlePreparation + values.getAsString(pContext.getString(R.string.tc_user_name));
                }
            }
        }

        return titlePreparation;
    }


    /**
     * Picks the label for one appointment box from the label mode in configuration; pDefaultText,
     * the servant's full name passed by getViewAt, is kept whenever the chosen source comes out
     * empty.
     */
    private String resolveLabel(Context pContext, DatabaseHelper pDbHelper, long pPersonId, String pTitle, String pPersons, String pDefaultText){
        String result = pDefaultText;
        int mode = 0;

        String cfgValue = DatabaseInitializer.readConfigValue(pContext,
                pContext.getString(R.string.app_cfg_param_use_as_label)
        );
        // A non-numeric setting makes parseInt throw, and the exception leaves this method
        // uncaught.
        mode = Integer.parseInt(cfgValue);

        // Title mode: the appointment title wins, and when it is empty the person names stand in
        // for it; for example, title "" with persons resolving to "Doe Ann" gives "Doe Ann".
        if (mode == pContext.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            if (pTitle.length() == 0) {
                pTitle = buildPersonNames(pContext, pDbHelper, pPersons);
            }

            if (pTitle.length() != 0) {
                result = pTitle;
            }
        }
        else if (mode == pContext.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            pTitle = buildPersonNames(pContext, pDbHelper, pPersons);

            if (pTitle.length() != 0) {
                result = pTitle;
            }
        }

        // The default is null when getViewAt had no title map or no entry for the group, and it
        // becomes "" so that measureText and string concatenation later get a non-null value.
        if (result == null) {
            result = "";
        }

        return result;
    }


    /**
     * Writes the three gradient colors for a servant group into pResultColor: index 0 gets the
     * group's h color and indexes 1 and 2 get its l color, matching the stops 0, .38 and 1 in
     * getViewAt. An id matching none of the fifteen constants leaves the array as it was, so the
     * previous appointment's colors, or zeros on the first call, are used.
     */
    private void fillGroupColors(int[] pResultColor, int pCuGrpId) {
        if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group1_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group1_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group1_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group2_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group2_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group2_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group3_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group3_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group3_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group4_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group4_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group4_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group5_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group5_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group5_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group6_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group6_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group6_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group7_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group7_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group7_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group8_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group8_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group8_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group9_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group9_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group9_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group10_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group10_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group10_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group11_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group11_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group11_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group12_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group12_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group12_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group13_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group13_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group13_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group14_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group14_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group14_lColor);
        }
        else if (pCuGrpId == reloadRows.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
            pResultColor[0] = reloadRows.getResources().getColor(R.color.cu_group15_hColor);
            pResultColor[1] = reloadRows.getResources().getColor(R.color.cu_group15_lColor);
            pResultColor[2] = reloadRows.getResources().getColor(R.color.cu_group15_lColor);
        }
    }


    /**
     * Shared by onCreate and onDataSetChanged; only the row list is rebuilt here, because
     * getViewAt reads its data fresh each time.
     */
    private void reload() {
        this.resetRows(this.reloadRows);
    }


    @Override
    public int getCount() {
        // One after any reload, zero after onDestroy.
        return rowIds.size();
    }


    @Override
    public long getItemId(int idx) {
        // The position itself is the id; with hasStableIds returning false the host does not rely
        // on it across data changes.
        return idx;
    }


    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view while getViewAt runs.
        return null;
    }


    /**
     * Draws the whole shown day into one bitmap and returns it as the row; idx is only put into
     * the click fill-in intent. The steps are: sizes and slot length, current and shown date,
     * servant maps, appointment time window, bitmap height, label width pass, label pass, frame,
     * then the appointment boxes with icons and titles.
     */
    @Override
    public RemoteViews getViewAt(int idx) {
        Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        Typeface normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        // Widget size comes from the provider, and appointmentBtnMinH is the pixel height of one
        // time slot, which scales every y position below.
        int widgetWidth = MyAppWidgetProvider.getWidgetWidth(reloadRows);

        int widgetHeight = MyAppWidgetProvider.getWidgetHeight(reloadRows);
        int appointmentBtnMinH = this.reloadRows.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        int appointmentBtnMargin = this.reloadRows.getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin);

        // A 30-minute slot is used when the configured slot size is missing or not a number.
        int screenTimeSlot = 30;

        try {
            String slotSizeText = DatabaseInitializer.readConfigValue(this.reloadRows,
                    this.reloadRows.getString(R.string.app_cfg_param_time_slot_size)
            );
            screenTimeSlot = Integer.parseInt(slotSizeText);

        } catch(Exception parseError) {
            // keep the default slot size
        }

        LinearLayout dummy = new LinearLayout(this.reloadRows);
        // Today's date and clock time are read before the calendar is moved to the displayed day,
        // because the same instance is reused for it.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        calendar.setTimeInMillis(MyAppWidgetProvider.getShownDay());
        int widgetYear = calendar.get(Calendar.YEAR);
        int widgetDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        boolean isToday = false;

        // The displayed day counts as today only when both year and day of year match.
        if (
                (widgetYear == currentYear) && (widgetDayOfYear == currentDayOfYear)
        ) {
            isToday = true;
        }

        // The displayed day at 09:00:00 serves as an anchor to which the calendar is reset before
        // hour and minute fields are set for the window ends.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 9);

        long beginningOfTheDay = calendar.getTimeInMillis();
        DatabaseHelper dbHelper = new DatabaseHelper(this.reloadRows);
        HashMap<Long,Integer> idToConstIdMap = null;
        HashMap<Long,String> idToTitleMap = null;

        // If the second lookup throws, idToConstIdMap may already be filled while the title map is
        // null, and titles then fall back through resolveLabel's empty default.
        try {
            idToConstIdMap = ServantDao.getIdToConstIdMap(this.reloadRows, dbHelper);
            idToTitleMap = ServantDao.getIdToFullNameMap(this.reloadRows, dbHelper);
        }
        catch (Exception error) {
            idToTitleMap = null;
        }

        // Without a group-to-constant mapping no box can be colored, so an empty or missing map
        // yields the bare row.
        if ((idToConstIdMap == null) || (idToConstIdMap.size() == 0)) {
            dbHelper.close();
            return this.emptyRow();
        }

        // Reads the shown day's appointments; the calendar still holds that day at this point, and
        // Calendar.MONTH is passed in its zero-based form.
        ArrayList<PersonRecord> appTempList = AppointmentDb.getCachedAppointmentsForDay(this.reloadRows,
                dbHelper,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)
        );

        // These flags decide whether the bell and SMS bitmaps are decoded at all; a mode above -1
        // means a reminder is set.
        boolean hasReminderBell = false;
        boolean hasAutoSms      = false;

        // Starting earliest at 1440 and latest at 0 lets the first appointment replace both; for
        // example 9:30–10:15 and 14:00–15:00 give earliest 570 and latest 900.
        int earliestTime = 24*60; // meaning no appointments
        int latestTime   = 0;

        for (PersonRecord rec : appTempList) {
            if (rec.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_reminder_mode)) > -1) {
                hasReminderBell = true;
            }

            if (rec.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_sms_reminder_mode)) > -1) {
                hasAutoSms = true;
            }

            // Start time as minutes since midnight, so 9:30 becomes 570.
            int startMin = (
                      (rec.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_hour)) * 60)
                    +  rec.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_minute))
            );

            if (startMin < earliestTime) {
                earliestTime = startMin; // we have a new "earliest appointment"
            }

            // minutesBetween gives the duration; adding the start turns it into an end minute,
            // which is capped at 1440 so a booking past midnight ends the window at 24:00.
            int endMin = (
                    DateTimeFormats.minutesBetween(
                            rec.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_hour)),
                            rec.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_minute)),
                            rec.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_end_hour)),
                            rec.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_end_minute))
                    )
            );

            endMin = endMin + startMin;

            if (endMin > (24*60)) {
                endMin = 24*60; // crop appointments crossing midnight
            }

            if (endMin > latestTime) {
                latestTime = endMin; // we have a new "latest appointment"
            }
        }

        // Splitting into hour and minute gives 9:30 and 15:00 for the example above; with no
        // appointments both minute parts come out 0.
        int earliestHour = earliestTime/60;
        int earliestMin = earliestTime%60;


        int latestHour = latestTime/60;
        int latestMin = latestTime%60;

        // With no appointments the window starts at the hour part of the configured "show from"
        // value and spans six slots: "08:00" with 30-minute slots gives 180 minutes, ending at
        // 11:00, and 45-minute slots give 270, ending at 12:30. If reading or parsing fails, 10:00
        // to 18:00 is used.
        if (appTempList.size() == 0) {
            try {
                String timeVal = DatabaseInitializer.readConfigValue(reloadRows,
                        reloadRows.getString(R.string.app_cfg_param_show_from_hour)
                );

                String[] timeValSplit = timeVal.split(":");

                earliestHour = Integer.parseInt(timeValSplit[0].trim());

                // show six time slots from the configured start hour
                int totalCheck = 6*screenTimeSlot;

                latestHour = (totalCheck/60) + earliestHour;
                latestMin = totalCheck%60;

                earliestMin = 0;
            }
            catch (Exception numberError) {
                earliestHour = 10;

                latestHour   = 18;
            }
        }


        // Window start on the displayed day; a latest hour of 24 on the lenient Calendar rolls the
        // end to 00:00 of the next day, which still gives the right minute difference.
        calendar.set(Calendar.MINUTE,earliestMin);
        calendar.set(Calendar.HOUR_OF_DAY,earliestHour);
        long beginningOfRunnerTime = calendar.getTimeInMillis();

        calendar.setTimeInMillis(beginningOfTheDay);
        calendar.set(Calendar.MINUTE, latestMin);
        calendar.set(Calendar.HOUR_OF_DAY, latestHour);
        long endOfRunnerTime = calendar.getTimeInMillis();

        calendar.setTimeInMillis(beginningOfTheDay);
        // Window length in minutes; 9:30 to 15:00 is 330, and with 30-minute slots that is 11
        // rows, so a 60-pixel row gives a bitmap 60*11+30 = 690 pixels high.
        int numberOfMinutes = (int)((endOfRunnerTime-beginningOfRunnerTime)/60000);

        int numberOfRows  = numberOfMinutes/screenTimeSlot;

        int timeHeight = (appointmentBtnMinH * numberOfRows)+((int)(appointmentBtnMinH/2));

        // An empty day on a widget taller than two rows fills the widget height less one and a
        // half rows, for example 400-90 = 310.
        if ((appTempList.size() == 0) && (widgetHeight > (2*appointmentBtnMinH))) {
            timeHeight = widgetHeight-(int)(1.5*appointmentBtnMinH);
        }

        // A bitmap shorter than one row leaves nothing to draw, so the bare row is returned.
        if (timeHeight < appointmentBtnMinH) {
            dbHelper.close();
            return this.emptyRow();
        }

        // With a zero row height timeHeight is also 0, which the previous check lets through, so
        // this one returns the bare row.
        if (timeHeight == 0) {
            dbHelper.close();
            return this.emptyRow();
        }

        if (appointmentBtnMinH == 0) {
            dbHelper.close();
            return this.emptyRow();
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // Icons are decoded at their stored pixel size without density scaling; drawBitmap later
        // scales them into their rectangles anyway.
        decodeOptions.inScaled = false;


        android.graphics.Bitmap.Config conf = android.graphics.Bitmap.Config.ARGB_8888;

        android.graphics.RectF bellRectF;

        android.graphics.Bitmap bitmapBell = null;
        android.graphics.Bitmap bitmapAutoSms = null;

        bellRectF = new android.graphics.RectF();

        if (hasReminderBell) {
            bitmapBell = android.graphics.BitmapFactory.decodeResource(reloadRows.getResources(),
                    R.drawable.bell, decodeOptions
            );
        }

        if (hasAutoSms) {
            bitmapAutoSms = android.graphics.BitmapFactory.decodeResource(reloadRows.getResources(),
                    R.drawable.auto_sms_gray, decodeOptions
            );
        }

        // Right alignment makes the x passed to drawText the right edge of each time label.
        android.graphics.Paint textPainter = new android.graphics.Paint();
        textPainter.setColor(android.graphics.Color.WHITE);
        textPainter.setStyle(android.graphics.Paint.Style.FILL);
        textPainter.setTextAlign(android.graphics.Paint.Align.RIGHT);
        textPainter.setTextSize((int)(reloadRows.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*1.0));
        textPainter.setAntiAlias(true);

        calendar.setTimeInMillis(beginningOfRunnerTime);

        int textSizePlacement = 0;

        // The width pass measures with today's highlight style, bold and 1.1 times as large, so
        // the highlighted label drawn later still fits in the column.
        if (isToday) {
            textPainter.setTypeface(boldTypeface);
            textPainter.setTextSize((int)(reloadRows.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*1.1));
        }

        // Steps through every slot of the window and keeps the widest formatted time as the right
        // edge of the label column.
        while (calendar.getTimeInMillis() <= endOfRunnerTime) {
            if (textSizePlacement < textPainter.measureText(
                    DateTimeFormats.formatTime(reloadRows, calendar)
            )) {
                textSizePlacement = (int)(textPainter.measureText(
                        DateTimeFormats.formatTime(reloadRows, calendar)
                ));
            }

            calendar.add(Calendar.MINUTE, screenTimeSlot);
        }

        if (isToday) {
            textPainter.setTypeface(normalTypeface);
            textPainter.setTextSize((int)(reloadRows.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*1.0));
        }


        // The padding separates the labels from the frame, which starts at this x plus another
        // padding.
        textSizePlacement = textSizePlacement + reloadRows.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);

        calendar.setTimeInMillis(beginningOfTheDay);

        // Drawing restarts at the window start, and its day of month is recorded so that the label
        // loop stops once stepping crosses midnight.
        calendar.setTimeInMillis(beginningOfRunnerTime);

        int lastRunningDayOfTheMonth = calendar.get(Calendar.DAY_OF_MONTH);

        Bitmap image = null;
        Canvas canvas;
        try {
            // createBitmap throws on a zero or negative size, and that case returns the bare row.
            image = android.graphics.Bitmap.createBitmap(widgetWidth, timeHeight, conf); // this creates a MUTABLE bitmap
            canvas = new android.graphics.Canvas(image);
        }
        catch (Exception drawError) {
            dbHelper.close();

            return this.emptyRow();
        }

        int appTimeHours;
        int appTimeMinutes;


        int collectedIter = 0;
        boolean hasPainterWarned = false;
        // Labels are drawn while the hour is at most latestHour, so an end of 15:00 with 30-minute
        // slots still draws 15:00 and 15:30 before stopping at 16:00.
        while (
                ((calendar.get(Calendar.HOUR_OF_DAY) <= latestHour)
                        && (calendar.get(Calendar.DAY_OF_MONTH) == lastRunningDayOfTheMonth))
                ) {
            collectedIter++;

            // Caps the loop at 350 labels.
            if (collectedIter > 350) {
                // guard against an endless loop
                break;
            }


            appTimeHours = calendar.get(Calendar.HOUR_OF_DAY);
            appTimeMinutes = calendar.get(Calendar.MINUTE);

            int curMinOfTheDay = (appTimeHours*60)+appTimeMinutes; // needed for color

            // An empty day draws gray labels; today, the first slot at or after the current time
            // is drawn bold and larger in a fixed color, once only, and every other label is white
            // and normal.
            if (appTempList.size() == 0) {
                textPainter.setColor(Color.LTGRAY);
                textPainter.setTypeface(normalTypeface);
            }
            else if (isToday && !hasPainterWarned && (
                        curMinOfTheDay >= ((currentHour*60)+currentMinute)
            )) {
                // highlight the first slot not yet passed today
                textPainter.setColor(-5576705);
                hasPainterWarned = true;
                textPainter.setTypeface(boldTypeface);
                textPainter.setTextSize((int)(this.reloadRows.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*1.1));
            }
            else {
                textPainter.setColor(Color.WHITE);
                textPainter.setTypeface(normalTypeface);
                textPainter.setTextSize((int)(this.reloadRows.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*1.0));
            }

            String textToDraw = "";

            // On an empty day the fourth and later labels show "..." instead of a time.
            if ((appTempList.size() == 0) && (collectedIter>=4)) {
                textToDraw = "...";
            }
            else {
                textToDraw = DateTimeFormats.formatTime(reloadRows, calendar);
            }

            int extract = textSizePlacement;

            // The k-th label's baseline is at k row heights, and its right edge is the label
            // column edge.
            canvas.drawText(textToDraw,
                    extract,
                    appointmentBtnMinH *collectedIter,
                    textPainter
            );

            calendar.add(Calendar.MINUTE,screenTimeSlot);
        }

        // A one-pixel white stroke outlines the appointment area.
        Paint bigLinePainter = new Paint();

        bigLinePainter.setStyle(Paint.Style.STROKE);
        bigLinePainter.setStrokeCap(Paint.Cap.ROUND);
        bigLinePainter.setStrokeWidth(1);
        bigLinePainter.setColor(Color.WHITE);
        bigLinePainter.setStrokeJoin(Paint.Join.ROUND);    // set the join to round
        bigLinePainter.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        bigLinePainter.setAntiAlias(true);


        int padding = this.reloadRows.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);

        // The frame runs from just right of the label column to two pixels short of the right
        // edge, and from y 1.9 to just above the bottom, so the stroke stays inside the bitmap.
        float start_x_pos = (float) (textSizePlacement+padding);
        float end_x_pos = (float)((widgetWidth)-2.0);

        float start_y_pos = (float)(timeHeight-0.4F);
        float end_y_pos = (float)1.9;

        // frame around the appointment area
        Path vPathCarrier = new Path();
        vPathCarrier.moveTo(start_x_pos,start_y_pos);
        vPathCarrier.lineTo(start_x_pos,end_y_pos);

        vPathCarrier.lineTo(end_x_pos,end_y_pos);
        vPathCarrier.lineTo(end_x_pos,start_y_pos);

        vPathCarrier.lineTo(start_x_pos,start_y_pos);

        vPathCarrier.close();

        canvas.drawPath(vPathCarrier,bigLinePainter);

        // Used for appointment titles and icon drawing; right alignment again makes x the right
        // end of the title.
        Paint outlinePainter = new Paint();
        outlinePainter.setColor(Color.WHITE);
        outlinePainter.setStyle(Paint.Style.FILL);
        outlinePainter.setTextAlign(Paint.Align.RIGHT);
        outlinePainter.setTextSize((int)(this.reloadRows.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*0.9));
        outlinePainter.setAntiAlias(true);

        android.graphics.Paint gradientPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The gradient shows the group's h color at the top of a box and its l color from 38% of
        // the height downward.
        int[] appLayerColors = new int[3];
        float[] appLayerFactors = { 0f, .38f, 1f };

        // Boxes start three paddings right of the label column, inside the frame.
        int startX = padding+textSizePlacement+(2*padding);

        gradientPainter.setTextSize(this.reloadRows.getResources().getDimensionPixelSize(R.dimen.app_default_textSize));

        // Icon sizes follow the row height: with a 60-pixel row, the bell is 28 wide and 24 high.
        int buttonBellY =  (int)(appointmentBtnMinH*0.41);

        int buttonBellX = (int)(appointmentBtnMinH*0.48);

        int finalX = widgetWidth-(10);

        String appTitle;

        int rowNumber = 0;

        for (PersonRecord app : appTempList) {
            // The group id must be a key of the map, because the Integer it returns is unboxed to
            // int.
            int realCuGrpId = idToConstIdMap.get(app.getValues().getAsLong(this.reloadRows.getString(R.string.tc_rsv_grp_id)));

            fillGroupColors(appLayerColors,  realCuGrpId);

            // Row index inside the window, counted in slots: with a 9:30 start, an appointment at
            // 14:00 gives (5*60+0-30)/30 = 9.
            rowNumber = ((app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_hour))
                    - earliestHour)*60 + app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_minute))
                    - earliestMin)/screenTimeSlot;

            appTimeHours   = app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_hour));
            appTimeMinutes = app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_minute));

            int startTime = (appTimeHours * 60) + appTimeMinutes;
            int durTime = (
                    DateTimeFormats.minutesBetween(
                            app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_hour)),
                            app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_minute)),
                            app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_end_hour)),
                            app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_rsv_end_minute))
                    )
            );


            // WARNING takes care of crossing midnight!
            int endTime = startTime+durTime;

            // For a booking past midnight the duration is cut to end at 24:00: 23:00 plus 120
            // minutes gives end 60, leaving a duration of 60.
            if (endTime > (24*60)) { // more than 0:00
                endTime = endTime-(24*60);

                durTime = durTime-endTime;

                if (durTime < 0) {
                    durTime = 0;
                }
            }

            // The box top sits a third of a row below its slot line, so row 9 with 60-pixel rows
            // starts at 560.
            int startY = (rowNumber)*appointmentBtnMinH+(int)(appointmentBtnMinH/3);

            // The height is duration over slot times row height, less the margin as a gap: 60
            // minutes, 30-minute slots, 60-pixel rows and margin 4 end at 560+120-4 = 676.
            int finalY = startY + (int)((durTime*appointmentBtnMinH)/screenTimeSlot) - appointmentBtnMargin;

            // A vertical gradient spans exactly the box, and CLAMP repeats the end colors beyond
            // it.
            gradientPainter.setShader(
                    new LinearGradient(
                        startX,
                        startY,
                        startX,
                        finalY,
                        appLayerColors,
                        appLayerFactors,
                        Shader.TileMode.CLAMP
            ));

            // Closed rectangle from startX to finalX and from startY to finalY, filled by the
            // gradient paint.
            Path myPath = new Path();
            myPath.moveTo(startX,finalY);


            myPath.lineTo(startX,startY);
            myPath.lineTo(finalX,startY);
            myPath.lineTo(finalX,finalY);

            myPath.lineTo(startX,finalY);

            myPath.close();

            canvas.drawPath(myPath,gradientPainter);

            // The bell goes in the box's top-left corner, inset by one margin; the null source
            // rectangle draws the whole bitmap scaled into bellRectF.
            if (
                    (app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_reminder_mode)) > -1) &&
                        (bitmapBell != null)
            ) {
                int buttonBellStartX = startX+(1*(appointmentBtnMargin));
                int buttonBellStartY = startY+(1*appointmentBtnMargin);
                bellRectF.set(
                        (float) (buttonBellStartX),
                        (float) (buttonBellStartY),
                        (buttonBellStartX + (buttonBellX)),
                        (buttonBellStartY + buttonBellY)
                );

                try {
                    canvas.drawBitmap(bitmapBell,
                        null,
                        bellRectF,
                        outlinePainter
                    );
                }
                catch (Exception errorBmp) {
                    // no bitmap ...dead end
                }
            }

            // The SMS icon is a square one bell-height across, placed below the bell with three
            // margins between them; bellRectF is refilled because the bell has already been drawn
            // from it.
            if (
                    (app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_sms_reminder_mode)) > -1) &&
                    (bitmapAutoSms != null)
            ) {
                int buttonSmsStartX = startX+(2*(appointmentBtnMargin));
                int buttonSmsStartY = startY+(buttonBellY+(3*appointmentBtnMargin));

                bellRectF.set(
                        (float) (buttonSmsStartX),
                        (float) (buttonSmsStartY),
                        (buttonSmsStartX + (buttonBellY)),
                        (buttonSmsStartY + buttonBellY)
                );

                try {
                    canvas.drawBitmap(bitmapAutoSms,
                            null,
                            bellRectF,
                            outlinePainter
                    );
                }
                catch (Exception errorBmp) {
                    // no bitmap ...dead end
                }
            }

            // Room for the title is the box width less one row height, and less the icon height
            // when an icon is shown; it never goes below 0.
            int textEmptySpace = (
                        (finalX-startX) - (1*appointmentBtnMinH)
            );

            if (    app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_reminder_mode)) > -1 ||
                    app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_sms_reminder_mode)) > -1
            ) {
                textEmptySpace = (finalX-startX) - buttonBellY- (1*appointmentBtnMinH);
            }

            if (textEmptySpace < 0) textEmptySpace = 0;

            // Falls back to the servant's full name for the group when the configured label source
            // is empty.
            appTitle =
                    resolveLabel(this.reloadRows, dbHelper, app.getPersonId(),
                            app.getValues().getAsString(this.reloadRows.getString(R.string.tc_rsv_title)),
                            app.getValues().getAsString(this.reloadRows.getString(R.string.tc_rsv_persons_list)),
                            (idToTitleMap == null) ? null : idToTitleMap.get(app.getValues().getAsLong(this.reloadRows.getString(R.string.tc_rsv_grp_id)))
                    );

            // Drops two characters per pass until the title fits, turning strings under three
            // characters into "", with at most 1000 passes.
            int titleWidth = (int) outlinePainter.measureText(appTitle);
            boolean painted = false;
            int cancelChk = 0;

            // shorten the label until it fits, then mark it as cut
            while (
                    titleWidth > textEmptySpace && ((++cancelChk) <= 1000)) {
                if (appTitle.length() < 3) {
                    appTitle = "";
                }
                else {
                    appTitle = appTitle.substring(0,appTitle.length()-2);
                }

                titleWidth = (int) outlinePainter.measureText(appTitle);
                painted = true;
            }

            // The "..." is appended after the fitting, so titleWidth keeps the trimmed width
            // without it.
            if (painted) {
                appTitle = appTitle + "...";
            }

            // Without icons the title is centered: with right alignment, x is the box centre plus
            // half the title width plus the padding, so startX 100, finalX 300, width 80 and
            // padding 4 put the right end at 244. The baseline is the box centre plus half the
            // text size.
            if (
                    app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_reminder_mode)) <= -1 &&
                    app.getValues().getAsInteger(this.reloadRows.getString(R.string.tc_sms_reminder_mode)) <= -1
            ) {
                // exactly centered
                int middleX = (int) (
                                (startX)
                                + (finalX - (startX)) / 2
                                + titleWidth / 2
                                + (padding));

                float middleY = (
                        (startY)
                                + (finalY - startY) / 2
                                + outlinePainter.getTextSize() / 2);

                canvas.drawText(appTitle, middleX, middleY, outlinePainter);
            }
            else {
                // moved right due to buttons
                int middleX = (int) (
                                (startX)
                                + (buttonBellY*2)
                                + (finalX-(startX)-(buttonBellY*2))/2
                                + titleWidth/2
                );

                float middleY = (
                        (startY)
                                +(finalY-startY)/2
                                + outlinePainter.getTextSize()/2);

                canvas.drawText(appTitle,middleX,middleY,outlinePainter);
            }
        }

        // The database helper is closed only after every label lookup, since resolveLabel and
        // buildPersonNames still use it.
        dbHelper.close();

        // The drawn bitmap goes into the row's image view, which is made visible.
        RemoteViews rv = new RemoteViews(reloadRows.getPackageName(), R.layout.app_widget_row);
        rv.setViewVisibility(R.id.widget_row_image, View.GONE);
        rv.setImageViewBitmap(R.id.widget_row_image, image);
        rv.setViewVisibility(R.id.widget_row_image, View.VISIBLE);

        // pass the row position to the click template
        Bundle extras = new Bundle();
        extras.putInt("132", idx);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_row_image, fillInIntent);

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Treat all items in the ListView the same
        return 1;
    }


    @Override
    public boolean hasStableIds() {
        // Ids are positions only, see getItemId.
        return false;
    }


    /**
     * Keeps the Context for every later call; the widget id defaults to 0 when the intent carries
     * no such extra.
     */
    public TimelineWidgetFactory(Context context, Intent intent) {
        reloadRows = context;

        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }


    @Override
    public void onCreate() {
        // Prepares the single row before the host first asks for the count.
        reload();
    }


    @Override
    public void onDataSetChanged() {
        // The host calls this when widget data is marked changed; only the row list is rebuilt,
        // since getViewAt rereads everything.
        reload();
    }


    @Override
    public void onDestroy() {
        // With the list empty, getCount returns 0 until reload runs again.
        rowIds.clear();
    }
}

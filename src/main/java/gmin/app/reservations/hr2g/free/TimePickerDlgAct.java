/*
 * Shows a time picker as two scrolling columns of tappable items, hours then minutes, bounded by
 * intent extras, and hands the chosen pair back to the caller. onCreate reads the extras and theme
 * colours, onStart refreshes the header and rebuilds both columns, and onResume waits 300 ms
 * before highlighting and scrolling to the preselected items. Each tap clears the highlight in its
 * column, highlights the tapped item and stores its value through selectTime. selectedHour and
 * selectedMinute are the shared state read by the header, the resume highlighting and the OK
 * button.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import app.backup.DateTimeFormats;
import app.backup.ThemeUtils;

/**
 * DOC: TimePickerDlgAct — dialog activity for selecting a time slot.
 *
 * Displays two scrollable columns: hours (startHour–endHour) and minutes (from startMinute
 * to endMinute in minuteStep increments). Tapping an item highlights it.
 * The selected hour/minute pair is reflected in the header TextView.
 * OK returns the selection.
 *
 * Intent extras (all optional):
 *   "h"   int  – pre-selected hour (0–23)
 *   "m"   int  – pre-selected minute
 *   "mg"  int  – minute step (default 5)
 *   "dh"  int  – display start hour (default 0)
 *   "uh"  int  – display end hour (default 23)
 *   "dm"  int  – display start minute (default 0)
 *   "um"  int  – display end minute (default 59)
 *   "tt"  String – text shown in the header label
 *   "svi" int  – index echoed back in result
 *
 * Result extras on RESULT_OK:
 *   "h"   int  – selected hour
 *   "m"   int  – selected minute
 *   "fh"/"fm"  – original initial hour/minute
 *   "svi" int  – index passed in
 */
public class TimePickerDlgAct extends Activity {

    /**
     * Alias of this instance, used by the anonymous listeners and runnables to reach views and
     * resources.
     */
    Activity activity = this;

    /**
     * Values of the "h" and "m" extras as received; they stay -1 when absent and go back unchanged
     * as "fh" and "fm", next to the possibly changed "h" and "m".
     */
    private int initialHour = -1;
    private int initialMinute = -1;

    /**
     * Current selection, changed by every tap through selectTime; -1 means nothing chosen.
     * selectedIndex is only echoed back as "svi".
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private int selectedIndex = -1;

    /**
     * Column bounds, inclusive at both ends, and the minute step; the "mg", "dh", "uh", "dm" and
     * "um" extras override them. minuteStep has to be positive for the minute loop to end.
     */
    private int minuteStep = 5;
    private int startHour   = 0;
    private int endHour     = 23;
    private int startMinute = 0;
    private int endMinute   = 59;

    /**
     * Static, so shared by all instances; onCreate resolves them from theme attributes before
     * onStart builds the items that use them.
     */
    private static int offTextColor = 0;
    private static int onTextColor  = 0;

    /**
     * Item of both columns that carries the number it stands for; taps and the resume highlighting
     * match items by this value, not by their label text.
     */
    class TimeSlotButton extends Button {
        private int value;
        private int slotState;

        public TimeSlotButton(Context context, int who) {
            super(context);
            // Padding items at the ends of each column are built with -1 and 61, values outside 0
            // to 59.
            value = who;
            slotState = -1;
        }

        public int getValue() {
            return value;
        }
    }

    // Builds both the hour and the minute column; each column is padded by an empty item at both ends
    private void populateHourColumn(String day, String typeFrom) {

        // One margin from dimens goes on all four sides of every item in both columns.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int mg = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        llParams.topMargin    = mg;
        llParams.bottomMargin = mg;
        llParams.leftMargin   = mg;
        llParams.rightMargin  = mg;

        ((LinearLayout) activity.findViewById(R.id.hr_ll)).removeAllViews();

        // The column was emptied just above because onStart, and so this method, runs each time
        // the activity becomes visible; without that the items would pile up. This blank item has
        // no click listener, so tapping it changes nothing.
        TimeSlotButton vtbHr1 = new TimeSlotButton(activity, -1);
        ThemeUtils.applyLabelStyle(activity, vtbHr1, R.style.dataForm_labelStyle);
        vtbHr1.setSingleLine();
        vtbHr1.setText("");
        vtbHr1.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        vtbHr1.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(vtbHr1, llParams);

        // One item per hour from startHour to endHour inclusive; with the defaults 0 and 23 that
        // is 24 items.
        for (int valHr = startHour; valHr <= endHour; valHr++) {

            TimeSlotButton vtbHr = new TimeSlotButton(activity, valHr);
            ThemeUtils.applyLabelStyle(activity, vtbHr, R.style.dataForm_labelStyle);
            vtbHr.setSingleLine();
            vtbHr.setTextColor(offTextColor);
            vtbHr.setBackgroundResource(R.drawable.timepicker_item_off_selector);
            vtbHr.setEms(6);

            // Labels follow the device's 12/24-hour setting: in 12-hour mode 12 shows as "12  pm",
            // 13 as "1  pm", and 0 to 11 keep their number with "  am", so hour 0 reads "0  am".
            if (DateTimeFormats.is24HourFormat(activity)) {
                vtbHr.setText("" + valHr);
            } else if (valHr > 11) {
                if (valHr == 12) {
                    vtbHr.setText(valHr + "" + "  pm");
                } else {
                    vtbHr.setText((valHr - 12) + "" + "  pm");
                }
            } else {
                vtbHr.setText(valHr + "" + "  am");
            }

            vtbHr.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {

                    // Resets every item in the column, padding included, so at most one item looks
                    // selected after the tap.
                    for (int i = 0; i < ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildCount(); i++) {
                        if (((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeSlotButton) {

                            TimeSlotButton ntb = (TimeSlotButton) ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i);
                            ntb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
                            ntb.setTypeface(null, Typeface.NORMAL);
                            ntb.setTextColor(offTextColor);
                        }
                    }

                    TimeSlotButton ntb = (TimeSlotButton) view;
                    ntb.setBackgroundResource(ThemeUtils.resolveAttrResource(activity, R.attr.timepickerItemOnBackground));
                    ntb.setTypeface(null, Typeface.NORMAL);
                    ntb.setTextColor(onTextColor);
                    // Selector 0 stores the value as the hour and refreshes the header. The scroll
                    // after it puts the item's top one and a half item heights below the view's
                    // top: an item at top 400 px with height 60 px scrolls the view to 310.
                    selectTime(ntb.getValue(), 0);

                    ((ScrollView) activity.findViewById(R.id.hr_sv)).scrollTo(0, ntb.getTop() - (int) (1.5 * ntb.getHeight()));

                }
            });

            ((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(vtbHr, llParams);
        }

        // Blank bottom padding item, matching the one above the hours.
        TimeSlotButton vtbHr2 = new TimeSlotButton(activity, 61);
        ThemeUtils.applyLabelStyle(activity, vtbHr2, R.style.dataForm_labelStyle);
        vtbHr2.setSingleLine();
        vtbHr2.setText("");
        vtbHr2.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        vtbHr2.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(vtbHr2, llParams);

        ((LinearLayout) activity.findViewById(R.id.mins_ll)).removeAllViews();

        TimeSlotButton vtbMi1 = new TimeSlotButton(activity, -1);
        ThemeUtils.applyLabelStyle(activity, vtbMi1, R.style.dataForm_labelStyle);
        vtbMi1.setSingleLine();
        vtbMi1.setText("");
        vtbMi1.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        vtbMi1.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(vtbMi1, llParams);

        // Minute items from startMinute up to endMinute in minuteStep steps; with 0, 59 and 5 that
        // gives 0, 5, ... 55, twelve items. A preselected minute that is not on this grid has no
        // item to highlight.
        for (int valMi = startMinute; valMi <= endMinute; valMi += minuteStep) {

            TimeSlotButton vtbMin = new TimeSlotButton(activity, valMi);
            ThemeUtils.applyLabelStyle(activity, vtbMin, R.style.dataForm_labelStyle);
            vtbMin.setSingleLine();
            vtbMin.setTextColor(offTextColor);
            vtbMin.setBackgroundResource(R.drawable.timepicker_item_off_selector);
            vtbMin.setEms(6);
            // Minutes show without zero padding, so 5 reads "5", not "05".
            vtbMin.setText("" + valMi);

            vtbMin.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {

                    for (int i = 0; i < ((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildCount(); i++) {
                        if (((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeSlotButton) {

                            TimeSlotButton ntb = (TimeSlotButton) ((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i);
                            ntb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
                            ntb.setTypeface(null, Typeface.NORMAL);
                            ntb.setTextColor(offTextColor);
                        }
                    }

                    TimeSlotButton ntb = (TimeSlotButton) view;
                    ntb.setBackgroundResource(ThemeUtils.resolveAttrResource(activity, R.attr.timepickerItemOnBackground));
                    ntb.setTypeface(null, Typeface.NORMAL);
                    ntb.setTextColor(onTextColor);
                    // Selector 1 stores the value as the minute; the scroll uses the same
                    // one-and-a-half-row offset as the hour column.
                    selectTime(ntb.getValue(), 1);

                    ((ScrollView) activity.findViewById(R.id.mins_sv)).scrollTo(0, ntb.getTop() - (int) (1.5 * ntb.getHeight()));

                }
            });

            ((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(vtbMin, llParams);
        }

        TimeSlotButton vtbMi2 = new TimeSlotButton(activity, 61);
        ThemeUtils.applyLabelStyle(activity, vtbMi2, R.style.dataForm_labelStyle);
        vtbMi2.setSingleLine();
        vtbMi2.setText("");
        vtbMi2.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        vtbMi2.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(vtbMi2, llParams);

    }

    /**
     * Formats the calendar's hour and minute with DateTimeFormats.formatClock; in 12-hour mode
     * every "A" in that text becomes "AM", or every "P" becomes "PM", chosen by the calendar's
     * AM/PM field.
     */
    public static String formatTime(Context context, final Calendar c) {
        final boolean is24Hour = DateTimeFormats.is24HourFormat(context);
        if (is24Hour) {
            return DateTimeFormats.formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } else {
            if (c.get(Calendar.AM_PM) == Calendar.AM) {
                return DateTimeFormats.formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).replace("A", "AM");
            } else {
                return DateTimeFormats.formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).replace("P", "PM");
            }
        }
    }

    // The second argument selects the column: 0 = hour, 1 = minute
    private void selectTime(int hourOfDay, int minute) {

        // Only the named column changes; the other keeps its last value, so the header always
        // shows both current picks.
        if (minute == 0) {
            selectedHour = hourOfDay;
        } else if (minute == 1) {
            selectedMinute = hourOfDay;
        }

        // Calendar is lenient by default, so a -1 field rolls back instead of failing: with no
        // hour chosen, the hour shown is 23. Seconds are zeroed, and only hour and minute reach
        // the formatter.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, selectedHour);
        cal.set(Calendar.MINUTE, selectedMinute);

        ((TextView) activity.findViewById(R.id.hdr_time_tv)).setText(formatTime(activity, cal));
    }

    /**
     * Theme and colours are resolved before setContentView, and the colours must be ready before
     * onStart builds the items.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyWindowTheme(activity);
        offTextColor = ThemeUtils.resolveAttrColor(activity, R.attr.timepickerItemOffTextColor);
        onTextColor = ThemeUtils.resolveAttrColor(activity, R.attr.timepickerItemOnTextColor);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dlg);

        // An absent extra leaves the field at -1 or its default.
        if (getIntent().hasExtra("h")) {
            selectedHour = getIntent().getIntExtra("h", -1);
            initialHour = selectedHour;
        }
        if (getIntent().hasExtra("m")) {
            selectedMinute = getIntent().getIntExtra("m", -1);
            initialMinute = selectedMinute;
        }

        if (getIntent().hasExtra("mg")) {
            minuteStep = getIntent().getIntExtra("mg", 5);
        }

        if (getIntent().hasExtra("dh")) {
            startHour = getIntent().getIntExtra("dh", 0);
        }
        if (getIntent().hasExtra("uh")) {
            endHour = getIntent().getIntExtra("uh", 23);
        }
        if (getIntent().hasExtra("dm")) {
            startMinute = getIntent().getIntExtra("dm", 0);
        }
        if (getIntent().hasExtra("um")) {
            endMinute = getIntent().getIntExtra("um", 59);
        }

        if (getIntent().hasExtra("svi")) {
            selectedIndex = getIntent().getIntExtra("svi", -1);
        }

        // The OK button gets its handler, and the header gets the "tt" text, only when hour,
        // minute and "svi" were all supplied; otherwise tapping OK does nothing.
        if ((selectedHour != -1) && (selectedMinute != -1) && (selectedIndex != -1)) {

            if (getIntent().hasExtra("tt")) {
                ((TextView) activity.findViewById(R.id.hdr_text_tv)).setText(getIntent().getStringExtra("tt"));
            } else {
                ((TextView) activity.findViewById(R.id.hdr_text_tv)).setText("");
            }

            ((ImageButton) activity.findViewById(R.id.dlg_ok_btn)).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    // The result carries the current selection as "h"/"m", the values received at
                    // start as "fh"/"fm", and the echoed "svi".
                    Intent retIntent = new Intent();

                    retIntent.putExtra("svi", selectedIndex);
                    retIntent.putExtra("h", selectedHour);
                    retIntent.putExtra("m", selectedMinute);

                    retIntent.putExtra("fh", initialHour);
                    retIntent.putExtra("fm", initialMinute);

                    setResult(RESULT_OK, retIntent);
                    finish();
                }
            });

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both runnables wait 300 ms so the columns built in onStart have been laid out; before
        // layout, getTop and getHeight read 0 and the scroll target would be wrong. The first item
        // whose value equals selectedHour is highlighted and scrolled to with the tap offset.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                int jumpTo = -1;

                ((LinearLayout) activity.findViewById(R.id.hr_ll)).invalidate();
                for (int i = 0; i < ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildCount(); i++) {
                    if (((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeSlotButton) {

                        TimeSlotButton ntb = (TimeSlotButton) ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i);
                        if (ntb.getValue() == selectedHour) {
                            jumpTo = ntb.getTop() - (int) (1.5 * ntb.getHeight());

                            ntb.setBackgroundResource(ThemeUtils.resolveAttrResource(activity, R.attr.timepickerItemOnBackground));
                            ntb.setTypeface(null, Typeface.NORMAL);
                            ntb.setTextColor(onTextColor);
                            ntb.setPressed(false);
                            break;
                        }
                    }
                }

                // jumpTo stays -1 when no item matched, and then the column is not scrolled.
                if (jumpTo != -1) ((ScrollView) activity.findViewById(R.id.hr_sv)).smoothScrollTo(0, jumpTo);

            }
        }, 300);


        // Same search in the minute column, keyed on selectedMinute; a minute off the step grid
        // finds no item and the column stays where it is.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                int jumpTo = -1;

                ((LinearLayout) activity.findViewById(R.id.hr_ll)).invalidate();
                for (int i = 0; i < ((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildCount(); i++) {
                    if (((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeSlotButton) {

                        TimeSlotButton ntb = (TimeSlotButton) ((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i);
                        if (ntb.getValue() == selectedMinute) {
                            jumpTo = ntb.getTop() - (int) (1.5 * ntb.getHeight());

                            ntb.setBackgroundResource(ThemeUtils.resolveAttrResource(activity, R.attr.timepickerItemOnBackground));
                            ntb.setTypeface(null, Typeface.NORMAL);
                            ntb.setTextColor(onTextColor);
                            break;
                        }
                    }
                }

                if (jumpTo != -1) ((ScrollView) activity.findViewById(R.id.mins_sv)).smoothScrollTo(0, jumpTo);

            }
        }, 300);

    }

    /**
     * Runs each time the activity becomes visible and before onResume: it rewrites the header from
     * the stored selection, then rebuilds both columns. The rebuild drops any tap highlight, and
     * onResume's runnables put it back for the stored values.
     */
    @Override
    protected void onStart() {


        super.onStart();

        selectTime(selectedHour, 0);
        populateHourColumn("Sat", "from_to_text");

    }

}

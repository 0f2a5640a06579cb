/*
 * Maps reminder codes to times, labels and icons, and runs a popup from which the user picks one.
 * Codes 1 to 6 mean a fixed number of minutes before the appointment, 7 to 10 mean a set hour on
 * the day before, and -1 means no reminder. showReminderPopup labels each button through
 * getReminderCodeForButton and getReminderText. A click hands the chosen code and label to a
 * Handler.Callback through sendReminderSelection.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import ui.DialogBuilder;

public class ReminderUtils {
    /**
     * Returns the reminder time in epoch milliseconds for reservation time rsvTime, or -1 for code
     * -1. Seconds are zeroed, milliseconds are kept from rsvTime, and a code with no case returns
     * the reservation time itself. Example: a reservation at 14:37:45 gives 14:07:00 for code 3,
     * and 16:00:00 on the previous day for code 9.
     */
    public static long getReminderTime(int rType, long rsvTime) {
        long result = -1;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(rsvTime);
        c.set(Calendar.SECOND, 0);

        switch (rType) {
            case 1: // 5 min before
                c.add(Calendar.MINUTE, -5);
                break;
            case 2: // 15 min before
                c.add(Calendar.MINUTE, -15);
                break;
            case 3: // 30 min before
                c.add(Calendar.MINUTE, -30);
                break;
            case 4: // 1 hr before
                c.add(Calendar.MINUTE, -60);
                break;
            case 5: // 2 hrs before
                c.add(Calendar.MINUTE, -120);
                break;
            case 6: // 4 hrs before
                c.add(Calendar.MINUTE, -240);
                break;
            case 7: //'1d8'
                // add moves back one calendar day across month and year ends, then the fixed hour
                // and zero minutes replace the reservation's clock time.
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 8);
                c.set(Calendar.MINUTE, 0);
                break;
            case 8: // 1d11
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 11);
                c.set(Calendar.MINUTE, 0);
                break;
            case 9: // 1d16
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 16);
                c.set(Calendar.MINUTE, 0);
                break;
            case 10: // 1d19
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 19);
                c.set(Calendar.MINUTE, 0);
                break;
        }

        if (rType != -1) {
            result = c.getTimeInMillis();
        }
        return result;
    }


    /**
     * Returns the label for a code, or an empty string for an unknown one. For the day-before
     * codes, the calendar only supplies the fixed hour and minute to formatClock, so its date has
     * no effect on the text.
     */
    public static String getReminderText(Context context, int rType) {
        String result = "";

        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);

        switch (rType) {
            case -1: // no reminder
                result = context.getString(R.string.text_No);
                break;
            case 1: // 5 min before
                result = "5 " + context.getString(R.string.text_unit_minutes);
                break;
            case 2: // 15 min before
                result = "15 " + context.getString(R.string.text_unit_minutes);
                break;
            case 3: // 30 min before
                result = "30 " + context.getString(R.string.text_unit_minutes);
                break;
            case 4: // 1 hr before
                result = "1 " + context.getString(R.string.text_unit_hours);
                break;
            case 5: // 2 hrs before
                result = "2 " + context.getString(R.string.text_unit_hours);
                break;
            case 6: // 4 hrs before
                result = "4 " + context.getString(R.string.text_unit_hours);
                break;
            case 7: //'1d8'
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 8);
                c.set(Calendar.MINUTE, 0);
                result = DateTimeFormats.formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                result += " " + context.getString(R.string.text_rmd_dayBefore);
                break;
            case 8: // 1d11
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 11);
                c.set(Calendar.MINUTE, 0);
                result = DateTimeFormats.formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                result += " " + context.getString(R.string.text_rmd_dayBefore);
                break;
            case 9: // 1d16
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 16);
                c.set(Calendar.MINUTE, 0);
                result = DateTimeFormats.formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                result += " " + context.getString(R.string.text_rmd_dayBefore);
                break;
            case 10: // 1d19
                c.add(Calendar.DAY_OF_MONTH, -1);
                c.set(Calendar.HOUR_OF_DAY, 19);
                c.set(Calendar.MINUTE, 0);
                result = DateTimeFormats.formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                result += " " + context.getString(R.string.text_rmd_dayBefore);
                break;
        }
        return result;
    }


    /**
     * Resolves the code's theme attribute to a drawable resource id through ThemeUtils. -1 and any
     * unknown code fall to the default, the off icon.
     */
    public static int getReminderIcon(Context context, int rType) {
        int result;

        switch (rType) {
            case 1: // 5 min before
                result = R.attr.ic_clock2_5m_drawable;
                break;
            case 2: // 15 min before
                result = R.attr.ic_clock2_15m_drawable;
                break;
            case 3: // 30 min before
                result = R.attr.ic_clock2_30m_drawable;
                break;
            case 4: // 1 hr before
                result = R.attr.ic_clock2_1h_drawable;
                break;
            case 5: // 2 hrs before
                result = R.attr.ic_clock2_2h_drawable;
                break;
            case 6: // 4 hrs before
                result = R.attr.ic_clock2_4h_drawable;
                break;
            case 7: //'1d8'
                result = R.attr.ic_clock2_8am_drawable;
                break;
            case 8: // 1d11
                result = R.attr.ic_clock2_11am_drawable;
                break;
            case 9: // 1d16
                result = R.attr.ic_clock2_4pm_drawable;
                break;
            case 10: // 1d19
                result = R.attr.ic_clock2_7pm_drawable;
                break;

            default: result = R.attr.ic_clock2_off_drawable;
                break;
        }

        result = ThemeUtils.getAttrResId(context, result);
        return result;
    }


    /**
     * Returns the code for a popup button id. The no-reminder button and an unknown id both give
     * -1, so the result cannot tell them apart.
     */
    static int getReminderCodeForButton(Context c, int buttonId) {
        int retVal = -1;

        switch (buttonId) {
            case R.id.btn_normd: retVal = -1;
                break;

            case R.id.rmd_5m: retVal = 1;
                break;

            case R.id.rmd_15m: retVal = 2;
                break;

            case R.id.rmd_30m: retVal = 3;
                break;

            case R.id.rmd_1h: retVal = 4;
                break;

            case R.id.rmd_2h: retVal = 5;
                break;

            case R.id.rmd_4h: retVal = 6;
                break;

            case R.id.rmd_1d8: retVal = 7;
                break;

            case R.id.rmd_1d11: retVal = 8;
                break;

            case R.id.rmd_1d16: retVal = 9;
                break;

            case R.id.rmd_1d19: retVal = 10;
                break;
        }

        return retVal;
    }

    /**
     * Sends the clicked button's code as arg1 and its label as obj. A new Handler(Callback) is
     * bound to the calling thread's Looper, so the callback runs later from that thread's queue
     * rather than inside this call. The calling thread must have a Looper, as the UI thread does.
     * Always returns true.
     */
    public static boolean sendReminderSelection(View v, Handler.Callback cb) {
        Handler customer = new Handler(cb);
        Message msg = new Message();

        Context c = v.getContext();
        Button b = (Button) v;
        msg.arg1= getReminderCodeForButton(c, b.getId());
        msg.obj = b.getText().toString();
        customer.sendMessage(msg);

        return true;
    }



    public static void showReminderPopup(Activity a, View anchor, String title, int resLayoutPopup, int[] buttonViewsId,  final Handler.Callback cb) {
        DialogBuilder mcb = new DialogBuilder();
        mcb.create(a, resLayoutPopup);
        final View popupView = mcb.getView();
        final PopupWindow popupWindow = mcb.getPopupWindow();
        mcb.setTitle(title);

        // Ids not found in the layout are skipped. Each label comes from the button's code, so the
        // texts follow getReminderText rather than the layout.
        for (int i=0; i<buttonViewsId.length; i++) {
            final int buttonId = buttonViewsId[i];
            Button b = ((Button) popupView.findViewById(buttonId));
            if (b != null) {
                b.setText(getReminderText(a, ReminderUtils.getReminderCodeForButton(a, buttonId)));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed before the selection is posted, so the popup is already closed
                        // when the callback runs.
                        popupWindow.dismiss();

                        sendReminderSelection(v, cb);
                    }
                });
            }
        }


        mcb.show(a, anchor, ThemeUtils.getPopupStyle(a));
    }

}

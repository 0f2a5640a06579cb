/*
 * Minute arithmetic and locale-aware date and time strings. Every format uses the default locale.
 * Clock text depends on is24HourFormat, which reads the system 12/24 setting. formatFullDateTime
 * and formatTime both build their clock part with formatClock.
 */
package app.backup;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeFormats {

    /**
     * Returns the minutes from start to end on the same day, clamped at 0. For example, 9:30 to
     * 11:15 gives 675 - 570 = 105, and an end before the start gives 0.
     */
    public static int minutesBetween(int hourS, int minS, int hourE, int minE) {
        int res = (hourE*60+minE)-(hourS*60+minS);
        if(res < 0) res = 0;
        return res;
    }

    /**
     * Does not wrap at midnight: 23:30 plus 45 gives totalMins 1455, which becomes {24, 15}.
     */
    public static int[] addMinutes(int hour, int minutes, int minutesDx) {
        int totalMins = hour*60+minutes + minutesDx;
        int resHour = totalMins/60;
        int resMins = totalMins%60;
        return new int [] {resHour, resMins};
    }

    public static String formatDayMonth(Context context, Calendar cal) {
        // %te is the day of month without padding and %tb is the abbreviated month; each
        // conversion takes its own argument, so cal is passed once per conversion.
        String dateTemplate = "%te %tb";
        String longDate = String.format(Locale.getDefault(),
                dateTemplate, cal, cal);
        return longDate;
    }

    public static String formatDayMonthYear(Context context, Calendar cal) {
        String dateTemplate = "%te %tb %tY";
        String longDate = String.format(Locale.getDefault(),
                dateTemplate, cal, cal, cal);
        return longDate;
    }

    public static String formatFullDateTime(Context context, Calendar cal) {
        // The two trailing spaces separate the date from the clock appended below.
        String dateTemplate = "%te %tb %tY  ";
        String longDate;

        // The date part is formatted the same way in every branch; the 12- or 24-hour choice only
        // affects the formatClock text.
        if(is24HourFormat(context))
            longDate = String.format(Locale.getDefault(),
                dateTemplate, cal, cal, cal);
        else {
            if(cal.get(Calendar.AM_PM) == Calendar.AM)
                longDate = String.format(Locale.getDefault(),
                    dateTemplate, cal, cal, cal);
            else {
                longDate = String.format(Locale.getDefault(),
                        dateTemplate, cal, cal, cal);
            }

        }

        longDate += formatClock(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        return longDate;
    }

    public static String formatTime(Context context, Calendar cal) {
        return formatClock(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Shortens the weekday abbreviation to two letters, the first upper case and the second lower
     * case, so "Mon" gives "Mo". A one-letter name stays one upper-case letter.
     */
    public static String formatWeekday(Context context, Calendar cal) {
        String wkdName = String.format(Locale.getDefault(), "%ta", cal, cal)
                .substring(0,1)
                .toUpperCase();
        if(String.format(Locale.getDefault(), "%ta", cal, cal)
                .length() > 1)
            wkdName += String.format(Locale.getDefault(), "%ta", cal, cal)
                .substring(1,2)
                .toLowerCase();

        return wkdName;
    }

    /**
     * Joins whole hours and leftover minutes using the unit strings. For example, 135 gives "2
     * <hours> 15 <minutes>", 60 gives "1 <hours>", 45 gives " 45 <minutes>" with a leading space,
     * and 0 gives " ".
     */
    public static String formatDuration(Context context, int totalMinutes) {
        String duration = "";
        if(totalMinutes >= 60) {
            duration = totalMinutes / 60 + " " + context.getString(R.string.text_unit_hours);
        }
        else
            duration += " ";   // add space for less than 1 hour

        int extraMinutes = totalMinutes % 60;
        if(extraMinutes > 0) {
            // A space is only needed when an hour part exists; since extraMinutes > 0, this is
            // true for any total above 60.
            if(totalMinutes > 60)
                duration += " ";
            duration += extraMinutes + " " + context.getString(R.string.text_unit_minutes);
        }
        return  duration;
    }

    /**
     * DateFormat "MMM" gives the locale's abbreviated month, whose first letter is upper-cased; a
     * one-character name is returned as is.
     */
    public static String formatMonthName(Calendar cal) {
        String m = (String) DateFormat.format("MMM", cal);
        if(m.length() > 1) {
            m = m.substring(0, 1).toUpperCase(Locale.getDefault()) +
                    m.substring(1);
        }
        return m;
    }

    /**
     * Any stored value other than 12 counts as 24-hour, and a missing setting also falls through
     * to true.
     */
    public static boolean is24HourFormat(final Context context) {
        try {
            return android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.TIME_12_24) != 12;

        } catch (Settings.SettingNotFoundException e) { }
        return true;
    }

    /**
     * In 24-hour mode the hour is unpadded and the minutes padded, so (9, 5) gives "9:05". In
     * 12-hour mode, 13:05 gives "1:05 p", and 0:30 gives "12:30" plus two spaces.
     */
    public static String formatClock(Context context, int hours, int minutes) {

        String timeFmt;

        // check 12/24
        if(is24HourFormat(context)) {
            // 24hr clock
            if(minutes < 10)
                timeFmt = hours + ":" + "0" + minutes;
            else
                timeFmt = hours + ":" + minutes;
        }
        else
        {
            // 12hr clock
            Calendar today = Calendar.getInstance();
            // Setting HOUR_OF_DAY lets Calendar derive HOUR (0 to 11) and AM_PM for the reads
            // below.
            today.set(Calendar.HOUR_OF_DAY,hours);
            today.set(Calendar.MINUTE,minutes);
            String localeHours = "";

            // noon and midnight are shown as 12
            if(today.get(Calendar.HOUR) != 0)
                localeHours = today.get(Calendar.HOUR)+":";
            else
                localeHours = "12:";

            if(minutes < 10)
                timeFmt = localeHours + "0" + minutes;
            else
                timeFmt = localeHours + minutes;

            // The AM suffix is two spaces and the PM suffix " p", so both clock strings end with
            // two characters.
            if(today.get(Calendar.AM_PM) == Calendar.AM)
                timeFmt += "  ";
            else {
                timeFmt += " p";
            }
        }
        return timeFmt;

    }

}

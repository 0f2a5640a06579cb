/*
 * Builds the expanded detail panel for one search result and runs the appointment search for a
 * given grouping mode. queryAppointments picks a path by GroupMode, backslash-escapes '%' and '_'
 * in free text, and passes the request to AppointmentDb.searchAppointments. bindDetails loads one
 * appointment's stored values and writes its title, date and duration, participants, services,
 * notes and location into views under the given parent. Each of those views except the date line
 * is hidden when its data is empty. The title and main note go through highlightMatches, which
 * cuts the text around the first match and colors the matches when the preference flags allow. The
 * class keeps no fields, so callers can create a new instance for each bind.
 */
package app.search;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.GroupMode;
import app.backup.ThemeUtils;

/**
 * Stateless helper; every value it needs comes in through method arguments.
 */
public class DetailsBinder {

    // Cuts the text around the first match to maxLength and optionally colors every match of word
    private static SpannableString highlightMatches(Context context, String fullText1, String word, int maxLength, boolean highlightText) {
        String str1;
        // Newlines become spaces so the snippet reads as one line, and the match index below is
        // measured on this flattened text.
        String fullText = fullText1.replace("\n", " ");
        // A match further in than half of maxLength moves the window so it starts maxLength/2
        // characters before the match, with "..." in front. For example, with maxLength 10 and a
        // match at index 12, the text restarts at index 7. No match gives indexOf -1, so no cut is
        // made. With the 10000 passed by bindDetails, a cut happens only past index 5000.
        if (fullText.toLowerCase().indexOf(word.toLowerCase()) > maxLength / 2) {
            fullText = "..." + fullText.substring(fullText.toLowerCase().indexOf(word.toLowerCase()) - maxLength / 2);
        }
        // The kept text is capped at maxLength characters plus a trailing "...". The leading "..."
        // added above counts toward the cap.
        if (fullText.length() > maxLength) {
            str1 = fullText.substring(0, maxLength) + "...";
        }
        else
        {
            str1 = fullText;
        }

        SpannableString highlighted = new SpannableString(str1);

        // With highlighting off, the text is still trimmed but gets no spans.
        if(!highlightText){
            return highlighted;
        }
        // A search word under two characters after trimming leaves the text uncolored, so a
        // one-letter search does not mark nearly every letter.
        if(word.trim().length() < 2){
            return highlighted;
        }
        // Match text uses the theme's green color. Theme index 4 and above switch to the theme's
        // red instead.
        int textColor = ThemeUtils.themeColor(context, R.attr.textGreenColor);
        if (ThemeUtils.themeIndex(context) >= 4) {
            textColor = ThemeUtils.themeColor(context, R.attr.textRedColor);
        }


        // Each hit restarts the search one character after the hit's start, so overlapping matches
        // are all marked. For example, "aa" in "aaa" spans 0–2 and 1–3. A miss sets startNew to
        // the length, which ends the loop.
        for (int startNew = 0; startNew < str1.length();) {
            int start = str1.toLowerCase().indexOf(word.toLowerCase(), startNew);
            if(start >= 0) {
                startNew = start+1;
                // Two spans cover each match, a translucent background and the theme text color.
                // Their end uses the untrimmed word length.
                highlighted.setSpan(new BackgroundColorSpan(0x33BBBBBB), start, start + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlighted.setSpan(new ForegroundColorSpan(textColor), start, start + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
            {
                startNew = highlighted.length();
            }
        }

        return highlighted;
    }

    /**
     * Returns a list of matches for BY_USER, BY_GROUP and BY_TEXT. Any other mode, including
     * BY_SERVICE, gets an empty list. For user and group modes the search text stays empty, so
     * groupItemId and the date range drive the query.
     */
    public ArrayList<Appointment> queryAppointments(long groupItemId, GroupMode mode, Handler mainLooperHandler, Activity activity, DatabaseHelper databaseHelper, ContentValues updValues, long fromDateVal, long toDateVal, String strValue) {
        ArrayList<Appointment> appts = new ArrayList<>();

        if(mode == GroupMode.BY_SERVICE){
            // searching by service yields no results

        } else if(mode == GroupMode.BY_USER || mode == GroupMode.BY_GROUP || mode == GroupMode.BY_TEXT){
            String searchText1 = "";
            if(mode == GroupMode.BY_TEXT) {
                // Free-text mode with null or empty text returns the empty list without querying.
                if(strValue == null || strValue.isEmpty()){
                    return(appts);
                }
                searchText1 = strValue;
                // '%' and '_' are prefixed with a backslash before the text is handed to the
                // database search.
                searchText1 = searchText1.replace("%", "\\%").replace("_", "\\_");
            }
            return AppointmentDb.searchAppointments(activity, databaseHelper, mode, searchText1, groupItemId, fromDateVal, toDateVal);
        }
        return(appts);
    }

    /**
     * Fills the detail views inside parent for one appointment. If the appointment cannot be
     * loaded, nothing is changed.
     */
    public void bindDetails(Activity activity, DatabaseHelper databaseHelper, LinearLayout parent, long appointmentId, String searchText) {

        // Preferences come from the app-private file named after the package. All three flags
        // default to true.
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        boolean highlightText = sharedPref.getBoolean(activity.getString(R.string.appShPref_highlightText), true);
        boolean searchInTitle = sharedPref.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true);
        boolean searchInDescr = sharedPref.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true);

        // A null result returns before any view is touched, so the views keep whatever they showed
        // before.
        ContentValues values = AppointmentDb.getAppointmentValues(appointmentId, activity, databaseHelper);
        if(values == null){
            return;
        }
        // The calendar starts at the current time, and then seconds and the stored date and time
        // fields overwrite it. The stored month goes straight into Calendar.MONTH, which counts
        // January as 0.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.YEAR, values.getAsInteger(activity.getString(R.string.tc_rsv_year)));
        calendar.set(Calendar.MONTH, values.getAsInteger(activity.getString(R.string.tc_rsv_month)));
        calendar.set(Calendar.DAY_OF_MONTH, values.getAsInteger(activity.getString(R.string.tc_rsv_day)));
        calendar.set(Calendar.HOUR_OF_DAY, values.getAsInteger(activity.getString(R.string.tc_rsv_hour)));
        calendar.set(Calendar.MINUTE, values.getAsInteger(activity.getString(R.string.tc_rsv_minute)));

        String title = values.getAsString(activity.getString(R.string.tc_rsv_title));
        if(title != null && !title.isEmpty()){
            if(searchText != null && !searchText.isEmpty()) {
                // The 10000 limit keeps ordinary titles whole. Color is applied only when both the
                // title flag and the global highlight flag are set.
                SpannableString highlighted = highlightMatches(activity, title, searchText, 10000, detecHighlight(searchInTitle, highlightText));
                ((TextView) parent.findViewById(R.id.rsv_title_tv)).setText(highlighted);
            }
            else {
                ((TextView) parent.findViewById(R.id.rsv_title_tv)).setText(title);
            }
            parent.findViewById(R.id.rsv_title_tv).setVisibility(View.VISIBLE);
        } else {
            parent.findViewById(R.id.rsv_title_tv).setVisibility(View.GONE);
        }



        // The second line starts with a space and shows the duration in minutes from start
        // hour:minute to end hour:minute.
        String text = DateTimeFormats.formatFullDateTime(activity, calendar)
                + "\n ";
        text = text + DateTimeFormats.formatDuration(activity,
            DateTimeFormats.minutesBetween(values.getAsInteger(activity.getString(R.string.tc_rsv_hour)),
                values.getAsInteger(activity.getString(R.string.tc_rsv_minute)),
                values.getAsInteger(activity.getString(R.string.tc_rsv_end_hour)),
                values.getAsInteger(activity.getString(R.string.tc_rsv_end_minute)))
        );
        ((TextView) parent.findViewById(R.id.rsv_date_dur_tv)).setText(text);
        parent.findViewById(R.id.rsv_date_dur_tv).setVisibility(View.VISIBLE);


        // The stored persons-list column is turned into display names. A null or empty result
        // hides the participants view.
        String personsList = CustomerDb.getCustomerNames(activity, databaseHelper, values.getAsString(activity.getString(R.string.tc_rsv_persons_list)));

        if(personsList == null || personsList.isEmpty()){
            parent.findViewById(R.id.participants_tv).setVisibility(View.GONE);
        } else {
            ((TextView) parent.findViewById(R.id.participants_tv)).setText(personsList);
            parent.findViewById(R.id.participants_tv).setVisibility(View.VISIBLE);
        }

        ContentValues srcsSummary = AppointmentDb.buildServicesSummary(values.getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, databaseHelper);
        // If the services summary is null or has no "txt" entry, the participants text is used as
        // the fallback.
        String servicesSummary = personsList;
        if(srcsSummary != null) {
            if(srcsSummary.containsKey("txt")) {
                servicesSummary = srcsSummary.getAsString("txt");
            }
        }
        // The services view is hidden when the stored services column is empty or the chosen
        // summary text is empty.
        if(values.getAsString(activity.getString(R.string.tc_rsv_srvcs)).isEmpty() || servicesSummary.isEmpty()) {
            parent.findViewById(R.id.rsv_srvcs_tv).setVisibility(View.GONE);
        } else {
            parent.findViewById(R.id.rsv_srvcs_tv).setVisibility(View.VISIBLE);
            ((TextView) parent.findViewById(R.id.rsv_srvcs_tv)).setText(servicesSummary);
        }

        String descr = values.getAsString(activity.getString(R.string.tc_rsv_note));
        if(descr!=null && !descr.isEmpty()){
            SpannableString ssResultValue ;
            String resultValue;
            if(searchText != null && !searchText.isEmpty()) {
                // The main note gets the same trimming and coloring as the title, gated by the
                // description flag instead.
                ssResultValue = highlightMatches(activity, descr, searchText, 10000, detecHighlight(searchInDescr, highlightText));
                ((TextView) parent.findViewById(R.id.rsv_descr_tv)).setText(ssResultValue);
            }
            else {
                resultValue = descr;
                ((TextView) parent.findViewById(R.id.rsv_descr_tv)).setText(resultValue);
            }
            parent.findViewById(R.id.rsv_descr_tv).setVisibility(View.VISIBLE);
        } else {
            parent.findViewById(R.id.rsv_descr_tv).setVisibility(View.GONE);
        }

        // The progress note reuses descr and is always shown as plain text, never highlighted.
        descr = values.getAsString(activity.getString(R.string.tc_rsv_progress_note));
        if(descr != null && !descr.isEmpty()){
            parent.findViewById(R.id.rsv_progress_tv).setVisibility(View.VISIBLE);
            ((TextView) parent.findViewById(R.id.rsv_progress_tv)).setText(descr);
        } else {
            parent.findViewById(R.id.rsv_progress_tv).setVisibility(View.GONE);
        }

        // The location row appears only when both coordinates are present and they are not both
        // -1. For example, lat -1 with lng 20 still shows the row.
        if((values.getAsDouble(activity.getString(R.string.tc_rsv_loc_lat)) !=null && values.getAsDouble(activity.getString(R.string.tc_rsv_loc_lng)) !=null)
            && (
                values.getAsDouble(activity.getString(R.string.tc_rsv_loc_lat)) != -1
                        ||
                values.getAsDouble(activity.getString(R.string.tc_rsv_loc_lng)) != -1
                        )

            ) {

            // Tapping the location row opens the map screen with "lat" and "lng" extras, using
            // request code 9084.
            parent.findViewById(R.id.location_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mapIntent = new Intent(activity, MapItemLocationAct.class);
                    mapIntent.putExtra("lat", values.getAsDouble(activity.getString(R.string.tc_rsv_loc_lat)));
                    mapIntent.putExtra("lng", values.getAsDouble(activity.getString(R.string.tc_rsv_loc_lng)));
                    activity.startActivityForResult(mapIntent, 9084);
                }
            });
            parent.findViewById(R.id.location_ll).setVisibility(View.VISIBLE);
        } else {
            parent.findViewById(R.id.location_ll).setVisibility(View.GONE);
        }

    }

    /**
     * Coloring needs both the per-field preference and the global highlight preference.
     */
    private static boolean detecHighlight(boolean specificHighlight, boolean highlightText) {
        return(specificHighlight && highlightText);
    }

}

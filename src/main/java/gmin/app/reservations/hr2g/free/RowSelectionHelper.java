package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.ThemeUtils;

/**
 * Static helpers for search-term highlighting, the stored start/end timestamps
 * and the row selection used for batch-deletion
 */
public class RowSelectionHelper {

    /**
     * 1. This method replaces all \n-linefeed-characters of the input text with spaces
     * 2. If the query is more than half of maxLength away from the start, the text is cut on the left
     * 3. If the text is too long then it is cut to maxLength
     * 4. It highlights the query-parts if forceHighlight=true and the query has at least 2 characters
     */
    public static SpannableString highlightMatches(Context context, String description, String queryConv,
                                                   int maxLength, boolean forceHighlight) {

        // replace all line-feeds with spaces
        description = description.replace("\n", " ");

        // left align the text if the needle is more than half the textlength away from left
        if ( description.toLowerCase().indexOf(queryConv.toLowerCase()) > (maxLength/2)) {
            // The cut starts maxLength/2 characters before the first match so the match lands near
            // the middle; e.g. maxLength 40 and a match at index 30 keep the text from index 10
            // on, behind a leading "...".
            description = "..."
                    + description.substring( description.toLowerCase().indexOf(queryConv.toLowerCase()) - (maxLength/2));
        }
        // The leading "..." added above counts toward maxLength here, and the trailing "..." is
        // added after the cut, so the result can be up to maxLength + 3 characters long.
        if (description.length() > maxLength) {
            description = description.substring(0, maxLength)+"...";
        }
        SpannableString text = new SpannableString(description);

        // if highlighting is not requested or if the query is too short then break here
        if ( ! forceHighlight) { return text; }
        // Queries shorter than 2 non-blank characters are never highlighted, so single letters do
        // not mark most of the text.
        if (queryConv.trim().length() < 2) { return text; }

        // highlight all search-term parts
        int bgColor = 0x33BBBBBB;
        int fgColor = ThemeUtils.getThemeColor(context, R.attr.textGreenColor);

        // Themes with an id of 4 or more use the red text color for matches instead of the green
        // one.
        if (ThemeUtils.getThemeId(context) >= 4) {
            fgColor = ThemeUtils.getThemeColor(context, R.attr.textRedColor);
        }
        int pos = 0;
        // Matching is case-insensitive, but span offsets come from the lowercased copy, so they
        // hold only while lowercasing keeps the string length.
        while (pos < description.length()) {
            int startPos = description.toLowerCase().indexOf(queryConv.toLowerCase(), pos);
            if (startPos >= 0) {
                // Resuming one character after the match start also finds overlapping matches,
                // e.g. "aa" in "aaa" at 0 and 1.
                pos = startPos + 1;
                // if a match was found then highlight
                text.setSpan(new BackgroundColorSpan(bgColor), startPos, startPos + queryConv.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(fgColor), startPos, startPos + queryConv.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Setting pos past the end stops the loop once no further match exists.
                pos = text.length(); // break the while loop
            }
        }
        return text;
    }

    /**
     * Read the stored start or end timestamp, or a default value if none was stored
     */
    public static long getStoredTimestamp(Context termContext, boolean isStartTimestamp) {
        // Any failure below falls through to this calendar, so the result is at least the current
        // time.
        Calendar calToReturn = Calendar.getInstance();

        try {
            // Each timestamp lives in its own preference file whose name equals its key;
            // storeTimestamp uses the same two names, and both must change together.
            String SP_TAG_START_TS = "spsft";
            String SP_TAG_END_TS = "spstt";
            SharedPreferences sp = termContext.getSharedPreferences( ( (isStartTimestamp) ? SP_TAG_START_TS : SP_TAG_END_TS) , 0);
            if (sp.contains(((isStartTimestamp) ? SP_TAG_START_TS : SP_TAG_END_TS))) {
                // read stored ts
                long storedTS = sp.getLong(((isStartTimestamp) ? SP_TAG_START_TS : SP_TAG_END_TS), 0);
                calToReturn.setTimeInMillis(storedTS);
            } else {
                // default values: start=today 00:00, end=now+1month 23:58
                if (isStartTimestamp) {
                    // Milliseconds are not reset, so the default start keeps the current
                    // millisecond within today 00:00:00.
                    calToReturn.set(Calendar.SECOND, 0); calToReturn.set(Calendar.HOUR_OF_DAY, 0); calToReturn.set(Calendar.MINUTE , 0);
                } else {
                    calToReturn.set(Calendar.SECOND, 0); calToReturn.set(Calendar.HOUR_OF_DAY, 23); calToReturn.set(Calendar.MINUTE , 58);
                    // Calendar.add clamps the day, so Jan 31 becomes the last day of February
                    // rather than rolling into March.
                    calToReturn.add(Calendar.MONTH, 1); // add 1 month to end date
                }
            }
        } catch(Exception allExc) { }

        return calToReturn.getTimeInMillis();
    }

    /**
     * Take the "select all reservations" checkobox and check/uncheck the other checkboxes when changed
     */
    static void setupSelectAllCheckBox(Activity activity) {
        CheckBox _mSelectAllCB = (CheckBox) activity.findViewById(R.id.all_cb);
        _mSelectAllCB.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The check runs at click time, since the listener outlives this method.
                if (activity == null) { return; }
                LinearLayout linLayout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);

                // Only checkboxes nested one level inside LinearLayout rows are reached;
                // checkboxes placed directly in cb_rows_ll are skipped.
                for(int iRowline = 0; iRowline < linLayout.getChildCount(); iRowline++) {
                    if (linLayout.getChildAt(iRowline) instanceof LinearLayout) {
                        LinearLayout rowLL = (LinearLayout) linLayout.getChildAt(iRowline);

                        for(int iRowCol = 0; iRowCol < rowLL.getChildCount(); iRowCol++) {
                            if (rowLL.getChildAt(iRowCol) instanceof ReservationCheckBox) {
                                ((ReservationCheckBox) rowLL.getChildAt(iRowCol)).setChecked( isChecked );
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Count the checked rows (if in edit-mode):
     * unless "onlyCountRows=true" is provided, the appointment of each checked row is deleted as well
     */
    static int processCheckedRows(Activity activity, DatabaseHelper dbHelper, boolean onlyCountRows) {

        // The count includes checked rows even when dbHelper is null and nothing is deleted.
        int nCheckedRows = 0;

        LinearLayout linLayout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
        // iteration on the anonymous linear layout objects
        for(int iRowline = 0; iRowline < linLayout.getChildCount(); iRowline++) {
            if (linLayout.getChildAt(iRowline) instanceof LinearLayout) {
                LinearLayout rowLL = (LinearLayout) linLayout.getChildAt(iRowline);

                for(int iRowCol = 0; iRowCol < rowLL.getChildCount(); iRowCol++) {
                    if (rowLL.getChildAt(iRowCol) instanceof ReservationCheckBox) {
                        // if selected checkbox (for deletion purpose) ...
                        if ( ((ReservationCheckBox) rowLL.getChildAt(iRowCol)).isChecked() ) {
                            nCheckedRows++;

                            // if to only count instead of really delete, skip the deletion
                            if (onlyCountRows) {
                                // In count-only mode the loop moves on before any database access,
                                // so calling with onlyCountRows true never changes data.
                                continue;
                            }

                            if (dbHelper != null) {
                                // Each checked row is deleted on its own as it is met; if a delete
                                // fails partway, the earlier deletes stay.
                                AppointmentDb.deleteAppointment(( (ReservationCheckBox) rowLL.getChildAt(iRowCol)).getAppointmentId(), activity, dbHelper);
                            }
                        }
                    }
                }
            }
        }

        // returns the number of checked rows
        return nCheckedRows;
    }

    /**
     * Store the start or end timestamp
     */
    public static void storeTimestamp(Context termContext, boolean isStartTimestamp, long timestampToStore) {
        try {
            String SP_TAG_START_TS = "spsft";
            String SP_TAG_END_TS = "spstt";
            SharedPreferences sp = termContext.getSharedPreferences( ( (isStartTimestamp) ? SP_TAG_START_TS : SP_TAG_END_TS) , 0);
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putLong( ((isStartTimestamp) ? SP_TAG_START_TS : SP_TAG_END_TS) , timestampToStore);
            // commit writes synchronously, so a following getStoredTimestamp sees the new value.
            spEditor.commit();
        } catch(Exception allExc) { }
    }

    /**
     * Switch the edit-mode UI on or off
     */
    static void toggleEditMode(Activity activity) {

        // The visibility of the select-all row is the only mode state: visible means edit mode is
        // on, so this call leaves it.
        boolean switchToDisplay = ( ( (RelativeLayout) activity.findViewById(R.id.allCboxRow_ll) )
                .getVisibility() == View.VISIBLE );

        final RelativeLayout selectAllRowLL = ((RelativeLayout) activity.findViewById(R.id.allCboxRow_ll));

        if (switchToDisplay) {
            selectAllRowLL.setVisibility(View.GONE);
            ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);

            ((ImageButton) activity.findViewById(R.id.delBtn_btn) ).setVisibility(View.GONE);
            ((ImageButton) activity.findViewById(R.id.ok_btn) ).setVisibility(View.VISIBLE);
        } else {
            selectAllRowLL.setVisibility(View.VISIBLE);
            ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);

            ((ImageButton) activity.findViewById(R.id.delBtn_btn)).setVisibility(View.VISIBLE);
            ((ImageButton) activity.findViewById(R.id.ok_btn)).setVisibility(View.GONE);
        }
    }

}

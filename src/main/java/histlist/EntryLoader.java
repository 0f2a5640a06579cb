package histlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.util.Calendar;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.HistoryTable;

/**
 * Fills the activity's detail views of one history entry: the reservation part (fotter_rsv_*) or
 * the task part (fotter_hist_td_*), the same fields the appointment timeline shows in its rows. The
 * completion date and closing comment are set by the activity itself.
 */
public class EntryLoader {

    public void load(final Activity activity, DatabaseHelper dbHelper, long entryId) {
        final ContentValues values = HistoryTable.getValuesById(entryId, activity, dbHelper);
        if (values == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();

        // A reservation start of -1 marks a task entry.
        Long rsvFrom = values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts));
        if (rsvFrom != null && rsvFrom != -1) {
            String employee = values.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
            setText(activity, R.id.fotter_rsv_employee_tv, (employee == null || employee.isEmpty()) ? "" : "* " + employee + " *");

            cal.setTimeInMillis(rsvFrom);
            String dur = values.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
            setText(activity, R.id.fotter_rsv_rsv_label, DateTimeFormats.formatFullDateTime(activity, cal)
                    + ((dur == null || dur.isEmpty()) ? "" : "  " + dur));

            setText(activity, R.id.fotter_rsv_title_tv, values.getAsString(activity.getString(R.string.tc_hist_title)));

            // Participants may still be stored as a list of customer ids; they are shown by name.
            String participants = values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
            if (participants != null && participants.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                participants = CustomerDb.getCustomerNames(activity, dbHelper, participants);
            }
            setText(activity, R.id.fotter_rsv_participants_tv, participants);
            setText(activity, R.id.fotter_rsv_srvcs_tv, values.getAsString(activity.getString(R.string.tc_hist_rsv_services_text)));
            setText(activity, R.id.fotter_rsv_descr_tv, values.getAsString(activity.getString(R.string.tc_hist_desc)));
            setText(activity, R.id.fotter_rsv_progress_tv, values.getAsString(activity.getString(R.string.tc_hist_progress)));

            // The location link shows unless a coordinate is missing or both are -1.
            final Double lat = values.getAsDouble(activity.getString(R.string.tc_hist_rsv_loc_lat));
            final Double lng = values.getAsDouble(activity.getString(R.string.tc_hist_rsv_loc_lon));
            if (lat != null && lng != null && (lat != -1 || lng != -1)) {
                activity.findViewById(R.id.location_ll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, MapItemLocationAct.class);
                        intent.putExtra("lat", lat);
                        intent.putExtra("lng", lng);
                        activity.startActivityForResult(intent, 9084);
                    }
                });
                activity.findViewById(R.id.location_ll).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.location_ll).setVisibility(View.GONE);
            }

            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);
        } else {
            // -1 marks a task without a due time.
            Long due = values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts));
            if (due != null && due != -1) {
                cal.setTimeInMillis(due);
                setText(activity, R.id.fotter_hist_td_due_date_tv, DateTimeFormats.formatFullDateTime(activity, cal));
            } else {
                setText(activity, R.id.fotter_hist_td_due_date_tv, "");
            }
            setText(activity, R.id.fotter_hist_td_title_tv, values.getAsString(activity.getString(R.string.tc_hist_title)));
            setText(activity, R.id.fotter_hist_td_desc_tv, values.getAsString(activity.getString(R.string.tc_hist_desc)));
            setText(activity, R.id.fotter_hist_td_progress_tv, values.getAsString(activity.getString(R.string.tc_hist_progress)));

            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty text hides the view, so no field of an earlier entry stays on screen.
     */
    private static void setText(Activity activity, int viewId, String text) {
        TextView tv = (TextView) activity.findViewById(viewId);
        if (text == null || text.isEmpty()) {
            tv.setText("");
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        }
    }
}

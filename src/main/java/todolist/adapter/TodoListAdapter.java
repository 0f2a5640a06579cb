package todolist.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.hr2g.free.tdl.CreateTaskActivity;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

import app.search.DetailsBinder;

import app.backup.DatabaseInitializer;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseSetup;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.HistoryTable;
import app.backup.ServantDao;
import app.backup.ServiceDao;
import app.backup.ServiceItem;
import app.backup.ServiceSummary;
import app.backup.ThemeUtils;
import app.backup.TodoTaskStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TodoListAdapter  extends RecyclerView.Adapter<TodoListAdapter.RowHolder> {

    private ToDoTasksActivity activity;
    private DatabaseHelper dataSource;

    /**
     * Static, so it is shared by every adapter instance. Each constructor call replaces it, and
     * the delete handler removes entries from it by position.
     */
    private static ArrayList<TodoItem> rows;

    private boolean hasSelection = false;
    private static int sortMode;
    /**
     * Static and set by the constructor; buildRow reads it on every bind to decide whether a row
     * is filtered out.
     */
    private static int dayRangeMode;
    private static int filterMode;

    /**
     * Position of the last header tapped, or -1 before any tap. onBindViewHolder runs the fade-in
     * or fade-out of the details panel only for this position.
     */
    private int expandedPosition = -1;

    boolean suppressCheck = false;

    /**
     * Maps a group id to a background resource id and is loaded once in the constructor. When a
     * group id has no entry, buildRow sets that row's group to -1, so applyRowStyle never looks up
     * a missing key here.
     */
    private static HashMap<Long,Integer> groupColors;
    /**
     * Maps a group id to its full name. buildRow passes this name as the default label, and an
     * unknown id gives an empty string.
     */
    private static HashMap<Long,String> groupNames;

    /**
     * Resolved once from theme attributes in the constructor; applyRowStyle picks one of these per
     * day offset.
     */
    int colorPast;
    int colorToday;
    int colorSoon;
    int colorLater;
    /**
     * Alpha animations for the details panel, built in the constructor and reused by toggleDetails
     * on every expand and collapse.
     */
    Animation fadeIn;
    Animation fadeOut;

    /**
     * Writes a history entry for a completed item, then opens DlgAddHistClosingComment for that
     * entry. When rsvId > 0 the entry is built from the appointment: title, start time, a
     * date-and-duration text, notes, participants, services and location. It also adds one service
     * row per service and one person row per named participant, each linked by the new history id.
     * Otherwise only the task's due time, title, description and progress are logged. A source
     * record that is missing or empty returns before anything is written.
     */
    private void logCompletion(long rsvId, long tdId)
    {
        ContentValues downloadedValues, entry, detailEntry;
        long line_id;

        entry = new ContentValues(); // log values

        if(rsvId>0)
        {
            downloadedValues = AppointmentDb.getAppointmentValues(rsvId, activity, dataSource);
            if(downloadedValues==null) return;
            if(downloadedValues.size()==0) return;

            String listOfPersons ="";

            String tmp;

            // Person ids parsed from the appointment's stored person list; they are reused below
            // to create the participant rows.
            List<Long> ids = AppointmentDb.parsePersonIds(downloadedValues.getAsString(activity.getString(R.string.tc_rsv_persons_list)));
            for(long id : ids)
            {
                tmp = CustomerDb.getCustomerDisplayName(activity, dataSource, id, 2);
                if(tmp==null) continue;
                if(tmp.isEmpty()) continue;

                if(!listOfPersons.isEmpty()) listOfPersons += ", ";
                listOfPersons+= tmp;
            }

            // --------------- hist
            entry.put(activity.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
            entry.put(activity.getString(R.string.tc_hist_title), downloadedValues.getAsString(activity.getString(R.string.tc_rsv_title)));

            // The Calendar starts at the current instant. The six-argument set below overwrites
            // year through minute and sets the second to 1, so only the current milliseconds
            // survive. The month value is passed straight into Calendar's zero-based month field.
            Calendar rsvDateCal = Calendar.getInstance();
            rsvDateCal.set(Calendar.SECOND, 0);
            rsvDateCal.set(
                    downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_year)),
                    downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_month)),
                    downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_day)),
                    downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_hour)),
                    downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_minute)),
                    1
            );
            entry.put(activity.getString(R.string.tc_hist_rsv_from_ts), rsvDateCal.getTimeInMillis());

            // Minutes between the start and end clock times. The line below combines them with the
            // full start date into a two-line text, date first and duration on the next line.
            int dur = DateTimeFormats.minutesBetween(downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_hour)), downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_minute)), downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_end_hour)), downloadedValues.getAsInteger(activity.getString(R.string.tc_rsv_end_minute)));
            entry.put(activity.getString(R.string.tc_hist_rsv_dur),
                    DateTimeFormats.formatFullDateTime(activity, rsvDateCal)+"\n "+ DateTimeFormats.formatDuration(activity, dur)
            );

            entry.put(activity.getString(R.string.tc_hist_desc), downloadedValues.getAsString(activity.getString(R.string.tc_rsv_note)));
            entry.put(activity.getString(R.string.tc_hist_progress), downloadedValues.getAsString(activity.getString(R.string.tc_rsv_progress_note)));

            entry.put(activity.getString(R.string.tc_hist_rsv_participants_text), CustomerDb.getCustomerNames(activity, dataSource, downloadedValues.getAsString(activity.getString(R.string.tc_rsv_persons_list))) );

            // Builds a services summary from the stored services string; only its "txt" value goes
            // into the history row.
            ContentValues services = AppointmentDb.buildServicesSummary(downloadedValues.getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, dataSource);
            entry.put(activity.getString(R.string.tc_hist_rsv_services_text),services.getAsString("txt"));

            entry.put(activity.getString(R.string.tc_hist_rsv_loc_lat), downloadedValues.getAsDouble(activity.getString(R.string.tc_rsv_loc_lat)));
            entry.put(activity.getString(R.string.tc_hist_rsv_loc_lon), downloadedValues.getAsDouble(activity.getString(R.string.tc_rsv_loc_lng)));

            entry.put(activity.getString(R.string.tc_hist_rsv_id), rsvId);

            // Id of the new history row. Every detail row below and the closing-comment screen
            // refer to it.
            line_id = HistoryTable.insertEntry(entry,activity,dataSource);

            // --------------- hrs
            detailEntry = new ContentValues();
            detailEntry.put(activity.getString(R.string.tc_hrs_hist_id), line_id);

            ServiceSummary s= new ServiceSummary();
            // The services string is expanded again, this time into one ServiceItem per service,
            // so that each one can get its own detail row.
            ArrayList<ServiceItem> items = s.buildServices(activity, dataSource, downloadedValues.getAsString(activity.getString(R.string.tc_rsv_srvcs)));

            for(ServiceItem i : items)
            {
                // Items with this exact name are skipped and get no service row.
                if(i.getName().equals("S00R00U00N")) continue;

                // The same ContentValues is reused for every service. All four keys are
                // overwritten on each pass, so no value carries over from the previous item.
                detailEntry.put(activity.getString(R.string.tc_hrs_srvc_id), i.getId());
                detailEntry.put(activity.getString(R.string.tc_hrs_srvc_name), i.getName());
                detailEntry.put(activity.getString(R.string.tc_hrs_rsv_srvc_amount), i.getDuration());
                detailEntry.put(activity.getString(R.string.tc_hrs_rsv_srvc_cost), i.getPrice());
                ServiceDao.insertService(detailEntry, activity, dataSource);
            }

            // --------------- hcur
            detailEntry.clear();
            detailEntry.put(activity.getString(R.string.tc_hcur_hist_id), line_id);
            // Second pass over the person ids. An id whose display name is null or empty gets no
            // participant row.
            for(long id : ids)
            {
                tmp = CustomerDb.getCustomerDisplayName(activity, dataSource, id, 2);
                if(tmp==null) continue;
                if(tmp.isEmpty()) continue;

                detailEntry.put(activity.getString(R.string.tc_hcur_cu_id), id);
                detailEntry.put(activity.getString(R.string.tc_hcur_cu_name), tmp);
                HistoryTable.insertHistory(detailEntry,activity,dataSource);
            }

        }
        else {

            // A plain task has no appointment to copy, so its history entry holds only the task's
            // own fields plus the completion time.
            downloadedValues = TodoTaskStore.readTodoTaskValues(tdId, activity, dataSource);

            if(downloadedValues==null) return;
            if(downloadedValues.size()==0) return;

            entry.put(activity.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis() );
            entry.put(activity.getString(R.string.tc_hist_td_due_ts), downloadedValues.getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
            entry.put(activity.getString(R.string.tc_hist_title), downloadedValues.getAsString(activity.getString(R.string.tc_todotask_title)) );
            entry.put(activity.getString(R.string.tc_hist_desc), downloadedValues.getAsString(activity.getString(R.string.tc_todotask_desc)) );
            entry.put(activity.getString(R.string.tc_hist_progress), downloadedValues.getAsString(activity.getString(R.string.tc_todotask_progress)) );

            line_id = HistoryTable.insertEntry(entry,activity,dataSource);
        }

        // Runs after either branch with the new history id: "id" carries that id and "md" is
        // passed as 1.
        Intent intent = new Intent(
                activity, DlgAddHistClosingComment.class
        );

        intent.putExtra("id", line_id);
        intent.putExtra("md", 1);

        activity.startActivity(intent);

    }

    /**
     * Stores the activity and the database, replaces the static rows and mode fields, and loads
     * the group color and group name maps. It also resolves the four day-offset colors and builds
     * the two detail animations: a 350 ms fade-in and a 120 ms fade-out.
     */
    public TodoListAdapter(ToDoTasksActivity activity, DatabaseHelper dtb, ArrayList<TodoItem> data, int sortMethod, int dayRangeMode, int filterMode) {
        super();
        this.activity = activity;
        this.dataSource = dtb;

        rows = data;

        this.sortMode = sortMethod;

        this.dayRangeMode = dayRangeMode;
        this.filterMode = filterMode;

        // Both maps are read once here, so groups added later show up only after a new adapter is
        // built.
        groupColors = ServantDao.getIdToSelectorMap(this.activity, this.dataSource);
        groupNames = ServantDao.getIdToFullNameMap(this.activity, this.dataSource);

        colorPast = ThemeUtils.resolveColor(this.activity, R.attr.textColor_d1);
        colorToday = ThemeUtils.resolveColor(this.activity, R.attr.textColor_d2);
        colorSoon = ThemeUtils.resolveColor(this.activity, R.attr.textColor_d4);
        colorLater = ThemeUtils.resolveColor(this.activity, R.attr.textColor_r7);

        // Fades from fully transparent to opaque. Its listener is empty, so the panel keeps
        // whatever visibility it already had.
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(350);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Fades from opaque to transparent. toggleDetails attaches a listener to it that sets the
        // panel GONE when the fade ends.
        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(120);

    }

    /**
     * Holds the inflated row root. The views inside it are looked up by id on every bind instead
     * of being cached.
     */
    public static class RowHolder extends RecyclerView .ViewHolder {

        public LinearLayout rowView;

        public RowHolder(LinearLayout ll) {
            super(ll);

            this.rowView=ll;

        }

    }

    /**
     * Returns the label shown for an appointment row, chosen by the stored label-use config value.
     * With the title option the title is used, or the person label when the title is empty. With
     * the name option the person label is used, and any other value keeps the group string passed
     * in. The person label is "( ", then each loaded customer as surname, space and name joined by
     * ", ", then " )". For example, customers X Y and X2 Y2 give "( X Y, X2 Y2 )".
     */
    public static String buildPersonLabel(Activity activity, DatabaseHelper dtb, String group, String title, String pl)
    {
        // The config value is parsed as an int, so a missing or non-numeric value throws
        // NumberFormatException.
        int titl_key = Integer.parseInt(
                DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.app_cfg_param_use_as_label))
        );

        ContentValues item = null;
        String lastname="";
        String label = "";

        // A null or empty person list leaves the label empty, and the title or name options then
        // return an empty string unless a title is used.
        if(pl!=null)
            if(!pl.isEmpty()) {

                List<Long> ids = AppointmentDb.parsePersonIds(pl);

                for(long id : ids) {
                    item = CustomerDb.loadCustomerValues(id, activity, dtb);
                    if (item != null) {

                        lastname = item.getAsString(activity.getString(R.string.tc_user_surname));
                        // A space is added only after a non-empty surname, so a customer with no
                        // surname shows just the name.
                        if (!lastname.isEmpty()) lastname += " ";
                        lastname += item.getAsString(activity.getString(R.string.tc_user_name));

                        // The first name found opens the label with "( ", and each later name is
                        // preceded by ", ".
                        if (!label.isEmpty()) label += ", ";
                        else label += "( ";
                        label += lastname;
                        // Once the label passes 100 characters it is cut to its first 100
                        // characters with "..." added, and no further customers are read. The
                        // closing " )" is still appended after the loop.
                        if (label.length() > 100) {
                            label = label.substring(0, 100) + "...";
                            break;
                        }
                    }
                }
                if (!label.isEmpty()) label += " )";

            }

        if(titl_key==activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE))
        {
            // an empty title falls back to the person label
            if(title.length()!=0) group = title;
            else group = label;
        }
        else if(titl_key==activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME))
        {
            group = label;
        }

        return(group);
    }

    /**
     * Returns the appointment start as epoch milliseconds in the default time zone, with the
     * second set to 1 and the current milliseconds kept. Returns -1 when the appointment cannot be
     * read. The stored month goes straight into Calendar.MONTH, which is zero-based.
     */
    private long getRsvStartMillis(long rsv_id, Activity activity, DatabaseHelper dtb)
    {
        ContentValues vals;
        vals = AppointmentDb.getAppointmentValues(rsv_id, activity, dtb);

        if(vals==null) return(-1);

        Calendar dc = Calendar.getInstance();
        dc.set(Calendar.YEAR, vals.getAsInteger(activity.getString(R.string.tc_rsv_year)));
        dc.set(Calendar.MONTH, vals.getAsInteger(activity.getString(R.string.tc_rsv_month)));
        dc.set(Calendar.DAY_OF_MONTH, vals.getAsInteger(activity.getString(R.string.tc_rsv_day)));
        dc.set(Calendar.HOUR_OF_DAY, vals.getAsInteger(activity.getString(R.string.tc_rsv_hour)));
        dc.set(Calendar.MINUTE, vals.getAsInteger(activity.getString(R.string.tc_rsv_minute)));
        dc.set(Calendar.SECOND, 1);
        return(dc.getTimeInMillis());
    }

    /**
     * Gathers everything one row shows, or returns null when the row must be hidden. A row is
     * hidden when a positive position is past the end, the activity or database is missing, or the
     * task or its appointment cannot be read. It is also hidden when the day offset passes 5370
     * either way, or when the day-range filter drops it.
     */
    private RowData buildRow(int position)
    {

        int i=-1;
        RowData ld;

        if(position>0) if (position >= rows.size()) return (null);
        if (activity == null) return (null);
        if (dataSource == null) return (null);

        long grp_id;
        boolean has_reminder=false;

        long td_id = rows.get(position).taskId;
        long td_due_ts = rows.get(position).dueMillis;
        long rsv_dat = rows.get(position).rsvId;

        ContentValues downloadedTodoTaskData = TodoTaskStore.readTodoTaskValues(td_id, activity, dataSource);
        if(downloadedTodoTaskData==null) return(null);
        if(downloadedTodoTaskData.size()==0) return(null);

        ContentValues downloadedRsvData = null;
        // Rows with an appointment id also need that appointment; if it cannot be read, the row is
        // hidden.
        if(rows.get(position).rsvId!=-1)
        {
            downloadedRsvData = AppointmentDb.getAppointmentValues(rows.get(position).rsvId, activity, dataSource);
            if(downloadedRsvData==null) return(null);
            if(downloadedRsvData.size()==0) return(null);
        }

        String resource, extra, progress;

        // pastEnd_ts is 23:59:59 of yesterday and nowStart_ts is one day later, 23:59:59 today,
        // both keeping the current milliseconds. Any time after the first and up to the second
        // counts as day 0.
        Calendar todyCal = Calendar.getInstance();
        Calendar tmp = Calendar.getInstance();
        tmp.add(Calendar.DAY_OF_MONTH, -1);
        tmp.set(Calendar.HOUR_OF_DAY, 23);
        tmp.set(Calendar.MINUTE, 59);
        tmp.set(Calendar.SECOND, 59);
        long pastEnd_ts = tmp.getTimeInMillis();
        tmp.add(Calendar.DAY_OF_MONTH, 1);
        long nowStart_ts = tmp.getTimeInMillis();

        // The reference time is the appointment start when the task links an appointment and its
        // subitem id is -1. Otherwise it is the task's own due time.
        tmp.setTimeInMillis( downloadedTodoTaskData.getAsLong(activity.getString(R.string.tc_todotask_rsv_id))!=-1 && downloadedTodoTaskData.getAsLong(activity.getString(R.string.tc_todotask_subitem_id))==-1 ?
                getRsvStartMillis(downloadedTodoTaskData.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)), activity, dataSource)
                :
                downloadedTodoTaskData.getAsLong(activity.getString(R.string.tc_todotask_due_ts))
        );

        // The clock text is taken before the loops below move tmp away from the real time.
        String time = DateTimeFormats.formatClock(activity, tmp.get(Calendar.HOUR_OF_DAY), tmp.get(Calendar.MINUTE));
        String msg = "";
        int dayDiff=0;

        // count whole days between the due day and today
        while (tmp.getTimeInMillis() > nowStart_ts)
        {
            // Each step moves the time back one day until it is at or before today's end. For
            // example, tomorrow 09:00 gives +1 and the same time three days ahead gives +3.
            tmp.add(Calendar.DAY_OF_MONTH, -1);
            dayDiff++;
            // Bounds the loop, so a time more than 5370 days ahead hides the row instead of
            // stepping on.
            if(dayDiff > 5370)  return(null);
        }

        // Mirror loop for past times: yesterday 09:00 lies before yesterday's end, moves one day
        // forward and gives -1. After the first loop has run, tmp is already inside today, so at
        // most one of the two loops does any work.
        while (tmp.getTimeInMillis() < pastEnd_ts)
        {
            tmp.add(Calendar.DAY_OF_MONTH, 1);
            dayDiff--;

            if(dayDiff < -5370)  return(null);
        }

        // Day-range filter: 1 keeps only today, 2 keeps -1..+1, 3 keeps -7..+7, 4 keeps -31..+31.
        // Any other mode keeps every row. A filtered row returns null, and onBindViewHolder then
        // hides the row and returns without binding.
        switch(dayRangeMode)
        {
            case 1: // today
                if(dayDiff!=0) return(null);
                break;

            case 2: // 3 days
                if((dayDiff<-1)|(dayDiff>1)) return(null);
                break;

            case 3: // week
                if((dayDiff<-7)|(dayDiff>7)) return(null);
                break;

            case 4: // month
                if((dayDiff<-31)|(dayDiff>31)) return(null);
                break;
        }

        msg = "";
        if(dayDiff>0) msg+= "+";

        msg += dayDiff;

        // With an appointment, the label, note and progress come from the appointment, and the
        // group comes from its group id. A missing group id, or one with no color entry, becomes
        // group -1 with color index -1.
        if(downloadedRsvData!=null)
        {
            Long grpVal = downloadedRsvData.getAsLong( activity.getString(R.string.tc_rsv_grp_id) );
            grp_id = grpVal == null ? -1 : grpVal;
            Integer colorVal = groupColors.get(grp_id);
            i = colorVal == null ? -1 : colorVal;
            if(colorVal == null) grp_id = -1;

            // The group's name is the default label, and buildPersonLabel may replace it with the
            // title or the person list depending on the config.
            resource = buildPersonLabel(activity, this.dataSource, groupNames.containsKey(grp_id) ? groupNames.get(grp_id) : "", downloadedRsvData.getAsString(activity.getString(R.string.tc_rsv_title)), downloadedRsvData.getAsString(activity.getString(R.string.tc_rsv_persons_list)) );

            extra = downloadedRsvData.getAsString(activity.getString(R.string.tc_rsv_note));
            progress = downloadedRsvData.getAsString(activity.getString(R.string.tc_rsv_progress_note));
        }
        else
        {
            // Without an appointment, the task's own title, description and progress are shown,
            // and the row has no group.
            resource = downloadedTodoTaskData.getAsString(activity.getString(R.string.tc_todotask_title));
            extra = downloadedTodoTaskData.getAsString(activity.getString(R.string.tc_todotask_desc));
            progress = downloadedTodoTaskData.getAsString(activity.getString(R.string.tc_todotask_progress));

            i=-1;
            grp_id = -1;
        }

        // When the trimmed text is longer than 40 characters, the untrimmed text is cut to its
        // first 40 characters and " ..." is appended.
        if(resource.trim().length() > 40)
        {
            resource = resource.substring(0,40)+" ...";
        }

        // rsv_att is true when the task has no appointment id. Only such tasks can show the
        // reminder bell, and only while the reminder mode is not -1 and no done time is stored.
        boolean rsv_att = downloadedTodoTaskData.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) == -1;

        if(rsv_att)
        {
            has_reminder = downloadedTodoTaskData.getAsInteger(activity.getString(R.string.tc_todotask_reminder_mode))!=-1;
            has_reminder = has_reminder && downloadedTodoTaskData.getAsLong(activity.getString(R.string.tc_todotask_done_ts))==-1;
        }

        // A done value of 1 means checked; any other value means unchecked.
        boolean checked = downloadedTodoTaskData.getAsInteger(activity.getString(R.string.tc_todotask_done))==1;

        // The label goes into titleText and the extra text into descriptionText, while
        // resourceText and extraText are null. onBindViewHolder therefore shows the label in
        // title_tv and applyRowStyle hides the empty resource_tv. startMillis receives the cached
        // due time, not the reference time used for the offset.
        ld = new RowData(time, null, null, resource, extra, progress, td_id, td_due_ts, rsv_dat, grp_id, i, dayDiff, downloadedRsvData!=null, has_reminder, checked);

        return(ld);

    }

    /**
     * Values for one bound row. The checkbox listener flips checked in place, so the next
     * applyRowStyle call sees the new state.
     */
    private class RowData
    {
        String timeText, resourceText, extraText, titleText, descriptionText, progressText;
        long taskId, startMillis, reservationId, groupId;
        /**
         * Holds the color index from buildRow, -1 when the row has no group. applyRowStyle looks
         * colors up by groupId, not by this field.
         */
        long groupColorId;
        int dayOffset;
        boolean hasReservation, hasReminder, checked;

        public RowData(String tt, String rts, String et, String ttl, String dt, String pgt, long td_id, long sm, long rv_id, long grp_id, int color_index, int day_of_range, boolean has_rsv, boolean has_reminder, boolean is_checked)
        {
            timeText = tt;
            resourceText = rts;
            extraText = et;
            titleText = ttl;
            descriptionText = dt;
            progressText = pgt;

            taskId = td_id;
            startMillis = sm;
            reservationId = rv_id;
            groupId = grp_id;

            groupColorId = color_index;
            dayOffset = day_of_range;
            hasReservation = has_rsv;
            hasReminder = has_reminder;
            checked = is_checked;
        }

    }

    /**
     * Builds the row data and fills the holder; a null result hides the row with GONE. Visibility
     * and listeners are set again on every bind because holders are recycled between positions.
     * The listeners capture this bind's position and RowData.
     */
    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {

        RowData ld;

        ld= buildRow(position);
        if(ld==null) {
            holder.rowView.setVisibility(View.GONE);
            return;
        }
        holder.rowView.setVisibility(View.VISIBLE);

        // Resets the visibility a recycled row may carry before this row's own state decides what
        // to hide.
        holder.rowView.findViewById(R.id.dys_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.bell_ico_iv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.resource_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.employee_tv).setVisibility(View.GONE);

       if(!ld.hasReminder) {
            holder.rowView.findViewById(R.id.bell_ico_iv).setVisibility(View.GONE);
        }

        suppressCheck = false;

        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setChecked(ld.checked);
        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                // The captured state is flipped first, so applyRowStyle greys out or restores the
                // row right away.
                ld.checked = !ld.checked;
                applyRowStyle(holder, ld);

                ContentValues values = new ContentValues();

                // Checking stores done 1 with the current time. Unchecking stores done 0 and a
                // done time of -1, which buildRow reads as not done when deciding on the reminder
                // bell.
                if(b.isChecked())
                {
                    values.put(activity.getString(R.string.tc_todotask_done), 1);
                    values.put(activity.getString(R.string.tc_todotask_done_ts), System.currentTimeMillis());
                }
                else
                {
                    values.put(activity.getString(R.string.tc_todotask_done), 0);
                    values.put(activity.getString(R.string.tc_todotask_done_ts), -1L);
                }
                TodoTaskStore.updateTodoTask(rows.get(position).taskId, values, activity, dataSource);
                // Runs after every done-state write, whether the row was checked or unchecked.
                DatabaseSetup.touchNtbcpTimestamp(activity, dataSource);

                // Only checking logs a completion and offers deletion; unchecking just writes the
                // state.
                if(b.isChecked())
                {
                    String msg;
                    // A row linked to an appointment logs from the appointment and asks about
                    // deleting it. A plain task logs its own fields and asks about deleting the
                    // task.
                    if(rows.get(position).rsvId!=-1)
                    {
                        logCompletion(rows.get(position).rsvId, rows.get(position).taskId);
                        msg = activity.getString(R.string.text_DeleteRsvQ);
                    }
                    else
                    {
                        logCompletion(-1, rows.get(position).taskId);
                        msg = activity.getString(R.string.text_DeleteTaskQ);
                    }

                    // On OK, the appointment (when the row has one) and the task are deleted, the
                    // entry is removed from the static list, and the activity's refresh button is
                    // clicked to reload. Any other button leaves the row checked and its
                    // completion logged.
                    DeleteConfirmDialog.showDeleteDialog((CheckBox) holder.rowView.findViewById(R.id.row_cb), "?",  msg, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(@NonNull Message message) {
                                    if (message.arg1 == R.id.ok_btn) {
                                        if(rows.get(position).rsvId!=-1) AppointmentDb.deleteAppointment(rows.get(position).rsvId, activity, dataSource);
                                        TodoTaskStore.deleteTodoTask(rows.get(position).taskId, activity, dataSource);

                                        rows.remove(position);
                                        activity.findViewById(R.id.refresh_btn).performClick();
                                    }
                                    return false;
                                }
                            }
                            , false);

                }
            }
        });

        // Tapping the header flips the cached expanded flag, records this position and rebinds
        // every row, so the fade animations below run only for this row.
        holder.rowView.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rows.get(position).setExpanded(!rows.get(position).isExpanded());

                expandedPosition = position;

                notifyDataSetChanged();
            }
        });

        // The day offset with an explicit plus sign for future days, such as +2, 0 or -3.
        String msg = "";
        if(ld.dayOffset>0) msg+= "+";
        msg += ld.dayOffset;
        ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setText(msg);

        if(!ld.hasReservation)  holder.rowView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
        ((TextView) holder.rowView.findViewById(R.id.time_tv)).setText(ld.timeText);

        ((TextView) holder.rowView.findViewById(R.id.resource_tv)).setText(ld.resourceText);
        ((TextView) holder.rowView.findViewById(R.id.title_tv)).setText(ld.titleText);

        // Expanded rows show either appointment details through DetailsBinder or the task's
        // description and progress, along with the edit icon. Collapsed rows clear that text and
        // hide the panel.
        if(rows.get(position).isExpanded()==true)
        {
            if(rows.get(position).rsvId !=-1)
            {
                new DetailsBinder().bindDetails(
                        activity,
                        dataSource,
                        (LinearLayout) holder.rowView.findViewById(R.id.item_details_container_ll),
                        rows.get(position).rsvId,
                        ""
                );

                holder.rowView.findViewById(R.id.fragment_td_details).setVisibility(View.GONE);
                holder.rowView.findViewById(R.id.fragment_rsv_details).setVisibility(View.VISIBLE);
            } else
            {
                holder.rowView.findViewById(R.id.fragment_td_details).setVisibility(View.VISIBLE);
                holder.rowView.findViewById(R.id.fragment_rsv_details).setVisibility(View.GONE);

                // A null or empty description hides its view instead of leaving a blank line;
                // progress below follows the same rule.
                if(ld.descriptionText==null)
                {
                    holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.GONE);
                } else
                if(ld.descriptionText.isEmpty())
                {
                    holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.GONE);
                } else {
                    ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setText(ld.descriptionText);
                    holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.VISIBLE);
                }

                if(ld.progressText==null)
                {
                    holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.GONE);
                } else
                if(ld.progressText.isEmpty())
                {
                    holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.GONE);
                } else {
                    ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setText(ld.progressText);
                    holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.VISIBLE);
                }
            }

            holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
            holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);

            // Edit opens the appointment editor for rows with an appointment. Otherwise it opens
            // the task editor with the task id, appointment id and due time. Each editor is
            // started with its own request code.
            holder.rowView.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent;

                    if(ld.hasReservation)
                    {
                        intent = new Intent(activity, AddAppointmentActivity.class);

                        intent.putExtra("appointment_db_id", rows.get(position).rsvId);
                        activity.startActivityForResult(intent, 23047);
                    } else
                    {
                        intent = new Intent(activity, CreateTaskActivity.class);

                        intent.putExtra("td", rows.get(position).taskId);
                        intent.putExtra("rd", rows.get(position).rsvId);
                        intent.putExtra("sd", rows.get(position).dueMillis);

                        activity.startActivityForResult(intent, 23042);
                    }
                }
            });

            // The fade-in plays only on the row whose header was just tapped, not on other
            // expanded rows rebound by notifyDataSetChanged.
            if (expandedPosition == position) {
                toggleDetails((LinearLayout)holder.rowView.findViewById(R.id.item_details_container_ll), true);
            }
        } else
        {
            ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setText("");
            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setText("");

            holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);
            holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.GONE);

            // The row just collapsed runs the fade-out, and toggleDetails sets its panel GONE when
            // the fade ends; other collapsed rows stay hidden.
            if (expandedPosition != position) {
                holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.GONE);
            } else {
                toggleDetails((LinearLayout)holder.rowView.findViewById(R.id.item_details_container_ll), false);
            }
        }

        // The style is applied last, so the empty-text checks in applyRowStyle see the texts set
        // above.
        applyRowStyle(holder, ld);

    }

    /**
     * Colors a row by its done state and day offset, and hides the title or label views whose text
     * is empty. Done rows turn grey at reduced alpha with a neutral marker background. Open rows
     * get full alpha, an offset color, a special background for offset 0 and their group's color
     * marker. Rows without an appointment or a group never show the marker.
     */
    private void applyRowStyle(RowHolder holder, RowData ld)
    {

        if(ld.checked)
        {
            // The six text views are greyed here. The bell is dimmed separately below because it
            // is not cast to TextView.
            int ctyp[] = {R.id.dys_tv, R.id.time_tv, R.id.resource_tv, R.id.title_tv, R.id.row2_descr_tv, R.id.row2_progress_tv};
            for(int i=0;i<ctyp.length;i++)
            {
                ((TextView) holder.rowView.findViewById(ctyp[i])).setTextColor(ThemeUtils.resolveColor(activity,R.attr.textGrayColor));
                ((TextView) holder.rowView.findViewById(ctyp[i])).setAlpha(.75f);
            }
            holder.rowView.findViewById(R.id.bell_ico_iv).setAlpha(.35f);

            ((ImageView) holder.rowView.findViewById(R.id.grpColor_iv)).setBackgroundResource(ThemeUtils.resolveResourceId(activity, R.attr.formButtonBackground) );

            if(!ld.hasReservation || ld.groupId==-1)
            {
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.GONE);
            } else
            {
                ((ImageView) holder.rowView.findViewById(R.id.grpColor_iv)).setBackgroundResource(ThemeUtils.resolveResourceId(activity, R.attr.formButtonBackground) );
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
            }
        } else
        {
            // Seven views including the bell, which is why this loop sets only alpha and not text
            // color.
            int items = 7;
            int ctyp[] = {R.id.dys_tv, R.id.time_tv, R.id.resource_tv, R.id.title_tv, R.id.row2_descr_tv, R.id.row2_progress_tv, R.id.bell_ico_iv};
            for(int i=0;i<items;i++)
            {
                holder.rowView.findViewById(ctyp[i]).setAlpha(1.0f);
            }

            int color;

            // Offset 0 uses colorToday and tags the day view with the content description td0.
            // Negative offsets use colorPast, +1 uses colorSoon, and +2 or more uses colorLater.
            if (ld.dayOffset == 0)
            {
                color = colorToday;
                ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setContentDescription("td0");
            } else if(ld.dayOffset < 0)
            {
                color = colorPast;
            } else {
                color = ld.dayOffset < 2 ? colorSoon : colorLater;
            }
            ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setTextColor(color);

            // Clears any animation left on a recycled row view.
            holder.rowView.setAnimation(null);


            holder.rowView.setBackgroundResource(
                    ld.dayOffset==0? ThemeUtils.resolveResourceId(activity, R.attr.todoRowBackgroundToday) : ThemeUtils.resolveResourceId(activity, R.attr.todoRowBackground)
            );
            ((TextView) holder.rowView.findViewById(R.id.time_tv)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textColor_r2) );

            ((TextView) holder.rowView.findViewById(R.id.resource_tv)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textColor_r5) );

            ((TextView) holder.rowView.findViewById(R.id.title_tv)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor) );

            ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textGray2Color) );

            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textColor_r1) );
            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setAlpha(.8f);

            // buildRow sets groupId to -1 whenever groupColors has no entry for the id, so the
            // lookup in this branch finds a value.
            if(!ld.hasReservation || ld.groupId==-1)
            {
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.GONE);
            } else
            {
                ((ImageView) holder.rowView.findViewById(R.id.grpColor_iv)).setBackgroundResource(groupColors.get(ld.groupId));
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
            }
        }

        // Checked after the texts are set, so an empty title or label hides its view instead of
        // leaving a gap.
        if(((TextView) holder.rowView.findViewById(R.id.title_tv)).getText().toString().isEmpty())
        {
            holder.rowView.findViewById(R.id.title_tv).setVisibility(View.GONE);
        } else
        {
            holder.rowView.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
        }

        if(((TextView) holder.rowView.findViewById(R.id.resource_tv)).getText().toString().isEmpty())
        {
            holder.rowView.findViewById(R.id.resource_tv).setVisibility(View.GONE);
        } else
        {
            holder.rowView.findViewById(R.id.resource_tv).setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.todolist_row, parent, false);
        RowHolder vh = new RowHolder(v);
        return vh;
    }

    /**
     * Counts every cached row, including rows that buildRow filters out; those are still bound but
     * hidden with GONE.
     */
    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    /**
     * Fades the details panel in, or fades it out and sets it GONE when the fade ends. The shared
     * fadeOut gets a new listener on each call, so the view passed in the latest call is the one
     * that gets hidden.
     */
    public void toggleDetails(LinearLayout body, boolean expand) {
        final LinearLayout v = body;
        if (expand && fadeIn != null) {
            v.startAnimation(fadeIn);
        } else {
            if (fadeOut == null) {
                return;
            }
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            v.startAnimation(fadeOut);
        }

    }

}

/*
 * Shows stored history entries, both reservations and tasks, as RecyclerView rows, each with a
 * header and a collapsible details section. For every bound row, the entry's record is fetched
 * again through HistoryTable.getValuesById using the item's rowId, and the header is filled from
 * it; when the HistoryItem's expanded flag is set, bindDetails also fills the reservation or the
 * task footer. Tapping a header flips that flag on the shared HistoryItem, stores the position in
 * expandedPosition and rebinds every row, and only the row at that position plays a fade. The edit
 * icon and the location area start other activities for a result, with request codes 9301 and
 * 9084.
 */
package app.timeline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.ActEditHistoryEntry;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.HistoryTable;
import app.backup.ThemeUtils;

/**
 * Rows are bound by position straight from the entries list, and all expand state lives in its
 * HistoryItem objects, so recycled views pick up the right state on every bind.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.RowViewHolder> {

    /**
     * Serves as the Context for column-name strings, theme lookups and formatting, and as the
     * launcher for the edit and map activities.
     */
    private Activity activity;
    private DatabaseHelper dbHelper;
    /**
     * Holds the caller's list object itself, not a copy, so position n in the adapter is always
     * entries.get(n).
     */
    private ArrayList<HistoryItem> entries;
    /**
     * The two animations are single instances shared by every row.
     */
    Animation fadeIn;
    Animation fadeOut;
    private boolean loading = false;
    // position whose expand state was toggled last
    private int expandedPosition = -1;


    /**
     * Accepts the timeline activity specifically but keeps it only as a plain Activity.
     */
    public TimelineAdapter(ActTimeLineRsv activity,
                           DatabaseHelper dbHelper,
                           ArrayList<HistoryItem> entries) {
         this.activity =  activity;
         this.dbHelper = dbHelper;
         this.entries = entries;

         // Fades alpha from 0 to 1 over 300 ms; the listener attached here has no effect in any of
         // its callbacks.
         fadeIn = new AlphaAnimation(0.0f, 1.0f);
         fadeIn.setDuration(300);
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
         // Fades alpha from 1 to 0 over 120 ms; its end listener is attached in toggleDetails on
         // each call, not here.
         this.fadeOut = new AlphaAnimation(1.0f, 0.0f);
         this.fadeOut.setDuration(120);
    }


    /**
     * Keeps only the inflated row root, and every child view is looked up with findViewById on
     * each bind.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {
       public LinearLayout rowView;

        public RowViewHolder(LinearLayout v) {
            super(v);
            rowView = v;
        }

    }


    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the adapter can be attached before any data is given.
        if(entries == null){
            return 0;
        } else {
            return entries.size();
        }
    }


    /**
     * Reads the record a second time and fills the completion date and the closing comment, which
     * both entry kinds share, then exactly one of the two footer blocks. Each optional text view
     * either gets its text and VISIBLE, or is cleared and set GONE, so a recycled row never shows
     * values from the entry it held before.
     */
    private void bindDetails(RowViewHolder holder, final int position){

        ContentValues values = HistoryTable.getValuesById(entries.get(position).rowId, activity, dbHelper);

        // With no record the details views keep whatever an earlier bind put in them.
        if(values == null){
            return;
        }

        // One Calendar is reused for every timestamp shown below, and each timestamp overwrites it
        // before it is formatted.
        Calendar dueCal = Calendar.getInstance();

        // common to reservations and tasks: completion date and closing comment

        dueCal.setTimeInMillis( values.getAsLong( activity.getString(R.string.tc_hist_complete_ts) ) );
        ((TextView) holder.rowView.findViewById(R.id.row2_completed_date_tv)).setText(DateTimeFormats.formatDayMonthYear(activity, dueCal));
        holder.rowView.findViewById(R.id.row2_completed_date_tv).setVisibility(View.VISIBLE);


        // A null or empty comment hides the view, so it takes no space in the details.
        String closingComment = values.getAsString( activity.getString(R.string.tc_hist_closing_comment ) );
        if( closingComment != null  &&  !closingComment.isEmpty()  ){
            ((TextView) holder.rowView.findViewById(R.id.row2_closing_comment_tv)).setText( closingComment );
            holder.rowView.findViewById(R.id.row2_closing_comment_tv).setVisibility(View.VISIBLE);
        } else {
            ((TextView) holder.rowView.findViewById(R.id.row2_closing_comment_tv)).setText("");
            holder.rowView.findViewById(R.id.row2_closing_comment_tv).setVisibility(View.GONE);
        }


        // reservation entries


        if(entries.get(position).reservation){

            // The employee name is framed with asterisks, so X is shown as "* X *".
            String rsv_employee  =  values.getAsString( activity.getString( R.string.tc_hist_rsv_employee_text));
            if( rsv_employee != null && !rsv_employee.isEmpty() ){
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_employee_tv)).setText("* " + rsv_employee + " *"  );
                holder.rowView.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_employee_tv)).setText("");
                holder.rowView.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.GONE);
            }

            dueCal.setTimeInMillis( values.getAsLong( activity.getString(R.string.tc_hist_rsv_from_ts) ) );
            // The duration text is shown as stored, with no check for null or empty.
            String dur= values.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
            ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_rsv_label)).setText( dur );
            holder.rowView.findViewById(R.id.fotter_rsv_rsv_label).setVisibility(View.VISIBLE);

            String title = values.getAsString(activity.getString(R.string.tc_hist_title));
            if(title != null && !title.isEmpty()){
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_title_tv)).setText( title );
                holder.rowView.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_title_tv)).setText("");
                holder.rowView.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.GONE);
            }

            // participants stored as id lists are replaced by names and written back
            String participantsText = values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
              // Text that is just digits and commas, with an optional leading minus such as
              // "12,15" or "-7", is treated as customer ids. It is resolved to names, and the
              // names are written back to this row, so later binds no longer match the pattern and
              // skip the database write. Text that holds any letter is shown unchanged.
              if( participantsText != null && participantsText.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")){
                participantsText = CustomerDb.getCustomerNames(activity, dbHelper, participantsText);
                ContentValues contentValues = new ContentValues();
                contentValues.put(activity.getString(R.string.tc_hist_rsv_participants_text), participantsText);
                // The write-back is keyed by the same rowId the record was read with.
                HistoryTable.updateEntry(entries.get(position).rowId, contentValues,activity,dbHelper);
            }
            // This visibility check runs on the resolved names, not on the raw id list.
            if( participantsText == null || participantsText.isEmpty() ){
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_participants_tv)).setText ("");
                holder.rowView.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.GONE);
            } else {
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_participants_tv)).setText(participantsText);
                holder.rowView.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.VISIBLE);
            }

            String services = values.getAsString( activity.getString( R.string.tc_hist_rsv_services_text ) );
            if( services != null && !services.isEmpty() ){
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_srvcs_tv)).setText( services );
                holder.rowView.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_srvcs_tv)).setText("");
                holder.rowView.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.GONE);
            }

            String desc = values.getAsString( activity.getString(R.string.tc_hist_desc ) );
             if( desc != null && !desc.isEmpty()  ){
                 ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_descr_tv)).setText( desc );
                 holder.rowView.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.VISIBLE);
             } else {
                 ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_descr_tv)).setText("");
                 holder.rowView.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.GONE);
             }

             String progress = values.getAsString(activity.getString(R.string.tc_hist_progress));
            if( progress != null && !progress.isEmpty() ){
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_progress_tv)).setText( progress );
                holder.rowView.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowView.findViewById(R.id.fotter_rsv_progress_tv)).setText("");
                holder.rowView.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.GONE);
            }

            // location is shown unless missing or both coordinates are -1
            if(values.getAsDouble(activity.getString(R.string.tc_hist_rsv_loc_lat)) != null
                    && values.getAsDouble(activity.getString(R.string.tc_hist_rsv_loc_lon)) != null
                    && (values.getAsDouble(activity.getString(R.string.tc_hist_rsv_loc_lat)) != -1 || values.getAsDouble(activity.getString(R.string.tc_hist_rsv_loc_lon)) != -1)){
                // The map activity gets the coordinates as Double extras under "lat" and "lng",
                // taken from the record read at this bind.
                holder.rowView.findViewById(R.id.location_ll).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(activity, MapItemLocationAct.class);
                        intent.putExtra("lat", values.getAsDouble(activity.getString(R.string.tc_hist_rsv_loc_lat)));
                        intent.putExtra("lng", values.getAsDouble(activity.getString(R.string.tc_hist_rsv_loc_lon)));
                        activity.startActivityForResult(intent, 9084);
                    }
                });
                holder.rowView.findViewById(R.id.location_ll).setVisibility(View.VISIBLE);
            } else {
                // The area is hidden when either coordinate is missing or both equal -1; lat -1
                // with lon 20 is still shown, because only one equals -1.
                holder.rowView.findViewById(R.id.location_ll).setVisibility(View.GONE);
            }


            // hide task info
            holder.rowView.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);

            // One row layout serves both kinds: the reservation footer is shown and the task
            // footer hidden, and the task branch below does the reverse.
            holder.rowView.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);


        } else { // tasks

            // -1 marks a task without a due time, and then the due-date view is cleared and
            // hidden.
            if( values.getAsLong( activity.getString(R.string.tc_hist_td_due_ts) ) != -1 ){
                // The stored due timestamp is loaded only when it isn't the -1 marker.
                dueCal.setTimeInMillis(
                        values.getAsLong(
                                activity.getString(R.string.tc_hist_td_due_ts)
                        )
                );
            dueCal.setTimeInMillis(
                    values.getAsLong(
                            activity.getString(R.string.tc_hist_td_due_ts)
                    )
            );
            // The due date is shown in full date and time format, and an empty result hides the
            // view the same way the text fields do.
            String dueDateText = DateTimeFormats.formatFullDateTime(activity, dueCal);
            if( dueDateText != null && !dueDateText.isEmpty() ){
                ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_due_date_tv)).setText( dueDateText );
                ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
            }
            } else {
                ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                // This is the path for tasks whose due timestamp is -1.
                holder.rowView.findViewById(R.id.fotter_hist_td_due_date_tv).setVisibility(View.GONE);
            }


            // Task title, description and progress follow the same rule as the reservation fields:
            // text with VISIBLE, or cleared and GONE.
            String title = values.getAsString( activity.getString( R.string.tc_hist_title ) );
             if( title != null  && !title.isEmpty()  ){
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_title_tv)).setText( title );
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.VISIBLE);
             } else {
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.GONE);
             }
             String desc = values.getAsString( activity.getString(R.string.tc_hist_desc) );
             if( desc != null &&  !desc.isEmpty() ){
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_desc_tv)).setText( desc );
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.VISIBLE);
             } else {
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.GONE);
             }

             String progress = values.getAsString( activity.getString( R.string.tc_hist_progress ) );
             if( progress != null && !progress.isEmpty() ){
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_progress_tv)).setText( progress );
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.VISIBLE);
             } else {
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_progress_tv)).setText("");
                 ((TextView) holder.rowView.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.GONE);
             }


            // hide reservation info
            holder.rowView.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);

            // The task footer is shown and the reservation footer hidden, so a row recycled from a
            // reservation shows no leftover reservation fields.
            holder.rowView.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);

        }

    } // end of bindDetails(...) method


    // Fades the details section in, or fades it out and hides it afterwards
    public void toggleDetails(final LinearLayout details, boolean showingDetails ){
        // The fade-in only animates, because the caller has already made the container VISIBLE
        // before this call.
        if (showingDetails && fadeIn != null) {
            details.startAnimation(fadeIn);
        } else {
            // With no fade-out animation the view is left as it is, without hiding it.
            if (fadeOut == null) {
                return;
            }
            //Animation to hide the details section
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The container is set GONE only once the fade ends, so it stays in the layout
                    // for the whole 120 ms fade.
                    details.setVisibility(View.GONE);
                }

            });
            // Because fadeOut is shared, each call replaces its listener, and only the container
            // passed last is hidden when the animation ends.
            details.startAnimation(fadeOut);
        }
    }



    /**
     * Each bind first resets the header to defaults, with date and employee shown and title
     * hidden, then adjusts them by entry kind and by what the record holds.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(TimelineAdapter.RowViewHolder holder,
                                 @SuppressLint("RecyclerView") final int position){

        // show date tv
        holder.rowView.findViewById(R.id.row_date_tv).setVisibility(View.VISIBLE);

        // show employee tv
         holder.rowView.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.VISIBLE);


        // The title is shown only in the task branch below, and only when a record is found.
        holder.rowView.findViewById(R.id.row_title_tv).setVisibility(View.GONE);


        Calendar dueCal = Calendar.getInstance();

        // The row icon comes from a theme attribute, so it follows the current theme.
        if( entries.get(position).reservation ){

            // put reservation icon
            ((ImageView) holder.rowView.findViewById(R.id.row_ico)).setImageResource( ThemeUtils.getThemeResId(activity, R.attr.ic_go2cal_drawable) );

        } else {
            ((ImageView) holder.rowView.findViewById(R.id.row_ico)).setImageResource( ThemeUtils.getThemeResId(activity, R.attr.ic_tdl_tasksonly_drawable) );
            // Task rows have no resource or employee line, so both are hidden here before the
            // record is read.
            holder.rowView.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.GONE);

            holder.rowView.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.GONE);
        }


        // The record is fetched again on every bind, so header text shows the current stored
        // values.
        ContentValues values = HistoryTable.getValuesById(  entries.get(position).rowId, activity, dbHelper);

        // A null or empty record leaves the header with its defaults, and only the date is filled
        // in.
        if(values != null && values.size() > 0){
                if( entries.get(position).reservation ){
                    String resource = values.getAsString( activity.getString(R.string.tc_hist_rsv_resource_text) );
                    if( resource==null || resource.isEmpty() ){
                        ((TextView) holder.rowView.findViewById(R.id.row_rsv_resource_tv)).setText("");
                        holder.rowView.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.GONE);
                    } else {
                        ((TextView) holder.rowView.findViewById(R.id.row_rsv_resource_tv)).setText( resource );
                        holder.rowView.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.VISIBLE);
                    }
                    String customers = values.getAsString( activity.getString(R.string.tc_hist_rsv_participants_text) );
                    String employee = values.getAsString( activity.getString(R.string.tc_hist_rsv_employee_text) );
                    // An empty employee hides the view, which undoes the VISIBLE default set at
                    // the top of this method.
                    if( employee==null || employee.isEmpty() ){
                        ((TextView) holder.rowView.findViewById(R.id.row_rsv_employee_tv)).setText("");
                        holder.rowView.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.GONE);
                    } else {
                        ((TextView) holder.rowView.findViewById(R.id.row_rsv_employee_tv)).setText( employee );
                        holder.rowView.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.VISIBLE);
                    }
                } else {
                    String title = values.getAsString( activity.getString(R.string.tc_hist_title) );

                    ((TextView) holder.rowView.findViewById(R.id.row_title_tv))
                            .setText(title);
                    holder.rowView.findViewById(R.id.row_title_tv)
                            .setVisibility(View.VISIBLE);
                }
        }


        // The header date comes from the HistoryItem's dateMillis, not from the record, so it
        // shows even when no record is found.
        dueCal.setTimeInMillis( entries.get(position).dateMillis );


        ((TextView) holder.rowView.findViewById(R.id.row_date_tv))
                .setText( DateTimeFormats.formatFullDateTime(activity, dueCal) );


        // The listener captures the position at bind time. A tap flips expanded, marks that
        // position as the one to animate, and rebinds every row, so each row checks its expanded
        // flag again.
        holder.rowView.findViewById(R.id.row_hdr_ll).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        entries.get(position).expanded = !entries.get(position).expanded;
                        expandedPosition = position;
                        notifyDataSetChanged();
                    }
                });

            // Expanded rows show the edit icon and get their details filled before the container
            // is made visible.
            if(entries.get(position).expanded){
                // edit icon

                holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
                holder.rowView.findViewById(R.id.row_edit_ico).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The edit screen gets the entry's rowId under "id" and is started
                                // with request code 9301.
                                Intent intent = new Intent(activity, ActEditHistoryEntry.class);
                                intent.putExtra("id", entries.get(position).rowId);
                                activity.startActivityForResult(intent, 9301);
                            }
                        });

                // Details are filled on every bind of an expanded row, not only when it is
                // toggled, so a recycled holder gets this entry's data.
                bindDetails(holder, position);
                holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);


                // animate only the row that was just toggled
                if(expandedPosition == position){
                    // Only the row just toggled fades in, and other expanded rows appear at once.
                    // expandedPosition keeps its value until another header is tapped, so any
                    // later rebind of this same position plays the fade again.
                    toggleDetails(
                            (LinearLayout) holder.rowView.findViewById(R.id.item_details_container_ll),
                            true);
                }

                // collapsed
            } else {
                // edit icon
                holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);

                // This branch runs for a collapsed row: its edit icon is hidden and its details
                // are hidden below.
                LinearLayout detailsLL  = (LinearLayout) holder.rowView.findViewById(R.id.item_details_container_ll);

                // A row that was just collapsed, say position 3 right after its tap, fades out and
                // then goes GONE, while every other collapsed row is hidden at once.
                if(expandedPosition == position){
                    toggleDetails(detailsLL, false);
                } else {
                    detailsLL.setVisibility(View.GONE);
                }

            }

    }



    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The layout is inflated with attachToRoot false because the RecyclerView adds the view
        // itself. The cast requires the root of timeline_row_rsv to be a LinearLayout.
        LinearLayout cv = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timeline_row_rsv, parent, false);

        // The holder keeps only the row root, and onBindViewHolder looks up all child views
        // through it on each bind.
        return  new RowViewHolder( cv );
    }



}

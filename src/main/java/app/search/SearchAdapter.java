/*
 * Adapter that shows appointment search results as rows in a RecyclerView. Each row shows the
 * date, resource, employee and group color. Tapping the row header flips that appointment's
 * expanded flag and rebinds every row. Expanded rows show edit and calendar icons, and
 * DetailsBinder fills their detail panel using the adapter's search text. Selection mode shows
 * checkboxes that add and remove appointment ids in selectedIds. The appointment list is a static
 * field, so constructing any adapter replaces the list that every instance reads.
 */
package app.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.ThemeUtils;

/**
 * Items are RowHolder wrappers around the inflated row layout.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.RowHolder>{

    private boolean selecting = false;
    /**
     * Position of the last tapped header. -1 means no row has been tapped yet.
     */
    private int expandedPosition = -1;

    /**
     * Raw list of ids of checked rows. getSelectedIds returns this same list object.
     */
    ArrayList selectedIds = new ArrayList();
    private boolean selectionMode = false;
    private Activity activity;
    private DatabaseHelper session;
    /**
     * Static and shared, so the constructor's assignment is seen by every adapter instance.
     */
    private static ArrayList<Appointment> appointments = null;
    Animation fadeInAnimation, fadeOutAnimation;
    private String searchText;

    public static class RowHolder extends RecyclerView.ViewHolder{
        public LinearLayout rowLayout;

        public RowHolder(LinearLayout rowLayout) {
            super(rowLayout);
            this.rowLayout = rowLayout;
        }
    }

    public SearchAdapter(Activity activity, DatabaseHelper session, ArrayList<Appointment> appointments, String searchText){
        this.activity = activity;
        this.session = session;
        SearchAdapter.appointments = appointments;
        this.searchText = searchText;

        // Fade-in lasts 300 ms and its listener does nothing. Fade-out lasts 120 ms and gets its
        // real listener in animateDetails.
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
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

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(120);

    }

    /**
     * Sets the row's theme text colors and the group color drawable for the appointment at
     * position.
     */
    private void bindRowColors(RowHolder holder, int position) {
        holder.rowLayout.setBackgroundColor(0x00112233);
        ((TextView) holder.rowLayout.findViewById(R.id.date_tv)).setTextColor(ThemeUtils.themeColor(activity, R.attr.textWhiteColor));
        ((TextView) holder.rowLayout.findViewById(R.id.time_tv)).setTextColor(ThemeUtils.themeColor(activity, R.attr.textGray2Color));
        ((TextView) holder.rowLayout.findViewById(R.id.resource_tv)).setTextColor(ThemeUtils.themeColor(activity, R.attr.textColor_r5));
        ((TextView) holder.rowLayout.findViewById(R.id.employee_tv)).setTextColor(ThemeUtils.themeColor(activity, R.attr.textColor_r8));
        ((ImageView) holder.rowLayout.findViewById(R.id.grpColor_iv)).setBackgroundResource(appointments.get(position).groupColorRes);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_row, parent, false);
        RowHolder row = new RowHolder(v);

        return row;
    }

    /**
     * Flipping the mode rebinds all rows so checkboxes appear or disappear. selectedIds is kept as
     * it is.
     */
    public void toggleSelectionMode() {
        selectionMode = !selectionMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(appointments == null)
            return 0;
        return appointments.size();
    }

    /**
     * When onlyShow is false, or there is no fade-in, the shared fade-out plays and its end
     * listener hides details. Otherwise the fade-in plays on a view the caller has already made
     * visible. Each call replaces the fade-out listener, so the view from the latest call is the
     * one hidden.
     */
    public void animateDetails(LinearLayout details, boolean onlyShow){
        Animation animation = null;
        if(!onlyShow || fadeInAnimation == null){
            animation = fadeOutAnimation;
            if(animation == null){
                return;
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    details.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        } else {
            animation = fadeInAnimation;
        }
        details.startAnimation(animation);
    }

    public ArrayList<Long> getSelectedIds(){
        return(selectedIds);
    }

    public boolean isSelectionMode(){
        return(selectionMode);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ((TextView) holder.rowLayout.findViewById(R.id.date_tv)).setVisibility(View.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.time_tv)).setVisibility(View.GONE);
        ((TextView) holder.rowLayout.findViewById(R.id.resource_tv)).setVisibility(View.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.employee_tv)).setVisibility(View.VISIBLE);
        ((ImageView) holder.rowLayout.findViewById(R.id.grpColor_iv)).setVisibility(View.VISIBLE);
        // The row's date text comes from the appointment's stored millisecond timestamp.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(appointments.get(position).timeInMillis);

        ((TextView) holder.rowLayout.findViewById(R.id.date_tv)).setText(DateTimeFormats.formatFullDateTime(activity, cal));
        ((TextView) holder.rowLayout.findViewById(R.id.time_tv)).setText("");

        ((TextView) holder.rowLayout.findViewById(R.id.resource_tv)).setText(appointments.get(position).resource);
        ((TextView) holder.rowLayout.findViewById(R.id.employee_tv)).setText(appointments.get(position).employee);
        bindRowColors(holder, position);

        if(!selectionMode) {
            holder.rowLayout.findViewById(R.id.row_cb_ll).setVisibility(View.GONE);
        }else{
            holder.rowLayout.findViewById(R.id.row_cb_ll).setVisibility(View.VISIBLE);
            ((CheckBox) holder.rowLayout.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
            // The listener was cleared just above, so setting this recycled checkbox does not fire
            // the previous row's listener and change selectedIds.
            if(selectedIds.contains(appointments.get(position).id)){
                ((CheckBox) holder.rowLayout.findViewById(R.id.row_cb)).setChecked(true);
            } else {
                ((CheckBox) holder.rowLayout.findViewById(R.id.row_cb)).setChecked(false);
            }
            // The listener records the bound position and reads the appointment at that position
            // when the box changes.
            final int position1 = position;
            ((CheckBox) holder.rowLayout.findViewById(R.id.row_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        selectedIds.add(appointments.get(position1).id);
                    } else {
                        selectedIds.remove(appointments.get(position1).id);
                    }
                }
            });
        }

        // The header click flips the stored expanded flag, records this position, and rebinds
        // every row so the expanded state is redrawn.
        holder.rowLayout.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                appointments.get(position).expanded = !appointments.get(position).expanded;
                expandedPosition =  position;
                notifyDataSetChanged();
            }
        });
        // Only expanded rows get the edit and calendar actions and a filled detail panel.
        if(appointments.get(position).expanded) {
            holder.rowLayout.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
            holder.rowLayout.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, AddAppointmentActivity.class);

                    // The edit screen receives the appointment id and opens with request code
                    // 8940.
                    intent.putExtra("appointment_db_id", appointments.get(position).id);
                    activity.startActivityForResult(intent, 8940);
                }
            });

            holder.rowLayout.findViewById(R.id.row_calendar_ico).setVisibility(View.VISIBLE);
            holder.rowLayout.findViewById(R.id.row_calendar_ico).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The calendar screen receives the appointment's year, 0-based month and day
                    // of month.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(appointments.get(position).timeInMillis);
                    Intent intent = new Intent(activity, CsAppMl21Activity.class);

                    intent.putExtra("y", cal.get(Calendar.YEAR));
                    intent.putExtra("m", cal.get(Calendar.MONTH));
                    intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                    activity.startActivity(intent);
                }
            });


            // The detail panel is rebuilt on every bind of an expanded row, which reloads the
            // preferences and the stored appointment each time.
            new DetailsBinder().bindDetails(activity, session,
                (LinearLayout) holder.rowLayout.findViewById(R.id.item_details_container_ll),
                    appointments.get(position).id, searchText);
            holder.rowLayout.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);
            // Only the row whose header was tapped fades in. Other expanded rows appear at once.
            // expandedPosition is not reset, so a later full rebind, such as after
            // toggleSelectionMode, plays the animation on that row again.
            if(expandedPosition == position) {
                animateDetails((LinearLayout) holder.rowLayout.findViewById(R.id.item_details_container_ll), true);
            }
        } else {
            holder.rowLayout.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);
            holder.rowLayout.findViewById(R.id.row_calendar_ico).setVisibility(View.GONE);

            final LinearLayout detailsLayout = (LinearLayout) holder.rowLayout.findViewById(R.id.item_details_container_ll);
            // A collapsed row whose header was just tapped fades out and is hidden when the
            // animation ends. Every other collapsed row is hidden immediately.
            if(expandedPosition == position) {

                animateDetails(detailsLayout, false);

            } else {
                detailsLayout.setVisibility(View.GONE);
            }
        }
    }
}

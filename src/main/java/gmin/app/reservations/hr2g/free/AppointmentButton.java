package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.widget.Button;

/**
 * Button of one appointment, in the day grid or in the cache strip. It keeps the appointment id,
 * its group and its length in minutes.
 */
public class AppointmentButton extends Button {
    private long appointmentId;
    private long groupId;
    private int duration;

    /** Cache strip button: no start time; the caller sets the duration. */
    public AppointmentButton(Context context, long appointmentId, long groupId) {
        super(context);
        this.appointmentId = appointmentId;
        this.groupId = groupId;
    }

    /** Day grid button; scale is the horizontal text scale. */
    public AppointmentButton(Context context, long appointmentId, int hour, int minute, int durationMin, long groupId, float scale) {
        super(context);
        this.appointmentId = appointmentId;
        this.duration = durationMin;
        this.groupId = groupId;
        setTextScaleX(scale);
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

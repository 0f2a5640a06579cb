package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.widget.CheckBox;

/**
 * Check box of one list row; the id is the appointment (or the group, in the group list) the row
 * stands for.
 */
public class ReservationCheckBox extends CheckBox {
    private long id;

    public ReservationCheckBox(Context context, long id) {
        super(context);
        this.id = id;
    }

    public long getAppointmentId() {
        return id;
    }

    public long getServantId() {
        return id;
    }
}

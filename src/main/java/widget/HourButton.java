package widget;

import android.content.Context;
import android.widget.Button;

/**
 * One row of the day view's hour column: the start time of a time slot. selected marks the row the
 * user touched last; occupied rows offer no booking popup.
 */
public class HourButton extends Button {
    public int hour;
    public int minute;
    public boolean selected = false;
    public boolean occupied = false;

    public HourButton(Context context, int hour, int minute) {
        super(context);
        this.hour = hour;
        this.minute = minute;
    }
}

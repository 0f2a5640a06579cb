package widget;

import android.content.Context;
import android.widget.Button;

/**
 * Header button of one day column. day, week and column hold year, month and day-of-month, named
 * and ordered as in DayLinearLayout, so the two can be matched field by field.
 */
public class DayButton extends Button {
    public int day, week, column;
    public boolean selected = false;

    public DayButton(Context context, int year, int month, int dayOfMonth, int dayOfWeek, boolean closed, boolean today) {
        super(context);
        this.day = year;
        this.week = month;
        this.column = dayOfMonth;
    }
}

/*
 * A LinearLayout cell that stores its day, week and column position, a weight and two flags,
 * closed and selected. Closed and open cells both start unselected. select and deselect change
 * only this object's flag.
 */
package gmin.app.reservations.hr2g.free.shape;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DayLinearLayout extends LinearLayout {
    public int day, week, column;
    public float weight;
    Context context;
    private boolean closed = false;
    private boolean selected = false;

    public DayLinearLayout(Context context, int day, int week, int column, boolean closed) {
        super(context);
        this.context = context;
        this.day = day;
        this.week = week;
        this.column = column;
        this.closed = closed;
        if (closed) {
            this.selected = false;
            this.deselect();
        } else {
            this.clearSelection();
        }
    }

    /**
     * Layout-inflation constructor: day, week and column stay 0, closed stays false, and the
     * context field stays null.
     */
    public DayLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public boolean isClosed() {
        return this.closed;
    }


    public void clearSelection() {
        this.selected = false;
    }

    public void select() {
        this.selected = true;
    }

    public void deselect() {
        this.selected = false;
    }

    /**
     * Returns this class's own flag rather than View's selected state. select() never calls
     * setSelected, so the view's drawable state does not follow it.
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }

}

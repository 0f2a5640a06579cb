package app.timeline;

/**
 * One timeline row. rowId selects the stored history entry, and expanded keeps the open state
 * across rebinds; a new item always starts collapsed.
 */
public class HistoryItem {

    /**
     * id of the history entry
     */
    public long rowId;

    /**
     * time shown in the row header
     */
    public long dateMillis;

    /**
     * false if collapsed, true if details of the item are shown
     */
    public boolean expanded;

    /**
     * true: timeline item represents a reservation
     * false: timeline item represents a task
     */
    public boolean reservation;


    public HistoryItem(long rowId, long dateMillis, boolean reservation) {

        this.rowId = rowId;
        this.dateMillis = dateMillis;
        this.expanded = false;
        this.reservation = reservation;
    }


}

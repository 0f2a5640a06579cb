package timelinelist;

/**
 * One note of a timeline: its row id, its time stamp (millis), title and note text.
 */
public class TimelineRow {

    public long id;
    public long ts;
    public String title;
    public String note;

    public TimelineRow(long id, long ts, String title, String note) {
        this.id = id;
        this.ts = ts;
        this.title = title;
        this.note = note;
    }
}

package histlist;

/**
 * One row of the history log: entry id, reservation start (-1 for a task), completion time, title
 * and the (already shortened) closing comment.
 */
public class HistoryListItem {

    public long id;
    public long rsvFromTs;
    public long completeTs;
    public String title;
    public String closingComment;

    public HistoryListItem(long id, long rsvFromTs, long completeTs, String title, String closingComment) {
        this.id = id;
        this.rsvFromTs = rsvFromTs;
        this.completeTs = completeTs;
        this.title = title;
        this.closingComment = closingComment;
    }
}

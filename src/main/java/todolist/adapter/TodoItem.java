package todolist.adapter;

/**
 * One row of the task list: the task id, the task's sub-item id (held under the name dueMillis;
 * the edit screen gets it as "sd" and only tests it against -1), the linked appointment id (-1
 * when none) and whether the row is expanded.
 */
public class TodoItem {
    public long taskId;
    public long dueMillis;
    public long rsvId;
    private boolean expanded = false;

    public TodoItem(long taskId, long dueMillis, long rsvId) {
        this.taskId = taskId;
        this.dueMillis = dueMillis;
        this.rsvId = rsvId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}

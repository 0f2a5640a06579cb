package app.search;

/**
 * One row of a search result: the appointment id, its start (millis), the group's colour
 * selector, two text columns, and whether the row's details are shown.
 */
public class Appointment {
    public long id;
    public long timeInMillis;
    public Integer groupColorRes;
    public String resource;
    public String employee;
    public boolean expanded = false;

    public Appointment(long id, long timeInMillis, Integer groupColorRes, String resource, String employee) {
        this.id = id;
        this.timeInMillis = timeInMillis;
        this.groupColorRes = groupColorRes;
        this.resource = resource;
        this.employee = employee;
    }
}

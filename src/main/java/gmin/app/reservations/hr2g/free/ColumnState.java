package gmin.app.reservations.hr2g.free;

import java.util.ArrayList;

/**
 * Lane bookkeeping of one time slot, filled by DayViewBuilder.loadAppointmentItems: how many
 * appointments cover the slot, the next free lane, the widest lane and the lanes in use.
 */
class ColumnState {
    int appointmentCount;
    int nextColumn;
    int maxColumn;
    ArrayList<Integer> usedColumns;
}

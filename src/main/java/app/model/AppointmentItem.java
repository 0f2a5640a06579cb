package app.model;

/**
 * One appointment placed on a day grid: its label, the lane (column) and the
 * first slot (row) it takes, the group colour index and the number of slots it spans.
 */
public class AppointmentItem {
    private final String label;
    private final int column;
    private final int row;
    private final int colorIndex;
    private final int span;

    public AppointmentItem(long dateMillis, String label, int column, int row, int colorIndex, int span) {
        this.label = label;
        this.column = column;
        this.row = row;
        this.colorIndex = colorIndex;
        this.span = span;
    }

    public String getLabel() { return label; }
    public int getColumn() { return column; }
    public int getRow() { return row; }
    public int getColorIndex() { return colorIndex; }
    public int getSpan() { return span; }
}

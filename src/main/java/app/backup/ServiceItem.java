package app.backup;

/**
 * Immutable holder for one service's fields; duration is in minutes only where taken from the
 * default duration column.
 */
public class ServiceItem {

    private String name;
    private String note;
    private double price;
    private long id;
    private int duration;

    public ServiceItem(String name, String note, double price, long id, int duration) {
        this.name = name;
        this.note = note;
        this.price = price;
        this.id = id;
        this.duration = duration;
    }    

    public double getPrice() {
        return this.price;
    }    
    
    public int getDuration() {
        return this.duration;
    }    
    
    public long getId() {
        return this.id;
    }
	
	public String getNote() {
        return this.note;
    }
	
    public String getName() {
        return name;
    }
}

package app.backup;

/**
 * Holder for one service's fields; duration is in minutes only where taken from the
 * default duration column. Entries parsed from a services string ("id:quantity[:price]") can have
 * their price and duration set afterwards.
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

    public ServiceItem(long id, int quantity, double price) {
        this(null, null, price, id, 0);
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setDuration(int duration) {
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

    public long getServiceId() {
        return this.id;
    }
	
	public String getNote() {
        return this.note;
    }
	
    public String getName() {
        return name;
    }
}

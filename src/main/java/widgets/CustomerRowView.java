package widgets;

import android.content.Context;
import android.widget.TextView;

/**
 * Text row of a customer list; customerId tells the click handlers which customer it shows.
 */
public class CustomerRowView extends TextView {
    public long customerId;

    public CustomerRowView(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }
}

package widgets;

import android.content.Context;
import android.widget.CheckBox;

/**
 * Check box of one customer in a recipient list; personId -1 is the "select all" box.
 */
public class ContactCheckBox extends CheckBox {
    public long personId;

    public ContactCheckBox(Context context, long personId) {
        super(context);
        this.personId = personId;
    }
}

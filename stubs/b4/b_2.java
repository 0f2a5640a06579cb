// Stand-in for the consent SDK's consent form (ConsentForm, shrunk to b4.b_2), which no registry here
// serves. a(Activity, a_2) = show. No form is ever loaded here (f_2.b always fails), so nothing makes one.
package b4;

import android.app.Activity;

public abstract class b_2 {
    /** Form dismissed; ConsentDismissCallback implements it. */
    public interface a_2 {
        void a(e_2 formError);
    }

    public abstract void a(Activity activity, a_2 onDismissed);
}

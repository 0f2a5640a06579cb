// Stand-in for the consent SDK's entry point (UserMessagingPlatform, shrunk to b4.f_2), which no
// registry here serves. Keeps the callers' shrunk names: a(Context) = getConsentInformation,
// b(Context, b_2, a_2) = loadConsentForm.
package b4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {
    private f_2() {}

    /** Form loaded; ConsentLoadCallback implements it. */
    public interface b_2 {
        void a(b4.b_2 consentForm);
    }

    /** Form load failed. */
    public interface a_2 {
        void b(e_2 error);
    }

    public static c_2 a(Context context) {
        return c_2.getInstance();
    }

    /**
     * There is no consent server to fetch a form from, so loading fails with an internet error
     * (code 2), answered on the main thread as the SDK answers.
     */
    public static void b(Context context, final b_2 onLoaded, final a_2 onFailed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFailed.b(new e_2(e_2.INTERNET_ERROR));
            }
        });
    }
}

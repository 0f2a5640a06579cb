// Stand-in for the consent SDK's consent information (ConsentInformation, shrunk to b4.c_2), which no
// registry here serves. Keeps the callers' shrunk names: a() = getConsentStatus, b() =
// isConsentFormAvailable, c(...) = requestConsentInfoUpdate.
package b4;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class c_2 {
    /** Status before any successful update: neither required (2) nor obtained (3). */
    private static final int UNKNOWN = 0;

    private static final c_2 instance = new c_2();

    private c_2() {}

    static c_2 getInstance() {
        return instance;
    }

    /** Update succeeded. */
    public interface b_2 {
        void a();
    }

    /** Update failed. */
    public interface a_2 {
        void a(e_2 error);
    }

    /** No update ever succeeds here, so the status stays unknown. */
    public int a() {
        return UNKNOWN;
    }

    /** No form can be fetched here. */
    public boolean b() {
        return false;
    }

    /**
     * There is no consent server to ask, so the update fails with an internet error (code 2) on
     * the main thread, the answer with which the splash screen goes on without consent.
     */
    public void c(Activity activity, d_2 params, final b_2 onUpdated, final a_2 onFailed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFailed.a(new e_2(e_2.INTERNET_ERROR));
            }
        });
    }
}

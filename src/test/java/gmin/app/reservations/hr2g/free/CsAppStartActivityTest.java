package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DatabaseInitializer;

/**
 * The start: the splash asks for consent when ads are on, builds the default database on its
 * thread and opens the week view with the seeded appointments.
 */
@RunWith(RobolectricTestRunner.class)
public class CsAppStartActivityTest {

    @Test
    public void splashGoesThroughConsentAndOpensTheWeekWithTheSeededAppointments() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // ads on (the remote config value), no ad-free product: the splash requests consent
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(ctx.getString(R.string.FCMRC_CMTX_7012), 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);

        CsAppStartActivity splash = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) splash.findViewById(R.id.label2)).getText().toString());
        // the consent answer opens the next screen, the splash's thread builds the database: wait for both
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(splash).peekNextStartedActivity() == null || splash.startThread.getState() != Thread.State.TERMINATED) {
            assertTrue("the splash did not build the database and open a screen within 20 s", System.currentTimeMillis() < end);
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(splash.stateOne, splash.consentState);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CsAppMl21Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("", next.getStringExtra("start_lang"));
        assertTrue(splash.isFinishing());
        assertEquals("7", DatabaseInitializer.readConfigValue(splash, splash.getString(R.string.app_cfg_param_view_days)));

        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24, CsAppMainScreen.appointmentButtons(main).size());
    }
}

package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DatabaseInitializer;

/** The start: the splash builds the default database on its thread and opens the week view. */
@RunWith(RobolectricTestRunner.class)
public class CsAppStartActivityTest {

    @Test
    public void splashBuildsTheDefaultDatabaseAndOpensTheWeekWithTheSeededAppointments() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
        CsAppStartActivity splash = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        for (int i = 0; i < 200 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CsAppMl21Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("7", DatabaseInitializer.readConfigValue(splash, splash.getString(R.string.app_cfg_param_view_days)));

        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24, CsAppMainScreen.appointmentButtons(main).size());
    }
}

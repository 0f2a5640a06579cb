package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmin.app.reservations.hr2g.free.R;

/** ProductExpiry's rules: days per product, unknown and empty keys, the trial. */
@RunWith(RobolectricTestRunner.class)
public class ProductExpiryTest {
    static final long DAY = 24L * 60 * 60 * 1000, HOUR = 60L * 60 * 1000;
    Context ctx;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    private boolean active(String key) {
        return key.startsWith("adb") ? ProductExpiry.isAdFreeActive(ctx)
                : key.startsWith("webcal") ? ProductExpiry.isWebcalActive(ctx) : ProductExpiry.isNtbcpActive(ctx);
    }

    @Test
    public void eachProductLastsItsDays() {
        String[] keys = {"adb.100", "adb.180", "webcal.30", "webcal.100", "webcal.180", "webcal.360", "ntbcp.180"};
        int[] days = {101, 183, 32, 100, 183, 366, 183};
        ProductExpiry expiry = new ProductExpiry();
        for (int i = 0; i < keys.length; i++) {
            long justActive = System.currentTimeMillis() - days[i] * DAY + HOUR;
            long justExpired = System.currentTimeMillis() - days[i] * DAY - HOUR;
            assertFalse(keys[i], expiry.isExpired(keys[i], justActive));
            assertTrue(keys[i], expiry.isExpired(keys[i], justExpired));
            assertEquals(keys[i], "", ProductExpiry.formatExpiry(ctx, keys[i], justExpired));
            Calendar until = Calendar.getInstance();
            until.setTimeInMillis(justActive + days[i] * DAY);
            assertEquals(keys[i], DateTimeFormats.formatFullDateTime(ctx, until), ProductExpiry.formatExpiry(ctx, keys[i], justActive));

            // the stored purchase time gives the same answer through the status readers
            prefs.edit().clear().putLong(keys[i], justActive).commit();
            assertTrue(keys[i], active(keys[i]));
            prefs.edit().putLong(keys[i], justExpired).commit();
            assertFalse(keys[i], active(keys[i]));
        }
        // the screen offers five of them
        assertEquals(java.util.Arrays.asList("adb.100", "adb.180", "webcal.100", "webcal.180", "ntbcp.180"), expiry.getProductKeys());
    }

    @Test
    public void unknownOrEmptyKeyAddsNoDays() {
        ProductExpiry expiry = new ProductExpiry();
        long now = System.currentTimeMillis();
        assertTrue(expiry.isExpired("adb.365", now - HOUR));
        assertFalse(expiry.isExpired("adb.365", now + HOUR));
        assertTrue(expiry.isExpired(null, now + 400 * DAY));
        assertTrue(expiry.isExpired("", now + 400 * DAY));
        assertEquals("", ProductExpiry.formatExpiry(ctx, "", now + 400 * DAY));
        // nothing stored: no product is active
        assertFalse(ProductExpiry.isAdFreeActive(ctx));
        assertFalse(ProductExpiry.isWebcalActive(ctx));
        assertFalse(ProductExpiry.isNtbcpActive(ctx));
    }

    @Test
    public void trialIsOfferedOnceUnlessAdFree() {
        // nothing started yet
        assertTrue(ProductExpiry.canStartTrial(ctx));
        prefs.edit().putLong(ctx.getString(R.string.FCMRC_CMTX_7012), 1).commit();
        assertFalse(ProductExpiry.canStartTrial(ctx));
        // an expired ad-free product changes nothing, an active one does
        prefs.edit().putLong("adb.180", System.currentTimeMillis() - 184 * DAY).commit();
        assertFalse(ProductExpiry.canStartTrial(ctx));
        prefs.edit().putLong("adb.100", System.currentTimeMillis() - 100 * DAY).commit();
        assertTrue(ProductExpiry.canStartTrial(ctx));
    }
}

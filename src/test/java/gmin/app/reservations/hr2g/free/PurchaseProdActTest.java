package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.ProductExpiry;
import app.schema.DatabaseMigrator;

/** The purchases screen, opened from the settings screen, with the billing stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseProdActTest {
    static final long DAY = 24L * 60 * 60 * 1000;
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, new DatabaseHelper(ctx));
    }

    private void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private Activity openSettings() {
        Activity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private Activity openPurchases(Activity settings) {
        settings.findViewById(R.id.paid_info_btn).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(PurchaseProdAct.class.getName(), started.getComponent().getClassName());
        Activity purchases = Robolectric.buildActivity(PurchaseProdAct.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return purchases;
    }

    /** Row i of the product list: the sku, then its price or end date; its buy button last. */
    private ViewGroup row(Activity purchases, int i, String sku, String secondLine, boolean buyable) {
        ViewGroup row = (ViewGroup) ((LinearLayout) purchases.findViewById(R.id.sku_list)).getChildAt(i);
        ViewGroup texts = (ViewGroup) row.getChildAt(0);
        assertEquals(sku, ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals(sku, secondLine, ((TextView) texts.getChildAt(1)).getText().toString());
        assertEquals(sku, buyable, row.getChildAt(1).isEnabled());
        return row;
    }

    @Test
    public void settingsOpensPurchasesWithNothingBought() {
        goOnline();
        Activity purchases = openPurchases(openSettings());

        // both store queries came back: the wait circle is gone and the five products are offered
        assertEquals(View.GONE, purchases.findViewById(R.id.running_circle_progress_rl).getVisibility());
        List<String> keys = new ProductExpiry().getProductKeys();
        assertEquals(5, ((LinearLayout) purchases.findViewById(R.id.sku_list)).getChildCount());
        for (int i = 0; i < keys.size(); i++) {
            row(purchases, i, keys.get(i), ctx.getString(R.string.text_PriceC) + "  not sold here", true).getChildAt(1).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // buying sells nothing
        assertFalse(ProductExpiry.isAdFreeActive(ctx));
        assertFalse(ProductExpiry.isWebcalActive(ctx));
        assertFalse(ProductExpiry.isNtbcpActive(ctx));
    }

    @Test
    public void offlineScreenAsksForNetworkAndTakesNoPurchase() {
        BillingClient.recordPurchaseForTest(ctx, ProductExpiry.getAdb100(), System.currentTimeMillis() - DAY);
        Activity purchases = openPurchases(openSettings());

        TextView message = purchases.findViewById(R.id.progress_spinner_tv);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(ctx.getString(R.string.text_NoNetworkConn), message.getText().toString());
        assertFalse(ProductExpiry.isAdFreeActive(ctx));

        // once online, the next visit takes the purchase the store holds
        goOnline();
        openPurchases(openSettings());
        assertTrue(ProductExpiry.isAdFreeActive(ctx));
    }

    @Test
    public void theScreenKeepsAnActivePurchaseAndDropsAnExpiredOne() {
        long boughtAt = System.currentTimeMillis() - 100 * DAY;
        BillingClient.recordPurchaseForTest(ctx, ProductExpiry.getAdb100(), boughtAt);
        // 184 days ago: past the 183 days adb.180 lasts
        long boughtLongAgo = System.currentTimeMillis() - 184 * DAY;
        BillingClient.recordPurchaseForTest(ctx, ProductExpiry.getAdb180(), boughtLongAgo);
        goOnline();
        Activity purchases = openPurchases(openSettings());
        // the active product shows its end date and cannot be bought again; the others, the expired one too, are offered
        row(purchases, 0, ProductExpiry.getAdb100(), ctx.getString(R.string.text_ToDateC) + "  "
                + ProductExpiry.formatExpiry(ctx, ProductExpiry.getAdb100(), boughtAt), false);
        List<String> keys = new ProductExpiry().getProductKeys();
        for (int i = 1; i < keys.size(); i++) {
            row(purchases, i, keys.get(i), ctx.getString(R.string.text_PriceC) + "  not sold here", true);
        }

        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        assertEquals(boughtAt, prefs.getLong(ProductExpiry.getAdb100(), 0));
        assertTrue(ProductExpiry.isAdFreeActive(ctx));
        // the purchase past its expiry is not kept
        assertFalse(prefs.contains(ProductExpiry.getAdb180()));
    }

    @Test
    public void bannerPlaceGoesWithAdFreeProduct() {
        // ads are switched on by the remote config value the app stores under FCMRC_CMTX_7012
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(ctx.getString(R.string.FCMRC_CMTX_7012), 1).commit();
        Activity settings = openSettings();
        LinearLayout banner = settings.findViewById(R.id.adViewContainer);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        BillingClient.recordPurchaseForTest(ctx, ProductExpiry.getAdb180(), System.currentTimeMillis() - DAY);
        goOnline();
        openPurchases(settings);
        assertEquals(0, ((LinearLayout) openSettings().findViewById(R.id.adViewContainer)).getChildCount());
    }
}

package gmin.app.reservations.hr2g.free.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.Calendar;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.ServantDao;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

/** Data and gestures shared by the map screen tests (not a test). */
final class MapTestSupport {

    final Context ctx = RuntimeEnvironment.getApplication();
    final DatabaseHelper db = new DatabaseHelper(ctx);
    private final Activity host = Robolectric.buildActivity(Activity.class).get();
    private final long groupId;

    /** The default database, built the way the splash screen builds it. */
    MapTestSupport() {
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        new DatabaseMigrator().createTables(ctx, db);
        groupId = ServantDao.loadServantRecords(ctx, db).get(0).getPersonId();
    }

    void deleteAllCustomers() {
        CustomerDb.deleteAllCustomers(host, db);
    }

    long customer(String name, double lat, double lng) {
        ContentValues cv = new ContentValues();
        cv.put(ctx.getString(R.string.tc_user_name), name);
        cv.put(ctx.getString(R.string.tc_user_surname), "");
        cv.put(ctx.getString(R.string.tc_user_tel_no), "");
        cv.put(ctx.getString(R.string.tc_user_email), "");
        cv.put(ctx.getString(R.string.tc_user_address), "");
        cv.put(ctx.getString(R.string.tc_user_note), "");
        cv.put(ctx.getString(R.string.tc_user_group_id), groupId);
        cv.put(ctx.getString(R.string.tc_user_loc_lat), lat);
        cv.put(ctx.getString(R.string.tc_user_loc_lng), lng);
        return CustomerDb.insertCustomer(cv, host, db);
    }

    /** A one-hour appointment; -1,-1 means no location of its own. */
    long appointment(Calendar day, int hour, String note, String persons, double lat, double lng) {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_year), day.get(Calendar.YEAR));
        v.put(ctx.getString(R.string.tc_rsv_month), day.get(Calendar.MONTH));
        v.put(ctx.getString(R.string.tc_rsv_day), day.get(Calendar.DAY_OF_MONTH));
        v.put(ctx.getString(R.string.tc_rsv_hour), hour);
        v.put(ctx.getString(R.string.tc_rsv_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), hour + 1);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_note), note);
        v.put(ctx.getString(R.string.tc_rsv_persons_list), persons);
        v.put(ctx.getString(R.string.tc_rsv_grp_id), groupId);
        v.put(ctx.getString(R.string.tc_rsv_loc_lat), lat);
        v.put(ctx.getString(R.string.tc_rsv_loc_lng), lng);
        return AppointmentDb.insertAppointment(v, host, db);
    }

    /** The first marker overlay of the map: the plotted items (the location markers come after). */
    static ItemizedIconOverlay<?> markers(MapView map) {
        for (Overlay o : map.getOverlays())
            if (o instanceof ItemizedIconOverlay)
                return (ItemizedIconOverlay<?>) o;
        return null;
    }

    /**
     * A finger tap just above the point (markers hang above their point). The map is drawn first,
     * as on a screen: osmdroid places the markers' bounds, which taps are tested against, in draw.
     */
    static void tap(MapView map, IGeoPoint p) {
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point px = map.getProjection().toPixels(p, null);
        tap(map, px.x, px.y - 10);
    }

    static void tap(MapView map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }
}

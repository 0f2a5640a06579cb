package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupWindow;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.ServantDao;
import app.schema.DatabaseMigrator;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapZoomButtons.class)
public class MapExploreTest {
    Context ctx;
    DatabaseHelper db;
    Activity host;

    @Before
    public void db() {
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        db = new DatabaseHelper(ctx);
        new DatabaseMigrator().createTables(ctx, db);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    long customer(String name, double lat, double lng) {
        ContentValues cv = new ContentValues();
        cv.put(ctx.getString(R.string.tc_user_name), name);
        cv.put(ctx.getString(R.string.tc_user_surname), "S" + name);
        cv.put(ctx.getString(R.string.tc_user_tel_no), "");
        cv.put(ctx.getString(R.string.tc_user_email), "");
        cv.put(ctx.getString(R.string.tc_user_address), "");
        cv.put(ctx.getString(R.string.tc_user_note), "note " + name);
        cv.put(ctx.getString(R.string.tc_user_group_id), ServantDao.loadServantRecords(ctx, db).get(0).getPersonId());
        cv.put(ctx.getString(R.string.tc_user_loc_lat), lat);
        cv.put(ctx.getString(R.string.tc_user_loc_lng), lng);
        return CustomerDb.insertCustomer(cv, host, db);
    }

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
        v.put(ctx.getString(R.string.tc_rsv_grp_id), ServantDao.loadServantRecords(ctx, db).get(0).getPersonId());
        v.put(ctx.getString(R.string.tc_rsv_loc_lat), lat);
        v.put(ctx.getString(R.string.tc_rsv_loc_lng), lng);
        return AppointmentDb.insertAppointment(v, host, db);
    }

    static void dump(MapView map) {
        System.out.println("map " + map.getWidth() + "x" + map.getHeight() + " zoom " + map.getZoomLevel() + " center " + map.getMapCenter());
        for (Overlay o : map.getOverlays()) {
            System.out.println(" overlay " + o.getClass().getName());
            if (o instanceof ItemizedIconOverlay) {
                ItemizedIconOverlay<?> io = (ItemizedIconOverlay<?>) o;
                for (int i = 0; i < io.size(); i++) {
                    OverlayItem it = (OverlayItem) io.getItem(i);
                    System.out.println("   item " + i + " " + it.getTitle() + "/" + it.getSnippet() + " @" + it.getPoint() + " marker " + it.getDrawable());
                }
            }
        }
    }

    static void tap(MapView map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    static void draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
    }

    @Test
    public void mainMap() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 40);
        long cu = customer("Anna", 52.40, 13.10);
        long a1 = appointment(day, 9, "first", "", 52.50, 13.40);
        long a2 = appointment(day, 11, "second", "" + cu, -1, -1);
        long a3 = appointment(day, 13, "third", "", -1, -1);
        System.out.println("ids " + a1 + " " + a2 + " " + a3);
        Intent i = new Intent(ctx, MapMainOSMAct.class);
        i.putExtra("y", day.get(Calendar.YEAR));
        i.putExtra("m", day.get(Calendar.MONTH));
        i.putExtra("d", day.get(Calendar.DAY_OF_MONTH));
        MapMainOSMAct a = Robolectric.buildActivity(MapMainOSMAct.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = a.findViewById(R.id.map);
        dump(map);
        System.out.println("rowIdMap " + a.rowIdMap + " date " + ((TextView) a.findViewById(R.id.date_buttonH)).getText());
        draw(a.findViewById(R.id.act_rl));
        // tap first marker
        for (Overlay o : map.getOverlays()) if (o instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) o).size() == 2) {
            OverlayItem it = (OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(0);
            Point p = map.getProjection().toPixels(it.getPoint(), null);
            System.out.println("tap at " + p);
            tap(map, p.x, p.y - 10);
        }
        System.out.println("footer vis " + a.findViewById(R.id.listview_footerA).getVisibility() + " text " + ((TextView) a.findViewById(R.id.fotter_text)).getText() + " name " + ((TextView) a.findViewById(R.id.fotter_cu_name)).getText() + " hour " + ((TextView) a.findViewById(R.id.fotter_hour_tv)).getText());
        a.findViewById(R.id.listview_footerC).performClick();
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("popup " + (pw == null ? null : ((TextView) pw.getContentView().findViewById(R.id.hdr_text_tv)).getText()));
    }

    @Test
    public void customersMap() {
        CustomerDb.deleteAllCustomers(host, db);
        long c1 = customer("Anna", 52.40, 13.10);
        long c2 = customer("Bert", 52.60, 13.50);
        long c3 = customer("Carl", -1, -1);
        MapCustomersOSMAct a = Robolectric.buildActivity(MapCustomersOSMAct.class, new Intent(ctx, MapCustomersOSMAct.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = a.findViewById(R.id.map);
        dump(map);
        System.out.println("markerIds " + a.markerIds + " ids " + c1 + " " + c2 + " " + c3);
        draw(a.findViewById(R.id.act_rl));
        for (Overlay o : map.getOverlays()) if (o instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) o).size() == 2) {
            OverlayItem it = (OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(1);
            Point p = map.getProjection().toPixels(it.getPoint(), null);
            tap(map, p.x, p.y - 10);
        }
        System.out.println("footer vis " + a.findViewById(R.id.listview_footerA).getVisibility() + " name " + ((TextView) a.findViewById(R.id.fotter_cu_name_tv)).getText() + " note " + ((TextView) a.findViewById(R.id.fotter_cu_note_tv)).getText());
        a.findViewById(R.id.listview_footerC).performClick();
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("popup " + (pw == null ? null : ((TextView) pw.getContentView().findViewById(R.id.hdr_text_tv)).getText()));
    }

    @Test
    public void menusAndShare() {
        CustomerDb.deleteAllCustomers(host, db);
        customer("Anna", 52.40, 13.10);
        MapCustomersOSMAct a = Robolectric.buildActivity(MapCustomersOSMAct.class, new Intent(ctx, MapCustomersOSMAct.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = a.findViewById(R.id.map);
        dump(map);
        a.findViewById(R.id.menu_btn_ll).performClick();
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("menu " + ((TextView) pw.getContentView().findViewById(R.id.hdr_text_tv)).getText());
        pw.getContentView().findViewById(R.id.zoom_h_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("zoom now " + map.getZoomLevel() + " showing " + pw.isShowing());
        a.findViewById(R.id.menu_btn_ll).performClick();
        pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pw.getContentView().findViewById(R.id.share_loc_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("share " + next + " " + (next == null ? "" : next.getParcelableExtra(Intent.EXTRA_INTENT)));
        a.findViewById(R.id.menu_btn_ll).performClick();
        pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pw.getContentView().findViewById(R.id.day_night_mode_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("bright " + ((TextView) pw.getContentView().findViewById(R.id.hdr_text_tv)).getText());
        pw.getContentView().findViewById(R.id.n1_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(a).getNextStartedActivity();
        System.out.println("after n1 " + next + " finishing " + a.isFinishing() + " mode " + ctx.getSharedPreferences(ctx.getPackageName(), 0).getInt(ctx.getString(R.string.appShPref_mapColorModeID), -7));
        a.findViewById(R.id.my_location_ll).performClick();
        System.out.println("perm " + shadowOf(a).getLastRequestedPermission());
        a.findViewById(R.id.zoom_minus_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("zoom minus " + map.getZoomLevel());
    }

    @Test
    public void mainMapMenuAndGps() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 40);
        appointment(day, 9, "only", "", 52.50, 13.40);
        Intent i = new Intent(ctx, MapMainOSMAct.class);
        i.putExtra("y", day.get(Calendar.YEAR));
        i.putExtra("m", day.get(Calendar.MONTH));
        i.putExtra("d", day.get(Calendar.DAY_OF_MONTH));
        MapMainOSMAct a = Robolectric.buildActivity(MapMainOSMAct.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = a.findViewById(R.id.map);
        dump(map);
        a.showItemMenu(a.rowIdMap.get(0), a.findViewById(R.id.listview_footerC));
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = pw.getContentView();
        for (int id : new int[] {R.id.hour_item_menu_gps_ll, R.id.hour_item_menu_call_ll, R.id.hour_item_menu_send_email_ll, R.id.hour_item_menu_move2cache_ll, R.id.timeline_btn_ll, R.id.whatsapp_ll})
            System.out.println(" vis " + ctx.getResources().getResourceEntryName(id) + " " + v.findViewById(id).getVisibility());
        v.findViewById(R.id.hour_item_menu_gps).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("gps -> " + next + " " + next.getExtras());
        MapItemLocationAct loc = Robolectric.buildActivity(MapItemLocationAct.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dump((MapView) loc.findViewById(R.id.map));
        System.out.println("edit vis " + loc.findViewById(R.id.edit_location_ll).getVisibility() + " footer " + loc.findViewById(R.id.fotter_btns_ll).getVisibility());
        draw(loc.getWindow().getDecorView());
        a.findViewById(R.id.date_arr_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("next day " + ((TextView) a.findViewById(R.id.date_buttonH)).getText() + " map " + a.rowIdMap);
        a.findViewById(R.id.menu_btn_ll).performClick();
        pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pw.getContentView().findViewById(R.id.share_loc_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("print done");
    }

    @Test
    public void onePoint() {
        CustomerDb.deleteAllCustomers(host, db);
        customer("Anna", 52.40, 13.10);
        MapCustomersOSMAct a = Robolectric.buildActivity(MapCustomersOSMAct.class, new Intent(ctx, MapCustomersOSMAct.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = a.findViewById(R.id.map);
        System.out.println("before " + map.getMapCenter() + " animating " + map.isAnimating() + " fin " + map.getScroller().isFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        map.computeScroll();
        System.out.println("after " + map.getMapCenter());
    }

    @Test
    public void noneLocated() {
        CustomerDb.deleteAllCustomers(host, db);
        customer("Carl", -1, -1);
        MapCustomersOSMAct a = Robolectric.buildActivity(MapCustomersOSMAct.class, new Intent(ctx, MapCustomersOSMAct.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = a.findViewById(R.id.map);
        dump(map);
        System.out.println("fin " + map.getScroller().isFinished() + " ids " + a.markerIds);
        draw(a.findViewById(R.id.act_rl));
    }

    @Test
    public void clearCache() throws Exception {
        gmin.app.reservations.hr2g.free.DiskSpaceInfoAct d = Robolectric.buildActivity(gmin.app.reservations.hr2g.free.DiskSpaceInfoAct.class).setup().get();
        String dir = gmin.app.reservations.hr2g.free.StoragePaths.getBaseDirectory(ctx) + "/tiles";
        System.out.println("dir " + dir);
        java.io.File f = new java.io.File(dir, "Mapnik/10/1/2.png.tile");
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), new byte[3000]);
        Intent svc;
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("svc " + svc + " " + svc.getExtras());
            run(svc);
        }
        System.out.println("label " + ((TextView) d.findViewById(R.id.eraseBuffer_btn_label)).getText() + " size " + ((TextView) d.findViewById(R.id.tempBufferSize_tv)).getText());
        d.findViewById(R.id.eraseBuffer_btn).performClick();
        svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("svc " + svc + " " + svc.getExtras());
        run(svc);
        System.out.println("label " + ((TextView) d.findViewById(R.id.eraseBuffer_btn_label)).getText() + " size " + ((TextView) d.findViewById(R.id.tempBufferSize_tv)).getText() + " file " + f.exists() + " dir " + new java.io.File(dir).isDirectory());
    }

    void run(Intent svc) throws Exception {
        org.robolectric.android.controller.ServiceController<gmin.app.reservations.hr2g.free.ClearMapCacheService> sc = Robolectric.buildService(gmin.app.reservations.hr2g.free.ClearMapCacheService.class, svc);
        sc.create().startCommand(0, 1);
        for (int k = 0; k < 30; k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }

    @Test
    public void tracking() {
        CustomerDb.deleteAllCustomers(host, db);
        long c1 = customer("Anna", 52.40, 13.10);
        customer("Bert", 53.60, 14.50);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        MapCustomersOSMAct a = Robolectric.buildActivity(MapCustomersOSMAct.class, new Intent(ctx, MapCustomersOSMAct.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.my_location_ll).performClick();
        System.out.println("perm req " + shadowOf(a).getLastRequestedPermission() + " tracking " + a.trackingEnabled);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(52.45); l.setLongitude(13.15); l.setBearing(90); l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        dump((MapView) a.findViewById(R.id.map));
        android.content.SharedPreferences p = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        System.out.println("closest " + p.getLong(ctx.getString(R.string.appShPref_map_closestItem_dbId), -9) + " want " + c1);
        draw(a.findViewById(R.id.act_rl));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 40);
        appointment(day, 9, "only", "", 52.50, 13.40);
        Intent i = new Intent(ctx, MapMainOSMAct.class);
        i.putExtra("y", day.get(Calendar.YEAR)); i.putExtra("m", day.get(Calendar.MONTH)); i.putExtra("d", day.get(Calendar.DAY_OF_MONTH));
        MapMainOSMAct m = Robolectric.buildActivity(MapMainOSMAct.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("main tracking " + m.trackingLocation);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        dump((MapView) m.findViewById(R.id.map));
        draw(m.findViewById(R.id.act_rl));

        Intent li = new Intent(ctx, MapItemLocationAct.class);
        li.putExtra("lat", 52.5); li.putExtra("lng", 13.4);
        MapItemLocationAct loc = Robolectric.buildActivity(MapItemLocationAct.class, li).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        dump((MapView) loc.findViewById(R.id.map));
        System.out.println("dist " + loc.findViewById(R.id.targetDistanceInfo_ll).getVisibility() + " " + ((TextView) loc.findViewById(R.id.targetDistance_tv)).getText() + " " + ((TextView) loc.findViewById(R.id.distanceUnit_tv)).getText());
        draw(loc.getWindow().getDecorView());
    }

    @Test
    public void darkRestart() {
        ctx.getSharedPreferences("athp", 0).edit().putInt("mati", 0).commit();
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putInt(ctx.getString(R.string.appShPref_mapColorModeID), 3).commit();
        MapCustomersOSMAct a = Robolectric.buildActivity(MapCustomersOSMAct.class, new Intent(ctx, MapCustomersOSMAct.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        draw(a.findViewById(R.id.act_rl));
        Intent i = new Intent(ctx, MapMainOSMAct.class);
        MapMainOSMAct m = Robolectric.buildActivity(MapMainOSMAct.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        draw(m.findViewById(R.id.act_rl));
        dump((MapView) m.findViewById(R.id.map));
        MapItemLocationAct loc = Robolectric.buildActivity(MapItemLocationAct.class, new Intent(ctx, MapItemLocationAct.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        draw(loc.getWindow().getDecorView());
        System.out.println("dark ok");
    }

    @Test
    public void editExisting() {
        Intent i = new Intent(ctx, MapItemLocationAct.class);
        i.putExtra("l4", 1); i.putExtra("lat", 52.5); i.putExtra("lng", 13.4); i.putExtra("ee", 123);
        MapItemLocationAct a = Robolectric.buildActivity(MapItemLocationAct.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = a.findViewById(R.id.map);
        System.out.println("editing " + a.editing + " center " + map.getMapCenter());
        tap(map, 50, 50);
        System.out.println("after tap w/o edit " + a.targetLatitude);
        a.findViewById(R.id.edit_location_ll).performClick();
        tap(map, 50, 50);
        System.out.println("after tap with edit " + a.targetLatitude);
        a.findViewById(R.id.delete_btn).performClick();
        android.app.Dialog dl = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("del dialog " + dl);
        dl.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.SharedPreferences p = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        System.out.println("cu stored " + p.getFloat(ctx.getString(R.string.appShPref_retValCuGpsLat), -9) + " finishing " + a.isFinishing());
    }
}

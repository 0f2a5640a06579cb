/*
 * Shows customers that have stored coordinates on an offline osmdroid map, along with an arrow at
 * the device's GPS position and a second arrow pointing from there toward the nearest customer.
 * onCreate sets up tile caching, zoom limits, color filter overlays and the on-screen buttons, and
 * then setupMapOverlays restores the tracking state and the start position. onStart centers the
 * map, and refreshMap rebuilds every overlay through MapLoadTask. The location listener writes
 * each fix into the latitude and longitude fields, and writes the nearest customer's id and
 * coordinates into shared preferences; updateLocationMarkers reads both back to draw the arrows.
 * showCustomerPopup records a customer id that onCustomerActionClick then acts on, and brightness,
 * theme mode, marker scale and screenshot sharing are reached through menuCallback.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.CreateUserActivity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.StoragePaths;
import gmin.app.reservations.hr2g.free.srch2.SearchRsv_v2;

import share.ShareImageSender;

import app.backup.ContactActions;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.FooterAnimator;
import app.backup.PermissionHelper;
import app.backup.PersonRecord;
import app.backup.PhoneActions;
import app.backup.ThemeUtils;

import config.ConfigHolder;
import ui.DialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import mapping.BearingMarker;
import mapping.BrightnessDialogHelper;
import mapping.ColorFilterOverlay;
import mapping.DefaultTileSourceConfig;
import mapping.ItemMenuDialog;
import mapping.TileSourceConfig;

public class MapCustomersOSMAct extends Activity {
    Activity activity = this;
    Handler handler = new Handler();
    /**
     * Created in onCreate and closed in onDestroy. It is handed to CustomerDb and
     * ReservationMapHelper for every customer lookup, so it must stay open for as long as the map
     * can refresh.
     */
    DatabaseHelper dbHelper;
    private MapView mapView;
    private static final GeoPoint FALLBACK_POINT_A = new GeoPoint(53.12799835205078, 18.013999938964844);
    private static final GeoPoint FALLBACK_POINT_B = new GeoPoint(52.517398834228516, 13.405400276184082);

    private DefaultResourceProxyImpl resourceProxy;
    private final boolean enabled = false;
    TileSourceConfig mapConfig=null;
        /**
         * Only used to seed the initial zoom from defaultZoom in onCreate. Later zoom changes go
         * straight to the map controller and are not copied back into this field.
         */
        int zoomLevel = 13;
        int distanceUnit;

        /**
         * Latest position received by locationListener. The value -1 in both fields means no fix
         * yet, which keeps updateLocationMarkers from drawing the position arrow and keeps
         * onResume from replaying a position.
         */
        double latitude=-1;
        double longitude=-1;
        /**
         * Start position taken from the Intent's "lat"/"lng" extras or from the stored last known
         * location, and filled in by setupMapOverlays. The value -1 in both fields means none was
         * found. onStart centers on it only when no saved map center exists.
         */
        double targetLatitude =-1;
        double targetLongitude =-1;
        /**
         * Seeded from the "gpe" extra in onCreate, then overwritten by the stored tracking setting
         * in setupMapOverlays when that setting exists, and switched by setTrackingEnabled. While
         * it is false, locationListener ignores every update.
         */
        boolean trackingEnabled = false;
        /**
         * Copied from fixes that carry a bearing and passed to updateLocationMarkers by
         * MapLoadTask. The arrows themselves take their angles from currentLocation and from the
         * stored closest item.
         */
        float bearing =0f;
        /**
         * Copy of the latest fix. It is created on the first update and reused through set() after
         * that. It serves as the reference point for the nearest-customer search and as the
         * bearing source for the position arrow.
         */
        Location currentLocation = null;
        /**
         * Cycled 1, 2, 3 by the map_x2 menu item. It chooses which dimension resource sizes the
         * arrows and is also applied as the MapView's scaleX and scaleY. Any value other than 1 or
         * 2 selects the large size.
         */
        float markerScale =1f;
        /**
         * Wall-clock time in milliseconds before which updateLocationMarkers does not animate the
         * map to the GPS position. A scroll sets it 10 000 ms ahead, so a fix arriving 3 s after
         * the user drags the map leaves the view where the user put it.
         */
        long autoCenterSuppressedUntil = 0;

    /**
     * setupMapOverlays and addColorOverlay add their overlays only when this is 1, and
     * updateLocationMarkers draws the position arrow only in that case.
     */
    private int colorMode = 1;

    private Drawable gpsIcon = null;

    /**
     * Holds the arrow markers. updateLocationMarkers removes the previous instance from the map
     * before attaching a new one, so the map carries one copy at a time.
     */
    private ItemizedIconOverlay<OverlayItem> itemOverlay;

    private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

    /**
     * Handed to ReservationMapHelper.plotItemsOnMap on every reload together with the current
     * markerScale.
     */
    HashMap<Integer, Long> markerIds = new HashMap<>();

    /**
     * Assigned in onCreate before setupMapOverlays runs. setTrackingEnabled returns at once while
     * this is still null.
     */
    LocationManager locationManager = null;

    int defaultZoom = 11;

    View decorView;

    /**
     * When the user requests writing brightness settings - it redirects to the dedicated activity
     * to check if this permission has been set.
     * @param context
     * @returns true if redirection is necessary.
     */
    private boolean requestWriteSettingsIfNeeded(Context context) {
        // Returns true and opens the system screen for this package's write-settings permission
        // when canWrite is false. Callers then stop, so the brightness change is not attempted
        // until the user grants the permission and taps again. The context argument is not read;
        // the check uses the application context.
        boolean res = false;
        if (!android.provider.Settings.System.canWrite(getApplicationContext())) {
            res = true;
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
        return res;
    }

    /**
     * Hide status and navigation bar - the two below bars.
     */
    private void updateSystemUiVisibility() {
        // Theme mode 1 adds the light status bar flag. Both branches hide the navigation bar in
        // immersive mode and lay the content out behind the system bars. This is reapplied on
        // focus gain, map taps and menu actions, which can bring the bars back.
        if (1 == ThemeUtils.getThemeMode(activity)) {
            // light status bar variant
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        decorView.invalidate();
    }

    /**
     * Adds the touch handling map layer, restores the tracking state and centers the map
     * on the requested or the last known location.
     */
    private void setupMapOverlays() {
        // Adds a gesture-only layer that draws nothing. MapLoadTask clears all overlays and adds
        // its own identical layer, so this instance lasts only until the first refresh.
        if (colorMode == 1) {
            Overlay overlay = new Overlay(resourceProxy) {
                @Override
                protected void draw(Canvas canvas, MapView mapView, boolean b) {
                }

                @Override
                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2, MapView mapView) {
                    // Returning false lets the map go on handling the scroll as a pan, while the
                    // timestamp pauses auto-centering.
                    super.onScroll(motionEvent, motionEvent2, v, v2, mapView);
                    autoCenterSuppressedUntil = System.currentTimeMillis()+10*1000; // suspend auto-centering of the map for a while after
                    // manual navigation
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
                    // hide the brightness dialog when the map is tapped
                    super.onSingleTapConfirmed(event, mapView);
                    updateSystemUiVisibility();
                    activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

                    // Returning false passes the tap on to the other overlays, such as the
                    // customer markers.
                    return false;
                }
            };
            mapView.getOverlays().add(overlay);
        }

        ((LinearLayout) findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);

        // initiate what tracks current GPS location
        if (DatabaseInitializer.getConfig(activity, activity.getString(R.string.appCfg_trackMyLocation)) != null) {
            // Any stored value other than "1" turns tracking off. When no value is stored, the
            // "gpe" extra read in onCreate stays in effect.
            if (DatabaseInitializer.getConfig(activity, activity.getString(R.string.appCfg_trackMyLocation)).equals("1")) { // value stored by setTrackingEnabled
                trackingEnabled = true;
            } else {
                trackingEnabled = false;
            }
        }

        // setTrackingEnabled registers or removes location updates and stores the setting again.
        // When enabling, it returns early without registering if a permission request is still
        // pending.
        if(trackingEnabled) {
            setTrackingEnabled(true);
        } else {
            setTrackingEnabled(false);
        }

            /*
            position passed by the calling activity
             */
        targetLatitude = -1;
        targetLongitude = -1;

        // Both extras must be present. A pair given by the caller takes precedence over the stored
        // last known location.
        if (activity.getIntent() != null) {
            if (activity.getIntent().hasExtra("lat")) {
                if (activity.getIntent().hasExtra("lng")) {
                    targetLatitude = activity.getIntent().getDoubleExtra("lat", -1);
                    targetLongitude = activity.getIntent().getDoubleExtra("lng", -1);
                }
            }
        }
        // Falls back to the last fix stored by locationListener as "lat,lng" text. For example,
        // "52.5,13.4" splits into exactly two parts and gives 52.5 and 13.4. Any other shape
        // leaves -1, and a part that fails to parse resets both values to -1.
        if(targetLatitude == -1 && targetLongitude == -1) {
            String lastKnownLoc = DatabaseInitializer.getConfig(activity, activity.getString(R.string.appCfg_lastKnownLocation));
            if(lastKnownLoc != null && lastKnownLoc.contains(",")) {
                if(2 == lastKnownLoc.split(",").length) {
                    try {
                        targetLatitude = Double.parseDouble(lastKnownLoc.split(",")[0]);
                        targetLongitude = Double.parseDouble(lastKnownLoc.split(",")[1]);
                    } catch (Exception e) {
                        targetLatitude = -1;
                        targetLongitude = -1;
                    }
                }
            }
        }

        // The Location passed here only needs to be non-null. updateLocationMarkers draws its
        // arrows from the GPS fields, not from these coordinates, so without a fix this call draws
        // no position arrow.
        if(targetLatitude != -1 || targetLongitude != -1) {
            Location loc = new Location("gps");
            loc.setLatitude(targetLatitude);
            loc.setLongitude(targetLongitude);

            updateLocationMarkers(loc, 0);
        }

    }
    /**
     * Refresh the current location marker and the marker pointing to the closest customer.
     */
    private void updateLocationMarkers(Location loc, float bearing) {
        // point stays null unless a fix is used, and the target arrow reuses it as its position.
        // loc acts only as a switch: a null loc, as passed by setTrackingEnabled, skips both
        // arrows and builds no new overlay. The previous itemOverlay, whose items were just
        // removed, is then attached again at the end.
        GeoPoint point = null;
        Location closest = new Location("gps");
            if(itemOverlay != null) {
                itemOverlay.removeAllItems();
            }
            if(itemOverlay != null) mapView.getOverlays().remove(itemOverlay);


        // The position arrow needs a non-null loc, tracking switched on and a stored fix. The map
        // recenters on the fix only once the pause after a manual scroll has passed.
        if(loc != null && true == trackingEnabled && (latitude != -1 || longitude != -1)) {
            point = new GeoPoint(latitude, longitude);

            if(System.currentTimeMillis() > autoCenterSuppressedUntil) {
                mapView.getController().animateTo(point);
            }

            OverlayItem myMarker = new OverlayItem("a", "n", point);
            if(colorMode == 1 && currentLocation != null) { // replace regular marker with an arrow rotated by the bearing, working like a compass
                myMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                BearingMarker bm = new BearingMarker(activity, currentLocation.getBearing());
                int w =0;
                int h = 0;
                // Size follows markerScale: 1 selects currLocMarker_size, 2 selects the _m
                // variant, and 3 or any other value selects the _l variant. Width and height read
                // the same dimension, so the arrow stays square.
                if(markerScale ==1f) {
                    w = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
                    h = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
                } else if(markerScale ==2f) {
                    w = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                    h = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                } else {
                    w = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                    h = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                }

                // The arrow bitmap is scaled to the chosen size and set on a BearingMarker created
                // with the fix's bearing. That marker's drawable becomes the item's icon, with the
                // hotspot at its center so the arrow sits on the position.
                bm.setImageBitmap(Bitmap.createScaledBitmap(ThemeUtils.getBitmap(activity, R.drawable.map_ic_nav_arrow_r), w, h, true));
                myMarker.setMarker(bm.getDrawable());
                myMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                overlayItems.add(myMarker);
            }
        }

            // read the stored closest item position and point the target arrow to it
            SharedPreferences shPref = getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            // These preference values are written by locationListener. The value -1 for the id and
            // coordinates means no nearest customer has been found since onDestroy last reset
            // them.
            long closestDbId = shPref.getLong(getString(R.string.appShPref_map_closestItem_dbId), -1);
            closest.setLatitude((double)shPref.getFloat(getString(R.string.appShPref_map_closestItem_lat), -1f));
            closest.setLongitude((double)shPref.getFloat(getString(R.string.appShPref_map_closestItem_lng), -1f));

            if(loc != null) {
                // The target arrow requires tracking, a fix and a stored nearest customer. Its
                // angle is Location.bearingTo from the current fix to that customer, in degrees
                // east of true north; a customer due east of the fix gives about 90.
                if(true == trackingEnabled && null != currentLocation && (closest.getLatitude() != -1f || closest.getLongitude() != -1f)) {
                    Location currentLocationNew = new Location ("gps");
                    currentLocationNew.setLatitude(latitude);
                    currentLocationNew.setLongitude(longitude);
                    OverlayItem romMarker = new OverlayItem("t", "n", point);
                    if (colorMode == 1)
                        romMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    BearingMarker bm = new BearingMarker(activity, currentLocationNew.bearingTo(closest));
                    int w = 0;
                    int h = 0;
                    if (markerScale == 1f) {
                        w = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
                        h = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
                    } else if (markerScale == 2f) {
                        w = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                        h = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                    } else {
                        w = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                        h = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                    }

                    bm.setImageBitmap(Bitmap.createScaledBitmap(ThemeUtils.getBitmap(activity, R.drawable.map_ic_nav_arrow_target), w, h, true));
                    romMarker.setMarker(bm.getDrawable());
                    // Inserted at index 0, so the position arrow added earlier ends up after it in
                    // the list.
                    overlayItems.add(0, romMarker);
                }
            }

        // A new overlay over overlayItems is built only when a location was given. Its listener
        // returns true for taps and long presses, so gestures on the arrows are consumed there.
        if(loc != null) {
            this.itemOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems,
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemLongPress(int i, OverlayItem item) {
                            return true;
                        }

                        @Override
                        public boolean onItemSingleTapUp(int index, OverlayItem item) {
                            return true; // We 'handled' this event.
                        }
                    }, resourceProxy);
        }

        if(itemOverlay != null) mapView.getOverlays().add(this.itemOverlay);

        // The redraw is posted to the handler, which was created on the main thread with the
        // activity, so it runs after the current call returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate(); // call here shall suffice

            }
        });
    }

    /*
     * Displays if Brightness settings are Automatic, or latest value of the brightness setting.
     */
    private void updateBrightnessLabel() {
        // Mode 1 is automatic brightness and shows "Auto" with a check mark. Otherwise the 0–255
        // system value is shown as an integer percentage; for example, 128*100/255 = 50 is
        // displayed as "50%".
        if(1 == (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0))) {
            ((TextView)findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        } else {
            int originalBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
            ((TextView)findViewById(R.id.br_auto_lbl)).setText((originalBrightness*100/255) +"%");
            ((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }


    private void addColorOverlay() {
        // Adds a ColorFilterOverlay that uses the stored color mode id (default 1) and the current
        // zoom level, then redraws. It does nothing unless colorMode is 1.
        if(colorMode != 1) return;

        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        ((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(0x0a000000);

        ColorFilterOverlay osmColor = new ColorFilterOverlay(mapView.getTileProvider(),activity);
        osmColor.setColorMode(1, shPref.getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
        mapView.getOverlays().add(osmColor);
        mapView.invalidate();
    }

    /**
     * Full-screen mode forces color mode 5 on every ColorFilterOverlay on the map, and leaving
     * full-screen mode restores the stored mode id. The current zoom level is passed each time, as
     * onZoom does.
     */
    private void updateColorOverlays(boolean isDarkModeFullScreen) {
        List <Overlay> overlays = mapView.getOverlays();
        for( Overlay el : overlays) {
            if(el instanceof ColorFilterOverlay) {
                int mode;
                if(isDarkModeFullScreen) {
                    mode = 5;
                } else {
                    SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    mode = shPref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
                }
                ((ColorFilterOverlay) el).setColorMode(1, mode  ,mapView.getZoomLevel());
            }
        }
    }

    /**
     * Enables or disables tracking of the current GPS location.
     */
    private void setTrackingEnabled(boolean enable) {
        // Does nothing, not even a marker refresh, while locationManager is null. When
        // PermissionHelper reports that it has started a request, enabling stops here, and
        // onRequestPermissionsResult calls this method again once the user answers.
        if(locationManager == null) return;
        if(true == enable) {
            if (true == PermissionHelper.requestPermissions(this, this.handler, 2)) {
                return;
            }
            LocationManager service = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            try {
                boolean enabled = service
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                // The location settings screen opens 800 ms later on a new Handler. Registration
                // below still goes ahead while the provider is off.
                if (!enabled) { // if GPS found to be disabled - open location settings screen
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent gpsOptionsIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(gpsOptionsIntent);
                        }
                    }, 800);
                }
            } catch (Exception e) {
            }

            try {
                // Asks for GPS updates with a minimum interval of 4 ms and a minimum distance of 5
                // m, delivered to locationListener. On a SecurityException the stored setting, the
                // flag and the button icon all stay unchanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5f, locationListener);
                DatabaseInitializer.setConfig(activity, activity.getString(R.string.appCfg_trackMyLocation), "1");
                trackingEnabled = true;
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(ThemeUtils.getAttrResId(activity, R.attr.ic_map_gps_btn_on));
            } catch (java.lang.SecurityException ex) {
            }



        } else {
            // Disabling removes the listener and stores "0", so setupMapOverlays restores the off
            // state the next time the activity is created.
            locationManager.removeUpdates(locationListener);
            DatabaseInitializer.setConfig(activity, activity.getString(R.string.appCfg_trackMyLocation), "0");
            trackingEnabled = false;
            ((ImageView)findViewById(R.id.my_location_iv)).setImageResource(ThemeUtils.getAttrResId(activity, R.attr.ic_map_gps_btn_off));
        }
        // Both branches end with a null location, which removes the arrow items until the next
        // location-driven refresh calls updateLocationMarkers with currentLocation.
        updateLocationMarkers(null, 0);
    }


    /**
     * Hides or shows the map controls, e.g. before taking a screenshot of the map.
     * @param enable - refers to full screen mode
     */
    private void setFullscreenMode(boolean enable) {
        // Hides the back button, zoom buttons, location button and menu button, and swaps the
        // background, so the shared screenshot shows the map without controls. onResume calls this
        // with false, which brings the controls back after returning from the share screen.
        if(true == enable) {
            findViewById(R.id.back_btn).setVisibility(View.GONE);
            findViewById(R.id.act_rl).setBackgroundResource(R.drawable.bg_act_th_lightblue);
            findViewById(R.id.zoom_btns_ll).setVisibility(View.GONE);
            findViewById(R.id.my_location_ll).setVisibility(View.GONE);
            findViewById(R.id.menu_btn_ll).setVisibility(View.GONE);

            updateColorOverlays(true);
        } else {
            findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.act_rl).setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.actBackground));
            findViewById(R.id.zoom_btns_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.my_location_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_btn_ll).setVisibility(View.VISIBLE);

            updateColorOverlays(false);
        }
    }

    /**
     * Performs the action of the clicked button.
     */
    public boolean onCustomerActionClick(View clickedV) {
        // customerDbId is the customer most recently passed to showCustomerPopup. The clicked
        // view's id selects the action, and every path returns true, including ids not listed
        // here.
        long cDbId = customerDbId;
        switch (clickedV.getId()) {
            case R.id.call_btn:
            case R.id.email_btn:
            case R.id.sms_btn:
                // Call, email and SMS share one message: the stored template has its first-name,
                // surname and signature patterns replaced with CustomerDb text for modes 0 and 1
                // and with the configured signature. Nothing happens if the customer record cannot
                // be loaded.
                ContentValues person = CustomerDb.getCustomer(cDbId, activity, dbHelper);
                if(null == person) return true;
                String phoneNumber = person.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
                String telNmbrSmsSubject = " ... ?";
                String telNmbrSmsContent = "";


                String telNmbrSmsContentTmpl = DatabaseInitializer.getConfig(activity, activity.getString(R.string.appCfg_msgSimpleTemplate));
                telNmbrSmsContent = telNmbrSmsContentTmpl;
                String personTxt = CustomerDb.getCustomerText(activity, dbHelper, cDbId, 0);
                telNmbrSmsContent = telNmbrSmsContent.replace(activity.getString(R.string.smsPattern_fname), personTxt);

                personTxt = CustomerDb.getCustomerText(activity, dbHelper, cDbId, 1); // surname
                telNmbrSmsContent = telNmbrSmsContent.replace(activity.getString(R.string.smsPattern_name), personTxt);
                telNmbrSmsContent = telNmbrSmsContent.replace(activity.getString(R.string.smsPattern_signature), DatabaseInitializer.getConfig(activity, activity.getString(R.string.app_cfg_param_sms_sign)));

                Intent mailIntent = null;
                if(clickedV.getId() == R.id.email_btn) {
                    String emailTxt = person.getAsString(activity.getString(R.string.tc_user_email)).trim();
                    // An address shorter than four characters counts as missing, and the button
                    // does nothing. The same four-character minimum applies to the phone number
                    // for SMS and calls.
                    if(emailTxt.length() < 4) return true;
                    mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTxt});
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, telNmbrSmsSubject);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, telNmbrSmsContent);
                    mailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.text_email)));
                    return true;
                } else if(clickedV.getId() == R.id.sms_btn) {
                    if(phoneNumber.length() < 4) return true;
                    PhoneActions.sendSms(this, phoneNumber, telNmbrSmsContent, false);
                    return true;
                }

                // Only call_btn reaches this point, because the email and SMS branches above have
                // already returned.
                if(phoneNumber.length() < 4) return true;
                PhoneActions.dialNumber(this, phoneNumber);
                return true;
            case R.id.edit_btn:
                Intent editCustomerIntntA = new Intent(getApplicationContext(), CreateUserActivity.class);
                editCustomerIntntA.putExtra("user_db_id", cDbId);
                // The request code comes from the ADD_USER_ACTIVITY_ID resource. onActivityResult
                // reloads the map for any result code, so edited names or coordinates appear after
                // editing.
                startActivityForResult(editCustomerIntntA, (getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID)));
                return true;
            case R.id.search_btn:
                Intent intent = new Intent(getApplicationContext(), SearchRsv_v2.class);
                intent.putExtra("cid", cDbId);
                startActivity(intent);
                return true;
            case R.id.whatsapp_ll:
            case R.id.whatsapp_btn:
                person = CustomerDb.getCustomer(cDbId, activity, dbHelper);
                if(null == person) return true;
                String phone = person.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
                String userName = "" + person.getAsString(getString(R.string.tc_user_surname));
                // The contact dialog receives "surname name" when the surname text is non-empty,
                // and the bare surname text otherwise.
                if(!userName.isEmpty()) userName = userName + " " + person.getAsString(getString(R.string.tc_user_name));
                ContactActions.showContactDialog(activity, phone, userName);
                return true;
        }

        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called after CreateUserActivity or MapItemLocationAct returns. It hides the progress
        // indicator that was shown before MapItemLocationAct started and reloads all markers with
        // progress enabled.
        super.onActivityResult(requestCode, resultCode, data);
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        refreshMap(true);
    }

    /*
    Stores the current location and finds the customer closest to it.
     */
    final LocationListener locationListener = new LocationListener() {
        // Each accepted fix updates the position fields and stores the position as "lat,lng" text
        // for setupMapOverlays. It then scans all located customers for the nearest one, saves
        // that customer to preferences and posts a full map refresh.
        public void onLocationChanged(final Location l) {
            if (false == trackingEnabled) return;

            latitude = l.getLatitude();
            longitude = l.getLongitude();
            if (currentLocation == null)
                currentLocation = new Location("gps");
            currentLocation.set(l);

            // save last known GPS location in settings
            DatabaseInitializer.setConfig(activity, activity.getString(R.string.appCfg_lastKnownLocation), latitude + "," + longitude);

            // The linear scan starts from Float.MAX_VALUE and keeps only strictly smaller
            // distances, so among equal distances the earlier record wins. For example, customers
            // at 800 m, 300 m and 300 m keep the second one. With no located customers, outCid
            // stays -1 and the coordinates are forced to -1 below.
            float distance = Float.MAX_VALUE;
            Location tmpUserLoc = new Location("gps");

            long outCid = -1;
            float outClat = -1;
            float outClng = -1;
            for(PersonRecord userData : CustomerDb.loadCustomerRecordsWithLocation(activity, dbHelper)) {

                tmpUserLoc.setLatitude((double)userData.getValues().getAsFloat(getString(R.string.tc_user_loc_lat)));
                tmpUserLoc.setLongitude((double)userData.getValues().getAsFloat(getString(R.string.tc_user_loc_lng)));

                if(currentLocation.distanceTo(tmpUserLoc) < distance) {
                    distance = currentLocation.distanceTo(tmpUserLoc);
                    outCid = userData.getPersonId();
                    outClat = userData.getValues().getAsFloat(getString(R.string.tc_user_loc_lat));
                    outClng = userData.getValues().getAsFloat(getString(R.string.tc_user_loc_lng));
                }
            }
            if(outCid == -1) {
                outClat = -1;
                outClng = -1;
            }
            // zapisz ID obiektu i polozenie geograficzne
            SharedPreferences shPref = getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shPref.edit();
            // commit writes synchronously, so updateLocationMarkers, run by the refresh posted
            // below, reads the new values.
            editor.putLong(getString(R.string.appShPref_map_closestItem_dbId), outCid);
            editor.putFloat(getString(R.string.appShPref_map_closestItem_lat), outClat);
            editor.putFloat(getString(R.string.appShPref_map_closestItem_lng), outClng);
            editor.commit();


            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Fixes at (-1, -1), the unset marker, or at (0, 0) trigger no refresh. The
                    // position and nearest customer stored above have already been saved by then.
                    if (l == null) return;
                    if (l.getLatitude() == -1 && l.getLongitude() == -1) return;
                    if (l.getLatitude() == 0 && l.getLongitude() == 0) return;

                    if (l.hasBearing()) {
                        bearing = l.getBearing();
                    }

                    // refreshMap(false) rebuilds every overlay without a progress display, so each
                    // accepted fix redraws all customer markers as well as the arrows.
                    refreshMap(false);
                }
            });
        }

        public void onProviderDisabled(String s) {
        }

        public void onProviderEnabled(String s) {
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
    };


    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyMapTheme(this); // set right theme to the Activity before rendering its view!

        setContentView(R.layout.mapv2_osm_cu_act);

        decorView  = getWindow().getDecorView();

        // Runs once per registration because it removes itself first. It moves the menu and
        // location buttons down by the top of the visible frame and pads the zoom buttons.
        // onConfigurationChanged registers it again so the margins follow a rotation.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                // modify margins
                int [] elements = { R.id.menu_btn_ll,
                        R.id.my_location_ll
                };

                for(int i =0; i <elements.length; i++) {
                    int elID = elements[i];

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(elID).getLayoutParams();
                    params.topMargin = r.top;
                    findViewById(elID).setLayoutParams(params);
                }


                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;

                int valueInPixels = 0;
                if(((r.bottom - screenHeight) - r.top) <= 0) {
                    valueInPixels= (int) getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
                }

                // Applies the dialog_layout_padding dimension to the left, right and bottom of the
                // zoom buttons, with no top padding, and resets their bottom margin to 0.
                valueInPixels = (int) getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)findViewById(R.id.zoom_btns_ll).getLayoutParams();
                params.bottomMargin = 0;
                findViewById(R.id.zoom_btns_ll).setPadding(valueInPixels,0,valueInPixels,valueInPixels);
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


        // The "ee" extra hides the back button. Otherwise the back button finishes the activity
        // with RESULT_CANCELED.
        if(true == getIntent().hasExtra("ee")) {
            findViewById(R.id.back_btn).setVisibility(View.GONE);
        } else {
            // when back button is pressed return from Activity setting non OK code
            findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

            /*
             * previous value of isLocation tracking enabled
             */
            trackingEnabled = getIntent().getBooleanExtra("gpe", false);


        dbHelper = new DatabaseHelper(activity);

            /*
            setup tile source configuration
             */
        mapConfig = new DefaultTileSourceConfig();
        try {
            // A missing or non-numeric distance unit setting is swallowed and leaves distanceUnit
            // at 0.
            distanceUnit = Integer.parseInt(DatabaseInitializer.getConfig(activity, getString(R.string.appCfg_distanceUnit)));
        } catch (Exception e) {
        }

        try {
            // user agent used for tile downloads
            OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.hr2g.free");
        } catch (Exception ex) {
        }

        // Unless default storage is configured, the tile cache lives in the app data directory's
        // "tiles" folder and offline maps are read from the app data directory itself. Each step
        // swallows its own exception, so a failing directory does not stop the rest of the map
        // setup.
        if(false == (new ConfigHolder().useDefaultStorage(getApplicationContext()))) {
            // use app specific folders for the files cached by the OSM module
            File cachePathDir = new File(StoragePaths.getAppDataDir(activity));
            try {
                cachePathDir.mkdir();
            } catch (Exception e) {

            }

            File tilesPathDir = new File(cachePathDir.getPath() + "/tiles");
            try {
                tilesPathDir.mkdirs();
            } catch (Exception e) {

            }
            try {
                OpenStreetMapTileProviderConstants.setCachePath(cachePathDir.getPath() + "/tiles");
            } catch (Exception e) {

            }
            try {
                OpenStreetMapTileProviderConstants.setOfflineMapsPath(cachePathDir.getPath());
            } catch (Exception ex) {

            }
        }

        mapView = findViewById(R.id.map);
        mapView.setTileSource(mapConfig.getTileSource());
        mapView.setUseDataConnection(false); // fetches no tiles: the map draws from the tile cache and offline folders


        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        // Starts at zoom 11. The limit of 19 set next is replaced by the tile configuration's own
        // maximum further down.
        zoomLevel = defaultZoom;
        mapView.getController().setZoom(zoomLevel);
        mapView.setMaxZoomLevel(19);

        // Each zoom reapplies the stored color mode to every ColorFilterOverlay with the new zoom
        // level, because setColorMode takes the zoom as its third argument.
        mapView.setMapListener(new MapAdapter() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                List<Overlay> overlays = mapView.getOverlays();

                for( Overlay el : overlays) {
                    if(el instanceof ColorFilterOverlay) {
                        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        ((ColorFilterOverlay) el).setColorMode(1, shPref.getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
                    }
                }
                return super.onZoom(event);
            }
        });

        // A color filter is added here, and addColorOverlay at the end of onCreate adds one more
        // when colorMode is 1.
        ColorFilterOverlay osmColor = new ColorFilterOverlay(mapView.getTileProvider(),getApplicationContext());
        SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        osmColor.setColorMode(1, shPref.getInt(getString(R.string.appShPref_mapColorModeID), 1),mapView.getZoomLevel());
        mapView.getOverlays().add(osmColor);

        resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());

        gpsIcon = getResources().getDrawable(R.drawable.ic_gps_on);

        // These limits also bound the zoom buttons below, so zoom stays within the tile source's
        // range.
        mapView.setMinZoomLevel(mapConfig.getMinZoomLevel());
        mapView.setMaxZoomLevel(mapConfig.getMaxZoomLevel());



        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        ((LinearLayout) findViewById(R.id.my_location_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the location button switches tracking the other way. setTrackingEnabled
                // updates the button icon and the stored setting.
                if(true == trackingEnabled) {
                    setTrackingEnabled(false);
                } else {
                    setTrackingEnabled(true);
                }

            }
        });

        ((ImageView) findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null == mapConfig) return;
                if(null == mapView) return;
                // Zooms out only while above the configured minimum, so repeated taps stop at the
                // limit. A redraw is still posted when the zoom does not change.
                if(mapView.getZoomLevel() > mapConfig.getMinZoomLevel()) {
                    mapView.getController().setZoom(mapView.getZoomLevel() - 1);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.invalidate(); // call here shall suffice

                    }
                });

            }
        });

        ((ImageView) findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null == mapConfig) return;
                if(null == mapView) return;
                // Zooms in only while below the configured maximum. As with zoom out, the redraw
                // is posted either way.
                if(mapView.getZoomLevel() < mapConfig.getMaxZoomLevel()) {
                    mapView.getController().setZoom(mapView.getZoomLevel() + 1);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.invalidate(); // call here shall suffice

                    }
                });
            }
        });

        findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(true == requestWriteSettingsIfNeeded(getApplicationContext())) {
                    return;
                }
                // Switches the system brightness mode between manual (0) and automatic (1).
                // Automatic is then shown as "Auto" by updateBrightnessLabel.
                if( Settings.System.getInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == 0) {
                    android.provider.Settings.System.putInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
                }else {
                    android.provider.Settings.System.putInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
                }

                updateBrightnessLabel();
            }
        });

        findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(true == requestWriteSettingsIfNeeded(getApplicationContext())) {
                    return;
                }
                int originalBrightness = Settings.System.getInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 1);
                // The step grows with brightness: 60 becomes 65, 100 becomes 115 and 160 becomes
                // 185. 220+25 = 245 exceeds 240 and is raised to 255. Values of 70 or below rise
                // by 5 with no upper check.
                if(originalBrightness > 70) {
                    if(originalBrightness > 150) {
                        originalBrightness += 25;
                    } else {
                        originalBrightness +=15;
                    }
                    if(originalBrightness > 240) { // values above 240 jump to the maximum
                        originalBrightness = 255;
                    }
                } else {
                    originalBrightness += 5;
                }
                android.provider.Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, originalBrightness);

                // Writing a level also switches to manual mode, so a press made while automatic
                // mode is on takes effect.
                android.provider.Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 0);

                updateBrightnessLabel();
            }
        });

        findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(true == requestWriteSettingsIfNeeded(getApplicationContext())) {
                    return;
                }
                int originalBrightness = Settings.System.getInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 1);
                // The decrease mirrors the increase: 160 becomes 135, 100 becomes 85 and 40
                // becomes 35. Only the branch at 70 or below has a floor, so 5 becomes 2.
                if(originalBrightness > 70) {
                    if (originalBrightness > 150) {
                        originalBrightness -= 25;
                    } else {
                        originalBrightness -= 15;
                    }
                } else {
                    originalBrightness -= 5;
                    if(originalBrightness < 2) {
                        originalBrightness = 2;
                    }
                }
                android.provider.Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, originalBrightness);

                android.provider.Settings.System.putInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 0);

                updateBrightnessLabel();
            }
        });

        findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() { // btn that displays user menu
            @Override
            public void onClick(View view) {
                // Hides the brightness panel and any visible footer before showing the menu, so
                // they do not overlap the dialog.
                activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                FooterAnimator sla = new FooterAnimator();
                sla.hideFooterIfVisible(activity);
                new ItemMenuDialog().show(activity, menuCallback);
            }
        });


        // The color overlay goes on first, and then setupMapOverlays adds the gesture layer,
        // restores tracking and places the initial markers.
        addColorOverlay();

        setupMapOverlays();

    }

    /**
     * Handles the item chosen in the map menu.
     */
    Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            updateSystemUiVisibility();
            int menuId = message.arg1;
            switch (menuId) {
                // Preset zooms are 18, 15 and 13. The MapView is looked up again by id through a
                // local variable that shadows the field inside this switch.
                case R.id.zoom_h_btn:
                    MapView mapView = (MapView) findViewById(R.id.map);
                    if(null == mapView) break;
                    mapView.getController().setZoom(18);
                    break;
                case R.id.zoom_m_btn:
                    mapView = (MapView) findViewById(R.id.map);
                    if(null == mapView) break;
                    mapView.getController().setZoom(15);
                    break;
                case R.id.zoom_l_btn:
                    mapView = (MapView) findViewById(R.id.map);
                    if(null == mapView) break;
                    mapView.getController().setZoom(13);
                    break;
                case R.id.day_night_mode_btn:
                    updateSystemUiVisibility();

                    // The theme dialog opens 200 ms after the menu action, following the immersive
                    // flags reapplied just above.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BrightnessDialogHelper.show(activity, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // The buttons d1, d2, n1 and n2 select theme modes 1 to 4.
                                    // set_bright shows the brightness panel only when write
                                    // permission is already granted, and returns true without
                                    // changing the theme.
                                    int newLafMode = -1;
                                    switch (msg.arg1) {
                                        case R.id.d1_btn:
                                            newLafMode = 1;
                                            break;
                                        case R.id.d2_btn:
                                            newLafMode = 2;
                                            break;
                                        case R.id.n1_btn:
                                            newLafMode = 3;
                                            break;
                                        case R.id.n2_btn:
                                            newLafMode = 4;
                                            break;
                                        case R.id.set_bright_btn:
                                            // update brightness control layout
                                            if (false == requestWriteSettingsIfNeeded(getApplicationContext())) {
                                                updateSystemUiVisibility();
                                                updateBrightnessLabel();
                                                findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
                                            }
                                            return true;
                                    }
                                    if (-1 != newLafMode) {
                                        // The restart intent carries the tracking flag as "gpe"
                                        // and the original lat/lng extras, so the new instance
                                        // restores the same state. When applyThemeMode returns
                                        // true, the callback ends here.
                                        Activity ac = activity;// restart this activity in the new mode
                                        Intent myIntent = new Intent(ac, ac.getClass());
                                        myIntent.putExtra("gpe", trackingEnabled);
                                        if(getIntent() != null){
                                            if(getIntent().hasExtra("lat") && getIntent().hasExtra("lng")){
                                                myIntent.putExtra("lat",getIntent().getDoubleExtra("lat",-1.0));
                                                myIntent.putExtra("lng",getIntent().getDoubleExtra("lng",-1.0));

                                            }
                                        }


                                        if (true == ThemeUtils.applyThemeMode(activity, newLafMode, myIntent)) {
                                            return true;
                                        }
                                    }

                                    // When no restart happened, the color overlay and the base
                                    // overlays are added again on the current map.
                                    addColorOverlay();
                                    setupMapOverlays();

                                    return false;
                                }
                            });
                        }
                    }, 200);
                    break;
                case R.id.share_loc_btn:
                    // Hides the controls and forces color mode 5, then draws act_rl at its current
                    // size into an ARGB_8888 bitmap. The bitmap goes to ShareImageSender in mode 1
                    // with the map file prefix. The controls stay hidden until onResume.
                    setFullscreenMode(true);

                    View theFragV = (View) (findViewById(R.id.act_rl));
                    Bitmap bitmap = Bitmap.createBitmap(theFragV.getWidth(), theFragV.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    theFragV.draw(canvas);
                    ShareImageSender shareSender = new ShareImageSender(activity);
                    shareSender.setMode(1);
                    shareSender.send(getString(R.string.text_PersonsMap_filePrefix), bitmap);
                    break;
                case R.id.map_x2_btn: // map scale x2 / x3
                    mapView = (MapView) findViewById(R.id.map);
                    if(null == mapView) break;

                    // Cycles 1, 2, 3 and back to 1. The scale applies to the whole MapView view,
                    // and the arrows are rebuilt at the matching size only when a start position
                    // exists.
                    if(markerScale == 1) {
                        markerScale = 2;
                    } else if(markerScale == 2) {
                        markerScale = 3;
                    } else {
                        markerScale = 1;
                    }
                    mapView.setScaleX(markerScale);
                    mapView.setScaleY(markerScale);
                    if(targetLatitude != -1 && targetLongitude != -1) { // redraw the markers for the new scale
                        Location loc = new Location("gps");
                        loc.setLatitude(targetLatitude);
                        loc.setLongitude(targetLongitude);
                        updateLocationMarkers(loc, 0f);
                    }
                    break;
            }
            return false;
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the immersive flags whenever the window regains focus, for example after a
        // dialog or popup closes.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            updateSystemUiVisibility();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back first closes the brightness panel if it is showing, and otherwise finishes the
        // activity. Other keys get the default handling.
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
                if(findViewById(R.id.brightness_dlg).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                    return true;
                }
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Opens the same ItemMenuDialog as the on-screen menu button. Returning false keeps the
        // system options menu from appearing.
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
        FooterAnimator footerAnimator = new FooterAnimator();
        footerAnimator.hideFooterIfVisible(activity);
        new ItemMenuDialog().show(activity, menuCallback);

        return false;
    }

    /*
     * Rebuilds the map overlays and the customer markers.
     */
    class MapLoadTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Shadows the outer activity field inside the task. When it is null, each task method
         * returns early.
         */
        Activity activity;
        String label = "";
        String hint = "";
        /**
         * Forwarded to plotItemsOnMap, which receives it together with the handler.
         */
        boolean showProgress = false;

        public MapLoadTask(Activity ac, boolean sProgress) {
            super();
            activity = ac;
            showProgress = sProgress;
        }

        @Override
        protected Integer doInBackground(Void... args) {
            if(null == activity) return 1;
            try {
                // All map work is posted to the handler, because MapView overlays must be changed
                // on the UI thread. The try block covers only the posting, not the work itself,
                // which runs later.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The same gesture layer as in setupMapOverlays. It is created again here
                        // because clear() below removes every overlay.
                        Overlay overlay = new Overlay(resourceProxy) {
                                @Override
                                protected void draw(Canvas canvas, MapView mapView, boolean b) {
                                }

                                @Override
                                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2, MapView mapView) {
                                    super.onScroll(motionEvent, motionEvent2, v, v2, mapView);
                                    autoCenterSuppressedUntil = System.currentTimeMillis()+10*1000; // suspend auto-centering of the map for a while after
                                    // manual navigation
                                    return false;
                                }

                                @Override
                                public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
                                    // hide the brightness dialog when the map is tapped
                                    super.onSingleTapConfirmed(event, mapView);
                                    updateSystemUiVisibility();

                                    activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                                    return false;
                                }
                            };
                        // Clearing every overlay also drops the ColorFilterOverlay added in
                        // onCreate and addColorOverlay; plotItemsOnMap adds a new one before the
                        // customer markers.
                        mapView.getOverlays().clear();
                        mapView.getOverlays().add(overlay);

                        ReservationMapHelper.plotItemsOnMap(activity, dbHelper, handler, mapView, resourceProxy, markerIds, markerScale, showProgress);
                        // Runs after plotItemsOnMap so the location markers are added on top of the
                        // customer markers.
                        updateLocationMarkers(currentLocation, bearing);
                        SharedPreferences shPref = getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shPref.edit();
                        // The center after plotting is saved under "lkmca" and "lkmco", the keys
                        // onStart reads to restore the view.
                        editor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));
                        editor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
                        editor.commit();
                    }
                });
            } catch (Exception e) {
            }

            // Returns 1 whether or not the posted work later succeeds.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Hides the progress indicator through the handler.
            if(null == activity) return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    (activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                }
            });


        }

        @Override
        protected void onPreExecute() {
            // Shows the progress indicator through the handler before the reload.
            if(null == activity) return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    (activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Reloads all markers on the map.
     */
    public void refreshMap(boolean showProgress) {
        // Does nothing before onCreate has assigned mapView. It calls doInBackground directly
        // rather than execute, so the work is the single Runnable posted to the handler and this
        // path does not invoke the task's onPreExecute or onPostExecute. Callers such as
        // onActivityResult hide the progress view themselves.
        if (mapView == null) return;

        new MapLoadTask(activity, showProgress ).doInBackground();
    }


    @Override
    protected void onStart() {
        // Centers on the start position, but a map center saved by onPause or by the last refresh
        // takes precedence. The -1 defaults on both keys mean nothing was saved. A full reload
        // with progress follows.
        super.onStart();

        updateSystemUiVisibility();

        GeoPoint nowPoint = null;
        if(targetLatitude != -1 || targetLongitude != -1) { // position set by Intent or last known location
            nowPoint = new GeoPoint(targetLatitude, targetLongitude);
        }

        SharedPreferences shPref = getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if(shPref.getFloat("lkmca", -1) != -1 || shPref.getFloat("lkmco", -1) != -1) {
            Double latKnownLastCenter = (double) shPref.getFloat("lkmca", -1);
            Double lonKnownLastCenter = (double) shPref.getFloat("lkmco", -1);

            nowPoint = new GeoPoint(latKnownLastCenter, lonKnownLastCenter);
        }

        if(null != nowPoint) {
            mapView.getController().setCenter(nowPoint);
            mapView.invalidate();
        }

        refreshMap(true);
    }

    @Override
    protected void onResume() {
        // Restores the controls hidden for a screenshot and hides the list footer. It then replays
        // the stored position so the nearest customer and the arrows update without waiting for a
        // new fix.
        super.onResume();


        setFullscreenMode(false);
        findViewById(R.id.listview_footerA).setVisibility(View.GONE);


        // when GPS is on, pass the last known position to the listener
        if (locationListener != null) {
            // Feeds the stored position to the listener so the closest customer and markers update
            // without waiting for a new fix; (-1, -1), meaning no fix yet, is not passed on, and
            // (0, 0) is ignored by the listener's posted check.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (latitude != -1 || longitude != -1)) {
                Location loc = new Location("gps");
                loc.setLatitude(latitude);
                loc.setLongitude(longitude);
                locationListener.onLocationChanged(loc);
            }
        }
    }

/*
React on Permission grant by the user.
 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result of 0 from PermissionHelper runs setTrackingEnabled(true) again. Any other
        // result leaves tracking as it is.
        if(0 == PermissionHelper.onPermissionResult(this, handler, requestCode, permissions, grantResults)) {
            setTrackingEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));
        editor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
        editor.commit();

        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Removes the layout and location listeners and closes the database helper. It also resets
        // the nearest-customer preferences to -1, so the next session draws no target arrow until
        // a new fix finds a customer.
        super.onDestroy();
        if(layoutListener != null){
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if(locationManager != null) {
            if(locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }
        if(null != dbHelper) dbHelper.close();

        /*
        clear the stored closest item, since tracking stops
         */
        SharedPreferences shPref = getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        //get the editor
        SharedPreferences.Editor editor = shPref.edit();

        editor.putLong(getString(R.string.appShPref_map_closestItem_dbId), -1l);
        editor.putFloat(getString(R.string.appShPref_map_closestItem_lat), -1f);
        editor.putFloat(getString(R.string.appShPref_map_closestItem_lng), -1f);
        //apply changes
        editor.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(layoutListener != null){
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * The customer shown in the most recent popup, and the record onCustomerActionClick acts on.
     * The value -1 means no popup has been opened yet.
     */
    long customerDbId = -1;
    /**
     * Builds a popup from cu_list_item_dialog, titled with CustomerDb text mode 2. Each action
     * button dismisses the popup before delegating to onCustomerActionClick.
     */
    public void showCustomerPopup(long customerDbId, View depickedMF) {
        this.customerDbId = customerDbId;
        DialogBuilder dBuilder = new DialogBuilder();
        dBuilder.init(activity, R.layout.cu_list_item_dialog);
        View dialogView = dBuilder.getView();
        final PopupWindow popup = dBuilder.getPopup();
        dBuilder.setTitle(CustomerDb.getCustomerText(activity, dbHelper, customerDbId, 2));
        dialogView.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                onCustomerActionClick(view);
            }
        });
        dialogView.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                onCustomerActionClick(view);
            }
        });

        (dialogView.findViewById(R.id.search_btn_ll)).setVisibility(View.VISIBLE);
        // useGsm must be "Y" to allow phone actions. Even then, the call and SMS rows are hidden
        // when the device lacks voice or SMS capability.
        boolean useGsm = DatabaseInitializer.getConfig(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
        if(false == useGsm || false == PhoneActions.isVoiceCapable(activity)) {
            (dialogView.findViewById(R.id.call_btn_ll)).setVisibility(View.GONE);
        }
        if(false == useGsm || false == PhoneActions.isSmsCapable(activity)) {
            (dialogView.findViewById(R.id.sms_btn_ll)).setVisibility(View.GONE);
        }


        // Bit flags: a value of 2 enables email, and a value of 1 enables the phone actions (SMS,
        // call, WhatsApp). For example, 3 shows both groups and 2 shows only email.
        int personFields = CustomerDb.getContactFlags(customerDbId, activity, dbHelper);


        if(0 != (personFields & 2)) {
            ((Button)dialogView.findViewById(R.id.email_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onCustomerActionClick(view);
                }
            });
        } else {
            (dialogView.findViewById(R.id.email_btn_ll)).setVisibility(View.GONE);
        }




        // useGsm is checked a second time. When it is off, call and SMS are hidden again.
        // Otherwise their listeners are wired only when the phone flag is set; this branch makes
        // no row visible, so capability hiding above still applies.
        if(false == (DatabaseInitializer.getConfig(activity, getResources().getString(R.string.app_cfg_param_useGsm)).trim()).equals("Y")
                ) {
            (dialogView.findViewById(R.id.sms_btn_ll)).setVisibility(View.GONE);
            (dialogView.findViewById(R.id.call_btn_ll)).setVisibility(View.GONE);
        } else
        if(0 != (personFields & 1)) {
            ((Button)dialogView.findViewById(R.id.sms_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onCustomerActionClick(view);
                }
            });

            ((Button)dialogView.findViewById(R.id.call_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onCustomerActionClick(view);
                }
            });
        } else {
            (dialogView.findViewById(R.id.sms_btn_ll)).setVisibility(View.GONE);
            (dialogView.findViewById(R.id.call_btn_ll)).setVisibility(View.GONE);
        }


        // The WhatsApp row needs the app to be installed and the phone flag to be set, independent
        // of useGsm.
        if(true == ContactActions.isWhatsAppInstalled(activity) && (0 != (personFields & 1))) {
            (dialogView.findViewById(R.id.whatsapp_ll)).setVisibility(View.VISIBLE);
            (dialogView.findViewById(R.id.whatsapp_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onCustomerActionClick(view);
                }
            });
        } else {
            (dialogView.findViewById(R.id.whatsapp_ll)).setVisibility(View.GONE);
        }

        final Button btn = ((Button)dialogView.findViewById(R.id.gpsloc_btn));

        final ContentValues cData = CustomerDb.getCustomerCoordinates(customerDbId, activity, dbHelper);

        // The value -1 in both coordinates means the customer has no location, and the row is
        // hidden. Otherwise the button opens MapItemLocationAct at those coordinates with request
        // code 31425. The progress indicator stays visible until onActivityResult hides it.
        if((cData.getAsDouble("lat") == -1f && cData.getAsDouble("lng") == -1f)) {
            (dialogView.findViewById(R.id.gpsloc_btn_ll)).setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
            btn.setEnabled(true);


            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    if((cData.getAsDouble("lat") == -1f && cData.getAsDouble("lng") == -1f)) {
                        return;
                    }
                    (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);

                    Intent i = new Intent(getApplicationContext(), MapItemLocationAct.class);
                    i.putExtra("lat", cData.getAsDouble("lat"));
                    i.putExtra("lng", cData.getAsDouble("lng"));
                    startActivityForResult(i, 31425);
                }
            });
            (dialogView.findViewById(R.id.gpsloc_btn_ll)).setVisibility(View.VISIBLE);
        }
        (dialogView.findViewById(R.id.timeline_btn_ll)).setVisibility(View.GONE);

        // Shown anchored to the passed view, using the theme's popup style.
        dBuilder.show(activity, depickedMF, ThemeUtils.getPopupStyle(activity));

    }
}

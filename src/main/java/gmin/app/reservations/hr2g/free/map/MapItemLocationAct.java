/*
 * Shows an osmdroid map with an optional target point and, when tracking is on, the device's GPS
 * position. The caller can also pick the target by tapping the map, and the result goes back to
 * it. onCreate reads the intent extras, sets up the map view and buttons, then calls
 * reloadColorOverlay and setupOverlaysAndControls. Those two rebuild the overlay list and read the
 * target from the "lat"/"lng" extras. GPS fixes go from locationListener through the handler to
 * updateMarkers, which rebuilds every marker from the shared latitude, longitude, targetLatitude,
 * targetLongitude, tracking, lastLocation and mapScale fields. Picked or cleared coordinates go
 * back through shared preferences keys chosen by returnMode, and the map centre is saved in
 * onPause and restored in onStart.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SelPersonsAct;
import gmin.app.reservations.hr2g.free.StoragePaths;

import java.io.File;
import java.util.ArrayList;

import app.backup.DatabaseInitializer;
import app.backup.DeleteConfirmDialog;
import app.backup.PermissionHelper;
import app.backup.PhoneActions;
import app.backup.ThemeUtils;

import config.ConfigHolder;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayItem.HotspotPlace;

import mapping.BearingMarker;
import mapping.BrightnessDialogHelper;
import mapping.ColorFilterOverlay;
import mapping.DefaultTileSourceConfig;
import mapping.ItemMenuDialog;
import mapping.TileSourceConfig;

/**
 * Behaviour depends on these intent extras. "ee" turns on the edit layout with ok, cancel and
 * delete buttons. "scsh" equal to 1 turns on demo mode, "gpe" sets the first tracking state and
 * "l4" picks the return keys. "lt" adds text to the header, and "lat" with "lng" give the target.
 * All of them are copied again when the day/night dialog restarts the activity in another mode.
 */
public class MapItemLocationAct extends Activity {

    // set by the "scsh" extra: fixed coordinates are shown instead of GPS data
    private boolean demoMode = false;
    // fixed location used in demo mode
    private static final GeoPoint DEFAULT_POINT = new GeoPoint(52.13127517700195, 13.646736145019531);

    /**
     * Kept so the anonymous listeners and callbacks below can reach the activity, where a plain
     * "this" would mean the inner object.
     */
    Activity activity = this;
    /**
     * Bound to the thread that builds the activity, which is the UI thread. The delayed map moves
     * and the marker updates posted from the location listener therefore run where views may be
     * touched.
     */
    Handler handler = new Handler();

    /**
     * Passed to startActivityForResult when a person is chosen for sharing, and matched again in
     * onActivityResult to send the built text.
     */
    private final int SHARE_REQUEST_CODE = 9032;

    /**
     * Static, so it outlives one activity instance. setupColorOverlay creates it and adds it to a
     * map only while it is still null; later calls just apply the filter to the existing object.
     * reloadColorOverlay uses its own local overlay instead of this field.
     */
    static ColorFilterOverlay colorOverlay = null;

    // current location
    double latitude=-1,longitude=-1;
    // target coordinates
    double targetLatitude = -1;
    /**
     * -1 in these fields means no target. Some checks need both to be -1 before treating the
     * target as absent, while others show a target when either one differs from -1.
     */
    double targetLongitude = -1;
    /**
     * Unit code handed to ReservationMapHelper.formatDistance. onCreate reads it from the app
     * config, and it stays 0 when the value is missing or not a number.
     */
    int distanceUnit = 0;

    /**
     * Taken from the "l4" extra, -1 when absent. 0 writes the result to the retValGps keys and 1
     * to the retValCuGps keys. Any other value writes no coordinates, though the activity still
     * finishes with RESULT_OK.
     */
    int returnMode = 0;

    /**
     * updateMarkers shows the distance panel and direction arrow only while this is 1; nothing in
     * this class changes it.
     */
    private int displayMode = 1;

    /**
     * While true, a confirmed single tap on the map moves the target to the tapped point. It
     * starts true in edit mode when no target was passed in.
     */
    boolean editing = false;
    private Drawable gpsIcon = null;

    // holds max/min zoom limits for the used tile source
    TileSourceConfig zoomLimits = null;

    int initialZoom = 13;
    /**
     * Whether GPS updates are requested. setLocationTracking saves it to the "trackMyLocation"
     * config value, and setupOverlaysAndControls reads that value back, overriding the "gpe" extra
     * whenever the value exists.
     */
    boolean tracking = false;

    int defaultZoom = 13;

    /**
     * Fixed at 1. That value turns on the touch overlay, the colour overlay reload and the centred
     * hotspot for the current-location marker.
     */
    private int mapMode = 1;

    /**
     * Last bearing that came with a fix. The current-location arrow in updateMarkers is turned by
     * lastLocation's bearing, not by this field.
     */
    float bearing = 0;
    /**
     * Copy of the newest fix, made with Location.set. updateMarkers draws the current-location
     * arrow only once this is non-null, that is after at least one fix.
     */
    Location lastLocation = null;
    /**
     * Cycles 1, 2, 3 through the menu's map_x2 button. It scales the MapView itself and selects
     * the plain, _m or _l size resources for every marker bitmap.
     */
    float mapScale = 1.0f;
    /**
     * Time in epoch milliseconds before which updateMarkers will not animate the map to the
     * current position. A scroll at t sets it to t + 10000.
     */
    long scrollPauseUntil = 0;

    /**
     * Item list that markerOverlay is built over. updateMarkers calls removeAllItems on that
     * overlay and then adds fresh items to this same list in a fixed order: target at 0, then the
     * direction arrow and the current-location arrow.
     */
    private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
    private ItemizedIconOverlay<OverlayItem> markerOverlay;
    /**
     * Set to 0 whenever updateMarkers puts the target marker at the front of overlayItems.
     */
    int targetIndex = -1;

    /**
     * Looked up in onCreate. While it is null, setLocationTracking returns without changing
     * anything.
     */
    LocationManager locationManager = null;

    /**
     * Adds the shared colour overlay only on first use, then always reapplies filter type 1 with
     * the saved colour mode at the map's current zoom, so the filter matches the saved preference
     * even when the overlay already existed.
     */
    private static void setupColorOverlay(MapView map, Context ctx) {
        if(colorOverlay == null) {
            colorOverlay = new ColorFilterOverlay(map.getTileProvider(), ctx);
            map.getOverlays().add(colorOverlay);
        }
        // initial apply of current color filter
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        // Colour mode 1 is used until a mode has been saved under appShPref_mapColorModeID.
        int colorID = sharedPrefs.getInt(ctx.getString(R.string.appShPref_mapColorModeID), 1);
        colorOverlay.applyFilter(1, colorID, map.getZoomLevel());
        // Forces a redraw so the new filter shows without waiting for the next map move.
        map.invalidate();
    }

    /**
     * The window's decor view, set in onCreate. It receives the system UI flags and carries the
     * global layout listener.
     */
    View decorView;
    /**
     * Removes itself on its first run. onConfigurationChanged registers it again so the top
     * margins are worked out afresh, for example after rotation.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Given to the delete confirmation dialog. On the ok button it writes -1 into the return keys
     * chosen by returnMode, the same "no location" value this class uses for an absent target, and
     * finishes with RESULT_OK so the caller clears its stored point.
     */
    Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message reply) {
            // Any other button, such as the dialog's cancel, leaves the stored values and the
            // activity alone.
            if (reply.arg1 != R.id.ok_btn)
                return false;
            int appMode = returnMode;
            SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0).edit();
            if (appMode == 0) {
                ed.putFloat(getString(R.string.appShPref_retValGpsLat), -1);
                ed.putFloat(getString(R.string.appShPref_retValGpsLng), -1);
            }
            else if (appMode == 1) {
                ed.putFloat(getString(R.string.appShPref_retValCuGpsLat), -1);
                ed.putFloat(getString(R.string.appShPref_retValCuGpsLng), -1);
            }
            // commit writes synchronously, so the cleared values are saved before finish hands
            // control back to the caller that reads them.
            ed.commit();

            setResult(RESULT_OK);
            finish();

            return false;
        }
    };

    /**
     * Handles the button chosen in ItemMenuDialog, passed in reply.arg1. It covers the three
     * preset zooms, the map scale cycle, the day/night and brightness dialog, and sharing the
     * target. It returns false for every button.
     */
    Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message reply) {
            // Reapplies the full-screen flags before acting on the choice.
            applySystemUiVisibility();

            switch(reply.arg1) {
                case R.id.zoom_h_btn:
                    {
                        MapView mapView = (MapView) findViewById(R.id.map);
                        if (mapView == null) return false;

                        // Preset zooms: high is 18, medium 15 and low 13. They are set directly,
                        // without the zoomLimits check that the plus and minus buttons use.
                        mapView.getController().setZoom(18);
                    }
                    break;
                case R.id.zoom_m_btn:
                    {
                        MapView mapView = (MapView) findViewById(R.id.map);
                        if (mapView == null) return false;

                        mapView.getController().setZoom(15);
                    }
                    break;
                case R.id.zoom_l_btn:
                    {
                        MapView mapView = (MapView) findViewById(R.id.map);
                        if (mapView == null) return false;

                        mapView.getController().setZoom(13);
                    }
                    break;
                case R.id.map_x2_btn:
                    {
                        MapView mapView = (MapView) findViewById(R.id.map);
                        if (mapView == null) return false;

                        // Example: 1.0 becomes 2.0, 2.0 becomes 3.0, and 3.0 or any other value
                        // goes back to 1.0.
                        if(mapScale == 1.0f)
                            mapScale = 2.0f;
                        else if(mapScale == 2.0f)
                            mapScale = 3.0f;
                        else
                            mapScale = 1.0f;

                        // Scaling the whole view enlarges tiles and markers around the view
                        // centre. The marker bitmaps are then rebuilt at the size that goes with
                        // the new scale.
                        mapView.setScaleX(mapScale);
                        mapView.setScaleY(mapScale);

                        // reload the markers, their size depends on the scale
                        if((targetLatitude != -1) && (targetLongitude != -1)) {
                            Location loc1 = new Location(LocationManager.GPS_PROVIDER);
                            loc1.setLatitude(targetLatitude);
                            loc1.setLongitude(targetLongitude);
                            // now=true stops updateMarkers from animating to the current position
                            // while rescaling.
                            updateMarkers(loc1, 0, true);
                        }

                    }
                    break;
                case R.id.day_night_mode_btn:
                    {
                        applySystemUiVisibility();
                        // The mode dialog opens 200 ms later through the handler instead of
                        // straight from this callback.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Handler.Callback modeDlgCallback = new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message reply) {
                                        // Maps the d1, d2, n1 and n2 buttons to modes 1 to 4; -1
                                        // means no mode button was pressed.
                                        int dnm = -1;
                                        switch(reply.arg1) {
                                            case R.id.d1_btn: dnm = 1; break;
                                            case R.id.d2_btn: dnm = 2; break;
                                            case R.id.n1_btn: dnm = 3; break;
                                            case R.id.n2_btn: dnm = 4; break;

                                            case R.id.set_bright_btn:
                                                {
                                                    // open the brightness dialog
                                                    if(!ensureWriteSettings(getApplicationContext())) {
                                                        applySystemUiVisibility();
                                                        refreshBrightnessUi();
                                                        findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
                                                    }
                                                    // Returns before the mode restart and the overlay
                                                    // reload below.
                                                    return true;
                                                }
                                        }

                                        if(-1 != dnm) {
                                            // restart this activity with the same extras in the new mode
                                            Intent wi = new Intent(activity, activity.getClass());
                                            wi.putExtra("gpe", tracking);
                                            if(getIntent() != null) {
                                                if(getIntent().hasExtra("ee"))
                                                    wi.putExtra("ee", 1);
                                                int ccmm = getIntent().getIntExtra("scsh", 0);
                                                wi.putExtra("scsh", ccmm);
                                                int rvm = getIntent().getIntExtra("l4", -1);
                                                wi.putExtra("l4", rvm);
                                                if(getIntent().hasExtra("lt") && !getIntent().getStringExtra("lt").isEmpty())
                                                    wi.putExtra("lt", getIntent().getStringExtra("lt"));
                                                if(getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
                                                    wi.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
                                                    wi.putExtra("lng", getIntent().getDoubleExtra("lng", -1));
                                                }
                                            }
                                            // When ThemeUtils.startModeActivity returns true, the
                                            // new activity takes over and nothing else runs here.
                                            // Otherwise this instance reloads its overlays in
                                            // place.
                                            if (true == ThemeUtils.startModeActivity(activity, dnm, wi))
                                                return true;
                                        }
                                        // reloadColorOverlay clears every overlay, including the
                                        // tap overlay and the markers, so setupOverlaysAndControls
                                        // must follow to add the tap overlay back. It also resets
                                        // the target to the one given in the intent extras.
                                        reloadColorOverlay();
                                        setupOverlaysAndControls();

                                        return false;
                                    }
                                };

                                BrightnessDialogHelper.show(activity, modeDlgCallback);
                            }
                        }, 200); // delayed
                    }
                    break;

                case R.id.share_loc_btn:
                    {
                        // Sharing stops only when both coordinates are -1; a target with just one
                        // -1 coordinate is still shared.
                        if((targetLatitude == -1) && (targetLongitude == -1))
                            return false; // no location assigned

                        // %.6f follows the default locale, which may use a decimal comma. The
                        // replace turns it into a dot for the URLs, so 52,131275 becomes
                        // 52.131275. Six decimals of latitude are about 0.11 m.
                        String lat = String.format("%.6f", targetLatitude).replace(",", ".");
                        String lng = String.format("%.6f", targetLongitude).replace(",", ".");

                        ThemeUtils.showShareDialog(activity, findViewById(R.id.menu_btn_ll), getString(R.string.text_SendLocationC),
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message reply) {
                                        if(null == reply)
                                            return false;

                                        // create links to the mapping services...

                                        String google_maps_link = getString(R.string.text_mapUrlPrefix_google) + lat + "," + lng + "/@"+ lat + "," + lng + "," + "14z",
                                                osm_map_link = getString(R.string.text_mapUrlPrefix_osm) + lat + "&mlon=" + lng + "#map=" + "14" + "/" + lat + "/" + lng;

                                        // Kept in a field because the text is sent later, in
                                        // onActivityResult, after a recipient has been picked in
                                        // SelPersonsAct.
                                        shareText = new StringBuffer();
                                        // Only the SMS text starts with the location label line;
                                        // the e-mail puts the label in its subject instead.
                                        if(reply.arg1 == R.id.sms_btn)
                                            shareText.append(getString(R.string.text_LocationC) + "\n");
                                        shareText.append("\n" + getString(R.string.text_OnGoogle_mapC) + "  " + Uri.parse(google_maps_link));
                                        shareText.append("\n\n" + getString(R.string.text_OnOSM_mapC) + "  " + Uri.parse(osm_map_link));
                                        shareText.append("\n\n" + getString(R.string.app_name));

                                        // E-mail and SMS both open SelPersonsAct, with "ct" set to
                                        // 2 or 1 and "svi" echoing the button id. onActivityResult
                                        // uses "svi" to choose how to send the text. Any other
                                        // button builds the text and does nothing more.
                                        switch(reply.arg1) {
                                            case R.id.email_btn:
                                                {
                                                    // select a person and send the text...
                                                    Intent wi = new Intent(activity, SelPersonsAct.class);
                                                    wi.putExtra("ct", 2);
                                                    wi.putExtra("svi", R.id.email_btn);
                                                    startActivityForResult(wi, SHARE_REQUEST_CODE);
                                                }
                                                return false;
                                            case R.id.sms_btn:
                                                {
                                                    // select a person and send the text...
                                                    Intent wi = new Intent(activity, SelPersonsAct.class);
                                                    wi.putExtra("ct", 1);
                                                    wi.putExtra("svi", R.id.sms_btn);
                                                    startActivityForResult(wi, SHARE_REQUEST_CODE);
                                                }
                                                return false;
                                        }
                                        return false;
                                    }
                                });
                    }

                    return false;
            }

            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyMapTheme(activity);

        // requestWindowFeature must be called before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_itemloc_act_osm);
        decorView = getWindow().getDecorView();

        // Runs on the first layout pass, once the visible display frame is known. It pushes the
        // four top controls below the frame's top edge and spaces the zoom buttons from the
        // bottom.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Unregistered first, so the layout pass caused by setLayoutParams below does not
                // run this listener again.
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);

                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                int ids[] = {R.id.menu_btn_ll, R.id.my_location_ll, R.id.edit_location_ll, R.id.targetDistanceInfo_ll};

                // keep the top controls below the status bar
                for(int id: ids) {
                    RelativeLayout.LayoutParams parms = ((RelativeLayout.LayoutParams)findViewById(id).getLayoutParams());

                    // r.top is where the visible frame starts under the status bar. With r.top =
                    // 72 px, each of the four controls gets a top margin of 72 px.
                    int padding = r.top;

                    parms.topMargin = padding;
                    findViewById(id).setLayoutParams(parms);
                }

                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int keyboardheight = (r.bottom - size.y - r.top);

                if(keyboardheight <= 0) {
                    int borderOuter = getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
                }

                // The dialog_layout_padding dimension is used both as the zoom bar's bottom margin
                // and as its left, right and bottom padding.
                int border = getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
                ((RelativeLayout.LayoutParams) findViewById(R.id.zoom_btns_ll).getLayoutParams()).bottomMargin = border;
                findViewById(R.id.zoom_btns_ll).setPadding(border, 0, border, border);
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // In edit mode the back button is hidden and the footer's ok and cancel buttons close the
        // activity instead.
        if(getIntent().hasExtra("ee"))
            findViewById(R.id.back_btn).setVisibility(View.GONE);
        else {
            findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        // Demo mode is on only when "scsh" is exactly 1.
        if((getIntent() != null) && (getIntent().getIntExtra("scsh", 0) == 1))
            demoMode = true;
        else
            demoMode = false;

        // Cleared before setupMapView and setupOverlaysAndControls run, so nothing left from an
        // earlier state is drawn.
        latitude = -1;
        longitude = -1;
        targetLatitude = -1;
        targetLongitude = -1;

        // Needs setContentView to have run, since it looks up R.id.map and would fail on a null
        // view.
        setupMapView(this);

        // Starting value only. setupOverlaysAndControls replaces it when the trackMyLocation
        // config value is present.
        tracking = getIntent().getBooleanExtra("gpe", false);
        returnMode = this.getIntent().getIntExtra("l4", -1);

        if((getIntent().hasExtra("lt")) && !getIntent().getStringExtra("lt").isEmpty())
            ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_LocationC) + "  " + getIntent().getStringExtra("lt"));

        // A missing value or a number that will not parse leaves distanceUnit at 0.
        try { String str = DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_distanceUnit)); distanceUnit = Integer.parseInt(str); } catch(Exception ex) { }

        // Must be set before reloadColorOverlay, which reads its filter type, and before the zoom
        // buttons, which check its min and max.
        zoomLimits = new DefaultTileSourceConfig();

        initialZoom = defaultZoom;

        SharedPreferences sharedPrefs = activity.getApplicationContext().getSharedPreferences(activity.getApplicationContext().getPackageName(), 0);
        int modeID = sharedPrefs.getInt(getString(R.string.appShPref_mapColorModeID), 1);
        // Night modes 3 and 4 reload the colour overlay here. The overlay is also reloaded for
        // every mode at the end of onCreate.
        if((modeID == 3) || (modeID == 4)) reloadColorOverlay();

        gpsIcon = (Drawable) getResources().getDrawable(R.drawable.ic_gps_on);

        locationManager = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Each tap flips tracking through setLocationTracking, which saves the new state and
        // updates the button icon.
        findViewById(R.id.my_location_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tracking)
                    setLocationTracking(false);
                else
                    setLocationTracking(true);
            }
        });

        editing = false;
        // Without "ee" the screen is view-only: the edit toggle is hidden and the menu button
        // opens ItemMenuDialog. With "ee" the edit toggle shows and the menu is hidden.
        if(!getIntent().hasExtra("ee")) {
            // hide the coordinate edit button...
            findViewById(R.id.edit_location_ll).setVisibility(View.GONE);
            // show the menu button...
            findViewById(R.id.menu_btn_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    (new ItemMenuDialog()).show(activity, menuCallback);
                }
            });
        }
        else {
            findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
            findViewById(R.id.edit_location_ll).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Turning editing on also shows the footer buttons; turning it off only swaps
                    // the icons and leaves the footer visible.
                    if(!editing) {
                        editing = true;
                        findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_g);
                        ((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_color);
                        findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);
                    }
                    else {
                        editing = false;
                        findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
                        ((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_off);
                    }
                }
            });
            ((LinearLayout)findViewById(R.id.edit_location_ll)).setVisibility(View.VISIBLE);
            // hide the menu button...
            ((LinearLayout)findViewById(R.id.menu_btn_ll)).setVisibility(View.GONE);
        }

        ((ImageView) findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapView mapView = (MapView) findViewById(R.id.map);
                if (mapView == null) return;

                if(zoomLimits == null) return;

                // Steps down by one only while above the tile source minimum. For example, with a
                // minimum of 3 and the map at 3, the zoom stays at 3.
                if(mapView.getZoomLevel() > zoomLimits.getMinZoom())
                    mapView.getController().setZoom(mapView.getZoomLevel() - 1);
                mapView.invalidate();
            }
        });

        ((ImageView) findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapView mapView = (MapView) findViewById(R.id.map);
                if (mapView == null) return;

                if(zoomLimits == null) return;

                // Steps up by one only while below the tile source maximum, the mirror of the
                // minus button.
                if(mapView.getZoomLevel() < zoomLimits.getMaxZoom())
                    mapView.getController().setZoom(mapView.getZoomLevel() + 1);
                mapView.invalidate();
            }
        });

        // The ok and cancel footer exists only in edit mode; in view mode back or the back key
        // closes the activity.
        if(!getIntent().hasExtra("ee"))
            findViewById(R.id.fotter_btns_ll).setVisibility(View.GONE);
        else {
            findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Returns the target through the preference keys chosen by returnMode. If no
                    // point was picked, the -1 marker values are written.
                    int appMode = returnMode;
                    SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0).edit();
                    if (appMode == 0) {
                        // The double is narrowed to float. Near 52 degrees a float steps by about
                        // 4e-6 degrees, roughly 0.4 m.
                        ed.putFloat(getString(R.string.appShPref_retValGpsLat), new Float(targetLatitude));
                        ed.putFloat(getString(R.string.appShPref_retValGpsLng), new Float(targetLongitude));
                    }
                    else if (appMode == 1) {
                        ed.putFloat(getString(R.string.appShPref_retValCuGpsLat), new Float(targetLatitude));
                        ed.putFloat(getString(R.string.appShPref_retValCuGpsLng), new Float(targetLongitude));
                    }
                    // commit saves synchronously, so the caller sees the new coordinates once this
                    // activity has finished.
                    ed.commit();

                    setResult(RESULT_OK);
                    finish();
                }
            });
            ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }

        // brightness dialog controls:
        // ------------------------------------------------------------------------------------
        findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the app may not write system settings, the permission screen opens and
                // nothing changes.
                if(ensureWriteSettings(getApplicationContext()))
                    return; // the system permission screen was opened

                // toggle automatic/manual mode
                int currentMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
                // Mode 0 (manual) switches to automatic; any other mode switches to manual.
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        (currentMode == 0) ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                refreshBrightnessUi();
            }
        });

        findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ensureWriteSettings(getApplicationContext()))
                    return; // the system permission screen was opened

                // Step size grows with brightness: above 150 adds 25, 71 to 150 adds 15, and lower
                // values add 5. Any result above 240 snaps to 255. For example, 230 becomes 255,
                // 100 becomes 115, and 60 becomes 65.
                int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                if(brightness > 150) brightness = brightness + 25; else
                    if(brightness > 70) brightness = brightness + 15; else
                        brightness = brightness + 5;
                if(brightness > 240) brightness = 255;

                // The new level is written first, then manual mode is forced so the system does
                // not override it.
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                refreshBrightnessUi();
            }
        });

        findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ensureWriteSettings(getApplicationContext()))
                    return; // the system permission screen was opened

                // Same bands going down: 160 becomes 135, 100 becomes 85, and 6 becomes 1, which
                // the clamp below raises to 2, keeping the screen from going fully dark.
                int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                if(brightness > 150) brightness = brightness - 25; else
                    if(brightness > 70) brightness = brightness - 15; else
                        brightness = brightness - 5;
                if(brightness < 2) brightness = 2;

                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                refreshBrightnessUi();
            }
        });
        // ------------------------------------------------------------------------------------

        reloadColorOverlay();

        setupOverlaysAndControls();
    }

    /**
     * Android calls this only for configuration changes the activity handles itself. Registering
     * the listener again makes the top margins follow the new frame.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if( globalLayoutListener != null)
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hides the brightness panel, then in view mode opens the item menu. Returning false means
        // no options menu is shown.
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

        if(getIntent().hasExtra("ee"))
            return false; // ignore...

        (new ItemMenuDialog()).show(activity, menuCallback);
        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        applySystemUiVisibility();

        // use the last saved map center, or a predefined default location
        GeoPoint startPoint = null;

        // Target coordinates filled in by setupOverlaysAndControls during onCreate take priority.
        // Otherwise the centre saved by onPause under "lkmca"/"lkmco" is used, or a fixed point
        // when neither was saved.
        if((targetLatitude == -1) && (targetLongitude == -1)) {
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0);
            // -1 for both keys means onPause has not yet saved a centre.
            if((sharedPrefs.getFloat("lkmca", -1) == -1) && (sharedPrefs.getFloat("lkmco", -1) == -1))
                startPoint = new GeoPoint(52.114044, 13.487142);
            else
                startPoint = new GeoPoint(new Double(sharedPrefs.getFloat("lkmca", -1)), new Double(sharedPrefs.getFloat("lkmco", -1)));
        } else
            startPoint = new GeoPoint(targetLatitude, targetLongitude);

        MapView mapView = (MapView) findViewById(R.id.map);
        if (mapView == null) return;

        // In demo mode the start point is ignored and the map centres on a fixed demo point 2200
        // ms later.
        if(!demoMode) {
            mapView.getController().setCenter(startPoint);
            mapView.invalidate();
        }
        else
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapView mapView = (MapView) findViewById(R.id.map);
                    if (mapView == null) return;

                    mapView.getController().setCenter(new GeoPoint(52.14703369140625, 13.652864456176758));
                    mapView.invalidate();
                }
            }, 2200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // When PermissionHelper.onPermissionResult returns 0, tracking is switched on again.
        // setLocationTracking then repeats its own permission check before registering for
        // updates.
        if(PermissionHelper.onPermissionResult(this, handler, requestCode, permissions, grantResults) == 0)
            setLocationTracking(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the current map centre as floats, which onStart reads back as the start point the
        // next time the activity is shown.
        MapView mapView = (MapView) findViewById(R.id.map);
        if (mapView == null) return;

        SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0).edit();
        ed.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));
        ed.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
        ed.commit();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the layout listener and stops GPS updates, so neither reaches this activity
        // after it is destroyed.
        if( globalLayoutListener != null)
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);

        // stop listening to gps:
        if((locationManager != null) && (locationListener != null))
            locationManager.removeUpdates(locationListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case 4: // 'Back' key
                // The first back press only closes an open brightness panel. With the panel
                // closed, the activity finishes without setting a result of its own.
                if(findViewById(R.id.brightness_dlg).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                    return true;
                }
                else
                    finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Settings.System.canWrite reports whether the app may change system settings. If it may not,
     * the settings screen for this package is opened and true tells the caller to stop.
     */
    private boolean ensureWriteSettings(Context context) {
        if (!Settings.System.canWrite(getApplicationContext())) {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus)
            applySystemUiVisibility();
    }

    private void applySystemUiVisibility() {
        // immersive full screen flags; theme mode 1 also uses a light status bar
        if (ThemeUtils.getThemeMode(activity) == 1)
            decorView.setSystemUiVisibility(12034);
        else
            decorView.setSystemUiVisibility(3842);
        decorView.invalidate();
    }

    private void setupMapView(Activity activity)
    {
        // Sets the user agent string for osmdroid's tile provider; a failure is ignored and setup
        // continues.
        try { OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.hr2g.free");
        } catch(Exception ex) { }

        ConfigHolder configHolder = new ConfigHolder();

        // set up the tile cache and offline map folders
        if(!configHolder.isConfigured(getApplicationContext()))
        {
            File osmPath = new File(StoragePaths.getStoragePath(this.activity));

            // mkdir creates only the last folder level, while mkdirs below also creates any
            // missing parents of "tiles".
            try { osmPath.mkdir();
            } catch(Exception ex) {
            }

            try { new File(osmPath.getPath() + "/tiles").mkdirs();
            } catch(Exception ex) {
            }

            try { OpenStreetMapTileProviderConstants.setCachePath(osmPath.getPath() + "/tiles");
            } catch(Exception ex) {
            }

            try { OpenStreetMapTileProviderConstants.setOfflineMapsPath(osmPath.getPath()); }
            catch(Exception ex) {
            }
        }

        MapView mapView = (MapView) activity.findViewById(R.id.map);

        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setUseDataConnection(false); // fetches no tiles: the map draws from the tile cache and offline folders

        MapView.LayoutParams mapViewLP = new MapView.LayoutParams(MapView.LayoutParams.FILL_PARENT,
                MapView.LayoutParams.FILL_PARENT, null, 0, 0, 0);

        mapView.setBuiltInZoomControls(false); // turn off +- buttons

        mapView.setMultiTouchControls(true);

        setupColorOverlay(mapView, activity.getApplicationContext());

        // Start zoom before the tile source limits are set; onStart and setupOverlaysAndControls
        // may change the view later.
        mapView.getController().setZoom(10);

        // set min/max zoom level of the tile source
        TileSourceConfig config = new DefaultTileSourceConfig();
        // Both limits come from DefaultTileSourceConfig, the same source as zoomLimits set in
        // onCreate.
        mapView.setMinZoomLevel(config.getMinZoom());
        mapView.setMaxZoomLevel(config.getMaxZoom());

        // re-apply the color filter on every zoom change
        mapView.setMapListener(new MapAdapter() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                // Every ColorFilterOverlay in the list gets filter type 1 again with the saved
                // colour mode at the new zoom level.
                for (Overlay overlay : mapView.getOverlays()) {
                    if (overlay instanceof ColorFilterOverlay) {
                        SharedPreferences sharedPrefs = MapItemLocationAct.this.getSharedPreferences(MapItemLocationAct.this.getPackageName(), 0);
                        ((ColorFilterOverlay) overlay).applyFilter(1,
                                sharedPrefs.getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
                    }
                }
                return super.onZoom(event);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A cancelled or failed child activity sends nothing.
        if(resultCode != Activity.RESULT_OK)
            return;
        switch(requestCode) {
            case SHARE_REQUEST_CODE:
                {
                    // Sending goes ahead only with a result naming the service in "svi", a
                    // non-empty recipient string in "iss", and a non-empty shareText built earlier
                    // in the share dialog.
                    if((resultData != null) && resultData.hasExtra("svi") && (resultData.hasExtra("iss")) &&
                            (resultData.getStringExtra("iss") != null) && !resultData.getStringExtra("iss").isEmpty() &&
                            (shareText != null) && (shareText.toString() != null) && !shareText.toString().isEmpty()) {
                        String descrStr = resultData.getStringExtra("iss");
                        switch (resultData.getIntExtra("svi", -1)) {
                            case R.id.sms_btn:
                                PhoneActions.sendSms(activity, descrStr, shareText.toString(), true);
                                return;
                            case R.id.email_btn:
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                // The recipient string is split on commas, so a value with one
                                // comma gives two addresses.
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, descrStr.split(","));

                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_LocationC));
                                emailIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());

                                // resolveActivity checks that some app can take the message/rfc822
                                // intent; without one nothing is started.
                                emailIntent.setType("message/rfc822");
                                if (emailIntent.resolveActivity(getPackageManager()) != null)
                                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
                                return;
                        }

                    }
                }
            break;
        }
    }

    private void setupOverlaysAndControls()
    {
        // This overlay draws nothing. It only watches gestures so scrolling pauses the follow
        // behaviour and taps can move the target.
        if(mapMode == 1) {
            final ResourceProxyImpl resourceProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
            Overlay mapTouchOverlay = new Overlay(resourceProxy) {
                @Override
                protected void draw(Canvas c, MapView mapView, boolean b) {
                }

                @Override
                public boolean onScroll(MotionEvent event1, MotionEvent event2, float x, float y, MapView mapView) {
                    // Returns false so the map still scrolls.
                    super.onScroll(event1, event2, x, y, mapView);

                    // user has scrolled the map, pause following the location for a while
                    scrollPauseUntil = System.currentTimeMillis() + 10000;
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                    super.onSingleTapConfirmed(e, mapView);

                    applySystemUiVisibility();
                    activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

                    // are we in edit mode? if no - return
                    if(editing == false)
                        return false;

                    // set a new target at the tapped point
                    GeoPoint p = (GeoPoint)mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY()); // get point from pixels [x,y]

                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setLatitude(p.getLatitude());
                    loc.setLongitude(p.getLongitude());

                    targetLatitude = p.getLatitude();
                    targetLongitude = p.getLongitude();

                    // The point is saved as "lat,lng" text under lastKnownLocation.
                    // setupOverlaysAndControls reads that value back into latitude and longitude
                    // when no target is given.
                    DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation), p.getLatitude()+","+p.getLongitude());

                    // move the marker without scrolling the map
                    updateMarkers(loc, 0, false);

                    return false;
                }
            };

            ((MapView) findViewById(R.id.map)).getOverlays().add(mapTouchOverlay);
        }

        ((LinearLayout) findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);

        // see if we have current location tracking setup
        if(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_trackMyLocation)) != null) {
            if(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_trackMyLocation)).equals("1"))
                tracking = true; else tracking = false;
        }

        // Demo mode always switches tracking on, whatever was stored.
        if((tracking == true)  || (demoMode)) {
            ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(ThemeUtils.getThemedResId(activity, R.attr.ic_map_gps_btn_on));
            setLocationTracking(true);
        }
        else
        {
            setLocationTracking(false);
        }

        // Resets the target and reads it again from the extras. When the mode dialog calls this
        // method again, a point tapped earlier is replaced by the target from the intent.
        targetLatitude = -1;
        targetLongitude = -1;

        if ((activity.getIntent() != null) &&
                (activity.getIntent().hasExtra("lat") && (activity.getIntent().hasExtra("lng")))) {
            targetLatitude = activity.getIntent().getDoubleExtra("lat", -1);
            targetLongitude = activity.getIntent().getDoubleExtra("lng", -1);
        }

        if(getIntent().hasExtra("ee"))
        {
            // In edit mode with no target, editing starts on and the delete button is hidden. With
            // a target, editing starts off and delete asks for confirmation before okCallback
            // clears the point.
            if((targetLatitude == -1) && (targetLongitude == -1)) {
                editing = true;
                findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_g);
                ((ImageView) findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_color);
                findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_btn).setVisibility(View.GONE);
            }
            else
            {
                editing = false;
                findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
                ((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_off);

                findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // confirm deletion, then the ok callback clears the location and exits
                        DeleteConfirmDialog.showDeleteDialog(v, "?", "", okCallback, false);
                    }
                });
            }
        }

        // no target given: use the last known location
        if((targetLatitude == -1) && (targetLongitude == -1)) {
            // Only a value with exactly two comma-separated parts is used. For example,
            // "52.1,13.6" sets latitude 52.1 and longitude 13.6, and a value that will not parse
            // leaves both fields as they were.
            String savedCoordinate = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation));
            if ((savedCoordinate != null) && (savedCoordinate.contains(",")) && (savedCoordinate.split(",").length == 2)) {
                try {
                    latitude = Double.parseDouble(savedCoordinate.split(",")[0]);
                    longitude = Double.parseDouble(savedCoordinate.split(",")[1]);
                } catch (Exception ex) {
                }
            }
        }

        // Demo mode always overrides the current position with DEFAULT_POINT.
        if(demoMode) {
            latitude = DEFAULT_POINT.getLatitude();
            longitude = DEFAULT_POINT.getLongitude();
        }

        // show the target marker
        if((targetLatitude != -1) || (targetLongitude != -1)) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(targetLatitude);
            loc.setLongitude(targetLongitude);
            updateMarkers(loc, 0, false);
        }

        // Demo mode fixes zoom 13 and a set centre, then redraws after 500 ms.
        if(demoMode) {
            ((MapView)findViewById(R.id.map)).getController().setZoom(13);
            ((MapView)findViewById(R.id.map)).getController().setCenter(new GeoPoint(52.14703369140625, 13.652864456176758));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapView mapView = (MapView)findViewById(R.id.map);
                    mapView.invalidate();
                }
            }, 500);

        }
    }

    /**
     * GPS fixes are ignored unless tracking or demo mode is on. Each accepted fix updates the
     * position fields and lastLocation and is saved as lastKnownLocation. The marker redraw is
     * then posted to the handler.
     */
    final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if((tracking == false) && (demoMode == false)) return;

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Allocated on the first fix only; later fixes are copied into the same object with
            // set.
            if(lastLocation == null)
                lastLocation = new Location(LocationManager.GPS_PROVIDER);
            lastLocation.set(location);
            DatabaseInitializer.updateConfigValue(activity,
                    activity.getString(R.string.appCfg_lastKnownLocation), location.getLatitude()+","+location.getLongitude());

            // The marker update is posted to the handler's queue and runs after this callback
            // returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // In demo mode every fix is replaced by DEFAULT_POINT with bearing 348 and
                    // speed 12, so the display is the same whatever the GPS reports.
                    if(demoMode) {
                        location.setLatitude(DEFAULT_POINT.getLatitude());
                        location.setLongitude(DEFAULT_POINT.getLongitude());
                        location.setBearing(348.0f);
                        location.setSpeed(12.0f);

                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }

                    if(location == null) return;

                    // Fixes at exactly (-1, -1) or (0, 0) redraw nothing. The fields and the saved
                    // config above were already updated by then.
                    if((location.getLatitude() == -1) && (location.getLongitude() == -1)) return;
                    if((location.getLatitude() == 0) && (location.getLongitude() == 0)) return;

                    // -1 stands for a fix without bearing. Only fixes with a bearing update the
                    // activity's bearing field.
                    float bearing = -1.0f;
                    if(location.hasBearing()) {
                        bearing = location.getBearing();
                        MapItemLocationAct.this.bearing = bearing;
                    }

                    updateMarkers(location, bearing, false);
                }
            });
        }

        public void onProviderDisabled(String provider) { }
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    /**
     * Rebuilds the marker overlay from the activity's fields. location is used only for null
     * checks: null skips the current-location arrow, the distance panel and the direction arrow.
     * With now set to true, the map is not animated to the current position. The new overlay goes
     * on top of the overlay list, above the colour filter and tap overlays.
     */
    private void updateMarkers(Location location, float bearing, boolean now)
    {
        MapView mapView = (MapView) findViewById(R.id.map);
        if (mapView == null) return;

        Location locTarget = new Location(LocationManager.GPS_PROVIDER);

        GeoPoint curPoint = null;

        // The old overlay is emptied and detached first, so the map never holds two marker
        // overlays at once.
        if(markerOverlay != null)
            markerOverlay.removeAllItems();

        if(markerOverlay != null)
            mapView.getOverlays().remove(markerOverlay);

        // current location marker
        if (location != null)
            if(tracking && (latitude != -1 || longitude != -1)) {
            curPoint = new GeoPoint(latitude, longitude);

            // follow the location unless the user scrolled the map recently
            if (!now && (System.currentTimeMillis() > scrollPauseUntil))
                mapView.getController().animateTo(curPoint);

            OverlayItem myLocationOverlayItem;
            myLocationOverlayItem = new OverlayItem("a", "n", curPoint);

            if(mapMode == 1) {
                myLocationOverlayItem.setMarkerHotspot(HotspotPlace.CENTER);
                // The arrow is drawn only after the first real fix has filled lastLocation, and it
                // is turned by that fix's bearing.
                if(lastLocation != null) {
                    BearingMarker bearingMarker = new BearingMarker(activity, lastLocation.getBearing());

                    int width = 64;
                    int height = 64;
                    // Size resource by scale: 1.0 uses the base size, 2.0 the _m size and any
                    // other scale the _l size. In every case the 64 px default is replaced.
                    if(mapScale == 1.0f) {
                        width = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
                        height = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
                    } else if(mapScale == 2.0f) {
                        width = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                        height = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                    } else {
                        width = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                        height = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                    }

                    Bitmap original = ThemeUtils.loadBitmap(activity, R.drawable.map_ic_nav_arrow_r);
                    Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);
                    bearingMarker.setImageBitmap(scaled);
                    myLocationOverlayItem.setMarker(bearingMarker.getDrawable());
                    myLocationOverlayItem.setMarkerHotspot(HotspotPlace.CENTER);
                    overlayItems.add(myLocationOverlayItem);
                }
            }
        }
        // position of the target marker in the item list, -1 when there is no target
        int targetPos = -1;
        if((targetLatitude != -1) || (targetLongitude != -1)) {
            locTarget.setLatitude(targetLatitude);
            locTarget.setLongitude(targetLongitude);

            GeoPoint touchedPoint = new GeoPoint(targetLatitude, targetLongitude);

            OverlayItem myLocationOverlayItem = new OverlayItem("t", "t", touchedPoint);
            myLocationOverlayItem.setMarkerHotspot(HotspotPlace.BOTTOM_CENTER);
            int width = 64;
            int height = 64;
            if(mapScale == 1.0f) {
                width = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                height = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
            } else if(mapScale == 2.0f) {
                width = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                height = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
            } else {
                width = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                height = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
            }
            // The target pin is narrowed to 70 percent of its width with the height kept, so 100
            // px becomes 70 px.
            width = (int)(width * 0.7f);

            Bitmap original = ThemeUtils.loadBitmap(activity, R.drawable.map_ic_marker3_r);
            Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);
            BitmapDrawable bd = new BitmapDrawable(activity.getResources(), scaled);

            myLocationOverlayItem.setMarker(bd);

            // Inserted at index 0 so the target comes first, ahead of any current-location arrow
            // added above.
            overlayItems.add(0, myLocationOverlayItem);
            targetIndex = 0;
            targetPos = 0;
        }

        // The distance panel and direction arrow need all of these: not edit mode, tracking on,
        // displayMode 1, a real fix in lastLocation, a non-null location, and a target.
        if((getIntent().hasExtra("ee") == false) && (tracking == true) && (displayMode == 1) && (lastLocation != null) && (location != null)
                && ((targetLatitude != -1) || (targetLongitude != -1))) {
            ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);

            // calculate distance to the target
            Location curLoc = new Location(LocationManager.GPS_PROVIDER);
            curLoc.setLatitude(latitude);
            curLoc.setLongitude(longitude);
            // The helper should return two strings, the number and the unit text. Any other result
            // leaves the previous text shown.
            String[] txtDistance = ReservationMapHelper.formatDistance(ReservationMapHelper.distanceMeters(activity, curLoc, locTarget), distanceUnit);
            if((txtDistance != null) && (txtDistance.length == 2)) {
                ((TextView) findViewById(R.id.targetDistance_tv)).setText(txtDistance[0]);
                ((TextView) findViewById(R.id.distanceUnit_tv)).setText(txtDistance[1]);
            }

            // arrow from the current location towards the target
            OverlayItem myLocationOverlayItem = new OverlayItem("t", "n", curPoint);
            if(mapMode == 1)
                myLocationOverlayItem.setMarkerHotspot(HotspotPlace.CENTER);

            // bearingTo gives the starting bearing in degrees east of true north, so a target due
            // east gives 90 and one due south 180.
            BearingMarker bearingMarker = new BearingMarker(activity, curLoc.bearingTo(locTarget));

            int width = 64;
            int height = 64;
            if(mapScale == 1.0f) {
                width = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
                height = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
            } else if(mapScale == 2.0f) {
                width = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                height = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
            } else {
                width = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                height = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
            }

            Bitmap original = ThemeUtils.loadBitmap(activity, R.drawable.map_ic_nav_arrow_target);
            Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);
            bearingMarker.setImageBitmap(scaled);
            myLocationOverlayItem.setMarker(bearingMarker.getDrawable());

            // targetPos is 0 here, so the arrow goes in at index 1 right after the target, and the
            // current-location arrow moves to index 2.
            overlayItems.add(targetPos + 1, myLocationOverlayItem);
        }
        else
            ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);

        // A new overlay is built only with a location or a target. Otherwise the old overlay, now
        // empty, is added back below.
        if((location != null) ||
           ((targetLatitude != -1) || (targetLongitude != -1))) {
            ResourceProxyImpl resourceProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
            markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(final int index, final OverlayItem item) {

                    // Taps and long presses on a marker are reported as handled and do nothing
                    // else.
                    return true; // We 'handled' this event.
                }
                @Override
                public boolean onItemLongPress(final int index, final OverlayItem item) {

                    return true; // We 'handled' this event.
                }
            }, resourceProxy);
        }

        if(markerOverlay != null)
            mapView.getOverlays().add(markerOverlay);

        mapView.invalidate();
    }

    // refresh the values shown in the brightness dialog
    private void refreshBrightnessUi()
    {
        // Automatic mode shows "Auto" with a check icon. Manual mode shows the 0 to 255 level as a
        // whole percentage, so 128 shows 50% and 255 shows 100%.
        int currentMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);

        if(currentMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            ((TextView) findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        } else {
            int brightness = (int)Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1); // 0..255
            brightness = (brightness * 100)/255;
            ((TextView) findViewById(R.id.br_auto_lbl)).setText(brightness+"%");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }

    // replace the map overlays with a new color filter overlay and redraw the markers
    private void reloadColorOverlay() {
        // Clears every overlay, including the tap overlay and the marker overlay, and adds a new
        // colour filter overlay. It uses zoomLimits' filter type, so zoomLimits must be set before
        // the first call.
        if(mapMode != 1) return;

        SharedPreferences sharedPrefs = activity.getApplicationContext().getSharedPreferences(activity.getApplicationContext().getPackageName(), 0);

        ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setBackgroundColor(0);

        ((LinearLayout) findViewById(R.id.my_location_ll)).setBackgroundColor(0x0a000000);

        MapView mapView = (MapView) findViewById(R.id.map);
        if (mapView == null) return;

        mapView.getOverlays().clear();
        ColorFilterOverlay colorOverlay = new ColorFilterOverlay(mapView.getTileProvider(), activity);
        int modeID = sharedPrefs.getInt(getString(R.string.appShPref_mapColorModeID), 1);
        // The colour mode comes from the same preference key that setupColorOverlay and the zoom
        // listener read.
        colorOverlay.applyFilter(zoomLimits.getFilterType(), modeID, ((MapView) findViewById(R.id.map)).getZoomLevel());
        mapView.getOverlays().add(colorOverlay);

        // reload the current location marker
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        // now=true redraws the markers where they are, without animating the map.
        updateMarkers(loc, 0, true);
    }

    /**
     * Switches GPS tracking on or off, saves the choice under trackMyLocation, swaps the button
     * icon and redraws the markers with no location, so the current-location arrow goes until the
     * next fix.
     */
    private void setLocationTracking(boolean en)
    {
        if(locationManager == null)
            return;

        if(en == true) {
            // stop here while the location permission is being requested
            if (true == PermissionHelper.requestPermissions(this, handler, 2)) {
                return;
            }

            LocationManager lm = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // open the location settings when GPS is off
            try {
                boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isGPSEnabled) {
                    // GPS being off opens the location settings screen 800 ms later, but the
                    // updates are still registered below.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent wi = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            wi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(wi);
                        }
                    }, 800);
                }
            } catch (Exception ex) {
            }

            // register the listener with the Location Manager to receive location updates
            try {
                // Requests GPS fixes at most every 4 ms and after at least 5 m of movement. They
                // reach locationListener on this thread's looper, here the UI thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4/*minTime*/, 5/*minDistance*/, locationListener);

                // Saving "1" makes setupOverlaysAndControls turn tracking on again the next time
                // the activity is built.
                DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation),"1");
                tracking = true;

                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(ThemeUtils.getThemedResId(activity, R.attr.ic_map_gps_btn_on));

                // Demo mode feeds one empty fix right away. The listener first records its zero
                // coordinates, then its posted runnable replaces them with DEFAULT_POINT.
                if(demoMode)
                    locationListener.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
            }
            catch (SecurityException e) { }
        }
        else
        {
            // Stops the updates and saves "0" so tracking stays off the next time the activity is
            // built.
            locationManager.removeUpdates(locationListener);

            DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "0");
            tracking = false;

            ((ImageView)findViewById(R.id.my_location_iv)).setImageResource(ThemeUtils.getThemedResId(activity, R.attr.ic_map_gps_btn_off));
        }

        // With a null location the current-location arrow and the distance panel are removed; the
        // target marker stays.
        updateMarkers(null, 0, false);
    }

    // text built for sharing the target location, sent after a recipient was selected
    StringBuffer shareText;
}

/*
 * Shows one day's reservations on an osmdroid map, together with the user's GPS position as an
 * arrow marker, a date bar for stepping between days, and controls for screen brightness and
 * theme. onCreate sets the map up from cached and offline tiles, wires the buttons, then calls
 * addTileOverlay and restoreTracking. onStart centers the map and calls refreshMap, which clears
 * every overlay and rebuilds them through ReservationMapHelper and updateLocationMarker. Each
 * change of the selected day goes through updateDateLabel, which relabels the date button and
 * refreshes the map. The location listener, gesture overlays and menu callbacks share the
 * coordinate, tracking, bearing and scale fields.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.print.PrintHelper;

import app.backup.ContactActions;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.FooterAnimator;
import app.backup.PermissionHelper;
import app.backup.PhoneActions;
import app.backup.ThemeUtils;
import app.backup.MsgDialogs;

import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import config.ConfigHolder;
import ui.DialogBuilder;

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

/**
 * All map state lives in instance fields. The coordinate fields use -1 to mean "not set". Overlay
 * changes and redraws are posted through handler so that they run on the UI thread.
 */
public class MapMainOSMAct extends Activity {
    /**
     * Alias for this, so that anonymous listeners and posted Runnables can pass the activity
     * without writing MapMainOSMAct.this.
     */
    Activity activity = this;
    Handler handler = new Handler();
    /**
     * selectedDateMillis is the day whose reservations are plotted. onCreate and onActivityResult
     * set it to 00:00:01 of that day, and changeDate moves it one day at a time. todayMillis
     * records the moment onCreate ran.
     */
    long selectedDateMillis = -1, todayMillis = -1;
    /**
     * currentLat and currentLng hold the latest accepted GPS fix. targetLat and targetLng hold the
     * point to mark on start, taken from the intent or from the last stored location. A value of
     * -1 in both means unset.
     */
    double currentLat = -1, currentLng = -1, targetLat = -1, targetLng = -1;
    /**
     * Set when the intent extra scsh equals 1. In this mode the location listener runs even with
     * tracking off, and each fix is overwritten with fixed coordinates before it is drawn.
     */
    private boolean screenshotMode = false;

    //map fields
    private MapView mapView;
    TileSourceConfig mapConfig = null;
    /**
     * Only seeds the first zoom, from defaultZoom in onCreate. Later zoom changes are read back
     * from mapView.
     */
    int currentZoom = 13;
    /**
     * Mirrors whether GPS updates are requested. It starts from the gpe intent extra and is then
     * written by setTracking and restoreTracking.
     */
    boolean trackingLocation = false;
    /**
     * The last bearing taken from a fix that carried one. Each refresh hands it back to
     * updateLocationMarker.
     */
    float bearing = 0;
    /**
     * A copy of the latest fix. The arrow marker is built only once this is non-null.
     */
    Location lastLocation = null;
    /**
     * Visual scale of the map view, cycled 1, 2, 3 from the menu. It also picks the marker size
     * and is passed on to the reservation plotting.
     */
    float mapScale = 1;

    private static final GeoPoint defaultCenter = new GeoPoint(53.12799835205078, 18.013999938964844);
    private static final GeoPoint berlinCenter = new GeoPoint(52.517398834228516, 13.405400276184082);

    View decorView;

    /**
     * Wall-clock millis until which automatic recentering is held back. Each scroll gesture moves
     * it 10 seconds ahead.
     */
    long userScrollUntil = 0;
    /**
     * Gates the gesture overlay in restoreTracking, the arrow icon in updateLocationMarker and the
     * filter added by addTileOverlay. Each of these applies only when the value is 1.
     */
    private int viewMode = 1;

    private Drawable gpsIcon = null;

    private DefaultResourceProxyImpl resourceProxy;

    /**
     * The one overlay that holds the position marker. updateLocationMarker detaches it and
     * replaces it on every call, so no more than one is on the map at a time.
     */
    private ItemizedIconOverlay<OverlayItem> markerOverlay;
    private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

    /**
     * Handed to ReservationMapHelper.plotDayItemsOnMap on each refresh.
     */
    HashMap<Integer, Long> rowIdMap = new HashMap<Integer, Long>();

    DatabaseHelper dbHelper;

    /**
     * Obtained in onCreate. setTracking does nothing while this is null, and onDestroy unregisters
     * gpsListener from it.
     */
    LocationManager locationManager = null;

    /**
     * Zoom applied in onCreate, before the tile config's zoom limits are set.
     */
    int defaultZoom = 11;

    /**
     * true switches the screen to a print layout. It hides the back, arrow, zoom, location and
     * menu controls, gives the header a fixed background with black text, and forces filter id 5.
     * false restores the themed look, all controls and the stored color mode. The print menu
     * action calls it with true, and onResume calls it with false, which puts the controls back
     * when the activity resumes.
     */
    private void setHeaderMode(boolean enabled) {
        if (enabled) {
            findViewById(R.id.back_btn).setVisibility(View.GONE);
            findViewById(R.id.top_date_nav_ll).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
            findViewById(R.id.date_arr_left).setVisibility(View.GONE);
            findViewById(R.id.date_arr_right).setVisibility(View.GONE);
            findViewById(R.id.date_buttonH).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
            ((Button) findViewById(R.id.date_buttonH)).setTextColor(Color.BLACK);
            ((Button) findViewById(R.id.date_buttonH)).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
            findViewById(R.id.act_rl).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
            findViewById(R.id.zoom_btns_ll).setVisibility(View.GONE);
            findViewById(R.id.my_location_ll).setVisibility(View.GONE);
            findViewById(R.id.menu_btn_ll).setVisibility(View.GONE);
            findViewById(R.id.date_arr_left).setVisibility(View.GONE);
            findViewById(R.id.date_arr_right).setVisibility(View.GONE);
            // refreshTileOverlays only changes ColorFilterOverlay instances already on the map. If
            // a refresh has cleared them, nothing is recolored.
            refreshTileOverlays(true);
        } else {
            findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.top_date_nav_ll).setBackgroundColor(ThemeUtils.resolveColor(activity, R.attr.map_hdr_bar_bgcolor));
            findViewById(R.id.date_arr_left).setVisibility(View.VISIBLE);
            findViewById(R.id.date_arr_right).setVisibility(View.VISIBLE);
            findViewById(R.id.date_buttonH).setBackgroundResource(ThemeUtils.resolveResId(activity, R.attr.map_btn_bg));
            ((Button) findViewById(R.id.date_buttonH)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.mainCalTopBtnTextColor));
            findViewById(R.id.act_rl).setBackgroundResource(ThemeUtils.resolveResId(activity, R.attr.calActBgColor));
            findViewById(R.id.zoom_btns_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.my_location_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_btn_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.date_arr_left).setVisibility(View.VISIBLE);
            findViewById(R.id.date_arr_right).setVisibility(View.VISIBLE);
            refreshTileOverlays(false);
        }
    }

    /**
     * Returns true when the app may not yet write system settings, after opening the system page
     * where the user can grant that. Callers then stop, so the user has to tap again after
     * granting. Returns false when the permission is already held.
     */
    private boolean ensureWriteSettings(Context ctx) {
        boolean needsPermission = !Settings.System.canWrite(getApplicationContext());
        if (needsPermission) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Hides the navigation bar and lays the window out behind the system bars. Map theme 1 also
     * adds LIGHT_STATUS_BAR for dark status icons. It is called again on focus, taps and menu
     * actions, because the system clears the hide flags once the user reveals the bars.
     */
    private void updateSystemUi() {
        if (1 == ThemeUtils.getMapTheme(activity)) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        decorView.invalidate();
    }

    /**
     * Adds the gesture overlay, restores the tracking preference, picks a target point and draws
     * the marker. Runs at the end of onCreate, and again after the theme dialog closes without a
     * restart.
     */
    private void restoreTracking() {

        if (viewMode == 1) {
            // The overlay draws nothing and exists only to catch gestures. Both handlers return
            // false, so the map and the other overlays still receive the event.
            Overlay gmOverlay = new Overlay(resourceProxy) {
                @Override
                protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                    super.onScroll(e1, e2, distanceX, distanceY, mapView);
                    // For example, a scroll at time 0 leaves fixes at 3 s and 9 s off-center, and
                    // a fix at 11 s animates the map back to the position.
                    userScrollUntil = System.currentTimeMillis() + 10000;
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
                    super.onSingleTapConfirmed(event, mapView);
                    updateSystemUi();
                    activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                    return false;
                }

            };
            mapView.getOverlays().add(gmOverlay);
        }
        ((LinearLayout) findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
        // A stored "1" turns tracking on and any other stored value turns it off. When nothing is
        // stored, the gpe intent extra read in onCreate stays in effect.
        if (null != DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation))) {
            if (DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation)).equals("1")) {
                trackingLocation = true;
            } else {
                trackingLocation = false;
            }
        }
        // setTracking runs in both branches, so the button icon and the stored preference always
        // end up matching trackingLocation.
        if (trackingLocation) {
            setTracking(true);
        } else {
            setTracking(false);
        }
        targetLat = -1.0;
        targetLng = -1.0;
        // Coordinates passed in the intent take priority. The stored last location is used only
        // when the intent carries neither.
        if ((null != activity.getIntent()) && (activity.getIntent().hasExtra("lat") && activity.getIntent().hasExtra("lng"))) {
            targetLat = activity.getIntent().getDoubleExtra("lat", -1.0);
            targetLng = activity.getIntent().getDoubleExtra("lng", -1.0);
        }
        if (targetLat == -1.0 && targetLng == -1.0) {

            String gpsloc = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation));
            // The stored form is "lat,lng", as gpsListener writes it. For example, "10.5,20.25"
            // splits into two numbers. A value with any other number of commas is ignored, and a
            // part that fails to parse resets both coordinates to -1.
            if (gpsloc != null && gpsloc.contains(",")) {
                String gpslocArr[] = gpsloc.split(",");
                if (gpslocArr.length == 2) {
                    try {
                        targetLat = Double.parseDouble(gpslocArr[0]);
                        targetLng = Double.parseDouble(gpslocArr[1]);
                    } catch (Exception e) {
                        targetLat = -1;
                        targetLng = -1;
                    }
                }
            }
        }
        // The marker is drawn as soon as either coordinate is set, so a stored location shows
        // before the first fix arrives.
        if (targetLat != -1.0 || targetLng != -1.0) {
            Location ll = new Location("gps");
            ll.setLatitude(targetLat);
            ll.setLongitude(targetLng);
            updateLocationMarker(ll, 0);
        }
    }

    /**
     * Detaches the old marker overlay and builds a new one. An arrow item is added only when l is
     * non-null, tracking is on, viewMode is 1 and a fix exists in lastLocation. The arrow is
     * rotated by lastLocation's bearing.
     */
    private void updateLocationMarker(Location l, float bearing) {
        Location location = new Location("gps");

        // The old overlay is emptied, then detached, so only the overlay built below can hold the
        // marker.
        if (markerOverlay != null) {
            markerOverlay.removeAllItems();
        }
        if (markerOverlay != null) {
            mapView.getOverlays().remove(markerOverlay);
        }
        if (l != null && trackingLocation) {
            // The marker is placed from the last tracked fix; before the first fix arrives it is
            // placed from l, the stored or intent target passed by restoreTracking.
            GeoPoint my_location = (currentLat != -1 || currentLng != -1)
                    ? new GeoPoint(currentLat, currentLng) : new GeoPoint(l.getLatitude(), l.getLongitude());

            // Recenters only when no scroll happened in the last 10 seconds, so a user who pans
            // away is not pulled back at once.
            if (System.currentTimeMillis() > userScrollUntil) {
                mapView.getController().animateTo(my_location);
            }
            OverlayItem markerOverlayItem = new OverlayItem("a", "n", my_location);
            // Before the first fix lastLocation is null, so no item is added and the new overlay
            // stays empty.
            if ((viewMode == 1) && (null != lastLocation)) {
                markerOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                BearingMarker user_icon = new BearingMarker(activity, lastLocation.getBearing());
                // mapScale 1 uses the base size, 2 the _m size, and any other value the _l size. s
                // and s2 read the same dimension, so the scaled bitmap is square.
                int s1 = R.dimen.currLocMarker_size;
                if (mapScale == 1) {
                    s1 = R.dimen.currLocMarker_size;
                } else if (mapScale == 2) {
                    s1 = R.dimen.currLocMarker_size_m;
                } else {
                    s1 = R.dimen.currLocMarker_size_l;
                }
                int s = activity.getResources().getDimensionPixelSize(s1);
                int s2 = activity.getResources().getDimensionPixelSize(s1);
                user_icon.setImageBitmap(Bitmap.createScaledBitmap(ThemeUtils.getBitmap(activity, R.drawable.map_ic_nav_arrow_r), s, s2, true));
                markerOverlayItem.setMarker(user_icon.getDrawable());
                markerOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                overlayItems.add(markerOverlayItem);
            }
        }
        ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
        // With a null l, as setTracking passes, no new overlay is built. The old, now empty
        // markerOverlay is re-added below, so the marker disappears while the overlay stays in the
        // list.
        if (l != null) {
            // Both handlers return true, so taps and long presses on the marker are consumed and
            // go no further.
            this.markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                    return true;
                }

                public boolean onItemLongPress(final int index, final OverlayItem item) {
                    return true;
                }
            }, resourceProxy);
        }
        if (markerOverlay != null) {
            mapView.getOverlays().add(markerOverlay);
        }
        // The invalidate is posted, so the redraw runs on the UI thread after the overlay list has
        // changed.
        handler.post(new Runnable() {
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * A brightness mode of 1 (automatic) shows "Auto" with a check mark. Otherwise the label shows
     * the manual level as a percentage using integer math: 128 gives 12800/255 = 50%, and 255
     * gives 100%. An unset level defaults to 1, which shows 0%.
     */
    private void updateBrightnessLabel() {
        ContentResolver cr = activity.getContentResolver();
        int autoBrightness = Settings.System.getInt(cr,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (autoBrightness == 1) {
            ((TextView) findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        } else {
            int br = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 1);
            ((TextView) findViewById(R.id.br_auto_lbl)).setText(br * 100 / 255 + "%");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }

    /**
     * Adds a fresh filter overlay using the stored color mode id (default 1) and the current zoom.
     * The location button gets a nearly transparent dark background with alpha 10 of 255.
     */
    private void addTileOverlay() {
        if (viewMode != 1) {
            return;
        }
        ColorFilterOverlay colorFilterOverlay;

        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        ((LinearLayout) findViewById(R.id.my_location_ll)).setBackgroundColor(Color.argb(10, 0, 0, 0));
        colorFilterOverlay = new ColorFilterOverlay(this.mapView.getTileProvider(), activity);
        colorFilterOverlay.setColorMode(1,
                sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1),
                this.mapView.getZoomLevel());
        mapView.getOverlays().add(colorFilterOverlay);
        mapView.invalidate();
    }

    /**
     * Recolors only existing filter overlays. dark_mode forces id 5, and otherwise the stored id
     * is used, defaulting to 1. The current zoom is passed along because setColorMode takes it.
     */
    private void refreshTileOverlays(boolean dark_mode) {
        int colorFilterId = 0;
        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        for (Overlay projectedOverlay : mapView.getOverlays()) {
            if (projectedOverlay instanceof ColorFilterOverlay) {
                if (dark_mode) {
                    colorFilterId = 5;
                } else {
                    colorFilterId = sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
                }
                ((ColorFilterOverlay) projectedOverlay).setColorMode(1, colorFilterId, mapView.getZoomLevel());
            }
        }

    }

    /**
     * The spinner is hidden for every result, since handleItemMenu shows it before opening
     * MapItemLocationAct. Only RESULT_OK goes further. Any OK result, including a return from
     * editing, ends in updateDateLabel, which refreshes the map.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID)) {
            // A year of 0 or less leaves the day unchanged, but the map is still refreshed below.
            // When it is set, the day is fixed at 00:00:01.
            if (data.getExtras().getInt("y") > 0) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.SECOND, 1);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
                cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
                cal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                selectedDateMillis = cal.getTimeInMillis();
            }
        }
        updateDateLabel();
    }

    /**
     * The layout listener unregisters itself after its first pass. Registering it again here makes
     * the margins get recomputed after a configuration change such as rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutListener != null) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                    layoutListener);
        }
    }
    OnGlobalLayoutListener layoutListener = null;

    /**
     * applyMapTheme runs before setContentView, so any theme it sets is in place when the layout
     * inflates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyMapTheme(activity);
        setContentView(R.layout.mapv2_osm_act);

        decorView = getWindow().getDecorView();
        // A one-shot listener that places the overlay controls below the status area once the
        // window frame is known.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                decorView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(layoutListener);
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                int ids[] = new int[]{R.id.menu_btn_ll, R.id.my_location_ll, R.id.top_date_nav_ll};
                for (int i = 0; i < ids.length; i++) {
                    int id = ids[i];
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(id)
                            .getLayoutParams();

                    if (id == R.id.top_date_nav_ll) {
                        // The date bar sits at rect.top. The menu and location buttons sit below
                        // it. For example, with rect.top 60, a frame height of 120 and padding of
                        // 16, their top margin is 196.
                        params.topMargin = rect.top;
                    } else {
                        params.topMargin = rect.top
                                + getResources()
                                .getDimensionPixelSize(
                                        R.dimen.main_panel_top_dateSelFrame_height)
                                + getResources()
                                .getDimensionPixelSize(
                                        R.dimen.dialog_layout_padding);
                    }
                    findViewById(id).setLayoutParams(params);
                }

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int pxRealScreenHeight = size.y;

                if (rect.bottom - pxRealScreenHeight - rect.top <= 0) {
                    getResources()
                            .getDimensionPixelSize(R.dimen.dialog_layout_padding);
                }
                // The zoom buttons lose their bottom margin and get padding on the left, right and
                // bottom instead.
                int padding = getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.zoom_btns_ll).getLayoutParams();
                params.bottomMargin = 0;
                findViewById(R.id.zoom_btns_ll).setPadding(padding, 0, padding, padding);

            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener);
        // The extra ee hides the back button. Without it, back cancels and finishes with
        // RESULT_CANCELED.
        if (getIntent().hasExtra("ee")) {
            findViewById(R.id.back_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }

        if ((getIntent() != null) && (getIntent().getIntExtra("scsh", 0) == 1)) {
            screenshotMode = true;
        } else {
            screenshotMode = false;
        }
        // Defaults to false when the gpe extra is absent. restoreTracking may override it from the
        // stored preference.
        trackingLocation = getIntent().getBooleanExtra("gpe", false);
        dbHelper = new DatabaseHelper(activity);
        Calendar cal = Calendar.getInstance();
        todayMillis = cal.getTimeInMillis();
        // The intent day is used only when y, m and d are all present. m is zero-based, as
        // Calendar.MONTH expects.
        int y = getIntent().getIntExtra("y", -1), m = getIntent().getIntExtra("m", -1), d = getIntent().getIntExtra("d", -1);
        // The time is set to 00:00:01. With no day extras this gives today.
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        if (y != -1 && m != -1 && d != -1) {
            cal.set(Calendar.YEAR, y);
            cal.set(Calendar.MONTH, m);
            cal.set(Calendar.DAY_OF_MONTH, d);
        }
        selectedDateMillis = cal.getTimeInMillis();

        // At this point mapView is still null, so the refreshMap inside updateDateLabel returns at
        // once. Only the label is set, and the map is first filled in onStart.
        updateDateLabel();
        // Supplies the tile source and the zoom limits used by the zoom buttons.
        mapConfig = new DefaultTileSourceConfig();

        try {
            // Each tile setup step swallows its own exception, so the map still opens if one of
            // them fails.
            OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.hr2g.free");
        } catch (Exception e4) {
        }

        // With non-default storage, tiles are cached under the map directory's tiles subfolder,
        // and offline archives are read from the map directory itself.
        if (!new ConfigHolder().usesDefaultPaths(this.getApplicationContext())) {
            File tilesDir = new File(StoragePaths.getMapDir(activity));
            try {
                tilesDir.mkdir();
            } catch (Exception e) {
            }
            try {
                new File(tilesDir.getPath() + "/tiles").mkdirs();
            } catch (Exception e4) {
            }
            try {
                OpenStreetMapTileProviderConstants.setCachePath(tilesDir.getPath() + "/tiles");
            } catch (Exception e) {
            }
            try {
                OpenStreetMapTileProviderConstants.setOfflineMapsPath(tilesDir.getPath());
            } catch (Exception e) {
            }
        }

        this.mapView = (MapView) this.findViewById(R.id.map);
        this.mapView.setTileSource(mapConfig.getTileSource());
        mapView.setUseDataConnection(false); // fetches no tiles: the map draws from the tile cache and offline folders
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        currentZoom = defaultZoom;
        mapView.getController().setZoom(currentZoom);
        // This cap is replaced a few lines below by the tile config's maximum.
        mapView.setMaxZoomLevel(19);

        // The filter takes the zoom level as input, so it is reapplied after every zoom. The
        // stored color mode is read each time, so a changed setting takes effect.
        mapView.setMapListener(new MapAdapter() {
            @Override
            public boolean onZoom(final ZoomEvent e) {
                for (Overlay projectedOverlay : mapView.getOverlays()) {
                    if (projectedOverlay instanceof ColorFilterOverlay) {
                        ColorFilterOverlay colorFilterOverlay = (ColorFilterOverlay) projectedOverlay;
                        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                        colorFilterOverlay.setColorMode(1,
                                sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1),
                                mapView.getZoomLevel());
                    }
                }
                return super.onZoom(e);
            }

        });
        // The base filter is added before all other overlays, so it lies beneath them until
        // refreshMap clears the list.
        ColorFilterOverlay colorFilterOverlay = new ColorFilterOverlay(this.mapView.getTileProvider(), getApplicationContext());
        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        colorFilterOverlay.setColorMode(1,
                sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1),
                mapView.getZoomLevel());
        mapView.getOverlays().add(colorFilterOverlay);

        resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
        gpsIcon = getResources().getDrawable(R.drawable.ic_gps_on);
        mapView.setMinZoomLevel(mapConfig.getMinZoomLevel());
        mapView.setMaxZoomLevel(mapConfig.getMaxZoomLevel());

        locationManager = (LocationManager) activity.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        ((LinearLayout) findViewById(R.id.my_location_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The location button toggles tracking. setTracking updates the icon and the
                // stored preference.
                if (trackingLocation) {
                    setTracking(false);
                } else {
                    setTracking(true);
                }
            }
        });

        ((ImageView) findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (null == mapConfig) {
                    return;
                }
                if (null == mapView) {
                    return;
                }
                // At the config's minimum zoom the click only triggers a redraw.
                if (mapView.getZoomLevel() > mapConfig.getMinZoomLevel()) {
                    mapView.getController().setZoom(mapView.getZoomLevel() - 1);
                }
                handler.post(new Runnable() {
                    public void run() {
                        mapView.invalidate();
                    }
                });
            }
        });
        ((ImageView) findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (null == mapConfig) {
                    return;
                }
                if (null == mapView) {
                    return;
                }
                // At the config's maximum zoom the click only triggers a redraw.
                if (mapView.getZoomLevel() < mapConfig.getMaxZoomLevel()) {
                    mapView.getController().setZoom(mapView.getZoomLevel() + 1);
                }
                handler.post(new Runnable() {
                    public void run() {
                        mapView.invalidate();
                    }
                });
            }
        });

        ((ImageButton) findViewById(R.id.date_arr_left)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View source) {
                // Both arrows share changeDate, which reads the view id to choose the direction.
                changeDate(source);
            }
        });
        ((ImageButton) findViewById(R.id.date_arr_right)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View source) {
                changeDate(source);
            }
        });
        ((Button) findViewById(R.id.date_buttonH)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View source) {
                // Opens DatePickerAct seeded with the current day, with a zero-based month. The
                // result comes back to onActivityResult under DATE_SELECT_ACTIVITY_ID.
                Intent intent;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(selectedDateMillis);
                intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", R.id.date_buttonH);

                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DATE));
                startActivityForResult(intent, getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID));
            }
        });
        findViewById(R.id.br_auto_cb).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View source) {
                // Flips the brightness mode, 0 to 1 or 1 to 0, only once the write permission is
                // held.
                if (ensureWriteSettings(getApplicationContext())) {
                    return;
                } else {
                    ContentResolver cr = activity.getContentResolver();
                    int autoBrightness = Settings.System.getInt(cr,
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            autoBrightness == 0 ? 1 : 0);
                    updateBrightnessLabel();
                }
            }
        });
        findViewById(R.id.br_plus_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View source) {
                if (ensureWriteSettings(getApplicationContext())) {
                    return;
                } else {
                    int br = Settings.System.getInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, 1);
                    // The step grows with the level: 60 becomes 65, 100 becomes 115, and 230
                    // becomes 255, since anything above 240 is capped to 255. Manual mode is then
                    // forced.
                    if (br > 70) {
                        if (br > 150) {
                            br += 25;
                        } else {
                            br += 15;
                        }
                        if (br > 240) {
                            br = 255;
                        }
                    } else {
                        br += 5;
                    }
                    Settings.System.putInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, br);
                    Settings.System.putInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    updateBrightnessLabel();
                }
            }
        });
        findViewById(R.id.br_minus_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View source) {
                if (ensureWriteSettings(getApplicationContext())) {
                    return;
                } else {
                    int br = Settings.System.getInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, 1);
                    // The step shrinks at low levels: 200 becomes 175, 100 becomes 85, and 5
                    // becomes 0, which is then raised to 2. Only values of 70 or less are clamped.
                    if (br > 70) {
                        if (br > 150) {
                            br -= 25;
                        } else {
                            br -= 15;
                        }
                    } else {
                        br -= 5;
                        if (br < 2) {
                            br = 2;
                        }
                    }
                    Settings.System.putInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, br);
                    Settings.System.putInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    updateBrightnessLabel();
                }
            }
        });
        // Closes the brightness panel and the footer first, then shows the item menu. The chosen
        // button's id reaches menuCallback in arg1.
        findViewById(R.id.menu_btn_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                (new FooterAnimator()).hideFooterIfVisible(activity);
                ItemMenuDialog dlg = new ItemMenuDialog();
                dlg.show(activity, menuCallback);
            }
        });
        // These run last, after locationManager and the listeners exist, because setTracking
        // returns early without a location manager.
        addTileOverlay();
        restoreTracking();

    }

    /**
     * Handles menu choices by the button id in m.arg1. updateSystemUi runs first, since the dialog
     * can bring the system bars back.
     */
    Handler.Callback menuCallback = new Handler.Callback() {
        public boolean handleMessage(final Message m) {
            updateSystemUi();
            switch (m.arg1) {
                case R.id.share_loc_btn:
                    // Print flow: the screen is switched to header mode, act_rl is drawn into an
                    // ARGB_8888 bitmap of the same size, and that bitmap is printed scaled to fit
                    // the page.
                    setHeaderMode(true);
                    View v = findViewById(R.id.act_rl);
                    Bitmap b = Bitmap.createBitmap(v.getWidth(), v
                            .getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    v.draw(c);
                    PrintHelper sndr = new PrintHelper(activity);
                    sndr.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                    sndr.printBitmap(getString(R.string.text_AppointmentsMap_filePrefix), b);
                    break;
                case R.id.day_night_mode_btn:
                    updateSystemUi();
                    // The brightness dialog opens 200 ms after updateSystemUi. Its own callback
                    // maps d1, d2, n1 and n2 to theme ids 1 through 4.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BrightnessDialogHelper.show(activity, new Handler.Callback() {
                                public boolean handleMessage(final Message m) {
                                    int dispThemeId = -1;
                                    switch (m.arg1) {
                                        case R.id.d1_btn:
                                            dispThemeId = 1;
                                            break;
                                        case R.id.d2_btn:
                                            dispThemeId = 2;
                                            break;
                                        case R.id.n1_btn:
                                            dispThemeId = 3;
                                            break;
                                        case R.id.n2_btn:
                                            dispThemeId = 4;
                                            break;
                                        // Opens the in-screen brightness panel when the write
                                        // permission is held, and returns without touching the
                                        // theme.
                                        case R.id.set_bright_btn:
                                            if (!ensureWriteSettings(getApplicationContext())) {
                                                updateSystemUi();
                                                updateBrightnessLabel();
                                                activity.findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
                                            }
                                            return true;
                                    }
                                    // The restart intent carries tracking, screenshot mode, the
                                    // selected day and any target coordinates, so a reopened map
                                    // shows the same state. When switchTheme returns true the
                                    // callback stops. Otherwise the filter and the tracking
                                    // overlay are added again.
                                    if (dispThemeId != -1) {
                                        Intent intent = new Intent(activity, activity.getClass());
                                        intent.putExtra("gpe", trackingLocation);
                                        if (null != getIntent()) {
                                            intent.putExtra("scsh", getIntent().getIntExtra("scsh", 0));
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTimeInMillis(selectedDateMillis);
                                            intent.putExtra("y", cal.get(Calendar.YEAR));
                                            intent.putExtra("m", cal.get(Calendar.MONTH));
                                            intent.putExtra("d", cal.get(Calendar.DATE));
                                            if (getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
                                                intent.putExtra("lat", getIntent().getDoubleExtra("lat", -1));
                                                intent.putExtra("lng", getIntent().getDoubleExtra("lng", -1));
                                            }
                                        }
                                        boolean ok_clk = false;
                                        if (true == ThemeUtils.switchTheme(activity, dispThemeId, intent)) {
                                            ok_clk = true;
                                        }
                                        if (ok_clk == true) {
                                            return true;
                                        }
                                    }

                                    addTileOverlay();
                                    restoreTracking();
                                    return false;
                                }
                            });
                        }
                    }, 200);
                    return false;
                // Cycles the view scale 1 → 2 → 3 → 1 using scaleX and scaleY.
                case R.id.map_x2_btn:
                    MapView mapView = (MapView) findViewById(R.id.map);
                    if (mapView != null) {
                        if (mapScale == 1) {
                            mapScale = 2;
                        } else if (mapScale == 2) {
                            mapScale = 3;
                        } else {
                            mapScale = 1;
                        }
                        mapView.setScaleX(mapScale);
                        mapView.setScaleY(mapScale);
                        // The marker is rebuilt at the target only when both coordinates are set,
                        // so its icon size follows the new mapScale.
                        if (targetLat != -1.0 && targetLng != -1.0) {
                            Location ll = new Location("gps");
                            ll.setLatitude(targetLat);
                            ll.setLongitude(targetLng);
                            updateLocationMarker(ll, 0);
                        }

                    }
                    break;
                // Fixed zoom presets: 13 for zoom_l, 15 for zoom_m and 18 for zoom_h.
                case R.id.zoom_l_btn:
                    mapView = (MapView) findViewById(R.id.map);
                    if (mapView != null) {
                        mapView.getController().setZoom(13);
                    }
                    break;
                case R.id.zoom_m_btn:
                    mapView = (MapView) findViewById(R.id.map);
                    if (mapView != null) {
                        mapView.getController().setZoom(15);
                    }
                    break;
                case R.id.zoom_h_btn:
                    mapView = (MapView) findViewById(R.id.map);
                    if (mapView != null) {
                        mapView.getController().setZoom(18);
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * The menu key opens the same dialog as the menu button. Returning false keeps the platform
     * options menu from being displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
        (new FooterAnimator()).hideFooterIfVisible(activity);
        ItemMenuDialog dlg = new ItemMenuDialog();
        dlg.show(activity, menuCallback);

        return false;
    }

    /**
     * Unregisters the layout listener and the GPS listener and closes the database helper.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        if (null != locationManager && null != gpsListener) {
            locationManager.removeUpdates(gpsListener);
        }

        if (null != dbHelper) {
            dbHelper.close();
        }
    }

    /**
     * Back first closes an open brightness panel. A second press finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (findViewById(R.id.brightness_dlg).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                    return true;
                }
                {
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the map center as floats under lkmca and lkmco, which onStart reads back. Float keeps
     * about seven significant digits.
     */
    protected void onPause() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));
        editor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
        editor.commit();
        super.onPause();
    }

    /**
     * A result of 0 from PermissionHelper retries setTracking(true), which completes the tracking
     * request that had been waiting for the permission.
     */
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        if (PermissionHelper.onPermissionResult(activity, handler, requestCode, permissions, grantResults) == 0) {
            setTracking(true);
        }
    }

    /**
     * Restores the normal header and controls, which also undoes the print layout once the
     * activity resumes.
     */
    protected void onResume() {
        super.onResume();

        setHeaderMode(false);
    }

    /**
     * The target point is used first, and a saved center overrides it whenever either saved key is
     * not -1. refreshMap then rebuilds every overlay.
     */
    protected void onStart() {
        super.onStart();
        updateSystemUi();

        GeoPoint lastMapCenter = null;
        if (!(targetLat == -1.0 && targetLng == -1.0)) {
            lastMapCenter = new GeoPoint(targetLat, targetLng);
        }
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if (!(sharedPref.getFloat("lkmca", -1) == -1.0 && sharedPref.getFloat("lkmco", -1) == -1.0)) {
            lastMapCenter = new GeoPoint(new Double(sharedPref.getFloat("lkmca", -1)), new Double(sharedPref.getFloat("lkmco", -1)));
        }
        if (lastMapCenter != null) {
            mapView.getController().setCenter(lastMapCenter);
            mapView.invalidate();
        }

        refreshMap(true);
    }

    /**
     * The system UI flags are applied again whenever the window regains focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            updateSystemUi();
        }
    }

    /**
     * GPS listener registered by setTracking. It records the fix and persists it, then posts the
     * marker update to the UI thread.
     */
    final LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(final Location loc) {
            // Fixes are ignored unless tracking is on or screenshot mode is active.
            if (!(trackingLocation == true || screenshotMode == true)) {
                return;
            }

            currentLat = loc.getLatitude();
            currentLng = loc.getLongitude();
            if (lastLocation == null) {
                lastLocation = new Location("gps");
            }
            lastLocation.set(loc);
            // Stored as "lat,lng", which restoreTracking parses on the next start.
            DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation), loc.getLatitude() + "," + loc.getLongitude());
            handler.post(new Runnable() {
                public void run() {
                    // In screenshot mode the fix is overwritten with fixed position, bearing and
                    // speed values before it is drawn.
                    if (screenshotMode == true) {
                        loc.setLatitude(52.614044);
                        loc.setLongitude(13.687142);
                        loc.setBearing((float) 348);
                        loc.setSpeed(12);
                        currentLat = loc.getLatitude();
                        currentLng = loc.getLongitude();
                    }
                    // Positions of (-1, -1) and (0, 0) are dropped without redrawing.
                    if ((loc == null) || (loc.getLatitude() == -1.0 && loc.getLongitude() == -1)) {
                        return;
                    } else if (loc.getLatitude() == 0.0 && loc.getLongitude() == 0.0) {
                        return;
                    } else {
                        // The bearing is -1 when the fix has none. The field keeps the last real
                        // bearing.
                        float bearing = -1;
                        if (loc.hasBearing()) {
                            bearing = loc.getBearing();
                            MapMainOSMAct.this.bearing = bearing;
                        }
                        updateLocationMarker(loc, bearing);
                    }
                }
            });
        }

        public void onStatusChanged(String s, int i, Bundle b) {
        }

        public void onProviderDisabled(String s) {
        }

        public void onProviderEnabled(String s) {
        }
    };

    /**
     * Turns GPS updates on or off, stores the choice as "1" or "0", sets the button icon and
     * redraws the marker. Nothing happens when locationManager is null.
     */
    private void setTracking(boolean on) {
        if (locationManager == null) {
            return;
        }
        if (on) {
            // true means a permission request is pending. onRequestPermissionsResult calls this
            // method again once it is granted.
            if (true == PermissionHelper.requestPermissions(this, handler, 2)) {
                return;
            }
            LocationManager locationManager = (LocationManager) activity.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            try {
                boolean isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                // When the GPS provider is off, the location settings screen opens after 800 ms.
                // Updates are still requested below.
                if (!isGPSEnabled) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }, 800);
                }
            } catch (Exception e) {
            }
            try {

                // Requests updates with a 4 ms minimum time and a 5 m minimum distance. The stored
                // flag, the state and the icon change only if the request succeeds; a
                // SecurityException leaves them as they were.
                this.locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 4, 5, gpsListener);
                DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "1");
                trackingLocation = true;
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(ThemeUtils.resolveResId(activity, R.attr.ic_map_gps_btn_on));
            } catch (SecurityException e) {
            }
        } else {
            // Stops the updates, stores "0" and shows the off icon.
            locationManager.removeUpdates(gpsListener);
            DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "0");
            trackingLocation = false;
            ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(ThemeUtils.resolveResId(activity, R.attr.ic_map_gps_btn_off));
        }
        // The null location clears the marker without rebuilding it.
        updateLocationMarker(null, 0);
    }

    /**
     * Rebuilds the whole overlay list for the selected day. refreshMap runs doInBackground
     * directly, and the rebuild itself is posted to handler.
     */
    class MapRefreshTask extends AsyncTask<Void, Void, Integer> {
        String label = "", subtitle = "";
        Activity context = null;
        boolean fullRedraw = false;

        final MapMainOSMAct getMapActivity() {
            return MapMainOSMAct.this;
        }

        public MapRefreshTask(Activity context, boolean fullRedraw) {
            this.context = context;
            this.fullRedraw = fullRedraw;
        }

        /**
         * Returns 1 in every case. The posted Runnable does the work on the UI thread.
         */
        protected Integer doInBackground(Void... params) {
            if (context == null) {
                return 1;
            }
            int result = 1;
            try {
                handler.post(new Runnable() {
                    public void run() {
                        Overlay gmOverlay = new Overlay(resourceProxy) {
                            @Override
                            protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
                            }

                            @Override
                            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
                                super.onScroll(e1, e2, distanceX, distanceY, mapView);
                                userScrollUntil = System.currentTimeMillis() + 10000;
                                return false;
                            }

                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
                                super.onSingleTapConfirmed(event, mapView);
                                updateSystemUi();
                                activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                                return false;
                            }

                        };

                        // Clearing removes every overlay, the ColorFilterOverlay added in onCreate
                        // included. After this only the gesture overlay, the reservation overlays
                        // and the location marker are present, so later setColorMode loops in
                        // onZoom and refreshTileOverlays find no filter unless plotDayItemsOnMap
                        // adds one.
                        mapView.getOverlays().clear();
                        mapView.getOverlays().add(gmOverlay);
                        // Plots the selected day's reservations. The map scale and the fullRedraw
                        // flag are passed along.
                        ReservationMapHelper.plotDayItemsOnMap(context, getMapActivity().dbHelper, handler,
                                mapView, resourceProxy, getMapActivity().rowIdMap,
                                getMapActivity().selectedDateMillis, mapScale, fullRedraw);
                        // Added after the reservations, so the marker draws on top of them.
                        updateLocationMarker(lastLocation, bearing);
                        // The center is saved after each refresh as well as in onPause.
                        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));
                        editor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
                        editor.commit();
                    }
                });
            } catch (final Exception e) {
            }
            return result;
        }

        /**
         * This hook and onPreExecute run when the task is started through execute. refreshMap
         * calls doInBackground directly, so they are not reached from there.
         */
        protected void onPostExecute(Integer result) {
            if (context == null) {
                return;
            }
            handler.post(
                    new Runnable() {
                        public void run() {
                            ((RelativeLayout) context
                                    .findViewById(R.id.running_circle_progress_rl))
                                    .setVisibility(View.GONE);
                        }
                    });
        }

        protected void onPreExecute() {
            if (context == null) {
                return;
            }
            handler.post(
                    new Runnable() {
                        public void run() {
                            ((RelativeLayout) context
                                    .findViewById(R.id.running_circle_progress_rl))
                                    .setVisibility(View.VISIBLE);
                        }
                    });
        }

    }

    /**
     * Returns at once while mapView is null, which happens for the call from updateDateLabel in
     * onCreate.
     */
    public void refreshMap(boolean fullRedraw) {
        if (null == mapView) {
            return;
        }
        MapRefreshTask mapTask = new MapRefreshTask(activity, fullRedraw);
        mapTask.doInBackground();
    }

    /**
     * Sets the date button text to the localized weekday plus the date, then refreshes the map for
     * that day.
     */
    void updateDateLabel() {
        Button dateButton = (Button) findViewById(R.id.date_buttonH);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedDateMillis);

        String wdayStr = "";
        String dateStr = "";

        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                wdayStr = activity.getString(R.string.text_weekday_Sun);
                break;
            case Calendar.MONDAY:
                wdayStr = activity.getString(R.string.text_weekday_Mon);
                break;
            case Calendar.TUESDAY:
                wdayStr = activity.getString(R.string.text_weekday_Tue);
                break;
            case Calendar.WEDNESDAY:
                wdayStr = activity.getString(R.string.text_weekday_Wed);
                break;
            case Calendar.THURSDAY:
                wdayStr = activity.getString(R.string.text_weekday_Thu);
                break;
            case Calendar.FRIDAY:
                wdayStr = activity.getString(R.string.text_weekday_Fri);
                break;
            case Calendar.SATURDAY:
                wdayStr = activity.getString(R.string.text_weekday_Sat);
                break;
            default:
                break;
        }
        // Gives the day of month without padding, the locale's short month name and a four-digit
        // year.
        dateStr = String.format(Locale.getDefault(), "%te %tb %tY", cal, cal,
                cal);
        dateButton.setText(wdayStr + " - " + dateStr);
        // Every label change also replots the map.
        refreshMap(true);
    }

    /**
     * Shows the action popup for one reservation. The id is stored in appointmentId for
     * handleItemMenu and sendWhatsApp. Nothing is shown when the reservation's values cannot be
     * loaded.
     */
    public void showItemMenu(long id, final View source) {
        appointmentId = id;
        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.create(activity, R.layout.hour_item_click_simple_dialog_hr2g);
        View dialogView = dialogBuilder.getView();
        final PopupWindow popup = dialogBuilder.getPopup();
        ContentValues c = AppointmentDb.getAppointmentValues(appointmentId, activity, dbHelper);
        if (c == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        // The title is built from the stored year, month, day, hour and minute fields.
        cal.set(c.getAsInteger(getString(R.string.tc_rsv_year)).intValue(),
                c.getAsInteger(getString(R.string.tc_rsv_month)).intValue(),
                c.getAsInteger(getString(R.string.tc_rsv_day)).intValue(),
                c.getAsInteger(getString(R.string.tc_rsv_hour)).intValue(),
                c.getAsInteger(getString(R.string.tc_rsv_minute)).intValue());
        dialogBuilder.setTitle(DateTimeFormats.formatWeekday(getApplicationContext(), cal) + " - "
                + DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) + " - "
                + DateTimeFormats.formatTime(getApplicationContext(), cal));
        ((Button) dialogView.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                handleItemMenu(v);
            }
        });
        ((Button) dialogView.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                handleItemMenu(v);
            }
        });
        ((Button) dialogView.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                handleItemMenu(v);
            }
        });
        // bit 2: e-mail contact available, bit 1: phone contact available
        int contactFlags = AppointmentDb.getContactFlags(c.getAsString(getString(R.string.tc_rsv_persons_list)),
                getApplicationContext(), dbHelper);
        // The e-mail row is shown only when contactFlags has bit 2 set.
        if ((contactFlags & 2) != 0) {
            ((Button) dialogView.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    MsgDialogs.showMessageDialog(activity, dbHelper, new DatabaseInitializer(activity), 2, 3,
                            appointmentId, null, v.getId(), source);
                }
            });
        } else {
            dialogView.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
        }
        // GSM features are enabled only by the configuration value "Y", after trimming. The call
        // and SMS rows are also hidden on devices without voice or SMS support.
        boolean useGsm = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm))
                .trim().equals("Y");
        if (!useGsm || !PhoneActions.isVoiceCapable(activity)) {
            dialogView.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }
        if (!useGsm || !PhoneActions.isSmsCapable(activity)) {
            dialogView.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
        }
        // SMS and call actions are wired only when GSM is on and a phone contact exists; otherwise
        // both rows are hidden.
        if (useGsm && (contactFlags & 1) != 0) {
            ((Button) dialogView.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    MsgDialogs.showMessageDialog(activity, dbHelper, new DatabaseInitializer(activity), 2, 4,
                            appointmentId, null, v.getId(), source);
                }
            });
            ((Button) dialogView.findViewById(R.id.hour_item_menu_call)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    MsgDialogs.showMessageDialog(activity, dbHelper, new DatabaseInitializer(activity), 1, 4,
                            appointmentId, null, v.getId(), source);
                }
            });
        } else {
            dialogView.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
            dialogView.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }
        // The chat-app row appears only when ContactActions reports the app installed and a phone
        // contact exists.
        if (ContactActions.isWhatsAppInstalled(activity) && (contactFlags & 1) != 0) {
            dialogView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    MsgDialogs.showMessageDialog(activity, dbHelper, new DatabaseInitializer(activity), 1, 4,
                            appointmentId, null, v.getId(), source);
                }
            });
        } else {
            dialogView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }
        Button gpsButton = (Button) dialogView.findViewById(R.id.hour_item_menu_gps);
        ContentValues loc = AppointmentDb.getAppointmentLocation(appointmentId, activity, dbHelper);
        // Coordinates of -1 and -1 mean the reservation has no location, so the map row is hidden.
        if (loc.getAsDouble("lat") == -1 && loc.getAsDouble("lng") == -1) {
            dialogView.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.GONE);
        } else {
            gpsButton.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
            gpsButton.setEnabled(true);
            gpsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    handleItemMenu(v);
                }
            });
            dialogView.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.VISIBLE);
        }
        ((Button) dialogView.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                handleItemMenu(v);
            }
        });
        // These rows are hidden here, even though move, copy and delete had listeners attached
        // above.
        dialogView.findViewById(R.id.hour_item_menu_move2cache_ll).setVisibility(View.GONE);
        dialogView.findViewById(R.id.hour_item_menu_copy2cache_ll).setVisibility(View.GONE);
        dialogView.findViewById(R.id.hour_item_menu_delete_ll).setVisibility(View.GONE);
        dialogView.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
        dialogBuilder.show(activity, source, ThemeUtils.getPopupStyle(activity));
    }

    /**
     * Dispatches popup buttons by view id. The cache_ ids share branches with their hour_
     * counterparts. Always returns true, except when a location lookup finds no coordinates.
     */
    public boolean handleItemMenu(View source) {
        switch (source.getId()) {
            case R.id.cache_item_menu_edit:
            case R.id.hour_item_menu_edit:
                Intent intent = new Intent(this, AddAppointmentActivity.class);
                // Opens the editor for appointmentId. Its OK result refreshes the map through
                // onActivityResult.
                intent.putExtra("appointment_db_id", new Long(appointmentId));
                startActivityForResult(intent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
                break;
            case R.id.whatsapp_ll:
            case R.id.whatsapp_btn:
                sendWhatsApp();
                break;
            case R.id.cache_item_menu_gps:
            case R.id.hour_item_menu_gps:
                ContentValues c = AppointmentDb.getAppointmentLocation(appointmentId, activity, dbHelper);
                if (c.getAsDouble("lat") == -1 && c.getAsDouble("lng") == -1) {
                    return false;
                }
                // The spinner is hidden again by onActivityResult when MapItemLocationAct returns,
                // whatever its result.
                if (!screenshotMode) {
                    ((RelativeLayout) findViewById(R.id.running_circle_progress_rl))
                            .setVisibility(View.VISIBLE);
                }
                intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                intent.putExtra("lat", c.getAsDouble("lat"));
                intent.putExtra("lng", c.getAsDouble("lng"));
                startActivityForResult(intent, 31031);
                break;
        }
        return true;
    }
    /**
     * Written by showItemMenu and read by the popup actions.
     */
    long appointmentId = -1;

    /**
     * Reloads the reservation and reopens the item menu anchored on ok_btn. Returns false when the
     * reservation cannot be loaded.
     */
    private boolean sendWhatsApp() {
        ContentValues c = null;
        c = AppointmentDb.getAppointmentValues(appointmentId, activity, dbHelper);
        if (null == c) {
            return false;
        }
        showItemMenu(appointmentId, findViewById(R.id.ok_btn));
        return true;
    }

    /**
     * The left arrow steps back one day and any other source steps forward one day. Returns
     * whether the selected day changed.
     */
    public boolean changeDate(View source) {
        setTitle(getApplicationContext().getResources().getString(R.string.app_name));
        int dir_fac = -1;
        if (source.getId() == R.id.date_arr_left) {
            dir_fac = -1;
        } else {
            dir_fac = 1;
        }
        Calendar begCal = null;
        begCal = Calendar.getInstance();
        begCal.setTimeInMillis(selectedDateMillis);
        begCal.add(Calendar.DATE, (1 * dir_fac));
        // A step that lands in a year before 1971 or after 2100 is rejected, leaving the day and
        // the map unchanged.
        if ((begCal.get(Calendar.YEAR) >= 1971) && (begCal.get(Calendar.YEAR) <= 2100)) {
            selectedDateMillis = begCal.getTimeInMillis();
            updateDateLabel();
            return true;
        } else {
            return false;
        }
    }

}

package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapZoomButtons.class)
public class MapItemLocationActTest {

    @Test
    public void tapThenOkStoresTheAppointmentLocation() {
        MapTestSupport data = new MapTestSupport();
        // started as the appointment form starts it for an appointment with no location yet
        Intent intent = new Intent(data.ctx, MapItemLocationAct.class);
        intent.putExtra("l4", 0);
        intent.putExtra("lat", -1.0);
        intent.putExtra("lng", -1.0);
        intent.putExtra("ee", 123);
        intent.putExtra("lt", "Mon 5 Jan");
        MapItemLocationAct screen = Robolectric.buildActivity(MapItemLocationAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.findViewById(R.id.hdr_label)).getText().toString().endsWith("Mon 5 Jan"));

        MapView map = screen.findViewById(R.id.map);
        assertFalse(map.useDataConnection()); // no tile server is asked
        float x = map.getWidth() / 2f + 40, y = map.getHeight() / 2f - 60;
        IGeoPoint tapped = map.getProjection().fromPixels((int) x, (int) y);
        MapTestSupport.tap(map, x, y);
        // the target marker stands where the finger was
        assertEquals(tapped.getLatitude(), MapTestSupport.markers(map).getItem(0).getPoint().getLatitude(), 1e-6);

        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // what the appointment form reads back in onResume
        SharedPreferences prefs = data.ctx.getSharedPreferences(data.ctx.getPackageName(), 0);
        assertEquals(tapped.getLatitude(), prefs.getFloat(data.ctx.getString(R.string.appShPref_retValGpsLat), -1), 1e-4);
        assertEquals(tapped.getLongitude(), prefs.getFloat(data.ctx.getString(R.string.appShPref_retValGpsLng), -1), 1e-4);
    }
}

package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapZoomButtons.class)
public class MapCustomersOSMActTest {

    private final MapTestSupport data = new MapTestSupport();

    /** Opens the customers map the way the customers list's map button does (no extras). */
    private MapCustomersOSMAct open() {
        MapCustomersOSMAct screen = Robolectric.buildActivity(MapCustomersOSMAct.class,
                new Intent(data.ctx, MapCustomersOSMAct.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void twoLocatedCustomersShowTwoMarkers() {
        data.deleteAllCustomers();
        long anna = data.customer("Anna", 52.40, 13.10);
        long bert = data.customer("Bert", 52.60, 13.50);
        data.customer("Carl", -1, -1);
        MapCustomersOSMAct screen = open();

        MapView map = screen.findViewById(R.id.map);
        assertFalse(map.useDataConnection()); // no tile server is asked
        ItemizedIconOverlay<?> markers = MapTestSupport.markers(map);
        assertEquals(2, markers.size());
        assertEquals(52.60, markers.getItem(1).getPoint().getLatitude(), 1e-6);
        assertEquals(13.50, markers.getItem(1).getPoint().getLongitude(), 1e-6);
        assertEquals(anna, (long) screen.markerIds.get(0));
        assertEquals(bert, (long) screen.markerIds.get(1));

        // a tap on Bert's marker shows him in the footer
        MapTestSupport.tap(map, markers.getItem(1).getPoint());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listview_footerA).getVisibility());
        assertEquals("Bert", ((TextView) screen.findViewById(R.id.fotter_cu_name_tv)).getText().toString());
    }

    @Test
    public void oneLocatedCustomerIsCentredWithoutZoomingToABox() {
        data.deleteAllCustomers();
        data.customer("Anna", 52.40, 13.10);
        MapCustomersOSMAct screen = open();

        MapView map = screen.findViewById(R.id.map);
        // a box of one point has no size: the map only moves there, keeping its zoom
        assertFalse(map.getScroller().isFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        map.computeScroll();
        IGeoPoint center = map.getMapCenter();
        assertEquals(52.40, center.getLatitude(), 1e-3);
        assertEquals(13.10, center.getLongitude(), 1e-3);
        assertEquals(11, map.getZoomLevel());
    }
}

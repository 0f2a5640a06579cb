package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapZoomButtons.class)
public class MapMainOSMActTest {

    private final MapTestSupport data = new MapTestSupport();
    // a day with none of the sample appointments
    private final Calendar day = Calendar.getInstance();
    {
        day.add(Calendar.DAY_OF_MONTH, 40);
    }

    /** Opens the day map the way the main screen's menu does. */
    private MapMainOSMAct open() {
        Intent intent = new Intent(data.ctx, MapMainOSMAct.class);
        intent.putExtra("y", day.get(Calendar.YEAR));
        intent.putExtra("m", day.get(Calendar.MONTH));
        intent.putExtra("d", day.get(Calendar.DAY_OF_MONTH));
        MapMainOSMAct screen = Robolectric.buildActivity(MapMainOSMAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void dayWithTwoLocatedAppointmentsShowsBoth() {
        long own = data.appointment(day, 9, "first visit", "", 52.50, 13.40);
        // no location of its own: the customer's is used
        long viaCustomer = data.appointment(day, 11, "second visit", "" + data.customer("Anna", 52.40, 13.10), -1, -1);
        MapMainOSMAct screen = open();

        MapView map = screen.findViewById(R.id.map);
        assertFalse(map.useDataConnection()); // no tile server is asked
        ItemizedIconOverlay<?> markers = MapTestSupport.markers(map);
        assertEquals(2, markers.size());
        assertEquals(52.50, markers.getItem(0).getPoint().getLatitude(), 1e-6);
        assertEquals(13.40, markers.getItem(0).getPoint().getLongitude(), 1e-6);
        assertEquals(52.40, markers.getItem(1).getPoint().getLatitude(), 1e-6);
        assertEquals(13.10, markers.getItem(1).getPoint().getLongitude(), 1e-6);
        assertEquals(own, (long) screen.rowIdMap.get(0));
        assertEquals(viaCustomer, (long) screen.rowIdMap.get(1));
        // zoomed to the box of both, centred between them
        IGeoPoint center = map.getMapCenter();
        assertEquals(52.45, center.getLatitude(), 1e-3);
        assertEquals(13.25, center.getLongitude(), 1e-3);

        // a tap on the first marker shows its appointment in the footer, a tap there opens its menu
        MapTestSupport.tap(map, markers.getItem(0).getPoint());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listview_footerA).getVisibility());
        assertEquals("first visit", ((TextView) screen.findViewById(R.id.fotter_text)).getText().toString());
        screen.findViewById(R.id.listview_footerC).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertTrue(((TextView) menu.getContentView().findViewById(R.id.hdr_text_tv)).getText().toString().endsWith("9:00"));
    }

    @Test
    public void appointmentWithoutAnyLocationIsLeftOff() {
        long located = data.appointment(day, 9, "located", "", 52.50, 13.40);
        data.appointment(day, 11, "nowhere", "" + data.customer("Bert", -1, -1), -1, -1);
        MapMainOSMAct screen = open();

        assertEquals(1, MapTestSupport.markers((MapView) screen.findViewById(R.id.map)).size());
        assertEquals(1, screen.rowIdMap.size());
        assertEquals(located, (long) screen.rowIdMap.get(0));
    }

    @Test
    public void dayWithNoLocatedAppointmentLeavesTheMapWhereItWas() {
        data.appointment(day, 9, "nowhere", "", -1, -1);
        MapMainOSMAct screen = open();

        MapView map = screen.findViewById(R.id.map);
        assertEquals(0, MapTestSupport.markers(map).size());
        assertTrue(screen.rowIdMap.isEmpty());
        // no zoom to fit and no move was started
        assertEquals(11, map.getZoomLevel());
        assertTrue(map.getScroller().isFinished());
    }
}

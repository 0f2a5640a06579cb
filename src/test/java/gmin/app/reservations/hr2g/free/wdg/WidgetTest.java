package gmin.app.reservations.hr2g.free.wdg;

import static gmin.app.reservations.hr2g.free.tdl.TaskScreens.freshDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.DateTimeFormats;
import gmin.app.reservations.hr2g.free.R;

/** The home-screen widget: its header from the provider and its one timeline row from the service's factory. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void placedWidgetShowsTodayAndItsFactoryDrawsTheDay() {
        Context ctx = RuntimeEnvironment.getApplication();
        freshDatabase();
        int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(MyAppWidgetProvider.class, R.layout.widget_layout);
        View widget = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
        assertEquals(DateTimeFormats.formatDayMonthYear(ctx, Calendar.getInstance()),
                ((TextView) widget.findViewById(R.id.widget_hdr_tv)).getText().toString());

        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        assertEquals(1, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        View shown = row.apply(ctx, new FrameLayout(ctx));
        Bitmap image = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.widget_row_image)).getDrawable()).getBitmap();
        assertEquals(MyAppWidgetProvider.getWidgetWidth(ctx), image.getWidth());
        assertTrue(image.getHeight() > 0);
    }
}

package gmin.app.reservations.hr2g.free.wdg;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.timeline.TimelineWidgetFactory;

/**
 * Serves the day timeline row of the home-screen widget.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TimelineWidgetFactory(getApplicationContext(), intent);
    }

    /**
     * Redraws every placed widget, e.g. after appointments were changed in the app.
     */
    public static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        if (ids == null || ids.length == 0) {
            return;
        }
        MyAppWidgetProvider.updateWidgets(context, manager, ids);
    }
}

package gmin.app.reservations.hr2g.free.wdg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import gmin.app.reservations.hr2g.free.CsAppStartActivity;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.backup.DateTimeFormats;

/**
 * Home-screen widget showing today's appointments as one timeline image, drawn by
 * TimelineWidgetFactory through WidgetService. A tap opens the app.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    /**
     * Size used while the host has not reported one (the minimum size in widget_info).
     */
    private static final int DEFAULT_WIDTH_DP = 250;
    private static final int DEFAULT_HEIGHT_DP = 180;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resized widget gets its image drawn again at the new size.
        updateWidgets(context, appWidgetManager, new int[] { appWidgetId });
    }

    static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(getShownDay());

        Intent openApp = new Intent(context, CsAppStartActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setTextViewText(R.id.widget_hdr_tv, DateTimeFormats.formatDayMonthYear(context, day));

            // The data uri keeps the service intents of different widgets apart.
            Intent serviceIntent = new Intent(context, WidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(R.id.widget_list, serviceIntent);

            // The row's fill-in intent (extra "132") completes this template.
            rv.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, appWidgetId, openApp,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            rv.setOnClickPendingIntent(R.id.widget_hdr_tv, PendingIntent.getActivity(context, 0, openApp,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            appWidgetManager.updateAppWidget(appWidgetId, rv);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        }
    }

    /**
     * @return millis of the day the widget shows: today
     */
    public static long getShownDay() {
        return System.currentTimeMillis();
    }

    /**
     * @return width in pixels of the first placed widget (its minimum width, as in portrait)
     */
    public static int getWidgetWidth(Context context) {
        return dpToPx(context, readOption(context, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, DEFAULT_WIDTH_DP));
    }

    /**
     * @return height in pixels of the first placed widget (its maximum height, as in portrait)
     */
    public static int getWidgetHeight(Context context) {
        return dpToPx(context, readOption(context, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, DEFAULT_HEIGHT_DP));
    }

    private static int readOption(Context context, String key, int defaultDp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return defaultDp;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        if (ids == null || ids.length == 0) {
            return defaultDp;
        }
        Bundle options = manager.getAppWidgetOptions(ids[0]);
        int value = (options == null) ? 0 : options.getInt(key, 0);
        return value > 0 ? value : defaultDp;
    }

    private static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

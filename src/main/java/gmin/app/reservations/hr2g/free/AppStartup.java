package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

/**
 * Start-up wiring of the main screen, run once from CsAppMl21Activity.onCreate after its layout is
 * set: the hour column and the day columns sit in two SyncedScrollViews, and each is made to
 * follow the other's vertical scroll so hour rows stay beside their slots.
 */
public class AppStartup {

    public static void init(Activity activity) {
        final SyncedScrollView hoursScroll = findScrollView(activity.findViewById(R.id.hours));
        final SyncedScrollView daysScroll = findScrollView(activity.findViewById(R.id.days_container));
        // Nothing to join when either column is not inside its own SyncedScrollView.
        if (hoursScroll == null || daysScroll == null || hoursScroll == daysScroll)
            return;

        ScrollListener follower = new ScrollListener() {
            @Override
            public void onScrolled(SyncedScrollView scrollView, int x, int y, int oldx, int oldy) {
                SyncedScrollView other = (scrollView == hoursScroll) ? daysScroll : hoursScroll;
                // The other view reports back once it has moved; equal positions end the exchange.
                if (other.getScrollY() != y)
                    other.scrollTo(other.getScrollX(), y);
            }
        };
        hoursScroll.setScrollListener(follower);
        daysScroll.setScrollListener(follower);
    }

    private static SyncedScrollView findScrollView(View view) {
        if (view == null)
            return null;
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof SyncedScrollView))
            parent = parent.getParent();
        return (SyncedScrollView) parent;
    }
}

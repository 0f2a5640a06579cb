package gmin.app.reservations.hr2g.free;

/**
 * Told each time a SyncedScrollView has scrolled, with its new and old positions.
 */
public interface ScrollListener {
    void onScrolled(SyncedScrollView scrollView, int x, int y, int oldx, int oldy);
}

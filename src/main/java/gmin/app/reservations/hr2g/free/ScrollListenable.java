package gmin.app.reservations.hr2g.free;

/**
 * A view that reports its scroll changes to one ScrollListener.
 */
public interface ScrollListenable {
    void setScrollListener(ScrollListener scrollListener);
}

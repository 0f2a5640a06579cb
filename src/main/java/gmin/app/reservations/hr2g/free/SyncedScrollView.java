/*
 * A ScrollView that passes every scroll change, together with itself as the source, to a single
 * optional listener, so another view can follow its scrolling. Setting a new listener replaces the
 * previous one, and null stops the callbacks.
 */
package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SyncedScrollView extends ScrollView implements ScrollListenable {
    
	public SyncedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ScrollListener scrollListener = null;
    public ScrollListener getScrollListener() { return scrollListener; }

	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener is told only after the base class has handled the scroll, and gets both the
        // new and old offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        // update the listener on the observed view by passing it this scroll view
        if (scrollListener != null) scrollListener.onScrolled(this, l, t, oldl, oldt);
    }
	
    @Override // ScrollListenable
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

}

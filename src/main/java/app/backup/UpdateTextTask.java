/*
 * Redraw step posted by TimerTicker while the clock runs. It passes the freshly read start and
 * duration to TimerWidget.updateTimeText, which adds the time since start.
 */
package app.backup;

import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.R;

class UpdateTextTask implements Runnable {
	private final TimerTicker ticker;
	private final ContentValues values;
	UpdateTextTask( final TimerTicker ticker, final ContentValues values ) {
		super();
		this.ticker=ticker;
		this.values=values;
	}
	@Override
	public void run() {
		ticker.widget.updateTimeText(  ticker.activity, ticker.text, values.getAsLong(ticker.activity.getString(R.string.tc_rsv_rtc_start_ts)), values.getAsLong(ticker.activity.getString(R.string.tc_rsv_rtc_duration_ms)) ); 
	}
}

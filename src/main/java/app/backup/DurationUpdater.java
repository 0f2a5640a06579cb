/*
 * Redraw step posted by DurationTicker. It passes the appointment's stored start and duration to
 * DurationDialog.updateTimeView, which adds the time since start itself.
 */
package app.backup;

import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.R;

class DurationUpdater implements Runnable {
	private final DurationTicker ticker;
	private final ContentValues values;
	DurationUpdater( final DurationTicker ticker, final ContentValues values ) {
		super();
		this.ticker=ticker;
		this.values=values;
	}
	@Override
	public void run() {
		ticker.dialog.updateTimeView( ticker.dialog.dialogView, values.getAsLong(ticker.activity.getString(R.string.tc_rsv_rtc_start_ts)), values.getAsLong(ticker.activity.getString(R.string.tc_rsv_rtc_duration_ms)) ); 
	}
}

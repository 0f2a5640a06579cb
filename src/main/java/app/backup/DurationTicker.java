/*
 * Background loop behind DurationDialog's clock. About once a second, while the clock is running,
 * it re-reads the appointment and posts a DurationUpdater to the handler, so the redraw happens on
 * that handler's thread.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.hr2g.free.AppointmentDb;

class DurationTicker implements Runnable{
	final Activity activity; 
	final DatabaseHelper database;
	final Handler handler;
	final long id;
	
	final DurationDialog dialog;

	DurationTicker( final DurationDialog dialog, long id, Activity activity, DatabaseHelper database, Handler handler ) { 
		super();
		this.dialog = dialog;
		this.id=id; this.activity=activity; this.database=database; this.handler=handler; }

	@Override
	public void run() {
		// The loop ends when the dialog's thread is marked stopped, the popup is gone or the
		// dialog view stops being visible. While paused it only sleeps.
		while ( dialog.ticker != null && !dialog.ticker.stopped && dialog.popup != null && dialog.dialogView.getVisibility() == View.VISIBLE ) {
			if ( dialog.ticker.isRunning() ) {
				ContentValues values = AppointmentDb.getAppointmentValues(id, activity, database);
				if ( values == null || values.size() == 0 ) continue;
				else {
					handler.post( new DurationUpdater(this, values ) ); 
				}
			}
			try { Thread.sleep(1000); } catch ( Exception e) {}
		}
	}
}

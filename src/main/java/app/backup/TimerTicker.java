/*
 * Worker loop for TimerWidget. About once a second it posts a task to the handler: UpdateTextTask
 * with fresh appointment values while running, HideTask when the appointment cannot be read, and
 * ResetTextTask while paused. It reads widget.reservationId on every pass, so a refresh with
 * another id redirects it.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;

import java.util.Calendar;

class TimerTicker implements Runnable{
	final Activity activity; 
	final DatabaseHelper database;
	final Handler handler;
	final TextView text;
	final ImageView icon;
	final TimerWidget widget;
	TimerTicker( final TimerWidget widget, Activity activity, DatabaseHelper database, Handler handler, TextView timeElapsedView, ImageView timerIcon ) { 
		super();
		this.widget = widget;
		this.activity=activity; this.database=database; this.handler=handler; this.text=timeElapsedView; this.icon=timerIcon; }

	@Override
	public void run() {
		Calendar calendar = Calendar.getInstance();
		// The flags of this thread, not of widget.ticker, which cancel and refresh may replace.
		TimerWidget.RefreshThread thread = (TimerWidget.RefreshThread) Thread.currentThread();
		// This must run on a RefreshThread because of the cast above. The loop ends only through
		// stopRequested. cancel also interrupts, which cuts the sleep short, and the swallowed
		// exception lets the loop see the flag at once.
		while ( !thread.stopRequested ) {
			if ( thread.isRunning() ) {
				ContentValues values = AppointmentDb.getAppointmentValues(widget.reservationId, activity, database);
				if ( values == null || values.size() == 0 ) {
					handler.post( new HideTask( this ) );
					continue;
				}
				else {
					handler.post( new UpdateTextTask( this, values) ); 
				}
			}
			else handler.post( new ResetTextTask(this) );
			try { Thread.sleep(1000); } catch ( Exception e) {}
		}
	}
}

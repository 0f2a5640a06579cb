/*
 * Receives the reset confirmation. Only a message whose arg1 is the ok button id clears the clock:
 * it pauses the thread and writes zero start and zero duration to the appointment.
 */
package app.backup;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentDb;

class ResetConfirmCallback implements Handler.Callback {
	private final ResetClickListener click;
	
	ResetConfirmCallback(final ResetClickListener click) {
		super();
		this.click = click;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Zero start and duration redraw as " 0 : 00" without blinking, with the time view shown
		// again. The method returns false in every case.
		switch ( msg.arg1 ) {
			case R.id.ok_btn:
				try { click.dialog.ticker.setRunning(false); } catch ( Exception e) {};
				ContentValues values = new ContentValues();
				values.put( click.activity.getString(R.string.tc_rsv_rtc_start_ts), 0 );
				values.put( click.activity.getString(R.string.tc_rsv_rtc_duration_ms), 0 );
				AppointmentDb.updateAppointment(click.id, values, click.activity, click.database);
				click.dialog.updateStartPauseIcon( click.dialog.dialogView, click.dialog.ticker.isRunning() );
				click.dialog.updateTimeView( click.dialog.dialogView, 0, 0 );
			default: return false;
		}
	}
}

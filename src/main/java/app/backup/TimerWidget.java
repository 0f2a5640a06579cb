/*
 * Keeps a small elapsed-time label and a play/pause icon in step with the clock stored in an
 * appointment record. The constructor and refresh read the record, draw the time once and set the
 * RefreshThread's running flag from the stored start. The thread runs a TimerTicker, whose posted
 * tasks call updateTimeText and updateIcon on the handler's thread. cancel stops the thread and
 * drops it, and the next refresh builds a new one.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentDb;

public class TimerWidget {
	
	RefreshThread ticker;
	long reservationId;
	boolean showDashWhenEmpty;

	public TimerWidget( Activity activity, DatabaseHelper database, Handler handler, ImageView timerIcon, TextView timeElapsedView, long reservation_id, boolean showDashWhenEmpty ) {
		
		this.reservationId = reservation_id;
		this.showDashWhenEmpty = showDashWhenEmpty;
		
		ContentValues values = AppointmentDb.getAppointmentValues(reservation_id, activity, database);
		// When the record cannot be read, no thread is created, and ticker stays null until a
		// later refresh finds the record.
		if ( values == null || values.size() == 0 ) return;
		
		startTicker(activity, database, handler, timerIcon, timeElapsedView);

		refresh(activity, database, handler, timerIcon, timeElapsedView, reservation_id, showDashWhenEmpty);
	}
	
	private void startTicker( Activity activity, DatabaseHelper database, Handler handler, ImageView timerIcon, TextView timeElapsedView ) {
    	ticker = new RefreshThread( new TimerTicker( this, activity, database, handler, timeElapsedView, timerIcon) );		
	}
	
	/**
	 * A null icon skips the text colour change as well.
	 */
	final void updateIcon( Activity activity, ImageView timerIcon, TextView txt, boolean isRunning ) {
		if ( timerIcon == null ) return;
		if ( !isRunning) {
			txt.setTextColor( ThemeUtils.getThemeColor(activity, R.attr.textGrayColor ) );
			((ImageView)timerIcon ).setImageResource(  R.drawable.ic_play_g );
		}
		else {
			txt.setTextColor( ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor ) );
			((ImageView)timerIcon ).setImageResource( R.drawable.ic_pause_y  );
		}
	}

	/**
	 * Uses the same format as the dialog clock. Example: start 0 and duration 125,000 ms give no
	 * hour part and " 2 : 05". When both values are zero there is no clock, so the label is hidden
	 * or shows a dash placeholder, as showDashWhenEmpty says.
	 */
	final void updateTimeText(Activity activity, TextView timeElapsedView, long start_ts,	long durationMs) {
		long ms = durationMs;
		if ( start_ts > 0 ) ms += Long.valueOf(System.currentTimeMillis()-start_ts );
		String txt="" ; 
		int totalDays=(int)(ms/(1000*3600*24) );
		if ( totalDays > 0 ) txt = totalDays+" : "; 
			
		int totalHours=(int)(ms/(1000*3600) );
		if ( !txt.isEmpty() || totalHours > 0 ) txt += String.format("%d", totalHours%24) + " : ";
		
		int totalMins=(int)(ms/(1000*60) )%60;
		
		txt += String.format("%2d", totalMins);
		int totalSecs=(int)(ms/1000 )%60;
		txt += " : "+String.format("%02d", totalSecs);
		
		if ( start_ts ==0 && durationMs == 0 ) {
			if ( !showDashWhenEmpty  ) {
				((TextView)timeElapsedView ).setVisibility( View.GONE );
			}
			else {
				((TextView)timeElapsedView ).setText( "- : -" );
				((TextView)timeElapsedView ).setVisibility( View.VISIBLE );
			}
		}
		else {
			((TextView)timeElapsedView ).setText( txt );
			((TextView)timeElapsedView).setVisibility( View.VISIBLE );
		}
		// Running clocks blink. An unlicensed running clock past 300,000 ms shows the purchase
		// message in place of the time and stops blinking.
		if ( start_ts > 0 ) {
			Animation blinkingAnimation = AnimationUtils.loadAnimation( activity, R.anim.rtc_timer_anim_fo  );
			((TextView)timeElapsedView ).startAnimation( blinkingAnimation );
		}
		else ((TextView)timeElapsedView ).clearAnimation();
		
		// without a license a running clock is limited to five minutes
		if ( !ProductExpiry.canStartTrial( activity ) && start_ts >0 && ms > 5*60*1000 ) {
			((TextView)timeElapsedView ).clearAnimation();
			((TextView)timeElapsedView ).setText(  activity.getString(R.string.text_PurchaseRenewalRquiredEx)   );
		}
	}
	
	
	/**
	 * Acts only on a live thread, so one created but never started is kept and reused by refresh.
	 * The interrupt cuts the sleep short. The reference is dropped because a finished thread
	 * cannot be started again.
	 */
	public void cancel() {
		if ( ticker != null && ticker.isAlive() ) {
			ticker.setStopRequested(true);
			ticker.interrupt();
			ticker = null;
		}
	}

	public void refresh(Activity activity, DatabaseHelper database, Handler handler, ImageView timerIcon, TextView timeElapsedView, long reservation_id, boolean showDashWhenEmpty ) {
		this.reservationId = reservation_id;
		this.showDashWhenEmpty = showDashWhenEmpty;
		
		ContentValues values = AppointmentDb.getAppointmentValues(reservation_id, activity, database);
		if ( values == null || values.size() == 0 ) return;
		
		updateTimeText(activity, timeElapsedView, values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts) ), values.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms) ) );
		
		// After cancel, or when the constructor found no record, ticker is null and a fresh thread
		// is made here.
		if ( ticker == null ) startTicker(activity, database, handler, timerIcon, timeElapsedView);
		// start() runs only for a running clock. On a thread already started it throws
		// IllegalThreadStateException, which the catch absorbs, so refresh may be called
		// repeatedly.
		if ( values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0 ) { 
			ticker.setRunning(true);
		    try { ticker.start(); } catch( Exception ee) { } 
		}
		else ticker.setRunning(false);

		updateIcon(activity, timerIcon, timeElapsedView, ticker.isRunning() );
	}

	/**
	 * The flags are volatile because the caller's thread writes them while the TimerTicker loop
	 * reads them on this thread.
	 */
	class RefreshThread extends Thread {
		
		RefreshThread( final Runnable r ) { super( r ); }
		
		volatile boolean stopRequested = false; 
		private volatile boolean running = false;
		
		public boolean isRunning() { return running; }
		public void setStopRequested(boolean stopRequested) { this.stopRequested = stopRequested; }
		public void setRunning(boolean running) { this.running = running; }
	}	

	
	
}

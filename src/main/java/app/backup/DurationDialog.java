/*
 * Shows a popup stopwatch for one appointment whose accumulated time and start moment are kept in
 * the appointment record, not in memory. Each start/pause press writes those two values back. A
 * TimerThread running a DurationTicker re-reads the record about once a second and posts a
 * DurationUpdater that redraws through updateTimeView. Reset goes through ResetClickListener and
 * ResetConfirmCallback, which zero both values. Dismissing the popup sets the thread's stopped
 * flag and sends an empty message to the caller's callback.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ui.DialogBuilder;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentDb;

public class DurationDialog {

	TimerThread ticker;
	PopupWindow popup;
	View dialogView;

	final void updateStartPauseIcon(View dialogView, boolean isRunning ) {
		if ( !isRunning) ((ImageView)dialogView.findViewById(R.id.startpause_btn)).setImageResource(  ThemeUtils.getThemeResourceId(dialogView.getContext(), R.attr.ic_player_play ));
		else ((ImageView)dialogView.findViewById(R.id.startpause_btn)).setImageResource( ThemeUtils.getThemeResourceId(dialogView.getContext(), R.attr.ic_player_pause ));
	}

	/**
	 * Shows the stored duration plus, when start_ts is positive, the time since then, so the clock
	 * advances between writes. Example: 3,723,000 ms gives 1 hour, 2 minutes and 3 seconds, shown
	 * as "1 :  2 : 03" because %2d pads the minutes with a space. Hours appear whenever days do,
	 * even at zero.
	 */
	final void updateTimeView(View dialogView, long start_ts,	long durationMs) {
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
		((TextView)dialogView.findViewById(R.id.time_tv)).setText( txt );
		if ( start_ts > 0 ) {
			Animation blinkingAnimation = AnimationUtils.loadAnimation( dialogView.getContext(), R.anim.rtc_timer_anim_fo  );
			((TextView)dialogView.findViewById(R.id.time_tv)).startAnimation( blinkingAnimation );
		}
		else ((TextView)dialogView.findViewById(R.id.time_tv)).clearAnimation();
		// without a license a running clock is limited to five minutes
		if ( !ProductExpiry.canStartTrial(dialogView.getContext()) && start_ts >0 && ms > 5*60*1000 ) {
			// Past 300,000 ms an unlicensed running clock is hidden behind the purchase message,
			// and the button is dimmed and disabled. The else branch undoes this, so a reset
			// restores the view.
			dialogView.findViewById( R.id.time_tv).clearAnimation();
			dialogView.findViewById( R.id.time_tv).setVisibility(View.GONE );
			dialogView.findViewById( R.id.purchase_msg_tv).setVisibility(View.VISIBLE );
			dialogView.findViewById( R.id.startpause_btn ).setAlpha(0.7f);
			dialogView.findViewById( R.id.startpause_btn ).setEnabled(false);
		}
		else {
			dialogView.findViewById( R.id.time_tv).setVisibility(View.VISIBLE );
			dialogView.findViewById( R.id.purchase_msg_tv).setVisibility(View.GONE );
			dialogView.findViewById( R.id.startpause_btn ).setAlpha(1f);
			dialogView.findViewById( R.id.startpause_btn ).setEnabled(true);
		}
	}

	/**
	 * Returns before building anything if the appointment cannot be read. The handler should post
	 * to the thread that owns the views, since DurationUpdater changes them through it.
	 */
	public void show( final Activity activity, View anchor, final DatabaseHelper database, final Handler handler, final Handler.Callback callback, final long id) {

		ContentValues rsv = AppointmentDb.getAppointmentValues(id, activity, database);
		if ( rsv == null || rsv.size() == 0 ) return;
		
		final DialogBuilder db = new DialogBuilder();
		db.create(activity, R.layout.rtc_duration_dlg);
        dialogView = db.getView();
      	popup = db.getPopup();
      	db.setTitle( activity.getString( R.string.text_DurationClock ) );
      	dialogView.findViewById( R.id.purchase_msg_tv).setVisibility( View.GONE );
      	// The thread is created but not started. It starts on the first start press, or below when
      	// the stored clock is already running.
      	ticker = new TimerThread(new DurationTicker(this, id, activity, database, handler));
      	     	
    	dialogView.findViewById(R.id.startpause_btn).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContentValues values = new ContentValues();
				// The record is re-read on each press, so values written by a reset or an earlier
				// press are used.
				ContentValues reservation = AppointmentDb.getAppointmentValues(id, activity, database);
				long start = 0;
				long duration = 0;
				if ( reservation != null ) {
					start = reservation.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts));
					duration = reservation.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms));
				}
				long totalDuration = start>0 ? duration+(System.currentTimeMillis()-start) : duration;
				// Presses are ignored once an unlicensed running clock has passed 300,000 ms.
				if ( ProductExpiry.canStartTrial(activity) || start <= 0 || totalDuration <= 5*60*1000 ) {
					// Pause folds the running time into duration and zeroes start. Example:
					// duration 60,000 with a start 30,000 ms ago stores 90,000. clear() limits the
					// update to these two columns.
					if ( ticker.isRunning() ) {
						try { ticker.setRunning(false); } catch ( Exception e) {};
						reservation.clear();
						reservation.put( activity.getString(R.string.tc_rsv_rtc_start_ts), 0 );
						reservation.put( activity.getString(R.string.tc_rsv_rtc_duration_ms), duration+(System.currentTimeMillis()-start) );
					}
					else {
						// Start keeps duration and stamps the current time as start. isAlive
						// guards start() because a thread can be started only once.
						reservation.put(activity.getString(R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis() );
						try { ticker.setRunning(true); } catch ( Exception e) {};
						try { if ( !ticker.isAlive() ) ticker.start(); } catch ( Exception e) { } 
					}
					AppointmentDb.updateAppointment(id, reservation, activity, database);
					updateStartPauseIcon(dialogView, ticker.isRunning() );
					updateTimeView(dialogView, reservation.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), reservation.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
				}
			}
      	} );       										

      	dialogView.findViewById(R.id.reset_btn).setOnClickListener( new ResetClickListener(this, activity, id, database) );       										
      	
      	( (TextView) dialogView.findViewById( R.id.time_tv) ).setText("0:00:00 s");
      	
		popup.setOnDismissListener( new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The flag ends DurationTicker's loop at its next check, and the empty message
				// tells the caller the dialog closed.
				try { if (ticker != null ) ticker.stopped = true; } catch ( Exception e) {};
				new Handler( callback ).sendMessage( new Message() );
			}
		}); 
		
		// A positive stored start means the clock was left running, so ticking resumes when the
		// dialog opens.
		if ( rsv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0 ) {
			try { ticker.setRunning(true); } catch ( Exception e) {};
			try { if ( !ticker.isAlive() ) ticker.start(); } catch ( Exception e) { } 
		}
			
		updateStartPauseIcon(dialogView, ticker.isRunning() );
		updateTimeView(dialogView, rsv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), rsv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
		
		db.show(activity, anchor, ThemeUtils.getUiTheme(activity) );
	}

	class TimerThread extends Thread {
		
		TimerThread( final Runnable r ) { super( r ); }
		
		boolean stopped = false; 
		private boolean running = false;
		
		public boolean isRunning() { return running; }
		public void setRunning(boolean running) { this.running = running; }
	}

	

}

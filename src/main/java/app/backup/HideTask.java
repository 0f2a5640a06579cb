/*
 * Posted by TimerTicker when the appointment cannot be read; it hides the widget's time text.
 */
package app.backup;

import android.view.View;

class HideTask implements Runnable {
	private final TimerTicker ticker;
	HideTask( final TimerTicker ticker ) {
		super();
		this.ticker=ticker;
	}
	@Override
	public void run() {
		ticker.text.setVisibility( View.GONE ); 
	}
}

/*
 * Posted by TimerTicker while paused; it sets the stopped look of gray text and a play icon.
 */
package app.backup;

class ResetTextTask implements Runnable {
	private final TimerTicker ticker;
	ResetTextTask( final TimerTicker ticker ) {
		super();
		this.ticker=ticker;
	}
	@Override
	public void run() {
		ticker.widget.updateIcon( ticker.activity, ticker.icon, ticker.text, false ); 
	}
}

package gmin.app.reservations.hr2g.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the taps on the connection monitor's notification ("ConnMonitorSrvc:stop") and hands the
 * action to ConnMonitorSrvc, which shuts down on it.
 */
public class NotyficationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null)
			return;
		Intent serviceIntent = new Intent(context, ConnMonitorSrvc.class);
		serviceIntent.setAction(intent.getAction());
		context.startService(serviceIntent);
	}
}

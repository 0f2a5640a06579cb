package gmin.app.reservations.hr2g.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.backup.ReminderScheduler;
import gmin.app.reservations.hr2g.free.webcal.SrvcWebCal;

public class NetworkStateReceiver  extends BroadcastReceiver {
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing connectivity service or no active network ends the receiver without doing
		// anything.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
		    // No connectivity service available.
		    return;
		}
		NetworkInfo netInfo=cm.getActiveNetworkInfo();
		if(netInfo==null)
			return;
	    // Sync starts only on a connectivity broadcast while the active network is available; each
	    // calendar type is started only if it has changes not yet synced.
	    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && netInfo.isAvailable()) {
	        ReminderScheduler rs=new ReminderScheduler();
	    	if(rs.hasPendingCoDataUpdate(context))
	    		SrvcWebCal.start2(context, "GDC"); 
	    	if(rs.hasPendingGridDataUpdate(context))
	    		SrvcWebCal.start2(context, "GDG"); 
	    }
	    
	}
}

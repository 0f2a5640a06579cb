package battery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Battery optimisation of the app, which has to be off for reminders and backups to run on time,
 * and the wake locks the reminder services hold while they work.
 */
public class BatteryOptimiser {

	/** True when the system exempts the app from battery optimisation. */
	public boolean isIgnoringOptimisations(Activity activity) {
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		return pm.isIgnoringBatteryOptimizations(activity.getPackageName());
	}

	/** Asks the user to exempt the app from battery optimisation. */
	public void requestIgnore(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(intent);
	}

	public PowerManager.WakeLock acquireWakeLock(Context context, String tag) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		wakeLock.acquire();
		return wakeLock;
	}

	public void releaseWakeLock(Context context, PowerManager.WakeLock wakeLock) {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	// Other names the callers use for the operations above.
	public boolean isUnrestricted(Activity activity) { return isIgnoringOptimisations(activity); }
	public boolean isOptimisationDisabled(Activity activity) { return isIgnoringOptimisations(activity); }
	public void openSettings(Activity activity) { requestIgnore(activity); }
	public void openOptimisationSettings(Activity activity) { requestIgnore(activity); }
	public void release(Context context, PowerManager.WakeLock wakeLock) { releaseWakeLock(context, wakeLock); }
}

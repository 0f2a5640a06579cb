/*
 * Opens the app's SQLite database under a name taken from resources, at schema version 4. onCreate
 * does nothing, and an upgrade from 3 to 4 only schedules an alarm broadcast to
 * BootCompleteReceiver about three seconds later, leaving the tables unchanged.
 */
package app.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.rmd.BootCompleteReceiver;

import java.util.Calendar;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Static, so each new instance overwrites it with the same resource value.
	 */
	private static String dbName;
	private static int dbVersion = 4;
	private Context context;
	
	public DatabaseHelper(Context context) {
		
		super(context, context.getResources().getString(R.string.db_name), null, dbVersion);
		
		dbName = context.getResources().getString(R.string.db_name);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact 3→4 step schedules the alarm; other version pairs, such as 2→4, do
		// nothing.
		if (oldVersion == 3 && newVersion == 4) {
			if (context != null) {
				scheduleUpgradeAlarm(context, 0);
			}
		}
	}

	/**
	 * The iteration is used as the PendingIntent request code and in the data URI, so different
	 * iterations produce separate pending broadcasts. The alarm fires exactly, even in idle, three
	 * seconds after the current time.
	 */
	private void scheduleUpgradeAlarm(Context context, int iteration) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, BootCompleteReceiver.class);
		intent.setAction("hr2gf938uk9fd5");
		intent.setData(Uri.parse("myalarms://" + iteration));
		intent.putExtra("tmsg", "DB-UPGRADE-ACTION");
		int intentFlag = 201326592;
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, iteration, intent, intentFlag);
		Calendar alarmCal = Calendar.getInstance();
		alarmCal.add(Calendar.SECOND, 3);
		AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, alarmCal.getTimeInMillis(), alarmPendingIntent);
	}
}

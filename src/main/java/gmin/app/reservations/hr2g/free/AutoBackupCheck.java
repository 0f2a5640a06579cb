package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;

import app.backup.DatabaseHelper;
import app.backup.ProductExpiry;

/**
 * Whether the automatic (cloud) backup is on: the "ntbcp" flag that AppConfigActivity stores after
 * sign-in, while the backup subscription is active.
 */
public class AutoBackupCheck {

    public static boolean isEnabled(Activity activity, DatabaseHelper dbHelper) {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getBoolean("ntbcp", false)
                && ProductExpiry.isNtbcpActive(activity);
    }
}

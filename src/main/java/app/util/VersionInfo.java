package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

/**
 * The app's version label and its store page.
 */
public class VersionInfo {

	/** Shows "v" and the version name, as the start screen does. */
	public void showVersion(Context context, TextView textView) {
		try {
			textView.setText("v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Opens the store page of the package (this app when pkg is empty) in the store app, or in the
	 * browser when no store app is there. The caller's flag (always false) has no visible use.
	 */
	public void openStore(Activity activity, String pkg, boolean flag) {
		String id = (pkg == null || pkg.isEmpty()) ? activity.getPackageName() : pkg;
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
		}
	}
}

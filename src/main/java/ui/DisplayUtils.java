package ui;

import android.app.Activity;

/**
 * Size of the screen the activity is shown on, in pixels.
 */
public class DisplayUtils {

	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getDisplayWidth(Activity activity) {
		return getScreenWidth(activity);
	}
}

package dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.backup.ThemeUtils;

/**
 * Tells that a companion library app is needed; its OK button opens the library's download page.
 */
public class LibraryInstallDialog {

	public static void show(final Activity activity, String title, String message, final String url) {
		ThemeUtils.showUsageHint(activity, title, message, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				return false;
			}
		});
	}
}

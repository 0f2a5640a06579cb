package mapping;

import android.app.Activity;
import android.os.Handler;

import gmin.app.reservations.hr2g.free.R;

import app.backup.ButtonPopups;

/**
 * Day/night picker of the map screens: colour modes d1 (1), d2 (2), n1 (3), n2 (4) and the screen
 * brightness panel (set_bright_btn). The clicked id comes back in msg.arg1.
 */
public class BrightnessDialogHelper {

    public static void show(Activity activity, Handler.Callback callback) {
        ButtonPopups.showButtonDialog(activity, callback, R.layout.map_brightness_dlg,
                new int[] {
                        R.id.d1_btn,
                        R.id.d2_btn,
                        R.id.n1_btn,
                        R.id.n2_btn,
                        R.id.set_bright_btn
                },
                activity.getString(R.string.text_MapDisplayModeC),
                ItemMenuDialog.anchorOf(activity));
    }
}

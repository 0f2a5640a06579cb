package mapping;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.hr2g.free.R;

import app.backup.ButtonPopups;

/**
 * Options menu of the map screens (zoom presets, x2/x3 scale, day/night mode, share). The clicked
 * button id comes back in msg.arg1 after the popup has closed.
 */
public class ItemMenuDialog {

    public void show(Activity activity, Handler.Callback callback) {
        ButtonPopups.showButtonDialog(activity, callback, R.layout.map_menu_dlg,
                new int[] {
                        R.id.zoom_h_btn,
                        R.id.zoom_m_btn,
                        R.id.zoom_l_btn,
                        R.id.map_x2_btn,
                        R.id.day_night_mode_btn,
                        R.id.share_loc_btn
                },
                activity.getString(R.string.text_theMapC),
                anchorOf(activity));
    }

    /**
     * The menu button of the map screen, or the window itself when the layout has none showing.
     */
    static View anchorOf(Activity activity) {
        View anchor = activity.findViewById(R.id.menu_btn_ll);
        if (anchor == null || anchor.getVisibility() != View.VISIBLE) {
            anchor = activity.getWindow().getDecorView();
        }
        return anchor;
    }
}

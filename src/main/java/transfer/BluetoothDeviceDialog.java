package transfer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.sync.BTmainActivity;
import gmin.app.reservations.hr2g.free.sync.DeviceButton;

import java.util.ArrayList;

import ui.DialogBuilder;
import app.backup.ThemeUtils;

/**
 * Builds a popup with one button per named Bluetooth device and reports the choice through the
 * given callback.
 */
public class BluetoothDeviceDialog {
    public static void showDeviceList(final Activity activity,
                                      final ArrayList<BluetoothDevice> devList,
                                      String title,
                                      final Handler.Callback callback) {
        // Only a BTmainActivity holds the connect button used as the dialog anchor; any other
        // activity gets no dialog.
        if (!(activity instanceof BTmainActivity)) {
            return;
        }

        View rootView = activity.findViewById(R.id.connect_btn);

        DialogBuilder dialog = new DialogBuilder();
        dialog.inflate(activity, R.layout.device_select_dialog);
        dialog.setMessage(title);
        View contentView = dialog.getContentView();
        final PopupWindow popup = dialog.getPopupWindow();

        final ViewGroup llScroll = (LinearLayout) contentView.findViewById(R.id.
                dlg_scroll_ll);

        int btnHeightPx = activity.getResources().getDimensionPixelSize(
                R.dimen.appointment_item_btn_minHeight);
        LinearLayout.LayoutParams btnLLparams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLLparams.topMargin = activity.getResources().
                getDimensionPixelSize(R.dimen.dialog_btn_margin);
        btnLLparams.bottomMargin = activity.getResources().
                getDimensionPixelSize(R.dimen.dialog_btn_margin);
        btnLLparams.leftMargin = activity.getResources().
                getDimensionPixelSize(R.dimen.dialog_btn_margin);
        btnLLparams.rightMargin = activity.getResources().
                getDimensionPixelSize(R.dimen.dialog_btn_margin);
        btnLLparams.height = btnHeightPx;
        btnLLparams.gravity = Gravity.CENTER;

        // Counts only devices that got a button, so the content descriptions btdev0, btdev1 and so
        // on have no gaps.
        int i = 0;
        // The layout's placeholder children are cleared only when there is something to list; an
        // empty list shows the inflated layout unchanged.
        if (devList.size() > 0) {
            llScroll.removeAllViews();
            for (final BluetoothDevice dev : devList) {

                // Devices with no name, or an empty one, are skipped, so the dialog may end up
                // with no buttons even for a non-empty list.
                if (dev == null)
                    continue;
                if (dev.getName() == null)
                    continue;
                if (dev.getName().isEmpty())
                    continue;

                DeviceButton devBtn = new DeviceButton(activity, dev);

                ThemeUtils.applyStyle(activity, devBtn,
                        R.style.dataForm_labelStyle);
                devBtn.setBackgroundResource(
                        R.drawable.td_row_selector);
                // Appending "" turns the name into a String for setText.
                devBtn.setText(dev.getName() + "");
                devBtn.setTextColor(ThemeUtils.getThemeColor(activity,
                        R.attr.textWhiteColor));
                devBtn.setMinWidth(
                        activity.getResources().
                                getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
                devBtn.setContentDescription("btdev" + i);
                devBtn.setPadding(
                        activity.getResources().
                                getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().
                                getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        activity.getResources().
                                getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().
                                getDimensionPixelSize(R.dimen.dialog_btn_padding)
                );
                devBtn.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                notifyDeviceSelected(v, popup, callback);
                            }
                        }
                );
                // All buttons share the same LayoutParams object, so the sizes and margins set
                // above apply to every one.
                llScroll.addView(devBtn, btnLLparams);
                i++;
            }
        }

        dialog.show(activity, (View) rootView, ThemeUtils.getDialogStyle(activity));
    }

    /**
     * Dismisses the popup first and then sends the chosen button to the callback; the message
     * object is null if the clicked view is not a DeviceButton.
     */
    public static boolean notifyDeviceSelected(View v, PopupWindow popup, Handler.Callback callback) {
        DeviceButton result = null;
        popup.dismiss();

        // A Handler built without a Looper binds to the calling thread's Looper, here the UI
        // thread that delivered the click.
        Handler h = new Handler(callback);
        Message msg = new Message();
        if (v instanceof DeviceButton)
          result = (DeviceButton) v;

        msg.obj = result;
        h.sendMessage(msg);

        return true;
    }
}

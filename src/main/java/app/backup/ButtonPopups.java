/*
 * Shows a popup built from a given layout and reports button taps to the caller through a
 * Handler.Callback. The tapped view's id goes in the Message's arg1. showButtonDialog wires every
 * listed button to first dismiss the popup and then call sendClickMessage.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import ui.DialogBuilder;

public class ButtonPopups {

    public static boolean sendClickMessage(View view, Handler.Callback callback)
    {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the UI thread.
        Handler delHandler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        delHandler.sendMessage(msg);
        return true;
    }

    static public void showButtonDialog(final Activity activity, final Handler.Callback callback, int layoutId, int[] btnIds,
                                        String title, View parentView) {
        final DialogBuilder popup = new DialogBuilder();
        popup.inflate(activity, layoutId);
        final View popUpView = popup.getContentView();
        final PopupWindow phonePopupWindow = popup.getPopupWindow();
        popup.setTitle(title);

        // Each id in btnIds is expected to exist in the inflated layout.
        for(final int i: btnIds) {
            View btn = popUpView.findViewById(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    phonePopupWindow.dismiss();
                    sendClickMessage(view, callback);

                }
            });
        }

        popup.show(activity, parentView, ThemeUtils.getUiTheme(activity));
    }
}

/*
 * Shows a popup whose layout holds several predefined button lists and reveals only the list
 * chosen by mode. Tapping any Button directly inside that list dismisses the popup and sends a
 * Message to the callback, with arg1 the button id and obj its text. MODE_RSV_DURATION also wires
 * an extra auto control, while MODE_RSV_DURATION_AUTO shows the same list with that control
 * hidden.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import ui.DialogBuilder;

public class ListDialogs {
    /**
     * Mode codes accepted by showListDialog; each selects one list in common_list_dialog, and any
     * other value shows nothing.
     */
    public static int MODE_TIMESLOT = 1;
    public static int MODE_RSV_DURATION = 2;
    public static int MODE_RSV_DURATION_AUTO = 3;
    public static int MODE_DELETE_AFTER = 4;
    public static int MODE_RSV_BUTTON_TEXT = 5;
    public static int MODE_NUM_OF_WEEKS = 6;
    public static int MODE_GROUP_MSG = 7;
    public static int MODE_WEB_CAL_LABEL = 8;

    public static boolean sendButtonMessage(View view, Handler.Callback callback)
    {
        Handler delHandler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        // obj defaults to an empty string, so the receiver gets a String even when the clicked
        // view is not a Button.
        msg.obj = "";
        if(view instanceof Button) msg.obj = ((Button) view).getText().toString();

        delHandler.sendMessage(msg);
        return true;
    }

    static public void showListDialog(final Activity activity, View parentView,
                        String title, int mode, final Handler.Callback callback) {
        final DialogBuilder popup = new DialogBuilder();
        popup.inflate(activity, R.layout.common_list_dialog);
        final View popUpView = popup.getContentView();
        final PopupWindow phonePopupWindow = popup.getPopupWindow();
        popup.setTitle(title);

        LinearLayout listLayout;
        // Every listed group is hidden first so that only the one picked below is shown.
        listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_calTimeslot);
        listLayout.setVisibility(View.GONE);
        listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_rsvDur);
        listLayout.setVisibility(View.GONE);
        listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_deleteAfter);
        listLayout.setVisibility(View.GONE);
        listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_rsvBtnText);
        listLayout.setVisibility(View.GONE);
        listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_numOfWeeks);
        listLayout.setVisibility(View.GONE);
        listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_webCalLabelType);
        listLayout.setVisibility(View.GONE);

        // Maps mode to its list; an unknown mode returns before the popup is shown.
        if(mode == MODE_TIMESLOT)
            listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_calTimeslot);
        else if(mode == MODE_RSV_DURATION)
            listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_rsvDur);
        else if(mode == MODE_RSV_DURATION_AUTO) {
            // AUTO mode shows the same duration list but hides the auto control, so only the fixed
            // durations can be picked.
            listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_rsvDur);
            popUpView.findViewById(R.id.btn_rsvDur_auto_ll).setVisibility(View.GONE);
        }
        else if(mode == MODE_DELETE_AFTER)
            listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_deleteAfter);
        else if(mode == MODE_RSV_BUTTON_TEXT)
            listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_rsvBtnText);
        else if(mode == MODE_NUM_OF_WEEKS)
            listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_numOfWeeks);
        else if(mode == MODE_GROUP_MSG)
            listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_grpmsg_mode);
        else if(mode == MODE_WEB_CAL_LABEL)
            listLayout = (LinearLayout) popUpView.findViewById(R.id.items_list_webCalLabelType);
        else
            return;

        // If the chosen list id is missing from the layout, the method returns without showing the
        // popup.
        if(listLayout == null) return;

        listLayout.setVisibility(View.VISIBLE);
        // Only plain duration mode makes the auto control report a tap; the receiver sees that
        // control's id in arg1.
        if(mode == MODE_RSV_DURATION) {
            View btn = popUpView.findViewById(R.id.btn_rsvDur_auto_ll);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    phonePopupWindow.dismiss();
                    sendButtonMessage(view, callback);
                }
            });
        }
        // Only direct children that are Button instances get listeners, so nested buttons or other
        // views in the list do nothing here.
        for(int i=0;i<listLayout.getChildCount();i++)
        {
            if(listLayout.getChildAt(i) instanceof Button) {
                listLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        phonePopupWindow.dismiss();
                        sendButtonMessage(view, callback);
                    }
                });
            }
        }


        // The popup is shown anchored to parentView in the activity's UI theme.
        popup.show(activity, parentView, ThemeUtils.getUiTheme(activity));
    }
}

/*
 * Shows a popup list with one button per available record loaded by ServantDao, and reports the
 * chosen record's person id through a Handler callback. showGroupSelectDialog builds the buttons
 * inside a DialogBuilder layout and anchors the popup to caller. Each click dismisses the popup,
 * then calls sendSelectedId, which posts the id as a Long in Message.obj.
 */
package app.backup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

import ui.DialogBuilder;

public class GroupSelectDialog {

    public static void showGroupSelectDialog(Activity activity, View caller, DatabaseHelper dbHelper, Handler.Callback callback) {
        int dlgLayoutMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        DialogBuilder dlgGroup = new DialogBuilder();

        dlgGroup.setLayout(activity, R.layout.cu_group_select_dialog);
        View layout = dlgGroup.getView();
        PopupWindow dialog = dlgGroup.getPopupWindow();

        dlgGroup.setTitle(activity.getString(R.string.text_Group));

        // A null or empty list returns before show, so no popup appears and the callback is never
        // called.
        ArrayList<PersonRecord> servantList = ServantDao.loadServantRecords(activity, dbHelper);
        if (servantList == null) {
            return;
        }
        if( servantList.size() == 0 ) return;
        ( (LinearLayout) layout.findViewById( R.id.items_list_ll ) ).removeAllViews();

        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins scale the dialog margin dimension. For 20 px, left and right become 12 and
        // bottom becomes 10, since 20 × 0.52 = 10.4 and the int cast truncates.
        lllp.leftMargin = (int)(dlgLayoutMargin * 0.6f);
        lllp.rightMargin = lllp.leftMargin;
        lllp.bottomMargin = (int)(dlgLayoutMargin * 0.52f);
        lllp.topMargin = 0;

        for (int i = 0; i < servantList.size(); i++) {
            // Records whose availability value is 0 get no button; if every record is skipped, the
            // popup still shows with an empty list.
            if( servantList.get(i).getValues().getAsInteger( activity.getString( R.string.tc_servant_available ) ) == 0 ) continue;

            final long personId = servantList.get(i).getPersonId();
            final int selectorId = servantList.get(i).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));

            // Surname and name are joined with no separator, so "AB" and "CD" display as "ABCD".
            String displayName =
                    servantList.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_surname)) +
                            servantList.get(i).getValues().getAsString(activity.getString(R.string.tc_servant_name));
            Button btnServant = new Button(activity);
            // The record's const id selects the button's background drawable through
            // ServantDao.getSelectorResId.
            btnServant.setBackgroundResource( ServantDao.getSelectorResId(activity, selectorId) );

            ThemeUtils.applyButtonStyle(activity, btnServant, R.style.dialog_menu_item_style);
            btnServant.setSingleLine();
            btnServant.setEllipsize(TextUtils.TruncateAt.END);
            btnServant.setTextColor(Color.WHITE);
            btnServant.setText(displayName);
            btnServant.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

            btnServant.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing before posting means the callback runs after the popup is
                            // already gone.
                            dialog.dismiss();
                            sendSelectedId(v, callback, personId);
                        }
                    });

            ( (LinearLayout) layout.findViewById( R.id.items_list_ll ) ).addView(btnServant, lllp);
        }
        dlgGroup.show(activity, caller, ThemeUtils.getUiTheme(activity));

    }
    /**
     * Posts a Message whose obj is the boxed person id, leaving what and arg1 at 0, to a Handler
     * on the current thread's Looper. Always returns true.
     */
    public static boolean sendSelectedId(View view, Handler.Callback callback, long personId ){

        Handler handler = new Handler(callback);
        Message m = new Message();

        m.obj = new Long( personId );

        handler.sendMessage(m);
        return true;
    }
}

/*
 * Shows a popup with one text field, prefilled with a trimmed value, and an OK button. Tapping OK
 * dismisses the popup and delivers the trimmed text to the caller's Handler.Callback as a Message.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import ui.DialogBuilder;

public class NameEditDialog {
    /**
     * value must not be null because it is trimmed. Titles that start with either password label
     * switch the field to visible-password input and cap it at 32 characters; any other title
     * keeps the layout's input settings.
     */
    public static void showNameEditDialog(final Activity activity, final View views_, final String title, final String value, final Handler.Callback callback) {
        DialogBuilder dlgBld = new DialogBuilder();
        dlgBld.create(activity, R.layout.name_edit_dlg);

        final View dialogView = dlgBld.getView();
        final PopupWindow popup = dlgBld.getPopup();

        dlgBld.setTitle(title);

        TextView tv_lbl = dialogView.findViewById(R.id.et_lbl);

        // Hidden for every title, so only the popup title labels the field.
        tv_lbl.setVisibility(View.GONE);

        if(title.startsWith((String)activity.getString(R.string.text_NewPasswordC)) || title.startsWith((String)activity.getString(R.string.text_PasswordC))) {
            ((EditText)dialogView.findViewById(R.id.name_edit)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((EditText)dialogView.findViewById(R.id.name_edit)).setHint(R.string.text_hintMax32Letters);
            ((EditText)dialogView.findViewById(R.id.name_edit)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
        }
        ((EditText) dialogView.findViewById(R.id.name_edit)).setText(value.trim());

        ((View)dialogView.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup.dismiss();
                String str = ((EditText)dialogView.findViewById(R.id.name_edit)).getText().toString().trim();
                // v is the OK button, so the receiver gets that button's view id in arg1 and the
                // trimmed text in obj.
                sendResult(str,v, callback);
            }
        });

        dlgBld.show(activity, views_, ThemeUtils.getThemeIndex(activity));
    }

    /**
     * new Handler(callback) binds to the calling thread's Looper, so this must run on a Looper
     * thread such as the UI thread. The callback gets the message on a later loop pass, not inside
     * this call, and the return value is always true.
     */
    public static boolean sendResult(String result, View view, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = view.getId();
        message.obj = result;
        handler.sendMessage(message);
        return true;
    }

}

/*
 * Shows a cancelable dialog with an editable message prefilled by the caller. Send passes the text
 * to the callback as obj, with the send button's id in arg1, then dismisses the dialog. Cancel
 * only dismisses, so the callback hears nothing.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import gmin.app.reservations.hr2g.free.R;

import ui.CustomDialog;

public class SmsDialog {

    static public boolean sendSmsMessage(View view, Dialog parentDialog, Handler.Callback callback)
    {
        EditText msgEdit = (EditText) parentDialog.findViewById(R.id.msg_text_et);
        String msgTxt = msgEdit.getText().toString();
        // The guard keeps obj a String for the receiver.
        if(msgTxt == null) msgTxt = "";

        Handler delHandler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        msg.obj = msgTxt;
        delHandler.sendMessage(msg);
        // The message is queued before dismissal, and the callback runs later on the Handler's
        // looper, after this click handler returns.
        parentDialog.dismiss();
        return true;
    }

    static public void showSmsDialog(final Activity activity, final String title, String prefillText,
                                     final Handler.Callback callback) {
        final Dialog dialog = new CustomDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.sms_2_grp_dlg);
        dialog.setTitle(title);
        ThemeUtils.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);
        ((EditText) dialog.findViewById(R.id.msg_text_et)).setText(prefillText);

        View btn = dialog.findViewById(R.id.send_msg_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSmsMessage(view, dialog, callback);
            }
        });
        btn = dialog.findViewById(R.id.cancel_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel does not go through sendSmsMessage, so no message is sent.
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}

/*
 * Shows a centred, cancelable delete confirmation dialog and reports the answer through a
 * Handler.Callback. OK and Cancel both go through sendDeleteConfirmation, so the receiver tells
 * them apart by arg1, the clicked button's id. arg2 carries the state of the extra checkbox.
 * Closing the dialog with back or by tapping outside sends no message.
 */
package app.backup;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import ui.CustomDialog;

public class DeleteConfirmDialog {

    /**
     * arg2 is 1 when the checkbox is checked and 0 otherwise; it is read even when its row is
     * hidden. The message is queued before the dialog is dismissed.
     */
    public static boolean sendDeleteConfirmation(View view, Dialog dialog, Handler.Callback callback)
    {
        Handler delHandler = new Handler(callback);
        Message msg = new Message();
        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.del_pbook_also_cb);
        int delPbookAlso = checkBox.isChecked() ? 1: 0;
        msg.arg1 = view.getId();
        msg.arg2 = delPbookAlso;
        delHandler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showDeleteDialog(final View parentView, final String title,
                    String msgStr, final Handler.Callback callback, boolean enableDelPBookAlso){
        final Dialog dialog = new CustomDialog(parentView.getContext(), R.style.notitle_dialog_style);
        dialog.setContentView(R.layout.confirm_delete_dialog);
        dialog.setTitle(title);
        ThemeUtils.applyDialogTitleStyle(dialog);

        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clearing this flag keeps the screen behind the dialog from being blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        // With a null or empty message, red_msg_tv keeps the text from the layout.
        if(msgStr != null && !msgStr.isEmpty()) {
            TextView msgTv = (TextView) dialog.findViewById(R.id.red_msg_tv);
            msgTv.setText(msgStr);
        }

        View btn = dialog.findViewById(R.id.ok_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDeleteConfirmation(view, dialog, callback);
            }
        });
        btn = dialog.findViewById(R.id.cancel_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDeleteConfirmation(view, dialog, callback);
            }
        });

        // The checkbox row takes no space at all unless the caller enables it.
        if(enableDelPBookAlso)
            dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.VISIBLE);
        else
            dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.GONE);
        dialog.show();
    }


}

/*
 * Click listener for the text-message button. It stores the dialog, the shared Intent, the
 * activity and the target number, and on click hands a ShareTextCallback bound to itself to
 * ContactActions.sendDialogResult.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ui.CustomDialog;

class ShareTextClickListener implements View.OnClickListener {
    final CustomDialog dialog;
    final Intent intent;
    final Activity activity;
    final String contactName;
    ShareTextClickListener(CustomDialog d, Intent i, Activity a, String n){
        dialog = d;
        intent = i;
        activity = a;
        contactName = n;
    }
    @Override
    public void onClick(View v) {
        ContactActions.sendDialogResult(v, dialog, new ShareTextCallback(this));
    }

}

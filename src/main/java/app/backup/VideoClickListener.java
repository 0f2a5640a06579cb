/*
 * Click listener for the video button. It keeps the dialog, the shared Intent, the activity and
 * the video data-row id, and routes each click through ContactActions.sendDialogResult with a
 * VideoCallCallback.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ui.CustomDialog;

class  VideoClickListener implements View.OnClickListener {
    final CustomDialog dialog;
    final Intent intent;
    final Activity activity;
    final int contactId;

    VideoClickListener(CustomDialog d, Intent i, Activity a, int id){
        dialog = d;
        intent = i;
        activity = a;
        contactId = id;
    }

    @Override
    public void onClick(View v) {
        ContactActions.sendDialogResult(v, dialog, new VideoCallCallback(this));
    }

}

/*
 * Shows a popup that offers three target choices for a mass message and reports the chosen button
 * back to the caller through a Handler.Callback. All three buttons share one listener, which
 * dismisses the popup and then has sendButtonClick post the choice.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import ui.DialogBuilder;

public class MassMessageDialogs {

// *********************************** showMassMessageTargetDialog ************************************************************************************************
	public static void showMassMessageTargetDialog(
			final Activity _callerActivity, final View _anchorViewToUse, String _windowTitle, final Handler.Callback _callbackFunction) 
	{
        //Show popup mass Message dialog
        DialogBuilder dlgb = new DialogBuilder();
        dlgb.init(_callerActivity, R.layout.mass_msg_target_dlg);
        final View dv = dlgb.getContentView();
        final PopupWindow toolPop = dlgb.getPopupWindow();
	    String title = _windowTitle;
	    dlgb.setTitle(title);

	    View.OnClickListener buttonAction = new View.OnClickListener() {

			@Override
			public void onClick(View _v) 
	        {
	        	// The popup is closed before the message is posted, so the callback always runs
	        	// with the dialog already gone.
	        	toolPop.dismiss();
	        	sendButtonClick(_v,_callbackFunction);
	        }
	    };

	    //Set actions
        int[] actions = {R.id.btn_grpmsg_mode_cugrp, R.id.btn_grpmsg_mode_rsvgrp, R.id.btn_grpmsg_mode_rsvdate};
        int noOfActions = actions.length;
        // Each of the three ids must exist in mass_msg_target_dlg; otherwise findViewById returns
        // null and setOnClickListener throws.
        for(int i = 0; i < noOfActions; i++) {
        	dv.findViewById(actions[i]).setOnClickListener(buttonAction);
        }

        //Show dialog
        dlgb.show(_callerActivity,_anchorViewToUse,ThemeUtils.getDialogTheme(_callerActivity));
	}

	// ************************************* sendButtonClick ***************************************************************

	//Launch call back entry
	public static boolean sendButtonClick(View _v, final Handler.Callback _callbackFunction)
	{
		boolean dataOk = true;
		// The Handler is bound to the current thread's Looper, so the callback runs later on that
		// thread, not inside this call. arg1 carries the clicked view id for the caller to switch
		// on, and obj carries the label text. The cast requires _v to be a Button, and the method
		// returns true every time.
		Handler appHandler = new Handler(_callbackFunction);
		Message msg = new Message();
		msg.arg1 = _v.getId();
		msg.obj = ((Button) _v).getText().toString();  //Button click title
		appHandler.sendMessage(msg);
	    return dataOk;
	}
}

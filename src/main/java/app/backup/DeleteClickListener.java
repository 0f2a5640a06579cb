/*
 * Handles the delete button of a file menu by asking DeleteConfirmDialog for a confirmation,
 * passing a DeleteConfirmCallback that later reads this listener's file, menu dialog and result
 * callback.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import ui.CustomDialog;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;

class DeleteClickListener implements View.OnClickListener {
	final CustomDialog dialog;
	final Activity activity;
	final File file;
	final Handler.Callback cb;


	DeleteClickListener(Activity a, File f, CustomDialog dialog2, Handler.Callback cb2) {
		activity = a;
		file = f;
		dialog = dialog2;
		cb = cb2;
	}


	@Override
	public void onClick(View v) {

		DeleteConfirmDialog.showDeleteDialog(
				v,
				activity.getString(R.string.text_confirm2delete), "",
				new DeleteConfirmCallback(this), false
				);
	}
}

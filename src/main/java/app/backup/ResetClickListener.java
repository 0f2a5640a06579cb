/*
 * Handles the dialog's reset button by showing a confirmation popup anchored on that button. The
 * answer goes to ResetConfirmCallback, which keeps this listener to reach the dialog, activity,
 * appointment id and database.
 */
package app.backup;

import android.app.Activity;
import android.view.View;

import gmin.app.reservations.hr2g.free.R;

class ResetClickListener implements View.OnClickListener {
	
	final DurationDialog dialog;
	final Activity activity;
	final long id;
	final DatabaseHelper database;

	ResetClickListener( final DurationDialog dialog,  Activity activity, long id, DatabaseHelper database ) {
		super();
		this.dialog=dialog;
		this.activity = activity;
		this.id = id;
		this.database = database;
	}

	@Override
	public void onClick(View v) {
		DeleteConfirmDialog.showDeleteDialog( dialog.dialogView.findViewById(R.id.reset_btn),  "?", "",  new ResetConfirmCallback(this), false );
	}
}

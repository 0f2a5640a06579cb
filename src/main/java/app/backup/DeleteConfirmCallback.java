/*
 * Acts on the delete confirmation: OK deletes the listener's file, or its whole tree for a
 * directory, and reports 1 to the caller; cancel reports 0; then the file menu dialog is
 * dismissed.
 */
package app.backup;

import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

class DeleteConfirmCallback implements Handler.Callback {
	final DeleteClickListener listener;
	
	DeleteConfirmCallback(DeleteClickListener l) {
		listener = l;
	}


	@Override
	public boolean handleMessage(Message msg) {
		
		if (msg.arg1 == R.id.ok_btn) {
			if (!listener.file.isDirectory()) {
				listener.file.delete();
			} else {
				FileMenuDialog.deleteFileTree(listener.file);
			}
			FileMenuDialog.postResultAndDismiss(1, listener.dialog, listener.cb);
		}else if (msg.arg1 == R.id.cancel_btn) {
			FileMenuDialog.postResultAndDismiss(0, listener.dialog, listener.cb);
		}
		if (listener.dialog != null) {
			listener.dialog.dismiss();
		}
		return false;
	}
}

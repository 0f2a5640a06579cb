/*
 * Runs one cloud backup as a chain of asynchronous steps. startBackup checks the product state and
 * the network, then asks DriveBackupManager to sign in. Each step reports through the shared
 * resultCallback to onTaskResult, which starts the next step on success. The chain goes from the
 * local backup file, to the remote folder lookup or creation, to the remote file lookup or
 * creation, then to the upload. A successful upload stores the upload time and posts a
 * notification, and an error code posts the step's message instead.
 */
package app.drive.backup;

import android.content.Context;
import android.util.Pair;

import gmin.app.reservations.hr2g.free.R;

import app.backup.DatabaseHelper;
import app.backup.DatabaseSetup;
import app.backup.NotificationHelper;
import app.backup.ProductExpiry;

public class BackupTaskHandler {

	Context context;
	private final String logTag = "XXX_NtBcpCreator";
	NetworkChecker networkChecker;
	DriveBackupManager backupManager;
	DriveBackupManager.ResultCallback resultCallback;

	public BackupTaskHandler(Context context) {
		this.context = context;
        this.networkChecker = new NetworkChecker();
		this.backupManager = new DriveBackupManager(this.context);
        // Every DriveBackupManager step reports through this one callback, so the same object both
        // receives each result and issues the next request. For steps queued on the manager's
        // executor, it is called on that executor's thread.
        this.resultCallback = new DriveBackupManager.ResultCallback<Pair<DriveBackupManager.TaskResult, String>>(){
			@Override
			public void onResult(Pair<DriveBackupManager.TaskResult, String> result) {
				onTaskResult(result);
			}
		};
	}

	private void onTaskResult(Pair<DriveBackupManager.TaskResult, String> result) {
		if (this.backupManager == null) {
			return;
		}
		if (this.resultCallback == null) {
			return;
		}
        // These checks are repeated for every step, so a network drop midway through the chain
        // stops it with no error notification.
        if (!this.networkChecker.isNetworkAvailable(this.context)) {
			return;
        }

		boolean gotException = false;
		// Each success code maps to exactly one follow-up call. A NOT_EXIST code branches to the
		// matching create step, and a remote file that was either found or created leads to
		// uploadBackup.
		switch (result.first)
		{
			case TASK_SIGN_IN_OK:
				this.backupManager.createLocalFile(this.resultCallback);
				break;

			case TASK_CREATE_LOCAL_BCP_FILE_OK:
				this.backupManager.queryRemoteFolder(this.resultCallback);
				break;

			case TASK_QUERY_REMOTE_FOLDER_NOT_EXIST:
				this.backupManager.createRemoteFolder(this.resultCallback);
				break;

			case TASK_QUERY_REMOTE_FOLDER_OK:
				this.backupManager.queryRemoteFile(this.resultCallback);
				break;

			case TASK_CREATE_REMOTE_FOLDER_OK:
			case TASK_QUERY_REMOTE_FILE_NOT_EXIST:
				this.backupManager.createRemoteFile(this.resultCallback);
				break;

			case TASK_QUERY_REMOTE_FILE_OK:
			case TASK_CREATE_REMOTE_FILE_OK:
				this.backupManager.uploadBackup(this.resultCallback);
				break;

			case TASK_UPLOAD_BCP_FILE_OK:
				// App Backup file updated on Cloud Drive
				DatabaseHelper dbh = new DatabaseHelper(this.context);
				// This is reached only after uploadBackup reports success, so the stored timestamp
				// marks the last completed upload. The helper is closed straight after.
				DatabaseSetup.setUploadTimestamp(this.context, dbh, System.currentTimeMillis());
				dbh.close();
				NotificationHelper.showReminderNotification(this.context,
						this.context.getString(R.string.text_NC_ID_NTBCP_stbar),
						this.context.getString(R.string.text_NCname_NTBCP_stbar),
						1002,
						this.context.getString(R.string.text_CloudBcpUpdated),
						R.drawable.ic_cloud_upload_stbar
				);
				break;

			case TASK_SIGN_IN_ERROR:
			case TASK_CREATE_LOCAL_BCP_FILE_ERR:
			case TASK_QUERY_REMOTE_FOLDER_ERROR:
			case TASK_CREATE_REMOTE_FOLDER_ERROR:
			case TASK_QUERY_REMOTE_FILE_ERROR:
			case TASK_CREATE_REMOTE_FILE_ERROR:
			case TASK_UPLOAD_BCP_FILE_ERROR:
				// The manager's message in result.second becomes the notification text below, so
				// each step's error string is what the user sees.
				gotException = true;
				break;
		}
		if (gotException) {
			NotificationHelper.showReminderNotification(this.context,
					this.context.getString(R.string.text_NC_ID_NTBCP_stbar),
					this.context.getString(R.string.text_NCname_NTBCP_stbar),
					1002,
					result.second,
					R.drawable.ic_cloud_upload_err_stbar
			);
		}
	}

	public void startBackup() {
		// This check runs before any network test, so the renewal notice appears even when the
		// device is offline.
		if (!ProductExpiry.isNtbcpActive(this.context)) {
			NotificationHelper.showReminderNotification(this.context,
					this.context.getString(R.string.text_NC_ID_NTBCP_stbar),
					this.context.getString(R.string.text_NCname_NTBCP_stbar),
					1002,
					this.context.getString(R.string.text_PurchaseRenewalRquiredEx),
					R.drawable.ic_cloud_upload_err_stbar
			);
			return;
		}

		if (this.backupManager == null) {
			return;
		}
        if (!this.networkChecker.isNetworkAvailable(this.context)) {
			return;
        }
		// This only starts the chain. Every later step is triggered from onTaskResult as results
		// arrive.
		this.backupManager.signIn(this.resultCallback);
	}
}

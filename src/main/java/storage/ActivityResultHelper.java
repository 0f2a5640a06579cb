package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import gmin.app.reservations.hr2g.free.StoragePaths;

/**
 * Access to the user's backup folder through the storage access framework. The folder picked with
 * OPEN_DOCUMENT_TREE (result 17032, or 17033 from the backup button) keeps its persistable
 * permission and is stored as the default folder; a restore file is picked with OPEN_DOCUMENT
 * (result 17034). Files of the app's own folders are handed out through the FileProvider.
 */
public class ActivityResultHelper {

	public static final int REQUEST_ACCESS = 17032;
	public static final int REQUEST_FOLDER = 17033;
	public static final int REQUEST_RESTORE = 17034;

	private static final String PREF_TREE_URI = "bcpTreeUri";

	/**
	 * Values shown for a folder: its path and the size of what it holds.
	 */
	public static class DirInfo {
		private final String pathLabel;
		private final String sizeLabel;

		DirInfo(String pathLabel, String sizeLabel) {
			this.pathLabel = pathLabel;
			this.sizeLabel = sizeLabel;
		}

		public String getPathLabel() {
			return pathLabel;
		}

		public String getSizeLabel() {
			return sizeLabel;
		}
	}

	/**
	 * True when a folder was picked and its read/write permission is still held.
	 */
	public boolean hasAccess(Context context) {
		Uri treeUri = storedTreeUri(context);
		if (treeUri == null)
			return false;
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission())
				return true;
		}
		return false;
	}

	/** Opens the folder picker; the result comes back as 17032. */
	public void requestAccess(Activity activity) {
		startFolderPicker(activity, REQUEST_ACCESS);
	}

	/** Opens the folder picker; the result comes back as 17033. */
	public void openFolderPicker(Activity activity) {
		startFolderPicker(activity, REQUEST_FOLDER);
	}

	private void startFolderPicker(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Keeps the permission of the picked folder and stores it as the default folder.
	 */
	public void handleResult(Activity activity, Intent data) {
		Uri treeUri = getPickedUri(activity, data);
		if (treeUri == null)
			return;
		activity.getContentResolver().takePersistableUriPermission(treeUri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString(PREF_TREE_URI, treeUri.toString()).commit();
	}

	public Uri getPickedUri(Activity activity, Intent data) {
		if (data == null)
			return null;
		return data.getData();
	}

	/** Keeps the read permission of a picked file. */
	public void persistUri(Context context, Uri uri) {
		if (uri == null)
			return;
		try {
			context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (SecurityException e) {
			// the picker gave no persistable grant; the uri is still readable for this session
		}
	}

	/** The default folder, null when none is picked or its permission is gone. */
	public Uri getDefaultUri(Activity activity) {
		return hasAccess(activity) ? storedTreeUri(activity) : null;
	}

	private Uri storedTreeUri(Context context) {
		String stored = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(PREF_TREE_URI, null);
		return stored == null ? null : Uri.parse(stored);
	}

	/** Opens the file picker for the backup to restore, in the given folder when there is one; the result comes back as 17034. */
	public void startRestore(Activity activity, Uri initialUri) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		if (initialUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
		activity.startActivityForResult(intent, REQUEST_RESTORE);
	}

	/** A content uri for a file of the app's folders, through the app's FileProvider. */
	public Uri getFileUri(Activity activity, String dir, String name) {
		return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(dir, name));
	}

	/**
	 * Copies the new backup into the default folder, replacing a file of the same name, so that it
	 * can be found and shared from there. Does nothing without a default folder.
	 */
	public void shareBackup(Context context, String dir, String name) {
		if (!hasAccess(context))
			return;
		DocumentFile tree = DocumentFile.fromTreeUri(context, storedTreeUri(context));
		if (tree == null)
			return;
		DocumentFile old = tree.findFile(name);
		if (old != null)
			old.delete();
		DocumentFile target = tree.createFile("application/octet-stream", name);
		if (target == null)
			return;
		try {
			InputStream in = new FileInputStream(new File(dir, name));
			OutputStream out = context.getContentResolver().openOutputStream(target.getUri());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The folder's path and the size of its contents ("0 B" when empty or missing). */
	public DirInfo inspectDirectory(Context context, String path) {
		return new DirInfo(path, StoragePaths.formatDirSize(context, path));
	}

	// Other names the callers use for the operations above.
	public boolean hasBackupDirAccess(Context context) { return hasAccess(context); }
	public boolean hasStorageAccess(Context context) { return hasAccess(context); }
	public boolean hasStoragePermission(Context context) { return hasAccess(context); }
	public boolean hasFolderAccess(Context context) { return hasAccess(context); }
	public boolean hasFileAccess(Context context) { return hasAccess(context); }
	public boolean isReady(Context context) { return hasAccess(context); }
	public void requestBackupDirAccess(Activity activity) { requestAccess(activity); }
	public void requestStorageAccess(Activity activity) { requestAccess(activity); }
	public void requestStoragePermission(Activity activity) { requestAccess(activity); }
	public void requestFolderAccess(Activity activity) { requestAccess(activity); }
	public void requestFileAccess(Activity activity) { requestAccess(activity); }
	public void openFilePicker(Activity activity) { requestAccess(activity); }
	public void storeBackupDirAccess(Activity activity, Intent data) { handleResult(activity, data); }
	public void extractUrisFromIntent(Activity activity, Intent data) { handleResult(activity, data); }
	public void storeFolderResult(Activity activity, Intent data) { handleResult(activity, data); }
	public void setResultIntent(Activity activity, Intent data) { handleResult(activity, data); }
}

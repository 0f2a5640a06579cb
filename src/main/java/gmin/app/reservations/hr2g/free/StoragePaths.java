package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import config.ConfigHolder;

/**
 * Folders of the map tile cache and the storage figures of the disk space screen. clearDir can be
 * stopped from another thread with requestStop().
 */
public class StoragePaths {

	private static volatile boolean stopRequested = false;

	/**
	 * The folder the map keeps its tiles in: osmdroid's default folder when the shared storage root
	 * is in use, otherwise the app's own osmdroid folder.
	 */
	public static String getBaseDirectory(Context context) {
		if (new ConfigHolder().canUseExternalStorage(context))
			return OpenStreetMapTileProviderConstants.getBasePath().getAbsolutePath();
		return appMapDir(context);
	}

	public static String getMapDir(Activity activity) {
		return appMapDir(activity);
	}

	public static String getAppDataDir(Activity activity) {
		return appMapDir(activity);
	}

	public static String getStoragePath(Activity activity) {
		return appMapDir(activity);
	}

	/** The app's own osmdroid folder on external storage (internal storage when there is none). */
	private static String appMapDir(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		return base.getAbsolutePath() + File.separator + "osmdroid";
	}

	/** Free and total space of the device storage and of each SD card, one entry per volume. */
	public static Map<String, String> getStorageInfo(Context context) {
		Map<String, String> info = new LinkedHashMap<String, String>();
		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i] == null)
				continue;
			StatFs stat = new StatFs(dirs[i].getPath());
			String label = context.getString(i == 0 ? R.string.text_DeviceStorageC : R.string.text_SDcardStorageC);
			if (i > 1)
				label += " " + i;
			info.put(label, Formatter.formatFileSize(context, stat.getAvailableBytes())
					+ " / " + Formatter.formatFileSize(context, stat.getTotalBytes()));
		}
		return info;
	}

	/** Size of everything under path, formatted ("0 B" for an empty or missing folder). */
	public static String formatDirSize(Context context, String path) {
		return Formatter.formatFileSize(context, dirSize(new File(path)));
	}

	private static long dirSize(File file) {
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += dirSize(child);
		return size;
	}

	/**
	 * Deletes the folder with everything in it and returns the bytes freed; stops early, leaving
	 * the rest, once requestStop() was called.
	 */
	public static long clearDir(File dir) {
		long freed = 0;
		if (stopRequested)
			return freed;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (stopRequested)
					return freed;
				if (child.isDirectory()) {
					freed += clearDir(child);
				} else {
					long len = child.length();
					if (child.delete())
						freed += len;
				}
			}
		}
		if (!stopRequested)
			dir.delete();
		return freed;
	}

	public static void requestStop() {
		stopRequested = true;
	}

	public static void clearStopRequest() {
		stopRequested = false;
	}

	/** Makes the cleared folder again, so the map can write tiles into it. */
	public static void recreateDirStructure(Context context, File dir) {
		dir.mkdirs();
	}
}

package config;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Tells whether the shared storage root may be used (Environment.getExternalStorageDirectory(),
 * osmdroid's default folders): only before Android 10 and with the storage permission granted.
 * Otherwise callers use the app-specific folders.
 */
public class ConfigHolder {

	public boolean canUseExternalStorage(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	// Other names the callers use for the same check.
	public boolean useExternalStorageRoot(Context context) { return canUseExternalStorage(context); }
	public boolean useDefaultStorage(Context context) { return canUseExternalStorage(context); }
	public boolean usesDefaultPaths(Context context) { return canUseExternalStorage(context); }
	public boolean isConfigured(Context context) { return canUseExternalStorage(context); }
}

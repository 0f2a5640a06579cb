/*
 * Maps a numeric permission type to a fixed group of Android permissions and asks the system for
 * the whole group when any member is not yet granted. It also interprets the system's reply.
 * requestPermissions tags each request with 3892, with 3893 for contacts with calling, or with
 * 3894 for notifications. onPermissionResult handles only those codes and shows a message when
 * such a reply holds a denial.
 */
package app.backup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.R;

public class PermissionHelper {
    /**
     * Requested for any unknown permType. These are install-time permissions, so
     * checkSelfPermission reports them granted whenever the manifest declares them.
     */
    final static String[] internetPermissions = new String[]{
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.ACCESS_WIFI_STATE,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
            android.Manifest.permission.WAKE_LOCK
    };
    final static String[] contactsPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    final static String[] contactsCallPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE
    };
    final static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Chosen for type 4 below API 31; from API 31 on, bluetoothScanPermissions is used instead.
     */
    final static String[] bluetoothLegacyPermissions = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    final static String[] bluetoothScanPermissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    final static String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };
    final static String[] notificationPermissions = new String[]{
            Manifest.permission.POST_NOTIFICATIONS
    };
    /**
     * PERMISSION_GRANTED is 0, so any nonzero entry in a reply for codes 3892 to 3894 counts as a
     * denial and triggers the permission-required message. Other request codes, and an empty reply
     * such as a cancelled request, give 0 with no message.
     */
    public static int onPermissionResult(Activity ac, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
        boolean bActionDenied = false;

        switch (requestCode) {
            case    3892:
            case    3893:
            case    3894:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != 0)
                        bActionDenied = true;
                }
        }
        if(bActionDenied == true) {
            // A failure to show the message is ignored, so the result is still returned.
            try {
                ThemeUtils.showMessage(ac, ac.getString(R.string.text_PermissionRequired));
            }
            catch (Exception ex){}
        }
        // 1 when any requested permission was denied, 0 otherwise
        return bActionDenied ? 1 : 0;
    }

    /**
     * Types map as follows: 1 contacts, 2 location, 3 camera, 4 Bluetooth, 5 contacts with
     * calling, 6 notifications, and anything else the install-time set. Returns true only when a
     * request was started. The user's answer arrives later through the activity's result callback,
     * not in this return value.
     */
    public static boolean requestPermissions(Activity ac, Handler handler, int permType) {
        boolean bRationaleRequired = false;
        String[] permissions = null;
        int requestCode;

        switch(permType){
            case 1:
                permissions = contactsPermissions;
                requestCode = 3892;
                break;
            case 2:
                permissions = locationPermissions;
                requestCode = 3892;
                break;
            case 3:
                permissions = cameraPermissions;
                requestCode = 3892;
                break;
            case 4:
                if(Build.VERSION.SDK_INT < 31)
                    permissions = bluetoothLegacyPermissions;
                else
                    permissions = bluetoothScanPermissions;
                requestCode = 3892;
                break;
            case 5:
                permissions = contactsCallPermissions;
                requestCode = 3893;
                break;
            case 6:
                // Notifications need no runtime grant before API 33.
                if(Build.VERSION.SDK_INT < 33)
                    return false;
                permissions = notificationPermissions;
                requestCode = 3894;
                break;
            default:
                permissions = internetPermissions;
                requestCode = 3892;
                break;
        }
        boolean bPermissionsRequired =  false;
        for(int i = 0; i < permissions.length; i++) {
            // From API 28 on, storage permissions are skipped, so they never cause a request
            // there.
            if (Build.VERSION.SDK_INT > 27) {
                if(permissions[i].equals("android.permission.READ_EXTERNAL_STORAGE")
                    || permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE"))
                    continue;
            }

            if (ContextCompat.checkSelfPermission(ac, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(ac, permissions[i])) {
                    bRationaleRequired = true;
                    bPermissionsRequired = true;
                }
                else {
                    bPermissionsRequired = true;
                }
            }
        }

        // Both branches pass the whole array, so members that are already granted are requested
        // again along with the missing ones.
        if(bRationaleRequired) {
            ActivityCompat.requestPermissions(ac, permissions, requestCode);

        }
        else if(bPermissionsRequired == true) {
            ActivityCompat.requestPermissions(ac, permissions, requestCode);
        }
        return bPermissionsRequired;
    }
}

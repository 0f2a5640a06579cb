/*
 * Runs a Bluetooth sync screen. On create it locks the screen orientation, opens the two database
 * objects and holds a partial wake lock. A connect click checks location services and Bluetooth
 * permissions first, then builds a ConnectionWriter over the shared dbHelper and resourceStore and
 * starts it. The mirror button sends a nine-byte request over an open connection, or asks a closed
 * one to reconnect. When location is switched on from system settings, the activity relaunches
 * itself with an "rsc" extra, and onStart turns that extra into an automatic connect click.
 */
package gmin.app.reservations.hr2g.free.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.OrientationUtils;
import app.backup.PermissionHelper;
import app.backup.ThemeUtils;
import transfer.ByteUtils;

public class BTmainActivity extends Activity {

    /**
     * Null until the first connect click builds it, and set back to null by initBluetooth when no
     * adapter is found, so every use tests it first.
     */
    ConnectionWriter connection;
    final Activity activity = this;
    Handler handler;

    DatabaseInitializer resourceStore = null;
    DatabaseHelper dbHelper = null;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Tags the location settings launch so that onActivityResult acts only on that result and only
     * passes other results to the superclass.
     */
    final int requestCode = 18932;

    // true when no permission request had to be issued
    private boolean bluetoothPermissionsGranted() {
        return !PermissionHelper.requestPermissions(activity, handler, 4);
    }

    /**
     * Returns true only when it has shown the location dialog, which makes the connect click stop
     * there. Below API 29, or with location already on, it returns false and the connect flow goes
     * on.
     */
    private boolean promptLocationSettingsIfOff() {
        // from API 29 on, location services must be enabled for Bluetooth scanning
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false; // 29
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!LocationManagerCompat.isLocationEnabled(lm)) {
            final Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Opens the system location settings only when the dialog answer carries arg1
                    // equal to 1. Any other answer leaves the screen as it is, with nothing
                    // started.
                    if (msg.arg1 == 1) {
                        startActivityForResult(
                                new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                requestCode);
                    }
                    return false;
                }
            };
            ThemeUtils.showPromptDialog(activity, null, getString(R.string.text_BtSyncLocationHint), callback);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == this.requestCode) {
            final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // If location is still off after the settings screen, the activity ends with
            // RESULT_CANCELED instead of prompting again.
            if (!LocationManagerCompat.isLocationEnabled(lm)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // restart this activity so that it connects right away
                final Handler h = new Handler();
                // After a 400 ms delay, it finishes and relaunches with "rsc" set to 1. In onStart
                // the test -1 < 1 is then true, so the connect click runs without a tap.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent restartActivity = new Intent(activity,activity.getClass());
                        restartActivity.putExtra("rsc", 1);
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        activity.startActivity(restartActivity);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }, 400L);
            }
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sync_activity);

        OrientationUtils.lockOrientation(this);

        resourceStore = new DatabaseInitializer(this.getApplicationContext());
        dbHelper = new DatabaseHelper(this.getApplicationContext());

        handler = new Handler();

        // 0 means the permission is granted. Without WAKE_LOCK, onCreate returns here, before
        // either button listener is attached.
        if (0 != checkSelfPermission("android.permission.WAKE_LOCK")) {
            return;
        }

        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hr2g:lt:WL7A43k93aBT");
        if (null != wakeLock) {
            try {
                // Any failure to acquire the lock is swallowed, so the screen still works without
                // it. onStop releases the lock under the same guard.
                wakeLock.acquire();
            } catch (Exception wlx) {

            }
        }
        if (null == connection ||
                null == connection.bluetoothAdapter) {
            ((Button) findViewById(R.id.connect_btn)).setText(getString(R.string.text_enableBluetooth));

        }
        findViewById(R.id.connect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Location is checked before permissions. While the dialog is showing, the click
                // ends here, and it resumes through the relaunch path once location is on.
                if (true == promptLocationSettingsIfOff())
                    return;

                // When a permission request had to be issued, the click ends here.
                // onRequestPermissionsResult clicks the button again once nothing is left
                // ungranted.
                if (bluetoothPermissionsGranted()) {
                    if (null == connection ||
                            null == connection.bluetoothAdapter) {
                        connection = new ConnectionWriter(activity, dbHelper, resourceStore);
                    }
                    // A missing adapter is passed on to initBluetooth, which reports it, since
                    // the check above only rebuilds the connection and does not re-test the
                    // adapter.
                    if (null == connection.bluetoothAdapter || connection.bluetoothAdapter.isEnabled()) {

                        initBluetooth();
                    }
                }
            }
        });

        findViewById(R.id.req_mirror_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (null != connection) {
                    if (connection.isConnected()) {
                        // Permission group 1 is needed before sending. If a request is issued,
                        // nothing is sent and the user has to tap again.
                        if(true==PermissionHelper.requestPermissions(activity,handler,1))
                            return;

                        Calendar.getInstance();
                        // mirror request message (type 2) with a fixed stamp
                        byte[] data = new byte[9];
                        ByteUtils.writeType((byte) 2, data);
                        ByteUtils.writeLong(81139050L, data);
                        connection.write(data);

                    }
                    else{
                        // When the link is not connected, nothing is sent and the existing
                        // connection is asked to reconnect.
                        connection.reconnect();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // BLUETOOTH_SCAN is checked on every resume. If it is missing, group 4 is requested and
        // the label update below is skipped.
        if(0!=ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_SCAN)){

            PermissionHelper.requestPermissions(activity, handler, 4);
            return;
        }
        if (null != connection && null != connection.getAdapter() && connection.bluetoothAdapter.isEnabled()) {
            // The button label changes to the connect text only when the adapter's scan mode
            // equals 23. Any other mode keeps the current label.
            if (connection.bluetoothAdapter.getScanMode() == 23) {
                ((Button) findViewById(R.id.connect_btn)).setText(getString(R.string.text_connect));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper returns a count of permissions not granted. Zero replays the connect click,
        // so the flow continues where the permission dialog interrupted it.
        int notGranted = PermissionHelper.onPermissionResult(this,new Handler(),requestCode, permissions, grantResults);
        if(0!=notGranted) {
            ThemeUtils.showMessage(activity,getString(R.string.text_PermissionRequired));
        }
        else{
            findViewById(R.id.connect_btn).callOnClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // The default of -1 marks a normal launch. Only the delayed relaunch in onActivityResult
        // sets "rsc", to 1.
        if (-1 < intent.getIntExtra("rsc", -1)) {
            findViewById(R.id.connect_btn).callOnClick();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != connection) {
            // The connection is stopped but the field is kept. A later click therefore reuses it
            // while its adapter is present.
            connection.stop(this, false);
        }
        if (null != wakeLock) {
            try {
                wakeLock.release();
            } catch (Exception wlx) {

            }
        }
        if (null != dbHelper) {
            dbHelper.close();
        }
        OrientationUtils.unlockOrientation(activity);
    }

    private void initBluetooth() {
        // A missing connection or adapter shows a failure message and clears the field. The next
        // connect click then builds a fresh ConnectionWriter.
        if (null == connection || null == connection.getAdapter()) {
            ThemeUtils.showMessage(activity, getString(R.string.text_BluetoothInitFailedEx));
            connection = null;
        } else {
            connection.start(activity);
        }
    }
}

/*
 * Lets the user edit web calendar settings (company details, location, event label style and a
 * password), stores them in the app's config table and hands them to background services. Saving
 * first makes sure a server directory is known. If none is stored, a signed-in account email is
 * obtained, launching sign-in when needed, and passed to SrvcGetServerDir. Its ".gsdr" broadcast
 * stores the directory and re-enters saveSettings, which then starts SrvcWebCal with action "GDA".
 * Service results arrive as local broadcasts on one receiver, keyed by package name plus ".gsdr",
 * ".chpr" or ".upst"; a ".upst" result shows a message and closes the screen two seconds later.
 */
package gmin.app.reservations.hr2g.free.webcal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import gmin.app.reservations.hr2g.free.R;

import app.backup.NameEditDialog;
import app.backup.DatabaseInitializer;
import app.backup.FooterAnimator;
import app.backup.ListDialogs;
import app.backup.DeleteConfirmDialog;
import app.backup.ProductExpiry;
import app.backup.ThemeUtils;

/**
 * Button listeners, local broadcasts, permission results and location callbacks all reach this
 * activity on the main thread, so its fields are read and written from that thread only.
 */
public class ActWebCal extends Activity {
    /**
     * Alias of this for use inside the anonymous classes below, where this names the listener
     * itself.
     */
    private Activity activity = this;
    /**
     * Created on the main thread, so the delayed finish posted from the ".upst" branch runs on the
     * UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the most recent message dialog; each new one replaces the reference, and onPause
     * dismisses whatever it points to.
     */
    private Dialog dialog = null;
    /**
     * Server directory id; empty means none is known yet, which makes saveSettings request one
     * instead of sending data. It is filled from config in onStart or from a ".gsdr" reply.
     */
    private String serverDir = "";
    /**
     * Set by the delete confirmation; the next successful ".upst" reply consumes it, clears the
     * stored directory and password, and sets it back to false.
     */
    private boolean resetOnUpdate = false;
    private boolean fieldsLoaded = false;
    /**
     * SharedPreferences key of a boolean that is true after a normal successful update and false
     * after a reset; onStart locks the password field while it is true.
     */
    private final String prefKey = "spsuo9";
    private FooterAnimator sessionHelper;
    /**
     * One receiver serves the three actions registered in onCreate, and each branch compares the
     * action with package name plus suffix. Most branches hide the progress overlay that the
     * matching service start showed; the ".gsdr" branch does so only when the reply carries
     * "rcsd".
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            if (arg1.getAction().equals(getApplicationContext().getPackageName() + ".gsdr")) {
                if (arg1.hasExtra("rcsd")) {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    // An "rc" of 0 means success; a missing extra reads as -1 and counts as
                    // failure, leaving the overlay hidden with no message.
                    if (arg1.getIntExtra("rc", -1) == 0) {
                        serverDir = arg1.getStringExtra("rcsd");
                        // Only an all-digit directory is accepted. For example, "1042" is stored,
                        // shown and enables deletion, while "" or "a1" shows the error dialog.
                        if (serverDir != null && !serverDir.isEmpty() && serverDir.matches("[0-9]+")) {
                            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_subDir), serverDir);
                            ((TextView) findViewById(R.id.serverdir_tv)).setText(serverDir);
                            findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                            findViewById(R.id.delete_btn).setEnabled(true);
                            // With serverDir now set, this second saveSettings call skips the
                            // directory request and starts the "GDA" send, continuing the save the
                            // user began.
                            saveSettings(R.id.ok_btn);
                        } else
                            dialog = ThemeUtils.showMessageDialog(activity, getString(R.string.text_CreateGetCalIDErrE));
                    }
                }
            }
            if (arg1.getAction().equals(getApplicationContext().getPackageName() + ".chpr")) {
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                if (arg1.getIntExtra("rc", -1) == 0) {
                    // A null or empty "np" is ignored silently. Otherwise the new password is
                    // stored, shown in a dialog and copied into the password field.
                    if (arg1.getStringExtra("np") != null && !arg1.getStringExtra("np").isEmpty()) {
                        try {
                            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_pass), arg1.getStringExtra("np"));
                            dialog = ThemeUtils.showMessageDialog(activity, getString(R.string.text_Updated) + ": " + arg1.getStringExtra("np"));
                            ((EditText) findViewById(R.id.password_et)).setText(arg1.getStringExtra("np"));
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Any rc other than 0 reports failure, whether or not "np" was sent.
                    dialog = ThemeUtils.showMessageDialog(activity, getString(R.string.text_UpdateFailedEx));
                }
            }
            if (arg1.getAction().equals(getApplicationContext().getPackageName() + ".upst")) {
                String msg = "?";
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                // Codes 101 and 102 map to the failure text. Any other non-zero code, including a
                // missing extra (-1), leaves the message as "?".
                int rc = arg1.getIntExtra("rc", -1);
                switch (rc) {
                    case 0:
                        msg = getString(R.string.text_Updated);
                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // After a delete, success wipes the stored directory and password and
                        // shows "?" in the directory label, so no directory is loaded when this
                        // screen is opened again.
                        if (resetOnUpdate) {
                            resetOnUpdate = false;
                            DatabaseInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_subDir), "");
                            DatabaseInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_pass), "");
                            ((TextView) findViewById(R.id.serverdir_tv)).setText("?");
                            ((EditText) findViewById(R.id.password_et)).setText("");
                            editor.putBoolean(prefKey, false);
                        } else
                            editor.putBoolean(prefKey, true);
                        // commit writes synchronously, so the flag is on disk before the activity
                        // finishes below.
                        editor.commit();
                        break;
                    case 101:
                    case 102:
                        msg = getString(R.string.text_UpdateFailedEx);
                        break;
                }
                if (activity == null || activity.isFinishing())
                    return;

                final String dmsg = msg;
                dialog = ThemeUtils.showMessageDialog(activity, dmsg);
                // The screen closes two seconds later with RESULT_OK whatever rc was, leaving the
                // message visible in the meantime.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                }, 2000);
            }
        }
    };

    /**
     * Returns the email of the last signed-in Google account. When there is none, it starts the
     * sign-in flow and returns an empty string at once; the caller then stops, and
     * onActivityResult with request code 31093 re-runs saveSettings after sign-in.
     */
    private String getAccountName() {
        String selectedAccountName = "";
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
        // The email must be non-empty; an account with an empty email also sends the user through
        // sign-in.
        if (acct != null && !acct.getEmail().isEmpty())
            return acct.getEmail();
        else {
            // requestEmail is needed so the returned account carries the address this method
            // reads.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 31093);
            return selectedAccountName;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in returns quietly. A completed one re-runs saveSettings, whose
        // getAccountName call can now find the signed-in account.
        if (requestCode == 31093) {
            if (resultCode != RESULT_OK)
                return;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful())
                saveSettings(R.id.ok_btn);
            else
                dialog = ThemeUtils.showMessageDialog(activity, getApplicationContext().getString(R.string.text_failed));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with its attributes.
        // requestWindowFeature must also precede setContentView, which Android enforces with an
        // exception.
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_web_cal);

        ((ImageView) findViewById(R.id.info_btn_iv)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(activity, ActWebCalUsageInfo.class);
                        // Passes the stored directory under "sdr" so the info screen gets the
                        // current value.
                        intent.putExtra("sdr", DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_subDir)));
                        startActivityForResult(intent, 21043);
                    }
                }
        );

        ((Button) findViewById(R.id.password_chg_btn)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Opens a text dialog with an empty start value. Only an OK press with a
                        // non-empty string reaches changePassword; an empty entry returns without
                        // action.
                        NameEditDialog.showNameEditDialog(activity, arg0, getString(R.string.text_PasswordChangeE), "", new Handler.Callback() {
                            @Override
                            public boolean handleMessage (Message msg){
                                switch (msg.arg1) {
                                    case R.id.ok_btn:
                                        if (msg.obj != null && msg.obj instanceof String) {
                                            if (((String) msg.obj).isEmpty())
                                                return false;
                                            changePassword((String) msg.obj);
                                        }
                                        break;
                                }
                                return false;
                            }
                        });
                    }
                }
        );

        // Each tap on the GPS icon restarts the whole flow in startLocationUpdates, including the
        // permission and provider checks.
        findViewById(R.id.gps_btn_iv).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLocationUpdates();
                }
            }
        );

        ((Button) findViewById(R.id.ok_btn)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        saveSettings(arg0.getId());
                    }
                }
        );
        resetOnUpdate = false;
        ((Button) findViewById(R.id.delete_btn)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The confirmation dialog calls back with msg.arg1 holding the pressed
                        // button's id; only the OK button resets anything.
                        DeleteConfirmDialog.showDeleteDialog(arg0, "?", "", new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        switch (msg.arg1) {
                                            // The company values and the 0,0 location are written
                                            // to config before SrvcWebCal is started with action
                                            // "CCD". resetOnUpdate makes a later successful
                                            // ".upst" reply also clear the directory and password.
                                            case R.id.ok_btn:
                                                //RESET
                                                DatabaseInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coName), "....");
                                                DatabaseInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coDescr), "....");
                                                DatabaseInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coTel), "");
                                                DatabaseInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coEma), "");
                                                DatabaseInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coLocLat), "0");
                                                DatabaseInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coLocLng), "0");
                                                resetOnUpdate = true;
                                                Intent intent = new Intent(getApplicationContext(), SrvcWebCal.class);
                                                intent.setAction("CCD");
                                                intent.putExtra("lbr", 1);
                                                findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
                                                // Before Android 8.0 a plain startService is used.
                                                // From 8.0 on, background service starts are
                                                // restricted, so startForegroundService is used, and
                                                // the service must then call startForeground
                                                // promptly.
                                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                                                    getApplicationContext().startService(intent);
                                                else
                                                    ContextCompat.startForegroundService(activity, intent);
                                                // Because fieldsLoaded is already true, this direct
                                                // call re-runs only the directory and password part
                                                // of onStart; the company and location fields keep
                                                // their current text.
                                                onStart();
                                                break;
                                        }
                                        return false;
                                    }
                                }
                                , false
                        );
                    }
                }
        );
        ((EditText) findViewById(R.id.gps_lat_et)).setText(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_coLocLat)));
        ((EditText) findViewById(R.id.gps_lon_et)).setText(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_coLocLng)));
        // -1 tells updateLabelTypeButton to choose the caption from the stored value rather than
        // from a button id.
        updateLabelTypeButton(-1, DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_labelType)));
        ((Button) findViewById(R.id.webCal_labelType_btn)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ListDialogs.showListDialog(activity, arg0, activity.getString(R.string.text_EventLabelC), ListDialogs.MODE_WEB_CAL_LABEL, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Starts from the default value, so an id matching none of the
                                // five cases stores the default.
                                String labelType = getString(R.string.webCal_labelType_DEFAULT);
                                switch (msg.arg1) {
                                    case R.id.btn_webcallbl_cu:
                                        labelType = getString(R.string.webCal_labelType_CU_INITIALS);
                                        break;
                                    case R.id.btn_webcallbl_default:
                                        labelType = getString(R.string.webCal_labelType_DEFAULT);
                                        break;
                                    case R.id.btn_webcallbl_grp:
                                        labelType = getString(R.string.webCal_labelType_GRP);
                                        break;
                                    case R.id.btn_webcallbl_id:
                                        labelType = getString(R.string.webCal_labelType_ID);
                                        break;
                                    case R.id.btn_webcallbl_title:
                                        labelType = getString(R.string.webCal_labelType_TITLE);
                                        break;
                                }
                            // The caption follows the same id, and the chosen value goes to config
                            // at once without waiting for the OK button.
                            updateLabelTypeButton(msg.arg1, null);
                            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_labelType), labelType);
                            return false;
                            }
                        });
                    }
                }
        );

        //INIT FOOTER MENU
        sessionHelper = new FooterAnimator();
        sessionHelper.setupFooterMenu(activity);

        // The same receiver is registered once per action. Because registration happens in
        // onCreate, replies also arrive while the screen is stopped, and onDestroy's single
        // unregisterReceiver call removes all three registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".gsdr"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".upst"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".chpr"));
    }

    /**
     * Writes every form field, trimmed, to config before any check, so the values persist even
     * when a check below stops the save. It then requires a non-empty password of at most 64
     * characters and an active product. It obtains a server directory if none is known, and only
     * then starts SrvcWebCal with action "GDA".
     */
    private void saveSettings(int id) {
        // Read once at the start; with no active product, an empty password shows the renewal
        // message rather than the enter-password prompt.
        boolean allow = ProductExpiry.isWebcalActive(getApplicationContext());
        String newStr = ((EditText) findViewById(R.id.password_et)).getText().toString();
        if (newStr != null)
            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_pass), newStr.trim());
            newStr = ((EditText) findViewById(R.id.co_name_et)).getText().toString();
        if (newStr != null)
            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_coName), newStr.trim());
            newStr = ((EditText) findViewById(R.id.co_descr_et)).getText().toString();
        if (newStr != null)
            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_coDescr), newStr.trim());
            newStr = ((EditText) findViewById(R.id.tel_no_et)).getText().toString();
        if (newStr != null)
            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_coTel), newStr.trim());
            newStr = ((EditText) findViewById(R.id.email_et)).getText().toString();
        if (newStr != null)
            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_coEma), newStr.trim());
            newStr = ((EditText) findViewById(R.id.gps_lat_et)).getText().toString();
        if (newStr != null)
            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_coLocLat), newStr.trim());
            newStr = ((EditText) findViewById(R.id.gps_lon_et)).getText().toString();
        if (newStr != null)
            DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_webCal_coLocLng), newStr.trim());
        // Re-read from the field, not from the trimmed stored value, so the length check counts
        // surrounding spaces: "  pw" is 4 characters here but is stored as "pw".
        newStr = ((EditText) findViewById(R.id.password_et)).getText().toString();
        if (newStr == null || newStr.isEmpty()) {
            if (!allow)
                dialog = ThemeUtils.showMessageDialog(activity, getString(R.string.text_PurchaseRenewalRquiredEx));
            else
                dialog = ThemeUtils.showMessageDialog(activity, getString(R.string.text_CreateEnterPasswordC));
            return;
        }
        // A 64-character password passes; 65 characters show the limit message, whose prefix is
        // text_PasswordC with its colon turned into " !".
        if (newStr.length() > 64) {
            dialog = ThemeUtils.showMessageDialog(activity, getString(R.string.text_PasswordC).replace(":", " !") + "\n" + getString(R.string.text_Max64LettersEx));
            return;
        }
        if (!allow) {
            dialog = ThemeUtils.showMessageDialog(activity, getString(R.string.text_PurchaseRenewalRquiredEx));
            return;
        }
        //server Account?
        if (serverDir == null || serverDir.isEmpty()) {
            // An empty name means sign-in was just launched, and onActivityResult will call
            // saveSettings again.
            String accName = getAccountName();
            if (accName == null || accName.isEmpty())
                return;
            //create Folder on Server
            final Intent intent = new Intent(getApplicationContext(), SrvcGetServerDir.class);
            // The account email goes to SrvcGetServerDir under "cgae". The receiver's ".gsdr"
            // branch stores the returned directory and calls saveSettings a second time, which
            // then takes the path below.
            intent.putExtra("cgae", accName);
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                getApplicationContext().startService(intent);
            else
                ContextCompat.startForegroundService(activity, intent);
            return;
        }
        //update or insert values?
        Intent intent = new Intent(getApplicationContext(), SrvcWebCal.class);
        // Reached only with a valid password, an active product and a known directory; "lbr" is 1,
        // as in the delete flow.
        intent.setAction("GDA");
        intent.putExtra("lbr", 1);
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            getApplicationContext().startService(intent);
        else
            ContextCompat.startForegroundService(activity, intent);
    }

    /**
     * Starts a password change only when the new text differs from the stored password. Nothing is
     * written to config here; the receiver's ".chpr" branch stores and shows the new password.
     */
    private void changePassword(String pass) {
        if (pass.equals(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_pass)))) {
            //no change
            return;
        }
        final Intent intent = new Intent(getApplicationContext(), SrvcChgPass.class);
        intent.putExtra("newp", pass);
        // The overlay stays visible until a broadcast branch hides it.
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            getApplicationContext().startService(intent);
        else
            ContextCompat.startForegroundService(activity, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resultReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        // locationManager exists only after startLocationUpdates has run; removing the listener
        // stops GPS requests once the screen is gone.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        // Releasing frees the generator's native audio resources, and nulling prevents reuse after
        // release.
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
    }

    @Override
    protected void onPause() {
        // A dialog still showing when the activity is destroyed leaks its window, so the last one
        // is dismissed as soon as the screen pauses.
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
        super.onPause();
    }

    /**
     * Sets the label-type button caption. With id -1 it maps the stored config value to a caption
     * and falls back to the default caption for null, empty or unknown values; otherwise it maps a
     * dialog button id. For example, a stored value equal to webCal_labelType_GRP shows
     * text_labelType_GRP.
     */
    private void updateLabelTypeButton(int id, String curVal) {
        int stringID = R.string.text_labelType_DEFAULT;
        if (id == -1) {
            if (curVal == null || curVal.isEmpty())
                stringID = R.string.text_labelType_DEFAULT;
            else {
                if (curVal.equals(getString(R.string.webCal_labelType_DEFAULT)))
                    stringID = R.string.text_labelType_DEFAULT;
                else if (curVal.equals(getString(R.string.webCal_labelType_ID)))
                    stringID = R.string.text_labelType_ID;
                else if (curVal.equals(getString(R.string.webCal_labelType_GRP)))
                    stringID = R.string.text_labelType_GRP;
                else if (curVal.equals(getString(R.string.webCal_labelType_TITLE)))
                    stringID = R.string.text_labelType_TITLE;
                else if (curVal.equals(getString(R.string.webCal_labelType_CU_INITIALS)))
                    stringID = R.string.text_labelType_CU_INITIALS;
            }
        }
        else {
            switch(id) {
                case R.id.btn_webcallbl_cu:
                    stringID = R.string.text_labelType_CU_INITIALS;
                    break;
                case R.id.btn_webcallbl_default:
                    stringID = R.string.text_labelType_DEFAULT;
                    break;
                case R.id.btn_webcallbl_grp:
                    stringID = R.string.text_labelType_GRP;
                    break;
                case R.id.btn_webcallbl_id:
                    stringID = R.string.text_labelType_ID;
                    break;
                case R.id.btn_webcallbl_title:
                    stringID = R.string.text_labelType_TITLE;
                    break;
            }
        }
        ((Button) findViewById(R.id.webCal_labelType_btn)).setText(getString(stringID));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Reset first, so any result other than a grant of the first entry leaves location off.
        this.hasLocationPermission = false;
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0) {
                // Only the first result is checked, as only ACCESS_FINE_LOCATION is requested; a
                // grant resumes the GPS flow that the permission request interrupted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.hasLocationPermission = true;
                    startLocationUpdates();
                }
            }
            else
                this.hasLocationPermission = false;
        }
    }

    //GPS Controlling

    class GpsAnimationStarter implements Runnable {
        /**
         * Starts whatever gpsAnimation holds when the runnable runs, not when it is created;
         * startGpsAnimation posts it to the icon view so it runs after the new drawable is set.
         */
        @Override
        public void run() {
            if (gpsAnimation != null)
                gpsAnimation.start();
        }
    }

    /**
     * Same body as GpsAnimationStarter; stopGpsAnimation posts it before swapping in the static
     * icon.
     */
    class GpsAnimationRestarter implements Runnable {
        @Override
        public void run() {
            if (gpsAnimation != null)
                gpsAnimation.start();
        }
    }

    /**
     * Created on the first startLocationUpdates call and kept; onDestroy removes the listener from
     * it.
     */
    LocationManager locationManager = null;
    ToneGenerator toneG = null;
    /**
     * Loaded once on the first startLocationUpdates call.
     */
    Animation blinkAnimation = null;
    /**
     * Set when the location settings screen is opened because GPS was off.
     */
    boolean gpsSettingsOpened = false;
    /**
     * The animated icon drawable set by startGpsAnimation; it stays null until the first start,
     * which makes stopGpsAnimation do nothing.
     */
    AnimationDrawable gpsAnimation = null;

    /**
     * Each fix plays a short alarm-stream tone and writes the coordinates with 6 decimals, roughly
     * 0.1 m precision, e.g. 52.229676. The US locale is used, so the decimal separator is always
     * a point.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            try {
                // One ToneGenerator is created on the first fix, reused, and released in
                // onDestroy. Failures are swallowed so the coordinates are still written.
                if (toneG == null)
                    toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 40);
                // The second argument is the duration in milliseconds, so each beep lasts 30 ms;
                // the generator's volume of 40 is on the 0 to 100 scale.
                toneG.startTone(21, 30);
            } catch (Exception e) {}
            // The field update is queued as a separate message on the looper of the thread that
            // delivers the location, rather than run inline.
            new Handler().post(new Runnable() {
                @SuppressLint("DefaultLocale")
                @Override
                public void run() {
                    ((EditText) findViewById(R.id.gps_lat_et)).setText(String.format(Locale.US, "%.6f", location.getLatitude()));
                    ((EditText) findViewById(R.id.gps_lon_et)).setText(String.format(Locale.US, "%.6f", location.getLongitude()));
                }
            });
        }

        // Turning GPS off swaps the icon back to static, and turning it on resumes blinking, so
        // the icon follows the provider state while the listener is registered.
        @Override
        public void onProviderDisabled(String provider) {
            stopGpsAnimation();
        }

        @Override
        public void onProviderEnabled(String provider) {
            startGpsAnimation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Recomputed on every check; true only after the platform reports ACCESS_FINE_LOCATION as
     * granted.
     */
    private boolean hasLocationPermission = false;
    /**
     * Request code that ties onRequestPermissionsResult to the request made in
     * checkLocationPermission.
     */
    private final int permissionRequestCode = 13239;

    /**
     * Sets hasLocationPermission right away only when the permission is already granted. Otherwise
     * it starts the system request, which answers later through onRequestPermissionsResult, and
     * leaves the flag false for this call.
     */
    private void checkLocationPermission() {
        this.hasLocationPermission = false;
        int locationPermission = ContextCompat.checkSelfPermission(
                                getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermission == PackageManager.PERMISSION_GRANTED)
            this.hasLocationPermission = true;
        else {
            ActivityCompat.requestPermissions(
                this, //current activity
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION },
                permissionRequestCode);
        }
    }

    /**
     * Runs in order: the permission check, the provider check with a detour to system settings,
     * the animation, then listener registration. Without permission it returns, and a later grant
     * calls it again.
     */
    private void startLocationUpdates() {
        checkLocationPermission();
        if (!this.hasLocationPermission)
            return;

        try {
            if (locationManager == null)
                locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            if (blinkAnimation == null )
                blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_text);

            // With GPS off, the fields show "..." and the location settings open in a new task.
            // The animation and the request below still run, so locations arrive once the user
            // enables GPS.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                ((EditText) findViewById(R.id.gps_lat_et)).setText(String.format("..."));
                ((EditText) findViewById(R.id.gps_lon_et)).setText(String.format("..."));
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                gpsSettingsOpened = true;
                activity.startActivity(intent);
            }
            // Exceptions in this block are swallowed; if obtaining the LocationManager failed, it
            // stays null and no request is made below.
            startGpsAnimation();
        } catch (Exception ex) {}

        if (locationManager != null) {
            // Removing first means repeated taps leave a single registration of locationListener.
            locationManager.removeUpdates(locationListener);
            // Asks the GPS provider for updates at least 1 ms and 1 m apart, so nearly every
            // location is delivered; a SecurityException from a permission revoked in the meantime
            // is swallowed.
            try {
                //request gps location
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, locationListener);
            } catch (SecurityException ex) {}
        }
    }

    /**
     * Shows the blinking GPS icon from the theme attribute and starts it. The resolved resource
     * must be an animation list, because the view's drawable is cast to AnimationDrawable.
     */
    private void startGpsAnimation() {
        final ImageView gpsIV = (ImageView)findViewById(R.id.gps_btn_iv);
        gpsIV.setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.ic_gps_blink));

        gpsAnimation = (AnimationDrawable) gpsIV.getDrawable();
        gpsAnimation.setCallback(gpsIV);
        // Passing true as the restart argument resets the animation to its first frame.
        gpsAnimation.setVisible(true, true);

        // The start is posted rather than called directly, so it runs from the message queue after
        // the view has taken the new drawable.
        gpsIV.post(new GpsAnimationStarter());
    }

    /**
     * Does nothing if the animation was never started; otherwise it replaces the blinking icon
     * with the static themed satellite icon.
     */
    private void stopGpsAnimation() {
        if (gpsAnimation == null)
            return;
        (findViewById(R.id.gps_btn_iv)).post(new GpsAnimationRestarter());
        ((ImageView)findViewById(R.id.gps_btn_iv)).setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.ic_gps_sat_blue_formbtn));
    }
    //end gps controlling

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // The fields are filled from config on the first start only, so unsaved edits survive when
        // the app leaves the foreground. Location fields load only in onCreate and keep their edits.
        super.onStart();
        if (!fieldsLoaded) {
            fieldsLoaded = true;
            ((EditText) findViewById(R.id.co_name_et)).setText(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_coName)));
            ((EditText) findViewById(R.id.co_descr_et)).setText(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_coDescr)));
            ((EditText) findViewById(R.id.tel_no_et)).setText(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_coTel)));
            ((EditText) findViewById(R.id.email_et)).setText(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_coEma)));
        }

        // The directory is read from config only while none is known in memory, so a value
        // received through ".gsdr" is kept. The delete button is visible only when a directory
        // exists.
        if (serverDir == null || serverDir.isEmpty()) {
            String testStr = DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_subDir));
            if (testStr != null && !testStr.isEmpty()) {
                serverDir = testStr;
                ((TextView) findViewById(R.id.serverdir_tv)).setText(serverDir);
                findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_btn).setEnabled(true);
            }
            else
                findViewById(R.id.delete_btn).setVisibility(View.GONE);
        }

        // An empty stored password leaves an empty, editable field. With a stored password and a
        // known directory, the field shows the password and is locked while the preference flag
        // records a successful update without a reset. With a stored password but no directory,
        // the field is left as it is.
        String testStr = DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_webCal_pass));
        if (testStr == null || testStr.isEmpty()) {
            ((EditText) findViewById(R.id.password_et)).setText("");
            ((EditText) findViewById(R.id.password_et)).setEnabled(true);
        }
        else if (serverDir != null && !serverDir.isEmpty()) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs.getBoolean(prefKey, false))
                ((EditText) findViewById(R.id.password_et)).setEnabled(false);
            else
                ((EditText) findViewById(R.id.password_et)).setEnabled(true);
            ((EditText) findViewById(R.id.password_et)).setText(testStr);
        }
    }
}

/*
 * Settings screen for the reservation app. onStart loads stored configuration values from the
 * config table into fields and buttons. Popup dialogs report each choice back through the
 * Handler.Callback fields, mostly with the picked view id in msg.arg1, and saveSettings writes the
 * pending values back row by row when OK is pressed. Reminder minutes, alert period, volume,
 * distance unit, grid lines, backup password and the cloud flag are instead persisted as soon as
 * they change. Backup, restore, sync and picker screens return through onActivityResult;
 * BackupTask runs backup or restore off the UI thread. After a restore or sync the screen finishes
 * and relaunches itself with an "rst" extra, which onStart consumes once.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import gmin.app.reservations.hr2g.free.sync.BTmainActivity;
import gmin.app.reservations.hr2g.free.webcal.ActWebCal;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import app.backup.AdBanner;
import app.backup.BackupHelper;
import app.backup.BackupManager;
import app.backup.ButtonPopups;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.ReminderScheduler;
import app.backup.GroupSelectDialog;
import app.backup.ListDialogs;
import app.backup.NameEditDialog;
import app.backup.OrientationUtils;
import app.backup.PermissionHelper;
import app.backup.PhoneActions;
import app.backup.ProductExpiry;
import app.backup.ReminderUtils;
import app.backup.ServantDao;
import app.backup.ThemeUtils;
import app.backup.VolumeDialog;
import app.prefs.SmsReminderSender;
import app.report.HtmlReports;
import storage.ActivityResultHelper;
import androidx.documentfile.provider.DocumentFile;
import battery.BatteryOptimiser;
import ui.DialogBuilder;
import app.drive.backup.NetworkChecker;
import app.util.VersionInfo;


public class AppConfigActivity extends Activity {
	/**
	 * Container of rows holding the weekday check boxes, assigned in onStart; saveSettings numbers
	 * days by row position, so row c stands for day c+1.
	 */
	private LinearLayout dayCheckLayout = null;
	/**
	 * Folder handed to BackupHelper.createBackup; taken from config in onCreate and replaced by
	 * the external storage root when blank.
	 */
	private String backupPath = null;
	private final Activity activity = AppConfigActivity.this;

	
	/**
	 * Task type codes passed to BackupTask to choose between creating a backup and restoring one.
	 */
	private static int BACKUP_TASK = 1;
	private static int RESTORE_TASK = 2;
    /**
     * Path returned by the last createBackup call, or the path extra from request 83928; null or
     * empty makes showFileBackupResultDlg show the failure variant.
     */
    String lastBackupPath = null;
	/**
	 * Document URI picked for a restore; set in onActivityResult before a RESTORE_TASK starts and
	 * read by that task on its background thread.
	 */
	Uri restoreUri = null;
	/**
	 * Created in onCreate; passed to PermissionHelper and used to post the delayed reset of the
	 * auto SMS check boxes.
	 */
	Handler handler = null;

	/**
	 * Request code for the sync screen; an OK result makes onActivityResult restart this activity.
	 */
	final int syncRequestCode = 119;
	/**
	 * Reminder tone title and URI string; null means not loaded yet, so onStart fills them from
	 * config only once and keeps a tone picked in this session.
	 */
	String ringtoneTitle = null;
	String ringtoneUri = null;
	/**
	 * Id of the selected default group; -1 means not loaded, and saveSettings passes it to
	 * ServantDao.setDefaultServant.
	 */
	private long groupId = -1;
	/**
	 * Calendar slot size in minutes, one of 5, 10, 15, 20, 30 or 60 when chosen through
	 * timeSlotCallback; -1 until onStart reads the stored value.
	 */
	private int timeSlotMinutes = -1;
	/**
	 * Snapshot of the first loaded slot size, compared in saveSettings to decide whether the web
	 * calendar update must be recorded.
	 */
	private Integer initialTimeSlotMinutes = null;
	/**
	 * Default reservation length in minutes, 0 meaning automatic; -1 until loaded from config.
	 */
	private int defaultDurationMinutes = -1;
	/**
	 * Retention token ALWAYS, DAY, WEEK, MONTH or YEAR; an empty string means onStart still has to
	 * load it.
	 */
	private String keepPeriod = "";
	/**
	 * Button label mode, holding one of the OPT_LABEL_USE_* integer resources, or -1 until loaded.
	 */
	private int labelMode = -1;
	/**
	 * Both reminder fields start at -2 but onStart sets them to -1 before parsing, so -1 is what
	 * remains when the stored value cannot be parsed.
	 */
	int defaultRemindMinutes = -2;
    int smsRemindMinutes = -2;
	/**
	 * Comma list of working days as first read in onStart, used only for change detection in
	 * saveSettings.
	 */
	private String initialDays = null;

	/**
	 * Receives the edited backup password in msg.obj from NameEditDialog and stores it in shared
	 * preferences at once, independent of the OK button; a non-String obj leaves everything
	 * unchanged and returns false.
	 */
	Handler.Callback backupPasswordCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Object maybeText = msg.obj;
			if (!(maybeText instanceof String)) {
				return false;
			}
			String text = (String) maybeText;
			if (text == null) {
				text = "";
			}
			if (!text.isEmpty()) {
				// Texts longer than 32 characters are cut with substring(0, 31); a 40-character
				// entry keeps its first 31 characters, while a 32-character one stays whole.
				if (text.length() > 32) {
					text = text.substring(0, 31);
				}
			}
			// Shared preferences named after the package are the same store that onCreate reads to
			// show the password; commit writes synchronously before the field is refreshed.
			SharedPreferences prefs = AppConfigActivity.this.getSharedPreferences(AppConfigActivity.this.getPackageName(), 0);
			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putString(AppConfigActivity.this.getString(R.string.appBackupPass_shPrefName), text);
			prefEdit.commit();
			((TextView) AppConfigActivity.this.findViewById(R.id.bcp_password_et)).setText(text);
			return true;
		}
	};

	/**
	 * The volume dialog delivers the chosen level in arg1; onVolumeChanged persists it and updates
	 * the percentage label.
	 */
	Handler.Callback volumeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int vol = msg.arg1;
			AppConfigActivity.this.onVolumeChanged(vol);
			return true;
		}
	};

	/**
	 * msg.obj carries the picked group id as a Long; the group's row is looked up and only the
	 * button and groupId change here, while the database default is written later by saveSettings.
	 */
	Handler.Callback groupCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			long id = (Long) msg.obj;
			ContentValues servantVals = ServantDao.getServantValues(id, AppConfigActivity.this.activity, AppConfigActivity.this.dbHelper);
			if (servantVals == null) {
				return false;
			}
			// Display name is surname followed directly by name with no separator, e.g. "A" and
			// "B" give "AB"; onStart builds the same string for the initial button.
			String name = servantVals.getAsString(AppConfigActivity.this.getResources().getString(R.string.tc_servant_surname))
					+ servantVals.getAsString(AppConfigActivity.this.getResources().getString(R.string.tc_servant_name));
			AppConfigActivity.this.updateGroupButton(
					id,
					servantVals.getAsInteger(AppConfigActivity.this.getResources().getString(R.string.tc_servant_const_id)),
					name);
			return true;
		}
	};

	/**
	 * arg1 is the id of the clicked list entry; an unknown id returns without touching the stored
	 * slot size or the button text.
	 */
	Handler.Callback timeSlotCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int resId = msg.arg1;
			switch (resId) {
			case R.id.btn_calTimeslot_5min:
				AppConfigActivity.this.timeSlotMinutes = 5;
				break;
			case R.id.btn_calTimeslot_10min:
				AppConfigActivity.this.timeSlotMinutes = 10;
				break;
			case R.id.btn_calTimeslot_15min:
				AppConfigActivity.this.timeSlotMinutes = 15;
				break;
			case R.id.btn_calTimeslot_20min:
				AppConfigActivity.this.timeSlotMinutes = 20;
				break;
			case R.id.btn_calTimeslot_30min:
				AppConfigActivity.this.timeSlotMinutes = 30;
				break;
			case R.id.btn_calTimeslot_60min:
				AppConfigActivity.this.timeSlotMinutes = 60;
				break;
			default:
				return true;
			}
			AppConfigActivity.this.updateTimeSlotButton();
			return true;
		}
	};

	/**
	 * Maps each duration entry to minutes, with the auto entry as 0; for example btn_rsvDur_1h5
	 * gives 90 and btn_rsvDur_2h5 gives 150. Unknown ids keep the previous value.
	 */
	Handler.Callback durationCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int resId = msg.arg1;
			switch (resId) {
			case R.id.btn_rsvDur_auto_ll:
				AppConfigActivity.this.defaultDurationMinutes = 0;
				break;
			case R.id.btn_rsvDur_5min:
				AppConfigActivity.this.defaultDurationMinutes = 5;
				break;
			case R.id.btn_rsvDur_10min:
				AppConfigActivity.this.defaultDurationMinutes = 10;
				break;
			case R.id.btn_rsvDur_15min:
				AppConfigActivity.this.defaultDurationMinutes = 15;
				break;
			case R.id.btn_rsvDur_20min:
				AppConfigActivity.this.defaultDurationMinutes = 20;
				break;
			case R.id.btn_rsvDur_30min:
				AppConfigActivity.this.defaultDurationMinutes = 30;
				break;
			case R.id.btn_rsvDur_45min:
				AppConfigActivity.this.defaultDurationMinutes = 45;
				break;
			case R.id.btn_rsvDur_1h:
				AppConfigActivity.this.defaultDurationMinutes = 60;
				break;
			case R.id.btn_rsvDur_1h5:
				AppConfigActivity.this.defaultDurationMinutes = 90;
				break;
			case R.id.btn_rsvDur_2h:
				AppConfigActivity.this.defaultDurationMinutes = 120;
				break;
			case R.id.btn_rsvDur_2h5:
				AppConfigActivity.this.defaultDurationMinutes = 150;
				break;
			case R.id.btn_rsvDur_3h:
				AppConfigActivity.this.defaultDurationMinutes = 180;
				break;
			case R.id.btn_rsvDur_3h5:
				AppConfigActivity.this.defaultDurationMinutes = 210;
				break;
			case R.id.btn_rsvDur_4h:
				AppConfigActivity.this.defaultDurationMinutes = 240;
				break;
			case R.id.btn_rsvDur_4h5:
				AppConfigActivity.this.defaultDurationMinutes = 270;
				break;
			case R.id.btn_rsvDur_5h:
				AppConfigActivity.this.defaultDurationMinutes = 300;
				break;
			case R.id.btn_rsvDur_6h:
				AppConfigActivity.this.defaultDurationMinutes = 360;
				break;
			case R.id.btn_rsvDur_7h:
				AppConfigActivity.this.defaultDurationMinutes = 420;
				break;
			case R.id.btn_rsvDur_8h:
				AppConfigActivity.this.defaultDurationMinutes = 480;
				break;
			case R.id.btn_rsvDur_10h:
				AppConfigActivity.this.defaultDurationMinutes = 600;
				break;
			case R.id.btn_rsvDur_12h:
				AppConfigActivity.this.defaultDurationMinutes = 720;
				break;
			default:
				return true;
			}
			AppConfigActivity.this.updateDurationButton();
			return true;
		}
	};

	/**
	 * A null msg.obj is treated as no selection and changes nothing; otherwise arg1 holds the
	 * minutes and obj the label to show, and the value is written to config as a decimal string
	 * right away.
	 */
	Handler.Callback remindCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj == null) {
				return true;
			}
			AppConfigActivity.this.defaultRemindMinutes = msg.arg1;
			((TextView) AppConfigActivity.this.findViewById(R.id.rsv_rmdmins_btn)).setText((String) msg.obj);
			AppConfigActivity.this.updateDefaultRemindIcon();
			DatabaseInitializer.updateConfigValue(
					AppConfigActivity.this.activity,
					AppConfigActivity.this.getString(R.string.appCfg_defaultRsvRmd),
					"" + AppConfigActivity.this.defaultRemindMinutes);
			return true;
		}
	};

	/**
	 * Same flow as remindCallback but for the SMS reminder setting and its own button, icon and
	 * config key.
	 */
	Handler.Callback smsRemindCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj == null) {
				return true;
			}
			AppConfigActivity.this.smsRemindMinutes = msg.arg1;
			((TextView) AppConfigActivity.this.findViewById(R.id.rsv_sms_rmdmins_btn)).setText((String) msg.obj);
			AppConfigActivity.this.updateSmsRemindIcon();
			DatabaseInitializer.updateConfigValue(
					AppConfigActivity.this.activity,
					AppConfigActivity.this.getString(R.string.appCfg_defaultRsvSmsRmd),
					"" + AppConfigActivity.this.smsRemindMinutes);
			return true;
		}
	};

	/**
	 * Translates the chosen retention entry into the token that saveSettings stores under the
	 * keep-days parameter and that updateKeepButton maps back to a label.
	 */
	Handler.Callback keepCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int resId = msg.arg1;
			switch (resId) {
			case R.id.btn_deleteAfter_never:
				AppConfigActivity.this.keepPeriod = "ALWAYS";
				break;
			case R.id.btn_deleteAfter_1d:
				AppConfigActivity.this.keepPeriod = "DAY";
				break;
			case R.id.btn_deleteAfter_1w:
				AppConfigActivity.this.keepPeriod = "WEEK";
				break;
			case R.id.btn_deleteAfter_1m:
				AppConfigActivity.this.keepPeriod = "MONTH";
				break;
			case R.id.btn_deleteAfter_1y:
				AppConfigActivity.this.keepPeriod = "YEAR";
				break;
			default:
				return true;
			}
			AppConfigActivity.this.updateKeepButton();
			return true;
		}
	};

	/**
	 * Label mode values come from integer resources rather than literals, so updateLabelModeButton
	 * compares against the same resources.
	 */
	Handler.Callback labelModeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int resId = msg.arg1;
			switch (resId) {
			case R.id.btn_rsvBtnText_title:
				AppConfigActivity.this.labelMode = AppConfigActivity.this.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE);
				break;
			case R.id.btn_rsvBtnText_name:
				AppConfigActivity.this.labelMode = AppConfigActivity.this.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME);
				break;
			case R.id.btn_rsvBtnText_grp:
				AppConfigActivity.this.labelMode = AppConfigActivity.this.getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP);
				break;
			default:
				return true;
			}
			AppConfigActivity.this.updateLabelModeButton();
			return true;
		}
	};

	/**
	 * Maps the three offered choices to milliseconds: 15 s is 15000, 1 min is 60000 and 5 min is 5
	 * * 60 * 1000 = 300000. The label and the config value are updated immediately.
	 */
	Handler.Callback alertPeriodCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int periodMs = 0;
			switch (msg.arg1) {
			case R.id.per_15sec:
				periodMs = 15000;
				break;
			case R.id.per_1min:
				periodMs = 60000;
				break;
			case R.id.per_5mins:
				periodMs = 300000;
				break;
			default:
				break;
			}
			((Button) AppConfigActivity.this.findViewById(R.id.alertPeriod_btn))
				.setText(AppConfigActivity.this.activity.getString(AppConfigActivity.this.alertPeriodLabelRes(periodMs)));
			DatabaseInitializer.updateConfigValue(
					AppConfigActivity.this.activity,
					AppConfigActivity.this.activity.getString(R.string.appCfg_alertPeriodMs),
					"" + periodMs);
			return true;
		}
	};

	/**
	 * Hour and minute as first parsed by loadFromTime and loadToTime; saveSettings raises the
	 * update flag when the saved times differ from these.
	 */
	private Integer initialFromHour = null;
	private Integer initialFromMinute = null;
	private Integer initialToHour = null;
	private Integer initialToMinute = null;
	
	private AdView adView;
	private long lastLoadTime;
	
	/**
	 * settingsValues is a snapshot of all config values, refreshed in onCreate, onStart and
	 * onVolumeChanged; dbHelper is opened in onCreate and closed in onDestroy.
	 */
	DatabaseInitializer settings;
	DatabaseHelper dbHelper;
	ContentValues settingsValues;
	/**
	 * Static, so shared by every instance of this class; onCreate resets all four to -1 so onStart
	 * reloads them from config.
	 */
	static int fromHour;
	static int fromMinute;
	static int toHour;
	static int toMinute;
    
    /**
     * Only delegates to the platform; no layout or state is rebuilt here.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

    /**
     * Parses the stored "H:MM" value by splitting on the colon, so "8:30" yields hour 8 and minute
     * 30. Any failure, such as a missing colon, is swallowed and leaves the fields and button text
     * as they were.
     */
    private void loadFromTime() {
	  try {
			String fromHourStr = DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_show_from_hour));
			fromHour = Integer.parseInt(fromHourStr.split(":")[0].trim());
			fromMinute = Integer.parseInt(fromHourStr.split(":")[1].trim());
			
			// The snapshot is taken only on the first successful load, so later reloads do not
			// hide a change from saveSettings.
			if (initialFromHour == null) {
				initialFromHour = new Integer(fromHour);
			}
			if (initialFromMinute == null) {
				initialFromMinute = new Integer(fromMinute);
			}

			Button btn;
			btn = (Button) findViewById(R.id.from_btn);
			btn.setText(DateTimeFormats.formatClock(getApplicationContext(), fromHour, fromMinute));
	  }
	  catch (Exception ex) {
	  }
    }
    
    /**
     * Copies the SMS signature and the five message templates into their widgets. The two
     * auto-confirmation templates get their line breaks replaced by spaces for the one-line
     * buttons. Runs from onStart on phone-capable devices and after the template editor returns.
     */
    private void loadSmsTemplates() {
		TextView tv = (EditText) findViewById(R.id.sms_sign);
		tv.setText( DatabaseInitializer.readConfigValue(activity, this.activity.getString(R.string.app_cfg_param_sms_sign)) );
		
		Button btn = (Button) findViewById(R.id.msg_simple_pattern_btn);
		btn.setText( DatabaseInitializer.readConfigValue(activity, this.activity.getString(R.string.appCfg_msgSimpleTemplate)) );

		btn = (Button) findViewById(R.id.msg_ext_pattern_btn);
		btn.setText( DatabaseInitializer.readConfigValue(activity, this.activity.getString(R.string.appCfg_msgExtTemplate)) );

		btn = (Button) findViewById(R.id.sms_rmd_pattern_btn);
		btn.setText( DatabaseInitializer.readConfigValue(activity, this.activity.getString(R.string.appCfg_msgRmdTemplate)) );
		
		btn = (Button) findViewById(R.id.sms_oncreated_pattern_btn);
		btn.setText( DatabaseInitializer.readConfigValue(activity, this.activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate)).replace("\n", " ") );
		
		btn = (Button) findViewById(R.id.sms_oncancelled_pattern_btn);
		btn.setText( DatabaseInitializer.readConfigValue(activity, this.activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate)).replace("\n", " ") );
	}

	/**
	 * Same parsing as loadFromTime for the end of the visible calendar hours.
	 */
	private void loadToTime() {
	  try {
			String toHourStr = DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_show_to_hour));
			toHour = Integer.parseInt(toHourStr.split(":")[0].trim());
			toMinute = Integer.parseInt(toHourStr.split(":")[1].trim());
			
			if (initialToHour == null) {
				initialToHour = new Integer(toHour);
			}
			if (initialToMinute == null) {
				initialToMinute = new Integer(toMinute);
			}

			Button btn;
			btn = (Button) findViewById(R.id.to_btn);
			btn.setText(DateTimeFormats.formatClock(getApplicationContext(), toHour, toMinute));
	  }
	  catch (Exception ex) {
		}
    }
    
    /**
     * Asks for the account email and the Drive file scope; the result comes back to
     * onActivityResult under request code 31047.
     */
    private void signInToGoogle() {
    	GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
    										.requestEmail()
    										.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build();
    	GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions); 
    	startActivityForResult(signInClient.getSignInIntent(), 31047);
    }

    /**
     * Reuses the duration label strings for slot sizes; a value outside the six supported sizes
     * leaves the button text unchanged.
     */
    private void updateTimeSlotButton() {
	int resId = -1;
	switch (timeSlotMinutes) {
	case 5:
		resId = R.string.text_rsvDur_5min;
		break;
	case 10:
		resId = R.string.text_rsvDur_10min;
		break;
	case 15:
		resId = R.string.text_rsvDur_15min;
		break;
	case 20:
		resId = R.string.text_rsvDur_20min;
		break;
	case 30:
		resId = R.string.text_rsvDur_30min;
		break;
	case 60:
		resId = R.string.text_rsvDur_1h;
		break;
	default:
		resId = -1;
		break;
	}
	if (resId == -1) {
		return;
	}
    Button btn = (Button) activity.findViewById(R.id.calTimeslot_btn);
    String text = activity.getString(resId);
    btn.setText(text);
    }

    /**
     * Maps the retention token to its label; a null, empty or unknown token leaves the button
     * untouched.
     */
    private void updateKeepButton() {
	int resId = -1;
	if (keepPeriod == null || keepPeriod.isEmpty()) {
		return;
	}
	if (keepPeriod.equals("ALWAYS")) {
		resId = R.string.text_keep_always;
	}
	else if (keepPeriod.equals("DAY")) {
		resId = R.string.text_keep_1d;
	}
	else if (keepPeriod.equals("WEEK")) {
		resId = R.string.text_keep_1w;
	}
	else if (keepPeriod.equals("MONTH")) {
		resId = R.string.text_keep_1m;
	}
	else if (keepPeriod.equals("YEAR")) {
		resId = R.string.text_keep_1y;
	}
	else {
		resId = -1;
	}
	if (resId == -1) {
		return;
	}
    Button btn = (Button) activity.findViewById(R.id.deleteAfter_btn);
    String text = activity.getString(resId);
    btn.setText(text);
    }

    /**
     * 0 shows the automatic label; a minute value outside the listed presets leaves the button
     * text as it was.
     */
    private void updateDurationButton() {
	int resId = -1;
	switch (defaultDurationMinutes) {
	case 0:
		resId = R.string.text_rsvDur_auto;
		break;
	case 5:
		resId = R.string.text_rsvDur_5min;
		break;
	case 10:
		resId = R.string.text_rsvDur_10min;
		break;
	case 15:
		resId = R.string.text_rsvDur_15min;
		break;
	case 20:
		resId = R.string.text_rsvDur_20min;
		break;
	case 30:
		resId = R.string.text_rsvDur_30min;
		break;
	case 45:
		resId = R.string.text_rsvDur_45min;
		break;
	case 60:
		resId = R.string.text_rsvDur_1h;
		break;
	case 90:
		resId = R.string.text_rsvDur_1h5;
		break;
	case 120:
		resId = R.string.text_rsvDur_2h;
		break;
	case 150:
		resId = R.string.text_rsvDur_2h5;
		break;
	case 180:
		resId = R.string.text_rsvDur_3h;
		break;
	case 210:
		resId = R.string.text_rsvDur_3h5;
		break;
	case 240:
		resId = R.string.text_rsvDur_4h;
		break;
	case 270:
		resId = R.string.text_rsvDur_4h5;
		break;
	case 300:
		resId = R.string.text_rsvDur_5h;
		break;
	case 360:
		resId = R.string.text_rsvDur_6h;
		break;
	case 420:
		resId = R.string.text_rsvDur_7h;
		break;
	case 480:
		resId = R.string.text_rsvDur_8h;
		break;
	case 600:
		resId = R.string.text_rsvDur_10h;
		break;
	case 720:
		resId = R.string.text_rsvDur_12h;
		break;
	default:
		resId = -1;
		break;
	}
	if (resId == -1) {
		return;
	}
	Button btn = (Button) activity.findViewById(R.id.defaultRsvDur_btn);
	String text = activity.getString(resId);
    btn.setText(text);
    }
    
    /**
     * Icon comes from ReminderUtils for the current minute value, including -1 when nothing valid
     * was stored.
     */
    private void updateDefaultRemindIcon() {
    	ImageView ico = (ImageView) findViewById(R.id.rsv_rmdmins_btn_ico);
    	ico.setImageResource(ReminderUtils.getReminderIcon(activity, defaultRemindMinutes));
    }
    
    /**
     * The label mode values are read from resources on each call; a mode matching none of them
     * returns before touching the button.
     */
    private void updateLabelModeButton() {
	int resId = -1;
	if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE) ) {
		resId = R.string.text_use_title;
	}
	else if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) ) {
		resId = R.string.text_use_name;
	}
	else if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP) ) {
		resId = R.string.text_group_name;
	}
	else {
		return;
	}
	if (resId == -1) {
		return;
	}
    Button btn = (Button) activity.findViewById(R.id.rsvBtnLabelMode_btn);
    String text = activity.getString(resId);
    btn.setText(text);
    }

    private void updateSmsRemindIcon() {
    	ImageView ico = (ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico);
    	ico.setImageResource(ReminderUtils.getReminderIcon(activity, smsRemindMinutes));
    }

    /**
     * Styles the group button by the group's constant id, sets white text and the name, and
     * records the id that saveSettings will store as the default.
     */
    private void updateGroupButton(long selectedCustomerId, int constId, String name) {
		((Button) activity.findViewById(R.id.group_select_btn)).setBackgroundResource(ServantDao.getSelectorResId(activity, constId));
		((Button) activity.findViewById(R.id.group_select_btn)).setTextColor(Color.WHITE);
		((Button) activity.findViewById(R.id.group_select_btn)).setText(name);
		groupId = selectedCustomerId;
	}

	/**
	 * Translates a period in milliseconds to a label resource. The stored value may be any of the
	 * seven listed periods even though the popup offers only three; any other value returns -1.
	 */
	private int alertPeriodLabelRes(int periodMs) {
		switch (periodMs) {
	    case 3000:
	    	return R.string.text_3secs;
	    case 5000:
	    	return R.string.text_5secs;
	    case 10000:
	    	return R.string.text_10secs;
	    case 15000:
	    	return R.string.text_15secs;
	    case 30000:
	    	return R.string.text_30secs;
	    case 60000:
	    	return R.string.text_1min;
	    case 300000:
	    	return R.string.text_5min;
	    default:
	    	return -1;
	    }
	}

	/**
	 * Sign-in resolves asynchronously; on success initDriveBackup sets the cloud flag, while a
	 * failure goes to ignoreError, so the stored flag keeps its previous value.
	 */
	private void handleSignInResult(Intent data) {
    	GoogleSignIn.getSignedInAccountFromIntent(data)
    				.addOnSuccessListener(account -> AppConfigActivity.this.initDriveBackup(account))
    				.addOnFailureListener(err -> ignoreError(err));
    }

    /**
     * Called from every onStart. The box is set from the "ntbcp" preference before the listener is
     * attached, so the first restore of its state does not start the enabling checks.
     */
    private void setupCloudBackup() {
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
    	((CheckBox) findViewById(R.id.cloud_cb)).setChecked( prefs.getBoolean("ntbcp", false) );
    	((CheckBox) findViewById(R.id.cloud_cb)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			// Enabling runs the subscription check, the notification permission on Android 13
    			// and later, a check that notifications are on, a network check, and then Google
    			// sign-in; the flag is only written after sign-in succeeds.
    			if (isChecked) {
    				boolean isSubscribed = ProductExpiry.isNtbcpActive(activity);
    				
    				// Without an active subscription the box is unchecked again and a purchase
    				// message is shown.
    				if (!isSubscribed) {
    					buttonView.setChecked(false);
    					ThemeUtils.showMessage(activity, getString(R.string.text_PurchaseRenewalRquiredEx), null, new Handler.Callback() {
    						@Override
    						public boolean handleMessage(Message msg) {
    							return false;
    						}
    					});
    					return;
    				}
    				
    				
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    					// When the helper returns true, a permission request took over and this
    					// pass ends without sign-in; the box stays checked but the flag is not
    					// written.
    					if ( true == PermissionHelper.requestPermissions(activity, handler, 6) ) {
    						return;
    					}
    				}
    				
    				// With notifications blocked, the system notification settings for this
    				// package are opened instead, and the user has to tick the box again
    				// afterwards.
    				if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
    					Intent intent = new Intent();
    				    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    				    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
    				    startActivityForResult(intent, 9999);
    				    return;
    				}
    				
    				int conType = NetworkChecker.getConnectionType(activity);
    				// A connection type of 0 counts as offline: an error is shown and the box is
    				// unchecked.
    				if ( conType == 0 ) {
    					ThemeUtils.showError(activity, getString(R.string.text_NoNetworkConn));
    					buttonView.setChecked(false);
    					return;
    				}
    				
    				signInToGoogle();
			    }
    			else {
    				// Turning the box off clears the flag immediately; no sign-out is done here.
    				SharedPreferences prefs = AppConfigActivity.this.getSharedPreferences(AppConfigActivity.this.getPackageName(), 0);
    				SharedPreferences.Editor prefEdit = prefs.edit();
    				prefEdit.putBoolean("ntbcp", false);
    				prefEdit.commit();
    			}
    		}
		});
    	
    	// The info icon only shows the cloud backup hint message.
    	findViewById(R.id.cloud_ico).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ThemeUtils.showMessage(activity, getString(R.string.text_NtBcpHint_2), getString(R.string.text_NtBcpHint_2_red), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					return false;
				}
			});
		}
    	});
    }

    /**
     * Builds a Drive client from an OAuth2 credential for the signed-in account, then stores
     * "ntbcp" as true. BackupTask reads that flag to skip the local HTML export.
     */
    private void initDriveBackup(GoogleSignInAccount account) {
    	GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
    	credential.setSelectedAccount(account.i());
    	new Drive.Builder(
	        AndroidHttp.newCompatibleTransport(),
	        new GsonFactory(),
	        credential
    	).setApplicationName(getString(R.string.app_name)).build();
    	
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
    	SharedPreferences.Editor prefEdit = prefs.edit();  
		prefEdit.putBoolean("ntbcp", true);
		prefEdit.commit();
    }
    
    private static void ignoreError(Exception err) {
    	// -- ignore here
    }
    
    /**
	 * Saves the configuration data from the UI and closes the screen.
	 */
	public boolean saveSettings(View view) {
		AutoCompleteTextView serviceValEdit = (AutoCompleteTextView) findViewById(R.id.customer_edit);
		
		// Set when the working days, slot size or calendar hours differ from the values first
		// loaded; only then is a web calendar update recorded below.
		Boolean raiseUpdateFlag = false;
		// Everything inside this block is written only for the OK button; any other view skips
		// straight to setting the result and finishing.
		if (view.getId() == R.id.ok_btn) {
			
			SQLiteDatabase db = null;
			ContentValues values = null;
			Integer rc = 0;
			
			// Every setting is one row of the config table, matched by parameter name through
			// whereClause and whereArgs.
			db = dbHelper.getWritableDatabase();
			String tblName = getApplicationContext().getResources().getString(R.string.db_tbl_config);
			String whereClause = "";
			String[] whereArgs = new String[1];
			
			// -- save days
			String selectedDays = "";
			// Encodes ticked days by row position: a ticked box in row c adds c+1, so ticks in the
			// first and fifth rows give "1,5". onStart maps 1 to the Monday box and 7 to the
			// Sunday box, so the layout rows must follow that order.
			for (int c = 0; c < dayCheckLayout.getChildCount(); c++) {
				if (dayCheckLayout.getChildAt(c) instanceof LinearLayout) {
					LinearLayout rowLayout = (LinearLayout) (dayCheckLayout.getChildAt(c) instanceof LinearLayout ? (LinearLayout) dayCheckLayout.getChildAt(c) : null);
					for (int i = 0; i < rowLayout.getChildCount(); i++) {
						if (rowLayout.getChildAt(i) instanceof CheckBox) {
							boolean checked = ((CheckBox)rowLayout.getChildAt(i)).isChecked();
							if (checked) {
								String sDayN = "" + (c + 1); 
								if (selectedDays.length() == 0) {
									selectedDays = sDayN;
								}
								else {
									selectedDays += "," + sDayN;
								}
							}
						}
					}
				}
			}
			values = new ContentValues();
			values.clear();
			values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), selectedDays);
			// initialDays is only null if onStart never ran, in which case no change is reported.
			if (initialDays != null && !initialDays.equals(selectedDays)) {
				raiseUpdateFlag = true;
			}
			whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			String selectedParamId = "" + getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days);
			whereArgs[0] = selectedParamId;
			// update only changes an existing row; if the parameter row is missing, nothing is
			// stored and rc is 0.
			rc = db.update(tblName, values, whereClause, whereArgs);
			// -- end save days

			// -- slot minutes
			values = new ContentValues();
			values.clear();
			values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), Integer.valueOf(timeSlotMinutes));
			if (initialTimeSlotMinutes != null && initialTimeSlotMinutes.intValue() != timeSlotMinutes) {
				raiseUpdateFlag = true;
			}
			whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereArgs[0] = getApplicationContext().getResources().getString(R.string.app_cfg_param_time_slot_size);
			rc = db.update(tblName, values, whereClause, whereArgs);
			// -- end slot minutes

			// -- default visit duration
			values = new ContentValues();
			values.clear();
			values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), Integer.valueOf(defaultDurationMinutes));
			whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereArgs[0] = getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur);
			rc = db.update(tblName, values, whereClause, whereArgs);
			// -- end default visit duration
			
			// -- save Calendar Hours
			if (fromHour >= 0 && fromMinute >= 0) {
				String paramValStr = (fromMinute < 10 ? (fromHour + ":0") : (fromHour + ":")) + fromMinute;
				
				values = new ContentValues();
				values.clear();
				values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), paramValStr);
				whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
				whereArgs[0] = getApplicationContext().getResources().getString(R.string.app_cfg_param_show_from_hour);
				rc = db.update(tblName, values, whereClause, whereArgs);
			
				if (initialFromHour != null && initialFromHour.intValue() != fromHour) {
					raiseUpdateFlag = true;
				}
				if (initialFromMinute != null && initialFromMinute.intValue() != fromMinute) {
					raiseUpdateFlag = true;
				}
			}
			// End time follows the same format and change detection as the start time.
			if (toHour >= 0 && toMinute >= 0) {
				String paramValStr = (toMinute < 10 ? (toHour + ":0") : (toHour + ":")) + toMinute;
				
				values = new ContentValues();
				values.clear();
				values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), paramValStr);
				whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
				whereArgs[0] = getApplicationContext().getResources().getString(R.string.app_cfg_param_show_to_hour);
				rc = db.update(tblName, values, whereClause, whereArgs);
			
				if (initialToHour != null && initialToHour.intValue() != toHour) {
					raiseUpdateFlag = true;
				}
				if (initialToMinute != null && initialToMinute.intValue() != toMinute) {
					raiseUpdateFlag = true;
				}
			}
			// -- end save Calendar Hours

			// -- group
			ServantDao.setDefaultServant(activity, dbHelper, groupId);
			// -- end save group
			
			// -- save delete after
			values = new ContentValues();
			values.clear();
			values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), keepPeriod);
			whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereArgs[0] = getApplicationContext().getResources().getString(R.string.app_cfg_param_keep_days);
			rc = db.update(tblName, values, whereClause, whereArgs);
			// -- end save delete after
			
			// -- save btn label mode
			values = new ContentValues();
			values.clear();
			values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), labelMode);
			whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereArgs[0] = getApplicationContext().getResources().getString(R.string.app_cfg_param_use_as_label);
			rc = db.update(tblName, values, whereClause, whereArgs);
			// -- end save btn label mode
			
			// -- GSM call options
			if (PhoneActions.isSmsCapable(activity) || PhoneActions.isVoiceCapable(activity)) {
				values = new ContentValues();
				values.clear();
				values.put(
						getResources().getString(R.string.tc_cfg_param_value),
						((CheckBox)findViewById(R.id.useSmsCall_cb)).isChecked() ? "Y" : "N");
				whereClause = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
				whereArgs[0] = getResources().getString(R.string.app_cfg_param_useGsm);
				rc = db.update(tblName, values, whereClause, whereArgs);
			
				// -- SMS sign
				values = new ContentValues();
				values.clear();
				values.put(	getResources().getString(R.string.tc_cfg_param_value),
							((EditText)findViewById(R.id.sms_sign)).getText().toString().trim());
				whereClause = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
				whereArgs[0] = getResources().getString(R.string.app_cfg_param_sms_sign);
				rc = db.update(tblName, values, whereClause, whereArgs);
			}

			
			// -- save auto SMS confirmation options
			Boolean isChecked = ((CheckBox)findViewById(R.id.sms_oncreated_cb)).isChecked();
			if (isChecked) {
				DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_autoSmsOnRsvCreated), "1");
			}
			else {
				DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_autoSmsOnRsvCreated), "0");
			}
			isChecked = ((CheckBox)findViewById(R.id.sms_oncancelled_cb)).isChecked();
			if (isChecked) {
				DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_autoSmsOnRsvCancelled), "1");
			}
			else {
				DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_autoSmsOnRsvCancelled), "0");
			}
			// -- end save auto SMS confirmation options
			
			// -- save ringtone
			values = new ContentValues();
			values.clear();
			values.put(getResources().getString(R.string.tc_cfg_param_value), ringtoneTitle);
			whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereArgs[0] = getResources().getString(R.string.appCfg_rmdToneName);
			rc = db.update(tblName, values, whereClause, whereArgs);

			values = new ContentValues();
			values.clear();
			values.put(getResources().getString(R.string.tc_cfg_param_value), ringtoneUri);
			whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereArgs[0] = getResources().getString(R.string.appCfg_rmdToneUriStr);
			rc = db.update(tblName, values, whereClause, whereArgs);
			// -- end save ringtone
			
			// -- save payment units
			if (   ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString() != null
				&& !((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().isEmpty()) {
				values = new ContentValues();
				values.clear();
				values.put(getResources().getString(R.string.tc_cfg_param_value), ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().trim());
				whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
				whereArgs[0] = getResources().getString(R.string.appCfg_paymentUnits);
				rc = db.update(tblName, values, whereClause, whereArgs);
			}
			// -- end save payment units
		}
		
		// Records updates of kinds 1 and 2 with the current time when days, slot size or hours
		// changed.
		if (view.getId() == R.id.ok_btn) {
		if (raiseUpdateFlag) {
			ReminderScheduler dateTimeHelper = new ReminderScheduler();
			dateTimeHelper.recordWebCalUpdate(AppConfigActivity.this, System.currentTimeMillis(), 1);
			dateTimeHelper.recordWebCalUpdate(AppConfigActivity.this, System.currentTimeMillis(), 2);
		}}
		
		// Only OK and cancel set a result code; the activity finishes for any view passed in, and
		// the method always returns false.
		if (view.getId() == R.id.ok_btn) {
			setResult(RESULT_OK);
		}
		else if (view.getId() == R.id.cancel_btn) {
			setResult(RESULT_CANCELED);
		}

		finish();
		return false;
	}

	/**
	 * Persists the reminder volume and refreshes settingsValues, so the volume dialog opens with
	 * the new level next time. The label is a percentage of the music stream maximum using integer
	 * division: level 7 of 15 gives 700 / 15 = 46 %.
	 */
	public void onVolumeChanged(int vol)
	{
		String tblName = activity.getString(R.string.db_tbl_config);
		ContentValues values = new ContentValues();
		values.clear();
		values.put(activity.getString(R.string.tc_cfg_param_value), "" + vol );
		String whereClause = activity.getString(R.string.tc_cfg_param_name) + " = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = activity.getString(R.string.appCfg_rmdVolume);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Integer rc = db.update(tblName, values, whereClause, whereArgs);
		settingsValues = DatabaseInitializer.readConfigValues(getApplicationContext());
		
		AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		((Button)AppConfigActivity.this.findViewById(R.id.rmdVol_btn)).setText((vol * 100 / maxVol) + " %" );
	}
	
	/**
	 * Results are handled by request code; only the sign-in result is processed when not
	 * RESULT_OK, and every other code needs RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or empty sign-in result unchecks the cloud box and shows an error, while the
		// stored flag stays unchanged.
		if (requestCode == 31047) {
			 if (resultCode == RESULT_OK && data != null) {
				 handleSignInResult(data);
			 }
			 else {
				 ((CheckBox) findViewById(R.id.cloud_cb)).setChecked(false);
				 ThemeUtils.showError(activity, getString(R.string.text_SignInFailedX));
			 }
			 return;
		}
		else if (resultCode != RESULT_OK) {
			return;
		}
		
		// Access to a storage location was granted; once the helper reports it ready, the stored
		// backup path is migrated to it.
		if (requestCode == ActivityResultHelper.REQUEST_ACCESS) {
			ActivityResultHelper helper = new ActivityResultHelper();
			helper.setResultIntent(activity, data);
			boolean ready = helper.isReady(activity);
			if (!ready) {
				return;
			}
			DatabaseInitializer.migrateBackupPath(activity);
			return;
		}
		
		// Folder chosen from the backup button flow: after migration the backup that was waiting
		// for a folder starts at once.
		if (requestCode == ActivityResultHelper.REQUEST_FOLDER) {
			ActivityResultHelper helper = new ActivityResultHelper();
			helper.setResultIntent(activity, data);
			boolean ready = helper.isReady(activity);
			if (!ready) {
				return;
			}
			DatabaseInitializer.migrateBackupPath(activity);
			new BackupTask(BACKUP_TASK, (String)getResources().getString(R.string.text_backup_waitMsg)).execute();
			return;
		}
		else if (requestCode == ActivityResultHelper.REQUEST_RESTORE) {
			Uri treeUri = null;
			ActivityResultHelper helper = new ActivityResultHelper();
			treeUri = helper.getPickedUri(activity, data);
			restoreUri = treeUri;
			helper.persistUri(getApplicationContext(), treeUri);
			
			try {
				new BackupTask(RESTORE_TASK, (String)getResources().getString(R.string.text_restore_waitMsg)).execute();
			}
			catch (Exception ex) {
			}
			return;
		}
		else if (requestCode == 31043) {
		}
		else if (requestCode == getResources().getInteger(R.integer.MY_FILE_MANAGER_ACTIVITY_ID)) {
			// The caption drops "/mnt" and is cut to 7 characters when longer than 12, e.g.
			// "/mnt/sdcard/backups" becomes "/sdcard/backups" (15 characters) and then "/sdcard".
			// The chosen path is written to the backup path row.
			backupPath = data.getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));
			String backupCaption = backupPath.replace("/mnt", "");
			if (backupCaption.length() > 12) {
				backupCaption = backupCaption.substring(0, 7);
			}
			
			// update DB record to hold the path
			String tblName = getApplicationContext().getResources().getString(R.string.db_tbl_config);
			ContentValues values = new ContentValues();
			values.put(getResources().getString(R.string.tc_cfg_param_value), backupPath);
			String whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?"; 
			String[] whereArgs = new String[1];
			whereArgs[0] = getResources().getString(R.string.app_cfg_param_bcp_path);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Integer rc = db.update(tblName, values, whereClause, whereArgs);
		}
		
		// Restore started from a file manager: without the path extra nothing happens; otherwise
		// the path is kept and a restore task runs.
		if (requestCode == 83928) {
			if (!data.hasExtra(getResources().getString(R.string.app_cfg_param_bcp_path))) {
				return;
			}
			lastBackupPath = data.getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));
			
			new BackupTask(RESTORE_TASK, (String)getResources().getString(R.string.text_restore_waitMsg)).execute();
		}
		// Ringtone picker result: the title comes from the picked tone, and the URI string stays
		// null when no tone URI was returned.
		if (requestCode == 121) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			ringtoneTitle = (String) (Object) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
			Ringtone tone = RingtoneManager.getRingtone(getApplicationContext(), uri);
			String ringtoneTitle = tone.getTitle(getApplicationContext());
			String ringtoneUris = null;

			if (uri != null) {
				 ringtoneUris = uri.toString();
			}
			
			// The local title from Ringtone.getTitle replaces the field, and saveSettings stores
			// it; the button shows "-" when the title is null.
			this.ringtoneTitle = ringtoneTitle;
			this.ringtoneUri = ringtoneUris;
			if (ringtoneTitle != null) {
				((Button)findViewById(R.id.rmdAlert_btn)).setText(ringtoneTitle);
			}
			else {
				((Button)findViewById(R.id.rmdAlert_btn)).setText("-");
			}
		}
		// Time picker result: "svi" names the button that opened the picker, and "h" and "m" hold
		// the chosen time; a result without "svi" or with -1 in either time extra is dropped.
		if (requestCode == 12763) {
			if (!data.hasExtra("svi")) {
				return;
			}
		           
             Calendar m = Calendar.getInstance();
             int hl = data.getIntExtra("h", -1);
             int ml = data.getIntExtra("m", -1);
             if (hl == -1 || ml == -1) {
            	 return;
             }
             
             if (data.getIntExtra("svi", -1) == R.id.from_btn) {
           	   // A Calendar with seconds cleared is built only to format the button text; the
           	   // static hour and minute fields hold the value that saveSettings writes.
           	   m = Calendar.getInstance();
         	   fromHour = data.getIntExtra("h", 0);
                fromMinute = data.getIntExtra("m", 0);
                m.set(Calendar.SECOND, 0);
                m.set(java.util.Calendar.HOUR_OF_DAY, fromHour);
                m.set(java.util.Calendar.MINUTE, fromMinute);
                
                Button btn = (Button) findViewById(R.id.from_btn);
                btn.setText(DateTimeFormats.formatTime(getApplicationContext(), m));
             }
             else if (data.getIntExtra("svi", -1) == R.id.to_btn) {
             	m = Calendar.getInstance();
             	toHour = data.getIntExtra("h", 0);
                 toMinute = data.getIntExtra("m", 0);
                 m.set(java.util.Calendar.SECOND, 0);

                 m.set(java.util.Calendar.HOUR_OF_DAY, toHour);
                 m.set(java.util.Calendar.MINUTE, toMinute);
                 
				 Button btn = (Button) findViewById(R.id.to_btn);
				 btn.setText(DateTimeFormats.formatTime(getApplicationContext(), m));
             }
	     }
		
		// All template editor launches use 31044, so any saved template edit reloads every
		// template button.
		if (requestCode == 31044) {
			loadSmsTemplates();
		}
		
		// After a successful sync, the screen waits 400 ms, finishes, and starts a fresh copy with
		// "rst" set to 1, which onStart reads once.
		if (requestCode == syncRequestCode) {
			new Handler().postDelayed(new Runnable() {   
			     public void run() {
			    	 activity.setResult(RESULT_OK);
			    	 activity.finish();
						
			    	 AppConfigActivity.this.activity.startActivity( 
					    		  new Intent(	AppConfigActivity.this.activity, 
					    				  		AppConfigActivity.this.activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					    				  .putExtra("rst", 1) );
					AppConfigActivity.this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			     }
			}, 400);	
		}
	}
    
	/**
	 * Sets up layout, database access and every click listener; values are shown later in onStart
	 * so they are also refreshed after child screens return.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        ThemeUtils.init(activity);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	setContentView(R.layout.config_panel_layout);
	    	
			// The top ad banner is shown only when canStartTrial reports false.
			if (!ProductExpiry.canStartTrial(activity)) {
				new AdBanner().showTopBanner(activity, (LinearLayout) findViewById(R.id.adViewContainer));
			}
	        
	        settings = new DatabaseInitializer(getApplicationContext());
	        settingsValues = DatabaseInitializer.readConfigValues(getApplicationContext());
		    Button btn;
	        
	        dbHelper = new DatabaseHelper(getApplicationContext());
			handler = new Handler();
	        
	        // Resetting the static times and group id to -1 makes onStart load them from config
	        // for this instance.
	        groupId = -1;
	        toMinute = -1;
	        toHour = -1;
	        fromMinute = -1;
	        fromHour = -1;
	        
	        // initialize backup path
	        backupPath = settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));
			// A blank stored backup path falls back to the external storage root.
			if (backupPath.trim().equals("")) {
				backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			
			// appearance
			ThemeUtils.applyThemeButton(activity, ((Button)findViewById(R.id.uiThemeSel_btn)));
			findViewById(R.id.uiThemeSel_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThemeUtils.showThemePicker(activity);
				}
			});

	                // list dialogs
	      ((Button)findViewById(R.id.calTimeslot_btn)).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	          ListDialogs.showListDialog(activity, 
	                     v, 
	                     activity.getString(R.string.text_CalendarTimeSlotC), 
	                     ListDialogs.MODE_TIMESLOT, 
	                     timeSlotCallback);
	        }
	      });
	      ((Button)findViewById(R.id.defaultRsvDur_btn)).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	          ListDialogs.showListDialog(activity, 
	                     v, 
	                     activity.getString(R.string.text_DefaultVisitDurationC), 
	                     ListDialogs.MODE_RSV_DURATION, 
	                     durationCallback);
	        }
	      });
	      ((Button)findViewById(R.id.deleteAfter_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListDialogs.showListDialog(activity, 
							v, 
							activity.getString(R.string.text_keep_days), 
							ListDialogs.MODE_DELETE_AFTER, 
							keepCallback);
				}
	      });
	      ((Button)findViewById(R.id.rsvBtnLabelMode_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListDialogs.showListDialog(activity, 
						v, 
						activity.getString(R.string.text_use_as_btn_label), 
						ListDialogs.MODE_RSV_BUTTON_TEXT, 
						labelModeCallback);
			}
	      });

             // The time pickers get the current hour and minute, the slot size under "mg" and the
             // button id under "svi", which comes back in the 12763 result to tell start from end.
             btn = (Button) findViewById(R.id.from_btn);
             btn.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     Intent intent;
                	  try {
                          intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                          intent.putExtra("h", fromHour);
                          intent.putExtra("m", fromMinute);
                          intent.putExtra("mg", timeSlotMinutes);
                          intent.putExtra("svi", R.id.from_btn);
                          intent.putExtra("tt", "");
                          startActivityForResult(intent, 12763);
                      } catch (Exception e) { }
                 }
             });

             btn = (Button) findViewById(R.id.to_btn);
             btn.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     Intent intent;
                	  try {
                          intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                          intent.putExtra("h", toHour);
                          intent.putExtra("m", toMinute);
                          intent.putExtra("mg", timeSlotMinutes);
                          intent.putExtra("svi", R.id.to_btn);
                          intent.putExtra("tt", "");
                          startActivityForResult(intent, 12763);
                      } catch (Exception e) { }
                 }
             });
             
	        // backup folder
			findViewById(R.id.backup_path).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	        		onBackupButtonClick(view, "");
	            }
			});
			
	        // ok button
			((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	        		saveSettings(view);
	            }
			});
	        
			// export to web calendar
	        findViewById(R.id.webcalendar_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				    Intent activityAi = new Intent(getApplicationContext(), ActWebCal.class);
					startActivityForResult(activityAi, 31045);
		            return;
				}
				});
			// select group button
			((Button)findViewById(R.id.group_select_btn)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					GroupSelectDialog.showGroupSelectDialog(activity, view, 
							dbHelper, 
							groupCallback);
		        }
			});
			
			// arrange groups button
			((ImageView)findViewById(R.id.sort_groups_btn)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ContentValues servantVals = ServantDao.getDefaultServant(activity, dbHelper);
		        	if (servantVals == null) {
		        		return;
		        	}
					
			        Intent activityAi = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
			        activityAi.putExtra("id", servantVals.getAsLong("_id"));
			        startActivityForResult(activityAi, 83930);
		        }
			});
			
			// group configuration button
			findViewById(R.id.enable_groups_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
				    Intent activityAi = new Intent(getApplicationContext(), ActGroupMenuItems.class);
				    startActivityForResult(activityAi, 83941);
		            return;
				  }
				});
			
			// password button
			findViewById(R.id.bcp_password_et).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String pass = ((TextView) findViewById(R.id.bcp_password_et)).getText().toString();
					if (pass == null) {
						pass = "";
					}
					NameEditDialog.showNameEditDialog(activity, view, 
							getString(R.string.text_PasswordC), 
							pass, 
							backupPasswordCallback);
		        }
			});
	        
	        // create backup button
			findViewById(R.id.bcp_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
	        		onBackupButtonClick(view, "");
	            }
			});
			
	        // restore backup button
			findViewById(R.id.rst_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onBackupButtonClick(view, "");
	            }
			});

			// sync button
			findViewById(R.id.sync_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					activity.startActivityForResult(new Intent(activity, BTmainActivity.class).setAction(Intent.ACTION_PICK), syncRequestCode);
	            }
			});

			// On devices that can neither send SMS nor call, the call option and signature
			// controls are hidden; saveSettings and onStart skip them under the same test.
			if (!PhoneActions.isSmsCapable(activity) && ! PhoneActions.isVoiceCapable(activity)) {
				((RelativeLayout)findViewById(R.id.useSmsCall_rl)).setVisibility(LinearLayout.GONE);
				((LinearLayout)findViewById(R.id.smsSignText_ll)).setVisibility(LinearLayout.GONE);
			}
			
			// default alarm tone button
			((Button)findViewById(R.id.rmdAlert_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.text_rmdAudioName));
		            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
		            startActivityForResult(intent, 121);
				}
	        });

			// default alert volume button
			((Button)findViewById(R.id.rmdVol_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VolumeDialog.showVolumeDialog(activity, v, dbHelper, Integer.parseInt(settingsValues.getAsString(activity.getString(R.string.appCfg_rmdVolume))), ringtoneUri, volumeCallback);
				}
	        });

			// alarm repeat button
			((Button)findViewById(R.id.alertPeriod_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonPopups.showButtonDialog(activity, alertPeriodCallback, R.layout.sel_alert_period_dlg, new int[]{R.id.per_15sec, R.id.per_1min, R.id.per_5mins}, activity.getString(R.string.text_AlarmRepeatingC), v);
				}
	        });

			// device mem. mgr. button
			((ImageView)findViewById(R.id.mem_mgr_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, DiskSpaceInfoAct.class);
					intent.setAction(Intent.ACTION_PICK);
					startActivity(intent);
				}
	        });

			// set grid lines button
			((CheckBox)findViewById(R.id.setGridLines_cb)).setOnCheckedChangeListener(new OnCheckedChangeListener () {
	    		@Override
	    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences prefs = AppConfigActivity.this.getSharedPreferences(AppConfigActivity.this.getPackageName(), 0);  
					SharedPreferences.Editor prefEdit = prefs.edit();  
					prefEdit.putBoolean(AppConfigActivity.this.getString(R.string.shPref_showGridLines), isChecked);
					prefEdit.commit();
	    		}
			});
			
			// set SMS reminders
			if (DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_autoSmsOnRsvCreated)).equals("1")) {
				((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(true);
			}
			else {
				((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(false);
			}
			if (DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_autoSmsOnRsvCancelled)).equals("1")) {
				((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(true);
			}
			else {
				((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
			}
			// Ticking either box checks whether the SMS library is installed. If not, both boxes
			// are unchecked 120 ms later and the install prompt is shown; that unchecking reaches
			// this listener with false and returns at once, so it does not loop.
			OnCheckedChangeListener smsCheckListener = new OnCheckedChangeListener () {
	    		@Override
	    		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
	    			
	    			if (!isChecked) {
	    				return;
	    			}
	    			
	    			final SmsReminderSender smsSender = new SmsReminderSender();
	    			boolean libExists = SmsReminderSender.isSmsLibInstalled(activity);
	    			if (!libExists) {
	    				handler.postDelayed(new Runnable() {
	    					@Override
	    					public void run() {
				    			((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(false);
				    			((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
				    			
				    			SmsReminderSender.showSmsLibRequired(activity);
	    					}
	    				}, 120);
		    			return;
	    			}
	    		}
			};
			((CheckBox)findViewById(R.id.sms_oncreated_cb)).setOnCheckedChangeListener(smsCheckListener);
			((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setOnCheckedChangeListener(smsCheckListener);

			// edit SMS templates
			findViewById(R.id.msg_simple_pattern_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent activityAi = new Intent(AppConfigActivity.this.activity, EditMessageTemplatesAct.class);
				    activityAi.putExtra("md", new Integer(0));
				    startActivityForResult(activityAi, 31044);
		            return;
		        }
			});

			findViewById(R.id.msg_ext_pattern_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent activityAi = new Intent(AppConfigActivity.this.activity, EditMessageTemplatesAct.class);
				    activityAi.putExtra("md", new Integer(1));
				    startActivityForResult(activityAi, 31044);
		            return;
		        }
			});

			findViewById(R.id.sms_rmd_pattern_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent activityAi = new Intent(AppConfigActivity.this.activity, EditMessageTemplatesAct.class);
				    activityAi.putExtra("md", new Integer(2));
				    startActivityForResult(activityAi, 31044);
		            return;
		        }
			});

			findViewById(R.id.sms_oncreated_pattern_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent activityAi = new Intent(AppConfigActivity.this.activity, EditMessageTemplatesAct.class);
				    activityAi.putExtra("md", new Integer(3));
				    startActivityForResult(activityAi, 31044);
		            return;
		        }
			});

			findViewById(R.id.sms_oncancelled_pattern_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent activityAi = new Intent(AppConfigActivity.this.activity, EditMessageTemplatesAct.class);
				    activityAi.putExtra("md", new Integer(4));
				    startActivityForResult(activityAi, 31044);
		            return;
		        }
			});

		  // distance options (miles..km)
		  try {
             String unitsStr = DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_distanceUnit));
             int units = Integer.parseInt(unitsStr);
             if (units == 0) {
	        	  ((Button)findViewById(R.id.units_btn_iv)).setText("km");
	          }
	          else {
	        	  ((Button)findViewById(R.id.units_btn_iv)).setText("mi");
	          }
		  }
		  catch (Exception ignored) { }
	      ((Button)findViewById(R.id.units_btn_iv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 try {
		             String unitsStr = DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_distanceUnit));
		             int units = Integer.parseInt(unitsStr);
		             units = (units == 0 ? 1 : 0);
		             DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit), "" + units);
		             if (units == 0) {
			        	  ((Button)findViewById(R.id.units_btn_iv)).setText("km");
			          }
			          else {
			        	  ((Button)findViewById(R.id.units_btn_iv)).setText("mi");
			          }
		         }
		         catch (Exception ignored) { }
			}
		  });

	      // open premium info page
		  findViewById(R.id.paid_info_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent activityAi = new Intent(activity, PurchaseProdAct.class);
		        startActivity(activityAi);
			}
		  });

		  
			// If showing the version fails, the store button is left without a listener as well.
			try {
				final VersionInfo vi = new VersionInfo();
				TextView tv = (TextView)findViewById(R.id.appVersion_tv);
				vi.showVersion(getApplicationContext(), tv);
				
				// open store page
				findViewById(R.id.appStore_btn).setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	vi.openStore(activity, "", false);
				    }
				});
			}
			catch (Exception ignored) {}
	        
	        // Shows the backup password saved by backupPasswordCallback, or an empty text when
	        // none exists.
	        SharedPreferences prefs = AppConfigActivity.this.getSharedPreferences(AppConfigActivity.this.getPackageName(), 0);
	        ((TextView) AppConfigActivity.this.findViewById(R.id.bcp_password_et)).setText(
	        		prefs.getString(AppConfigActivity.this.getString(R.string.appBackupPass_shPrefName), ""));
	        
			// default reservation reminder
			findViewById(R.id.defaultRsvRmd_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ReminderUtils.showReminderPopup(activity, v, 
							activity.getString(R.string.text_Remind), 
							R.layout.sel_rmd_dlg,
							new int[]{	
								R.id.btn_normd,
								R.id.rmd_5m,
								R.id.rmd_15m,
								R.id.rmd_30m,
								R.id.rmd_1h,
								R.id.rmd_2h,
								R.id.rmd_4h,
								R.id.rmd_1d8,
								R.id.rmd_1d11,
								R.id.rmd_1d16,
								R.id.rmd_1d19 }, 
							remindCallback);
				}
			});
			
			// default sms reservation reminder
			findViewById(R.id.defaultRsvSmsRmd_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The SMS reminder popup opens only on SMS-capable devices with the SMS
					// library installed; otherwise the install prompt is posted instead. Its list
					// has no 5-minute entry.
					if (!PhoneActions.isSmsCapable(activity)) {
						return;
					}
					
    			        	SmsReminderSender smsSender = new SmsReminderSender();
    	    			boolean libExists = SmsReminderSender.isSmsLibInstalled(activity);
    	    			if (!libExists) {
    	    				new Handler().post(new Runnable() {
    	    					@Override
    	    					public void run() {    	    			    	
    						    	SmsReminderSender.showSmsLibRequired(activity);
    	    					}
    	    				});
    		    			return;
    	    			}
					
					
					
					ReminderUtils.showReminderPopup(activity, v, 
							activity.getString(R.string.text_SmsRemind), 
							R.layout.sel_sms_rmd_dlg,
							new int[]{	
								R.id.btn_normd,
								R.id.rmd_15m,
								R.id.rmd_30m,
								R.id.rmd_1h,
								R.id.rmd_2h,
								R.id.rmd_4h,
								R.id.rmd_1d8,
								R.id.rmd_1d11,
								R.id.rmd_1d16,
								R.id.rmd_1d19 }, 
							smsRemindCallback);
				}
			});
			
	        return;
		}

	
	 @Override
	 protected void onPause() {
			if (adView != null) {
				adView.pause();
			}
			super.onPause();
		}

		/**
		 * Code 3894 opens the notification settings on Android 13 and later whatever was granted.
		 * Code 3892 repeats the restore click when the helper returns 0.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			if (requestCode == 3894) {
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					 Intent intent = new Intent();
				 	 intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				 	 intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName() );
				 	 startActivityForResult(intent, 9999);
	    		}
			}
			else if (requestCode == 3892) {
				if (0 == PermissionHelper.onPermissionResult(this, new Handler(), requestCode, permissions, grantResults)) {
					onBackupButtonClick(findViewById(R.id.rst_btn), "");
				}
			}
		}
		
		/** Called when leaving the activity */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (adView != null) {
				adView.destroy();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}

		/** Called when returning to the activity */
		@Override
		protected void onResume() {
			super.onResume();
			if (adView != null) {
				adView.resume();
			}
		}
		
	    /**
	     * Runs on every return to the screen. Fields still holding their not-loaded markers are
	     * filled from config, while choices made in this session keep their values.
	     */
	    @Override
	    protected void onStart() {
	    super.onStart();
	    
	    int mem = 0;
	     // restart flag set after a restore or sync
	     try {
	    	  // The restart flag is removed after reading, so the battery prompt appears only on
	    	  // the first start after a restore or sync.
	    	  mem = getIntent().getIntExtra("rst", 0);
	          getIntent().removeExtra("rst");
	     } catch (Exception ex) {}
         // After such a restart, if auto backup is enabled and battery optimisation still applies,
         // a message is shown whose confirmation asks to ignore optimisations.
         if (mem == 1 && AutoBackupCheck.isEnabled(activity, dbHelper)) {
        	final BatteryOptimiser optimiser = new BatteryOptimiser();
        	if (!optimiser.isIgnoringOptimisations(activity)) {
        		ThemeUtils.showMessage(activity, activity.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
        			@Override
        			public boolean handleMessage(Message msg) {
        				optimiser.requestIgnore(activity);
        				return false;
        			}
        		});
        	}
         }
	        
	        // Reloaded here so values written by child screens or immediate saves are reflected.
	        settingsValues = DatabaseInitializer.readConfigValues(getApplicationContext());
	        
			if (backupPath.trim().equals("")) {
				backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			
			// Same caption rule as in onActivityResult: drop "/mnt", then keep 7 characters when
			// longer than 12.
			String backupCaption = backupPath.replace("/mnt", "");
			if (backupCaption.length() > 12) {
				backupCaption = backupCaption.substring(0, 7);
			}

			// Refreshes the cloud box from the preference, which sign-in or its failure may have
			// changed while away.
			setupCloudBackup();
			
			setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));
	        
	        // show working days
	        dayCheckLayout = (LinearLayout) findViewById(R.id.days_chk_layout);
		// Days have no not-loaded marker: whenever the stored list is non-empty, every box is
		// cleared and re-ticked from it on each onStart.
		String selectedDays = settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));
	        if (initialDays == null) {
				initialDays = new String(selectedDays);
	        }
		String[] selectedArray = null;
		if (selectedDays.length() > 0) {
		
			for (int c = 0; c < dayCheckLayout.getChildCount(); c++) {
				if (dayCheckLayout.getChildAt(c) instanceof LinearLayout) {
					LinearLayout rowLayout = (LinearLayout) (dayCheckLayout.getChildAt(c) instanceof LinearLayout ? (LinearLayout) dayCheckLayout.getChildAt(c) : null);
					for (int i = 0; i < rowLayout.getChildCount(); i++) {
						if (rowLayout.getChildAt(i) instanceof CheckBox) {
							((CheckBox)rowLayout.getChildAt(i)).setChecked(false);
						}
					}
				}
			}
			
			selectedArray = selectedDays.split(",");
			for (String selDay : selectedArray) {
				CheckBox checkDay = null;
				// Numbers 1 to 7 map to Monday through Sunday; other numbers tick nothing, and a
				// non-numeric entry throws.
				switch (Integer.parseInt(selDay)) {
				case 1:
					checkDay = (CheckBox) findViewById(R.id.chk_monday);
					break;
				case 2:
					checkDay = (CheckBox) findViewById(R.id.chk_tuesday);
					break;
				case 3:
					checkDay = (CheckBox) findViewById(R.id.chk_wednesday);
					break;
				case 4:
					checkDay = (CheckBox) findViewById(R.id.chk_thursday);
					break;
				case 5:
					checkDay = (CheckBox) findViewById(R.id.chk_friday);
					break;
				case 6:
					checkDay = (CheckBox) findViewById(R.id.chk_saturday);
					break;
				case 7:
					checkDay = (CheckBox) findViewById(R.id.chk_sunday);
					break;
				}
				if (checkDay != null) {
					checkDay.setChecked(true);
				}
			}			        
		}
		
	        // time slot
	        if (timeSlotMinutes == -1) {
		        timeSlotMinutes = settingsValues.getAsInteger(getResources().getString(R.string.app_cfg_param_time_slot_size));
		        if (initialTimeSlotMinutes == null) {
		        	initialTimeSlotMinutes = new Integer(timeSlotMinutes);
		        }
		    }
	        updateTimeSlotButton();
	        
	        // default duration
	        if (defaultDurationMinutes == -1) {
		        defaultDurationMinutes = settingsValues.getAsInteger(getResources().getString(R.string.appCfg_defaultRsvDur));
		    }
	        updateDurationButton();
	        
	        // default appointment reminder
	        defaultRemindMinutes = -1;
	        try {
	        	defaultRemindMinutes = Integer.parseInt( DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd)));
	        } catch (Exception ignored) { }
	        ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText( ReminderUtils.getReminderText(activity, defaultRemindMinutes) );
	        updateDefaultRemindIcon();
	        
	        // default appointment sms reminder
	        smsRemindMinutes = -1;
	        try {
	        	smsRemindMinutes = Integer.parseInt( DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_defaultRsvSmsRmd)));
	        } catch (Exception ignored) { }
	        ((TextView)findViewById(R.id.rsv_sms_rmdmins_btn)).setText( ReminderUtils.getReminderText(activity, smsRemindMinutes) );
	        updateSmsRemindIcon();
	        
	        // from time
		    if (fromHour == -1) {
		    	lastLoadTime = -1;
		    	loadFromTime();
		    }
		    // to time
		    if (toHour == -1) {
		    	lastLoadTime = -1;
		    	loadToTime();
		    }

			// default group
			if (groupId == -1) {
				try {
		        	ContentValues servantVals = ServantDao.getDefaultServant(activity, dbHelper);
		        	groupId = servantVals.getAsLong("_id");
		        	updateGroupButton(
		        			groupId, 
		        			servantVals.getAsInteger(getResources().getString(R.string.tc_servant_const_id)),
		        			servantVals.getAsString(getResources().getString(R.string.tc_servant_surname)) + servantVals.getAsString(getResources().getString(R.string.tc_servant_name))
		        	);
				}
				catch (Exception ignore) {
				}
	        }

			// auto-delete old entries
		    if (keepPeriod == null || keepPeriod.isEmpty()) {
		    	keepPeriod = settingsValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_keep_days));
		    }
		    updateKeepButton();

			// use as button label
		    if (labelMode == -1) {
		    	labelMode = settingsValues.getAsInteger(getResources().getString(R.string.app_cfg_param_use_as_label));
		    }
		    updateLabelModeButton();

		    // show grid lines
			SharedPreferences prefs = this.getSharedPreferences(this.getPackageName(), 0);
			// Grid lines default to shown when no preference exists; setting the box also runs its
			// listener, which writes the same value back.
			if (prefs.getBoolean(getString(R.string.shPref_showGridLines), true)) {
				((CheckBox)findViewById(R.id.setGridLines_cb)).setChecked(true);
			}
			else {
				((CheckBox)findViewById(R.id.setGridLines_cb)).setChecked(false);
			}
		    
		    // GSM
		   if (PhoneActions.isSmsCapable(activity) || PhoneActions.isVoiceCapable(activity)) {
		     if (settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) {
		    	((CheckBox)findViewById(R.id.useSmsCall_cb)).setChecked(true);
		     }
		     else {
			    	((CheckBox)findViewById(R.id.useSmsCall_cb)).setChecked(false);
			    }
		     
		    // SMS templates
		    loadSmsTemplates();
	        }
		   
			// check backup folder
			File folderCandidate = new File(backupPath);
			if (!folderCandidate.isDirectory()) {
				// create
				try {
					folderCandidate.mkdirs();
				}
				catch (Exception ignoreEx) {
				}
			}
			
			// show alarm tone
			if (ringtoneTitle == null) {
				ringtoneTitle = settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneName));
			}
			if (ringtoneUri == null) {
				ringtoneUri = settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneUriStr));
			}
			if (ringtoneTitle == null) {
				ringtoneTitle = "?";
			}
			if (ringtoneTitle.isEmpty()) {
				ringtoneTitle = "?";
			}
			((Button)findViewById(R.id.rmdAlert_btn)).setText(ringtoneTitle);
		
			// alarm volume
			int rmdVol = Integer.parseInt(settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdVolume)));
			AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			((Button)findViewById(R.id.rmdVol_btn)).setText((rmdVol * 100 / maxVol) + " %" );
			
			// repetition period
			int alertPeriodMs = 10000;
			try {
				String alertPeriodMsStr = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_alertPeriodMs));
				alertPeriodMs = Integer.parseInt(alertPeriodMsStr);
			} catch (Exception e) {
			}
			((Button)findViewById(R.id.alertPeriod_btn)).setText(activity.getString(alertPeriodLabelRes(alertPeriodMs)));

			// amount units
			if ( ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString() == null || 
				 ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().isEmpty() ) {
				((EditText)findViewById(R.id.paymentUnits_et)).setText(settingsValues.getAsString(activity.getString(R.string.appCfg_paymentUnits)));
			}
			
			// last sync
			String lastSyncStr = settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_lastSyncTs));
			if (lastSyncStr != null && (lastSyncStr.trim().length() > 3) ) {
				long syncTime = Long.parseLong(lastSyncStr);
				Calendar rightCal = Calendar.getInstance();
				rightCal.setTimeInMillis(syncTime);
				String lastSyncDateStr = String.format(Locale.getDefault(), "%te-%tb-%tY %tR", rightCal, rightCal, rightCal, rightCal);
				((TextView)findViewById(R.id.sync_date)).setText(lastSyncDateStr);
			}
		}
	    
	    /**
	     * Shows where the last backup went, with a share action. After a successful backup it returns
	     * without a dialog when no default folder is set or the backup file is not found there.
	     */
	    public void showFileBackupResultDlg(View v) {
	    	// The file name is the part after the last separator, so "dir/name" gives "name";
	    	// without a separator it stays empty.
	    	String fileName = "";
			if (lastBackupPath != null && lastBackupPath.contains(File.separator)) {
				fileName = lastBackupPath.substring(lastBackupPath.lastIndexOf(File.separator) + 1);
			}
			
			DocumentFile backupTree = null;
			if (lastBackupPath != null && !lastBackupPath.isEmpty()) {
				// The backup file is looked up by name in the default storage tree; the search
				// needs both the tree URI and a matching file.
				Uri defaultUri = new ActivityResultHelper().getDefaultUri(activity);
				if (defaultUri == null) {
					return;
				}
				DocumentFile tree = DocumentFile.fromTreeUri(activity, defaultUri);
				backupTree = tree.findFile(fileName);
				if (backupTree == null) {
					return;
				}
			}
			
			final Uri shareUri = (backupTree == null ? null : backupTree.getUri());
			String storageTypeText = "";
			// without a storage prefix the file name is shown
			String pathDispText = fileName;
			// For a document URI whose path has a colon, the text after the last colon is shown
			// with a leading separator, and the part before the first colon decides between device
			// and SD card storage.
			if (shareUri != null && shareUri.getPath().contains(":")) {
				pathDispText = File.separator + shareUri.getPath().substring(shareUri.getPath().lastIndexOf(":") + 1);
				
				String storagePartStr = shareUri.getPath().substring(0, shareUri.getPath().indexOf(":"));
				if (storagePartStr.contains(getString(R.string.dirUriStrPattern_primary))) {
					storageTypeText = getString(R.string.text_DeviceStorageC);
				}
				else {
					storageTypeText = getString(R.string.text_SDcardStorageC);
				}
			}
			else {
				storageTypeText = getString(R.string.text_DeviceStorageC);
			}
			
			
			DialogBuilder dlgBuilder = new DialogBuilder();
			dlgBuilder.inflate(activity, R.layout.bcp_result_dlg);
			View dlgLayout = dlgBuilder.getView();
			final PopupWindow dlg = dlgBuilder.getPopup();

			
			// With no backup path the dialog shows the failure text in the theme's red colour, a
			// cancel icon on OK, and no share button.
			if (lastBackupPath == null || lastBackupPath.isEmpty()) {
				dlgBuilder.setTitle(" !");
				((TextView)dlgLayout.findViewById(R.id.alert_text1)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textRedColor) );
				((TextView)dlgLayout.findViewById(R.id.alert_text1)).setText( getString(R.string.text_failed) );
				((ImageButton)dlgLayout.findViewById(R.id.ok_btn)).setImageResource(R.drawable.ic_cancel);
				dlgLayout.findViewById(R.id.share_btn).setVisibility(View.GONE);
			}
			else {
				dlgBuilder.setTitle(storageTypeText);
				((TextView)dlgLayout.findViewById(R.id.alert_text1)).setMaxLines(6);
				((TextView)dlgLayout.findViewById(R.id.alert_text1)).setText(pathDispText);
			}
			
			// Sharing sends the found document with read permission granted, titled with the app
			// name, the backup label and the current date and time.
			dlgLayout.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dlg.dismiss();
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setDataAndType(shareUri, "application/x-binary");
					sharingIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
					sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + getString(R.string.text_BackupC) + "  " + 
							DateTimeFormats.formatFullDateTime(getApplicationContext(), Calendar.getInstance()));
					startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.text_Send)));
				}
			});

			dlgLayout.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dlg.dismiss();
				}
			});
			
			dlgBuilder.show(activity, v, ThemeUtils.getThemeStyle(activity));
		}
		
    /**
     * Handles the backup path, backup and restore buttons by view id; only the path picker branch
     * returns false.
     */
    public boolean onBackupButtonClick(View v, String mode) {
        if (v.getId() == R.id.backup_path ) {
        	ActivityResultHelper helper = new ActivityResultHelper();
    		helper.openFilePicker(activity);
    		return false;
          }

          // If storage access is ready the backup starts now; otherwise the folder picker opens
          // and its REQUEST_FOLDER result starts the backup.
          if (v.getId() == R.id.bcp_btn) {
  			ActivityResultHelper helper = new ActivityResultHelper();
  			boolean ready = helper.isReady(activity);
  			if (ready) {
	  		    new BackupTask(BACKUP_TASK, (String)getResources().getString(R.string.text_backup_waitMsg)).execute();  
  			}
  			else {
  				helper.openFolderPicker(activity);
  			}
          }
          else if (v.getId() == R.id.rst_btn) {
            
            // A pending permission request ends this click; onRequestPermissionsResult with code
            // 3892 calls this method again for the restore button.
            if ( true == PermissionHelper.requestPermissions(this, new Handler(), 1) ) {
            	return true;
            }
            
        	getSharedPreferences(getPackageName(), 0);
        	
        	ActivityResultHelper helper = new ActivityResultHelper();
        	// The restore picker opens at the default backup location when storage access is
        	// ready, else with no start location.
        	Uri initUri = (!helper.isReady(activity) ? null : helper.getDefaultUri(activity));
        	helper.startRestore(activity, initUri);
    	  }
    	  
          return true;
      }

	  /**
	   * AsyncTask that locks orientation and shows the spinner before starting, runs the backup or
	   * restore in doInBackground, and reports on the UI thread in onPostExecute. It reads the
	   * activity's backupPath, restoreUri and dbHelper fields.
	   */
	  class BackupTask extends AsyncTask<Void, Void, Integer> {
			
			/**
			 * Set on the background thread and read in onPostExecute; AsyncTask makes that write
			 * visible to the UI thread.
			 */
			boolean succeeded = false;
			String waitMessage = null;
			int taskType = BACKUP_TASK;
			
			public BackupTask(int taskType, String waitMessage) {
				this.waitMessage = waitMessage;
				this.taskType = taskType;
			}

			@Override
			protected Integer doInBackground(Void... arg0) {
				
				if (taskType == BACKUP_TASK) {
					String result = null;
					
					// The returned path, possibly null on failure, goes to lastBackupPath, which
					// decides between the success and failure dialogs.
					result = BackupHelper.createBackup(backupPath, activity, dbHelper, true);
					lastBackupPath = result;
					
					SharedPreferences prefs = AppConfigActivity.this.getSharedPreferences(AppConfigActivity.this.getPackageName(), 0);
					boolean cloudBackup = false;
					cloudBackup = prefs.getBoolean("ntbcp", false);
					// The HTML export runs only when cloud backup is off, and its exceptions are
					// ignored so the backup result is still shown.
					if (!cloudBackup) {
						try {
							HtmlReports.exportBackup(activity, dbHelper, false);
						}
						catch (Exception ignored) {}
					}
				}
				
				if (taskType == RESTORE_TASK) {
					succeeded = BackupHelper.restoreBackup(false, BackupManager.MODE_RESTORE, restoreUri, activity, dbHelper);
				}

				// The return value is always 1; the real outcome travels in succeeded and
				// lastBackupPath.
				return 1;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				
				if (activity == null) {
					return;
				}
				
				activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
				
				if (taskType == RESTORE_TASK) {
	    			  // A successful restore shows the OK text, then after 400 ms finishes and
	    			  // relaunches this screen with "rst" set to 1, so all values are reread from
	    			  // the restored data.
	    			  if (succeeded) {
	    				  ((TextView)activity.findViewById(R.id.progress_spinner_tv)).setText(getResources().getString(R.string.text_ok));
	    				  
	    				  new Handler().postDelayed(new Runnable() {   
	    				     public void run() {  
		    					
	    				    	 activity.setResult(RESULT_OK);
	    				    	 activity.finish();
	    						
	    				    	 activity.startActivity( 
	    						    		  new Intent(	activity, 
	    						    				  		activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	    						    				  		.putExtra("rst", 1) );
	    						activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    				     }
	    				}, 400);   
	    	 		}
	    			  else {
	    				  ThemeUtils.showError(activity, activity.getString(R.string.text_failed));
	    			  }
				}
				else if (taskType == BACKUP_TASK) {
					findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
	    			showFileBackupResultDlg(findViewById(R.id.bcp_btn));
				}
			}
			
			
			@Override
			protected void onPreExecute() {
				
				// Orientation is locked before showing the spinner so the task is not left
				// pointing at a discarded activity by a rotation.
				OrientationUtils.lockOrientation(activity);
				
				((TextView)activity.findViewById(R.id.progress_spinner_tv)).setText(waitMessage);
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			}

	  }
    
}

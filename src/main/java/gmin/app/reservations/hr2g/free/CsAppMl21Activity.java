/*
 * Drives the main calendar screen. It keeps the selected date (selYear, selMonth, selDay) and the
 * number of days shown (viewDays), and redraws the grid through CalendarState.refresh after each
 * change. It also fills a horizontal strip with every appointment whose state is
 * APPOINTMENT_STATE_IN_CACHE. Long-press popups build per-item menus, and their buttons route back
 * into onItemMenuClick, onHourMenuClick or handleDayAction; these write to the appointment and
 * config tables through dbHelper, then reschedule reminders and log a change. Child screens are
 * opened with startActivityForResult, and the dates they return are applied in onActivityResult
 * before onResume redraws.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;
import gmin.app.reservations.hr2g.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2g.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2g.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2g.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr2g.free.wdg.WidgetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.drive.backup.NetworkChecker;
import ui.DialogBuilder;
import gmin.app.reservations.hr2g.free.PhoneList;
import app.backup.ButtonPopups;
import app.prefs.DayCacheUpdater;
import app.prefs.SmsReminderSender;
import app.drive.backup.DriveBackupScheduler;
import app.backup.AdBanner;
import app.backup.AdLoaderTask;
import app.backup.AppointmentCache;
import app.backup.ContactActions;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.DatabaseSetup;
import app.backup.FooterAnimator;
import app.backup.MsgDialogs;
import app.backup.PermissionHelper;
import app.backup.PhoneActions;
import app.backup.ProductExpiry;
import app.backup.ReminderScheduler;
import app.backup.ServantDao;
import app.backup.SmsDialog;
import app.backup.ThemeUtils;
import app.backup.TimerWidget;
import widget.HourButton;

/**
 * Fields hold the state that every handler shares. A selYear of -1 means no date has been chosen
 * yet, and onCreate replaces it with today's date. Months follow Calendar.MONTH, so they are
 * zero-based throughout, as the values taken from DatePicker and Calendar.get show.
 */
public class CsAppMl21Activity extends Activity {

	/**
	 * Stores the chosen time in the static pickedHour and pickedMinute and triggers no refresh.
	 * Dialog id 2 in onCreateDialog uses this listener and reads the same two fields as its
	 * starting time, so the picker reopens at the last chosen time.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			pickedHour = hour;
			pickedMinute = minute;
		}
	};
	/**
	 * gpsRequestCode is used when opening the item map. onActivityResult acts only on
	 * moveRequestCode and copyRequestCode in its final branch, so a map result just hides the
	 * progress overlay and returns.
	 */
	private final int gpsRequestCode = 12934;
	private final int moveRequestCode = 12927;
	private final int copyRequestCode = 12928;
	/**
	 * host and ownerActivity both refer to this activity. Anonymous listeners use them where a
	 * plain this would mean the listener object.
	 */
	private final Activity host = this;
	/**
	 * Receives the "to_time" extra returned by the two search screens in onActivityResult and is
	 * reset to empty before each read.
	 */
	String toTime = "";
    /**
     * Static and shared by all popups. showAppointmentCacheSimpleMenuPopup and
     * showAppointmentSimpleMenuPopup store an AppointmentButton here, while showHourPopup and
     * showFreePlacePopup store an HourButton. The menu handlers and delete callbacks cast it to
     * the type they expect, so a handler must run only after its own popup has set it.
     */
    static View selectedView;
    static int pickedHour;
    static int pickedMinute;
    /**
     * Config name/value pairs read by DatabaseInitializer.readConfigValues. They are reloaded in
     * onCreate, in onStart and after saveViewDays, and loadViewDays, loadCacheItems and
     * onDateArrowClick read from them.
     */
    ContentValues settingsValues = null;
    int selYear=-1;
    int selMonth=-1;
    int selDay=-1;
    float scale = 1.0f;
    /**
     * Days shown by the grid. It starts at -1, onCreate sets it to 1, and onStart replaces it with
     * loadViewDays before the first onResume refresh. Every CalendarState.refresh call receives
     * it, and onDateArrowClick uses it as the step size.
     */
    int viewDays = -1;

    private DatabaseHelper dbHelper;

	private DatabaseInitializer settingsHelper;
    private final Activity ownerActivity = this;
    Intent launchIntent = null;
    OrientationEventListener orientationListener = null;
    /**
     * A timer object that hideFooter, onPause and onDestroy cancel when it is set. It is assigned
     * only through setRefreshCallback.
     */
    TimerWidget refreshCallback;
    /**
     * Created in onCreate when ProductExpiry.canStartTrial is false, and in onResume when ad-free
     * mode is not active. onResume and onPause resume and pause it, and the back key asks it for
     * an interstitial.
     */
    AdLoaderTask backgroundTask;
    private AdView adView;
    /**
     * Main-thread handler passed to CalendarState.refresh, AdLoaderTask and PermissionHelper. It
     * is also used to post the delayed finish after a permission result.
     */
    Handler uiHandler = new Handler();
    private boolean progressShown = false;
	/**
	 * Static theme id captured in onCreate. onStart, and onActivityResult after the settings
	 * screen, compare it with the current theme and restart the activity when they differ.
	 */
	private static int uiTheme;
    /**
     * Receives the id of the button tapped in the search popup in msg.arg1. Name and text search
     * both open SearchRsv_v2 with SEARCH_RESERVATIONS_ACTIVITY_ID, and text search adds md set to
     * TEXT_SEARCH_MODE. Group search opens SearchResourceRsv_v2 with m set to 1 and its own
     * request id. Every case returns true, unknown ids included.
     */
    final Handler.Callback searchMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.arg1) {
                case R.id.searchbyname_btn: { startActivityForResult(new Intent(CsAppMl21Activity.this, SearchRsv_v2.class), CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)); return true; }
                case R.id.searchbytext_btn: { Intent intent = new Intent(CsAppMl21Activity.this, SearchRsv_v2.class); intent.putExtra("md", SearchReservationActivity.TEXT_SEARCH_MODE); CsAppMl21Activity.this.startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)); return true; }
                case R.id.searchbygroup_btn: { Intent intent = new Intent(CsAppMl21Activity.this, SearchResourceRsv_v2.class); intent.putExtra("m", 1); CsAppMl21Activity.this.startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID)); return true; }
                default: {	return true; }
            }
        }
    };
    /**
     * Dispatches the options popup buttons by msg.arg1. The map and report entries pass the
     * selected date as y/m/d extras, so they open at the day on screen. Every branch returns true.
     */
    final Handler.Callback optionsMenuCallback = new Handler.Callback() {
    	@Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
				case R.id.app_opt_mapView: {
					// Shows the progress overlay before the map opens. onActivityResult hides it
					// again whenever any child screen returns.
					if (false == progressShown) { ((RelativeLayout)(ownerActivity.findViewById(R.id.running_circle_progress_rl))).setVisibility(View.VISIBLE);
					}
					Intent intent = new Intent(CsAppMl21Activity.this, MapMainOSMAct.class);
					intent.putExtra("y", selYear);
					intent.putExtra("m", selMonth);
					intent.putExtra("d", selDay);
					startActivityForResult(intent, CsAppMl21Activity.this.getResources().getInteger(R.integer.MAINMAP_VIEW_ACT_ID));
					return true;
				}
				case R.id.app_opt_search: {
					ButtonPopups.showButtonDialog(ownerActivity, searchMenuCallback, R.layout.app_opt_search_sel_dlg, new int[]{R.id.searchbyname_btn, R.id.searchbygroup_btn, R.id.searchbytext_btn }, ownerActivity.getString(R.string.text_search), findViewById(R.id.date_buttonH));
					return true;
				}
				case R.id.app_opt_customers: {
					CsAppMl21Activity.this.startActivityForResult(new Intent(CsAppMl21Activity.this, CustomersActivity.class), CsAppMl21Activity.this.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
					return true;
				}
				case R.id.app_opt_tasks: {
					CsAppMl21Activity.this.startActivityForResult(new Intent(CsAppMl21Activity.this, ToDoTasksActivity.class), CsAppMl21Activity.this.getResources().getInteger(R.integer.TODOTASKLIST_ACTIVITY_ID));
					return true;
				}
				// The report picker also gets vd (viewDays) so it can cover the visible span.
				// Request 17482 matches no branch in onActivityResult, so its result only hides
				// the progress overlay.
				case R.id.app_opt_save2file: {
					Intent intent = new Intent(ownerActivity, SelRsvItems4rptDlg.class);
					intent.setAction(Intent.ACTION_PICK);
					intent.putExtra("y", selYear);
					intent.putExtra("m", selMonth);
					intent.putExtra("d", selDay);
					intent.putExtra("vd", viewDays);
					startActivityForResult(intent, 17482);
					return true;
				}
				case R.id.app_opt_dayWeekSwitch: {
					SharedPreferences sharedPref = getSharedPreferences(CsAppMl21Activity.this.getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();

					float scale = sharedPref.getFloat(getString(R.string.shPref_scaleDivider), 1.0f);
					// The current span is read through DayViewBuilder, not from the viewDays
					// field. For example, at 14 days the scale becomes 2.0 and 31 days is saved. A
					// span other than 7, 14 or 31, such as 1, changes neither the span nor the
					// scale, so the stored scale is written back unchanged.
					int currentViewDays = DayViewBuilder.getViewDays(CsAppMl21Activity.this.ownerActivity, CsAppMl21Activity.this.settingsHelper);

					// cycles the view between 7, 14 and 31 days
					if (currentViewDays == 7) {
						scale = 1.5F;
						saveViewDays(14);
					} else {
						if (currentViewDays == 14) {
							scale = 2.0F;
							saveViewDays(31);
						} else {
							if (currentViewDays == 31) {
								scale = 1.0F;
								saveViewDays(7);
							}
						}
					}
					editor.putFloat(CsAppMl21Activity.this.getString(R.string.shPref_scaleDivider), scale);
					// commit writes synchronously, so the new scale is stored before the refresh
					// below redraws the grid with the viewDays that saveViewDays has just set.
					editor.commit();

					CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
					return true;
				}
				case R.id.app_opt_grpmsg: {
					Intent intent2 = new Intent(ownerActivity, MassMessageActivity2.class);
					intent2.setAction(Intent.ACTION_PICK);
					CsAppMl21Activity.this.startActivity(intent2);
					return true;
				}
				case R.id.app_opt_settings: {
					CsAppMl21Activity.this.startActivityForResult(new Intent(CsAppMl21Activity.this, AppConfigActivity.class), CsAppMl21Activity.this.getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID));
					return true;
				}
                default: { return true; }
			}
		}
	};

    /**
     * Sets the field and then UPDATEs the config row named app_cfg_param_view_days. Because this
     * is an update, nothing is written when that row does not exist; loadViewDays inserts the row
     * in that case. Rereading settingsValues afterwards lets later readers see the new value
     * without a restart.
     */
    private void saveViewDays(int value) {
		viewDays = value;

    	SQLiteDatabase dblite;
    	String whereClause;
    	String table = this.getResources().getString(R.string.db_tbl_config);
    	ContentValues args = new ContentValues();	
    	args.clear();
    	args.put(this.getResources().getString(R.string.tc_cfg_param_name), this.getResources().getString(R.string.app_cfg_param_view_days));
    	args.put(this.getResources().getString(R.string.tc_cfg_param_value), "" + viewDays);
    	whereClause = this.getResources().getString(R.string.tc_cfg_param_name) + " = ?";

    	String[] whereValues = { this.getResources().getString(R.string.app_cfg_param_view_days) };
    	dblite = dbHelper.getWritableDatabase();
    	dblite.update(table, args, whereClause, whereValues);
    	settingsValues = DatabaseInitializer.readConfigValues(this.getApplicationContext());
	}


    /**
     * Maps the stored keep-days word to a day count: DAY 1, WEEK 7, MONTH 31, YEAR 365, ALWAYS -1,
     * and any other word 0. onDestroy passes the result to
     * AppointmentCache.deleteExpiredAppointments.
     */
    private int getKeepDays() {
		String val = DatabaseInitializer.readConfigValue(host, getString(R.string.app_cfg_param_keep_days));
		int keep_days = 0;
		if ( val.equals("DAY") ) keep_days = 1;
		else if ( val.equals("WEEK") ) keep_days = 7;
		else if ( val.equals("MONTH") ) keep_days = 31;
		else if ( val.equals("YEAR") ) keep_days = 365;
		else if ( val.equals("ALWAYS") ) keep_days = -1;
		return keep_days;
	}


    /**
     * Runs the action chosen in the day-label popup for the given day. Move and copy open
     * DatePickerAct with the day as a starting point, and the actual change happens in
     * onActivityResult. SMS collects the day's phone numbers and hands them to sendSmsToAll.
     * Delete asks for confirmation first. The email action returns without doing anything.
     */
    private void handleDayAction(int action_code, int year, int month, int day) {
		Intent intent;
		
		if ( action_code == R.id.move_all_btn ) {
			intent = new Intent(ownerActivity, DatePickerAct.class);
			// svi tells DatePickerAct which button opened it. The request code, not this extra,
			// decides in onActivityResult whether the appointments are moved or copied.
			intent.putExtra("svi", R.id.move_all_btn);
			intent.putExtra("y", year);
			intent.putExtra("m", month);
			intent.putExtra("d", day);
			startActivityForResult(intent, moveRequestCode);
		}

		else if ( action_code == R.id.copy_all_btn ) {
			intent = new Intent(ownerActivity, DatePickerAct.class);
			intent.putExtra("svi", R.id.copy_all_btn);
			intent.putExtra("y", year);
			intent.putExtra("m", month);
			intent.putExtra("d", day);
			startActivityForResult(intent, copyRequestCode);
		}
		
		else if ( action_code == R.id.email_all_btn ) {
			return;
		}

		else if ( action_code == R.id.sms_all_btn ) {
			PhoneList phones = AppointmentDb.getPhoneNumbersForDay(host, dbHelper, year, month, day);
			// A null list stops the action before any SMS dialog is built.
			if ( null == phones ) return;
			sendSmsToAll(phones, year, month, day);
		}

		else if ( action_code == R.id.delete_all_btn ) {
			Button dayLabelButton = (Button)findViewById(R.id.date_buttonH);
			// Final copies so the anonymous confirm callback can capture the day that was
			// long-pressed.
			final int y = year;
			final int m = month;
			final int d = day;
			DeleteConfirmDialog.showDeleteDialog(dayLabelButton, "?", "", new Handler.Callback() {
            	@Override
                public boolean handleMessage(Message msg) {
					switch(msg.arg1) {
						case R.id.ok_btn: {
							// Deletes every appointment on the long-pressed day, reschedules all
							// reminders and logs the change. The grid is then redrawn for
							// selYear/selMonth/selDay, which may be a different day from the one
							// deleted. The callback returns false on every path.
							AppointmentDb.deleteAppointmentsOnDate(CsAppMl21Activity.this.getApplicationContext(), dbHelper, y, m, d);
							new app.prefs.ReminderScheduler().rescheduleAll(ownerActivity, dbHelper);
							new ReminderScheduler().logChange(host, System.currentTimeMillis(), 2);
							CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
							break;
						}
						default: {	return false; }
					}
					return false;
				}
            }, false);
		}
    }

    /**
     * Closes the appointment footer, brings back the round add button and stops the refresh timer.
     * Date changes, hour selection, the back key, onStart and onResume all call it, so the footer
     * never outlives the view it described.
     */
    void hideFooter() {
		new FooterAnimator().hideFooterIfVisible(host);
		findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
		if ( refreshCallback != null ) refreshCallback.cancel();
	}
    

    /**
     * Removes one appointment by _id. DayCacheUpdater runs with code 2 while the row still exists,
     * and the delete follows. All reminders are then rescheduled and the change is logged, so
     * alarms for the removed row are recomputed.
     */
    private void deleteAppointment(long appointmentId) {
		DayCacheUpdater.update(appointmentId, 2, ownerActivity, dbHelper);

		SQLiteDatabase dblite;
		String table = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
		ContentValues args = new ContentValues();
		dblite = dbHelper.getWritableDatabase();
		dblite.setVersion(1);
		dblite.setLocale(Locale.getDefault());
		dblite.setLockingEnabled(true);
		String whereClause = "_id = ?";
		String[] whereArgs = { "" + appointmentId };
		dblite.delete(table, whereClause, whereArgs);
        new app.prefs.ReminderScheduler().rescheduleAll(ownerActivity, dbHelper);
        new ReminderScheduler().logChange(host, System.currentTimeMillis(), 2);
	}


	/**
	 * Deletes every appointment that starts at exactly this minute on this day, whatever its
	 * state. A 9:00 appointment is not matched by 9:30, even if it runs until 10:00. Reminders are
	 * then rescheduled. The method returns true whether or not any row matched.
	 */
	private boolean deleteAppointmentsAt(int year, int month, int day, int hour, int minute) {
		SQLiteDatabase dblite;
		String table;
		String whereClause;
		String tc_rsv_year = getApplicationContext().getResources().getString(R.string.tc_rsv_year);
		String tc_rsv_month = getApplicationContext().getResources().getString(R.string.tc_rsv_month);
		String tc_rsv_day = getApplicationContext().getResources().getString(R.string.tc_rsv_day);	
		String tc_rsv_hour = getApplicationContext().getResources().getString(R.string.tc_rsv_hour);
		String tc_rsv_minute = getApplicationContext().getResources().getString(R.string.tc_rsv_minute);

		whereClause = getApplicationContext().getString(R.string.tc_rsv_year) + " = ? AND " + 
		getApplicationContext().getString(R.string.tc_rsv_month) + " = ? AND " +
		getApplicationContext().getString(R.string.tc_rsv_day) + " = ? AND " +
		getApplicationContext().getString(R.string.tc_rsv_hour) + " = ? AND " +
		getApplicationContext().getString(R.string.tc_rsv_minute) + " = ?";
	    String[] whereArgs = { "" + year, "" + month, "" + day, "" + hour, "" + minute };
    	table = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);	

    	dblite = dbHelper.getWritableDatabase();
    	dblite.delete(table, whereClause, whereArgs);
       	new app.prefs.ReminderScheduler().rescheduleAll(ownerActivity, dbHelper);
        new ReminderScheduler().logChange(host, System.currentTimeMillis(), 2);
		return true;
	}

	/**
	 * Returns the view span from settingsValues when the key is there. Otherwise it inserts a
	 * config row holding 7 and returns 7. insertOrThrow throws when the insert fails. onStart
	 * rereads settingsValues just before calling this, so a row inserted earlier is found on the
	 * next start.
	 */
	private int loadViewDays() {
    	int viewDays;
    	if ( settingsValues.containsKey(getResources().getString(R.string.app_cfg_param_view_days)) )
    		viewDays = settingsValues.getAsInteger(getResources().getString(R.string.app_cfg_param_view_days));  
    	else {
        	SQLiteDatabase dblite;
        	String table = getResources().getString(R.string.db_tbl_config);
        	String nullColumnHack = null;		
        	ContentValues args = new ContentValues();
    		viewDays = 7;

	    	args.clear();
	    	args.put(this.getResources().getString(R.string.tc_cfg_param_name), getResources().getString(R.string.app_cfg_param_view_days));
	    	args.put(this.getResources().getString(R.string.tc_cfg_param_value), "" + viewDays);
	    	dblite = dbHelper.getWritableDatabase();
	    	dblite.insertOrThrow(table, nullColumnHack, args);
    	}
    	return viewDays;
	}


    /**
     * Empties the five footer text fields, hides the footer and shows the add button again.
     */
    final Runnable clearFooterTask = new Runnable() {
		@Override
		public void run() {
			((TextView)findViewById(R.id.fotter_hour_tv)).setText("");
			((TextView)findViewById(R.id.fotter_dur_tv)).setText("");
			((TextView)findViewById(R.id.fotter_cu_name)).setText("");
            ((TextView)findViewById(R.id.fotter_text)).setText("");
			((TextView)findViewById(R.id.fotter_text2)).setText("");
			findViewById(R.id.listview_footerA).setVisibility(View.GONE);
			findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
		}	
	};
	

    @SuppressLint("Range")
	private boolean loadCacheItems(Activity owner) {

    	SQLiteDatabase dblite;
    	String table;
    	String[] columns = null;

    	final LinearLayout cacheLayout = (LinearLayout)owner.findViewById(R.id.cache_layout);
    	cacheLayout.removeAllViews();
    	
    	table = owner.getString(R.string.db_tbl_appointment);
	        	
    	columns = new String[] {
   			BaseColumns._ID,
   			owner.getString(R.string.tc_rsv_hour),
   			owner.getString(R.string.tc_rsv_minute),
   			owner.getString(R.string.tc_rsv_end_hour),
   			owner.getString(R.string.tc_rsv_end_minute),
   			owner.getString(R.string.tc_rsv_duration),
    		        owner.getString(R.string.tc_rsv_grp_id),
         			owner.getString(R.string.tc_rsv_state),
				owner.getString(R.string.tc_rsv_title),
				owner.getString(R.string.tc_rsv_persons_list)
    	};

        String whereClause = getApplicationContext().getString(R.string.tc_rsv_state) + " = ?";
        String[] whereArgs = {
        	"" + owner.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        };

        dblite = dbHelper.getReadableDatabase();
    	Cursor cursor = dblite.query(table, columns, whereClause, whereArgs, null, null, null, null);

    	String s_tc_rsv_persons_list = "";
    	
    	// Maps a group id to the background resource used for its buttons. Each cache button is
    	// coloured from this map by the button's servantId.
    	HashMap<Long, Integer> servantColorList = ServantDao.getIdToSelectorMap(owner, dbHelper);
    	ArrayList<Long> idNames = null;
    	
    	if ( (cursor != null) && cursor.moveToFirst() ) {
    		do {
				final long appointmentId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));				
				// Duration is derived from the start and end hour/minute and stored on the button.
				// The move and copy actions later place the cached item with getDuration, so this
				// value carries over to the new slot.
				int duration = DateTimeFormats.minutesBetween(cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_hour))),
		    		cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_minute))),
		    		cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_end_hour))),
		    		cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_end_minute))));		
				long servantId = cursor.getLong(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));
	    		
	    		AppointmentButton btn = new AppointmentButton(this.getApplicationContext(), appointmentId, servantId);
	    		btn.setDuration(duration);	    
	    		btn.setBackgroundResource(servantColorList.get(servantId));
	    		btn.setPadding(3 * owner.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1, 3 * owner.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1);
	    		
	    		ThemeUtils.applyButtonStyle(owner, btn, R.style.cache_queue_item_style);

	    		// Including the cursor position gives each cache button a distinct description:
	    		// cacheApptBtn0, cacheApptBtn1, and so on.
	    		btn.setContentDescription("cacheApptBtn"+cursor.getPosition());

				btn.setMaxLines(1);
	    		btn.setSingleLine();
	    		btn.setGravity(Gravity.CENTER);
	    		btn.setEllipsize(TruncateAt.END);

				// a tap marks this cache item as the selected one (yellow text)
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {								
						// Reapplying the base style to every child removes yellow from the
						// previous choice, so at most one cache item is yellow. onHourMenuClick
						// picks the cache item by that colour.
						for(int i=0; i < cacheLayout.getChildCount(); i++) {
							ThemeUtils.applyButtonStyle(CsAppMl21Activity.this.getApplicationContext(), ((AppointmentButton) cacheLayout.getChildAt(i)), R.style.cache_queue_item_style);
						}
						((AppointmentButton)v).setTextColor(Color.YELLOW);
						    AppointmentDb.showFooter(appointmentId, ownerActivity, dbHelper, true);
				    }
				});
				// A long press opens the cache item menu, which stores this button in
				// selectedView. Returning true keeps a normal click from also firing.
				btn.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						showAppointmentCacheSimpleMenuPopup(v);			
	
				    	return true;
					}
				});
	    		
	    		// Builds "Surname Name" for each linked customer and joins them with ", ".
	    		// Customers whose values cannot be loaded are skipped. The space appears only when
	    		// both parts are non-empty: surname A with name B gives "A B", and name C alone
	    		// gives "C".
	    		String customerNames = "";
	    		s_tc_rsv_persons_list = cursor.getString(cursor.getColumnIndex(this.getResources().getString(R.string.tc_rsv_persons_list)));
	    		idNames = AppointmentDb.parsePersonIds(s_tc_rsv_persons_list);
				if ( idNames.size() > 0 ) {
					for (Long id : idNames ) {
			            ContentValues personValues = CustomerDb.loadCustomerNameValues(id, owner, dbHelper);
			            if (personValues == null) continue;
						if ( customerNames.length() > 0 ) customerNames += ", ";
						if ( personValues.getAsString(owner.getString(R.string.tc_user_surname)).length() > 0 ) {
							customerNames += personValues.getAsString(owner.getString(R.string.tc_user_surname));
							if ( personValues.getAsString(owner.getString(R.string.tc_user_name)).length() > 0 ) customerNames += " ";
						}
						if ( personValues.getAsString(owner.getString(R.string.tc_user_name)).length() > 0 ) customerNames += personValues.getAsString(owner.getString(R.string.tc_user_name));
					}
				}

				s_tc_rsv_persons_list = customerNames;
	    		
	    		ContentValues servantValues = ServantDao.getServantValues(this.getApplicationContext(), servantId);
	    		// The resource label is surname and name joined with no separator.
	    		String s_tc_resourcename = servantValues.getAsString(this.getResources().getString(R.string.tc_servant_surname)) + servantValues.getAsString(this.getResources().getString(R.string.tc_servant_name));
	    		// Picks the label from the use-as-label setting. With the title option, the title
	    		// is used when it is non-empty, then the customer names, then the resource name.
	    		// With the name option, the customer names are used, or the resource name when
	    		// there are none. Any other setting always shows the resource name.
	    		int use_as_label = settingsValues.getAsInteger(this.getResources().getString(R.string.app_cfg_param_use_as_label));
				if ( use_as_label == this.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE) ) {
					String title = cursor.getString(cursor.getColumnIndex(this.getResources().getString(R.string.tc_rsv_title)));
					if ( title.length() != 0 ) s_tc_rsv_persons_list = title;
					if ( s_tc_rsv_persons_list.length() == 0 ) s_tc_rsv_persons_list = s_tc_resourcename;
				}
				else
		    		if ( use_as_label == this.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) ) {
						if ( s_tc_rsv_persons_list.length() == 0 ) s_tc_rsv_persons_list = s_tc_resourcename;
					}
					else s_tc_rsv_persons_list = s_tc_resourcename;

				if ( s_tc_rsv_persons_list == null ) s_tc_rsv_persons_list = "";
				// Labels longer than 20 characters keep their first 18 characters plus "..", so a
				// 25-character label becomes exactly 20 characters.
				if ( s_tc_rsv_persons_list.length() > 20 ) s_tc_rsv_persons_list = s_tc_rsv_persons_list.substring(0, 18) + "..";
				
				btn.setText(s_tc_rsv_persons_list);

	    		// Cache buttons are 60% of the normal appointment button width, so more of them
	    		// fit in the strip.
	    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(host.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) * 0.6f),
	    				getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
	    		params.leftMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
	    		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
	    			
	        	cacheLayout.addView(btn, params);
				
	    	} while (cursor.moveToNext());
	    }

		// The cursor is closed after the loop, including when it returned no rows.
		if ( cursor != null ) cursor.close();
	    
	    return true;
	}


    /**
     * Checks that the SMS library app is installed and shows a notice if it is not. It then opens
     * an editable dialog prefilled with a heading for the day and the configured SMS signature.
     * The time of 00:00:01 only feeds the date formatting in the heading.
     */
    private void sendSmsToAll(final PhoneList phones, int y, int m, int d) {

		new SmsReminderSender();
		if ( !SmsReminderSender.isSmsLibInstalled(host) ) {
			SmsReminderSender.showSmsLibRequired(host);
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.set(y, m, d, 0, 0, 1);
        
		String sms = "";

		
		sms += getString(R.string.text_AllAppontmentsOnDate) + " " + DateTimeFormats.formatDayMonthYear(host, cal) + " ... \n";
		sms += DatabaseInitializer.readConfigValue(host, getString(R.string.app_cfg_param_sms_sign));
		
    	SmsDialog.showSmsDialog(host, getString(R.string.text_sms2all) + ":  " + DateTimeFormats.formatDayMonthYear(host, cal), sms, new Handler.Callback() {
        	@Override
            public boolean handleMessage(Message msg) {
            	// msg.obj carries the text as edited in the dialog. Anything other than a String
            	// ends the callback without sending.
            	Object obj = msg.obj;
    			if ( obj == null ) return false;
    			if ( !(obj instanceof String) ) return false;
				String sms = (String)obj;
				switch(msg.arg1) {
					case R.id.send_msg_btn: {
						// Overwrites every per-recipient message with the one edited text, so all
						// phone numbers for the day receive the same message.
						for (int i=0; i < phones.getMessages().size(); i++) {
							phones.getMessages().set(i, sms);
						}
						
						// The analytics event is logged only when a network is available. Any
						// exception it raises is swallowed, so logging never blocks the send
						// below.
						if ( true == new NetworkChecker().isNetworkAvailable(host) ) {
							try {
								FirebaseAnalytics a = FirebaseAnalytics.getInstance(host);
								Bundle b = new Bundle();
								
								b.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-hr2-free");					
								b.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c_hr2_free");					
								b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");					
								a.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);							
							} catch (Exception e) {
								
							}
						}

						// the messages are sent by the separate SMS library app
						Intent intent = new Intent();
						intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
						intent.putExtra("an", host.getString(R.string.app_name));
						intent.putExtra("cn", phones.getNames());
						intent.putExtra("tn", phones.getNumbers());
						intent.putExtra("ts", phones.getMessages());
						intent.setAction("RUN");
						// From API 26 the platform requires background-started services to use
						// startForegroundService, so the call depends on the SDK level. The names,
						// numbers and messages lists are passed as parallel extras.
						if ( Build.VERSION.SDK_INT < 26 ) host.startService(intent);
						else ContextCompat.startForegroundService(host, intent);
                    	
    					return false;
					}
				}
				return false;
			}
        });
    }
    

    /**
     * Reloads the selected appointment. When it no longer exists the method returns false and
     * shows nothing; otherwise it reopens the appointment popup for selectedView. It is used by
     * the whatsapp entries and after permission request 3893 is granted.
     */
    private boolean showSelectedMenuPopup() {
    	ContentValues values = AppointmentDb.getAppointmentValues(((AppointmentButton)selectedView).getAppointmentId(), ownerActivity, dbHelper);
    	if ( values == null ) return false;
    	
    	showAppointmentSimpleMenuPopup(selectedView);
    	
		return true;
	}    

    
	/**
	 * Handles every button in both appointment popups, selecting the action by view id. The target
	 * date comes from DayViewBuilder.getSelectedDate, not from the selYear fields. It returns
	 * false only when a move into the grid is refused or when there is no stored location; all
	 * other paths return true.
	 */
	public boolean onItemMenuClick(View v) {
    	Calendar cal = DayViewBuilder.getSelectedDate(ownerActivity);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

		switch(v.getId()) {
			case R.id.cache_item_menu_copy2hr:
			case R.id.cache_item_menu_move2hr: {
				AppointmentButton cachedAppointment = (AppointmentButton)selectedView;
				LinearLayout cacheLayout = (LinearLayout)findViewById(R.id.cache_layout);
				LinearLayout hoursLayout = (LinearLayout)findViewById(R.id.hours);
				HourButton hourButton = null;
				boolean breakFlag = false;
				// Looks for the HourButton whose selected flag is set by onHourSelected. When none
				// is selected, a toast is shown and nothing is placed.
				for(int indx2hrs = 0; indx2hrs < hoursLayout.getChildCount(); indx2hrs++) {
					if ( hoursLayout.getChildAt(0) instanceof HourButton ) {
						hourButton = (HourButton)hoursLayout.getChildAt(indx2hrs);
						if ( hourButton.selected == true ) { breakFlag = true; break; }
					}
				}
				if ( breakFlag == false ) {
					Toast toast = Toast.makeText(
					getApplicationContext(), 
					getResources().getString(R.string.alert_none_hour_selected), 
					Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					return true;
				}

				if ( v.getId() == R.id.cache_item_menu_move2hr ) {
					// When AppointmentCache.insertAppointment returns true, the method returns
					// false before the state changes, so the cached item and its button stay as
					// they were.
					if ( AppointmentCache.insertAppointment(ownerActivity, dbHelper,
							year, month, day,
							hourButton.hour, hourButton.minute,
							cachedAppointment.getDuration(), cachedAppointment.getGroupId(),
							cachedAppointment.getAppointmentId(), settingsValues) ) return false;
					// A move reuses the same row: its state becomes OK and it gets the chosen date
					// and time. Its button then leaves the strip, and DayCacheUpdater runs with
					// code 1 for the id.
					AppointmentCache.updateAppointmentState(ownerActivity, dbHelper,
							cachedAppointment.getAppointmentId(),
							getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), 
							year, month, day,
							hourButton.hour, hourButton.minute);
					
					cacheLayout.removeView(cachedAppointment);
					DayCacheUpdater.update(cachedAppointment.getAppointmentId(), 1, ownerActivity, dbHelper);
				}
				else {
					// A copy inserts a new row made from the cached values, with the date, start
					// time and state replaced. The cached original remains in the strip.
					// DayCacheUpdater receives the new row's id.
					ContentValues values = AppointmentDb.getAppointmentValues(cachedAppointment.getAppointmentId(), getApplicationContext(), dbHelper);	
					values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_year));
					values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_month));
					values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_day));
					values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_hour));
					values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_minute));
					values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));
					values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_year), year);
		    		values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_month), month);
		    		values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_day), day);
		    		values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_hour), hourButton.hour);
		    		values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_minute), hourButton.minute);
		    		values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		    		long  j = AppointmentDb.insertAppointment(values, ownerActivity, dbHelper);
					new ReminderScheduler().logChange(ownerActivity, System.currentTimeMillis(), 2);
					DayCacheUpdater.update(j, 1, ownerActivity, dbHelper);
				}
	    		CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
				return true;
			}

			case R.id.cache_item_menu_delete: {
				if ( selectedView instanceof AppointmentButton ) {	
					DeleteConfirmDialog.showDeleteDialog((Button)findViewById(R.id.date_buttonH), "?", "", deleteCacheCallback, false); 
				}
				return true;
			}

			case R.id.hour_item_menu_edit:
			case R.id.cache_item_menu_edit: {
				Intent intent = new Intent(this, AddAppointmentActivity.class);
				intent.putExtra("appointment_db_id", new Long(((AppointmentButton)selectedView).getAppointmentId()));
				startActivityForResult(intent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
				return true;
			}

			// A location stored as lat -1 and lng -1 means none. In that case the method returns
			// false without opening the map; otherwise it shows the progress overlay and opens the
			// map at those coordinates.
			case R.id.cache_item_menu_gps:
			case R.id.hour_item_menu_gps: {
				if ( !(selectedView instanceof AppointmentButton) ) return true;
				ContentValues values = AppointmentDb.getAppointmentLocation(((AppointmentButton)selectedView).getAppointmentId(), ownerActivity, dbHelper);
				if ( values.getAsDouble("lat") == -1 && values.getAsDouble("lng") == -1 ) return false;
				if ( false == progressShown ) {
					((RelativeLayout)(ownerActivity.findViewById(R.id.running_circle_progress_rl))).setVisibility(View.VISIBLE);
				}
				Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
				intent.putExtra("lat", values.getAsDouble("lat"));
				intent.putExtra("lng", values.getAsDouble("lng"));
				startActivityForResult(intent, gpsRequestCode);
				
				return true;
			}

			// Inserts a duplicate row with state IN_CACHE and keeps the original's date and time.
			// Only the strip is rebuilt, because the grid still shows the original.
			case R.id.hour_item_menu_copy2cache: {
				if ( selectedView instanceof AppointmentButton ) {
					ContentValues values = AppointmentDb.getAppointmentValues(((AppointmentButton)selectedView).getAppointmentId(), getApplicationContext(), dbHelper);
					values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));
					values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
					AppointmentDb.insertAppointment(values, ownerActivity, dbHelper);
					loadCacheItems(ownerActivity);
				}
				return true;
			}

			case R.id.hour_item_menu_delete: {
				if ( selectedView instanceof AppointmentButton ) {
					DeleteConfirmDialog.showDeleteDialog((Button)findViewById(R.id.date_buttonH), "?", "", deleteHourCallback, false);
				}
				return true;
			}

			// DayCacheUpdater runs with code 2 before the state changes. The row is then put in
			// the cache with its date and time set to -1, the button leaves its grid layout, and
			// both the strip and the grid are rebuilt.
			case R.id.hour_item_menu_move2cache: {
				AppointmentButton movedButton = (AppointmentButton)selectedView;
				RelativeLayout layout = (RelativeLayout)(selectedView.getParent());
				if ( selectedView instanceof Button ) {					
		    		DayCacheUpdater.update(movedButton.getAppointmentId(), 2, ownerActivity, dbHelper);
					AppointmentCache.updateAppointmentState(ownerActivity, dbHelper, movedButton.getAppointmentId(), getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), -1, -1, -1, -1, -1);
					layout.removeView(movedButton);
					loadCacheItems(ownerActivity);
		    		CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
				}
				return true;
			}

			// These ids reopen the appointment popup through showSelectedMenuPopup.
			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll: {
				showSelectedMenuPopup();
				return true;
			}
		}
		
		return true;
	}


	/**
	 * Moves the selected date by one step in the direction of the arrow. Spans of 7 or more jump
	 * by the whole span: with 14 days, the left arrow goes back 14 days. Shorter spans step one
	 * day at a time, using the weekday filter below.
	 */
	public boolean onDateArrowClick(View v) {
		int days = 1;
		setTitle(this.getApplicationContext().getResources().getString(R.string.app_name));			
		hideFooter();

		int addDays=1;
		if ( v.getId() == R.id.date_arr_left ) addDays = -1;
		
		Calendar cal3 = Calendar.getInstance();
		cal3.set(Calendar.YEAR, selYear);
		cal3.set(Calendar.MONTH, selMonth);
		cal3.set(Calendar.DAY_OF_MONTH, selDay);
	
		String showDays = settingsValues.getAsString(this.getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));
	
		// viewDays decides the mode. A 1-day view takes the weekday-skipping path, and 7, 14 and
		// 31 take the jump path.
		days = viewDays;
	
		if ( days < 7 ) {
			// skip to the next day of the week that is enabled in the settings ("1" = Monday ... "7" = Sunday)
			int maxLoops = 0;
			String sDayOfWeek = "";
			while ( true ) {
				// Each pass moves one day and stops at the first weekday whose digit appears in
				// show_days. With "12345" and a Friday, the right arrow passes Saturday and Sunday
				// and stops on Monday after three passes. After nine passes it stops anyway, so a
				// setting that contains no digit cannot loop forever.
				cal3.add(Calendar.DAY_OF_YEAR, addDays);
				switch( cal3.get(Calendar.DAY_OF_WEEK)) {
		    		case Calendar.SUNDAY: { sDayOfWeek = "7"; break; }
		    		case Calendar.MONDAY: { sDayOfWeek = "1"; break; }
		    		case Calendar.TUESDAY: { sDayOfWeek = "2"; break; }
		    		case Calendar.WEDNESDAY: { sDayOfWeek = "3"; break; }
		    		case Calendar.THURSDAY: { sDayOfWeek = "4"; break; }
		    		case Calendar.FRIDAY: { sDayOfWeek = "5"; break; }
		    		case Calendar.SATURDAY: { sDayOfWeek = "6"; break; }
				}
				if ( showDays.contains(sDayOfWeek) ) break;
				if ( maxLoops >= 8 ) break;
				maxLoops++;
			}
		}
		else
			cal3.add(Calendar.DATE, addDays * days);
	
		// Results before 1971 or after 2100 are rejected: the selected date is left unchanged and
		// the method returns false. The same range is enforced in dateSetListener.
		if (cal3.get(Calendar.YEAR) < 1971 || cal3.get(Calendar.YEAR) > 2100) return false;
		
		selYear = cal3.get(Calendar.YEAR);
		selMonth = cal3.get(Calendar.MONTH);
		selDay = cal3.get(Calendar.DAY_OF_MONTH);
		
		// The date button text is refreshed before the grid, so both show the new day.
		updateDateButton();
		CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
		
		return true;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every return hides the progress overlay. Wrapping it in try means a failure to find the
        // view does not stop result handling.
        try { ((RelativeLayout)(ownerActivity.findViewById(R.id.running_circle_progress_rl))).setVisibility(View.GONE); } catch(Exception e) {}

        // Runs before the result-code check, so leaving settings any way can hide ads and restart
        // the activity when the theme has changed.
        if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)) {
            
			if ( ProductExpiry.canStartTrial(host) ) {
				findViewById(R.id.adViewContainer).setVisibility(View.GONE);
			}

          if (uiTheme != ThemeUtils.getUiTheme(host)) {
              host.finish();
              host.startActivity(new Intent(host, host.getClass()));
              host.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
          }
        }

    	// Canceled results change nothing beyond the overlay and the settings handling above.
    	if ( resultCode != Activity.RESULT_OK ) return;

		if ( requestCode == getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID) ) {
			// All three of y, m and d must be 0 or more, otherwise the result is ignored. A zero
			// month or day is valid because months are zero-based.
			if ( data == null || data.getIntExtra("y", -1) <= -1 || data.getIntExtra("m", -1) <= -1 || data.getIntExtra("d", -1) <= -1 ) return;
			selYear = data.getIntExtra("y", -1);
			selMonth = data.getIntExtra("m", -1);
			selDay = data.getIntExtra("d", -1);

			HorizontalScrollView obj = (HorizontalScrollView)findViewById(R.id.center_appointments_vs);
			obj.scrollTo(0, 0);
		}
		else if ( requestCode == getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID) ) {
			// The date selector returns upper-case Y/M/D extras, and only Y is checked.
			if ( data == null || data.getIntExtra("Y", -1) <= 0 ) return;
			selYear = data.getIntExtra("Y", -1);
           	selMonth = data.getIntExtra("M", -1);
           	selDay = data.getIntExtra("D", -1);

			HorizontalScrollView obj = (HorizontalScrollView)findViewById(R.id.center_appointments_vs);
			obj.scrollTo(0, 0);
		}
		else if ( requestCode == getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID) ) {
			if ( data != null && data.getIntExtra("y", -1) > 0 ) {
				selYear = data.getIntExtra("y", -1);
		        selMonth = data.getIntExtra("m", -1);
		        selDay = data.getIntExtra("d", -1);
			}

            HorizontalScrollView obj = (HorizontalScrollView)findViewById(R.id.center_appointments_vs);
     	    obj.scrollTo(0, 0);

    		toTime = "";
    		if ( null != data ) {
        		if ( true == data.hasExtra("to_time") ) {
        			toTime = data.getExtras().getString("to_time");
        			if ( toTime.equals("") == true ) return;
        		}
    		}
		}
		else if ( requestCode == getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID) ) {
			// Here y is read with getExtras().getInt, so a missing y reads as 0 and leaves the
			// date unchanged.
			if ( data != null && data.getExtras().getInt("y") > 0) {
				selYear = data.getIntExtra("y", -1);
		        selMonth = data.getIntExtra("m", -1);
		        selDay = data.getIntExtra("d", -1);
			}

            HorizontalScrollView obj = (HorizontalScrollView)findViewById(R.id.center_appointments_vs);
           	obj.scrollTo(0, 0);

           	toTime = "";
           	if ( null != data ) {
        		if ( true == data.hasExtra("to_time") ) {
        			toTime = data.getExtras().getString("to_time");
        			if ( toTime.equals("") == true ) return;
        		}
           	}
		}
		else {
			if ( requestCode == getResources().getInteger(R.integer.MAINMAP_VIEW_ACT_ID) ) return;
			// Only move and copy results continue. All six extras must be present: y/m/d is the
			// target day and fy/fm/fd is the source day.
			if ( (requestCode != moveRequestCode) && (requestCode != copyRequestCode) ) return;
			if ( data == null ) return;
			int y = data.getIntExtra("y", -1);
        	int m = data.getIntExtra("m", -1);
        	int d = data.getIntExtra("d", -1);
        	int fy = data.getIntExtra("fy", -1);
        	int fm = data.getIntExtra("fm", -1);
        	int fd = data.getIntExtra("fd", -1);
        	if ( y==-1 || m==-1 || d==-1 || fy==-1 || fm==-1 || fd==-1 ) return;
    		if ( dbHelper == null ) return;
    		
        	HorizontalScrollView obj = (HorizontalScrollView)findViewById(R.id.center_appointments_vs);
           	obj.scrollTo(0, 0);
        	
        	if (requestCode == moveRequestCode) AppointmentDb.moveAppointments(getApplicationContext(), dbHelper, fy, fm, fd, y, m, d);
        	else if ( requestCode == copyRequestCode ) AppointmentDb.copyAppointmentsToDate(getApplicationContext(), dbHelper, fy, fm, fd, y, m, d);

        	new app.prefs.ReminderScheduler().rescheduleAll(ownerActivity, dbHelper);
    	 	new ReminderScheduler().logChange(host, System.currentTimeMillis(), 2);
    	 	// After a move or copy, the selected date jumps to the target day so the result is
    	 	// visible.
    	 	selYear = y;
	 		selMonth = m;
	 		selDay = d;
        	CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
		}
    }   


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(host);
		uiTheme = ThemeUtils.getUiTheme(getApplicationContext());
		launchIntent = getIntent();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Ads are loaded and the banner is shown only when ProductExpiry.canStartTrial is false;
		// otherwise the ad container is hidden.
		if ( !ProductExpiry.canStartTrial(host) ) {
			(backgroundTask = new AdLoaderTask(ownerActivity, uiHandler)).execute();
			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			new AdBanner().showTopBanner(host, (LinearLayout)findViewById(R.id.adViewContainer));
		} else {
			findViewById(R.id.adViewContainer).setVisibility(View.GONE);
		}

		toTime = "";
		Calendar cal = Calendar.getInstance();
		// A caller can open the screen at a day through y/m/d extras. When they are absent,
		// selYear stays -1 and today is used. The same extras make the back key return
		// RESULT_CANCELED in onKeyDown.
		if ( getIntent() != null && getIntent().hasExtra("y") ) {
			selYear = getIntent().getIntExtra("y", -1);
			selMonth = getIntent().getIntExtra("m", -1);
			selDay = getIntent().getIntExtra("d", -1);
		}
		if ( selYear == -1 ) {
			selYear = cal.get(Calendar.YEAR);
			selMonth = cal.get(Calendar.MONTH);
			selDay = cal.get(Calendar.DAY_OF_MONTH);
		}

		dbHelper = new DatabaseHelper(getApplicationContext());
		settingsHelper = new DatabaseInitializer(getApplicationContext());
		// onStart overwrites this with loadViewDays before the first redraw in onResume.
		viewDays = 1;
		cal.set(selYear, selMonth, selDay);
		viewDays = 1;
		settingsValues = DatabaseInitializer.readConfigValues(ownerActivity.getApplicationContext());

		findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDateArrowClick(v);
			}
		});
		findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDateArrowClick(v);
			}
		});
		findViewById(R.id.date_buttonH).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ownerActivity, DatePickerAct.class);
				intent.putExtra("svi", R.id.date_buttonH);
				intent.putExtra("y", selYear);
				intent.putExtra("m", selMonth);
				intent.putExtra("d", selDay);
				// The result comes back under SEARCH_RESERVATIONS_ACTIVITY_ID, so
				// onActivityResult's search branch applies the picked y/m/d.
				startActivityForResult(intent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
			}
		});
		findViewById(R.id.hour_btns_topSpare).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu icon opens the custom options popup, whose choices go to
				// optionsMenuCallback.
				new OptionsMenu().show(host, optionsMenuCallback);
			}
		});
		findViewById(R.id.fotter_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFooter();
			}
		});

		AppStartup.init(ownerActivity);

		SharedPreferences.Editor editor = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
		// Each creation writes false to the "alen" preference and stops AlarmAudioService.
		editor.putBoolean("alen", false);
		editor.commit();
		AlarmAudioService.stop(host);

		findViewById(R.id.main_add_round_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(host, AddAppointmentActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new OptionsMenu().show(host, optionsMenuCallback);
		return false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean exitApp;
		if ( keyCode != KeyEvent.KEYCODE_BACK ) exitApp = false;
		else {
			// the first back press only closes the footer
			if ( findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE ) {
				hideFooter();
				return false;
			}
			if ( -1 != getIntent().getIntExtra("y", -1) && -1 != getIntent().getIntExtra("m", -1)
					&& -1 != getIntent().getIntExtra("d", -1) ) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			}
			// The overlay stays visible while exit work runs. onActivityResult hides it if a child
			// screen returns first.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// The exit backup needs both unsent changes and the "ntbcp" preference.
			if ( DatabaseSetup.isUploadPending(host, dbHelper) && true == sharedPref.getBoolean("ntbcp", false) ) {
				new DriveBackupScheduler().enqueueBackup(host);
			}
			if ( !ProductExpiry.canStartTrial(host) ) {
				// With ads enabled, when showInterstitial returns 0 the method returns here and
				// the activity stays open.
				if ( backgroundTask != null && backgroundTask.showInterstitial() == 0 ) return false;
			}
			exitApp = true;
		}
		super.onKeyDown(keyCode, event);
		if ( exitApp ) finish();
		return false;
	}
    
    
    @Override
	protected void onResume() {
		super.onResume();
		CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
		loadCacheItems(ownerActivity);
		hideFooter();
	    if (adView != null) adView.resume();

		// An ad task is created here when ad-free mode is not active and none exists. onCreate's
		// check differs, as it uses canStartTrial.
		if ( !ProductExpiry.isAdFreeActive(getApplicationContext()) ) {
			if ( backgroundTask == null ) backgroundTask = new AdLoaderTask(host, uiHandler);
		}
		if ( backgroundTask != null) backgroundTask.resume();
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] res) {
		int ok = PermissionHelper.onPermissionResult(host, uiHandler, requestCode, permissions, res);
		if ( requestCode == 3893 ) {
			if ( ok == 0 ) {
				showSelectedMenuPopup();
			}
		}
		else {
			if ( ok == 1 ) {
				try {
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							CsAppMl21Activity.this.finish();
						}
					}, 4000);
				}
				catch(Exception e) {}
			}						
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
      ReminderScheduler.startConnMonitorIfNeeded(getApplicationContext());

		getSharedPreferences(CsAppMl21Activity.this.getPackageName(), Context.MODE_PRIVATE);

        // Restarts the activity when the ui theme stored in onCreate no longer matches.
        if (uiTheme != ThemeUtils.getUiTheme(getApplicationContext())) {
          // finish does not end this method, so the remaining steps below still run on the
          // instance that is closing.
          finish();
          startActivity(new Intent(host, host.getClass()));
          overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

		CustomerDb.clearCustomerFooter(ownerActivity, dbHelper);
		
		launchIntent.getStringExtra("start_lang");
		// Rereading config before loadViewDays lets a view_days row written since onCreate be
		// found.
		settingsValues = DatabaseInitializer.readConfigValues(ownerActivity.getApplicationContext());
		ownerActivity.setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));
		
		// Ui themes below 4 use the white menu icon, and 4 and above use the dark one.
		if ( ThemeUtils.getUiTheme(ownerActivity) < 4 ) {
			((ImageView)ownerActivity.findViewById(R.id.hour_btns_topSpare)).setImageResource(R.drawable.ic_menu2_white);
		} else {
			((ImageView)ownerActivity.findViewById(R.id.hour_btns_topSpare)).setImageResource(R.drawable.ic_menu2_dark);
		}

		hideFooter();
		
		// viewDays is set here and not in onCreate, so every onStart picks up a span changed in
		// settings.
		viewDays = loadViewDays();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void onPause() {	
		if ( refreshCallback != null ) refreshCallback.cancel();
        if (backgroundTask != null) backgroundTask.pause();
	    if (adView != null) adView.pause();
	    
  	    WidgetService.refreshAll(host.getApplicationContext());		

        super.onPause();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if ( refreshCallback != null ) refreshCallback.cancel();

	    if (adView != null) adView.destroy();
	    if (dbHelper != null) {
	        AppointmentCache.deleteExpiredAppointments(ownerActivity, dbHelper, getKeepDays());
	        dbHelper.close();
	    }
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public Dialog onCreateDialog(int id) {
	    switch (id) {
	    
	    case 2: {
	            return new TimePickerDialog(this, timeSetListener, pickedHour, pickedMinute, false);
	    }
	    
	    case 3: {
	    	return new DatePickerDialog(this, dateSetListener, selYear, selMonth, selDay);   
	    }
	    
	    default:
	            return null;
	    }
	 }

    /**
     * Rejects years outside 1971 to 2100, then sets the date, redraws the grid and closes the
     * footer.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
   		@Override
   		public void onDateSet(DatePicker view, int y, int m, int d) {
			if ( y < 1971 || y > 2100 ) return;
   			selYear = y;
   			selMonth = m;
   			selDay = d;
            CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
            hideFooter();
   		}
    };


	public void showSmsQueueItemMenuPopup(final View v) {
	}
    
	
	/**
	 * Stores v in selectedView, then builds the cache item popup. If the appointment no longer
	 * exists the method returns and the popup is never shown. The title is wrapped in "**"
	 * markers.
	 */
	public void showAppointmentCacheSimpleMenuPopup(View v) {

		selectedView = ((AppointmentButton)v);

		DialogBuilder dlg = new DialogBuilder();
		dlg.inflate(host, R.layout.cache_item_click_simple_dialog_hr2g);

		 final View view = dlg.getView();
		 final PopupWindow popup = dlg.getPopupWindow();

		ContentValues values = AppointmentDb.getAppointmentValues(((AppointmentButton)selectedView).getAppointmentId(), ownerActivity, dbHelper);
		if ( values == null ) return;
		Calendar cal = Calendar.getInstance();
		cal.set(values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_year)),
				values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_month)),
				values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_day)),
				values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_hour)),
				values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_minute)));

		dlg.setTitle("** " + DateTimeFormats.formatWeekday(this.getApplicationContext(), cal) + " - " +
				 DateTimeFormats.formatDayMonthYear(this.getApplicationContext(), cal) + " - " +
				 DateTimeFormats.formatTime(this.getApplicationContext(), cal) +
				 " **");

		((Button)view.findViewById(R.id.cache_item_menu_edit)).setOnClickListener(
	    	new OnClickListener() {
				public void onClick(View v) {
					onItemMenuClick(v);
					popup.dismiss();
				}
			}
	    );
		
		((Button)view.findViewById(R.id.cache_item_menu_move2hr)).setOnClickListener(
		    	new OnClickListener() {
					public void onClick(View v) {
						onItemMenuClick(v);
						popup.dismiss();
					}
				}
		    );

		((Button)view.findViewById(R.id.cache_item_menu_copy2hr)).setOnClickListener(
		    	new OnClickListener() {
					public void onClick(View v) {
						onItemMenuClick(v);
						popup.dismiss();
					}
				}
		    );
		
		// Bit 2 of the contact flags enables the email row, and bit 1 enables the SMS, call and
		// whatsapp rows.
		int fllags = AppointmentDb.getContactFlags(values.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);
		if ( (fllags & 2) != 0 ) ((Button)view.findViewById(R.id.cache_item_menu_send_email)).setOnClickListener(
			    	new OnClickListener() {
						public void onClick(View v) {
			        			MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 2, 3, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
			        			popup.dismiss();
						}
					}
			    );
		else view.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
		
		// The call and SMS rows stay only when the useGsm setting is exactly "Y", the device can
		// make calls or send SMS respectively, and flag bit 1 is set. Each condition can hide a
		// row on its own.
		String usegsm = DatabaseInitializer.readConfigValue(host, host.getString(R.string.app_cfg_param_useGsm)).trim(); 

		boolean gsmFeatures = usegsm.equals("Y");
		if ( gsmFeatures == false || PhoneActions.isVoiceCapable(host) == false ) view.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		if ( gsmFeatures == false || PhoneActions.isSmsCapable(host) == false ) view.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
		
		if ( gsmFeatures == true && (fllags & 1) != 0 ) {
			
			((Button)view.findViewById(R.id.cache_item_menu_send_sms)).setOnClickListener(
			    	new OnClickListener() {
						public void onClick(View v) {
			        			MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 2, 4, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
			        			popup.dismiss();
						}
					}
			    );			

			((Button)view.findViewById(R.id.cache_item_menu_call)).setOnClickListener(
			    	new OnClickListener() {
						public void onClick(View v) {
			        			MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 1, 4, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
			        			popup.dismiss();
						}
					}
			    );
		}
		else {
			view.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
			view.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}

		if ( true == ContactActions.isWhatsAppInstalled(host) && (fllags & 1) != 0 ) {
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			view.findViewById(R.id.whatsapp_btn).setOnClickListener(
		    	new OnClickListener() {
					public void onClick(View v) {
			        			MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 1, 4, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
			        			popup.dismiss();
					}
				}
			);						
		}
		else {
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}
		
		Button btn = (Button)view.findViewById(R.id.cache_item_menu_gps);
		ContentValues locvalues = AppointmentDb.getAppointmentLocation(((AppointmentButton)selectedView).getAppointmentId(), ownerActivity, dbHelper);
		// A location of lat -1 and lng -1 means none, so the map row is hidden. Otherwise the
		// button is recoloured, enabled and routed to onItemMenuClick.
		if ( locvalues.getAsDouble("lat") == -1 && locvalues.getAsDouble("lng") == -1 ) {
			view.findViewById(R.id.cache_item_menu_gps_ll).setVisibility(View.GONE);
		}
		else {
			btn.setTextColor(ThemeUtils.resolveThemeColor(host, R.attr.textWhiteColor));
			btn.setEnabled(true);
			
			btn.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemMenuClick(v);
							popup.dismiss();
						}
					}
			);
			
			view.findViewById(R.id.cache_item_menu_gps_ll).setVisibility(View.VISIBLE);
		}
		
		((Button)view.findViewById(R.id.cache_item_menu_delete)).setOnClickListener(
		    	new OnClickListener() {
		    		public void onClick(View v) {
		    			onItemMenuClick(v);
		    			popup.dismiss();
		    		}
		    	}
		    );											    			

	    // The popup opens anchored to v and styled by the current theme.
	    dlg.show(host, v, ThemeUtils.getUiTheme(host));																
	}

    
    /**
     * Builds the popup for a grid appointment the same way as the cache popup. It offers edit,
     * move to cache and copy to cache, and adds a timeline row.
     */
    public void showAppointmentSimpleMenuPopup(View v) {

    	selectedView = ((AppointmentButton)v);

    	DialogBuilder dlg = new DialogBuilder();
		dlg.inflate(host, R.layout.hour_item_click_simple_dialog_hr2g);
		 
		 final View view = dlg.getView();
		 final PopupWindow popup = dlg.getPopupWindow();

		ContentValues values = AppointmentDb.getAppointmentValues(((AppointmentButton)selectedView).getAppointmentId(), ownerActivity, dbHelper);
		if ( values == null ) return;
		Calendar cal = Calendar.getInstance();
		cal.set(values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_year)),
				values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_month)),
				values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_day)),
				values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_hour)),
				values.getAsInteger(ownerActivity.getString(R.string.tc_rsv_minute)));

		dlg.setTitle(DateTimeFormats.formatWeekday(this.getApplicationContext(), cal) + " - " +
				 DateTimeFormats.formatDayMonthYear(this.getApplicationContext(), cal) + " - " +
				 DateTimeFormats.formatTime(this.getApplicationContext(), cal));

		((Button)view.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(
	    	new OnClickListener() {
				public void onClick(View v) {
					onItemMenuClick(v);
					popup.dismiss();
				}
			}
	    );
		
		((Button)view.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(
		    	new OnClickListener() {
					public void onClick(View v) {
						onItemMenuClick(v);
						popup.dismiss();
					}
				}
		    );

		((Button)view.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(
		    	new OnClickListener() {
					public void onClick(View v) {
						onItemMenuClick(v);
						popup.dismiss();
					}
				}
		    );
		
		int fllags = AppointmentDb.getContactFlags(values.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);
		if ( (fllags & 2) != 0 ) ((Button)view.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(
			    	new OnClickListener() {
						public void onClick(View v) {
			        			MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 2, 3, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
			        			popup.dismiss();
						}
					}
			    );
		else view.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
		
		String usegsm = DatabaseInitializer.readConfigValue(host, host.getString(R.string.app_cfg_param_useGsm)).trim(); 

		boolean gsmFeatures = usegsm.equals("Y");
		if ( gsmFeatures == false || PhoneActions.isVoiceCapable(host) == false ) view.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		if ( gsmFeatures == false || PhoneActions.isSmsCapable(host) == false ) view.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
		
		if ( gsmFeatures == true && (fllags & 1) != 0 ) {
			
			((Button)view.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(
			    	new OnClickListener() {
						public void onClick(View v) {
			        			MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 2, 4, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
			        			popup.dismiss();
						}
					}
			    );			

			((Button)view.findViewById(R.id.hour_item_menu_call)).setOnClickListener(
			    	new OnClickListener() {
						public void onClick(View v) {
			        			MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 1, 4, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
			        			popup.dismiss();
						}
					}
			    );
		}
		else {
			view.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
			view.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}

		if ( true == ContactActions.isWhatsAppInstalled(host) && (fllags & 1) != 0 ) {
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			view.findViewById(R.id.whatsapp_btn).setOnClickListener(
		    	new OnClickListener() {
					public void onClick(View v) {
			        			MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 1, 4, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
			        			popup.dismiss();
					}
				}
			);			
		}
		else {
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}
		
		// The timeline row appears only when the persons list is non-null and non-empty.
		if ( values.getAsString(getString(R.string.tc_rsv_persons_list)) == null ||
		   values.getAsString(getString(R.string.tc_rsv_persons_list)).isEmpty() ) {
			view.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
		}
		else {
			view.findViewById(R.id.timeline_btn_ll).setVisibility(View.VISIBLE);

			view.findViewById(R.id.timeline_btn).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
						    MsgDialogs.showMessageDialog(ownerActivity, dbHelper, settingsHelper, 1, 5, ((AppointmentButton)selectedView).getAppointmentId(), null, v.getId(), selectedView);
							popup.dismiss();
						}
					}
			);			
		}
		
		Button mapbtn = (Button)view.findViewById(R.id.hour_item_menu_gps);
		ContentValues locvaluesMap = AppointmentDb.getAppointmentLocation(((AppointmentButton)selectedView).getAppointmentId(), ownerActivity, dbHelper);
		if ( locvaluesMap.getAsDouble("lat") == -1 && locvaluesMap.getAsDouble("lng") == -1 ) {
			view.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.GONE);
		}
		else {
			mapbtn.setTextColor(ThemeUtils.resolveThemeColor(host, R.attr.textWhiteColor));
			mapbtn.setEnabled(true);
			
			mapbtn.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemMenuClick(v);
							popup.dismiss();
						}
					}
			);
			
			view.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.VISIBLE);
		}
		
		((Button)view.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(
		    	new OnClickListener() {
		    		public void onClick(View v) {
		    			onItemMenuClick(v);
		    			popup.dismiss();
		    		}
		    	}
		    );											    			

	    dlg.show(host, v, ThemeUtils.getUiTheme(host));													
	}
    

    public boolean onHourMenuClick(View v) {
        // Handles the hour and free-slot popups. selectedView must hold the HourButton that
        // showHourPopup or showFreePlacePopup stored, and it supplies the hour and minute. It
        // always returns true.
        Calendar cal = DayViewBuilder.getSelectedDate(ownerActivity);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        HourButton hourButton = (HourButton)selectedView;
    	
    	switch (v.getId()) {

			case R.id.hour_menu_copyFromCache:
			case R.id.hour_menu_put_from_cache:
			case R.id.hour_item_menu_copy_from_cache: {
    			int indx = 0;
    			LinearLayout cacheLayout = (LinearLayout)findViewById(R.id.cache_layout);
    			// With an empty strip nothing happens.
    			if ( cacheLayout.getChildCount() == 0) break;
    			// the cache item marked yellow is the selected one, otherwise the first one is used
    			for(indx = 0; indx < cacheLayout.getChildCount(); indx++) {
    				if ( ((AppointmentButton)cacheLayout.getChildAt(indx)).getTextColors().getDefaultColor() == Color.YELLOW ) break;
    			}
    			// If no cache item is yellow, the first one is used.
    			if ( indx >= cacheLayout.getChildCount() ) indx = 0;
    			AppointmentButton cachedAppointment = (AppointmentButton)cacheLayout.getChildAt(indx);
				
				int day2put = day + 0;
				// When AppointmentCache.insertAppointment returns true, the switch ends without
				// moving or copying anything.
				if ( AppointmentCache.insertAppointment(ownerActivity, dbHelper,
						year, month, day2put,
						hourButton.hour, hourButton.minute,
						cachedAppointment.getDuration(), cachedAppointment.getGroupId(),
						cachedAppointment.getAppointmentId(), settingsValues) ) break;

				// A put moves the cached row itself into the slot with state OK and removes its
				// button at the same index.
				if ( v.getId() == R.id.hour_menu_put_from_cache ) {
					AppointmentCache.updateAppointmentState(ownerActivity, dbHelper,
							cachedAppointment.getAppointmentId(),
							getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), 
							year, month, day2put,
							hourButton.hour, hourButton.minute);
					cacheLayout.removeViewAt(indx);
					DayCacheUpdater.update(cachedAppointment.getAppointmentId(), 1, ownerActivity, dbHelper);
				}
				else {
					ContentValues values = AppointmentDb.getAppointmentValues(cachedAppointment.getAppointmentId(), ownerActivity, dbHelper);
					// A copy keeps the cached item's duration and recomputes the end from the new
					// start. With a duration of 90 minutes and a start of 14:00, the end is stored
					// as 15:30.
					int duration = DateTimeFormats.minutesBetween(
							values.getAsInteger(getString(R.string.tc_rsv_hour)),
							values.getAsInteger(getString(R.string.tc_rsv_minute)),
		    		        values.getAsInteger(getString(R.string.tc_rsv_end_hour)),
		    		        values.getAsInteger(getString(R.string.tc_rsv_end_minute)) );
					Calendar c = Calendar.getInstance();
		    		c.set(Calendar.SECOND, 0);
			    	c.set(values.getAsInteger(getString(R.string.tc_rsv_year)),
			    		        	values.getAsInteger(getString(R.string.tc_rsv_month)),
			    		        	values.getAsInteger(getString(R.string.tc_rsv_day)),
			    		        	hourButton.hour, 
			    		        	hourButton.minute);
			    		      c.add(Calendar.MINUTE, duration);

		    		      values.put(getString(R.string.tc_rsv_year), year);
			    		  values.put(getString(R.string.tc_rsv_month), month);
			    		  values.put(getString(R.string.tc_rsv_day), day2put);
			    		  values.put(getString(R.string.tc_rsv_hour), hourButton.hour);
			    		  values.put(getString(R.string.tc_rsv_minute), hourButton.minute);
		    		      values.put(getString(R.string.tc_rsv_end_hour), c.get(Calendar.HOUR_OF_DAY));
		    		      values.put(getString(R.string.tc_rsv_end_minute), c.get(Calendar.MINUTE));
		    		      values.put(getString(R.string.tc_rsv_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
						// The copy becomes a new row in state OK, and DayCacheUpdater receives its
						// new id.
						long newId = AppointmentDb.insertAppointment(values, ownerActivity, dbHelper);
				        new ReminderScheduler().logChange(ownerActivity, System.currentTimeMillis(), 2);
						DayCacheUpdater.update(newId, 1, ownerActivity, dbHelper);
				}
				CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
										 
				break;
			}
    
			case R.id.hour_menu_add: {
				Intent intent = new Intent(this, AddAppointmentActivity.class);		
				// AddAppointmentActivity receives the slot as year/month/day/hour/minute extras.
				intent.putExtra("year", year);
				intent.putExtra("month", month);
				intent.putExtra("day", day);
				intent.putExtra("hour", hourButton.hour);
				intent.putExtra("minute", hourButton.minute);						
				
				startActivityForResult(intent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
				break;
			}
				
			case R.id.hour_menu_delete: {
				// Deletes every appointment starting at this hour button's time on the selected
				// day.
				deleteAppointmentsAt(year, month, day, hourButton.hour, hourButton.minute);
				CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
	
				break;
			}						
		}
      
		return true;
    }

    
    /**
     * Returns every hour button to the normal style with selected false, then marks v selected,
     * bold and slightly narrowed (scale 0.942). onItemMenuClick and showFreePlacePopup find the
     * target slot through this flag. It always returns true.
     */
    public boolean onHourSelected(View v)     {
        
    	LinearLayout layoutHours = (LinearLayout)findViewById(R.id.hours);
    	HourButton foundButton = null;
    	
    	for(int i=0; i < layoutHours.getChildCount(); i++) {
    		if ( layoutHours.getChildAt(0) instanceof Button ) {
    			foundButton = (HourButton)layoutHours.getChildAt(i);
    			foundButton.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
    			foundButton.setBackgroundResource(R.drawable.day_hour_selector);
        		foundButton.setTextColor(ThemeUtils.resolveThemeColor(host, R.attr.mainCalHourBtnTextColor));  
    			foundButton.selected = false;
    			
    			foundButton.setTypeface(null, Typeface.NORMAL);
    			foundButton.setTextScaleX(1.0f);
    			foundButton.invalidate();
    		}
    	}

    	foundButton = (HourButton)v;
    	
    	foundButton.setBackgroundResource(R.drawable.day_selected_hour_selector);
			foundButton.setTextColor(ThemeUtils.resolveThemeColor(host, R.attr.mainCalHourBtnPressedTextColor));
    	foundButton.selected = true;
    	
 	    foundButton.setTypeface(null, Typeface.BOLD);               			
 	    foundButton.setTextScaleX(0.942f);
    	foundButton.invalidate();	
    	
    	hideFooter();

    	return true;
    }

	public void showAppointmentAdvancedMenuPopup(View v) {
    }


    /**
     * Shows the slot menu only for a free HourButton. selectedView is set before the checks, so it
     * changes even when no popup opens.
     */
    public void showHourPopup(View v)     {

    	Button btn = (Button)v;
    	selectedView = btn;
    	if ( !(btn instanceof HourButton) ) return;

    	if ( ((HourButton)selectedView).occupied ) return;
        	
    	boolean cache_is_empty = true;
    	LinearLayout cacheLayout = (LinearLayout)findViewById(R.id.cache_layout);		
		// The cache counts as non-empty only if it holds at least one AppointmentButton.
		if ( cacheLayout.getChildCount() != 0 ) {
			for ( int i = 0; i < cacheLayout.getChildCount(); i++)
				if ( cacheLayout.getChildAt(i) instanceof AppointmentButton ) {
					cache_is_empty = false;
					break;
				}
		}

        selectedView = btn;         
        Calendar cal = DayViewBuilder.getSelectedDate(ownerActivity);
        
		DialogBuilder dlg = new DialogBuilder();
		dlg.inflate(host, R.layout.hour_click_dialog); 
		
		 final View view = dlg.getView();
		 final PopupWindow popup = dlg.getPopupWindow();

		dlg.setTitle(DateTimeFormats.formatWeekday(this.getApplicationContext(), cal) + " - " +
				 DateTimeFormats.formatDayMonthYear(this.getApplicationContext(), cal) + " - " + btn.getText().toString());
     
    	view.findViewById(R.id.hour_menu_add).setOnClickListener(
	    	new OnClickListener() {
				public void onClick(View v) {
					onHourMenuClick(v);											    					
					popup.dismiss();
				}
			}
	    );
	    
	    if ( cache_is_empty ) {
	    	view.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
	    	view.findViewById(R.id.hour_menu_copyFromCache).setVisibility(View.GONE);
	    	view.findViewById(R.id.hour_menu_delete).setVisibility(View.GONE);
		}
		else {		
 			view.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							onHourMenuClick(v);
							popup.dismiss();
						}
					}
			);

 			view.findViewById(R.id.hour_menu_copyFromCache).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							onHourMenuClick(v);
							popup.dismiss();
						}
					}
			);
	  	}

 		// The delete row is hidden in every case.
 		view.findViewById(R.id.hour_menu_delete_ll).setVisibility(View.GONE);
	    dlg.show(host, v, ThemeUtils.getUiTheme(host));
    }
    
    
    /**
     * Opens the slot menu for the selected hour button. When several are marked selected, the last
     * one in the layout wins.
     */
    public void showFreePlacePopup(View v) {
		final Calendar cal = DayViewBuilder.getSelectedDate(ownerActivity);

		LinearLayout layoutHours = (LinearLayout)findViewById(R.id.hours);
    	Button foundButton;
    	String selectedHour;

    	selectedHour = "";
		for(int i=0; i < layoutHours.getChildCount(); i++) {
    		if ( layoutHours.getChildAt(i) instanceof Button ) {
    			foundButton = (Button)layoutHours.getChildAt(i);   				
    			if ( ((HourButton)foundButton).selected == true ) {
    		    	selectedHour = foundButton.getText().toString(); 
    		    	selectedView = (Button)layoutHours.getChildAt(i);
    			}
    		}
    	}

		// A label shorter than four characters, such as the empty string left when nothing is
		// selected, ends the method with no popup. A label like "9:00" passes.
		if ( selectedHour.length() < 4 ) return;
		if ( !(selectedView instanceof HourButton) ) return;
        if ( ((HourButton)selectedView).occupied ) return;

    	boolean cache_is_empty = true;
    	LinearLayout cacheLayout = (LinearLayout)findViewById(R.id.cache_layout);		
		if ( cacheLayout.getChildCount() != 0 ) {
			for ( int i = 0; i < cacheLayout.getChildCount(); i++)
				if ( cacheLayout.getChildAt(i) instanceof AppointmentButton ) {
					cache_is_empty = false;
					break;
				}
		}
		
        DialogBuilder dlg = new DialogBuilder();
		dlg.inflate(host, R.layout.free_place_click_dialog);
		 
		 final View view = dlg.getView();
		 final PopupWindow popup = dlg.getPopupWindow();

		dlg.setTitle(DateTimeFormats.formatWeekday(this.getApplicationContext(), cal) + " - " +
				 DateTimeFormats.formatDayMonthYear(this.getApplicationContext(), cal) + " - " + selectedHour);
	    
	    view.findViewById(R.id.hour_menu_add).setOnClickListener(
		    	new OnClickListener() {
					public void onClick(View v) {
						onHourMenuClick(v);	
						popup.dismiss();
					}
				}
		    );
	    
	    if ( cache_is_empty == true ) {
	    	view.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
	    	view.findViewById(R.id.hour_item_menu_copy_from_cache_ll).setVisibility(View.GONE);
	    }
	    else {
			view.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							onHourMenuClick(v);																
							popup.dismiss();
						}
					}
				);
			
			view.findViewById(R.id.hour_item_menu_copy_from_cache).setOnClickListener(
			    	new OnClickListener() {
						public void onClick(View v) {
							onHourMenuClick(v);											    					
							popup.dismiss();
						}
					}
			    );
	    }
	    
	    dlg.show(host, v, ThemeUtils.getUiTheme(host));
    }


    /**
     * Only sets the three fields. The caller must redraw the grid and date button.
     */
    void setSelectedDate(int year, int month, int day) {
    	selYear = year;
    	selMonth = month;
    	selDay = day;
    }


    void updateDateButton() {
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.YEAR, selYear);
    	cal.set(Calendar.MONTH, selMonth);
    	cal.set(Calendar.DAY_OF_MONTH, selDay);
    	// Only the weekday and date are formatted, so the hour set here does not appear on the
    	// button.
    	cal.set(Calendar.HOUR_OF_DAY, 1);
    	((Button)findViewById(R.id.date_buttonH)).setText(DateTimeFormats.formatWeekday(getApplicationContext(), cal) + " - " +
    			DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal));
    }


    /**
     * Builds the day-label menu for one day. All five buttons share one listener that passes the
     * button id to handleDayAction and then closes the popup.
     */
    public void showDayLabelMenu(final int year, final int month, final int day, View v, Activity a) {

		DialogBuilder dlg = new DialogBuilder();
		dlg.inflate(this.host, R.layout.date_label_lclick_menu);
		 
		 final View view = dlg.getView();
		 final PopupWindow popup = dlg.getPopupWindow();

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, 0, 0, 1);
		
		// The title is the weekday abbreviation cut to two characters with the first upper-cased,
		// then three spaces, then the day, abbreviated month and four-digit year in the default
		// locale.
		String s = "";
		
		// two-letter weekday abbreviation, first letter upper case
		s = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0, 1).toUpperCase();
		if ( String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1 ) 
			s += String.format(Locale.getDefault(), "%ta", cal, cal).substring(1, 2).toLowerCase();
		
		s += "   ";
		s += String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
		
		dlg.setTitle(s);
		
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				handleDayAction(v.getId(), year, month, day);																
				popup.dismiss();
			}
		};
		
		view.findViewById(R.id.move_all_btn).setOnClickListener(listener);
		view.findViewById(R.id.copy_all_btn).setOnClickListener(listener);
		view.findViewById(R.id.email_all_btn).setOnClickListener(listener);
		view.findViewById(R.id.sms_all_btn).setOnClickListener(listener);
		view.findViewById(R.id.delete_all_btn).setOnClickListener(listener);
		
		// Without a database helper the popup is not shown at all.
		if ( dbHelper == null ) return;
		
		// On a day with no appointments, all five actions are disabled and dimmed to alpha 0.4.
		// Otherwise only SMS is disabled, and only when no phone numbers were found.
		if ( true == AppointmentDb.isDayEmpty(host, dbHelper, year, month, day) ) {
			view.findViewById(R.id.move_all_btn).setEnabled(false);
			view.findViewById(R.id.move_all_btn).setAlpha(0.4f);
			view.findViewById(R.id.copy_all_btn).setEnabled(false);
			view.findViewById(R.id.copy_all_btn).setAlpha(0.4f);
			view.findViewById(R.id.delete_all_btn).setEnabled(false);
			view.findViewById(R.id.delete_all_btn).setAlpha(0.4f);
			view.findViewById(R.id.sms_all_btn).setEnabled(false);
			view.findViewById(R.id.sms_all_btn).setAlpha(0.4f);
			view.findViewById(R.id.email_all_btn).setEnabled(false);
			view.findViewById(R.id.email_all_btn).setAlpha(0.4f);
		}
		else {
			PhoneList phones = AppointmentDb.getPhoneNumbersForDay(host, dbHelper, year, month, day);
			if ( 0 == phones.getNumbers().size() ) {
				view.findViewById(R.id.sms_all_btn).setEnabled(false);
				view.findViewById(R.id.sms_all_btn).setAlpha(0.4f);
			}			
		}
		
		dlg.show(host, v, ThemeUtils.getUiTheme(host));
    }

	

	/**
	 * Gives access to the timer that hideFooter, onPause and onDestroy cancel.
	 */
	protected TimerWidget getRefreshCallback() {
		return refreshCallback;
	}


	protected void setRefreshCallback(TimerWidget refreshCallback) {
		this.refreshCallback = refreshCallback;
	}


	/**
	 * On OK, deletes the appointment in selectedView and redraws the grid. It returns false on
	 * every path.
	 */
	Handler.Callback deleteHourCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.arg1) {
				case R.id.ok_btn: {
					deleteAppointment(((AppointmentButton)selectedView).getAppointmentId());									
					CalendarState.refresh(ownerActivity, dbHelper, settingsHelper, uiHandler, selYear, selMonth, selDay, viewDays);
					break;
				}
				default: {	return false; }
			}
			return false;
		}
	};
	
	
    /**
     * On OK, deletes the cached appointment and removes its button from the strip. The grid is not
     * redrawn, since cache items do not appear there.
     */
    Handler.Callback deleteCacheCallback = new Handler.Callback() {
    	@Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.ok_btn: {
                	deleteAppointment(((AppointmentButton)selectedView).getAppointmentId());									
					((LinearLayout)findViewById(R.id.cache_layout)).removeView((AppointmentButton)selectedView);
            		break;
                }
                default: {	return false; }
			}
			return false;
        }
    };
	
	
}

/*
 * A form activity for creating a new appointment record or editing a stored one; an intent extra
 * "appointment_db_id" of -1 means a new record. onCreate reads the slot from the intent and wires
 * the controls. onStart reloads config and customers, then fills every field still at its "unset"
 * value from the database or from defaults. Pickers and dialogs report back through
 * onActivityResult request codes or Handler callbacks, and these write into shared fields: the
 * date and time parts, duration, groupId, personIds, serviceIds and the coordinates.
 * saveAppointment checks those fields, asks for any missing reminder permissions, then inserts or
 * updates the record, refreshes the day cache and reschedules reminders. For a new appointment,
 * timer data lives on a temporary record until the save copies it over.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import app.backup.AdBanner;
import app.backup.AppointmentCache;
import app.backup.ContactActions;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DatabaseSetup;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.DurationDialog;
import app.backup.FooterAnimator;
import app.backup.GroupSelectDialog;
import app.backup.ListDialogs;
import app.backup.NameSuggestionAdapter;
import app.backup.PermissionHelper;
import app.backup.PersonRecord;
import app.backup.PhoneActions;
import app.backup.ProductExpiry;
import app.backup.ReminderScheduler;
import app.backup.ReminderUtils;
import app.backup.ServantDao;
import app.backup.ServiceActionDialog;
import app.backup.ServiceItem;
import app.backup.ServiceSummary;
import app.backup.ThemeUtils;
import app.backup.TimerWidget;
import app.backup.TimestampedMap;
import battery.BatteryOptimiser;
import app.prefs.DayCacheUpdater;
import app.prefs.SmsReminderSender;
import widgets.CustomerRowView;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.map.ReservationMapHelper;
import gmin.app.reservations.hr2g.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Unset state is marked by sentinels rather than nulls. Ints use -1, the two reminder fields start
 * at -2, serviceIds starts at "?" and personIds at "-1". loadAppointment and onStart only
 * overwrite a field that still holds its sentinel, so choices made in this form survive each later
 * onStart.
 */
public class AddAppointmentActivity  extends Activity {
    /**
     * Anonymous listeners and callbacks below use this reference, because inside them "this" would
     * mean the inner object, not the activity.
     */
    private final Activity activity = this;
    /**
     * Request code matched in onActivityResult to take the "svi" service-id string returned by
     * ServiceSelectAct.
     */
    private final int serviceRequestCode = 43612;
    /**
     * Used by both the location button and the contact "show location" action, so both map results
     * arrive in the same onActivityResult branch.
     */
    private final int mapRequestCode = 43615;
    private final int modeAdd = 1;
    private final int modeDelete = 2;

    /**
     * Created in onCreate once rtcId is settled, refreshed after the timer-duration dialog, and
     * cancelled in onDestroy.
     */
    private TimerWidget rtcHelper;
    /**
     * Id of the record whose timer data the TimerWidget shows: the appointment itself when
     * editing, or the temporary record made by createTempAppointment for a new appointment.
     */
    long rtcId;

    /**
     * Snapshot of the stored timing, group and cache state. loadAppointment fills each value only
     * while it is still null, so later onStart calls keep the first values. saveAppointment
     * compares them with the current fields to decide whether reminders must be rescheduled.
     */
    private Integer originalYear = null;
    private Integer originalMonth = null;
    private Integer originalDay = null;
    private Integer originalHour = null;
    private Integer originalMinute = null;
    private Integer originalEndHour = null;
    private Integer originalEndMinute = null;
    private Integer originalDuration = null;
    private Boolean originalInCache = null;
    private Long originalGroupId = null;

    private Long placeholderId = null;
     /**
      * Opened in onCreate and closed in onDestroy, after resetTempAppointment, which still needs
      * it.
      */
     DatabaseHelper dbHelper;
     /**
      * Table name read from resources in onCreate and used by the query in loadAppointment.
      */
     static String appointmentTable;
    private DatabaseInitializer configHelper;
    /**
     * Static config map, read again on every onStart. Among the keys read from it are the default
     * duration, the time-slot size and the useGsm flag that hides SMS features when it is "N".
     */
    static ContentValues settings;

    private AdView adView;// banner

    private FooterAnimator helper;
    private int flag = 1;
    /**
     * -1 until onStart takes the configured default or loadAppointment takes the stored value.
     * durationCallback overwrites it with the minutes the user picks.
     */
    private int duration = -1; // reservation duration in minutes
    /**
     * -2 means "not decided yet" and gets replaced by a stored value or a default. The save checks
     * treat -1 as no reminder.
     */
    int reminderMinutes = -2; // UI variable
    int smsReminderMinutes = -2; // SMS reminder UI variable

    /**
     * Start date and time of the slot. month is zero-based, because it is passed straight to
     * Calendar.MONTH.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    /**
     * End of the slot on the same day. durationCallback can set 24:00 when the duration runs past
     * midnight.
     */
    private int endHour;
    private int endMinute;

    /**
     * Group (servant) id; -1 means none. saveAppointment refuses to store an appointment without a
     * group.
     */
    long groupId = -1;

    // UI components
    EditText titleEdit;
    EditText noteEdit;
    AutoCompleteTextView customerFilterEdit;
    /**
     * Static, so it is reset to -1 in onCreate and after each participant is added. While filter
     * text exactly matches a customer, it holds that customer's id, and the add button then opens
     * the editor for that id.
     */
    static long selectedUserId; // selected customer id
    /**
     * Static map from customer id to "surname name", refilled by loadCustomers. The filter adapter
     * and the text watcher both match typed text against its trimmed values.
     */
    private static TimestampedMap<Long, String> customerMap = new TimestampedMap<Long, String>(); // has the list of all participants (id,surname+&+name (represented string))
    private static ArrayAdapter<String> customerAdapter; // has the list of all customers (represented)
    private static String[] customerNames;  // has the list of all customers (represented, without ids)

    String dateText = "";
    /**
     * Comma-separated ids parsed by AppointmentDb.parsePersonIds. "-1" means not loaded yet and ""
     * means no participants. New ids are appended without a leading comma.
     */
    String personIds = "-1"; // multiple selected customers/participants id string (separated with comma)
    /**
     * "?" means not loaded. onStart turns it into "" for new appointments, and saveAppointment
     * writes the services column only once it is no longer "?".
     */
    String serviceIds = "?"; // multiple selected service ids string (separated with comma)

    /**
     * Created during activity construction on the main thread, so posted runnables update views on
     * the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Coordinates of the appointment; -1 for both means no location, which onResume shows with the
     * "off" map icon.
     */
    double latitude = -1; // UI Latitude
    double longitude = -1; // UI Longitude

    // handles the duration of the new appointment
    Handler.Callback durationCallback = new Handler.Callback() {

        // handles the change of the new duration value;
        @Override
        public boolean handleMessage(Message msg) {

            // arg1 carries the id of the button picked in the duration list dialog, and each case
            // maps it to minutes. For example btn_rsvDur_2h5 gives 2 * 60 + 30 = 150. An unknown
            // id returns at once, so the duration and the end time stay as they are.
            switch (msg.arg1) {
                case R.id.btn_rsvDur_5min: {
                    duration = 5;
                    break;
                }
                case R.id.btn_rsvDur_10min: {
                    duration = 10;
                    break;
                }
                case R.id.btn_rsvDur_15min: {
                    duration = 15;
                    break;
                }
                case R.id.btn_rsvDur_20min: {
                    duration = 20;
                    break;
                }
                case R.id.btn_rsvDur_30min: {
                    duration = 30;
                    break;
                }
                case R.id.btn_rsvDur_45min: {
                    duration = 45;
                    break;
                }

                case R.id.btn_rsvDur_1h: {
                    duration = 60;
                    break;
                }
                case R.id.btn_rsvDur_1h5: {
                    duration = 1 * 60 + 30;
                    break;
                }
                case R.id.btn_rsvDur_2h: {
                    duration = 2 * 60;
                    break;
                }
                case R.id.btn_rsvDur_2h5: {
                    duration = 2 * 60 + 30;
                    break;
                }
                case R.id.btn_rsvDur_3h: {
                    duration = 3 * 60;
                    break;
                }
                case R.id.btn_rsvDur_3h5: {
                    duration = 3 * 60 + 30;
                    break;
                }
                case R.id.btn_rsvDur_4h: {
                    duration = 4 * 60;
                    break;
                }

                case R.id.btn_rsvDur_4h5: {
                    duration = 4 * 60 + 30;
                    break;
                }

                case R.id.btn_rsvDur_5h: {
                    duration = 5 * 60;
                    break;
                }
                case R.id.btn_rsvDur_6h: {
                    duration = 6 * 60;
                    break;
                }
                case R.id.btn_rsvDur_7h: {
                    duration = 7 * 60;
                    break;
                }
                case R.id.btn_rsvDur_8h: {
                    duration = 8 * 60;
                    break;
                }
                case R.id.btn_rsvDur_10h: {
                    duration = 10 * 60;
                    break;
                }
                case R.id.btn_rsvDur_12h: {
                    duration = 12 * 60;
                    break;
                }
                default: {
                    return true;
                }
            }

            // Rebuilds the start as a Calendar and adds the duration to get the end. For example
            // 10:15 plus 45 gives 11:00. Seconds are zeroed so the result holds whole minutes.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            // The day of month is compared before and after adding, to catch a slot that runs past
            // midnight.
            int dayOfMonth1 = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.add(Calendar.MINUTE, duration);

            int dayOfMonth2 = calendar.get(Calendar.DAY_OF_MONTH);

            if (dayOfMonth1 == dayOfMonth2) { // the appointment is under same day
                endHour = calendar.get(Calendar.HOUR_OF_DAY);
                endMinute = calendar.get(Calendar.MINUTE);
            } else {
                // The end is clamped to 24:00 so it stays on the start day. For example 23:30 plus
                // 60 minutes moves to the next day, so the end becomes 24:00 instead of 00:30.
                endHour = 24;
                endMinute = 0;
            }

            // Labels are refreshed before the cache call so the new end time is visible whatever
            // that call returns.
            updateDateTimeViews();
            updateDurationLabel();

            // The new slot goes to AppointmentCache together with the group and the current
            // appointment id. If the call returns true the OK button is made unclickable, and if
            // it returns false the button is made clickable again.
            boolean insertionMessage = AppointmentCache.insertAppointment(activity, dbHelper, year, month, day, hour,
                    minute, duration, groupId, appointmentId, settings);
            if (insertionMessage) {
                ((ImageButton) findViewById(R.id.ok_btn)).setClickable(false);
            } else {
                ((ImageButton) findViewById(R.id.ok_btn)).setClickable(true);
            }

            return true;
        }
    };
    /**
     * msg.obj must hold a Long group id from GroupSelectDialog. showGroup both redraws the button
     * and stores the id in groupId.
     */
    Handler.Callback groupCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long servantId = (Long) msg.obj;

            showGroup(servantId);

            return true;
        }
    };

    // handles some of the actions on the contact
    Handler.Callback contactCallback = new Handler.Callback() {
        // Actions from the per-participant dialog: arg1 is the pressed button id and obj is the
        // person id as a Long. If no customer values load for that id, the message is reported as
        // unhandled and nothing happens.
        @Override
        public boolean handleMessage(Message msg) {
            long personId = (Long) msg.obj;

            ContentValues contactValues = CustomerDb.loadCustomerValues(personId, activity, dbHelper);

            if (contactValues == null) {
                return false;
            }

            // get the values of the tel. no.
            String telNumber = contactValues.getAsString(activity.getString(R.string.tc_user_tel_no));

            // Stays null for actions that return early; only the timeline and edit cases reach the
            // break with a started activity.
            Intent intent = null;
            // evaluate the action
            switch (msg.arg1) {
                // Opens the person's timeline, passing the id as a Long under "pi".
                case R.id.timeline_btn: {
                    intent = new Intent(activity, ActTimeLine.class);
                    intent.putExtra("pi", new Long(personId));
                    startActivityForResult(intent, 19492);
                    break;
                }
                case R.id.call_btn:
                case R.id.call_btn_ll: {
                    // A number shorter than four characters after trimming is not dialled.
                    if (telNumber.trim().length() < 4) {
                        return true; // invalid tel. to call
                    }
                    PhoneActions.dialNumber(activity, telNumber);
                    break;
                }
                case R.id.whatsapp_btn:
                case R.id.whatsapp_ll: {
                    // Builds "surname name" when the surname string is not empty, otherwise just
                    // the surname string, and passes it with the phone number to
                    // ContactActions.showContactDialog.
                    String fullName = "";
                    String fName = "" + contactValues.getAsString(getString(R.string.tc_user_surname));
                    String lName = contactValues.getAsString(getString(R.string.tc_user_name));
                    if (!fName.isEmpty()) {
                        fullName = fName + " " + lName;
                    } else {
                        fullName = fName;
                    }

                    String number = telNumber;
                    ContactActions.showContactDialog(activity, number, fullName);
                    return true;
                }
                case R.id.edit_btn:
                case R.id.edit_btn_ll: {
                    // prepare the user settings initiator ...
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", personId);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                    break;
                }
                case R.id.gpsloc_btn:
                case R.id.gpsloc_btn_ll: {
                    // The map is opened only when coordinates exist and at least one of them
                    // differs from -1. The progress overlay shown here is hidden again when
                    // onActivityResult runs.
                    ContentValues coords = CustomerDb.getCustomerCoordinates(personId, activity, dbHelper);
                    // do nothing if there is no location information
                    if (coords == null || coords.size() == 0) { // no records to show the location on ...
                    } else if (coords.getAsDouble("lat") != -1 || coords.getAsDouble("lng") != -1) {
                        RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
                        progress.setVisibility(View.VISIBLE);

                        // prepare the map initiator ...
                        intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                        intent.putExtra("lat", coords.getAsDouble("lat"));
                        intent.putExtra("lng", coords.getAsDouble("lng"));
                        startActivityForResult(intent, mapRequestCode);
                    }
                    return true;
                }
                case R.id.delete_btn:
                case R.id.delete_btn_ll: {
                    // Asks for confirmation before removing this person from the appointment. Only
                    // the OK button of the confirmation changes anything.
                    DeleteConfirmDialog.showDeleteDialog(findViewById(R.id.delete_btn), "?", "",
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.arg1 == R.id.ok_btn) {
                                        // remove the customer from the appointment,and refresh the UI ...
                                        ArrayList<Long> customerAssigned2Event = AppointmentDb.parsePersonIds(personIds);
                                        // remove gets a boxed Long here, so it removes the id by
                                        // value, not by index.
                                        customerAssigned2Event.remove(personId);

                                        // update the references list of the current appointment
                                        personIds = "";
                                        // Rebuilds the comma string without a leading comma. For
                                        // example removing 7 from "3,7,9" leaves [3, 9], which
                                        // becomes "3,9". The database is untouched until
                                        // saveAppointment.
                                        for (long cuId : customerAssigned2Event) {
                                            if (personIds.length() == 0) {
                                                personIds = personIds + cuId;
                                            } else {
                                                personIds += ("," + cuId);
                                            }
                                        }

                                        // redraw
                                        handler.post(new Runnable() {
                                            public void run() {
                                                selectedUserId = -1;
                                                customerFilterEdit.setText("");
                                                showPersons(personIds);
                                            }
                                        });
                                    }
                                    return false;
                                }
                            }, false);
                    return true;
                }
                // Email and SMS share the template building below; the message text is filled
                // before the branch picks how to send it.
                case R.id.email_btn:
                case R.id.email_btn_ll:
                // SMS does similar actions as email, so 'break' statement is intentionally omitted for SMS

                case R.id.sms_btn:
                case R.id.sms_btn_ll: {
                    // prepare the template message for the current (contact, appointment) information
                    String defTemplate = activity.getString(R.string.appCfg_msgExtTemplate);
                    String defSignature = activity.getString(R.string.app_cfg_param_sms_sign);

                    // The template and the signature are read from the config store under keys
                    // taken from string resources.
                    String smsMsg = DatabaseInitializer.readConfigValue(activity, defTemplate);

                    String smsSign = DatabaseInitializer.readConfigValue(activity, defSignature);

                    // analyze the message template and format the values of other reserved patterns
                    smsMsg = smsMsg.replace(getApplicationContext().getString(R.string.smsPattern_date), dateText);
                    smsMsg = smsMsg.replace(activity.getString(R.string.smsPattern_duration), DateTimeFormats.formatDuration(activity, duration));
                    smsMsg = smsMsg.replace(activity.getString(R.string.smsPattern_gpsLocation),
                            ReservationMapHelper.formatGpsCoordinates(latitude, longitude));
                    smsMsg = smsMsg.replace(activity.getString(R.string.smsPattern_fname), CustomerDb.getCustomerDisplayName(activity, dbHelper, personId,
                            0));
                    smsMsg = smsMsg.replace(activity.getString(R.string.smsPattern_name), CustomerDb.getCustomerDisplayName(activity, dbHelper, personId,
                            1));
                    smsMsg = smsMsg.replace(activity.getString(R.string.smsPattern_signature), smsSign);

                    // For SMS, a phone number shorter than four characters after trimming stops
                    // the send. Otherwise PhoneActions.sendSms gets the filled message.
                    if (msg.arg1 == R.id.sms_btn) {
                        if (telNumber.trim().length() < 4) {
                            return true; // no tel. number provided
                        }
                        PhoneActions.sendSms(activity, telNumber, smsMsg, false);
                    } else if (msg.arg1 == R.id.email_btn) {
                        // get the values of the email
                        String emailAddress = contactValues.getAsString(activity.getString(R.string.tc_user_email));

                        if (emailAddress.trim().length() < 4) {
                            return true; // no email address provided
                        }
                        // Sends the filled template as the body of an ACTION_SEND intent of type
                        // message/rfc822, through a chooser so the user picks the mail app. An
                        // address shorter than four characters is skipped above.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, smsMsg);
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
                    }
                    return true;
                }

                default: {
                    return true; // nothing to do ...
                }
            }

            return true;
        }
    };

    // handles the change of the reminder ...
    Handler.Callback reminderCallback = new Handler.Callback() {
        // obj carries the label text to show and arg1 the reminder minutes code from
        // ReminderUtils.showReminderPopup. A message with no text is ignored, so the current
        // choice stays.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) {
                return true;
            }

            reminderMinutes = msg.arg1;

            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText((String) msg.obj);
            updateReminderIcon();
            return true;
        }
    };

    /**
     * The icon is derived from reminderMinutes, so this must run after that field changes.
     */
    private void updateReminderIcon() {
        ((ImageView) findViewById(R.id.rsv_rmdmins_btn_ico))
                .setImageResource(ReminderUtils.getReminderIcon(activity, reminderMinutes));
    }

    // handles the change of the SMS reminder
    Handler.Callback smsReminderCallback = new Handler.Callback() {
        // Same contract as reminderCallback, but for smsReminderMinutes and the SMS reminder
        // button.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) {
                return true;
            }

            smsReminderMinutes = msg.arg1;

            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText((String) msg.obj);
            updateSmsReminderIcon();
            return true;
        }
    };

    /**
     * The icon is derived from smsReminderMinutes, so this must run after that field changes.
     */
    private void updateSmsReminderIcon() {
        ((ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico))
                .setImageResource(ReminderUtils.getReminderIcon(activity, smsReminderMinutes));
    }

    /**
     * Static id of the edited record, or -1 for a new one, set from the intent in onCreate. The
     * duration, delete and save paths all read it.
     */
    private static long appointmentId; // holds the selected appointment id

    /**
     * Only acts for a new appointment (negative id). It zeroes the timer start timestamp and the
     * timer duration on the rtcId record, running the update with database triggers switched off
     * and then on again.
     */
    private void resetTempAppointment() { // resets the RTC temp. appointment
        if (appointmentId >= 0) {
            return;
        }
        ContentValues tc = new ContentValues();
        tc.put(getString(R.string.tc_rsv_rtc_start_ts), 0);
        tc.put(getString(R.string.tc_rsv_rtc_duration_ms), 0);
        DatabaseSetup.setTriggersEnabled(activity, dbHelper, 0);
        AppointmentDb.updateAppointment(rtcId, tc, activity, dbHelper);
        DatabaseSetup.setTriggersEnabled(activity, dbHelper, 1);
    }

    /**
     * All new appointments share the record with id 0 for their timer data. If that record is
     * missing or empty, one is inserted with _id 0 while triggers are off, and rtcId takes the id
     * the insert returns.
     */
    private void createTempAppointment() { // creates temporary RTC appointment
        rtcId = 0;// temp.-dummy id for all NEW/inconsistent appointments
        ContentValues dummyAppointment = AppointmentDb.getAppointmentValues(rtcId, activity, dbHelper);
        if (dummyAppointment == null || dummyAppointment.size() == 0) { // dummy appointment has to be created with empty timestamp and empty RTC
            if (dummyAppointment == null) {
                dummyAppointment = new ContentValues();
            }
            dummyAppointment.clear();
            dummyAppointment.put("_id", 0);
            DatabaseSetup.setTriggersEnabled(activity, dbHelper, 0);
            rtcId = AppointmentDb.insertAppointment(dummyAppointment, activity, dbHelper);
            DatabaseSetup.setTriggersEnabled(activity, dbHelper, 1);
        }
    }

    /**
     * Order matters here: the timer is cancelled first, the temporary timer data of a new
     * appointment is cleared while dbHelper is still open, and the database is closed last.
     */
    @Override
    protected void onDestroy() {
        if (rtcHelper != null) {
            rtcHelper.cancel();
        }
        if (appointmentId == -1) {
            resetTempAppointment();
        }
        if (adView != null) {
            adView.destroy();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Only delegates to the framework.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the form once: theme, layout, intent values, default slot and all listeners. Field
     * values from the database are loaded later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before the layout is inflated.
        ThemeUtils.applyTheme(activity);

        // The Android window feature must be requested before setContentView, or the call throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_appointment_layout);

        // The ad banner is shown only when ProductExpiry.canStartTrial returns false; otherwise
        // its container is removed from the layout.
        if (!ProductExpiry.canStartTrial(activity)) {
            findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            new AdBanner().showTopBanner(activity, (LinearLayout) findViewById(R.id.adViewContainer));
        } else {
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }

        // The fields and the shared-preference return values are both reset to -1. onResume
        // reloads the coordinates from those preferences, so without this a location left from an
        // earlier form would appear.
        latitude = -1;
        longitude = -1;
        // reset the values
        SharedPreferences shPref = getApplicationContext().
                getSharedPreferences(getApplicationContext().getPackageName(),
                        MODE_PRIVATE);
        SharedPreferences.Editor editor = shPref.edit();
        editor.putFloat(getString(R.string.appShPref_retValGpsLat), (float) -1);
        editor.putFloat(getString(R.string.appShPref_retValGpsLng), (float) -1);
        // commit writes synchronously, so onResume, which follows onCreate and onStart, already
        // sees -1.
        editor.commit();

        dbHelper = new DatabaseHelper(getApplicationContext());
        appointmentTable = getApplicationContext().getResources().getString(
                R.string.db_tbl_appointment);

        // These are reset because selectedUserId is static and would otherwise carry over from an
        // earlier instance.
        selectedUserId = -1;
        groupId = -1;

        Intent rcvData = this.getIntent();

        // -1 marks a new appointment; any other value is the database _id to edit.
        appointmentId = rcvData.getLongExtra("appointment_db_id", -1);

        // retrieve the values of the current selected slot for the appointment ...
        rcvData = this.getIntent();
        year = rcvData.getIntExtra("year", -1);
        month = rcvData.getIntExtra("month", -1);
        day = rcvData.getIntExtra("day", -1);

        hour = rcvData.getIntExtra("hour", -1);
        minute = rcvData.getIntExtra("minute", -1);

        endHour = -1;
        endMinute = -1;
        dateChanged = false;
        inCache = false;

        // check the values if nothing selected -> current date
        if (appointmentId == -1 && (hour == -1 || minute == -1 || day == -1
                || month == -1 || year == -1)) {
            int slotSize = Integer.parseInt(DatabaseInitializer.readConfigValue(activity,
                    activity.getString(R.string.app_cfg_param_time_slot_size)));

            year = Calendar.getInstance().get(Calendar.YEAR);
            month = Calendar.getInstance().get(Calendar.MONTH);
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            minute = (Calendar.getInstance().get(Calendar.MINUTE) / slotSize) * slotSize;
        }

        configHelper = new DatabaseInitializer(getApplicationContext());
        settings = DatabaseInitializer.readConfigValues(
                getApplicationContext());

        // A new appointment has nothing to delete, so the button is hidden. An existing one asks
        // for confirmation and then runs deleteCallback.
        if (appointmentId == -1) { // hide the delete button
            ((ImageButton) findViewById(R.id.delete_btn)).setVisibility(View.GONE);
        } else { // handle the push action to delete this entry
            ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteConfirmDialog.showDeleteDialog(v, "",
                            getString(R.string.text_DeleteRsvQ), deleteCallback, false);
                }
            });
        }

        // The header shows the slot from the intent, or the defaulted slot, before any database
        // values load.
        Calendar cal = Calendar.getInstance();

        cal.set(this.year, this.month, this.day, this.hour, this.minute, 0);
        // update the header
        String headerText = DateTimeFormats.formatWeekday(getApplicationContext(), cal) + " - " +
                DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) + " - " +
                DateTimeFormats.formatTime(getApplicationContext(), cal);
        ((TextView) this.findViewById(R.id.hdr_label)).setText(headerText);

        // prepare the action to show the date selector dialog
        findViewById(R.id.date_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker gets the current date and returns under request 13926.
                // onActivityResult checks "svi" against date_btn and compares the returned date
                // with the "fy"/"fm"/"fd" extras to decide whether the date changed.
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.date_btn); // service id
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);

                startActivityForResult(intent, 13926);
            }
        });

        // prepare the action to show the time selector dialog for the begin date
        findViewById(R.id.begin_time_btn_rl).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The begin and end pickers share request code 12763 and tell their results apart
                // by the "svi" extra. Both ask for a 5-minute step through "mg".
                int slotSize = Integer.parseInt(DatabaseInitializer.readConfigValue(activity,
                        activity.getString(R.string.app_cfg_param_time_slot_size)));

                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", hour);
                intent.putExtra("m", minute);
                intent.putExtra("mg", 5); // update the rounding increment for time selection
                intent.putExtra("svi", R.id.begin_time_btn); // service id
                intent.putExtra("tt", "");

                startActivityForResult(intent, 12763);
            }
        });

        // prepare the action to show the time selector dialog for the end date
        findViewById(R.id.end_time_btn_rl).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                int slotSize = Integer.parseInt(DatabaseInitializer.readConfigValue(activity,
                        activity.getString(R.string.app_cfg_param_time_slot_size)));

                // The end picker starts from the current end time. Its result runs the end branch
                // of the 12763 handler, which also checks that the end is after the start.
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", endHour);
                intent.putExtra("m", endMinute);
                intent.putExtra("mg", 5); // update the rounding increment for time selection
                intent.putExtra("svi", R.id.end_time_btn); // service id
                intent.putExtra("tt", "");

                startActivityForResult(intent, 12763);
            }
        });

        // assign the view elements
        this.titleEdit = (EditText) this.findViewById(R.id.title_edit);
        this.noteEdit = (EditText) this.findViewById(R.id.appt_note);

        customerFilterEdit = (AutoCompleteTextView) this.findViewById(R.id.cu_filter_edit);
        customerFilterEdit.setHint(getString(R.string.text_entername_or_click_btn));

        // customer edit and add button...
        findViewById(R.id.add_cu_iv).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = null;

                // get the name of the selected customer/participant
                String customerName = customerFilterEdit.getText().toString().trim();

                if (selectedUserId == -1 && customerName.isEmpty()) { // pick from the customers list
                    intent = new Intent(getApplicationContext(), CustomersActivity.class);
                    intent.putExtra("ppm", true);
                    startActivityForResult(intent,
                            getApplicationContext().getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
                    return;
                } else {
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", selectedUserId);
                    intent.putExtra(activity.getString(R.string.tc_user_name), customerFilterEdit.getText().toString().trim());
                    startActivityForResult(intent,
                            getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                    return;
                }

            }
        });

        // group dialog with the filter
        Button groupBtn = findViewById(R.id.customer_group_sel_btn);
        groupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupSelectDialog.showGroupSelectDialog(activity, v, dbHelper, groupCallback);
            }
        });

        // Edits the currently selected group; the result arrives under EDIT_SERVANT_ACTIVITY_ID
        // and redraws the group button.
        ImageButton editGroupBtn = findViewById(R.id.edit_cu_group_btn);
        editGroupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                intent.putExtra("servant_id", groupId);
                startActivityForResult(intent,
                        getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
            }
        });

        // The duration list reports through durationCallback, which recomputes the end time.
        View durationBtn = findViewById(R.id.rsv_duration_btn_ll);
        durationBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ListDialogs.showListDialog(activity, v, activity.getString(R.string.text_reserv_duration),
                        ListDialogs.MODE_RSV_DURATION_AUTO, durationCallback);
            }
        });

        // create/initialize/use the rtc duration elem., and start timer, but controllably for dummy elements (when appointmentID<0)
        if (appointmentId >= 0) {
            rtcId = appointmentId; // not a new appointment
        } else { // prepare dummy entry id (Handle the NEW/inconsistent appointment records)
            createTempAppointment();
        }
        findViewById(R.id.rsv_rtc_duration_btn_ll).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // After the timer-duration dialog reports, the widget re-reads rtcId's timer data
                // so the label shows the new value.
                new DurationDialog().show(activity, v, dbHelper, handler, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (rtcHelper != null) {
                            rtcHelper.refresh(activity, dbHelper, handler, null,
                                    (TextView) findViewById(R.id.rsv_rtc_duration_btn), rtcId, true);
                        }
                        return false;
                    }
                }, rtcId);
            }
        });
        // The widget is bound to rtcId and the timer label.
        rtcHelper = new TimerWidget(activity, dbHelper, handler, null,
                (TextView) findViewById(R.id.rsv_rtc_duration_btn), rtcId, true);

        // initialize and process the clicks to send reminder in minutes before the appointment
        findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // arg1 of the callback message carries the minutes code of the chosen button; the
                // array lists the button ids offered in the popup layout.
                ReminderUtils.showReminderPopup(activity, v,
                        activity.getString(R.string.text_Remind),
                        R.layout.sel_rmd_dlg,
                        new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m,
                                R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h,
                                R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16,
                                R.id.rmd_1d19},
                        reminderCallback);
                return;
            }
        });

        findViewById(R.id.rsv_sms_rmdmins_btn_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Silently does nothing on a device without SMS. The separate SMS library must be
                // installed; if it is not, its install page is posted to the handler instead of
                // opening the popup.
                if (!PhoneActions.isSmsCapable(activity)) {
                    return;
                }
                SmsReminderSender smsSender = new SmsReminderSender();
                if (!SmsReminderSender.isSmsLibInstalled(activity)) {
                    // show LibSMS package installation page
                    handler.post(new Runnable() {
                        public void run() {
                            SmsReminderSender.showSmsLibRequired(activity);
                        }
                    });
                    return;
                }
                ReminderUtils.showReminderPopup(activity, v,
                        activity.getString(R.string.text_SmsRemind),
                        R.layout.sel_sms_rmd_dlg,
                        new int[]{R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h,
                                R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16,
                                R.id.rmd_1d19},
                        smsReminderCallback);
                return;
            }
        });

        // choose the reminder the former default for new appointments
        if (appointmentId == -1) {
            // Starts from -1 (no reminder) and takes the configured default only when it parses as
            // an int. Because the field is no longer -2 after this, onStart will not replace it.
            reminderMinutes = -1;
            try {
                reminderMinutes = Integer.parseInt(
                        DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd)));
            } catch (Exception e) {

            }

            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(
                    ReminderUtils.getReminderText(activity, reminderMinutes));
            updateReminderIcon();

            // choose the SMS reminder the former default for new appointments
            smsReminderMinutes = -1;
            try {
                smsReminderMinutes = Integer.parseInt(
                        DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_defaultRsvSmsRmd)));
            } catch (Exception e) {

            }

            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(
                    ReminderUtils.getReminderText(activity, smsReminderMinutes));
            updateSmsReminderIcon();
        }

        // The SMS reminder row is hidden when the device cannot send SMS or config useGsm is "N".
        if (!PhoneActions.isSmsCapable(activity)
                || settings.getAsString(activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("N")) {
            View smsReminderLabel = findViewById(R.id.rsv_sms_rmd_lbl);
            smsReminderLabel.setVisibility(View.GONE);
            findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
        }

        // handle the insertion of the separation line in the reservation note
        (findViewById(R.id.ico_hrsep)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // append the separation line to the text editor
                ((EditText) findViewById(R.id.appt_note)).append("\n------\n");
            }
        });

        // handle the insertion of the current date/time stamp in the reservation note
        (findViewById(R.id.ico_dt)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // visualize the date and time to append as new content;
                java.text.DateFormat df = android.text.format.DateFormat.
                        getDateFormat(activity.getApplicationContext());
                java.text.DateFormat tf = android.text.format.DateFormat.
                        getTimeFormat(activity.getApplicationContext());

                // append the date/time stamp to the text editor
                ((EditText) findViewById(R.id.appt_note)).append(
                        " * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
            }
        });

        // handle the insertion of the separation line in the appoint progress note
        (findViewById(R.id.ico_hrsep2)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // append the separation line to the text editor
                ((EditText) findViewById(R.id.progress_edit)).append(
                        "\n------\n");
            }
        });

        // handle the insertion of the current date/time stamp in the progress note
        (findViewById(R.id.ico_dt2)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // show the date and time to append in the note;
                java.text.DateFormat df = android.text.format.DateFormat.
                        getDateFormat(activity.getApplicationContext());
                java.text.DateFormat tf = android.text.format.DateFormat.
                        getTimeFormat(activity.getApplicationContext());

                // append the date/time stamp to the text editor
                ((EditText) findViewById(R.id.progress_edit)).append(
                        " * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
            }
        });

        // handle add serv. action
        (findViewById(R.id.add_srvc_iv)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // create intent initiator
                Intent intent = new Intent(getApplicationContext(), ServiceSelectAct.class);
                // The current comma-separated service ids are passed under "svi" so the selector
                // can pre-select them. The same key carries the new list back.
                intent.putExtra("svi", serviceIds); // current selected service ids
                startActivityForResult(intent, serviceRequestCode);
            }
        });

        // handle map initiator action
        (findViewById(R.id.location_iv)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay stays visible until onActivityResult hides it after the map returns.
                RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
                progress.setVisibility(View.VISIBLE);

                // create intent initiator
                Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                // The current coordinates are passed so the map can open on them; -1 values mean
                // no location yet.
                intent.putExtra("l4", 0); // labels mode // no labels
                intent.putExtra("lat", latitude); // latitude
                intent.putExtra("lng", longitude); // longitude
                intent.putExtra("ee", 123);
                intent.putExtra("lt", dateText);
                startActivityForResult(intent, mapRequestCode);
            }
        });

        // handle save Appointment action
        RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
        progress.setVisibility(View.GONE);

        findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
                progress.setVisibility(View.VISIBLE);
                // The save is posted 20 ms later so the overlay can draw before the database work
                // blocks the UI thread. Any exception from the save is swallowed, so the overlay
                // may stay on screen.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            saveAppointment(v);
                        } catch (Exception e) {
                        }
                    }
                }, 20);
            }
        });

        // handle cancel Appointment action
        findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // saveAppointment checks the sender's id and takes its cancel branch for this
                // button.
                saveAppointment(v);
            }
        });

        helper = new FooterAnimator();
        helper.setupFooterMenu(activity);
    }

    /**
     * Runs only for the confirmation's OK button and only for a stored appointment that is not in
     * the cache. Day-cache entries are removed (mode 2) before the record is deleted, then all
     * reminders are rescheduled and the form closes with RESULT_OK. For a cached appointment
     * nothing happens and the form stays open.
     */
    private Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) {
                return false;
            }

            // only delete a stored appointment that is not in the cache
            if (appointmentId != -1 && inCache == false) {
                // delete the rsv. from the day cache
                DayCacheUpdater.update(appointmentId, 2, activity, dbHelper);

                // remove the appointment record
                AppointmentDb.deleteAppointment(appointmentId, activity, dbHelper);

                // reload alarm services
                new app.prefs.ReminderScheduler().rescheduleAll(activity, dbHelper);
                setResult(Activity.RESULT_OK);
                finish();
            }
            return false;
        }
    };

    /**
     * Set by each participant row click. onRequestPermissionsResult clicks it again once a
     * requested permission is granted, so the interrupted contact action carries on.
     */
    private LinearLayout selectedRow = null; // row view item selected by the user

    /**
     * Runs each time the activity becomes visible again, including after sub-activities. It always
     * reloads settings and customers, but only fills fields still at their sentinels, so edits
     * made in this form are kept.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // assign the current settings
        AddAppointmentActivity.settings = DatabaseInitializer.readConfigValues(
                getApplicationContext());

        loadCustomers();

        setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_appointment));

        if (appointmentId != -1) { // load the values of the current selected appointment ...
            loadAppointment(appointmentId);
        } else {
            if (duration == -1) {
                // A configured default of 0 falls back to the slot size. For example a default of
                // 0 with a slot of 30 gives 30 minutes, so a 10:00 start ends at 10:30. The end is
                // taken from DateTimeFormats.addMinutes as an [hour, minute] pair.
                duration = (settings.getAsInteger(
                        getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur))) == 0 ?
                        (settings.getAsInteger(
                                getApplicationContext().getResources().getString(R.string.app_cfg_param_time_slot_size))) :
                        (settings.getAsInteger(
                                getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur)));

                endHour = DateTimeFormats.addMinutes(hour, minute, duration)[0];
                endMinute = DateTimeFormats.addMinutes(hour, minute, duration)[1];
            }

            // show/update all persons assigned to again
            if (personIds.equals("-1")) { // no persons assigned so far
                // "-1" means nothing was ever loaded, so an empty list is drawn; personIds itself
                // keeps "-1".
                showPersons("");
            } else {
                showPersons(personIds);
            }

            // update the list of selected services
            if (serviceIds.equals("?")) {
                // Turning "?" into "" makes saveAppointment store an empty service list instead of
                // skipping the column.
                serviceIds = "";// * important step
            }

            if (groupId == -1) { // no selected default group ...
                // load the default one ...
                groupId = ServantDao.findDefaultServantId(getApplicationContext());
            }
        }

        // update the group settings
        showGroup(groupId);

        // update the list of the selected services
        showServices();

        // update the label for the period of the appointment
        updateDurationLabel();

        // Still -2 here only when no stored value or default was applied, as when the record was
        // not found. It then falls back to -1, no reminder.
        if (reminderMinutes == -2) {
            reminderMinutes = -1; // avoid the default one

            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(
                    ReminderUtils.getReminderText(activity, reminderMinutes));
            updateReminderIcon();
        }

        if (smsReminderMinutes == -2) {
            smsReminderMinutes = -1; // avoid the default one

            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(
                    ReminderUtils.getReminderText(activity, smsReminderMinutes));
            updateSmsReminderIcon();
        }

        // update the date/time of the head for the edits
        updateDateTimeViews();
    }

    // sets-up the filter for selection of customer (person expected/possible to participate into the event)
    private void setupCustomerFilter() {
        if (customerMap.isEmpty()) {
            return;
        }
        customerNames = new String[customerMap.size()];

        int i = 0;
        for (String customerName : customerMap.values()) {
            customerNames[i] = customerName.trim();
            i++;
        }

        customerFilterEdit = (AutoCompleteTextView) this.findViewById(R.id.cu_filter_edit);

        customerAdapter = new NameSuggestionAdapter(
                this,
                android.R.layout.simple_dropdown_item_1line, customerNames,
                customerMap);

        customerFilterEdit.setAdapter(customerAdapter);

        // handles the selection of the customer from the filter
        customerFilterEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Looks up the clicked suggestion by trimmed name. Every entry with that exact name is
            // added to personIds, so two customers with the same name are both added, and an id
            // already present is not added twice.
            @Override
            public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                for (Map.Entry<Long, String> customer : customerMap.entrySet()) {
                    if (customerAdapter.getItem(position).equals(customer.getValue().trim())) {
                        // update the id of the selected customer and hide keyboard
                        selectedUserId = customer.getKey();
                        if (!AppointmentDb.parsePersonIds(personIds).contains(selectedUserId)) {
                            if (personIds.length() == 0) {
                                personIds = "" + selectedUserId;
                            } else {
                                personIds = personIds + "," + selectedUserId;
                            }
                        }

                        // Clearing the filter, redrawing the rows and hiding the keyboard are
                        // posted so they run after the adapter's click handling finishes.
                        new Handler().post(new Runnable() {
                            public void run() {
                                selectedUserId = -1;
                                customerFilterEdit.setText("");
                                showPersons(personIds);

                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(
                                        customerFilterEdit.getWindowToken(), 0);
                                customerFilterEdit.clearFocus();
                            }
                        });
                    }
                }
            }
        });

        customerFilterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // onTextChanged has already reset selectedUserId to -1, so an id is only restored
                // here by an exact match of the trimmed text.
                String customerName = customerFilterEdit.getText().toString();

                if (customerName == null) {
                    return;
                }

                customerName = customerName.trim();

                long foundUserId = -1;
                for (Map.Entry<Long, String> customer : customerMap.entrySet()) {
                    if (customerName.equals(customer.getValue().trim())) {
                        foundUserId = customer.getKey();
                        break;
                    }
                }

                // The add button's icon follows the text. Empty text shows the customer-list icon
                // (pick mode), unmatched text shows the add-customer icon, and an exact match
                // shows the edit icon, stores the id and hides the keyboard.
                if (foundUserId == -1 && customerName.isEmpty()) { // set "customers list" to the button
                    ((ImageView) findViewById(R.id.add_cu_iv))
                            .setImageResource(ThemeUtils.resolveResId(activity, R.attr.ic_customers_form_btn));
                } else if (foundUserId == -1 && (!customerName.isEmpty())) { // set "customer add" to the button
                    ((ImageView) findViewById(R.id.add_cu_iv))
                            .setImageResource(ThemeUtils.resolveResId(activity, R.attr.ic_customer_add_form_btn));
                } else {// set "customer edit" to the button
                    ((ImageView) findViewById(R.id.add_cu_iv))
                            .setImageResource(ThemeUtils.resolveResId(activity, R.attr.formBtnEditIco));

                    selectedUserId = foundUserId;

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            customerFilterEdit.getWindowToken(), 0);
                    customerFilterEdit.clearFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops the previous match; afterTextChanged, which runs after this,
                // re-matches the new text.
                selectedUserId = -1;
            }
        });
    }

    /**
     * Reads one row by _id and fills each field only if it still holds its sentinel. Picks made in
     * this form therefore survive the repeated onStart calls that come back here. If no row is
     * found, only the person list is redrawn and the original-value snapshot is still taken.
     */
    @SuppressLint("Range")
    private void loadAppointment(long appointmentId) { // loads the appointment by id into the form
        String columns[] = {getResources().getString(R.string.tc_rsv_year),
                getResources().getString(R.string.tc_rsv_month),
                getResources().getString(R.string.tc_rsv_day),
                getResources().getString(R.string.tc_rsv_hour),
                getResources().getString(R.string.tc_rsv_minute),

                getResources().getString(R.string.tc_rsv_end_hour),
                getResources().getString(R.string.tc_rsv_end_minute),
                getResources().getString(R.string.tc_rsv_duration),

                getResources().getString(R.string.tc_rsv_title),
                getResources().getString(R.string.tc_rsv_note),
                getResources().getString(R.string.tc_rsv_grp_id),
                getResources().getString(R.string.tc_rsv_state),
                getResources().getString(R.string.tc_reminder_mode),
                getResources().getString(R.string.tc_sms_reminder_mode),
                getResources().getString(R.string.tc_rsv_progress_note),
                getResources().getString(R.string.tc_rsv_persons_list),
                getResources().getString(R.string.tc_rsv_srvcs),
                getResources().getString(R.string.tc_rsv_loc_lat), //gpsLocLat
                getResources().getString(R.string.tc_rsv_loc_lng) //gpsLocLng
        };
        String selection = "_id" + " = ?";
        String[] selectionArgs = {"" + appointmentId};

        Cursor cursor = dbHelper.getReadableDatabase().query(appointmentTable, columns, selection,
                selectionArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            if (year == -1) {
                year = cursor.getInt(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_year)));
            }
            if (month == -1) {
                month = cursor.getInt(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_month)));
            }
            if (day == -1) {
                day = cursor.getInt(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_day)));
            }
            if (hour == -1) {
                hour = cursor.getInt(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_hour)));
            }
            if (minute == -1) {
                minute = cursor.getInt(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_minute)));
            }

            if (endHour == -1) {
                endHour = cursor.getInt(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_end_hour)));
            }
            if (endMinute == -1) {
                endMinute = cursor.getInt(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_end_minute)));
            }
            if (duration == -1) {
                duration = cursor.getInt(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_duration)));
            }

            // update the checked state of the location button
            if (latitude == -1 && longitude == -1) {
                latitude = cursor.getDouble(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_loc_lat)));
                longitude = cursor.getDouble(cursor.getColumnIndex(
                        getString(R.string.tc_rsv_loc_lng)));

                // reset the values
                SharedPreferences shPref = getApplicationContext().
                        getSharedPreferences(getApplicationContext().getPackageName(),
                                MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putFloat(getString(R.string.appShPref_retValGpsLat), new Float(latitude));
                editor.putFloat(getString(R.string.appShPref_retValGpsLng), new Float(longitude));
                editor.commit();

                // update the bkgnd image of the btn
                ((ImageView) findViewById(R.id.location_iv))
                        .setImageResource(ThemeUtils.resolveResId(activity, R.attr.formBtnMapLocOFFico));
            } else {
                // update the bkgnd image of the btn
                ((ImageView) findViewById(R.id.location_iv))
                        .setImageResource(ThemeUtils.resolveResId(activity, R.attr.formBtnMapLocONico));
            }

            // update the list of selected services
            if (serviceIds.equals("?")) {
                // The stored service list replaces "?" only on the first load; a list chosen in
                // ServiceSelectAct is kept.
                serviceIds = cursor.getString(
                        cursor.getColumnIndex(
                                getResources().getString(R.string.tc_rsv_srvcs)));
            }

            // update the reminder value
            if (reminderMinutes == -2) {
                reminderMinutes = cursor.getInt(
                        cursor.getColumnIndex(
                                getResources().getString(R.string.tc_reminder_mode)));
            }

            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(
                    ReminderUtils.getReminderText(activity, reminderMinutes));
            updateReminderIcon();

            // update the SMS reminder value
            if (smsReminderMinutes == -2) {
                smsReminderMinutes = cursor.getInt(
                        cursor.getColumnIndex(
                                getResources().getString(R.string.tc_sms_reminder_mode)));
            }

            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(
                    ReminderUtils.getReminderText(activity, smsReminderMinutes));
            updateSmsReminderIcon();

            String apptNote = cursor.getString(cursor.getColumnIndex(
                    getResources().getString(R.string.tc_rsv_note)));

            // Title and note are filled only while their fields are empty, so text the user typed
            // is not replaced on a later onStart.
            if (titleEdit.getText().toString().trim().length() == 0) {
                titleEdit.setText(cursor.getString(cursor.getColumnIndex(
                        getResources().getString(R.string.tc_rsv_title))));
            }

            if (noteEdit.getText().toString().trim().length() == 0) {
                noteEdit.setText(apptNote);
            }

            Calendar cal = Calendar.getInstance();
            cal.set(this.year, this.month, this.day, this.hour, this.minute, 0);

            // check the state - change the color ...
            int apptState = cursor.getInt(cursor.getColumnIndex(
                    getApplicationContext().getResources().getString(R.string.tc_rsv_state)));
            // A record in the cache state shows greyed date and time controls and a yellow header
            // framed by "**", and sets inCache. updateDateTimeViews keeps that framing while
            // dateChanged is false, and the delete and save paths skip day-cache removal while
            // inCache is true.
            if (apptState == getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) { // set the gray color to the fields
                ((Button) findViewById(R.id.date_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textGrayColor));
                ((TextView) findViewById(R.id.begin_time_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textGrayColor));
                ((TextView) findViewById(R.id.end_time_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textGrayColor));

                ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textYellowColor));
                ((TextView) findViewById(R.id.hdr_label)).setText("** " + DateTimeFormats.formatWeekday
                        (getApplicationContext(), cal) + " - " +
                        DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) + " - " +
                        DateTimeFormats.formatTime
                                (getApplicationContext(), cal) + " **");
                inCache = true;

            } else {
                // bkgnd of the main image btn ...
                ((Button) findViewById(R.id.date_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                ((TextView) findViewById(R.id.begin_time_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                ((TextView) findViewById(R.id.end_time_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));

                ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatWeekday
                        (getApplicationContext(), cal) + " - "
                        + DateTimeFormats.formatDayMonthYear
                        (getApplicationContext(), cal) + " - " + DateTimeFormats.formatTime(getApplicationContext(), cal));
            }

            // update the persons list value
            if (personIds.equals("-1")) {
                // The stored person list replaces "-1" only; a list edited in this form is kept.
                personIds = cursor.getString(cursor.getColumnIndex(
                        activity.getString(R.string.tc_rsv_persons_list)));
            }
            showPersons(personIds);

            // update the user group value
            if (groupId == -1) {
                // This local variable shadows the field. showGroup stores the id in the field only
                // when that group can be loaded, so the field stays -1 otherwise.
                long groupId = cursor.getLong(cursor.getColumnIndex(
                        activity.getString(R.string.tc_rsv_grp_id)));

                // update the selected group id and refresh the UI
                showGroup(groupId);
            }

            // Like title and note, the progress note is filled only while its field is empty.
            if (((EditText) findViewById(R.id.progress_edit)).getText().toString().trim().length() == 0) {
                ((EditText) findViewById(R.id.progress_edit)).setText(cursor.getString(cursor.getColumnIndex(
                        getResources().getString(R.string.tc_rsv_progress_note))));
            }
        }

        // show the persons
        if (personIds.equals("-1") && cursor != null && cursor.moveToFirst()) {
            personIds = cursor.getString(cursor.getColumnIndex(
                    activity.getString(R.string.tc_rsv_persons_list)));
        }
        showPersons(personIds);

        if (cursor != null) {
            cursor.close();
        }

        // assign the original values for validation of this schedule item if it changes
        if (originalYear == null) {
            originalYear = new Integer(year);
        }
        if (originalMonth == null) {
            originalMonth = new Integer(month);
        }
        if (originalDay == null) {
            originalDay = new Integer(day);
        }
        if (originalHour == null) {
            originalHour = new Integer(hour);
        }
        if (originalMinute == null) {
            originalMinute = new Integer(minute);
        }
        if (originalEndHour == null) {
            originalEndHour = new Integer((endHour));
        }
        if (originalEndMinute == null) {
            originalEndMinute = new Integer(endMinute);
        }
        if (originalDuration == null) {
            originalDuration = new Integer(duration);
        }
        if (originalGroupId == null) {
            originalGroupId = new Long(groupId);
        }
        if (originalInCache == null) {
            originalInCache = new Boolean(inCache);
        }
    }

    /**
     * Clears the static map and fills it with every user as id to "surname name", then rebuilds
     * the filter adapter from it. It is called again after returns that may have added customers.
     */
    private boolean loadCustomers() { // loads the customers for the customer selection dialog
        TimestampedMap<Long, String> customerList = new TimestampedMap<Long, String>();

        // load the name of all customers ...
        String userTable = getApplicationContext().getResources().getString(
                R.string.db_tbl_user);

        String[] columns = {"_id", getApplicationContext().getResources().getString(R.string.tc_user_name),
                getApplicationContext().getResources().getString(R.string.tc_user_surname)};
        Cursor cursor = dbHelper.getReadableDatabase().query(userTable, columns, null, null, null, null, null, null);

        customerMap.clear();
        customerMap.setTimestamp(-1L);

        if (cursor != null && cursor.moveToFirst()) {
            Long key = new Long(0);
            do {
                customerMap.put(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(
                                cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname))) + " "
                                + cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name)))
                );
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        // enable names-suggestion adapter with the all customers from the appointments
        setupCustomerFilter();

        return true;
    }

    /**
     * The rows are rebuilt from serviceIds through ServiceSummary.buildServices. An item whose
     * name equals the marker string is drawn as one row with a label prefix and its note. Every
     * other item gets a name row plus a more deeply indented row with its note.
     */
    private void showServices() { // shows the name and the price of all services
        ServiceSummary ss = new ServiceSummary();

        // remove all existing buttons
        ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).removeAllViews();

        ArrayList<ServiceItem> serviceItems = ss.buildServices(activity, dbHelper, serviceIds);

        for (ServiceItem si : serviceItems) {
            if (si.getName().equals("S00R00U00N")) {// ruler
                TextView tv = new TextView(activity);

                ThemeUtils.applyTextStyle(activity, tv, R.style.dataForm_labelStyle);
                tv.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textColor_r2));
                tv.setSingleLine();
                tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                tv.setText(getString(R.string.text_SumC) + "  " + si.getNote());

                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(tv);
            } else { // normal
                si.getId();

                TextView tvValue = new TextView(activity);

                ThemeUtils.applyTextStyle(activity, tvValue, R.style.dataForm_labelStyle);
                tvValue.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                tvValue.setSingleLine();
                tvValue.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                tvValue.setText(si.getName());

                TextView tvPrice = new TextView(activity);

                ThemeUtils.applyTextStyle(activity, tvPrice, R.style.dataForm_labelStyle);
                tvPrice.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                tvPrice.setPadding(
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 4,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                tvPrice.setText(si.getNote());

                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(tvValue);
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(tvPrice);
            }
        }
    }

    /**
     * Static flag set by the date and time pickers when a value really changes. When true,
     * saveAppointment returns the new date to the caller, sets the record state to OK and
     * refreshes the day cache.
     */
    static boolean dateChanged = false; // notifies if the client updated the date manually or only selected from the reservation cache

    /**
     * Redraws the date button, the start and end labels and the header from the fields. The date
     * button shows day, short month name and four-digit year in the default locale.
     */
    private void updateDateTimeViews() { // refreshes the date, time and header labels
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.YEAR, this.year);
        cal.set(Calendar.MONTH, this.month);
        cal.set(Calendar.DAY_OF_MONTH, this.day);
        cal.set(Calendar.HOUR_OF_DAY, this.hour);
        cal.set(Calendar.MINUTE, this.minute);

        ((Button) findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(),
                "%te %tb %tY", cal, cal, cal));

        ((TextView) findViewById(R.id.begin_time_btn)).setText(
                DateTimeFormats.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

        // check if the users have modified something so far, and if true then change the color of the labels
        if (dateChanged == true) {
            ((Button) findViewById(R.id.date_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.begin_time_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.end_time_btn)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));

            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
        }

        // The "**" cache framing is kept only while the date is unchanged and the header already
        // has it. Once the user changes the date, the header is drawn plain.
        if (dateChanged == false &&
                (((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**") == true)) {
            ((TextView) findViewById(R.id.hdr_label)).setText("** " + DateTimeFormats.formatWeekday(getApplicationContext(), cal)
                    + " - " + DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) +
                    " - " + DateTimeFormats.formatTime(getApplicationContext(), cal) + " **");
        } else {
            ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatWeekday(getApplicationContext(), cal)
                    + " - " +
                    DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) +
                    " - " +
                    DateTimeFormats.formatTime(getApplicationContext(), cal));
        }

        // The same Calendar is reused with the end time. A 24:00 end is normalised by the lenient
        // Calendar to 00:00, so the label shows midnight.
        cal.set(Calendar.HOUR_OF_DAY, this.endHour);
        cal.set(Calendar.MINUTE, this.endMinute);

        ((TextView) findViewById(R.id.end_time_btn)).setText(
                DateTimeFormats.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
    }

    /**
     * The label is computed from the start and end fields through minutesBetween, not from the
     * duration field.
     */
    private void updateDurationLabel() { // update the period
        ((TextView) activity.findViewById(R.id.rsv_duration_btn)).
                setText(DateTimeFormats.formatDuration(activity, DateTimeFormats.minutesBetween(this.hour, this.minute, this.endHour, this.endMinute)));
    }

    /**
     * If the group cannot be loaded, nothing changes, including this.groupId. Otherwise the button
     * takes the group's color selector and shows surname and name joined without a space, and the
     * id is stored.
     */
    private void showGroup(long groupId) { // show the selected group from the view
        ContentValues groupValues = ServantDao.getServantValues(groupId, activity, dbHelper);
        if (groupValues == null) {
            return;
        }

        // assign the color
        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setBackgroundResource(
                ServantDao.getSelectorResId(activity, groupValues.getAsInteger(activity.getString(R.string.tc_servant_const_id))));

        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setTextColor(Color.WHITE);

        // assign the name of the selected group
        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setText(
                groupValues.getAsString(activity.getString(R.string.tc_servant_surname)) +
                        groupValues.getAsString(activity.getString(R.string.tc_servant_name)));

        // assign the selected group
        this.groupId = groupId;
    }

    /**
     * Rebuilds all participant rows. It walks the full customer list and keeps those whose id is
     * in personIds, so rows appear in customer-list order, not in personIds order.
     */
    private void showPersons(String personIds) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 0;
        lp.bottomMargin = 0;

        // remove all existing buttons
        ((LinearLayout) findViewById(R.id.rsv_persons_ll)).removeAllViews();

        final ArrayList<PersonRecord> customers = CustomerDb.loadCustomerList(activity, dbHelper);
        ArrayList<Long> personIdList = AppointmentDb.parsePersonIds(personIds);

        if (customers == null) {
            return;
        }

        for (PersonRecord pr : customers) {
            if (!personIdList.contains(pr.getPersonId())) { // doesn't have this id in the personId list
                continue;
            }

            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            lpRow.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 4;
            lpRow.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 2;

            LinearLayout ll = new LinearLayout(activity);

            ll.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                   getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                   getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                   getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            ll.setLayoutParams(lpRow);
            ll.setOrientation(LinearLayout.HORIZONTAL);

            ll.setBackgroundResource(R.drawable.list_text_row_sel);
            ll.setClickable(true);

            // add customer color
            View rectV = new View(activity);

            // A customer whose group cannot be resolved to a const id is skipped and gets no row.
            ContentValues customerValues = ServantDao.getServantValues(
                    pr.getValues().getAsLong(activity.getString(R.string.tc_user_group_id)), activity, dbHelper);

            int servantId = -1;
            if (customerValues != null) {
                servantId = customerValues.getAsInteger(activity.getString(R.string.tc_servant_const_id));

            }

            if (servantId == -1) {
                continue; // skip non-valid contacts
            }

            rectV.setBackgroundResource(ServantDao.getSelectorResId(activity, servantId));

            LinearLayout.LayoutParams lpColor = new LinearLayout.LayoutParams(getResources().
                    getDimensionPixelSize(R.dimen.grpColorBox_w),
                    getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));

            lpColor.topMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 0.52f);
            lpColor.bottomMargin = 0;

            rectV.setLayoutParams(lpColor);

            CustomerRowView tv = new CustomerRowView(activity, pr.getPersonId());
            tv.setSingleLine();
            tv.setText("  " + pr.getValues().getAsString(activity.getString(R.string.tc_user_surname)) + " " +
                    pr.getValues().getAsString(activity.getString(R.string.tc_user_name)));
            ThemeUtils.applyTextStyle(activity, tv, R.style.dataForm_labelStyle);
            tv.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
            tv.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));

            // A row click stores the row for replay after a permission grant and opens the contact
            // action dialog, whose result comes back through contactCallback. SMS options are
            // offered unless config useGsm is "N".
            ll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedRow = (LinearLayout) v;

                    boolean smsCapable =
                            !settings.getAsString(activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("N");

                    ServiceActionDialog.showServiceDialog(activity, dbHelper, pr.getValues().getAsString(activity.getString(R.string.tc_user_surname)) +
                                    " " + pr.getValues().getAsString(activity.getString(R.string.tc_user_name)),
                            pr.getValues().getAsString(activity.getString(R.string.tc_user_tel_no)), pr.getPersonId(), smsCapable, contactCallback,
                            tv
                    );
                }
            });

            ll.addView(rectV);
            ll.addView(tv);

            ((LinearLayout) findViewById(R.id.rsv_persons_ll)).addView(ll, lpRow);
        }
        ArrayList<Long> personList = AppointmentDb.parsePersonIds(personIds);

        // Ensure there are no -1 values within the selected user list
        for (int i = 0; i < personList.size(); i++) {
            if (personList.get(i) == -1L) {
                personList.remove(i);
            }
            ;
        }
    }

    private boolean inCache = false;

    /**
     * For the OK button it validates, gathers permissions, writes the record and finishes with
     * RESULT_OK. Each blocking check hides the overlay and returns early without saving. For the
     * cancel button it finishes with RESULT_CANCELED.
     */
    public boolean saveAppointment(View sender) { // saves the appointment (ok button) or cancels the form (cancel button)
        Intent data = new Intent();

        if (sender.getId() == R.id.ok_btn) {
            // check the duration values
            int slotDuration = DateTimeFormats.minutesBetween(hour, minute, endHour, endMinute);

            if (slotDuration <= 0) {
                ((TextView) findViewById(R.id.end_time_btn)).
                        setTextColor(ThemeUtils.resolveColor(this.activity, R.attr.textColor_d1));
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).
                        setVisibility(View.GONE);
                return false;
            }

            if (groupId == -1) { // no available group, skip adding appointment
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).
                        setVisibility(View.GONE);
                return false;
            }

            // skip adding appointment if the group is not enabled
            ContentValues groupValues = ServantDao.getServantValues(groupId, activity, dbHelper);
            // A missing group, or one whose available flag is 0, shows a toast and stops the save.
            // This path returns true, not false.
            if (groupValues == null || groupValues.getAsInteger(getString(R.string.tc_servant_available)) == 0) {
                ThemeUtils.showToast(activity, getString(R.string.text_SelectedGroupIsDisabled));
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).
                        setVisibility(View.GONE);
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                return true;
            }

            // check the minutes before appointment reminder, if it's selected to send remind message before the appointment
            if (reminderMinutes != -1 || smsReminderMinutes != -1) {

                if (reminderMinutes != -1) {
                    // On Android 13 and later a true result from requestPermissions means a
                    // request is pending. The save stops here and the user presses OK again after
                    // answering.
                    if (Build.VERSION.SDK_INT >= 33) {
                        // check for and grant notification permission...
                        boolean isGiven = PermissionHelper.requestPermissions(AddAppointmentActivity.this,
                                handler, 6);
                        if (isGiven == true) {
                            // permission is under consideration...
                            try {
                                RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
                                progress.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    }
                    // notifications have to be enabled for the app
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.activity);
                    boolean enabled = notificationManager.areNotificationsEnabled();
                    if (!enabled) {
                        try {
                            RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
                            progress.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivityForResult(intent, 9999);
                        return false;
                    }
                }

                // battery optimisation has to be off for the reminders
                BatteryOptimiser bo = new BatteryOptimiser();

                // Any reminder requires the app to be exempt from battery optimisation. Otherwise
                // a message dialog offers the battery settings and the save stops.
                if (!bo.isUnrestricted(activity)) {
                    ThemeUtils.showMessageDialog(activity,
                            activity.getString(R.string.text_batteryOptimiserOFFrequired),
                            null,
                            new Handler.Callback() { // on ok clicked
                                public boolean handleMessage(Message msg) {
                                    bo.openSettings(activity);
                                    return false;
                                }
                            });

                    try {
                        RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
                        progress.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    return false;
                }

                // On Android 12 and later without the exact-alarm permission, the system request
                // screen opens and the save stops. On older versions, or with the permission, the
                // empty branch lets the save continue.
                if (android.os.Build.VERSION.SDK_INT < 31
                        || ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms()) {
                } else { // EXACT alarm permission
                    Intent permIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);

                    try {
                        RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
                        progress.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }

                    activity.startActivity(permIntent);

                    // Permission is under consideration...
                    return false;
                }
            }

            // An SMS reminder on an SMS-capable device needs the SMS library installed and its
            // permissions granted. Otherwise its install page or its settings screen opens and the
            // save stops.
            if (PhoneActions.isSmsCapable(activity) && smsReminderMinutes != -1) {
                SmsReminderSender smsSender = new SmsReminderSender();
                if (!SmsReminderSender.isSmsLibInstalled(activity)) {
                    // show LibSMS package installation page
                    handler.post(new Runnable() {
                        public void run() {
                            SmsReminderSender.showSmsLibRequired(activity);
                        }
                    });
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    return true;
                } else if (!SmsReminderSender.hasSmsPermissions(activity)) { // show the preferences item of the library
                    Intent libSmsIntent = new Intent();
                    libSmsIntent.setClassName(activity.getString(R.string.libsms_pkg),
                            activity.getString(R.string.libsms_pkg) + ".ItemsListAct");
                    libSmsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    libSmsIntent.putExtra("po", true);
                    libSmsIntent.putExtra("thi", ThemeUtils.getThemeTag(activity));
                    activity.startActivity(libSmsIntent);

                    RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
                    progress.setVisibility(View.GONE);

                    return true;
                }
            }

            // Durations under 5 minutes fall back to the slot size. The adjusted value is what the
            // original-duration comparison below sees.
            if (duration < 5) {
                duration = settings.getAsInteger(
                        getApplicationContext().getResources().
                                getString(R.string.app_cfg_param_time_slot_size));
            }

            String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);

            // load/update the current values
            ContentValues apptValues = new ContentValues();

            Calendar calendar = Calendar.getInstance();

            // The new date goes back to the caller only when the user changed it.
            if (dateChanged) { // return the new date to the caller
                data.putExtra("y", year);
                data.putExtra("m", month);
                data.putExtra("d", day);
            }

            apptValues.clear();
            apptValues.put(getResources().getString(R.string.tc_rsv_year), year);
            apptValues.put(getResources().getString(R.string.tc_rsv_month), month);
            apptValues.put(getResources().getString(R.string.tc_rsv_day), day);
            apptValues.put(getResources().getString(R.string.tc_rsv_hour), hour);
            apptValues.put(getResources().getString(R.string.tc_rsv_minute), minute);
            apptValues.put(getResources().getString(R.string.tc_rsv_end_hour), endHour);
            apptValues.put(getResources().getString(R.string.tc_rsv_end_minute), endMinute);
            apptValues.put(getResources().getString(R.string.tc_rsv_duration), -1);
            // Texts are trimmed before storing; coordinates of -1 are stored as they are to mean
            // no location.
            apptValues.put(getResources().getString(R.string.tc_rsv_title), titleEdit.getText().toString().trim());
            apptValues.put(getResources().getString(R.string.tc_rsv_note), noteEdit.getText().toString().trim());
            apptValues.put(getResources().getString(R.string.tc_rsv_grp_id), groupId);

            apptValues.put(getResources().getString(R.string.tc_reminder_mode), reminderMinutes);
            apptValues.put(getResources().getString(R.string.tc_sms_reminder_mode), smsReminderMinutes);
            apptValues.put(getResources().getString(R.string.tc_rsv_progress_note),
                    ((EditText) findViewById(R.id.progress_edit)).
                            getText().toString().trim());
            apptValues.put(getResources().getString(R.string.tc_rsv_persons_list), personIds);
            apptValues.put(getResources().getString(R.string.tc_rsv_loc_lat), latitude);
            apptValues.put(getResources().getString(R.string.tc_rsv_loc_lng), longitude);

            // A "?" means the services were never loaded, so the column is left out of the update
            // and keeps its stored value.
            if (!serviceIds.equals("?")) {
                apptValues.put(getResources().getString(R.string.tc_rsv_srvcs), serviceIds);
            }

            // A date change moves a cached appointment back to the normal state.
            if (dateChanged) { //
                apptValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state),
                        getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
            }

            // save/persist the reservation item
            long addedAppointmentId;
            // For a stored appointment with a changed date, old day-cache entries are removed
            // (mode 2) before the update and new ones are added (mode 1) after it. When the record
            // was in the cache, the removal is skipped.
            if (appointmentId != -1) { // existing and consistent appointment // update DB
                if (dateChanged && inCache == false) {
                    // rem. all items related to this appointments from the day cache
                    DayCacheUpdater.update(appointmentId, 2,
                            activity, dbHelper);
                }

                // update the existing one ...
                String elemNameSel = "" + appointmentId;
                AppointmentDb.updateAppointment(appointmentId, apptValues, activity, dbHelper);

                if (dateChanged) {

                    // add the items related to this appointments to the day cache
                    DayCacheUpdater.update(appointmentId, 1,
                            activity, dbHelper);
                }
            } else {
                // A new appointment takes over the timer start and duration from the temporary
                // record, which is then zeroed, so the next new appointment starts with an empty
                // timer.
                ContentValues dummyAppointment = AppointmentDb.getAppointmentValues(rtcId, activity, dbHelper);

                if (dummyAppointment != null && dummyAppointment.size() > 0) {
                    //copy timestamp and duration data to the new appointment entry
                    apptValues.put(getString(R.string.tc_rsv_rtc_start_ts),
                            dummyAppointment.getAsLong(getString(R.string.tc_rsv_rtc_start_ts)));
                    apptValues.put(getString(R.string.tc_rsv_rtc_duration_ms),
                            dummyAppointment.getAsLong(getString(R.string.tc_rsv_rtc_duration_ms)));
                    resetTempAppointment();
                }
                // create an entry in calendar for the current filled information
                apptValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state),
                        getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
                // The insert's id is used for the day-cache entries. Before that, both sync
                // timestamps are touched and reminder scheduling is started.
                addedAppointmentId = AppointmentDb.insertAppointment(apptValues, activity, dbHelper);

                DatabaseSetup.touchNtbcpTimestamp(activity, dbHelper);
                DatabaseSetup.touchWebcalTimestamp(activity, dbHelper);
                new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);

                // add the items related to this appointments to the day cache
                DayCacheUpdater.update(addedAppointmentId, 1,
                        activity, dbHelper);
            }

            // reschedule the events if the timing or the group of a stored appointment changed

            if (appointmentId >= 0) {
                // Each nested check compares one snapshot value with the current field; a null
                // snapshot counts as unchanged. Integer and Long are unboxed for ==, so values,
                // not objects, are compared. A difference at any of the ten levels triggers the
                // same schedule call.
                if (originalYear == null || originalYear == year) {
                    if (originalMonth == null || originalMonth == month) {
                        if (originalDay == null || originalDay == day) {
                            if (originalHour == null || originalHour == hour) {
                                if (originalMinute == null || originalMinute == minute) {
                                    if (originalEndHour == null || originalEndHour == endHour) {
                                        if (originalEndMinute == null || originalEndMinute == endMinute) {
                                            if (originalDuration == null || originalDuration == duration) {
                                                if (originalGroupId == null || originalGroupId == groupId) {
                                                    if (originalInCache == null || originalInCache == inCache) {
                                                        // nothing that requires rescheduling was changed
                                                        {
                                                        }
                                                    } else { // reschedule the events
                                                        new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                                                    }
                                                } else { // reschedule the events
                                                    new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                                                }
                                            } else { // reschedule the events
                                                new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                                            }
                                        } else { // reschedule the events
                                            new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                                        }
                                    } else { // reschedule the events
                                        new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                                    }
                                } else { // reschedule the events
                                    new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                                }
                            } else { // reschedule the events
                                new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                            }
                        } else { // reschedule the events
                            new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                        }
                    } else { // reschedule the events
                        new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                    }
                } else { // reschedule the events
                    new ReminderScheduler().schedule(activity, System.currentTimeMillis(), 2);
                }
            }

            // All alarms are rebuilt after every successful save, whether or not anything changed.
            new app.prefs.ReminderScheduler().rescheduleAll(activity, dbHelper);

            setResult(Activity.RESULT_OK, data);
            finish();
        }

        // The cancel result carries -1 for both the appointment and the user, so the caller sees
        // no selection.
        if (sender.getId() == R.id.cancel_btn) {
            data.putExtra("appointment_db_id", -1L); // none
            data.putExtra("user_id", -1L); // none customer

            setResult(Activity.RESULT_CANCELED, data);
            finish();
        }
        return true;
    }

    /**
     * The overlay is hidden first for every result, including cancelled ones, so a map or save
     * launch never leaves it on screen. Only RESULT_OK results are processed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            RelativeLayout progress = findViewById(R.id.running_circle_progress_rl);
            progress.setVisibility(View.GONE);
        } catch (Exception e) {
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // process the result of day graphic selection
        if (requestCode == 13926) {
            // A result with any date part missing, or a year outside 1971 to 2100, is ignored.
            if (data.getIntExtra("y", -1) == -1 || data.getIntExtra("m", -1) == -1 ||
                    data.getIntExtra("d", -1) == -1 ||
                    (data.getIntExtra("y", -1) < 1971 || data.getIntExtra("y", -1) > 2100)) {
                return;
            }
            if (data.getIntExtra("svi", -1) == R.id.date_btn) {
                this.year = data.getIntExtra("y", -1);
                this.month = data.getIntExtra("m", -1);
                this.day = data.getIntExtra("d", -1);

                // The date counts as changed only when it differs from the "fy"/"fm"/"fd" date
                // returned by the picker; only then is dateChanged set and the view redrawn.
                if (this.year != data.getIntExtra("fy", -1) ||
                        this.month != data.getIntExtra("fm", -1)
                        || this.day != data.getIntExtra("fd", -1)) {
                    dateChanged = true;
                    updateDateTimeViews();
                }
            }
        }

        // process the result of time selection
        if (requestCode == 12763) {
            if (data.getIntExtra("h", -1) == -1 || data.getIntExtra("m", -1) == -1) {
                return;
            }

            if (data.getIntExtra("svi", -1) == R.id.begin_time_btn) {
                // The length is measured before the start changes, so moving the start keeps the
                // length. For example 10:00 to 11:00 with a new start of 14:30 gives 15:30. Past
                // midnight the end hour wraps, so 23:30 plus 60 gives 00:30.
                int beginDuration = DateTimeFormats.minutesBetween(hour, minute, endHour, endMinute);
                this.hour = data.getIntExtra("h", -1);
                this.minute = data.getIntExtra("m", -1);

                if (this.hour != data.getIntExtra("fh", -1) ||
                        this.minute != data.getIntExtra("fm", -1)) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.SECOND, 0);


                    calendar.set(this.year, this.month, this.day,
                            this.hour, this.minute);

                    calendar.add(Calendar.MINUTE, beginDuration);
                    this.endHour = calendar.get(Calendar.HOUR_OF_DAY);
                    this.endMinute = calendar.get(Calendar.MINUTE);

                    dateChanged = true;

                    updateDateTimeViews();
                    updateDurationLabel();
                }

            } else if (data.getIntExtra("svi", -1) == R.id.end_time_btn) {
                // The end is taken as returned; the check below flags it when it is not after the
                // start.
                this.endHour = data.getIntExtra("h", -1);
                this.endMinute = data.getIntExtra("m", -1);

                if (this.endHour != data.getIntExtra("fh", -1) ||
                        this.endMinute != data.getIntExtra("fm", -1)) {

                    dateChanged = true;

                    updateDateTimeViews();
                    updateDurationLabel();
                }
            }

            // if the end time is the same as the start time or invalid, show the warning
            if (DateTimeFormats.minutesBetween(this.hour, this.minute, this.endHour, this.endMinute) <= 0) {
                ((TextView) findViewById(R.id.end_time_btn)).
                        setTextColor(ThemeUtils.resolveColor(this.activity, R.attr.textColor_d1));
            } else {
                ((TextView) findViewById(R.id.end_time_btn)).
                        setTextColor(ThemeUtils.resolveColor(this.activity, R.attr.textWhiteColor));
            }
        }

        // process the result of a new customer created...
        if (requestCode == getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID)) {
            // Customers are reloaded first so the returned id appears in the map and the filter. A
            // returned id of -1 closes this form as well.
            loadCustomers();

            this.selectedUserId = data.getLongExtra("user_db_id", -1);

            if (this.selectedUserId == -1) {
                finish();
            } else {
                // add the user id to the list and update the label ...
                if (!AppointmentDb.parsePersonIds(personIds).contains(selectedUserId)) {
                    // not in array
                    personIds = (personIds.length() == 0) ? ("" + selectedUserId) : (personIds + "," + selectedUserId);
                }

                new Handler().post(new Runnable() {
                    public void run() {
                        selectedUserId = -1;
                        customerFilterEdit.setText("");
                        showPersons(personIds);
                    }
                });
            }
        }

        // process the result of a selected group removed/modified results
        if (requestCode == getApplicationContext().getResources().
                getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID)) {
            // The returned id is adopted only when no group was selected. showGroup then re-reads
            // the group so renamed or recolored groups show correctly.
            if (this.groupId == -1) {
                this.groupId = data.getLongExtra("servant_db_id", -1);
            }

            showGroup(groupId);

            return;
        }

        // process the result of the edit note
        if (requestCode == getResources().
                getInteger(R.integer.EDIT_TEXT_ACTIVITY_ID)) {
            // visualize the text
            if (data.getStringExtra("dcn").equals(activity.getString(R.string.tc_rsv_note))) {
                this.handler.post(new Runnable() {
                    public void run() {
                        ((EditText) findViewById(R.id.appt_note)).setText(data.getStringExtra("t"));
                    }
                });
                // update the note ...
            } else if (data.getStringExtra("dcn").equals(activity.getString(R.string.tc_rsv_progress_note))) {
                this.handler.post(new Runnable() {
                    public void run() {
                        ((EditText) findViewById(R.id.progress_edit)).setText(data.getStringExtra("t"));
                    }
                });
            }
        }

        // handle the result(s) for participants selection
        if (requestCode == activity.getResources().
                getInteger(R.integer.SELEVENTPARTICIPANTS_ACT_ID)) {
            // A result without "iss" is ignored. When it is present, its value replaces the whole
            // participant list, even when empty.
            if (!data.hasExtra("iss")) {
                return;
            }
            if (!data.getStringExtra("iss").isEmpty()) {
                ArrayList<Long> personList = AppointmentDb.parsePersonIds(data.getStringExtra("iss"));

                // Ensure there are no -1 values within the selected user list
                for (int i = 0; i < personList.size(); i++) {
                    if (personList.get(i) == -1L) {
                        personList.remove(i);
                    }
                    ;
                }
            }
            this.personIds = data.getStringExtra("iss");
        }

        // handle the result(s) for services selection
        if (requestCode == serviceRequestCode) {
            // The returned comma-separated service ids replace the current list and the rows are
            // rebuilt at once.
            if (data != null && data.hasExtra("svi")) {
                this.serviceIds = data.getStringExtra("svi");
                showServices();
            }
        }

        // handle the result(s) for GPS location selection
        if (requestCode == mapRequestCode) {
            if (data != null && data.hasExtra("lat") && data.hasExtra("lng")) {
                // The chosen coordinates replace the current ones; a missing key leaves them as
                // they were.
                this.latitude = data.getDoubleExtra("lat", -1);
                this.longitude = data.getDoubleExtra("lng", -1);
            }
        }

        if (requestCode == activity.getResources().
                getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID)) {// handle the result(s) for customers list pick window
            // Customers are reloaded even when nothing was picked, since the list screen may have
            // added some. A picked id is appended unless already present and the rows are redrawn.
            loadCustomers(); // load the final list of the customers

            if (data != null && data.hasExtra("pid")) {
                if (data.getLongExtra("pid", -1) == -1) {
                    return;
                }
                long personId = data.getLongExtra("pid", -1);
                // add the user id to the list and update the label ...
                if (!AppointmentDb.parsePersonIds(personIds).contains(personId)) {
                    // not in array
                    personIds = (personIds.length() == 0) ? ("" + personId) : (personIds + "," + personId);
                }

                new Handler().post(new Runnable() {
                    public void run() {
                        selectedUserId = -1;
                        customerFilterEdit.setText("");
                        showPersons(personIds);
                    }
                });
            }
        }
    }


    /**
     * Coordinates are reloaded from shared preferences on every resume, and the map icon switches
     * to "on" unless both are -1.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        // restore the saved return item value
        SharedPreferences shPref = getApplicationContext().
                getSharedPreferences(getApplicationContext().getPackageName(),
                        MODE_PRIVATE);

        latitude = shPref.getFloat(getString(R.string.appShPref_retValGpsLat), (float) -1);
        longitude = shPref.getFloat(getString(R.string.appShPref_retValGpsLng), (float) -1);

        if ((latitude == -1 && longitude == -1)) {
            // update the bkgnd image of the btn
            ((ImageView) findViewById(R.id.location_iv))
                    .setImageResource(ThemeUtils.resolveResId(activity, R.attr.formBtnMapLocOFFico));
        } else {
            // update the bkgnd image of the btn
            ((ImageView) findViewById(R.id.location_iv))
                    .setImageResource(ThemeUtils.resolveResId(activity, R.attr.formBtnMapLocONico));
        }
    }

    /**
     * The ad view, when present, is paused before the framework call.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /// Permissions part ...
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A result of 0 from PermissionHelper means the requested permissions were granted. For
        // code 3894 nothing more happens. For other codes the stored row is clicked again once, to
        // resume the interrupted action, and then cleared.
        int requestResult = PermissionHelper.onPermissionResult(
                AddAppointmentActivity.this, new Handler(),
                requestCode, permissions, grantResults);
        if (requestResult == 0) {// granted provided requested permissions
            if (requestCode == 3894) {
                return;
            }

            // action is deferred to next click
            if (selectedRow != null) {
                selectedRow.performClick();
                selectedRow = null;
            }
        } else if (requestCode == 3894
                && Build.VERSION.SDK_INT >= 33
        ) {
            // redirect this to the notification settings activity...
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivityForResult(intent, 9999);
        }
    }

}

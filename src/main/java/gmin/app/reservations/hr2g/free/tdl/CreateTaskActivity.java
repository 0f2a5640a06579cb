/*
 * Screen for creating or editing a to-do task. onCreate reads the task id ("td") and the "rd" and
 * "sd" timestamps from the intent and wires the buttons, and onStart loads the task into the form
 * once. Date and time come back from separate picker activities into onActivityResult, which
 * updates dueTs; the reminder popup reports through reminderCallback. Saving runs through
 * handleButtonClick. When a reminder is set, it first requires notification permission, enabled
 * notifications and battery optimisation turned off. It then inserts or updates the row, touches a
 * backup timestamp, reschedules all reminders and finishes with RESULT_OK.
 */
package gmin.app.reservations.hr2g.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TimePickerDlgAct;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import battery.BatteryOptimiser;

import app.backup.AdBanner;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DatabaseSetup;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.PermissionHelper;
import app.backup.ProductExpiry;
import app.backup.ReminderUtils;
import app.backup.ThemeUtils;
import app.backup.TodoTaskStore;

import app.prefs.ReminderScheduler;

public class CreateTaskActivity extends Activity {

    /**
     * Self reference so that anonymous listeners can pass the activity.
     */
    private Activity activity = this;

    DatabaseInitializer configDb = null;
    DatabaseHelper dbHelper = null;


    Handler handler = null;

    /**
     * -1 means a new task is created on save.
     */
    long taskId;
    /**
     * Due time in epoch milliseconds; loadTask sets it before the buttons show it.
     */
    long dueTs = -1;
    private boolean taskLoaded = false;
    /**
     * Both come from the "rd" and "sd" extras and are -1 when absent. They decide which columns a
     * save writes, and "rd" also hides the delete button.
     */
    long reminderTs, scheduledTs;
    /**
     * -2 means not yet chosen, so loadTask reads the stored mode only while it is still -2. -1
     * skips the reminder checks on save.
     */
    int reminderMode = -2;
    private AdView adView;
    /**
     * Only the message whose arg1 is the ok button id deletes, by sending the delete button's id
     * through handleButtonClick.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                ImageButton butt = (ImageButton) findViewById(R.id.delete_btn);
                handleButtonClick(butt.getId());
            }
            return false;
        }
    };
    private FooterAnimator repository;
    /**
     * arg1 carries the chosen mode and obj its label. A null label leaves the mode unchanged and
     * the message counts as handled.
     */
    Handler.Callback reminderCallback = new Handler.Callback() {

        public boolean handleMessage(Message msg) {

            if (msg.obj == null) return true;

            reminderMode = msg.arg1;

            TextView tb = (TextView) findViewById(R.id.rsv_rmdmins_btn);
            tb.setText((String) msg.obj);

            updateReminderIcon();
            return true;
        }
    };


    /**
     * Delete and ok share the closing steps below: the backup timestamp, the reminder rescheduling
     * and finishing with RESULT_OK.
     */
    private void handleButtonClick(int buttonId) {

        if (buttonId == R.id.delete_btn) {
            TodoTaskStore.deleteTodoTask(taskId, activity, dbHelper);
        } else if (buttonId == R.id.ok_btn) {


            // Each failing check hides the progress overlay and returns without saving, so the
            // user presses ok again once the setting is granted.
            if (reminderMode != -1) {


                // On API 33 and later, a true result means a runtime permission request was
                // started with code 6.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    if (true == PermissionHelper.requestPermissions(CreateTaskActivity.this, handler, 6)) {
                        try {
                            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                        } catch (Exception ex) {
                        }
                        return;
                    }
                }

                // Notifications are off for the app, so its notification settings screen is
                // opened.
                if (false == NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                    try {
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    } catch (Exception ex) {
                    }
                    Intent intent = new android.content.Intent();


                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());


                    startActivityForResult(intent, 9999);
                    return;
                }

                // While battery optimisation is on, a dialog offers to open its settings and the
                // save is abandoned.
                final BatteryOptimiser optimiser = new BatteryOptimiser();


                if (!optimiser.isOptimisationDisabled(activity)) {
                    ThemeUtils.showConfirmDialog(activity,
                            activity.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    optimiser.openOptimisationSettings(activity);
                                    return false;
                                }
                            });
                    try {
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    } catch (Exception ex) {
                    }

                    return;
                }
            }

            ContentValues values2 = new ContentValues();
            values2.clear();

            String title = ((EditText) findViewById(R.id.title_et)).getText().toString();
            // An empty title blocks the save. The message names the field using the title label
            // with its colon removed.
            if (title == null || title.isEmpty()) {
                ThemeUtils.showRequiredFieldMessage(activity, getString(R.string.text_Title).replace(":", ""));
                return;
            }
            // When opened with an "rd" timestamp, the title and description are not written.
            if (reminderTs == -1) {
                values2.put(activity.getString(R.string.tc_todotask_desc), ((EditText) findViewById(R.id.desc_text)).getText().toString().trim());
                values2.put(activity.getString(R.string.tc_todotask_title), ((EditText) findViewById(R.id.title_et)).getText().toString().trim());
            }
            // Due time and reminder mode are written unless "rd" is set without "sd"; for example
            // rd set and sd = -1 saves only the progress note.
            if (reminderTs == -1 || scheduledTs != -1) {
                values2.put(activity.getString(R.string.tc_todotask_due_ts), dueTs);
                values2.put(getResources().getString(R.string.tc_todotask_reminder_mode), reminderMode);
            }
            values2.put(activity.getString(R.string.tc_todotask_progress), ((EditText) findViewById(R.id.progress_note)).getText().toString().trim());
            // Existing tasks are updated. New ones also get done = 0, done_ts = -1 and the
            // creation time.
            if (taskId != -1) {
                TodoTaskStore.updateTodoTask(taskId, values2, activity, dbHelper);
            } else if (taskId == -1) {


                values2.put(activity.getString(R.string.tc_todotask_done), 0);
                values2.put(activity.getString(R.string.tc_todotask_done_ts), -1);
                values2.put(activity.getString(R.string.tc_create_ts), System.currentTimeMillis());
                TodoTaskStore.insertTodoTask(values2, activity, dbHelper);
            }


        }
        // Also reached after a delete, so both paths refresh the timestamp and reminders.
        DatabaseSetup.touchNtbcpTimestamp(activity, dbHelper);

        ReminderScheduler rem = new ReminderScheduler();
        // Rebuilds the schedule from the database so a new due time or reminder mode takes effect.
        rem.rescheduleAll(activity, dbHelper);

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * For an existing task the form is filled from the stored row. A new task gets the next
     * 5-minute boundary strictly after now: 10:07:30 floors to 10:05 and becomes 10:10, and
     * exactly 10:05:00 also becomes 10:10.
     */
    private void loadTask() {
        if (taskId != -1) {
            ContentValues vals = TodoTaskStore.readTodoTaskValues(taskId, activity, dbHelper);
            // A missing row returns before updateDateTime, so the date and time buttons keep their
            // layout text.
            if (vals == null) return;
            dueTs = vals.getAsLong(activity.getString(R.string.tc_todotask_due_ts));
            ((EditText) findViewById(R.id.title_et)).setText(vals.getAsString(activity.getString(R.string.tc_todotask_title)));
            ((EditText) findViewById(R.id.desc_text)).setText(vals.getAsString(activity.getString(R.string.tc_todotask_desc)));
            ((EditText) findViewById(R.id.progress_note)).setText(vals.getAsString(activity.getString(R.string.tc_todotask_progress)));
            if (reminderMode == -2)
                reminderMode = vals.getAsInteger(getResources().getString(R.string.tc_todotask_reminder_mode));
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderUtils.getReminderText(activity, reminderMode));
            updateReminderIcon();
        } else {
            long now = System.currentTimeMillis();
            // next full 5 minutes
            dueTs = ((now / (5 * 60 * 1000)) * (5 * 60 * 1000)) + (5 * 60 * 1000);

        }
        updateDateTime();
    }

    /**
     * Date shows day of month without padding, short month name and four-digit year in the default
     * locale; time uses the app's clock format.
     */
    private void updateDateTime() {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dueTs);
        Button dateText = (Button) findViewById(R.id.date_btn);
        Button timeText = (Button) findViewById(R.id.time_btn);

        dateText.setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));

        timeText.setText(
                DateTimeFormats.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY)
                        , cal.get(Calendar.MINUTE)));


    }

    private void updateReminderIcon() {
        ImageView iv = (ImageView) findViewById(R.id.rsv_rmdmins_btn_ico);
        iv.setImageResource(ReminderUtils.getReminderIcon(activity, reminderMode));
    }


    /**
     * Results that are not OK, or that lack the source view id "svi", are ignored. 13926 is the
     * code the date button launches its picker with, and 12763 is the one the time button uses.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (resultCode != RESULT_OK) return;

        if (!data.hasExtra("svi")) return;

        if (requestCode == 13926) {


            // Missing fields or a year outside 1971 to 2100 drop the result.
            if ((data.getIntExtra("y", -1) == -1 || data.getIntExtra("m", -1) == -1 || data.getIntExtra("d", -1) == -1)
                    || data.getIntExtra("y", -1) < 1971 || data.getIntExtra("y", -1) > 2100
            ) return;


            // Only the date fields change; the hour and minute of dueTs are kept.
            if (data.getIntExtra("svi", -1) == R.id.date_btn) {

                int year = 0;
                int month = 0;
                int day = 0;

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dueTs);

                year = data.getIntExtra("y", -1);


                month = data.getIntExtra("m", -1);

                day = data.getIntExtra("d", -1);

                // The month is zero-based as in Calendar, matching the value the date button sent
                // to the picker.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                dueTs = cal.getTimeInMillis();
                Button dateText = (Button) findViewById(R.id.date_btn);


                dateText.setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));


            }

        }


        if (requestCode == 12763) {
            // Either field missing drops the result; otherwise only hour and minute change,
            // seconds are zeroed and the date is kept.
            if ((data.getIntExtra("h", -1) == -1 || data.getIntExtra("m", -1) == -1)) return;


            if (data.getIntExtra("svi", -1) == R.id.time_btn) {

                int hour = 0;
                int minute = 0;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dueTs);


                cal.set(Calendar.SECOND, 0);
                hour = data.getIntExtra("h", -1);
                minute = data.getIntExtra("m", -1);
                Button timeText = (Button) findViewById(R.id.time_btn);

                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);

                dueTs = cal.getTimeInMillis();


                timeText.setText(
                        DateTimeFormats.formatTime(getApplicationContext(), cal));


            }


        }

    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_task_act);

        // The ad banner is shown only when canStartTrial returns false.
        if (ProductExpiry.canStartTrial(activity) == false) {
            findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            AdBanner tb = new AdBanner();
            tb.showTopBanner(activity, ((LinearLayout) findViewById(R.id.adViewContainer)));
        } else {
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }


        taskId = getIntent().getLongExtra("td", -1); //todo task id or none to create
        reminderTs = getIntent().getLongExtra("rd", -1);
        scheduledTs = getIntent().getLongExtra("sd", -1);

        configDb = new DatabaseInitializer(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();
        {

            ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });

            // Delete is hidden for new tasks and when opened with an "rd" timestamp.
            if (taskId == -1 || reminderTs != -1) {
                ImageButton deleteBtn = (ImageButton) findViewById(R.id.delete_btn);
                deleteBtn.setVisibility(View.GONE);
            }
            Button dateButton = (Button) findViewById(R.id.date_btn);
            dateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Calendar cal = Calendar.getInstance();

                    cal.setTimeInMillis(dueTs);
                    Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);

                    intent.putExtra("svi", R.id.date_btn);
                    intent.putExtra("y", cal.get(Calendar.YEAR));
                    intent.putExtra("m", cal.get(Calendar.MONTH));
                    intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));

                    startActivityForResult(intent, 13926);
                }
            });
            Button timeButton = (Button) findViewById(R.id.time_btn);
            timeButton.setOnClickListener(new View.OnClickListener() {


                public void onClick(View v) {

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(dueTs);
                    // The picker gets the current hour and minute plus the button id under "svi",
                    // so onActivityResult can match the result back.
                    Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                    intent.putExtra("h", cal.get(Calendar.HOUR_OF_DAY));
                    intent.putExtra("m", cal.get(Calendar.MINUTE));
                    intent.putExtra("mg", 5);
                    intent.putExtra("svi", R.id.time_btn);
                    intent.putExtra("tt", "");
                    startActivityForResult(intent, 12763);
                }
            });
            // These icons append a separator line or the current date and time to the description;
            // the two below do the same for the progress note.
            ImageView ico = (ImageView) findViewById(R.id.ico_hrsep);
            ico.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText et = (EditText) findViewById(R.id.desc_text);
                    et.append("\n------\n");
                }
            });
            ImageView dt = (ImageView) findViewById(R.id.ico_dt);
            dt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DateFormat fmt_date = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                    DateFormat fmt_time = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                    EditText et = (EditText) findViewById(R.id.desc_text);


                    et.append(" * " + fmt_date.format(new Date()) + "  " + fmt_time.format(new Date()) + " *  ");

                }
            });

            ImageView ico2 = (ImageView) findViewById(R.id.ico_hrsep2);
            ico2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    EditText et = (EditText) findViewById(R.id.progress_note);
                    et.append("\n------\n");
                }
            });
            ImageView dt2 = (ImageView) findViewById(R.id.ico_dt2);
            dt2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DateFormat fmt_date = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                    DateFormat fmt_time = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                    EditText et = (EditText) findViewById(R.id.progress_note);


                    et.append(" * " + fmt_date.format(new Date()) + "  " + fmt_time.format(new Date()) + " *  ");

                }
            });

            {

                // New task: the default reminder comes from config, and a missing or unparsable
                // value keeps -1.
                if (taskId == -1) {
                    reminderMode = -1;
                    try {
                        reminderMode = Integer.parseInt(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd)));
                    } catch (Exception ex) {
                    }
                    ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderUtils.getReminderText(activity, reminderMode));

                    updateReminderIcon();
                }


                View view = findViewById(R.id.rsv_rmdmins_btn_ll);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup offers 11 choices, from no reminder to the 1-day variants, and
                        // reports through reminderCallback.
                        ReminderUtils.showReminderPopup(activity, view,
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
                                        R.id.rmd_1d19
                                }, reminderCallback);
                    }
                });

            }
            {

                final ImageButton deleteBtn = (ImageButton) findViewById(R.id.delete_btn);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The confirmation result reaches deleteCallback, which performs the
                        // delete.
                        DeleteConfirmDialog.showDeleteDialog(v, "?", getString(R.string.text_DeleteTaskQ), deleteCallback, false);

                    }
                });
            }

            {

                final ImageButton okButton = (ImageButton) findViewById(R.id.ok_btn);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleButtonClick(v.getId());
                    }
                });


            }

            {
                repository = new FooterAnimator();

                repository.setupFooterMenu(activity);
            }
        }
    }


    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Closes the helper opened in onCreate.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper returns 0 when nothing more is needed. For code 3894 on API 33 and later, the
        // notification settings screen is opened.
        int REQUEST_CODE = PermissionHelper.onPermissionResult(CreateTaskActivity.this, new Handler(),
                requestCode, permissions, grantResults);
        if (REQUEST_CODE == 0) {
            return;
        }
        if (requestCode == 3894 && android.os.Build.VERSION.SDK_INT >= 33) {
            Intent intent = new android.content.Intent();


            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);


            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());


            startActivityForResult(intent, 9999);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();


        if (adView != null) {
            adView.resume();

        }


    }

    /**
     * The task is loaded on the first start only, so values the user picked but did not save are
     * kept when the screen starts again. reminderMode is kept once set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!taskLoaded) {
            taskLoaded = true;
            loadTask();
        }
    }
}

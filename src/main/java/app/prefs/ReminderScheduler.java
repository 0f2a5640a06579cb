package app.prefs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2g.free.rmd.BgWorkerAudio;
import gmin.app.reservations.hr2g.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.hr2g.free.rmd.ReminderReceiver2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DatabaseSetup;
import app.backup.DateTimeFormats;
import app.backup.NotificationHelper;
import app.backup.PersonRecord;
import app.backup.ReminderDao;
import app.backup.ServantDao;
import app.backup.TodoTaskStore;

public class ReminderScheduler {


    class AlarmEntry implements Comparable<AlarmEntry> {

        long dbId;
        long parentId;
        long timestamp;
        int alarmType;

        public AlarmEntry(long _dbId, long _parentId, long _timestamp, int _alarmType) {
            dbId = _dbId;
            parentId = _parentId;
            timestamp = _timestamp;
            alarmType = _alarmType;
        }

        @Override
        public int compareTo(AlarmEntry other) {
            // order by alarm time
            return (this.timestamp < other.timestamp) ? -1 : ((this.timestamp > other.timestamp) ? 1 : 0);
        }


        public long getTimestamp() {
            return timestamp;
        }

        public int getAlarmType() {
            return alarmType;
        }

        @Override
        public String toString() {
            return "rmd_ts: " + timestamp + " rtcAlarmType: " + alarmType + "  dbID: " + dbId;
        }
    }

    /**
     * Build the notification label of an appointment: its title, its customers' names or the servant's name, depending on the configuration.
     *
     * @param rsv_id   id of appointment
     * @param ctx      context
     * @param db_help_load database helper
     * @return label  for notification
     */
    private String buildLabel(long rsv_id, final Context ctx, DatabaseHelper db_help_load) {

        String label = "";

        if (rsv_id < 0 || ctx == null) {
            return label;
        }

        // 1.0 get appntmt data: read it
        ContentValues appntValues = AppointmentDb.getAppointmentValues(rsv_id, ctx, db_help_load);

        if (appntValues == null) {
            return label;
        }

        // 2.0 get grp values
        long grp_id = appntValues.getAsLong(ctx.getResources().getString(R.string.tc_rsv_grp_id));
        ContentValues grpValues = ServantDao.getServantValues(grp_id, ctx, db_help_load);

        // 3.0  read the config param: what to use as label
        String useAsLabelCfg = DatabaseInitializer.readConfigValue(ctx, ctx.getResources().getString(R.string.app_cfg_param_use_as_label));
        // Throws if the stored config value is not a number.
        int useAsLabel = Integer.parseInt(useAsLabelCfg);

        // 4.0 label
        if (useAsLabel == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            // check if title is set up... if not then use other criterium, if yes, use title
            String title = appntValues.getAsString(ctx.getString(R.string.tc_rsv_title));
            // A blank title falls back to customer names; with no customers listed the blank title
            // is kept and is replaced further down.
            if (title.trim().length() == 0) {
                // parse and add customer particulars
                ArrayList<Long> personsListIDs = AppointmentDb.parsePersonIds(appntValues.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
                if (personsListIDs.size() > 0) {
                    for (Long custID : personsListIDs) {
                        ContentValues val = CustomerDb.loadCustomerNameValues(custID, ctx, db_help_load);
                        if (val == null) {
                            continue;
                        }
                        if (label.length() > 0) {
                            label += ", ";
                        } // appnd ','

                        // surname first, then first name
                        if (val.getAsString(ctx.getString(R.string.tc_user_surname)).length() > 0) {
                            label += val.getAsString(ctx.getString(R.string.tc_user_surname));
                            if (!val.getAsString(ctx.getString(R.string.tc_user_name)).isEmpty()) {
                                label += " ";
                            }
                        }
                        label += val.getAsString(ctx.getString(R.string.tc_user_name));
                    }
                } else {
                    // no customers: keep the title
                    label = title;
                }
            } else {
                label = title;
            }
        } else if (useAsLabel == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            // parse and add customer particulars
            ArrayList<Long> personsListIDs = AppointmentDb.parsePersonIds(appntValues.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
            if (personsListIDs.size() > 0) {
                for (Long custID : personsListIDs) {
                    ContentValues val = CustomerDb.loadCustomerNameValues(custID, ctx, db_help_load);
                    if (val == null) {
                        continue;
                    }
                    if (label.length() > 0) {
                        label += ", ";
                    } // appnd ','

                    // surname first, then first name
                    if (val.getAsString(ctx.getString(R.string.tc_user_surname)).length() > 0) {
                        label += val.getAsString(ctx.getString(R.string.tc_user_surname));
                        if (!val.getAsString(ctx.getString(R.string.tc_user_name)).isEmpty()) {
                            label += " ";
                        }
                    }
                    label += val.getAsString(ctx.getString(R.string.tc_user_name));
                }
            }
        } else {
            if (grpValues != null) {
                // Surname and name are joined with no separator.
                label = grpValues.getAsString(ctx.getResources().getString(R.string.tc_servant_surname)) + grpValues.getAsString(ctx.getResources().getString(R.string.tc_servant_name));
            }
        }

        // Falls back to the servant's surname and name when the chosen source gave nothing, such
        // as no customers or only missing customer rows.
        if (label.trim().length() == 0) {
            if (grpValues != null) {
                label = grpValues.getAsString(ctx.getResources().getString(R.string.tc_servant_surname)) + grpValues.getAsString(ctx.getResources().getString(R.string.tc_servant_name));
            }
        }

        // Placeholder so the notification never carries an empty label.
        if (label.trim().length() == 0) {
            label = " ...";
        }

        return label;
    }

    /** Cancel the reminder alarm and the daily alarm registered with request code 0.
     * @param ctx context
     */
    private void cancelAlarms(final Context ctx) {
        AlarmManager alarmM = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, ReminderReceiver2.class);
        PendingIntent sender;

        // cancel 'time' alarms
        intent.setAction("AT");
        // Request code 0 and no data uri, so this matches only a pending intent registered that
        // way, not the per-minute alarms set by scheduleAlarm, whose data uri differs.
        sender = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (sender != null) {
            try {
                alarmM.cancel(sender);
            } catch (Exception ex) {
            }
        }

        // cancel the daily alarm
        Intent i = new Intent(ctx, BootCompleteReceiver.class);
        i.setAction("hr2gf938uk9fd5");
        // The daily alarm is registered with request code 2 and a data uri, so this request-code-0
        // intent without a uri does not match it.
        sender = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (sender != null) {
            try {
                alarmM.cancel(sender);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Shows a status bar notification for an appointment reminder (type 0) or a todo-task reminder (type 3).
     *
     * @param ctx                  context
     * @param db_help              database helper
     * @param parentId             id of parent (appointment or todo)
     * @param appointmentDateLabel appointment date label
     * @param rtcAlarmType         reminder type
     * @param lastUsednotyficationId notification id to use
     */
    private void showNotification(final Context ctx, DatabaseHelper db_help, long parentId, String appointmentDateLabel, int rtcAlarmType, int lastUsednotyficationId) {

        ContentValues rsvVal = null;
        ContentValues todoTaskVal = null;

        // appointment reminder types 0, 1, 2
        if (rtcAlarmType == 0 || rtcAlarmType == 1 || rtcAlarmType == 2) {
            // first get rsv data
            rsvVal = AppointmentDb.getAppointmentValues(parentId, ctx, db_help);
            if (rsvVal == null) {
                return;
            }
            if (rsvVal.size() == 0) {
                return;
            }
        }
        // todo task reminder type 3
        else if (rtcAlarmType == 3) {
            // get todo data
            todoTaskVal = TodoTaskStore.readTodoTaskValues(parentId, ctx, db_help);

            if (todoTaskVal == null) {
                return;
            }
            if (todoTaskVal.size() == 0) {
                return;
            }
        }

        // appointment notification
        if (rtcAlarmType == 0) {
            String strLabel = buildLabel(parentId, ctx, db_help);
            // A blank label becomes " ..." so the title never ends in empty text.
            String strTitle = appointmentDateLabel + "  " + (strLabel.trim().length() != 0 ? strLabel : " ...");

            NotificationHelper.showReminderNotification(ctx, ctx.getString(R.string.text_NC_ID_Notifications_stbar), ctx.getString(R.string.text_NCname_Notifications_stbar), lastUsednotyficationId, strTitle, R.drawable.notify_ico_rsv);
        }
        // support for ToDo notification
        else if (rtcAlarmType == 3) {
            if (todoTaskVal != null && todoTaskVal.size()!= 0) {
                String strTaskTitle = todoTaskVal.getAsString(ctx.getString(R.string.tc_todotask_title));
                String strTitle = appointmentDateLabel + "  " + (strTaskTitle.trim().length() != 0 ? strTaskTitle : " ...");
                NotificationHelper.showReminderNotification(ctx, ctx.getString(R.string.text_NC_ID_Notifications_stbar), ctx.getString(R.string.text_NCname_Notifications_stbar), lastUsednotyficationId, strTitle, R.drawable.task_noty_ico);
            }
        }
    }

    private static int compareEntries(AlarmEntry p1, AlarmEntry p2) {
        return p1.compareTo(p2);
    }

    /** Schedule the alarm shortly after the next midnight that triggers BootCompleteReceiver
     * @param ctx  context
     * @param alarmID id of alarm
     */
    private void scheduleDaily(final Context ctx, int alarmID) {
        Intent intent;
        PendingIntent sender = null;
        String actionString = "hr2gf938uk9fd5";

        AlarmManager alarmM = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        intent = new Intent(ctx, BootCompleteReceiver.class);
        intent.setAction(actionString);

        // 1.0. assign an intent identifier
        intent.setData(Uri.parse("myalarms://" + alarmID));

        sender = PendingIntent.getBroadcast(ctx, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar cal = Calendar.getInstance();
        // set for 00:00:12
        cal.set(Calendar.MILLISECOND, 0);
        // Twelve seconds past midnight, so the alarm lands after the date has changed.
        cal.set(Calendar.SECOND, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // add a day
        cal.add(Calendar.DAY_OF_YEAR, 1);

        // 2.0. setup alarm
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmM, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    /**
     * Schedule an alarm
     * @param ctx          context
     * @param alrmEntry    the alarm info
     * @param tag          request code and data uri id of the alarm
     * @param triggerWakeUp not used
     */
    private void scheduleAlarm(final Context ctx, AlarmEntry alrmEntry, int tag, boolean triggerWakeUp) {
        // Intent
        Intent intent = null;
        String actionString = "AT";
        PendingIntent sender = null;

        // 0.0
        AlarmManager alarmM = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // 1.0: appointment alarms
        if (alrmEntry.getAlarmType() == 0 || alrmEntry.getAlarmType() == 1 || alrmEntry.getAlarmType() == 2) {
            intent = new Intent(ctx, ReminderReceiver2.class);
            intent.setAction(actionString);
        }
        // 1.0: support: ToDo alarm
        else if (alrmEntry.getAlarmType() == 3) {
            intent = new Intent(ctx, ReminderReceiver2.class);
            intent.setAction(actionString);
        }

        // the data uri keeps the pending intents of different alarms apart; extras are not compared
        intent.setData(Uri.parse("myalarms://" + tag));
        intent.putExtra("at", alrmEntry.getAlarmType());

        sender = PendingIntent.getBroadcast(ctx, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmM, AlarmManager.RTC_WAKEUP, alrmEntry.getTimestamp(), sender);
    }

    /**
     * Mark the alarm audio as active and start AlarmAudioService; if the service cannot be started, start it through a background worker
     *
     * @param ctx context
     */
    private void startAlarmAudio(final Context ctx) {
        Context context = ctx;
        Intent alarmAudio = new Intent(context, AlarmAudioService.class);
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("alen", true);
        // commit writes synchronously so the flag is stored before the service starts.
        editor.commit();

        AlarmAudioService.acquireWakeLock(context);
        // If the service cannot be started directly, a WorkManager job asks for it to be started
        // instead; the "alen" flag and wake lock are already set either way.
        try {
            context.startService(alarmAudio);
        } catch (Exception e) {
            // From Android 8.0 (Oreo, API 26), there are restrictions on starting services from the background.
            Data.Builder dataObj = new Data.Builder();
            dataObj.putString("act", "BB");   // Audio Service for Background starter

            WorkRequest bgWrk;
            bgWrk = new OneTimeWorkRequest.Builder(BgWorkerAudio.class).setInputData(dataObj.build()).build();
            WorkManager.getInstance(context).enqueue(bgWrk);
        }
    }

    /**
     * Shows notifications and sends SMS for due reminders, then reschedules the alarms
     *
     * @param ctx context
     */
    public void fireDueReminders(final Context ctx) {
        // 0.0. initialization
        Calendar calRmndTime = Calendar.getInstance();
        long nowTim = System.currentTimeMillis();

        DatabaseHelper db_help_load = new DatabaseHelper(ctx);
        // 0: triggers off while reminders are processed
        DatabaseSetup.setTriggersEnabled(ctx, db_help_load, 0);

        // 1.0. Restore the last used notification ID from the preferences (cycles from 10 to 200)
        SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        int lastUsednotyficationId = settings.getInt(ctx.getString(R.string.shPref_lastUsedRsvNotyficationID), 10);

        // 2.0. loop and check
        ContentValues cntReminder = new ContentValues();
        Iterator<PersonRecord> itrRemindersList2 = null;
        PersonRecord rmd_Val = null;
        boolean smsLibNotInstalled = false;     // controls notification for error in SMS send
        boolean smsLibNotPermitted = false;     // controls notification for error in SMS send
        boolean bAudioRunningFlag = false;      // controls: audio is running

        // init
        ReminderDao.reset(ctx, db_help_load);
        // rsv loop
        itrRemindersList2 = ReminderDao.getDueReminders(ctx, db_help_load, 0).iterator();

        while (itrRemindersList2.hasNext()) {
            rmd_Val = itrRemindersList2.next();
            long appointmentDbId = rmd_Val.getValues().getAsLong(ctx.getString(R.string.tc_rmd_parent_id));
            int alarmType = rmd_Val.getValues().getAsInteger(ctx.getString(R.string.tc_rmd_type));
            String appointmentDateLabel = "";
            long appointmentDateExactMs = 0;

            // read appointment again
            ContentValues rsvVal = null;
            ContentValues todoTaskData = null;

            // analyze alarm: read original appointment and prepare notification label
            if (alarmType == 0 || alarmType == 1 || alarmType == 2) {
                rsvVal = AppointmentDb.getAppointmentValues(appointmentDbId, ctx, db_help_load);
                if (rsvVal == null || rsvVal.size() == 0
                        || rsvVal.getAsInteger(ctx.getString(R.string.tc_rsv_state)) != ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)) {
                    // Cancelled or missing appointments are skipped; their reminder stays
                    // unmarked.
                    continue;
                }
                // java time management
                calRmndTime.set(Calendar.MILLISECOND, 0);
                calRmndTime.set(Calendar.SECOND, 0);
                calRmndTime.set(Calendar.YEAR, rsvVal.getAsInteger(ctx.getString(R.string.tc_rsv_year)));
                calRmndTime.set(Calendar.MONTH, rsvVal.getAsInteger(ctx.getString(R.string.tc_rsv_month)));
                calRmndTime.set(Calendar.DATE, rsvVal.getAsInteger(ctx.getString(R.string.tc_rsv_day)));
                calRmndTime.set(Calendar.HOUR_OF_DAY, rsvVal.getAsInteger(ctx.getString(R.string.tc_rsv_hour)));
                calRmndTime.set(Calendar.MINUTE, rsvVal.getAsInteger(ctx.getString(R.string.tc_rsv_minute)));
                appointmentDateExactMs = calRmndTime.getTimeInMillis();
                appointmentDateLabel = DateTimeFormats.formatFullDateTime(ctx, calRmndTime);
            } else if (alarmType == 3) {
                todoTaskData = TodoTaskStore.readTodoTaskValues(appointmentDbId, ctx, db_help_load);

                if (todoTaskData == null || todoTaskData.size() == 0) {
                    continue;
                }

                // skip tasks that are already done
                if (todoTaskData.getAsInteger(ctx.getString(R.string.tc_todotask_done_ts)) != -1) {
                    continue;
                }

                calRmndTime.setTimeInMillis(todoTaskData.getAsLong(ctx.getString(R.string.tc_todotask_due_ts)));
                appointmentDateExactMs = calRmndTime.getTimeInMillis();
                appointmentDateLabel = DateTimeFormats.formatFullDateTime(ctx, calRmndTime);
            }

            // 1.1.0 SMS reminders (type 1) are sent only while the appointment is at least one minute away
            if (alarmType == 1 && appointmentDateExactMs - nowTim < 60 * 1000) {
                continue;
            }

            boolean bFired = false;

            // 1.2.0  - notification (appointment or ToDo) and audio alarm
            if (alarmType == 0 || alarmType == 2 || alarmType == 3) {
                // The current id is used for this notification and the next one is stored; ids run
                // from 10 to 200 and then wrap to 10.
                int nextNotificationId = lastUsednotyficationId + 1;
                // Each due reminder gets its own id, so several reminders in one run do not
                // replace each other's notification.
                showNotification(ctx, db_help_load, appointmentDbId, appointmentDateLabel, alarmType, lastUsednotyficationId);
                // wrap around the notification identifier
                if (nextNotificationId > 200) {
                    nextNotificationId = 10;
                }

                // audio alarm: do once (not multiple times if there are multiple notifications
                if (bAudioRunningFlag == false) {
                    startAlarmAudio(ctx);
                    bAudioRunningFlag = true;
                }

                lastUsednotyficationId = nextNotificationId;
                bFired = true;
            } else if (alarmType == 1) {
                // check if library is installed
                SmsReminderSender smsSender = new SmsReminderSender();
                if (smsSender.isSmsLibInstalled(ctx) == false) {
                    smsLibNotInstalled = true;
                } else if (smsSender.hasSmsPermissions(ctx) == false) {
                    // check the permissions granted to the library
                    smsLibNotPermitted = true;
                } else {
                    smsSender.sendReminderSms(ctx, db_help_load, appointmentDbId);
                    bFired = true;
                }
            }

            // 2.0. mark the reminder as fired by updating 'last fired' to now()
            if (bFired) {
                cntReminder.clear();
                cntReminder.put(ctx.getString(R.string.tc_rmd_lastfired_ts), System.currentTimeMillis());
                ReminderDao.updateReminder(rmd_Val.getPersonId(), cntReminder, ctx, db_help_load);
            }
        }

        // One error notification covers all failed SMS reminders of this run; when both flags are
        // set the permission text overwrites the install text.
        if (smsLibNotInstalled || smsLibNotPermitted) {
            // fatal - cannot send sms
            String strTitle = "";
            if (smsLibNotInstalled) {
                strTitle = ctx.getString(R.string.text_Err_SmsLibNotInstalled);
            }
            boolean bAddSeparatorLine;
            if (smsLibNotPermitted) {
                strTitle = ctx.getString(R.string.text_Err_SmsLibNotPermited);
                bAddSeparatorLine = true;
            } else {
                bAddSeparatorLine = false;
            }

            // Uses the id already reserved for the next notification and does not advance it.
            NotificationHelper.showTxProblemNotification(ctx, ctx.getString(R.string.text_NC_ID_Notifications_stbar), ctx.getString(R.string.text_NCname_Notifications_stbar), lastUsednotyficationId, strTitle, R.drawable.ic_stbar_autosms_error, bAddSeparatorLine);
        }

        // 3.0. Store the last used notification ID in the preferences
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(ctx.getString(R.string.shPref_lastUsedRsvNotyficationID), lastUsednotyficationId);
        editor.commit();

        // 4.0.  delete expired reminders; setup alarm for next reminder
        rescheduleAll(ctx, db_help_load);

        // 1: triggers on again
        DatabaseSetup.setTriggersEnabled(ctx, db_help_load, 1);
        db_help_load.close();
        // if exception occurs above, this leaves db open
    }

    /**
     * Delete expired reminders, add the reminders of appointments and todo tasks again and schedule the next alarms
     *
     * @param ctx                context
     * @param db_help_load database helper
     */
    public void rescheduleAll(final Context ctx, DatabaseHelper db_help_load) {
        // delete expired reminders
        ReminderDao.deleteExpired(ctx, db_help_load);

        List<ContentValues> listRsvVal = null;

        listRsvVal = AppointmentDb.buildReminderValues(ctx, db_help_load);
        // Replacing instead of inserting avoids duplicate reminder rows when this runs again.
        for (ContentValues cnt : listRsvVal) {
            ReminderDao.replaceReminder(cnt, ctx, db_help_load);
        }

        // add tasks
        listRsvVal = TodoTaskStore.buildTodoReminders(ctx, db_help_load);
        for (ContentValues cnt : listRsvVal) {
            ReminderDao.replaceReminder(cnt, ctx, db_help_load);
        }

        // Set alarms
        scheduleNextAlarms(ctx, db_help_load);
    }

    /**
     * Schedule alarms for the earliest upcoming reminders (at most 11) and the daily alarm
     *
     * @param ctx context
     * @param db_help_load database helper
     */
    public void scheduleNextAlarms(final Context ctx, DatabaseHelper db_help_load) {
        // vars
        Calendar calRmndTime = Calendar.getInstance();
        long nowTim = System.currentTimeMillis();
        int rtcAlarmType;
        long rsvEntryID;

        ArrayList<AlarmEntry> alarmEntryList = new ArrayList<AlarmEntry>();

        SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

        ContentValues cntReminder = new ContentValues();
        Iterator<PersonRecord> itrRemindersListRescheduled = null;
        PersonRecord entry = null;

        // first disable the active alarms
        cancelAlarms(ctx);

        // Argument 1 here and 0 in fireDueReminders pick different reminder sets from ReminderDao.
        itrRemindersListRescheduled = ReminderDao.getDueReminders(ctx, db_help_load, 1).iterator();

        while (itrRemindersListRescheduled.hasNext()) {
            // defaults
            ContentValues rsvValuesForRemndr = null;
            ContentValues todoTaskData = null;

            entry = itrRemindersListRescheduled.next();
            rsvEntryID = entry.getValues().getAsLong(ctx.getString(R.string.tc_rmd_parent_id));
            rtcAlarmType = entry.getValues().getAsInteger(ctx.getString(R.string.tc_rmd_type));

            // read appointment again and check that is valid.
            if (rtcAlarmType == 0 || rtcAlarmType == 1 || rtcAlarmType == 2) {
                rsvValuesForRemndr = AppointmentDb.getAppointmentValues(rsvEntryID, ctx, db_help_load);
                if (rsvValuesForRemndr == null) {
                    continue;
                } else if (rsvValuesForRemndr.size() == 0) {
                    continue;
                }
                calRmndTime.setTimeInMillis(entry.getValues().getAsLong(ctx.getString(R.string.tc_rmd_ts)));
            } else if (rtcAlarmType == 3) {
                todoTaskData = TodoTaskStore.readTodoTaskValues(rsvEntryID, ctx, db_help_load);

                if (todoTaskData == null || todoTaskData.size() == 0) {
                    continue;
                }
            }

            alarmEntryList.add(new AlarmEntry(entry.getPersonId(), rsvEntryID, entry.getValues().getAsLong(ctx.getString(R.string.tc_rmd_ts)), rtcAlarmType));
        }

        // 2.0: sort alarm array
        if (alarmEntryList.size() > 0) {
            // Sorting by timestamp makes the cap below keep the earliest reminders, not the first
            // rows read.
            alarmEntryList.sort((p1, p2) -> compareEntries(p1, p2));

            // 3.0: schedule the alarms; the request code is derived from the alarm time in minutes
            for (int i = 0; i < alarmEntryList.size(); i++) {
                // Request code and data uri id are the alarm time in whole minutes, counted from a
                // fixed epoch offset, so two reminders due in the same minute share one pending
                // intent and the later call replaces the earlier. Example: a timestamp 90,000 ms
                // past the offset gives tag 1.
                scheduleAlarm(ctx, alarmEntryList.get(i), (int) (((alarmEntryList.get(i).timestamp - 1672531201000L) / (1 * 60 * 1000)) % (Integer.MAX_VALUE)), false);

                // Entries are sorted ascending, so this stops after index 10 and at most the 11
                // earliest reminders get an alarm.
                if (i >= 10) {
                    break;
                }
            }
        }

        // 7.0: Schedule the daily alarm after midnight
        scheduleDaily(ctx, 2);
    }
}

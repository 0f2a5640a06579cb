package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

import widgets.ContactCheckBox;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.GroupSelectDialog;
import app.backup.MassMessageDialogs;
import app.backup.PersonRecord;
import app.backup.ServantDao;
import app.backup.SmsDialog;
import app.backup.ThemeUtils;
import app.prefs.SmsReminderSender;

/**
 * Group message: the recipients are the customers of a group, the customers with coming
 * appointments in a group, or the customers booked on a date. Those with a phone number are listed
 * checked; the text written in the SMS dialog goes to the checked ones through the SMS library
 * app, as CsAppMl21Activity.sendSmsToAll does for one day.
 */
public class MassMessageActivity2 extends Activity {
    private final Activity activity = this;
    private DatabaseHelper dbHelper = null;
    /** The recipient rule picked in the target dialog (its button id) and that button's text. */
    private int targetMode = 0;
    private String targetLabel = "";
    private final int dateRequestCode = 12941;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mass_msg_act);
        dbHelper = new DatabaseHelper(getApplicationContext());

        findViewById(R.id.grpmsg_target_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MassMessageDialogs.showMassMessageTargetDialog(activity, v, getString(R.string.text_Recipients), targetCallback);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                composeAndSend();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null)
            dbHelper.close();
    }

    /** arg1 is the picked rule; the group rules then ask for the group, the date rule for the date. */
    final Handler.Callback targetCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            targetMode = msg.arg1;
            targetLabel = (String) msg.obj;
            if (msg.arg1 == R.id.btn_grpmsg_mode_rsvdate) {
                Calendar cal = Calendar.getInstance();
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", R.id.btn_grpmsg_mode_rsvdate);
                intent.putExtra("y", cal.get(Calendar.YEAR));
                intent.putExtra("m", cal.get(Calendar.MONTH));
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, dateRequestCode);
            } else {
                GroupSelectDialog.showGroupSelectDialog(activity, findViewById(R.id.grpmsg_target_btn), dbHelper, groupCallback);
            }
            return false;
        }
    };

    /** obj is the picked group id. */
    final Handler.Callback groupCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long groupId = (Long) msg.obj;
            ArrayList<Long> personIds = new ArrayList<Long>();
            if (targetMode == R.id.btn_grpmsg_mode_cugrp) {
                ArrayList<PersonRecord> customers = CustomerDb.loadCustomerList(activity, dbHelper);
                if (customers != null) {
                    for (PersonRecord pr : customers) {
                        if (pr.getValues().getAsLong(getString(R.string.tc_user_group_id)) == groupId)
                            personIds.add(pr.getPersonId());
                    }
                }
            } else {
                for (PersonRecord pr : AppointmentDb.getUpcomingAppointments(activity, dbHelper)) {
                    if (pr.getValues().getAsLong(getString(R.string.tc_rsv_grp_id)) == groupId)
                        addPersons(personIds, pr.getValues().getAsString(getString(R.string.tc_rsv_persons_list)));
                }
            }
            ContentValues group = ServantDao.getServantValues(groupId, activity, dbHelper);
            String groupName = (group == null) ? "" : group.getAsString(getString(R.string.tc_servant_surname))
                    + group.getAsString(getString(R.string.tc_servant_name));
            showPersons(personIds, targetLabel + ": " + groupName);
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != dateRequestCode || resultCode != RESULT_OK || data == null)
            return;
        int y = data.getIntExtra("y", -1);
        int m = data.getIntExtra("m", -1);
        int d = data.getIntExtra("d", -1);
        if (y == -1 || m == -1 || d == -1)
            return;
        ArrayList<Long> personIds = new ArrayList<Long>();
        for (PersonRecord pr : AppointmentDb.getOkAppointmentsForDay(activity, dbHelper, y, m, d))
            addPersons(personIds, pr.getValues().getAsString(getString(R.string.tc_rsv_persons_list)));
        Calendar cal = Calendar.getInstance();
        cal.set(y, m, d, 1, 0, 0);
        showPersons(personIds, targetLabel + ": " + DateTimeFormats.formatDayMonthYear(activity, cal));
    }

    // adds the persons of one appointment, each person once
    private void addPersons(ArrayList<Long> personIds, String personsList) {
        for (Long id : AppointmentDb.parsePersonIds(personsList)) {
            if (!personIds.contains(id))
                personIds.add(id);
        }
    }

    // one checked row per customer that has a phone number; customers without one are left out
    private void showPersons(ArrayList<Long> personIds, String title) {
        ((Button) findViewById(R.id.grpmsg_target_btn)).setText(title);
        LinearLayout ll = (LinearLayout) findViewById(R.id.data_rows_ll);
        ll.removeAllViews();

        int textColor = ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor);
        LayoutParams lpParams = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.edit_text_height));
        lpParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        lpParams.gravity = Gravity.CENTER_VERTICAL;

        for (Long id : personIds) {
            ContentValues cv = CustomerDb.loadCustomerValues(id, activity, dbHelper);
            if (cv == null || cv.getAsString(getString(R.string.tc_user_tel_no)).trim().isEmpty())
                continue;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            ContactCheckBox cb = new ContactCheckBox(activity, id);
            cb.setButtonDrawable(ThemeUtils.getThemeResourceId(activity, R.attr.cb_custom));
            cb.setChecked(true);
            row.addView(cb, lpParams);
            TextView tv = new TextView(activity);
            tv.setText(CustomerDb.getCustomerDisplayName(activity, dbHelper, id, 2) + "  /  "
                    + cv.getAsString(getString(R.string.tc_user_tel_no)));
            ThemeUtils.setTextViewAppearance(activity, tv, R.style.dataForm_labelStyle);
            tv.setTextColor(textColor);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(tv, lpParams);
            ll.addView(row);
        }
    }

    private void composeAndSend() {
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> numbers = new ArrayList<String>();
        LinearLayout ll = (LinearLayout) findViewById(R.id.data_rows_ll);
        for (int i = 0; i < ll.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) ll.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (!(row.getChildAt(j) instanceof ContactCheckBox) || !((ContactCheckBox) row.getChildAt(j)).isChecked())
                    continue;
                long id = ((ContactCheckBox) row.getChildAt(j)).personId;
                ContentValues cv = CustomerDb.loadCustomerValues(id, activity, dbHelper);
                if (cv == null)
                    continue;
                names.add(CustomerDb.getCustomerDisplayName(activity, dbHelper, id, 2));
                numbers.add(cv.getAsString(getString(R.string.tc_user_tel_no)).trim());
            }
        }
        if (numbers.size() == 0)
            return;

        if (!SmsReminderSender.isSmsLibInstalled(activity)) {
            SmsReminderSender.showSmsLibRequired(activity);
            return;
        }

        SmsDialog.showSmsDialog(activity, getString(R.string.text_GroupMessage),
                DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_sms_sign)), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 != R.id.send_msg_btn || !(msg.obj instanceof String))
                    return false;
                ArrayList<String> messages = new ArrayList<String>();
                for (int i = 0; i < numbers.size(); i++)
                    messages.add((String) msg.obj);
                PhoneList phones = new PhoneList(names, numbers, messages);

                // the messages are sent by the separate SMS library app
                Intent intent = new Intent();
                intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                intent.putExtra("an", getString(R.string.app_name));
                intent.putExtra("cn", phones.getNames());
                intent.putExtra("tn", phones.getNumbers());
                intent.putExtra("ts", phones.getMessages());
                intent.setAction("RUN");
                if (Build.VERSION.SDK_INT < 26) activity.startService(intent);
                else ContextCompat.startForegroundService(activity, intent);
                return false;
            }
        });
    }
}

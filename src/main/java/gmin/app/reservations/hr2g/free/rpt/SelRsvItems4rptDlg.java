/*
 * Lets the user pick a date range and the sections to include in an HTML reservations report, then
 * generates that report and a backup on a worker thread. Date bounds and checkbox choices are kept
 * in the app's private SharedPreferences, so each value is restored the next time the screen
 * opens. initControls restores the values and wires the listeners. Date buttons launch
 * DatePickerAct, and onActivityResult stores the picked day. The OK button checks file access
 * through ActivityResultHelper, then runs ReportTask, which writes the report and backup and
 * reports a failure in a dialog.
 */
package gmin.app.reservations.hr2g.free.rpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gmin.app.reservations.hr2g.free.ActHtmlViewer;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import storage.ActivityResultHelper;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.ThemeUtils;
import app.report.HtmlReports;

/**
 * Activity that backs the report-options dialog; it relies on R.layout.html_rpt_items_dlg
 * containing every view id looked up below.
 */
public class SelRsvItems4rptDlg extends Activity {
    /**
     * Range bounds in epoch milliseconds, with -1 before initControls loads them; being static,
     * they outlive a single instance and are shared by every instance in the process.
     */
    static long fromMillis = -1, toMillis = -1;
    /**
     * Self-reference so anonymous listeners and ReportTask can reach this Activity as a Context.
     */
    Activity activity;
    /**
     * Anchor day and span that ReportTask uses to build its period; onCreate fills them from the
     * launching intent or from today, with spanDays defaulting to 7.
     */
    static int year, month, day, spanDays;

    public SelRsvItems4rptDlg() {
        activity = this;
    }

    /**
     * Greys out and disables the date buttons, the OK button and every checkbox, so nothing can be
     * changed while a report runs; passing true restores full opacity.
     */
    private void setButtonsEnabled(boolean enabled)
    {
        float alpha = enabled ? 1.0f : 0.79f;
        findViewById(R.id.html_from_btn).setEnabled(enabled);
        findViewById(R.id.html_from_btn).setAlpha(alpha);
        findViewById(R.id.html_to_btn).setEnabled(enabled);
        findViewById(R.id.html_to_btn).setAlpha(alpha);
        findViewById(R.id.dlg_ok_btn).setEnabled(enabled);
        findViewById(R.id.dlg_ok_btn).setAlpha(alpha);
        // Only RelativeLayout rows that are direct children of the container are searched, and
        // only CheckBoxes that are direct children of those rows are toggled; deeper nesting is
        // skipped.
        for (int i = 0; i < ((LinearLayout) this.findViewById(R.id.html_items_dialog1)).getChildCount(); i++) {
            if (((LinearLayout) this.findViewById(R.id.html_items_dialog1)).getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout row = ((RelativeLayout) ((LinearLayout) this.findViewById(R.id.html_items_dialog1)).getChildAt(i));

                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof CheckBox) {
                        row.getChildAt(j).setEnabled(enabled);
                    }
                }
            }
        }
    }

    /**
     * Restores saved range and checkbox states into the views, writes defaults for missing dates,
     * and then attaches listeners; it needs setContentView to have run first.
     */
    void initControls() {
        SharedPreferences sp = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Calendar cal = Calendar.getInstance();
        // A stored value of 0 (the default when the key is absent) means no range was saved yet,
        // so defaults are written back at once.
        fromMillis = sp.getLong(getString(R.string.appShPref_htmlDlg_from), 0);
        if (fromMillis > 0) {
            cal.setTimeInMillis(fromMillis);
        }
        else{
            // Default start is today at 00:00:00 local time; commit writes synchronously so the
            // default exists before any later read.
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MINUTE, 0);cal.set(Calendar.HOUR_OF_DAY, 0);
            editor.putLong(getString(R.string.appShPref_htmlDlg_from), cal.getTimeInMillis());
            editor.commit();
            fromMillis = cal.getTimeInMillis();
        }
        ((Button) findViewById(R.id.html_from_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, cal));

        toMillis = sp.getLong(getString(R.string.appShPref_htmlDlg_to), 0);
        if (toMillis > 0) {
            cal.setTimeInMillis(toMillis);
        }
        else{
            // The default end is built on the same Calendar, which still holds the start date from
            // the block above. From 1 March 00:00 it becomes 23:59 on 31 March (30 days later),
            // and this also applies when the start came from preferences.
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MINUTE, 59);cal.set(Calendar.HOUR_OF_DAY, 23);cal.add(Calendar.DATE, 30);
            editor.putLong(getString(R.string.appShPref_htmlDlg_to), cal.getTimeInMillis());
            editor.commit();
            toMillis = cal.getTimeInMillis();
        }

        ((Button) findViewById(R.id.html_to_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, cal));

        ((CheckBox) findViewById(R.id.groups_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), true));
        ((CheckBox) findViewById(R.id.customers_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), true));
        ((CheckBox) findViewById(R.id.services_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), true));
        ((CheckBox) findViewById(R.id.payments_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), true));

        ((CheckBox) findViewById(R.id.rsv_dur_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlRsv_dur), true));
        ((CheckBox) findViewById(R.id.rsv_title_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlRsv_title), true));
        ((CheckBox) findViewById(R.id.rsv_participants_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlRsv_participants), true));
        ((CheckBox) findViewById(R.id.rsv_srvcs_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlRsv_srvcs), true));
        ((CheckBox) findViewById(R.id.rsv_desc_cb)).setChecked(sp.getBoolean(getString(R.string.appShPref_htmlRsv_desc), true));

        // Opens the date picker preset to the current start day; request code 17485 is what
        // onActivityResult matches to update the start bound.
        findViewById(R.id.html_from_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(activity, DatePickerAct.class);
                // The button id goes along under "svi" so the picker receives which button
                // launched it.
                in.putExtra("svi", view.getId());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(fromMillis);
                in.putExtra("y",cal.get(Calendar.YEAR));
                in.putExtra("m",cal.get(Calendar.MONTH));
                in.putExtra("d",cal.get(Calendar.DATE));
                startActivityForResult(in, 17485);
            }
        });
        // Same as the start button, but with request code 17486 so the result updates the end
        // bound.
        findViewById(R.id.html_to_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(activity, DatePickerAct.class);
                in.putExtra("svi", view.getId());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(toMillis);
                in.putExtra("y",cal.get(Calendar.YEAR));
                in.putExtra("m",cal.get(Calendar.MONTH));
                in.putExtra("d",cal.get(Calendar.DATE));
                startActivityForResult(in, 17486);
            }
        });
        ((CheckBox) findViewById(R.id.groups_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), ischecked);
                editor.commit();
            }
        });

        ((CheckBox) findViewById(R.id.customers_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), ischecked);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.services_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), ischecked);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.payments_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), ischecked);
                editor.commit();
            }
        });

        ((CheckBox) findViewById(R.id.rsv_dur_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_dur), ischecked);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_title), ischecked);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_participants_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_participants), ischecked);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_srvcs_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_srvcs), ischecked);
                editor.commit();
            }
        });
        ((CheckBox) findViewById(R.id.rsv_desc_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean ischecked) {
                SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_desc), ischecked);
                editor.commit();
            }
        });

        // Starting a report needs file access: without it the access request is launched and the
        // report is retried from onActivityResult once access is granted.
        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityResultHelper resultHelper = new ActivityResultHelper();
                if (resultHelper.hasFileAccess(activity) == false) {
                    resultHelper.requestFileAccess(activity);
                } else {
                    new ReportTask(activity, "...").execute();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) {
            return;
        }
        // When access now exists, the backup path is migrated, controls are disabled, and the OK
        // listener runs again so the report starts without another tap.
        if (requestCode == ActivityResultHelper.REQUEST_ACCESS) {
            // file access was granted: retry the report
            ActivityResultHelper resultHelper = new ActivityResultHelper();
            resultHelper.handleResult(activity, intent);
            if (resultHelper.hasFileAccess(getApplicationContext())) {
                DatabaseInitializer.migrateBackupPath(getApplicationContext());
                setButtonsEnabled(false);
                findViewById(R.id.dlg_ok_btn).callOnClick();
            }
            return;
        }
        if (requestCode == 17485) {
            if (intent != null) {
                // A "y" extra that is missing or not positive means no date came back, so the
                // stored start stays unchanged.
                if (intent.getIntExtra("y", -1) > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(intent.getIntExtra("y", -1), intent.getIntExtra("m", -1), intent.getIntExtra("d", -1));
                    // Start bounds are normalized to the beginning of the picked day (00:00:00)
                    // before they are saved and shown.
                    calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MINUTE, 0);calendar.set(Calendar.HOUR_OF_DAY, 0);
                    fromMillis = calendar.getTimeInMillis();
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                    editor.putLong(getString(R.string.appShPref_htmlDlg_from), calendar.getTimeInMillis());
                    editor.commit();

                    ((Button) findViewById(R.id.html_from_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, calendar));
                }
            }
        } else if (requestCode == 17486) {
            if (intent != null) {
                if (intent.getIntExtra("y", -1) > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(intent.getIntExtra("y", -1), intent.getIntExtra("m", -1), intent.getIntExtra("d", -1));
                    // End bounds are normalized to 23:59:00 of the picked day, so a range whose
                    // start and end fall on the same day still covers that whole day.
                    calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MINUTE, 59);calendar.set(Calendar.HOUR_OF_DAY, 23);
                    toMillis = calendar.getTimeInMillis();
                    SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                    editor.putLong(getString(R.string.appShPref_htmlDlg_to), calendar.getTimeInMillis());
                    editor.commit();

                    ((Button) findViewById(R.id.html_to_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, calendar));
                }
            }
        }
        // After a date change the OK button is enabled only when start is not after end. A
        // reversed range, such as a start of the 10th and an end of the 9th, leaves it disabled at
        // reduced image alpha.
        if (fromMillis > toMillis) {
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setEnabled(false);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha(100);
        }
        else
        {
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setEnabled(true);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha(255);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied and the title feature requested before setContentView, because
        // window features must be requested before content is added.
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.html_rpt_items_dlg);
        // -1 is the sentinel for "no anchor day supplied".
        year = -1;
        month = -1;
        day = -1;
        spanDays = 7;
        if (getIntent() != null) {
            // "vd" overrides the default 7-day span when the launching intent carries it.
            spanDays = getIntent().getIntExtra("vd", 7);
        }
        if (getIntent() != null) {
            // The anchor day is taken from the intent only if all three of year, month and day are
            // present.
            if (getIntent().hasExtra("y") && getIntent().hasExtra("m") && getIntent().hasExtra("d")) {
                year = getIntent().getIntExtra("y", -1);
                month = getIntent().getIntExtra("m", -1);
                day = getIntent().getIntExtra("d", -1);
            }
        }
        // Fallback when the intent lacks the full date: any extra that is present is still used,
        // and each missing field defaults to today's value.
        if (year == -1) {
            Calendar calendar = Calendar.getInstance();
            year = this.getIntent().getIntExtra("y", calendar.get(Calendar.YEAR));
            month = this.getIntent().getIntExtra("m", calendar.get(Calendar.MONTH));
            day = this.getIntent().getIntExtra("d", calendar.get(Calendar.DATE));
        }
        initControls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Builds the HTML report and a backup off the UI thread. onPreExecute and onPostExecute run on
     * the UI thread and disable and re-enable the controls around the work.
     */
    class ReportTask extends AsyncTask<Void, Void, Integer> {
        Activity activity;
        String title;
        /**
         * Both results start empty; onPostExecute treats only the exact "file not saved" string as
         * failure, so an empty value counts as success.
         */
        String reportPath = "";
        String saveResult = "";

        public ReportTask(Activity act, String t) {
            activity = act;
            title = t;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            DatabaseHelper dbHelper = new DatabaseHelper(SelRsvItems4rptDlg.this.getApplicationContext());
            DatabaseInitializer dbInitializer = new DatabaseInitializer(SelRsvItems4rptDlg.this.getApplicationContext());
            int result = 1;
            if (activity != null) {

                // Period start is the anchor day at hour 1, with minutes and seconds left at the
                // current time of day.
                Calendar at = Calendar.getInstance();
                at.set(Calendar.YEAR, year);
                at.set(Calendar.MONTH, month);
                at.set(Calendar.DATE, day);
                at.set(Calendar.HOUR_OF_DAY, 1);

                Calendar bt = Calendar.getInstance();
                bt.set(Calendar.YEAR, year);
                bt.set(Calendar.MONTH, month);
                bt.set(Calendar.DATE, day);
                // Period end is midnight at the start of the anchor day plus spanDays. With an
                // anchor of 10 June and a span of 7, it is 17 June 00:00.
                bt.set(Calendar.SECOND, 0); bt.set(Calendar.MINUTE, 0);bt.set(Calendar.HOUR_OF_DAY, 0);

                bt.add(Calendar.DATE, spanDays);
                try {
                    // Any exception during export or the viewer wait stores the "not saved" string
                    // in reportPath, and the backup step below still runs.
                    reportPath = HtmlReports.exportPeriodReport(activity,
                            dbHelper,
                            dbInitializer, 1L, at, bt, true);

                    ActHtmlViewer.prepare();
                    // wait at most 7 seconds while the viewer is pending
                    long t = System.currentTimeMillis();
                    while (ActHtmlViewer.isPending()) {
                        if (System.currentTimeMillis() - t <  7000L) {
                            Thread.sleep(50L);
                        } else {
                            break;
                        }
                    }

                } catch (Exception ex) {
                    reportPath = activity.getString(R.string.text_file_not_saved);
                }
                try {
                    // File access is checked again before the backup; without access it is
                    // requested instead, and saveResult stays empty.
                    Thread.sleep(250);
                    ActivityResultHelper resultHelper = new ActivityResultHelper();
                    if (resultHelper.hasFileAccess(SelRsvItems4rptDlg.this.activity) == false) {
                        resultHelper.requestFileAccess(SelRsvItems4rptDlg.this.activity);
                    } else {
                        saveResult = HtmlReports.exportBackup(activity, dbHelper, true);
                    }
                } catch (Exception ex) {
                    // A backup failure is recorded the same way, as the "not saved" marker string.
                    saveResult = activity.getString(R.string.text_file_not_saved);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            setButtonsEnabled(true);
            String notSaved = activity.getString(R.string.text_file_not_saved);
            if (notSaved.equals(reportPath) || notSaved.equals(saveResult)) {
                String msg = activity.getString(R.string.text_file_not_saved);
                HtmlReports.showResultDialog(activity, true, msg);
            }
        }

        @Override
        protected void onPreExecute() {
            if (activity == null) {
                return;
            }
            setButtonsEnabled(false);
        }

    }

}

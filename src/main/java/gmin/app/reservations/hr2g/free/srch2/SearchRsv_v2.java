/*
 * Lets the user search appointments in a date range, either by picking a customer by name or by
 * free text, and then view, delete or export the results as an HTML report. The customer list is
 * loaded once in onCreate into customerMap, and typed names are matched against it to find a
 * customer id. Each search runs in a SearchTask, which disables the buttons, queries off the main
 * thread and posts a new SearchAdapter back through the shared handler. Options, deletion and
 * folder-access results all end by re-running a search or an export through menuCallback or
 * onSearchClicked.
 */
package gmin.app.reservations.hr2g.free.srch2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.RowSelectionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import storage.ActivityResultHelper;
import app.report.HtmlReports;
import app.search.Appointment;
import app.search.DetailsBinder;
import app.search.SearchAdapter;

import app.backup.AdBanner;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.GroupMode;
import app.backup.NameSuggestionAdapter;
import app.backup.ProductExpiry;
import app.backup.SearchOptionsDialog;
import app.backup.ThemeUtils;
import app.backup.TimestampedMap;

public class SearchRsv_v2 extends Activity {

    /**
     * List that shows the search results; it receives a fresh adapter from each SearchTask run.
     */
    private RecyclerView rowsView;
    /**
     * Replaced by every SearchTask run and cast to SearchAdapter wherever selection or deletion is
     * handled; null until the first search finishes.
     */
    private RecyclerView.Adapter rowsAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Holds either a customer name (user mode) or free search text (text mode); its content is
     * what every search and export reads.
     */
    AutoCompleteTextView customerEdit;
    private AdView adView;

    /**
     * Created during construction on the main thread, so runnables posted to it from SearchTask
     * run on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * At most one search is kept here; every new search cancels the previous one before replacing
     * it.
     */
    SearchTask searchTask = null;
  private static ArrayAdapter<String> nameAdapter;

    /**
     * Opens the app's database helper; configuration values are read separately into settings.
     */
    DatabaseInitializer settingsStore = null;
    DatabaseHelper dbHelper = null;
    /**
     * Configuration values read in onCreate; the report export reads the backup folder path from
     * them.
     */
    ContentValues settings = null;

    /**
     * Static, so it keeps the last built name list across instances until onCreate rebuilds it in
     * user mode.
     */
    private static String [] customerNames;


    /**
     * Customer id mapped to "surname name", filled by loadUsers; name lookups compare trimmed
     * values against these entries.
     */
    private TimestampedMap<Long, String> customerMap = new TimestampedMap();

    /**
     * Set to -1 in onCreate and used as the "no customer found" baseline: a lookup that finds no
     * match leaves the id equal to this value and the search or export is skipped.
     */
    long selectedUserId = -1;
    /**
     * Customer id passed in the "cid" extra; when present, its name is put into customerEdit after
     * setup.
     */
    long initialCustomerId = -1;

    /**
     * Start and end of the searched range, loaded from stored timestamps in onCreate and updated
     * by the date picker results.
     */
    Calendar fromDate = null;
    Calendar toDate = null;

    Activity activity = this;
    /**
     * Mode constants; MODE_BY_USER is 0 so a missing "md" extra in onCreate falls back to user
     * mode.
     */
    public static int MODE_BY_TEXT = 1;
    public static int MODE_BY_USER = 0;
    /**
     * Static, so its value carries over between instances; onCreate always overwrites it from the
     * launching intent.
     */
    private static int searchMode  = MODE_BY_USER;

    /**
     * Request code shared by both date buttons; the "svi" extra in the result tells which button
     * started the picker.
     */
    final private int datePickerRequest = 9300;
    /**
     * Handles choices from the options dialog, and is also called directly from onActivityResult
     * to retry an export once folder access is granted.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            String val;
            switch (msg.arg1) {
                // Changing any of these option checkboxes re-runs a text search with the current
                // text; blank text returns false and nothing runs.
                case R.id.opt_highlight_cb:
                case R.id.opt_title_cb:
                case R.id.opt_descr_cb:
                    val = customerEdit.getText().toString();
                    if (val == null || val.trim().isEmpty()) return false;
                    if (searchTask != null && !searchTask.isCancelled()) {
                        searchTask.cancel(true);
                    }
                    searchTask = new SearchTask(handler, val, GroupMode.BY_TEXT);
                    searchTask.execute();
                    break;

                // Switches the adapter between normal and selection mode and swaps the OK button
                // for the delete button to match; does nothing before the first search has
                // produced an adapter.
                case R.id.srch_opt_del:
                    if (rowsAdapter ==null)return true;
                    ((SearchAdapter) rowsAdapter).toggleSelectionMode();
                    if (((SearchAdapter) rowsAdapter).isSelectionMode()) {
                        findViewById(R.id.ok_btn).setVisibility(View.GONE);
                        findViewById(R.id.delBtn_btn).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    }
                    break;

                // Exports the current results as an HTML report. In user mode the typed name must
                // match a customer, otherwise the lookup leaves selectedUser at selectedUserId and
                // nothing is exported; text mode always exports.
                case R.id.srch_opt_save:
                    String name = customerEdit.getText().toString().trim();
                    long selectedUser = selectedUserId;
                    if (searchMode == SearchRsv_v2.MODE_BY_USER) {
                        for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                            if (name.equals(entry.getValue().trim())) {
                                selectedUser = entry.getKey();
                                break;
                            }
                        }
                    }
                    if (selectedUser != selectedUserId || searchMode == SearchRsv_v2.MODE_BY_TEXT) {
                        String text = customerEdit.getText().toString();
                        String filter = text == null ? "" : text.trim();

                        String fileName;
                        if (searchMode == SearchRsv_v2.MODE_BY_USER) {
                            // Spaces become underscores, so a customer "A B" gives
                            // "A_B-YYYYMMDD-YYYYMMDD.html", where %tY%tm%td prints the four-digit
                            // year and two-digit month and day of each range end.
                            name = name.replace(" ", "_");
                            fileName = name + "-" +
                                    String.format(Locale.getDefault(),"%tY%tm%td", fromDate, fromDate, fromDate) +
                                    "-" +
                                    String.format(Locale.getDefault(),"%tY%tm%td", toDate, toDate, toDate) +
                                    ".html";
                        } else {
                            fileName = getString(R.string.text_TextSearch_htmlPrefix) + "-" +
                                    String.format(Locale.getDefault(),"%tY%tm%td", fromDate, fromDate, fromDate) +
                                    "-" +
                                    String.format(Locale.getDefault(),"%tY%tm%td", toDate, toDate, toDate) +
                                    ".html";
                        }

                        // Without folder access, the access request is started instead;
                        // onActivityResult stores the grant and calls this case again, so the
                        // export finishes after the user agrees.
                        ActivityResultHelper oArh = new ActivityResultHelper();
                        if (!oArh.hasFolderAccess(activity)) {
                            oArh.requestFolderAccess(activity);
                        } else {
                            HtmlReports.exportFilteredReport(activity, dbHelper, selectedUser, fromDate, toDate,
                                    settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)),
                                    fileName, filter, searchMode);
                        }
                    }
                    break;

            }
            return true;
        }
    };

    /**
     * Runs after the delete confirmation; only the OK button's arg1 continues, any other choice
     * returns false and deletes nothing.
     */
    final Handler.Callback deleteCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) {
                return false;
            }

            // Delete all selected appointments
            for (long appId : ((SearchAdapter) rowsAdapter).getSelectedIds()) {
                // Each selected appointment id is deleted one at a time; the search below then
                // rebuilds the list so the deleted rows disappear.
                AppointmentDb.deleteAppointment(appId, activity, dbHelper);
            }

            // Refresh the list
            onSearchClicked((ImageView) findViewById(R.id.search_btn));
            return true;
        }
    };

    /**
     * Fills customerMap with every row of the user table, using the resource-defined column names
     * for first and last name.
     */
    @SuppressLint("Range")
    private boolean loadUsers() {
        TimestampedMap<Long, String> txtAdapterData = new TimestampedMap();
        String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        String[] columns = {"_id",
      getApplicationContext().getResources().getString(R.string.tc_user_name),
      getApplicationContext().getResources().getString(R.string.tc_user_surname)
        };
        Cursor cr = dbHelper.getReadableDatabase().query(tableName, columns, null,
                null, null, null, null, null);

        // Cleared before filling so reloading never leaves stale customers in the map.
        customerMap.clear();
        customerMap.setTimestamp(selectedUserId);
        if (cr != null && cr.moveToFirst()) {
            Long rowKey = new Long(0);
            do {
                // Stored as surname, a space, then first name; lookups elsewhere compare the
                // trimmed text in this form.
                customerMap.put(cr.getLong(cr.getColumnIndex("_id")), cr.getString(
                        cr.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname)))
                        + " " +
                        cr.getString(
                                cr.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name)))
                );
            } while (cr.moveToNext());
        }
        // Closed after the loop; when the table is empty, moveToFirst fails and the map simply
        // stays empty.
        if (cr != null) cr.close();

        return true;
    }

    /**
     * Closes the screen with a result whose y, m and d extras are -1 and whose to_time is empty.
     */
    public boolean onOkClicked(View v) {
        if (v.getId() == R.id.ok_btn) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("y", -1);
            resultIntent.putExtra("m", -1);
            resultIntent.putExtra("d", -1);
            resultIntent.putExtra("to_time", "");
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        return true;

    }

    /**
     * Starts a search from the current field text. Empty text does nothing. In user mode the
     * trimmed text must equal a customer name exactly; if no name matches, user stays equal to
     * selectedUserId and the method returns without searching.
     */
    public boolean onSearchClicked(View v) {
        if (v.getId() == R.id.search_btn) {

            String val = customerEdit.getText().toString();
            if (val == null || val.isEmpty()) {
                return true;
            }
            val = val.trim();
            long user = selectedUserId;
            if (searchMode == SearchRsv_v2.MODE_BY_USER) {
                for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                    if (val.equals(entry.getValue().trim())) {
                        user = entry.getKey();
                        break;
                    }
                }
            }

            if (user == selectedUserId && searchMode != SearchRsv_v2.MODE_BY_TEXT) {
                return true;
            }
            // Any running search is cancelled first so that only the newest result is shown.
            if (searchTask != null && !searchTask.isCancelled()) {
                searchTask.cancel(true);
            }
            searchTask = null;
            if (searchMode == SearchRsv_v2.MODE_BY_USER) {
                searchTask = new SearchTask(handler, user, GroupMode.BY_USER);
            } else {
                // Text mode reads the field again without trimming, so the raw text, surrounding
                // spaces included, becomes the search filter.
                val = customerEdit.getText().toString();
                if (val == null || val.isEmpty()) {
                    return true;
                }
                searchTask = new SearchTask(handler, val, GroupMode.BY_TEXT);
            }
            searchTask.execute();
            return true;
        }
        return true;
    }




    /**
     * Handles three kinds of result, each only when resultCode is RESULT_OK: folder access for the
     * export, a picked date, and request code 8940, which re-runs the search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == ActivityResultHelper.REQUEST_ACCESS) {
            ActivityResultHelper oArh = new ActivityResultHelper();
            // The grant is stored first; the backup path is migrated and the export retried only
            // if access then checks as granted.
            oArh.storeFolderResult(activity, data);
            if (oArh.hasFolderAccess(getApplicationContext())) {
                DatabaseInitializer.migrateBackupPath(getApplicationContext());
                Message msg = new Message();
                msg.arg1 = R.id.srch_opt_save;
                menuCallback.handleMessage(msg);
            }
            return;
        }


        // All four extras must be present; otherwise the date result is ignored.
        if (
                requestCode == this.datePickerRequest &&
                        data.hasExtra("svi") && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")
                        ) {
            // The start date is set to 00:00:00 of the chosen day and the end date to 23:56:00,
            // and each is stored so the next opening of the screen starts from the same range.
            if (data.getIntExtra("svi", 0) == R.id.hdr_from_date_btn ) {
                fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                fromDate.set(Calendar.MINUTE, 0);
                fromDate.set(Calendar.SECOND, 0);
                RowSelectionHelper.storeTimestamp(getApplicationContext(),true, fromDate.getTimeInMillis());
            } else {
                toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                toDate.set(Calendar.HOUR_OF_DAY, 23);
                toDate.set(Calendar.MINUTE, 56);
                toDate.set(Calendar.SECOND, 0);
                RowSelectionHelper.storeTimestamp(getApplicationContext(),false, toDate.getTimeInMillis());
            }

            ((TextView) findViewById(R.id.hdr_from_date_btn)).setText(
                    DateTimeFormats.formatDayMonthYear(activity, fromDate)
            );
            ((TextView) findViewById(R.id.hdr_to_date_btn)).setText(
                    DateTimeFormats.formatDayMonthYear(activity, toDate)
            );

            // In user mode the search re-runs only when the field holds an exact customer name;
            // text mode always re-runs with the new range.
            if (searchMode == SearchRsv_v2.MODE_BY_USER) {
                String val = customerEdit.getText().toString().trim();
                for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                    if (val.equals(entry.getValue().trim())) {
                        onSearchClicked((ImageView) findViewById(R.id.search_btn));
                        break;
                    }
                }
            } else if (searchMode == SearchRsv_v2.MODE_BY_TEXT) {
                onSearchClicked((ImageView) findViewById(R.id.search_btn));
            }

        }
        if (requestCode == 8940) {

            onSearchClicked((ImageView) findViewById(R.id.search_btn));
        }

    }


    /**
     * Re-runs the current search through the search button's click listener after a configuration
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findViewById(R.id.search_btn).performClick();
    }


    /**
     * Setup order matters: the layout must be set before any findViewById call, customerEdit
     * before the date handlers may use it, the dates before their labels are written, and the
     * customers loaded before the autocomplete is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_rsv_v2);

        // The ad banner is hidden when ProductExpiry.canStartTrial returns true and shown
        // otherwise.
        if (ProductExpiry.canStartTrial(activity)) {
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            AdBanner oAd = new AdBanner();
            oAd.showBottomBanner(activity, (LinearLayout) findViewById(R.id.adViewContainer));
        }

        if (this.getIntent() != null) {
            initialCustomerId = this.getIntent().getLongExtra("cid", -1);
        }
        if (this.getIntent() != null) {
            // Mode comes from the "md" extra, defaulting to 0, which is MODE_BY_USER.
            searchMode = this.getIntent().getIntExtra("md", 0);
        }
        settingsStore = new DatabaseInitializer(getApplicationContext());

        settings = DatabaseInitializer.readConfigValues(getApplicationContext());

        dbHelper = new DatabaseHelper(getApplicationContext());

        layoutManager = new LinearLayoutManager(this);
        rowsView = findViewById(R.id.rows_recycler_view);
        rowsView.setLayoutManager(layoutManager);
        customerEdit = findViewById(R.id.customer_edit);                // activity result handling might access the field customerEdit
        customerEdit.setHint(searchMode == SearchRsv_v2.MODE_BY_USER ?  getApplicationContext().getResources().getString(R.string.text_enter_personname_prompt):  getApplicationContext().getResources().getString(R.string.text_enter_text_prompt));

        selectedUserId = -1;

        // Both date buttons open DatePickerAct with the current date of their own bound and tag
        // the request with their view id in "svi".
        findViewById(R.id.hdr_from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent( getApplicationContext(), DatePickerAct.class );
                pick.putExtra("svi", R.id.hdr_from_date_btn);
                pick.putExtra("y", fromDate.get(Calendar.YEAR) );
                pick.putExtra("m", fromDate.get(Calendar.MONTH) );
                pick.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH) );
                startActivityForResult(pick, datePickerRequest);
            }
        });

        findViewById(R.id.hdr_to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent( getApplicationContext(), DatePickerAct.class );
                pick.putExtra("svi", R.id.hdr_to_date_btn);
                pick.putExtra("y", toDate.get(Calendar.YEAR) );
                pick.putExtra("m", toDate.get(Calendar.MONTH) );
                pick.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH) );
                startActivityForResult(pick, datePickerRequest);
            }
        });


        ImageView imageView = findViewById(R.id.search_btn);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSearchClicked(v);
                }
            });

        ((ImageButton) findViewById(R.id.delBtn_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rowsAdapter ==null)return;
                if (((SearchAdapter) rowsAdapter).getSelectedIds() == null ||
                        ((SearchAdapter) rowsAdapter).getSelectedIds().isEmpty())return;
                DeleteConfirmDialog.showDeleteDialog(
                        view, "?",
                        "",
                        deleteCallback,
                        false
                );
            }
        });
        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkClicked(view);
            }
        });


        // Dates are loaded only when still null, from timestamps stored by RowSelectionHelper:
        // true for the start bound, false for the end bound.
        if (this.fromDate == null) {
            this.fromDate = Calendar.getInstance();
            this.fromDate.setTimeInMillis(RowSelectionHelper.getStoredTimestamp(getApplicationContext(), true));
        }

        if (this.toDate == null) {
            this.toDate = Calendar.getInstance();
            this.toDate.setTimeInMillis(RowSelectionHelper.getStoredTimestamp(getApplicationContext(), false));
        }

        ((TextView) findViewById(R.id.hdr_from_date_btn)).setText(
                DateTimeFormats.formatDayMonthYear(activity, fromDate)
        );
        ((TextView) findViewById(R.id.hdr_to_date_btn)).setText(
                DateTimeFormats.formatDayMonthYear(activity, toDate)
        );


        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchOptionsDialog oSrch = new SearchOptionsDialog();
                oSrch.showSearchOptions(activity, menuCallback, fromDate, toDate, searchMode == SearchRsv_v2.MODE_BY_TEXT);
            }
        });


        loadUsers();
        // The autocomplete list and its watcher are set up only in user mode with at least one
        // customer, so in text mode typing never starts a search by itself.
        if (searchMode == SearchRsv_v2.MODE_BY_USER && ! customerMap.isEmpty()) {
            int ndx = 0;
            customerNames = new String[customerMap.size()];
            for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                customerNames[ndx++] = entry.getValue().trim();
            }
            customerEdit = (AutoCompleteTextView) findViewById(R.id.customer_edit);

            // The suggestion adapter gets both the names and the map of ids to names.
            nameAdapter = new NameSuggestionAdapter(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    customerNames,
                    customerMap           // pass the map here
            );

            customerEdit.setAdapter(nameAdapter);
            customerEdit.addTextChangedListener(
                    new TextWatcher() {
                        // As soon as the trimmed text equals a customer name, the keyboard is
                        // hidden and a search for that customer's id starts, cancelling any search
                        // that is still running.
                        public void afterTextChanged(Editable s) {
                            String val = customerEdit.getText().toString().trim();
                            for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                                if (val.equals(entry.getValue().trim())) {

                                    ThemeUtils.hideKeyboard(activity, customerEdit);
                                    if (searchTask != null && !searchTask.isCancelled()) {
                                        searchTask.cancel(true);
                                    }
                                    searchTask = null;
                                    searchTask = new SearchTask(handler, entry.getKey(), GroupMode.BY_USER);
                                    searchTask.execute();
                                    break;

                                }
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    }
            );

        }

        // Prefills the field with the customer passed in "cid"; in user mode this happens after
        // the watcher is attached, so setText itself starts the search.
        if (initialCustomerId != -1) {
            for (Map.Entry<Long, String> entry : customerMap.entrySet()) {
                if (entry.getKey() == initialCustomerId) {

                    customerEdit.setText(entry.getValue());
                    break;

                }
            }
        }

    }


    /**
     * Shows the search options dialog instead of a menu and returns false so no options menu is
     * displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchOptionsDialog oSrch = new SearchOptionsDialog();
        oSrch.showSearchOptions(activity, menuCallback, fromDate, toDate, searchMode == SearchRsv_v2.MODE_BY_TEXT);
        return false;
    }


    /**
     * Cancels any running search before closing the database helper, then sets a result with -1
     * date extras.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();

        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        searchTask = null;

        if (dbHelper != null) dbHelper.close();
        Intent resultIntent = new Intent();

        resultIntent.putExtra("y", -1);
        resultIntent.putExtra("m", -1);
        resultIntent.putExtra("d", -1);
        resultIntent.putExtra("to_time", "");
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Back first leaves selection mode and restores the OK button; only a second back press,
     * outside selection mode, closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rowsAdapter != null && ((SearchAdapter) rowsAdapter).isSelectionMode()  ) {
                ((SearchAdapter) rowsAdapter).toggleSelectionMode();
                findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                return true;
            }

            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();

    }

    /**
     * Runs a search each time the screen starts, so results follow the current text and stored
     * date range.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onSearchClicked(findViewById(R.id.search_btn));
    }



    /**
     * Runs one search: in user mode with a customer id and empty filter text, in text mode with
     * the text and user id -1. The mode value is passed on to DetailsBinder.queryAppointments
     * unchanged.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {
        private Handler handler;
        private String filterText;
        private long userId = -1;
        GroupMode mode;

        public SearchTask(Handler handler, long userId, GroupMode mode) {
            this.filterText = "";
            this.userId = userId;
            this.handler = handler;
            this.mode = mode;
        }
        public SearchTask(Handler handler, String filterText, GroupMode mode) {
            this.filterText = filterText;
            this.userId = -1;
            this.handler = handler;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * UI changes are posted through the handler because this method runs off the main thread;
         * the search and OK buttons stay disabled until onPostExecute posts their re-enabling.
         */
        @Override
        protected Integer doInBackground(Void... data) {
            if (handler == null) return 0;

            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(false);
                            ((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(false);

                            ThemeUtils.hideKeyboard(activity, customerEdit);
                        }
                    }
            );

            try {
                // Short pause before querying; an interruption, for example from cancel(true), is
                // ignored and the query still runs.
                Thread.sleep(200);
            } catch (Exception ignore) {}

            long startTime = System.currentTimeMillis();

            DetailsBinder db = new DetailsBinder();
            // The query reads fromDate and toDate as milliseconds, so date changes made while a
            // search runs may or may not be seen by it.
            ArrayList<Appointment> al = db.queryAppointments(userId, mode, handler, activity, dbHelper,  settings,
           fromDate.getTimeInMillis(), toDate.getTimeInMillis(), filterText );

            rowsAdapter = new SearchAdapter(
                    SearchRsv_v2.this,
                    dbHelper,
                    al,
                    filterText
            );

            if (rowsAdapter == null)
                return 1;

            // The new adapter is attached on the main thread; the activity's rowsAdapter field
            // already points to it, so selection and deletion work on these results.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rowsView.setAdapter(rowsAdapter);
                }
            });

            return 0;
        }

        /**
         * Returns the buttons to enabled after the search; it runs only for tasks that were not
         * cancelled, since AsyncTask calls onCancelled instead.
         */
        @Override
        protected void onPostExecute(Integer counter) {
            if (handler == null )
                return;

            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(true);
                            ((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(true);

                        }
                    }
            );
        }


    }

}

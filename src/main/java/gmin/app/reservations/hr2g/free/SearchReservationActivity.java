/*
 * Lists reservations inside a stored date range in one of two modes: reservations whose persons
 * list contains a chosen user (person mode), or reservations whose title and/or note match typed
 * text (text mode). A search starts from onStart, the search button, an exact name match in the
 * autocomplete field, or an option change. onSearchClicked resolves the typed name to a user id
 * and starts a ReservationSearchTask. That task calls loadReservations off the main thread, which
 * queries the appointment table and posts every view change to the main-thread handler. Rows are
 * added to two parallel columns: checkboxes in cb_rows_ll and data in text_rows_ll. The options
 * callback can also switch to delete mode or export an HTML report, retrying the export after
 * storage access is granted.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.report.HtmlReports;

import app.backup.AdConsent;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.NameSuggestionAdapter;
import app.backup.ProductExpiry;
import app.backup.SearchOptionsDialog;
import app.backup.ServantDao;
import app.backup.ThemeUtils;
import app.backup.TimestampedMap;

import ui.DisplayUtils;

import storage.ActivityResultHelper;

/**
 * Silences the lint check on getColumnIndex results, which are passed straight into the cursor
 * getters throughout the file.
 */
@SuppressLint("Range")
public class SearchReservationActivity extends Activity {

    /**
     * Created and loaded only when ProductExpiry.canStartTrial returns false; otherwise it stays
     * null, which is why every lifecycle method null-checks it.
     */
    private AdView adView;
    /**
     * Maps each user _ID to "surname name" as read by loadUserNames. Typed text is resolved to an
     * id by exact equality with a trimmed value from this map.
     */
    private TimestampedMap<Long, String> userNames = new TimestampedMap<>();
    /**
     * Static, and assigned only in person mode when at least one user exists; suggestionAdapter is
     * built from these trimmed names.
     */
    private static String[] suggestionNames;
    private static ArrayAdapter<String> suggestionAdapter;

    /**
     * Theme colours resolved in onCreate. The result rows use textColor2 for date/time, textColor3
     * for duration, textColor6 for title and persons, and textColorTrd for the note.
     */
    static int textColor1;
    static int textColor2;
    static int textColor3;
    static int textColor4;
    static int textColor5;
    static int textColor6;
    static int textColorTrd;

    /**
     * Set in the constructor so inner classes and posted runnables can reach the activity without
     * qualifying this.
     */
    Activity activity;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; every UI change made during the background search goes through it.
     */
    Handler handler = new Handler();
    AutoCompleteTextView customerEdit;
    /**
     * Holds the latest search. Each new search cancels the previous task before replacing this
     * reference.
     */
    ReservationSearchTask searchTask = null;

    /**
     * appConfig supplies the backup path used by the report export; dbHelper is opened in onCreate
     * and closed in onDestroy.
     */
    DatabaseInitializer appSettings    = null;
    DatabaseHelper dbHelper     = null;
    ContentValues  appConfig     = null;

    /**
     * Starts at -1 and is reset to -1 in onCreate. While it is -1, a person-mode search only
     * starts when the typed text matched a known name, because an unmatched name leaves the
     * candidate id equal to this value.
     */
    long lastSearchedUserId = -1;
    /**
     * Comes from the intent's "cid" extra, or -1 when absent. It pre-fills the name field and is
     * the id used when search options change.
     */
    long requestedCid = -1;

    /**
     * Mode values compared against searchMode; the intent's "md" extra defaults to 0, which is
     * person mode.
     */
    public static int PERSON_SEARCH_MODE = 0;
    public static int TEXT_SEARCH_MODE = 1;
    /**
     * Static, so the mode read by the last onCreate applies to every instance.
     */
    private static int searchMode;
    /**
     * Stays -1 after a load that built no rows; otherwise it holds the measured width of the last
     * row checkbox. The end of loadReservations tests it for -1.
     */
    int checkBoxWidth = -1;

    /**
     * Inclusive range of the query. Both are initialised in onCreate from timestamps stored
     * through RowSelectionHelper, and both are used in report file names.
     */
    Calendar startDate = null;
    Calendar endDate = null;

    public SearchReservationActivity(){
        activity = this;
    }

    // --- ASYNC TASK FOR SEARCHING RESERVATIONS ---
    class ReservationSearchTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Id matched against each reservation's persons list in person mode; text mode ignores it.
         */
        private long userId;
        private Handler handler;

        public ReservationSearchTask(Handler _handler, long customerId) {
            this.userId = customerId;
            handler = _handler;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Without a handler the task cannot touch the UI, so it returns immediately.
            if (handler==null) return 0;

            // Views may only be changed on the main thread, so button disabling and hiding the
            // keyboard are posted rather than done here.
            handler.post(new Runnable(){
                public void run() {
                    ImageView searchBtn = (ImageView) activity.findViewById(R.id.search_btn);
                    searchBtn.setEnabled(false);
                    ImageButton okBtn = (ImageButton) activity.findViewById(R.id.ok_btn);
                    okBtn.setEnabled(false);

                    ThemeUtils.hideKeyboard(activity, customerEdit);
                }
            });

            // If cancel(true) interrupts the thread, the interruption ends the pause and is
            // swallowed here.
            try { Thread.sleep(200); } catch (Exception e) {}
            // Any exception from the load is swallowed, so a failed query leaves whatever rows
            // were already posted.
            try { loadReservations(userId); }catch(Exception e){}

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The post is queued behind the row-adding runnables that loadReservations posted
            // earlier on the same looper, so the buttons come back after the rows are in place.
            if (handler==null) return;

            handler.post(new Runnable(){
                public void run() {
                    ImageView searchBtn = (ImageView) activity.findViewById(R.id.search_btn);
                    searchBtn.setEnabled(true);
                    ImageButton okBtn = (ImageButton) activity.findViewById(R.id.ok_btn);
                    okBtn.setEnabled(true);
                }
            });
        }
    }

    /**
     * Receives option-dialog events. msg.arg1 carries the id of the control that changed. Every
     * branch reports the message as handled.
     */
    final Handler.Callback searchOptionsCallback = new Handler.Callback () {
        public boolean handleMessage( Message msg ) {
            switch( msg.arg1 ) {
                // Changing the title, description or highlight option re-runs the search with
                // requestedCid, which is -1 unless the caller passed "cid".
                case R.id.opt_descr_cb:
                case R.id.opt_highlight_cb:
                case R.id.opt_title_cb: {
                    // search options changed: search again
                    if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
                    searchTask = new ReservationSearchTask(handler, requestedCid);
                    searchTask.execute();
                    break;
                }
                // Acts only when rows are listed. It clicks the search button and then lets
                // RowSelectionHelper switch the checkbox column into edit mode.
                case R.id.srch_opt_del:{
                    LinearLayout cb_rows_ll = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                    if (cb_rows_ll.getChildCount()>0) {
                        findViewById(R.id.search_btn).performClick();
                        RowSelectionHelper.toggleEditMode(activity);
                    }
                    break;
                }
                // Exports the current search as an HTML report. The typed name is resolved to an
                // id with the same exact-match loop used in onSearchClicked.
                case R.id.srch_opt_save: {
                    String userNameInput = customerEdit.getText().toString().trim();
                    long currentSearchedUserId = lastSearchedUserId;

                    if (searchMode == PERSON_SEARCH_MODE) {
                        for (Map.Entry<Long, String> entry : userNames.entrySet()) {
                            if (userNameInput.equals(entry.getValue().trim())) {
                                currentSearchedUserId = entry.getKey();
                                break;
                            }
                        }
                    }

                    // Exports only for a matched person or in text mode, the same gate that
                    // onSearchClicked uses before searching.
                    if (currentSearchedUserId != lastSearchedUserId || searchMode == TEXT_SEARCH_MODE) {

                        String searchText = customerEdit.getText().toString();
                        if (searchText == null) searchText = "";
                        searchText = searchText.trim();

                        String pathToReportFile;
                        if (searchMode == PERSON_SEARCH_MODE) {
                            // Person reports are named from the typed name with spaces turned into
                            // underscores, then both range dates as four-digit year, two-digit
                            // month and two-digit day. For example, "A B" gives
                            // "A_B-yyyymmdd-yyyymmdd.html".
                            String userName = userNameInput.replace(" ", "_");
                            pathToReportFile = userName + "-" +
                                    String.format(Locale.getDefault(), "%tY%tm%td", startDate, startDate, startDate) +
                                    "-" + String.format(Locale.getDefault(), "%tY%tm%td", endDate, endDate, endDate) + ".html";
                        } else {
                            // Text-mode reports use a localised prefix in place of the person
                            // name, with the same two date parts.
                            pathToReportFile = getString(R.string.text_TextSearch_htmlPrefix) + "-" +
                                    String.format(Locale.getDefault(), "%tY%tm%td", startDate, startDate, startDate) +
                                    "-" + String.format(Locale.getDefault(), "%tY%tm%td", endDate, endDate, endDate) + ".html";
                        }

                        // ask for storage access first
                        ActivityResultHelper activityResultHelper = new ActivityResultHelper();
                        // Without storage access it requests access and stops. onActivityResult's
                        // 17032 branch replays this same message once access is granted.
                        if (!activityResultHelper.hasStorageAccess(activity)) {
                            activityResultHelper.requestStorageAccess(activity);
                            return true;
                        }

                        // The report is written under the backup path read from appConfig in
                        // onCreate, using the resolved id, the date range, the trimmed text and
                        // the mode.
                        HtmlReports.exportFilteredReport(activity, dbHelper, currentSearchedUserId, startDate, endDate, appConfig.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), pathToReportFile, searchText, searchMode);
                    }
                    return true;
                }
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            // Records the returned URIs. If access now holds, it moves the backup path and
            // re-sends srch_opt_save through searchOptionsCallback so the export completes without
            // another tap.
            case 17032: {
                ActivityResultHelper activityResultHelper = new ActivityResultHelper();
                activityResultHelper.extractUrisFromIntent(activity, intent);
                if (activityResultHelper.hasStorageAccess(getApplicationContext())) {
                    DatabaseInitializer.migrateBackupPath(getApplicationContext());

                    Message msg = new Message();
                    msg.arg1 = R.id.srch_opt_save; // retry the report export
                    searchOptionsCallback.handleMessage(msg);
                }
                break;
            }
        }
    }

    /**
     * After a rotation or other configuration change, the list is rebuilt by simulating a
     * search-button click.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findViewById(R.id.search_btn).performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before the colour attributes are resolved and before
        // setContentView inflates the layout.
        ThemeUtils.applyTheme(activity);
        textColor1 = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r1);
        textColor2 = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r2);
        textColor3 = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r3);
        textColor4 = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r4);
        textColor5 = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r5);
        textColor6 = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_r6);
        textColorTrd = ThemeUtils.resolveColorAttr(activity, R.attr.textColor_trd);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_reservation_layout);

        // Ads are loaded and shown only when canStartTrial is false; otherwise the ad view is
        // hidden and adView stays null.
        if (!ProductExpiry.canStartTrial(activity)) {
            AdConsent adConsent = new AdConsent();

            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adConsent.createAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else findViewById(R.id.adView).setVisibility(View.GONE);

        if (getIntent()!=null)
            requestedCid = getIntent().getLongExtra("cid", -1);

        // Written into the static searchMode, defaulting to person mode when "md" is absent.
        if (getIntent()!=null) searchMode = getIntent().getIntExtra("md", 0);

        // The configuration and database helper must exist before loadUserNames and any search run
        // later in this method or in onStart.
        appSettings = new DatabaseInitializer( getApplicationContext() );
        appConfig     = DatabaseInitializer.readConfigValues(getApplicationContext());
        dbHelper      = new DatabaseHelper( getApplicationContext() );

        customerEdit = (AutoCompleteTextView) findViewById(R.id.customer_edit);
        // The hint tells the user whether to type a person name or free text, depending on the
        // mode.
        customerEdit.setHint((searchMode==PERSON_SEARCH_MODE)?
                getApplicationContext().getResources().getString(R.string.text_enter_personname_prompt) : 
                getApplicationContext().getResources().getString(R.string.text_enter_text_prompt));
        lastSearchedUserId = -1;

        ImageView customerSearchImageView = (ImageView)findViewById(R.id.search_btn);
        customerSearchImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });

        // The select-all row and the checkbox column stay hidden until RowSelectionHelper switches
        // on edit mode.
        RelativeLayout allCboxRow_ll =  (RelativeLayout) findViewById(R.id.allCboxRow_ll);
        allCboxRow_ll.setVisibility(View.GONE);
        LinearLayout cb_rows_ll =  (LinearLayout) findViewById(R.id.cb_rows_ll);
        cb_rows_ll.setVisibility(View.GONE);
        RowSelectionHelper.setupSelectAllCheckBox(activity);

        // processCheckedRows is called with true only to check that the count of checked rows is
        // positive before showing the confirmation. okCallback later repeats the call with false
        // and refreshes the list.
        ImageButton delBtn_btn =  (ImageButton) findViewById(R.id.delBtn_btn);
        delBtn_btn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View v ) {
                if (RowSelectionHelper.processCheckedRows(activity, dbHelper, true)>0)
                    DeleteConfirmDialog.showDeleteDialog(
                            v, "?", "", okCallback, false
                    );
            }
        });
        // Hidden at start; only the ok button shows until edit mode is entered.
        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);

        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
        ImageButton okBtn_btn =  (ImageButton) findViewById(R.id.ok_btn);
        okBtn_btn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View v ) {
                onOkClicked(v);
            }
        });

        // selected date range
        if (startDate==null) {
            startDate = Calendar.getInstance();
            startDate.setTimeInMillis(RowSelectionHelper.getStoredTimestamp(getApplicationContext(), true));
        }
        if (endDate==null) {
            endDate = Calendar.getInstance();
            endDate.setTimeInMillis(RowSelectionHelper.getStoredTimestamp(getApplicationContext(), false));
        }
        // The header shows the active range as two formatted dates joined by " - ".
        TextView hdrLabel = (TextView) findViewById(R.id.hdr_label);
        hdrLabel.setText(
                DateTimeFormats.formatDayMonthYear(activity, startDate) + "  -  " +
                DateTimeFormats.formatDayMonthYear(activity, endDate)
        );

        // Opens the options dialog with the current range and a flag telling it whether text mode
        // is active.
        View menu_btn =  findViewById(R.id.menu_btn);
        menu_btn.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View v ) {
                SearchOptionsDialog dlg = new SearchOptionsDialog();
                dlg.showSearchOptions(activity, searchOptionsCallback, startDate, endDate, (searchMode==TEXT_SEARCH_MODE));
            }
        });

        // read user names and user-ids from the database into userNames
        loadUserNames();

        // Autocomplete is offered only in person mode when users exist. Suggestions are the
        // trimmed full names, in the map's iteration order.
        if (searchMode==PERSON_SEARCH_MODE && !userNames.isEmpty()) {
            suggestionNames =  new String[userNames.size()];
            int i=0;
            for(String s : userNames.values()){
                suggestionNames[i] = s.trim();
                i++;
            }

            customerEdit = (AutoCompleteTextView)findViewById(R.id.customer_edit);
            suggestionAdapter = new NameSuggestionAdapter(
                    SearchReservationActivity.this, 
                    android.R.layout.simple_dropdown_item_1line, 
                    suggestionNames,
                    userNames
            );

            customerEdit.setAdapter(suggestionAdapter);
            // After every edit, an exact trimmed match with a known name hides the keyboard and
            // starts a search for that id. Picking a suggestion therefore searches without
            // pressing the button.
            customerEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                    String userNameInput = customerEdit.getText().toString().trim();
                    for (Map.Entry<Long, String> entry : userNames.entrySet()) {
                        if (userNameInput.equals(entry.getValue().trim())) {
                            ThemeUtils.hideKeyboard(activity, customerEdit);
                            if (searchTask != null && !searchTask.isCancelled())
                                searchTask.cancel(true);
                            searchTask = null;
                            searchTask = new ReservationSearchTask(handler, entry.getKey());
                            searchTask.execute();
                            break;
                        }
                    }
                }
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

        }

         // if customerId was passed set it to the search edit text
        if (requestedCid!=-1) {
            for (Map.Entry<Long, String> entry : userNames.entrySet()) {
                if (entry.getKey() == requestedCid) {
                    customerEdit.setText(entry.getValue());
                    return;
                }
            }
        }

    }

    /**
     * The options dialog is shown in place of a menu; returning false keeps the system menu from
     * opening.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        SearchOptionsDialog dlg = new SearchOptionsDialog();
        dlg.showSearchOptions(activity, searchOptionsCallback, startDate, endDate, (searchMode==TEXT_SEARCH_MODE));
        return false;
    }

    @Override
    protected void onDestroy() {
        if (adView!=null) adView.destroy();

        if (searchTask !=null && !searchTask.isCancelled()) searchTask.cancel(true);
        searchTask = null;

        if (dbHelper!=null) dbHelper.close();

        // Sets the same "nothing selected" result that the ok button sends: -1 for year, month and
        // day, and an empty time.
        Intent i = new Intent();
        i.putExtra("to_year", -1);
        i.putExtra("to_month", -1);
        i.putExtra("to_day", -1);
        i.putExtra("to_time", "");
        setResult(RESULT_OK, i);

        super.onDestroy();
    }

    /**
     * Back leaves edit mode when the checkbox column is visible, by re-running the search and
     * toggling the mode. Otherwise it finishes with RESULT_OK and no data. In both cases the key
     * is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (activity.findViewById(R.id.cb_rows_ll).getVisibility()==View.VISIBLE) {
                findViewById(R.id.search_btn).performClick();
                RowSelectionHelper.toggleEditMode(activity);
            } else {
                setResult(RESULT_OK);
                finish();
            }
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

     @Override
     protected void onPause() {
         if (adView!=null) adView.pause();
         super.onPause();
     }

     @Override
     protected void onResume() {
         super.onResume();
         if (adView!=null) adView.resume();
     }

    /**
     * Each time the activity becomes visible, both columns are emptied and a search is attempted
     * for the current field text.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LinearLayout cb_rows_ll = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
        cb_rows_ll.removeAllViews();
        LinearLayout text_rows_ll = (LinearLayout) activity.findViewById(R.id.text_rows_ll);
        text_rows_ll.removeAllViews();

        onSearchClicked(findViewById(R.id.search_btn));
    }

    /**
     * Reads _ID, name and surname for every row of the user table into userNames, replacing the
     * previous contents. Always returns true.
     */
    private boolean loadUserNames() {

        new TimestampedMap<Long,String>();

        String customerTableName = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        String[] customerColumns = {
                BaseColumns._ID,
                getApplicationContext().getResources().getString(R.string.tc_user_name),
                getApplicationContext().getResources().getString(R.string.tc_user_surname)
        };

        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor =  rdb.query( customerTableName, customerColumns, null,
                                   null, null, null, null, null );

        userNames.clear();
        userNames.setTimestamp(lastSearchedUserId);

        if( cursor != null && cursor.moveToFirst() ) {
            Long userId = new Long( 0 );

            do{
                userId = cursor.getLong( cursor.getColumnIndex( BaseColumns._ID ) );
                String surname  = cursor.getString( cursor.getColumnIndex( getApplicationContext().getResources()
                        .getString( R.string.tc_user_surname ) ) );
                String name     = cursor.getString( cursor.getColumnIndex( getApplicationContext().getResources()
                        .getString( R.string.tc_user_name ) ) );

                // The stored form is "surname name", so typed text must equal exactly that after
                // trimming to resolve to an id.
                String fullname = surname + " " + name;

                userNames.put( userId, fullname );

            }while( cursor.moveToNext() );
        }
        if( cursor != null )  cursor.close();

        return true;
    }

    /**
     * The ok button finishes with a result whose date parts are -1 and whose time is empty. Calls
     * from any other view only return true.
     */
    public boolean onOkClicked( View v ) {
        if (v.getId()==R.id.ok_btn) {

            Intent i = new Intent();
            i.putExtra("to_year", -1);
            i.putExtra("to_month", -1);
            i.putExtra("to_day", -1);
            i.putExtra("to_time", "");
            setResult(RESULT_OK, i);
            finish();

        }
        return true;
    }

    /**
     * Called by the delete confirmation dialog. For ok_btn it applies the deletion to the checked
     * rows and refreshes the list; any other arg1 is reported as unhandled.
     */
    final Handler.Callback okCallback = new Handler.Callback (){
        public boolean handleMessage( Message msg ) {
            switch( msg.arg1 ) {
                default: return false;
                case R.id.ok_btn: {

                    RowSelectionHelper.processCheckedRows(activity, dbHelper, false);

                    onSearchClicked( (ImageView)findViewById(R.id.search_btn) );
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Ignores other views and an empty field. It resolves the trimmed text to a user id in person
     * mode and starts a new task when a name matched or in text mode. For example, "  Surname Name
     * " matching entry 7 runs the task with id 7. Text mode passes lastSearchedUserId, which the
     * load ignores.
     */
    public boolean onSearchClicked( View v ) {
        if ( v.getId() != R.id.search_btn) return true;


        String userNameInput = "";

        String name = customerEdit.getText().toString();
        if (name==null || name.isEmpty()) {
            return true;
        }

        userNameInput = name.trim();
        long currentSearchRequestedUserId = lastSearchedUserId;

        if (searchMode == PERSON_SEARCH_MODE) {
            for (Map.Entry<Long, String> entry : userNames.entrySet()) {
                if (userNameInput.equals(entry.getValue().trim())) {
                    currentSearchRequestedUserId = entry.getKey();
                    break;
                }
            }
        }

        if (currentSearchRequestedUserId != lastSearchedUserId || searchMode==TEXT_SEARCH_MODE) {
            if (searchTask !=null && !searchTask.isCancelled()) searchTask.cancel(true);
            searchTask = null;
            searchTask = new ReservationSearchTask(handler, currentSearchRequestedUserId );
            searchTask.execute();
        }

        return true;
    }

    /**
     * Runs on the task's background thread and builds one checkbox row and one data row per
     * matching reservation. Every change to the view hierarchy is posted to the handler.
     */
    public void loadReservations(long userId) {

        String userNameInput = customerEdit.getText().toString();
        if (userNameInput==null || userNameInput.trim().isEmpty()) return;
        userNameInput = userNameInput.trim();

        // All options default to true when they have never been stored.
        SharedPreferences sharedPref = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        boolean customerSearchInTitle = sharedPref.getBoolean(getString(R.string.appShPref_searchInTitle), true);
        boolean customerSearchInDescr = sharedPref.getBoolean(getString(R.string.appShPref_searchInDescr), true);
        boolean customerSearchInProgress = sharedPref.getBoolean(getString(R.string.appShPref_searchInProgress), true);
        boolean customerHighlightText = sharedPref.getBoolean(getString(R.string.appShPref_highlightText), true);
        boolean customerSearchIncludeTasks = sharedPref.getBoolean(getString(R.string.appShPref_searchIncludeTasks), true);

        String findStr = "";
        // In text mode, % and _ are escaped with a backslash so they match literally under the
        // ESCAPE clause. For example, "50%" becomes the pattern "%50\%%".
        if (searchMode==TEXT_SEARCH_MODE) {
            findStr = customerEdit.getText().toString();
            if (findStr == null || findStr.isEmpty()) return;
            findStr = findStr.trim();

            findStr = findStr.replace("%", "\\%").replace("_", "\\_");
        }

        // The checkbox rows (visits_params) and the data rows (row01_params) get the same fixed
        // height, edit_text_height, so the two columns line up row by row.
        LinearLayout.LayoutParams pt01_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
        );
        pt01_params.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2, 0,0, 0);

        LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll_params.gravity = Gravity.CENTER_VERTICAL;
        ll_params.setMargins((int)(0.73f*getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)), 0,0,0);

        LinearLayout.LayoutParams visits_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, (int) (1f * getResources().getDimensionPixelSize(R.dimen.edit_text_height))
        );
        visits_params.setMargins(0, 0, 0, 0);
        visits_params.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams row01_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1f * getResources().getDimensionPixelSize(R.dimen.edit_text_height))
        );
        row01_params.setMargins(0, 0, 0, 0);
        row01_params.gravity = Gravity.CENTER_VERTICAL;

        // One pixel wide, for the narrow checkbox placed at the start of each data row.
        LinearLayout.LayoutParams ll99_params = new LinearLayout.LayoutParams(
                1, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll99_params.setMargins(0, 0, 0, 0);
        ll99_params.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams group_params = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), getResources().getDimensionPixelSize(R.dimen.grpColorBox_h)
        );
        group_params.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)*1, 0);
        group_params.gravity = Gravity.CENTER_VERTICAL;

        // Posted before any row is posted, so on the main looper's queue the old rows and the
        // select-all check are cleared first.
        SearchReservationActivity.this.handler.post(new Runnable() {
            public void run() {
                LinearLayout cb_rows_ll = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                cb_rows_ll.removeAllViews();
                LinearLayout text_rows_ll = (LinearLayout) activity.findViewById(R.id.text_rows_ll);
                text_rows_ll.removeAllViews();

                CheckBox all_cb = (CheckBox) findViewById(R.id.all_cb);
                all_cb.setChecked(false);
            }
        });

        String reservationTableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
        String[] resevationColumns = new String[] {
                BaseColumns._ID,
                getResources().getString(R.string.tc_rsv_year),
                getResources().getString(R.string.tc_rsv_month),
                getResources().getString(R.string.tc_rsv_day),
                getResources().getString(R.string.tc_rsv_hour),
                getResources().getString(R.string.tc_rsv_minute),
                getResources().getString(R.string.tc_rsv_end_hour),
                getResources().getString(R.string.tc_rsv_end_minute),
                getResources().getString(R.string.tc_rsv_grp_id),
                getResources().getString(R.string.tc_rsv_state),
                getResources().getString(R.string.tc_rsv_title),
                getResources().getString(R.string.tc_rsv_note),
                getResources().getString(R.string.tc_rsv_duration),
                getResources().getString(R.string.tc_rsv_persons_list)
        };

        // Builds "YYYY-MM-DD" from the stored 0-based month plus 1 and the day, each zero-padded
        // with substr('0'||x,-2). It compares that inclusively with the start and end dates built
        // the same way. For example, month 2 gives substr('03',-2)='03', and month 11 gives '012',
        // cut to '12'. The state is bound as a parameter; the date numbers are concatenated in.
        String whereClause = ""
                + getResources().getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ("
                + " strftime('%Y-%m-%d', "
                + getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || ("+getResources().getString(R.string.tc_rsv_month)+"+1), -2) ||'-'||substr('0' || ("+getResources().getString(R.string.tc_rsv_day)+"), -2), "
                + " '-0 day'"
                + " ) BETWEEN strftime('%Y-%m-%d', "
                + startDate.get(Calendar.YEAR) + "||'-'||substr('0' || ("+startDate.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || ("+startDate.get(Calendar.DAY_OF_MONTH)+"), -2), "
                + " '-0 day'"
                + " ) AND strftime('%Y-%m-%d', "
                + endDate.get(Calendar.YEAR) + "||'-'||substr('0' || ("+endDate.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || ("+endDate.get(Calendar.DAY_OF_MONTH)+"), -2), "
                + " '-0 day'"
                + " )"
                + " )"
                ;

        // In text mode it appends " AND " plus title, note, or title||note, followed by LIKE ?
        // with backslash escaping. With both options on, the clause reads "title||note LIKE ?", so
        // the text is searched across the concatenation of both fields.
        if (searchMode == TEXT_SEARCH_MODE) whereClause += " AND ";
        boolean has_cond = false;
        if (searchMode == TEXT_SEARCH_MODE && customerSearchInTitle) {
            whereClause += getResources().getString(R.string.tc_rsv_title);
            has_cond = true;
        }
        if (searchMode == TEXT_SEARCH_MODE && customerSearchInDescr) {
            if (has_cond) whereClause += "||";
            whereClause += getResources().getString(R.string.tc_rsv_note);
            has_cond = true;
        }
        if (searchMode == TEXT_SEARCH_MODE) whereClause += " LIKE ? ESCAPE '\\'";

        // Chronological order: year, month, day, hour, minute.
        String sortOrder = ""
                + activity.getString( R.string.tc_rsv_year )
                + "," + activity.getString( R.string.tc_rsv_month  )
                + "," + activity.getString( R.string.tc_rsv_day )
                + "," + activity.getString( R.string.tc_rsv_hour )
                + "," + activity.getString( R.string.tc_rsv_minute );

        // the search text is bound as a parameter of the LIKE condition
        String[] whereArgs = (searchMode == TEXT_SEARCH_MODE)
                ? new String[] { ""+getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "%" + findStr + "%" }
                : new String[] { ""+getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };

        // One Calendar is reused to format every row's date.
        Calendar c = Calendar.getInstance();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor reservationCursor =  db.query( reservationTableName, resevationColumns,
                whereClause, whereArgs, null, null, sortOrder, null );

        // Resetting to -1 lets the end of this method detect that no row was built.
        int checkBoxDrawableId = ThemeUtils.resolveResourceAttr(activity, R.attr.cb_custom);
        checkBoxWidth = -1;

         // creating the map from group_id to color_id
        HashMap<Long, Integer> personId2ColorIdMap = ServantDao.getIdToSelectorMap(activity, dbHelper);

        // fill cursor data
        if( reservationCursor != null && reservationCursor.moveToFirst() ){

            do{
                // Person filtering happens here in Java rather than in SQL. Rows whose parsed
                // persons list lacks userId are skipped, and continue goes on to moveToNext.
                ArrayList<Long> refPersons = AppointmentDb.parsePersonIds(reservationCursor.getString(reservationCursor.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                if (searchMode==PERSON_SEARCH_MODE && !refPersons.contains(userId)) continue;

                final long reservationId = reservationCursor.getLong(reservationCursor.getColumnIndex(BaseColumns._ID));

                int year     = reservationCursor.getInt(reservationCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_year)));
                int month    = reservationCursor.getInt(reservationCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_month)));
                int day      = reservationCursor.getInt(reservationCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_day)));
                int hour     = reservationCursor.getInt(reservationCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_hour)));
                int minute   = reservationCursor.getInt(reservationCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_minute)));
                // Final copies captured by the row's click listener.
                final int toYear     = year;
                final int toMonth    = month;
                final int toDay      = day;
                final long groupId   = reservationCursor.getLong(reservationCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));
                String persons       = reservationCursor.getString(reservationCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));

                String title      = reservationCursor.getString(reservationCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_title)));

                // The stored month is passed unchanged to Calendar.set, which treats it as
                // 0-based, matching the +1 in the SQL.
                c.set(year, month, day);

                // Day without zero padding, abbreviated month name and four-digit year, in the
                // default locale.
                String dateStr = String.format(Locale.getDefault(), "%te %tb %tY", c, c, c);
                String timeStr = DateTimeFormats.formatClock(getApplicationContext(), hour, minute);

                final String toTime = timeStr;

                TextView l1 = new TextView(getApplicationContext());
                l1.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                ThemeUtils.applyTextStyle(activity, l1, R.style.dataForm_labelStyle);
                l1.setText(dateStr + "  " + timeStr);
                l1.setTextColor(textColor2);
                l1.setSingleLine(true);
                l1.setEllipsize(TextUtils.TruncateAt.END);
                l1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                int startHour = reservationCursor.getInt(reservationCursor.getColumnIndex( activity.getString( R.string.tc_rsv_hour ) ));
                int startMin = reservationCursor.getInt(reservationCursor.getColumnIndex( activity.getString( R.string.tc_rsv_minute ) ));
                int endHour = reservationCursor.getInt(reservationCursor.getColumnIndex( activity.getString( R.string.tc_rsv_end_hour ) ));
                int endMin = reservationCursor.getInt(reservationCursor.getColumnIndex( activity.getString( R.string.tc_rsv_end_minute ) ));

                // The duration in minutes comes from the start and end hour/minute columns and is
                // then formatted as text.
                int dur_min = DateTimeFormats.minutesBetween(startHour, startMin, endHour, endMin);
                String duration = DateTimeFormats.formatDuration(activity, dur_min);

                TextView l2 = new TextView(getApplicationContext());
                l2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                ThemeUtils.applyTextStyle(activity, l2, R.style.dataForm_labelStyle);
                l2.setText(duration);
                l2.setTextColor(textColor3);
                l2.setSingleLine(true);
                l2.setEllipsize(TextUtils.TruncateAt.END);
                l2.setGravity(Gravity.CENTER_VERTICAL);

                // adding the discrete block with group color - from the left side of personName
                View groupColorBox = new View(activity);
                groupColorBox.setClickable( false );
                // The group's background drawable comes from the id-to-selector map built before
                // the loop.
                groupColorBox.setBackgroundResource(personId2ColorIdMap.get(groupId));

                TextView l3 = new TextView(getApplicationContext());
                l3.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                l3.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.applyTextStyle(activity, l3, R.style.dataForm_labelStyle);
                l3.setTextColor(textColor6);

                // Matches are highlighted only in text mode when title search and highlighting are
                // both on.
                CharSequence highlightedTitle = RowSelectionHelper.highlightMatches(activity, title, userNameInput, 35, searchMode==TEXT_SEARCH_MODE && customerSearchInTitle && customerHighlightText);

                l3.setText( highlightedTitle );
                l3.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                l3.setSingleLine(true);
                l3.setEllipsize(TextUtils.TruncateAt.END);

                // adding the row under title
                String personsLine = "";
                if ((persons != null) && (!persons.isEmpty())) {
                    for (Long personId: AppointmentDb.parsePersonIds(persons)) {
                        ContentValues cv = CustomerDb.loadCustomerValues(personId, activity, dbHelper);
                        if (cv==null) continue;
                        String surname_name = cv.getAsString(activity.getString(R.string.tc_user_surname));
                        if (!surname_name.isEmpty()) surname_name+= " ";
                        surname_name+= cv.getAsString(activity.getString(R.string.tc_user_name));
                        personsLine+=(personsLine.isEmpty()) ? "( " : ", ";
                        personsLine+=surname_name;
                        if (personsLine.length()>100) {
                            personsLine = personsLine.substring(0,100)+"...";
                            break;
                        }
                    }
                    if (!personsLine.isEmpty()) personsLine+=" )";
                }

                TextView l3b = new TextView(activity.getApplicationContext());

                if (!personsLine.isEmpty()) {
                    l3b.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                    l3b.setGravity(Gravity.CENTER_VERTICAL);
                    ThemeUtils.applyTextStyle(activity, l3b, R.style.dataForm_labelStyle);
                    l3b.setText(personsLine);
                    l3b.setTextColor(textColor6);
                    l3b.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    l3b.setSingleLine(true);
                    l3b.setEllipsize(TextUtils.TruncateAt.END);
                }

                // Newlines become spaces so the single-line note view can show the text.
                String note       = reservationCursor.getString(reservationCursor.getColumnIndex(activity.getString(R.string.tc_rsv_note))).toString();
                note = note.replace("\n", " ");

                TextView l4 = new TextView(activity.getApplicationContext());
                l4.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                l4.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.applyTextStyle(activity, l4, R.style.dataForm_labelStyle);
                l4.setTextColor(textColorTrd);

                // The note is highlighted only in text mode when description search and
                // highlighting are both on.
                CharSequence highlightedNote = RowSelectionHelper.highlightMatches(activity, note, userNameInput, 50, searchMode==TEXT_SEARCH_MODE && customerSearchInDescr && customerHighlightText);

                l4.setText( highlightedNote );
                l4.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                l4.setSingleLine(true);
                l4.setEllipsize(TextUtils.TruncateAt.END);

                // Each checkbox is created with its reservation id.
                ReservationCheckBox cb = new ReservationCheckBox(activity, reservationId);
                cb.setButtonDrawable(checkBoxDrawableId);

                // The checkbox is measured so its width can size the data row. Only the last row's
                // width survives the loop.
                cb.measure(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                checkBoxWidth = cb.getMeasuredWidth();

                TextView labelPlaceholder = new TextView( activity.getApplicationContext() );
                labelPlaceholder.setPadding( 0, 0, 0, 0 );
                ThemeUtils.applyTextStyle(activity, labelPlaceholder, R.style.dataForm_labelStyle);
                labelPlaceholder.setText("");

                // A one-pixel-wide checkbox with the row checkbox drawable, placed first in the
                // data row.
                CheckBox cb99 = new CheckBox(activity);
                cb99.setButtonDrawable(checkBoxDrawableId);
                cb99.setWidth(1);
                cb99.setBackgroundColor(0x112233);

                // The checkbox-column row: the checkbox, then an empty label taking the same left
                // margin as the data cells.
                final LinearLayout rowLayout = new LinearLayout(activity);
                rowLayout.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)
                );
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                        getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0
                );

                // adding checkbox & padding (if visible)
                rowLayout.addView( cb, ll_params );
                rowLayout.addView( labelPlaceholder, pt01_params );

                // adding the checkbox row
                final LinearLayout.LayoutParams row01_params_t = visits_params;
                // The row is created here, but it is attached to the window only from the main
                // thread.
                SearchReservationActivity.this.handler.post(new Runnable() {
                    public void run() {
                        LinearLayout cb_rows_ll = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                        cb_rows_ll.addView(rowLayout, row01_params_t);
                    }
                });

                // data row
                LinearLayout layout = new LinearLayout( activity );
                layout.setOrientation( LinearLayout.HORIZONTAL );

                // stretch the row to the display width, minus the checkbox column if it is shown
                if (checkBoxWidth > 10) {
                    int dialogWidth = DisplayUtils.getDisplayWidth(activity);
                    if (findViewById(R.id.cb_rows_ll).getVisibility()==View.VISIBLE) dialogWidth-=(int)(checkBoxWidth * 1.5f);
                    else dialogWidth-=(2*(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)));

                    if (dialogWidth > 10) layout.setMinimumWidth(dialogWidth);
                }

                layout.addView(cb99, ll99_params);
                layout.addView(groupColorBox, group_params);
                layout.addView( l1, pt01_params );
                layout.addView( l2, pt01_params );

                // The title and persons lines are added only when non-empty; the note is always
                // added.
                if (!title.isEmpty()) layout.addView( l3, pt01_params );
                if (!personsLine.isEmpty()) layout.addView( l3b, pt01_params );

                layout.addView( l4, pt01_params );

                layout.setBackgroundResource(ThemeUtils.resolveResourceAttr(activity, R.attr.todoRowBackground));
                layout.setPadding(0, 0, 0, 0);

                // In person mode opened with a "cid" extra, tapping a row opens CsAppMl21Activity
                // at that reservation's date and time. Otherwise the row returns the date and time
                // to the caller and finishes.
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (searchMode==PERSON_SEARCH_MODE && getIntent() !=null && getIntent().hasExtra("cid")) {
                            Intent i = new Intent(activity, CsAppMl21Activity.class);
                            i.putExtra("to_year", toYear);
                            i.putExtra("to_month", toMonth);
                            i.putExtra("to_day", toDay);
                            i.putExtra("to_time", toTime);
                            startActivity(i);

                        } else {
                            Intent i = new Intent();
                            i.putExtra("to_year", toYear);
                            i.putExtra("to_month", toMonth);
                            i.putExtra("to_day", toDay);
                            i.putExtra("to_time", toTime);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }
                });

                final LinearLayout.LayoutParams row01_params_u = row01_params;
                // The data row goes into text_rows_ll, despite the local name, alongside its
                // checkbox row.
                SearchReservationActivity.this.handler.post(new Runnable() {
                    public void run() {
                        LinearLayout cb_rows_ll = (LinearLayout) activity.findViewById(R.id.text_rows_ll);
                        cb_rows_ll.addView(layout, row01_params_u);
                    }
                });

            } while( reservationCursor.moveToNext() );

        }

        // With no rows built, edit mode is left: the checkbox column, select-all row and delete
        // button are hidden and ok is shown.
        if (checkBoxWidth == -1) {
            SearchReservationActivity.this.handler.post(new Runnable() {
                public void run() {
                    findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                }
            });
        }
        if( reservationCursor != null ) reservationCursor.close();

    }
}

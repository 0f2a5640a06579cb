/*
 * Activity that lists appointments between two dates for one selected servant group, service or
 * user, and lets the user delete or export them. Everything is wired in onCreate: the date range
 * is restored from RowSelectionHelper, and each button or dialog callback ends in runSearch.
 * runSearch starts a SearchTask that queries DetailsBinder off the main thread and posts a new
 * SearchAdapter into the RecyclerView. The fields mode, selectedId, fromDate, toDate, adapter and
 * dataStore are shared by the listeners, the callbacks and the background task. Date picks come
 * back through onActivityResult, which stores the new bound and searches again.
 */
package gmin.app.reservations.hr2g.free.srch2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

import app.backup.AdBanner;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.GroupMode;
import app.backup.GroupSelectDialog;
import app.backup.ProductExpiry;
import app.backup.SearchOptionsDialog;
import app.backup.ServantDao;
import app.backup.ThemeUtils;
import app.backup.TimestampedMap;

import app.report.HtmlReports;

import app.search.Appointment;
import app.search.DetailsBinder;
import app.search.SearchAdapter;

import storage.ActivityResultHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SearchResourceRsv_v2 extends Activity {

    /**
     * Request code for DatePickerAct launches. onActivityResult uses it to tell date results apart
     * from the storage-access result and from code 8940.
     */
    final private int datePickerRequest = 9300;
    /**
     * Created while the activity is constructed on the main thread, so Runnables that SearchTask
     * posts here touch views on that thread.
     */
    Handler handler = new Handler();
    /**
     * Holds the latest search. runSearch cancels a running one before replacing it.
     */
    SearchTask searchTask = null;

    /**
     * Read from the "m" extra. runSearch maps 0 to BY_SERVICE, 1 to BY_GROUP and 2 to BY_USER, and
     * the service button and export act only in mode 1.
     */
    int mode; //0 - per service
    /**
     * -1 means nothing chosen: serviceCallback rejects it, and updateServiceButton skips mode 1
     * while it holds.
     */
    private long selectedId = -1; // selected servant/service
    private TimestampedMap<Long, String> serviceNames = new TimestampedMap<Long, String>();

    /**
     * dataStore serves queries, servant lookups and deletions and is closed in onDestroy; settings
     * supplies the backup path used by the HTML export.
     */
    DatabaseInitializer dbHelper = null;
    DatabaseHelper dataStore = null;
    ContentValues settings = null;

    private AdView adView;

    /**
     * Search range. It is restored in onCreate, changed in place by onActivityResult and read by
     * the date buttons and by SearchTask's background thread.
     */
    Calendar fromDate = null, toDate = null;

    /**
     * Null until the first search finishes, then replaced by every search. Delete, menu and back
     * handlers all check for null before casting to SearchAdapter.
     */
    private RecyclerView.Adapter adapter;

    private RecyclerView rowsRecycler;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Lets anonymous listeners and callbacks reach the activity, where this would mean the inner
     * class.
     */
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_resource_rsv_v2);

        if (!ProductExpiry.canStartTrial(activity)) {
            // 👉 Pokaż reklamę
            findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            AdBanner adBanner = new AdBanner();
            LinearLayout adContainer = findViewById(R.id.adViewContainer);
            adBanner.showBottomBanner(activity, adContainer);
        } else {
            // ✅ Ukryj reklamę
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }
        // All wiring below runs only when the launching intent carries "m". Without it the screen
        // gets no listeners, no dates and no database.
        if (getIntent().hasExtra("m")) {
            mode = getIntent().getIntExtra("m", -1);
            // "cid" is the resource id that mode 2 searches for at once. It is -1 when absent.
            resourceId = getIntent().getLongExtra("cid", -1);

            dbHelper = new DatabaseInitializer(getApplicationContext());
            settings = dbHelper.readConfigValues(getApplicationContext());
            dataStore = new DatabaseHelper(getApplicationContext());

            // Setup RecyclerView
            layoutManager = new LinearLayoutManager(this);
            rowsRecycler = findViewById(R.id.rows_recycler_view);
            rowsRecycler.setLayoutManager(layoutManager);

            selectedId = -1;
            previousId = -1;

            // Sends the current start date and this button's id as "svi". onActivityResult
            // compares "svi" with this id to decide which bound to update.
            findViewById(R.id.hdr_from_date_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent pickDate = new Intent(getApplicationContext(), DatePickerAct.class);

                    //Open selected date ...
                    pickDate.putExtra("svi", R.id.hdr_from_date_btn);
                    pickDate.putExtra("y", fromDate.get(Calendar.YEAR));
                    pickDate.putExtra("m", fromDate.get(Calendar.MONTH));
                    pickDate.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
                    startActivityForResult(pickDate, datePickerRequest);
                }
            });

            // Same as the start button, but with the end date. Any "svi" other than the start
            // button's id updates toDate.
            findViewById(R.id.hdr_to_date_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent pickDate = new Intent(getApplicationContext(), DatePickerAct.class);

                    //Open selected date ...
                    pickDate.putExtra("svi", R.id.hdr_to_date_btn);
                    pickDate.putExtra("y", toDate.get(Calendar.YEAR));
                    pickDate.putExtra("m", toDate.get(Calendar.MONTH));
                    pickDate.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));
                    startActivityForResult(pickDate, datePickerRequest);

                }
            });

            ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only mode 1 opens a picker. The chosen group id comes back through
                            // serviceCallback, which also reruns the search.
                            switch (mode) {
                                case 0:
                                case 2:

                                    break;
                                case 1:
                                    GroupSelectDialog.showGroupSelectDialog(activity, v, dataStore, serviceCallback);
                                    break;
                                case -1:
                                default:
                            }
                        }
                    });

            ((ImageView) findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runSearch(v);
                }
            });

            // ✅ Obsługa przycisku kosza
            ((ImageButton) findViewById(R.id.delBtn_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is ignored until a search has produced an adapter and at least one
                    // row is selected.
                    if (adapter == null) return;

                    if (((SearchAdapter) adapter).getSelectedIds() == null ||
                            ((SearchAdapter) adapter).getSelectedIds().isEmpty()) {
                        return;
                    }

                    // deleteCallback deletes only if the dialog reports ok_btn in arg1.
                    DeleteConfirmDialog.showDeleteDialog(
                            v,
                            "?",
                            "",
                            deleteCallback,  // callback obsługujący Usuń
                            false
                    );
                }
            });


            // ✅ Przycisk OK zawsze widoczny na starcie
            findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
            // The screen opens outside selection mode. menuCallback and onKeyDown swap these two
            // buttons when selection mode toggles.
            findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);

            ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithEmptyResult(v);
                }
            });



            // The true and false flags pick the stored start and end timestamps, the same flags
            // onActivityResult writes with, so the range carries over between launches.
            if (fromDate == null) {
                fromDate = Calendar.getInstance();
                fromDate.setTimeInMillis(RowSelectionHelper.getStoredTimestamp(getApplicationContext(), true));
            }

            if (toDate == null) {
                toDate = Calendar.getInstance();
                toDate.setTimeInMillis(RowSelectionHelper.getStoredTimestamp(getApplicationContext(), false));
            }

            ((TextView) findViewById(R.id.hdr_from_date_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, fromDate));
            ((TextView) findViewById(R.id.hdr_to_date_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, toDate));

            View menuButton = findViewById(R.id.menu_btn);

            // The options dialog gets the current range and reports the chosen option to
            // menuCallback in arg1.
            menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SearchOptionsDialog dialog = new SearchOptionsDialog();
                    dialog.showSearchOptions(activity, menuCallback, fromDate, toDate, false);
                }
            });

            // With selectedId still -1, mode 1 changes nothing here, and mode 2 calls resetRows.
            updateServiceButton();

            String[] serviceNamesDisplay = new String[serviceNames.size()];
            serviceNames.values().toArray(serviceNamesDisplay);

            // Mode 2 with a resource id searches straight away for that customer's appointments.
            if (mode == 2 && resourceId != -1) {
                // SearchTask reads the activity's selectedId when the query runs, so it must be
                // set before runSearch.
                selectedId = resourceId;
                resetRows(selectedId);
                runSearch(findViewById(R.id.search_btn));
            }
        }
    }

    /**
     * msg.obj must be a boxed Long id. If it is null or -1, the callback returns false and nothing
     * changes; otherwise the button label is refreshed and the search reruns.
     */
    Handler.Callback serviceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) return false;

            selectedId = (long) msg.obj;
            if (selectedId == -1) return false;

            updateServiceButton();
            runSearch(((ImageView) findViewById(R.id.search_btn)));

            return true;
        }
    };

    /**
     * Handles options-dialog picks by msg.arg1. The delete option toggles selection mode, and the
     * save option exports a report. It returns false only when the servant lookup fails.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.arg1) {
                case R.id.srch_opt_del:
                    if (adapter == null) {
                        return true;
                    }

                    ((SearchAdapter) adapter).toggleSelectionMode(); // ✅ przełącz selekcję

                    // The icons follow the adapter's new state: the trash icon during selection,
                    // the OK button otherwise.
                    if (((SearchAdapter) adapter).isSelectionMode()) {
                        // ✅ Pokaż ikonę kosza, schowaj "OK"
                        findViewById(R.id.delBtn_btn).setVisibility(View.VISIBLE);
                        findViewById(R.id.ok_btn).setVisibility(View.GONE);
                    } else {
                        // ✅ Przywróć domyślne ikony
                        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                    }

                    return true;


                case R.id.srch_opt_save:
                    // Without storage access, access is requested and the callback returns.
                    // onActivityResult replays this same save option once access is granted.
                    ActivityResultHelper helper0 = new ActivityResultHelper();
                    //No access yet - request it

                    if (!helper0.hasAccess(activity)) {
                        helper0.requestAccess(activity);
                        return true;
                    }

                    // Only mode 1 exports; modes 0 and 2 fall through with nothing written.
                    switch (mode) {
                        case 0:
                        case 2:
                            break;
                        case 1:
                            String servantInitial;

                            ContentValues selectedServant = ServantDao.getServantValues(selectedId, activity, dataStore);

                            if (selectedServant == null) return false;

                            // The file name is surname plus name with no separator, spaces turned
                            // into underscores, then both dates as yyyyMMdd. For example, surname
                            // "Ab Cd" and name "Ef" give "Ab_CdEf-<from>-<to>.html".
                            servantInitial = selectedServant.getAsString(activity.getString(R.string.tc_servant_surname)) +
                                    selectedServant.getAsString(activity.getString(R.string.tc_servant_name));
                            servantInitial = servantInitial.replace(" ", "_");
                            // Each %t conversion consumes its own argument, so the same Calendar
                            // is passed three times.
                            String startDate = String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate);
                            String endDate = String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate);

                            String filename = servantInitial + "-" + startDate + "-" + endDate + ".html";

                            HtmlReports.exportGroupReport(
                                    activity,
                                    dataStore,
                                    selectedId,
                                    fromDate,
                                    toDate,
                                    settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)),
                                    filename
                            );
                    }
                    return true;
            }

            return true;
        }
    };

    /**
     * Refreshes the selection header for the current mode. Mode 1 shows the servant's surname and
     * name in white on the servant's selector background, mode 2 resets rows, and mode 0 does
     * nothing.
     */
    private void updateServiceButton() {

        switch (mode) {
            case 0:
                break;

            case 2:
                resetRows(selectedId);
                break;

            case 1:
                if (selectedId == -1) break;
                ContentValues selectedServant = ServantDao.getServantValues(selectedId, activity, dataStore);

                // If the servant lookup fails, the button keeps its previous label and colours.
                if (selectedServant == null) return;

                String servantName = selectedServant.getAsString(activity.getString(R.string.tc_servant_surname)) +
                        selectedServant.getAsString(activity.getString(R.string.tc_servant_name));

                // getSelectorResId falls back to the first selector for an unknown id, so the check
                // below never skips the background.
                int color = ServantDao.getSelectorResId(activity, selectedServant.getAsInteger(activity.getString(R.string.tc_servant_const_id)));
                ((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(0xffffffff);

                if (color != -1) ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setBackgroundResource(color);

                ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(servantName);
        }
    }

    private void resetRows(long resourceId) {
    }

    /**
     * resourceId comes from "cid" in onCreate, and previousId is reset there to -1.
     */
    long resourceId, previousId = -1;

    /**
     * Acts only when the confirm dialog reports ok_btn. Every selected appointment is deleted,
     * then the search reruns to rebuild the list. The loop variable shadows the field, so the
     * servant selection is untouched.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) return false;

            for (long selectedId : ((SearchAdapter) adapter).getSelectedIds()) {
                AppointmentDb.deleteAppointment(selectedId, activity, dataStore);
            }

            runSearch(((ImageView) findViewById(R.id.search_btn)));

            return true;
        }
    };


    /**
     * Returns RESULT_OK with y, m and d set to -1 and an empty to_time, so the caller receives no
     * date. Views other than ok_btn do nothing, and it always returns true.
     */
    public boolean finishWithEmptyResult(View v) {
        if (v.getId() == R.id.ok_btn) {
            Intent resultIntent = new Intent();

            resultIntent.putExtra("y", -1);
            resultIntent.putExtra("m", -1);
            resultIntent.putExtra("d", -1);

            resultIntent.putExtra("to_time", "");

            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        }

        return true;
    }

    /**
     * Runs only for the search button's view. Any previous task is cancelled first so that only
     * the newest search posts an adapter.
     */
    public boolean runSearch(View v) {

        if (v.getId() != R.id.search_btn) return true;

        // cancel(true) interrupts the worker thread, which cuts short the task's 200 ms pause, so
        // its isCancelled check returns before querying.
        if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);

        switch (mode) {
            case 0:
                searchTask = new SearchTask(handler, selectedId, GroupMode.BY_SERVICE);
                break;
            case 1:
                searchTask = new SearchTask(handler, selectedId, GroupMode.BY_GROUP);
                break;
            case 2:
                searchTask = new SearchTask(handler, selectedId, GroupMode.BY_USER);
                break;

        }

        // Other modes create no task
        if (searchTask != null) searchTask.execute();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is ignored, including a refused storage-access request.
        if (resultCode != Activity.RESULT_OK) return;//failed or user cancelled

        //Result of the access request
        if (requestCode == ActivityResultHelper.REQUEST_ACCESS) {
            ActivityResultHelper helper0 = new ActivityResultHelper();
            helper0.handleResult(activity, data);

            // Once access is held, the backup path is migrated and the save option is replayed by
            // calling menuCallback directly with arg1 set.
            if (helper0.hasAccess(getApplicationContext())) {
                DatabaseInitializer.migrateBackupPath(getApplicationContext());

                Message msg = new Message();

                msg.arg1 = R.id.srch_opt_save;

                menuCallback.handleMessage(msg);
            }

        }

        if (requestCode == datePickerRequest) {
            // A date result missing its source id or any of year, month or day leaves both bounds
            // unchanged.
            if (!data.hasExtra("svi")) return; //Dont know which date to update!
            if (!data.hasExtra("y")) return; //Dont know new year
            if (!data.hasExtra("m")) return; //Dont know new month
            if (!data.hasExtra("d")) return; //Dont know new day

            if (data.getIntExtra("svi", 0) == R.id.hdr_from_date_btn) {
                fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

                // The start bound moves to 00:00:00 of the chosen day. MILLISECOND keeps whatever
                // value it had.
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                fromDate.set(Calendar.MINUTE, 0);
                fromDate.set(Calendar.SECOND, 0);

                // Persisted so the next onCreate restores this bound.
                RowSelectionHelper.storeTimestamp(getApplicationContext(), true, fromDate.getTimeInMillis());
            } else {

                toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

                // The end bound moves to 23:56:00 of the chosen day and is then persisted like the
                // start bound.
                toDate.set(Calendar.HOUR_OF_DAY, 23);
                toDate.set(Calendar.MINUTE, 56);
                toDate.set(Calendar.SECOND, 00);

                RowSelectionHelper.storeTimestamp(getApplicationContext(), false, toDate.getTimeInMillis());
            }

            ((TextView) findViewById(R.id.hdr_from_date_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, fromDate));

            ((TextView) findViewById(R.id.hdr_to_date_btn)).setText(DateTimeFormats.formatDayMonthYear(activity, toDate));

            // Both labels are refreshed before the search reruns with the new range.
            runSearch(((ImageView) findViewById(R.id.search_btn)));

        }

        if (requestCode == 8940) {
            runSearch(((ImageView) findViewById(R.id.search_btn)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchOptionsDialog dialog = new SearchOptionsDialog();

        dialog.showSearchOptions(activity, menuCallback, fromDate, toDate, false);

        return false; // nie wyświetl klasycznego menu
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View searchButton = findViewById(R.id.search_btn);
        searchButton.performClick();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (adapter != null && ((SearchAdapter) adapter).isSelectionMode()) {
                    // ✅ Tryb zaznaczeń aktywny – wyłącz go i przywróć menu
                    ((SearchAdapter) adapter).toggleSelectionMode();
                    findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                    return true; // ⛔ Nie kończymy aktywności
                }

                // 🔚 Brak trybu zaznaczeń – zakończ aktywność
                setResult(Activity.RESULT_OK);
                finish();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adView != null) adView.destroy();

        if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
        searchTask = null;

        if (dataStore != null) dataStore.close();

        Intent resultIntent = new Intent();

        resultIntent.putExtra("y", -1);
        resultIntent.putExtra("m", -1);
        resultIntent.putExtra("d", -1);

        resultIntent.putExtra("to_time", "");

        setResult(Activity.RESULT_OK, resultIntent);

    }

    /**
     * Disables the search and OK buttons, pauses, queries the appointments for the range, posts a
     * new adapter and re-enables the buttons. doInBackground returns 1 when cancelled and 0
     * otherwise. A cancelled task gets no onPostExecute, so its buttons stay disabled until the
     * replacing task finishes.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {
        private Handler handler;
        private long selectedId;

        /**
         * Grouping passed to queryAppointments, chosen from mode in runSearch.
         */
        GroupMode group;

        public SearchTask(Handler h, long selectedId, GroupMode group) {
            this.selectedId = selectedId;
            this.handler = h;
            this.group = group;
        }

        @Override
        protected void onPreExecute() {
            // With no handler the buttons are left as they are, and doInBackground returns 0 at
            // once.
            if (handler == null) return;

            handler.post(new Runnable() {
                public void run() {

                    ((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(false);
                    ((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(false);
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... sq) {
            if (handler == null) return 0;

            try {
                // The short pause comes before the query; a search cancelled meanwhile runs none.
                Thread.sleep(200);
            } catch (Exception ex) {
            }
            if (isCancelled()) return 1;

            long startTime = System.currentTimeMillis();

            ArrayList<Appointment> rowsData;

            // The bounds are converted to millis on the worker thread from the shared Calendars.
            // The handler and activity go along for the query's own use.
            rowsData = new DetailsBinder().queryAppointments(
                    SearchResourceRsv_v2.this.selectedId, // servant/group
                    group,                  // tryb
                    handler,                // handler
                    activity,               // kontekst
                    dataStore,              // DatabaseHelper
                    settings,               // ConfigValues
                    fromDate.getTimeInMillis(), // Date from
                    toDate.getTimeInMillis(),   // Date to
                    ""
            );


            if (isCancelled()) return 1;
            // Built on the worker thread, but attached to the RecyclerView only through the
            // main-thread post below.
            adapter = new SearchAdapter(SearchResourceRsv_v2.this, dataStore, rowsData, "");
            if (adapter == null) return 1;

            handler.post(new Runnable() {
                public void run() {
                    rowsRecycler.setAdapter(adapter);
                }
            });

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (handler == null) return;

            // Handler posts run in order, so the re-enable runs after the setAdapter posted from
            // doInBackground.
            handler.post(new Runnable() {
                public void run() {
                    ((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(true);
                    ((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(true);
                }
            });
        }
    }

}

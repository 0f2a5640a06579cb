package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;
import app.backup.HistoryTable;

import histlist.EntryLoader;

/**
 * This class implements the activity to edit or to delete a history-database-entry.
 *
 */
public class ActEditHistoryEntry extends Activity {

    private Activity activity = ActEditHistoryEntry.this;
    private FooterAnimator formHelper;
    DatabaseHelper dbHelper = null;
    Handler handler = null;
    long entryId = -1;
    long completeTimestamp = -1;
    boolean commentLoaded = false;

    /**
     * Called by the delete dialog: on ok delete the entry and close the activity
     */
    Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Any result other than the ok button leaves the entry untouched.
            if (msg.arg1 != R.id.ok_btn) {
                return false;
            }

            HistoryTable.deleteById(entryId, activity, dbHelper);

            activity.setResult( Activity.RESULT_OK );
            // The entry is deleted before the result is set and the activity closes; the screen is
            // never shown again after a delete.
            finish();

            return false;
        }
    };

    /**
     * Hide the virtual keyboard
     */
    private void hideKeyboard() {
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
            InputMethodManager intputManager = (InputMethodManager) activity.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            intputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Store entry in database and close activity
     */
    private void saveEntry(int arg1) {
        ContentValues saveEntryContent = new ContentValues();

        // get the comment value from the edit-ui-field
        String comment = ((EditText) findViewById(R.id.comment_et)).getText().toString();
        // An empty field stores an empty comment rather than null.
        if (comment == null) {
            comment = "";
        }

        saveEntryContent.put(activity.getString(R.string.tc_hist_closing_comment), comment);

        // The completion time is written only when one is known, so saving never overwrites it
        // with -1.
        if (completeTimestamp != -1) {
            saveEntryContent.put(activity.getString(R.string.tc_hist_complete_ts), completeTimestamp);
        }

        HistoryTable.updateEntry(entryId, saveEntryContent, activity, dbHelper);

        hideKeyboard();
        activity.setResult( Activity.RESULT_OK );
        finish();
    }


    /**
     * Load the entry details into the UI
     */
    private void loadEntry() {
        ContentValues entry = HistoryTable.getValuesById(entryId, activity, dbHelper);
        if (entry == null) {
            return;
        }
        Calendar completeTime = Calendar.getInstance();

        // A date already picked in the date picker is kept and is not reset by reloading in
        // onStart.
        if (completeTimestamp == -1) {
            // This assumes the stored row has a completion time; a missing value here would fail
            // when unboxed.
            completeTimestamp = entry.getAsLong( getString(R.string.tc_hist_complete_ts) );
        }

        completeTime.setTimeInMillis(completeTimestamp);
        ( (TextView) findViewById(R.id.hdr_label) ).setText(
                DateTimeFormats.formatDayMonthYear(activity, completeTime));

        // A comment already shown is kept, so text typed by the user is not reset by reloading in
        // onStart.
        if (!commentLoaded) {
            ( (EditText) findViewById(R.id.comment_et) ).setText( entry.getAsString(activity.getString(R.string.tc_hist_closing_comment)));
            commentLoaded = true;
        }

        EntryLoader histLoader = new EntryLoader();
        histLoader.load(activity, dbHelper, entryId);

        hideKeyboard();
    }

    /**
     * Receives the date picked in the date picker and shows it in the header
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code must match the one passed to startActivityForResult in the header click
        // listener.
        if (requestCode == 13926) {
            if (data == null) {
                return;
            }

            // get the values if defined
            if (data.hasExtra("y") && data.hasExtra("fy") &&
                data.hasExtra("m") && data.hasExtra("fm") &&
                data.hasExtra("d") && data.hasExtra("fd")

                    ) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR       , data.getIntExtra("y", -1) );
                cal.set(Calendar.MONTH      , data.getIntExtra("m", -1) );
                cal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", -1) );
                // Noon is stored for a picked date, so a small zone or daylight-saving shift keeps
                // the same calendar day.
                cal.set(Calendar.HOUR_OF_DAY, 12 );
                cal.set(Calendar.MINUTE     , 1 );
                completeTimestamp = cal.getTimeInMillis();

                ( (TextView) findViewById(R.id.hdr_label) ).setText(
                        DateTimeFormats.formatDayMonthYear(activity, cal) );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.act_edit_history_entry);

        Intent intent = getIntent();
        entryId = intent.getLongExtra("id", -1);


        // Without an id there is nothing to edit, so the activity closes as cancelled before
        // opening the database.
        if (entryId == -1) {
            setResult( Activity.RESULT_CANCELED );
            finish();
            return;
        }

        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();

        // setup cancel click listener
        findViewById(R.id.cancel_btn).setOnClickListener( new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                activity.setResult( Activity.RESULT_CANCELED, intent );
                finish();
            }
        });

        // setup delete click listener
        findViewById(R.id.top_right_btn).setOnClickListener( new View.OnClickListener() {
            public void onClick(View arg0) {
                DeleteConfirmDialog.showDeleteDialog(arg0, "?", "", okCallback, false);
            }
        });

        // setup ok click listener
        findViewById(R.id.ok_btn).setOnClickListener( new View.OnClickListener() {
            public void onClick(View arg0) {
                saveEntry(arg0.getId());
            }
        });

        // setup click listener on header
        findViewById(R.id.hdr_label).setOnClickListener( new View.OnClickListener() {
            public void onClick(View arg0) {
                if (completeTimestamp == -1) {
                    return; // do nothing while no completion date is known
                }
                // open a new activity to let the user pick a date
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(completeTimestamp);
                Intent datePicker = new Intent(getApplicationContext(), DatePickerAct.class);
                datePicker.putExtra("svi", R.id.hdr_label);
                datePicker.putExtra("y", cal.get(Calendar.YEAR));
                datePicker.putExtra("m", cal.get(Calendar.MONTH));
                datePicker.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(datePicker, 13926);
            }
        });

        // setup footer-bar menu button
        formHelper = new FooterAnimator();
        formHelper.setupFooterMenu(activity);
    }

    @Override
    protected void onDestroy() {
        // dbHelper stays null when onCreate finished early on a missing id.
        if (dbHelper != null) { dbHelper.close(); }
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

        // Loading in onStart refreshes the entry details each time the activity becomes visible,
        // including after the date picker returns; the picked date and typed comment are kept.
        loadEntry();

    }

}

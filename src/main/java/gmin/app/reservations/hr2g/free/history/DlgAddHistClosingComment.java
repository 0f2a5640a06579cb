/*
 * Edits the closing comment of one history entry named by the "id" extra. onCreate applies the
 * theme chosen by the "md" extra, inflates the layout and finishes with RESULT_CANCELED when no id
 * was passed. onStart fills the header date, title and current comment once through loadEntry. The
 * OK button calls saveComment, which writes the comment through HistoryTable.updateEntry, hides
 * the keyboard and finishes with RESULT_OK; the database helper opened in onCreate is closed in
 * onDestroy.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.ThemeUtils;
import app.backup.HistoryTable;

public class DlgAddHistClosingComment extends Activity {
	
	private Activity activity = this;
	DatabaseHelper db = null;
	Handler handler = null;
	
	/**
	 * -1 marks a missing "id" extra; onCreate then finishes at once.
	 */
	long entryId = -1;
	
	// theme mode: 0 normal theme, otherwise dialog theme
	int mode = 1;
	private boolean entryLoaded;
	
	/**
	 * Hides the soft keyboard only when the focused view is an EditText.
	 */
	private void hideKeyboard() {
		if(activity.getCurrentFocus() != null
				&& (activity.getCurrentFocus() instanceof EditText)) {
			InputMethodManager inputManager = (InputMethodManager)activity.getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);				
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 
			        0);
		}
	}
	
	/**
	 * Puts only the closing-comment column into the values given to updateEntry; an empty field is
	 * saved as an empty string.
	 */
	private void saveComment (int btnId) {
		ContentValues values = new ContentValues();
		
		String comment = ((EditText)findViewById(R.id.comment_et)).getText().toString();
		if (comment == null) comment = "";
	
		values.put(activity.getString(R.string.tc_hist_closing_comment), comment);
		
		HistoryTable.updateEntry(entryId, values, activity, db);				

		hideKeyboard();
		
		setResult(RESULT_OK);
		finish();		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entryId = getIntent().getLongExtra("id",  -1);
		mode = getIntent().getIntExtra("md",  1);
		// The theme is applied before setContentView so the layout is inflated with it; mode 0
		// uses the normal theme, any other value the dialog theme.
		if (mode == 0) { 
			ThemeUtils.applyTheme(activity);				
		} else {			
			ThemeUtils.applyDialogTheme(activity);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.act_edit_history_entry_dlg);
	    
	    // This check runs after setContentView, and on this path db stays null, which onDestroy
	    // allows for.
	    if (entryId == -1) {
	    	setResult(RESULT_CANCELED);
		    finish();
		    return;
	    }
	    
	    db = new DatabaseHelper(this.getApplicationContext());
	    handler = new Handler();
	    
	    findViewById(R.id.entry_desc_tv).setVisibility(View.GONE);
	    ((EditText)findViewById(R.id.comment_et)).setMinLines(4);
	    
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveComment(view.getId());
			}
		});		
	}

	@Override
	protected void onDestroy() {
		// db is null when onCreate finished early for a missing id.
		if (db != null) db.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * An id with no stored values leaves the layout defaults in place. The title view is hidden
	 * when the title is null or empty.
	 */
	private void loadEntry () {
		
		ContentValues values = HistoryTable.getValuesById(entryId, activity, db);
		
		if (values == null) return;
		
		Calendar dialogCal = Calendar.getInstance();
		// The completion timestamp is unboxed directly, so the entry must contain it.
		dialogCal.setTimeInMillis(values.getAsLong(getString(R.string.tc_hist_complete_ts)).longValue());
		((TextView)findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDayMonthYear(activity, dialogCal));
		
		String title = "";
		if (values.getAsString(activity.getString(R.string.tc_hist_title)) != null 
				&& !values.getAsString(activity.getString(R.string.tc_hist_title)).isEmpty()) {
			title = values.getAsString(activity.getString(R.string.tc_hist_title));
		}
		if (!title.isEmpty()) {
			((TextView)findViewById(R.id.entry_title_tv)).setText(title);						
		} else {
			((TextView)findViewById(R.id.entry_title_tv)).setVisibility(View.GONE);
		}
		
		((EditText)findViewById(R.id.comment_et)).setText(
				values.getAsString(activity.getString(R.string.tc_hist_closing_comment)));
		
		hideKeyboard();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fields are filled only the first time the dialog becomes visible, so unsaved typing
		// survives when the dialog is stopped and started again.
		if (!entryLoaded) {
			entryLoaded = true;
			loadEntry();
		}
	}
}

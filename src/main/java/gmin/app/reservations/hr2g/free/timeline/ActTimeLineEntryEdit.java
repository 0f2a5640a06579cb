package gmin.app.reservations.hr2g.free.timeline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;
import app.backup.TimelineDao;

/**
 * Adds, edits or deletes a single timeline entry of a parent entity.
 */
public class ActTimeLineEntryEdit extends Activity {

	private long parentId;
	private long entryId;

	private DatabaseHelper dbHelper;
	private FooterAnimator timelineHelper;
	private Activity activity=this;
	private boolean entryLoaded;
	
	/**
	 * The -1 values mark that no parent or entry is set. An entryId of -1 means a new entry is
	 * being created.
	 */
	public ActTimeLineEntryEdit() {
		parentId=-1;
		entryId=-1;
	}

	/**
	 * Deletes the current entry once the delete confirmation is accepted.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only the confirm button deletes. Returning false lets other handlers of the message
			// run as well.
			if (msg.arg1 != R.id.ok_btn) return false;

			if (entryId!=-1) {
				TimelineDao.deleteById(entryId,activity, dbHelper);
				setResult(RESULT_OK);
				finish();

			}
			return false;
		};
	 };
	 


	private void loadEntry() {
		Calendar dt = Calendar.getInstance();

		// With no existing entry, the fields start empty and the header shows the current date.
		if (entryId != -1) {

			 ContentValues rec =
					 TimelineDao
					 	 .readValues(entryId, activity, dbHelper);

			// Assumes the entry row still exists and has a timestamp, because getAsLong is unboxed
			// here.
			dt.setTimeInMillis(rec.getAsLong(getString(R.string.tc_tmln_ts)));
			((EditText)findViewById(R.id.title_et)).setText(rec.getAsString(getString(R.string.tc_tmln_title)));
			((EditText)findViewById(R.id.note_et)).setText(rec.getAsString(getString(R.string.tc_tmln_note)));

		} else {
			((EditText)findViewById(R.id.title_et)).setText("");
			((EditText)findViewById(R.id.note_et)).setText("");

		}

		((TextView)findViewById(R.id.hdr_label)).setText(
			DateTimeFormats.formatDayMonthYear(activity, dt )
			);

	}

	/** Saves the entry when the OK button was pressed; any other button only closes the screen.
	 *
	 * @param view the clicked button
	 * @return false if both title and note are empty, true otherwise
	 */
	public boolean saveEntry(View view) {
		Intent resultIntent = new Intent();

		// Cancel also goes through here: it finishes and returns true without saving or setting a
		// result.
		if (view.getId() != R.id.ok_btn) {
			finish();
			return true;
		}


        ContentValues newrec_ = new ContentValues();


		String str;
		if ((str = ((EditText) findViewById(R.id.title_et)).getText().toString())==null)
			str = "";

		int lentoa = str.length();
		newrec_.put(getString(R.string.tc_tmln_title), str);

		if ((str = ((EditText) findViewById(R.id.note_et)).getText().toString())==null)
			str = "";

		lentoa += str.length();
		newrec_.put(getString(R.string.tc_tmln_note), str);

		// The entry is rejected only when title and note are both empty. One of them is enough to
		// save it.
		if (lentoa == 0) {
			//nothing set
			ThemeUtils.showToast(activity, "?");
			return false;

		}

        // Repeats the note put above with the same value, so it has no further effect.
        newrec_.put(getString(R.string.tc_tmln_note), str);
		newrec_.put(getString(R.string.tc_tmln_parent_id), parentId);

		// Updates keep the stored timestamp, because the values carry no ts key. Only new entries
		// are stamped.
		if (entryId!=-1) {
			TimelineDao.updateById(entryId, newrec_, activity, dbHelper);
		} else {
			// new entry: timestamp is now, rounded to the minute
			Calendar cll_ = Calendar.getInstance();
				cll_.set(Calendar.MILLISECOND, 0);
				cll_.set(Calendar.SECOND, 0);
				newrec_.put(getString(R.string.tc_tmln_ts), cll_.getTimeInMillis());				

				TimelineDao.insert(newrec_,  activity, dbHelper);

		}

		// RESULT_OK makes the timeline, which started this with request code 9301, reload its
		// rows.
		setResult(RESULT_OK, resultIntent);
		finish();

		return true;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_timeline_item);

		// Without a parent id the editor cannot attach an entry, so it closes.
		if (getIntent() != null)   parentId = getIntent().getLongExtra("pi",-1);
		if (parentId==-1) {
			finish();
			return;
		}

		// An "id" extra means an existing entry is being edited, and only then can it be deleted.
		if (getIntent()!=null && getIntent().hasExtra("id")) {
			entryId = getIntent().getLongExtra("id",-1);
			((ImageButton)findViewById(R.id.delete_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DeleteConfirmDialog.showDeleteDialog( view, "?"
																, ""
								, deleteCallback, false);
					}
				});
		} else
			// no existing entry, nothing to delete
			((LinearLayout)findViewById(R.id.footer_btns_layout))
					.removeView(findViewById(R.id.delete_btn));


		// Created after the early finish check, so onDestroy must guard against it being null.
		dbHelper = new DatabaseHelper(activity);

		((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveEntry(view);
			}
		});
		((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveEntry(view);
			}
		});

		timelineHelper = new FooterAnimator();
		timelineHelper.setupFooterMenu(this);
  	    }
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
		if (dbHelper!=null) {
			dbHelper.close();
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
		// The fields are filled from the database only the first time the screen becomes
		// visible, so unsaved edits survive when the activity restarts.
		if (!entryLoaded) {
			entryLoaded = true;
			loadEntry();
		}
    }
 
}

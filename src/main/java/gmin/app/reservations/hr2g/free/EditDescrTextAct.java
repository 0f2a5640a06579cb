/*
 * Lets the user edit a title and a description for one database row, whose id, table name and two
 * column names arrive as the intent extras "rid", "tn", "dcn1" and "dcn2". onCreate reads those
 * extras and wires buttons that append a separator line or the current date and time to the
 * fields. onStart fills both fields once from the stored row, and the OK button writes the trimmed
 * text back through CuPhotoStore before closing. Reading and writing happen only when the table
 * name equals the db_tbl_cuphoto string resource; for any other table the fields start empty and
 * OK just closes.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import app.backup.CuPhotoStore;
import app.backup.DatabaseHelper;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;

public class EditDescrTextAct extends Activity {

	Activity 	activity = this;
	
	private DatabaseHelper dbHelper;
	private FooterAnimator tracker;
	private long rowId;
	private String tableName;
	private String titleColumn;
	private String descrColumn;
	private boolean valuesLoaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.edit_desc_act);

	    //--- header
	    ((TextView) findViewById(R.id.hdr_label)).setText(getIntent().getStringExtra("tl"));

	    dbHelper = new DatabaseHelper(getApplicationContext());
		// A missing "rid" extra gives -1, and every load and save below is skipped for that value
		// because each one tests rowId > -1.
		rowId = getIntent().getLongExtra("rid", -1L); 
	    tableName = getIntent().getStringExtra("tn");
	    titleColumn = getIntent().getStringExtra("dcn1");
	    descrColumn = getIntent().getStringExtra("dcn2");

	    //--- add separator 
		((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ((EditText) findViewById(R.id.descr_etv)).append("\n" + "------" + "\n");
			}
		});
	    //--- add date/time
		((ImageView) findViewById(R.id.ico_dt_title)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DateFormat		fmtDate;
				DateFormat		fmtTime;
				// The formats follow the device locale and its 12/24-hour setting, so the stamp
				// matches the system clock's style. The ico_dt handler below appends the same kind
				// of stamp to the description field instead of the title.
				fmtDate = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				fmtTime = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.title_etv)).append(" * " + fmtDate.format(new Date()) + "  " + fmtTime.format(new Date()) + " *  ");
			}
		});
		((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DateFormat		fmtDate;
				DateFormat		fmtTime;
				fmtDate = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				fmtTime = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.descr_etv)).append(" * " + fmtDate.format(new Date()) + "  " + fmtTime.format(new Date()) + " *  ");
			}
		});

		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveAndFinish(view);
			}
		});
		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		tracker = new FooterAnimator();
		tracker.setupFooterMenu(activity);
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate, which is also handed to the CuPhotoStore calls, so
		// it has to stay open until the activity ends.
		if (dbHelper != null) 
			dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Loads the stored values only on the first start, so coming back to the screen keeps any
		// unsaved edits in the fields.
		if (rowId > -1L && !valuesLoaded) {
			valuesLoaded = true;
			ContentValues cv = null;
			// Only the cuphoto table is read. For any other table cv stays null, and both fields
			// keep whatever text they already hold.
			if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto)))
				cv = CuPhotoStore.getCuPhotoValues(rowId, activity, dbHelper);
			if (cv != null) {
			    ((EditText) findViewById(R.id.title_etv)).setText(cv.getAsString(titleColumn));
			    ((EditText) findViewById(R.id.descr_etv)).setText(cv.getAsString(descrColumn));
			}
		}

	}

 	/**
 	 * Builds ContentValues keyed by the two column names from the intent, trimming surrounding
 	 * whitespace, so "  Note \n" is stored as "Note". When rowId is -1 nothing is written and
 	 * RESULT_CANCELED is set; the write path sets no result code of its own before finish().
 	 */
 	private void saveAndFinish(View v) {
		Intent data = new Intent();
		if (rowId > -1L) {
			ContentValues values = new ContentValues();
			values.put(titleColumn, ((EditText) findViewById(R.id.title_etv)).getText().toString().trim());
			values.put(descrColumn, ((EditText) findViewById(R.id.descr_etv)).getText().toString().trim());
			
			if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))) 
				CuPhotoStore.updateCuPhoto(rowId, values, activity, dbHelper);
		} else {
			setResult(RESULT_CANCELED, data);
		}
		
		finish();
	}

}

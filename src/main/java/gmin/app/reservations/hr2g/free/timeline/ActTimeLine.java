/*
 * Shows the timeline notes of one parent record, reloaded from the database whenever the date
 * range or the filter text changes. onCreate reads the parent id from the "pi" extra, sets a
 * default range and wires the two date buttons to a date picker and the add button to the entry
 * editor. reloadRows queries TimelineDao with the range and the escaped filter and refills the
 * shared rows list. It creates the adapter on its first call, then notifies it. onStart,
 * onActivityResult and the filter watcher all call reloadRows, and picker results first move one
 * of the two range bounds.
 */
package gmin.app.reservations.hr2g.free.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.AdConsent;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.PersonRecord;
import app.backup.ProductExpiry;
import app.backup.ThemeUtils;
import app.backup.TimelineDao;

import timelinelist.TimelineAdapter;
import timelinelist.TimelineRow;

/**
 * Timeline of timestamped notes for one parent entity, filtered by a date range and a text filter.
 */
public class ActTimeLine extends Activity  {
    /**
     * Request code for both date picker launches; the entry editor uses 9301 instead, which
     * onActivityResult checks for separately.
     */
    private final int requestCode = 9300;
    private ArrayList<TimelineRow> rows = new ArrayList<TimelineRow>();
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;

    private Activity activity = this;

    private Calendar fromDate;

	private Calendar toDate;

	private AdView adView;


	private long parentId;


	private DatabaseHelper dbHelper;
	
	private String filterText = null;
	private Handler handler;

	private boolean pending=false;

	/**
	 * Reads the filter straight from the input view, not from filterText, so the query always
	 * matches what is on screen.
	 */
	private void reloadRows() {
		String text = ((AutoCompleteTextView)findViewById(R.id.filter_input)).getText().toString();
		String filter = text;
		// Backslash-escapes the LIKE wildcards so typed characters match literally, e.g. "50%_x"
		// becomes "50\%\_x"; empty input becomes "" and the adapter still gets the unescaped text.
		if(filter!=null && !filter.isEmpty()){
			// escape LIKE wildcards
			filter = filter.replace("%", "\\%");
			filter = filter.replace("_", "\\_");
		} else
			filter ="";
		rows.clear();
		ArrayList<PersonRecord> recs_ = 
				TimelineDao.query2(activity, dbHelper,parentId,
						fromDate.getTimeInMillis(),toDate.getTimeInMillis(),
						filter
						
						);
		
		for (PersonRecord ent : recs_) {
			TimelineRow rec = 
					 new TimelineRow(
							 ent.getPersonId(), //id
						 	ent.getValues().getAsLong(getString(R.string.tc_tmln_ts)), //ts
						 	ent.getValues().getAsString(getString(R.string.tc_tmln_title)), //title
						 	ent.getValues().getAsString(getString(R.string.tc_tmln_note))  //note
						 );
			// Query results A, B, C are shown as C, B, A.
			rows.add(0, rec); // prepend, reversing the query order
		}


		// The adapter is built on the first call only, which comes from onStart after onCreate has
		// set recyclerView; later calls just pass the new filter text and rely on
		// notifyDataSetChanged.
		if (adapter == null) {
			adapter = new TimelineAdapter(this,dbHelper,
					rows,parentId
					
					);
			((TimelineAdapter) adapter).setFilter(text);
			recyclerView.setAdapter(adapter);
		} else {
			((TimelineAdapter) adapter).setFilter(text);
		}
		adapter.notifyDataSetChanged();
	}


	private void updateDateButtons() {
		TextView fdbn_ =((TextView)findViewById(R.id.hdr_from_date_btn));
		
		fdbn_.setText(DateTimeFormats.formatDayMonthYear(activity, fromDate));

		TextView tdbn_ =((TextView)findViewById(R.id.hdr_to_date_btn));
			tdbn_.setText(DateTimeFormats.formatDayMonthYear(activity, toDate));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;

		if (data != null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
			if (data.getIntExtra("svi", -1) == R.id.hdr_from_date_btn) {
				fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
				fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
				fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				// The from bound starts the chosen day at 00:00:00, and the to bound ends it at
				// 23:56:00; e.g. d=5 from the to button gives day 5, 23:56:00.
				fromDate.set(Calendar.HOUR_OF_DAY, 0);
				fromDate.set(Calendar.MINUTE, 0);
				fromDate.set(Calendar.SECOND, 0);

			} else {
				toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
				toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
				toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				toDate.set(Calendar.HOUR_OF_DAY,23);
				toDate.set(Calendar.MINUTE,56);
				toDate.set(Calendar.SECOND,0);
			}

			updateDateButtons();
		} else {
			// Without date extras, only the entry editor's code 9301 triggers a reload, so other
			// results leave the list unchanged.
			if (requestCode != 9301) {
				return;
			}
		}
		reloadRows();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timeline_act);

		// When canStartTrial returns true the ad view is hidden and adView stays null, which is
		// why the lifecycle methods check it before use.
		boolean noads = ProductExpiry.canStartTrial(activity);
		if (! noads) {
			AdConsent gdprh_ = new AdConsent();
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = gdprh_.createAdRequest(activity);
			adView.loadAd(adRequest);
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

		// Without a "pi" extra the activity closes before the database helper or any views are set
		// up.
		if (!getIntent().hasExtra("pi")){
			finish();
			return;
		}
		parentId = (long) getIntent().getLongExtra("pi", -1);
		
		dbHelper = new DatabaseHelper(getApplicationContext());
		handler = new Handler();


		pending = false;

		if(getIntent() !=null) getIntent().hasExtra("md");


		// Default range runs from midnight twenty days back to 23:59:50 today, both with zero
		// milliseconds.
		fromDate = Calendar.getInstance();
		
		fromDate.set(Calendar.MILLISECOND,0);
		fromDate.set(Calendar.SECOND,0);
		fromDate.set(Calendar.MINUTE,0);
		fromDate.set(Calendar.HOUR_OF_DAY,0);
		fromDate.add(Calendar.DAY_OF_MONTH,-20);

		toDate = Calendar.getInstance();
		toDate.set(Calendar.MILLISECOND, 0);
		toDate.set(Calendar.SECOND, 50);
		toDate.set(Calendar.MINUTE, 59);
		toDate.set(Calendar.HOUR_OF_DAY,23);
			
		

		TextView titletv =((TextView)findViewById(R.id.hdr_title_tv));

		titletv.setText(CustomerDb.getCustomerDisplayName(activity, dbHelper, parentId,
						2));


		updateDateButtons();
		((View)findViewById(R.id.hdr_from_date_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.hdr_from_date_btn);
				intent.putExtra("y", fromDate.get(Calendar.YEAR));
				intent.putExtra("m", fromDate.get(Calendar.MONTH));
				intent.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(intent, requestCode);
			}
		});

		((View)findViewById(R.id.hdr_to_date_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.hdr_to_date_btn);
				intent.putExtra("y", toDate.get(Calendar.YEAR));
				intent.putExtra("m", toDate.get(Calendar.MONTH));
				intent.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));

				startActivityForResult(intent, requestCode);
			}
		});


		// reload the list whenever the filter text changes
		((AutoCompleteTextView)findViewById(R.id.filter_input)).addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
						int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Every edit of the filter text runs a new database query.
				reloadRows();
			}
		});
		((View)findViewById(R.id.add_new_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				Intent intent = new Intent(activity, ActTimeLineEntryEdit.class);
				intent.putExtra("pi", parentId);
				// Code 9301 makes onActivityResult reload after a save even though the editor
				// returns no date extras.
				startActivityForResult(intent, 9301);
			}
		});



		layoutManager = new LinearLayoutManager(this);
		recyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);

		recyclerView.setLayoutManager(layoutManager);

	}


	
	@Override
	protected void onDestroy() {
		// adView is null when ads were hidden in onCreate.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		rows.clear();
		reloadRows();
	}
}

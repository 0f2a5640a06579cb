/*
 * Shows stored history entries as a list limited by a chosen period and an optional search text,
 * with a footer panel for one entry and deletion of selected entries. onCreate wires the views and
 * reads the saved period, and onResume calls reloadList, which queries HistoryTable with limitDays
 * and listMode, filters by searchText and installs a fresh HistoryAdapter. The period menu, the
 * search field, the delete confirmation and a RESULT_OK from the edit screen all end in
 * reloadList. showFooter fills and animates the footer for one entry; hideFooter and the Back key
 * close it again.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentDb;

import java.util.ArrayList;
import java.util.Calendar;

import ui.DisplayUtils;

import app.backup.DatabaseHelper;
import app.backup.PersonRecord;
import app.backup.ButtonPopups;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.ThemeUtils;
import app.backup.HistoryTable;
import app.backup.CustomerDb;

import histlist.HistoryListItem;
import histlist.HistoryAdapter;
import histlist.EntryLoader;

public class ActHistoryLog extends Activity {
	
	/**
	 * Request code for the edit screen opened from the footer; onActivityResult reloads the list
	 * only for this code together with RESULT_OK.
	 */
	private final int requestCode = 6895;
	
	private Activity activity = this;
	private Handler handler;
	private DatabaseHelper db;
	
	private RecyclerView.LayoutManager layoutManager;
	private HistoryAdapter adapter;
	private RecyclerView recyclerView;
	
	/**
	 * Stays null until the search field first changes; reloadList treats null and empty alike as
	 * no filter.
	 */
	private String searchText = null;
	
	private boolean loaded = false;
	
	// list length: 1 today, 2 two days, 3 seven days, 4 month, 5 all
	private int limitDays = 3;
	/**
	 * Passed unchanged to HistoryTable.getEntriesForPeriod. The "md" intent extra can override it,
	 * and it defaults to 3.
	 */
	private int listMode = 3;
	
	/**
	 * Back while the footer is visible only closes the footer and keeps the screen open; otherwise
	 * it returns RESULT_OK and finishes. Every path returns false, and the footer path skips the
	 * super call.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE) {
				hideFooter(activity);
				return false;
			}			
			setResult(RESULT_OK);
			finish();
		}
		super.onKeyDown(keyCode, event);
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.act_history_log);
	    // The footer starts hidden, so the first Back press finishes the screen unless showFooter
	    // has opened it.
	    findViewById(R.id.fotter_infobar).setVisibility(View.GONE);
	    
	    db = new DatabaseHelper(this.getApplicationContext());
	    handler = new Handler();
	    
	    loaded = false;
	    
	    if (getIntent() != null && getIntent().hasExtra("md")) {
	    	listMode = getIntent().getIntExtra("md", 3);
	    }
	    
	    // Any failure reading preferences is ignored and limitDays keeps its initial 3 (seven
	    // days), the same as the getInt default.
	    try {
			SharedPreferences settings = getSharedPreferences(getPackageName(), 0);
			limitDays = settings.getInt(getString(R.string.appShPref_viewHistoryLogLen), 3);
		} catch (Exception e) {
		}
	    
	    // Sets the icon for the restored period before the first reload.
	    updateLimitIcon();
	    
	    // use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		
		findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The five ids match the cases in limitCallback, which receives the chosen id in
				// message.arg1.
				ButtonPopups.showButtonDialog(
						activity, 
						limitCallback, 
						R.layout.todo_limit_dlg, 
						new int[] {
								R.id.limit_today,
								R.id.limit_in2days,
								R.id.limit_in7days,
								R.id.limit_inMonth,
								R.id.limit_all
						},
						activity.getString(R.string.text_Limit),
						view);
			}
		});
		
		((EditText)findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.toString() == null) return;
				// Fewer than two characters clear the filter: typing "a" shows every entry, "ab"
				// filters. Each edit triggers a full reload.
				if (editable.toString().length() >= 2) {
					searchText = editable.toString();
				} else {
					searchText = "";
				}
				reloadList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		((EditText)findViewById(R.id.search_etv)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the footer whenever focus moves into or out of the search field.
				hideFooter(activity);
			}
		});
		
		findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// adapter is created by reloadList from onResume; with no selected rows no
				// confirmation dialog opens.
				if (!adapter.hasSelection()) return;
				DeleteConfirmDialog.showDeleteDialog(view, "?", "", deleteCallback, false);
			}
		});
	}
	
	/**
	 * Sizes the footer to 40% of the screen height, e.g. 1920 px gives 768 px as both minimum and
	 * layout height; heights of 20 px or less leave it unchanged.
	 */
	private void adjustFooterHeight () {
		int height = DisplayUtils.getScreenHeight(activity);
		if (height > 20) {
			findViewById(R.id.fotter_infobar_rl).setMinimumHeight((int)(height * 0.4f));
		}			
		if (height > 20) 
			findViewById(R.id.fotter_infobar_rl).getLayoutParams().height = (int)(height * 0.4f);
	}
	
	/**
	 * Minimum list width is the screen width minus two dialog margins, e.g. 1080 - 2*24 = 1032 px;
	 * widths of 10 px or less are skipped.
	 */
	private void adjustListWidth () {
		int width = DisplayUtils.getScreenWidth(activity);
		if (width > 10)
			findViewById(R.id.rows_recycler_view).setMinimumWidth(width - getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*2);
	}
	
	/**
	 * Deletes only when the dialog reports ok_btn in arg1; each selected id is removed in its own
	 * HistoryTable call, then reloadList installs a new adapter built from the remaining rows.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message message) {
			if (message.arg1 != R.id.ok_btn) return false;
			
			for (Long id : adapter.getSelectedIds()) {
				HistoryTable.deleteById(id, activity, db);
			}
			reloadList();
			return false;
		}
	};
	
	/**
	 * Maps the chosen menu id to period codes 1 to 5. An id outside the five leaves limitDays as
	 * it was but still saves, refreshes the icon and reloads. commit writes synchronously and any
	 * exception is ignored.
	 */
	final Handler.Callback limitCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message message) {

			switch (message.arg1) {
			case R.id.limit_today:				
				limitDays = 1;
				break;
			case R.id.limit_in2days:
				limitDays = 2;
				break;
			case R.id.limit_in7days:
				limitDays = 3;				
				break;
			case R.id.limit_inMonth:
				limitDays = 4;
				break;
			case R.id.limit_all:
				limitDays = 5;
				break;
			}
			
			try {
				SharedPreferences settings = getSharedPreferences(getPackageName(), 0);
				SharedPreferences.Editor editor = settings.edit();			
				editor.putInt(getString(R.string.appShPref_viewHistoryLogLen), limitDays);
				editor.commit();
			} catch (Exception e) {}

			updateLimitIcon();
			reloadList();
			return true;
		}
	};
	
	/**
	 * Resolves the theme attribute for the current period to a drawable; a limitDays outside 1 to
	 * 5 leaves the button untouched.
	 */
	private void updateLimitIcon () {		

		int icon = -1;
	    switch (limitDays) {
		case 1: 
			icon = R.attr.ic_listlen_0d_drawable;
			break;
		case 2: 
			icon = R.attr.ic_listlen_2d_drawable;
			break;
		case 3: 
			icon = R.attr.ic_listlen_7d_drawable;
			break;
		case 4:
			icon = R.attr.ic_listlen_30d_drawable;
			break;
		case 5: 
			icon = R.attr.ic_listlen_all_drawable;
			break;
		}	    
	    if (icon == -1) return;
	    
	    findViewById(R.id.top_right_btn).setBackgroundResource(ThemeUtils.resolveThemeAttr(activity, R.attr.todoRowBackground));
		// The top-right button is drawn as the limit icon and kept clickable here. Its delete
		// listener stays attached.
		findViewById(R.id.top_right_btn).setClickable(true);
		((ImageView)findViewById(R.id.top_right_btn)).setImageResource(ThemeUtils.resolveThemeAttr(activity, icon));
	}

	/**
	 * The footer becomes GONE only when the hide animation ends, so it still counts as VISIBLE
	 * during the animation and a repeated call restarts it.
	 */
	private void hideFooter (final Activity activity) {
		if (findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE)
			
		{
			Animation anim = AnimationUtils.loadAnimation(
					activity.getApplicationContext(), R.anim.anim_hide_fotter_infobar);
			anim.setAnimationListener(new Animation.AnimationListener () {
				@Override
				public void onAnimationEnd(Animation animation) {
					activity.findViewById(R.id.fotter_infobar).setVisibility(View.GONE);		
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {				
				}
			});
			activity.findViewById(R.id.fotter_infobar).startAnimation(anim);	
		}
	}
	
	/**
	 * Rebuilds the whole list on every call: closes the footer, refreshes the period icon, queries
	 * entries for limitDays and listMode, filters them and replaces the adapter.
	 */
	private void reloadList () {
		
		hideFooter(activity);
		
		updateLimitIcon();
		
		ArrayList<HistoryListItem> items = new ArrayList<HistoryListItem>();
		SharedPreferences settings = getSharedPreferences(
				getApplicationContext().getPackageName(), 0);
		Calendar rightNow = Calendar.getInstance();		
		
		int idx = 0;
		for (PersonRecord record : HistoryTable.getEntriesForPeriod(activity, db, limitDays, listMode)) {
			
			boolean addToList = true;
			// With a search text a record is kept only if that text occurs, case-sensitively
			// through String.contains, in the title, resource, employee, participant names,
			// description, progress or closing comment.
			if (searchText != null && !searchText.isEmpty()) {
				addToList = false;				
				boolean searchMatch = false;
				if (record.getValues().getAsString(getString(R.string.tc_hist_title)) != null && 
						record.getValues().getAsString(getString(R.string.tc_hist_title)).contains(searchText)) {
					searchMatch = true;
				}
				if (record.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)) != null
						&& record.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)).contains(searchText)) {
					searchMatch = true;
				}
				if (record.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)) != null
						&& record.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)).contains(searchText)) {
					searchMatch = true;
				}
				if (record.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)) != null
						&& !record.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)).isEmpty()) {
					
					// Participants are stored as ids; each is resolved to a display name, empty
					// names are skipped and the rest are joined with ", ". A search such as "n, B"
					// can therefore match across two names like "Ann, Bob".
					ArrayList<Long> personIds = AppointmentDb.parsePersonIds(
							record.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)));
					
					String displayText = "";
					for (long pId : personIds) {
						String customerText = CustomerDb.getCustomerDisplayName(activity, db, pId, 2);
						if (customerText == null || customerText.isEmpty()) continue;
						if (!displayText.isEmpty()) displayText += ", ";
						displayText += customerText;
					}
					if (displayText.contains(searchText)) {
						searchMatch = true;
					} 
				}
				if (record.getValues().getAsString(getString(R.string.tc_hist_desc)) != null && 
						record.getValues().getAsString(getString(R.string.tc_hist_desc)).contains(searchText)) {
					searchMatch = true;
				}
				if (record.getValues().getAsString(getString(R.string.tc_hist_progress)) != null 
						&& record.getValues().getAsString(getString(R.string.tc_hist_progress)).contains(searchText)) {		
					searchMatch = true;
				}
				if (record.getValues().getAsString(getString(R.string.tc_hist_closing_comment)) != null 
						&& record.getValues().getAsString(getString(R.string.tc_hist_closing_comment)).contains(searchText)) {		
					searchMatch = true;
				}
				if (searchMatch) addToList = true;
			}	
			
			if (addToList) {
				
				String closingComment = record.getValues().getAsString(getString(R.string.tc_hist_closing_comment));
				// Comments longer than 50 characters become their first 47 plus "...", keeping the
				// result at exactly 50; a 60-character comment shows 47 characters and the dots.
				if (closingComment != null && closingComment.length() > 50) closingComment = closingComment.substring(0,47) + "...";

				// Both timestamps are unboxed with longValue, so every listed record must carry
				// them or a NullPointerException is thrown.
				HistoryListItem entry = new HistoryListItem(record.getPersonId(),
						record.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)).longValue(),
						record.getValues().getAsLong(getString(R.string.tc_hist_complete_ts)).longValue(),
						record.getValues().getAsString(getString(R.string.tc_hist_title)),
						closingComment);												
				// idx appends at the end, preserving the order returned by getEntriesForPeriod.
				items.add(idx++, entry);
			}
		}
		// A new adapter is built on each reload, so the delete button and deleteCallback always
		// read selections from the latest one.
		adapter = new HistoryAdapter(this, db, items);
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != Activity.RESULT_OK)
			return;
		
		if (requestCode == this.requestCode) {
			reloadList();
		}
	}

	/**
	 * On a configuration change the list and the footer are only resized; the list is not
	 * reloaded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		adjustListWidth();
		adjustFooterHeight();
	}
	
	/**
	 * Opens the footer for one entry; an id with no stored values does nothing. The date line uses
	 * the completion timestamp, which must be present, and the closing-comment view is hidden when
	 * the comment is null or empty.
	 */
	public void showFooter (final long entryId) {		
		final ContentValues values = HistoryTable.getValuesById(entryId, activity, db);				
		if (values == null) return;
		
		adjustFooterHeight();
		
		Calendar entryCal = Calendar.getInstance();
		entryCal.setTimeInMillis(values.getAsLong(getString(R.string.tc_hist_complete_ts)));
		((TextView)findViewById(R.id.fotter_ib_tv1)).setText(DateTimeFormats.formatDayMonthYear(activity, entryCal));
		
		String closingComment = values.getAsString(getString(R.string.tc_hist_closing_comment));
		if (closingComment != null && !closingComment.isEmpty()) {
			((TextView)findViewById(R.id.fotter_closing_comment_tv)).setText(closingComment);
			((TextView)findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.fotter_closing_comment_tv)).setText("");
			((TextView)findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.GONE);
		}
		
		EntryLoader loader = new EntryLoader();
		loader.load(activity, db, entryId);
		
		// The edit listener is replaced on every call, so it always opens the entry shown last;
		// the result comes back through onActivityResult with requestCode.
		findViewById(R.id.fotter_edit_btn).setOnClickListener(new View.OnClickListener() {
									
			@Override
			public void onClick(View view) {
				hideFooter(activity);				
				
				Intent popupIntent = new Intent(activity, ActEditHistoryEntry.class);			
				popupIntent.putExtra("id", entryId);
				startActivityForResult(popupIntent, requestCode);
			}
		});
		
		// The footer is made visible before its inner views are animated in.
		findViewById(R.id.fotter_infobar).setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(activity, 
				R.anim.anim_fotter_infobar);
    	((LinearLayout)activity.findViewById(R.id.fotter_textinfo_bar_ll)).startAnimation(anim);
		((ImageView)activity.findViewById(R.id.fotter_edit_btn)).startAnimation(anim);
	}

	/**
	 * Reloads on every resume, so edits and deletions made elsewhere appear when the screen
	 * returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		reloadList();
		adjustListWidth();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}

/*
 * Lets the user choose a servant (a group) and a date range, lists that servant's appointments in
 * the range, and returns the tapped appointment's date and time to the caller as the activity
 * result. onCreate resolves theme colours, shows or hides the ad banner, wires the buttons, loads
 * the stored range bounds and reads servant names. onStart and every search start a
 * LoadAppointmentsTask, which calls loadAppointments on a worker thread; that method posts each
 * new view to the UI thread through the shared handler. Each appointment fills two side-by-side
 * columns: a checkbox row in cb_rows_ll and a content row in text_rows_ll. RowSelectionHelper
 * switches edit mode on and off, and deletion works through the checked boxes.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import ui.DisplayUtils;
import storage.ActivityResultHelper;
import app.backup.AdConsent;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.DeleteConfirmDialog;
import app.backup.GroupSelectDialog;
import app.backup.ProductExpiry;
import app.backup.SearchOptionsDialog;
import app.backup.ServantDao;
import app.backup.ThemeUtils;
import app.backup.TimestampedMap;
import app.report.HtmlReports;

/**
 * Row reads look up cursor columns by name through getColumnIndex throughout the class, which is
 * why the Range lint check is suppressed.
 */
@SuppressLint("Range")
public class SearchServiceReservationActivity extends Activity {

	/**
	 * Created with the activity, so it is tied to the main thread's looper; runnables posted to it
	 * from the worker thread in loadAppointments run on the UI thread, in the order they were
	 * posted.
	 */
	Handler handler = new Handler();
	/**
	 * Holds the most recent search; onSearchClick and onDestroy cancel it before starting a
	 * replacement or shutting down.
	 */
	LoadAppointmentsTask searchTask = null;

	DatabaseInitializer appConfig = null;
	DatabaseHelper dbHelper = null;
	ContentValues configValues = null;
    /**
     * Static theme colours, set in every onCreate and read by the row-building code through the
     * class name; they always hold the colours of the last instance created.
     */
    static int textColor1, textColor2, textColor3, textColor4, textColor5, textColor6, textColorTrd;

	private Button servantButton = null;
	private TimestampedMap<Long,String> servantNames=new TimestampedMap<>();

	long pendingId = -1;
	/**
	 * Id of the chosen servant, or -1 when none is chosen; passed as the group-id argument of the
	 * appointment query and checked before a report export.
	 */
	long selectedServantId=-1;
	private int servantConstId;

	/**
	 * Width of the last measured row checkbox. It is reset to -1 at the start of each load, so it
	 * is still -1 after a load that built no row, and that hides the edit-mode controls.
	 */
	int rowCheckWidth = -1;

	private AdView adView;

	/**
	 * Inclusive day bounds of the search, set in onCreate from stored timestamps and handed by
	 * reference to SearchOptionsDialog along with the menu callback.
	 */
	Calendar fromDate = null,
			toDate = null;

	/**
	 * Alias for the activity so anonymous listeners and runnables can pass it as a Context.
	 */
	Activity host = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			ThemeUtils.applyTheme(host);
			textColor1=ThemeUtils.resolveColor(host, R.attr.textColor_r1);
			textColor2=ThemeUtils.resolveColor(host, R.attr.textColor_r2);
			textColor3=ThemeUtils.resolveColor(host, R.attr.textColor_r3);
			textColor4=ThemeUtils.resolveColor(host, R.attr.textColor_r4);
			textColor5=ThemeUtils.resolveColor(host, R.attr.textColor_r5);
			textColor6=ThemeUtils.resolveColor(host, R.attr.textColor_r6);
			textColorTrd=ThemeUtils.resolveColor(host, R.attr.textColor_trd);
		}

		// Android requires requestWindowFeature to be called before setContentView; called later,
		// it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_service_reservations_layout);

		// The banner is loaded and shown only when ProductExpiry.canStartTrial returns false;
		// otherwise the ad view stays hidden and adView stays null, which the lifecycle methods
		// check.
		boolean showBanner = !ProductExpiry.canStartTrial(host);
		if(showBanner){
			AdConsent consent = new AdConsent();
			adView = findViewById(R.id.adView);
			adView.loadAd(consent.createAdRequest(host));
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

		appConfig = new DatabaseInitializer(getApplicationContext());
		// Configuration is read once here; its backup-path value becomes the target folder of the
		// HTML report export.
		configValues = DatabaseInitializer.readConfigValues(getApplicationContext());
		dbHelper = new DatabaseHelper(getApplicationContext());

		pendingId = -1;
		servantButton = ((Button)findViewById(R.id.srchPerSrvc_service_spinner_btn));
		servantButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog reports the chosen servant id through servantCallback.
				GroupSelectDialog.showGroupSelectDialog(host, v, dbHelper, servantCallback);
			}
		});

		((ImageView) findViewById(R.id.search_btn)).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchClick(v);
			}
		});

		((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);
		// The select-all row and the checkbox column start hidden and appear only when
		// RowSelectionHelper turns on edit mode.
		RowSelectionHelper.setupSelectAllCheckBox(host);
		((ImageButton)findViewById(R.id.delBtn_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The confirmation dialog opens only when processCheckedRows, called with true,
				// returns a positive count; okCallback later calls it with false once the user
				// confirms.
				if (RowSelectionHelper.processCheckedRows(host, dbHelper,true) > 0){
					DeleteConfirmDialog.showDeleteDialog(view, "?", "", okCallback, false );
				}
			}
		});
		findViewById(R.id.delBtn_btn).setVisibility(View.GONE);

		findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
		((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onOkClick(view);
			}
		});

		// Both fields are null on a new instance, so the bounds always come from the stored
		// timestamps: true selects the start value and false the end value.
		if(fromDate==null){
			fromDate = Calendar.getInstance();
			fromDate.setTimeInMillis(RowSelectionHelper.getStoredTimestamp(this.getApplicationContext(), true));
		}
		if(toDate==null){
			toDate = Calendar.getInstance();
			toDate.setTimeInMillis(RowSelectionHelper.getStoredTimestamp(this.getApplicationContext(), false));
		}

		((TextView)findViewById(R.id.hdr_label)).setText(
				DateTimeFormats.formatDayMonthYear(host, fromDate)
				+"  -  "
				+ DateTimeFormats.formatDayMonthYear(host, toDate));

		// Opens the same options dialog as onCreateOptionsMenu; the selected action comes back
		// through menuCallback.
		findViewById(R.id.menu_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SearchOptionsDialog dy= new SearchOptionsDialog();
				dy.showSearchOptions(host, menuCallback, fromDate, toDate,false);
			}
		});

		((Button)findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText("?");
		// The button shows "?" and both ids are -1 until servantCallback sets a servant, so the
		// first search queries group id -1.
		selectedServantId=-1;
		servantConstId=-1;

		loadServants();
	}

	/**
	 * Reads every servant row without a filter and maps each _id to "surname name" in
	 * servantNames. If the cursor is null or empty, nothing is stored. The cursor is closed before
	 * returning, and the method always returns true.
	 */
	private boolean loadServants() {
		String[] projection = 	{ 	"_id",
				getApplicationContext().getResources().getString(R.string.tc_servant_name),
				getApplicationContext().getResources().getString(R.string.tc_servant_surname),
				getApplicationContext().getResources().getString(R.string.tc_servant_is_default),
				getApplicationContext().getResources().getString(R.string.tc_servant_available),
				getApplicationContext().getResources().getString(R.string.tc_servant_const_id)
		}; // The columns to return

		Cursor newRowId = dbHelper.getReadableDatabase().query(
				getApplicationContext().getResources().getString(R.string.db_tbl_servant),
				projection,                		// The columns to return
				null,                  			 	// The columns for the WHERE clause
				null,              		 		// The values for the WHERE clause
				null, 										// don't group the rows
				null, 										// don't filter by row groups
				null,                 					// The sort order
				null
		);

		if(newRowId!=null && newRowId.moveToFirst()){
			new Long(0);
			do {
				servantNames.put(
						newRowId.getLong(
								newRowId.getColumnIndex("_id")),
						newRowId.getString(
								newRowId.getColumnIndex(
										getApplicationContext().getResources().getString(R.string.tc_servant_surname)))
						+" "+newRowId.getString(
						newRowId.getColumnIndex(
								getApplicationContext().getResources().getString(R.string.tc_servant_name)))
				);

			} while (newRowId.moveToNext());
		}
		if(newRowId!=null)
			newRowId.close();

		return true;
	}

	/**
	 * msg.obj must carry a Long servant id. The servant's values are reloaded, the button is
	 * restyled through setServant, and a search starts at once unless the id is -1. The button
	 * label is surname followed directly by name, with no separator.
	 */
	Handler.Callback servantCallback = new Handler.Callback(){
		public boolean 	handleMessage(Message msg){
			long id = (Long) msg.obj;
			ContentValues cv = ServantDao.getServantValues(getApplicationContext(), id);
			String servantName = 		cv.getAsString(getResources().getString(R.string.tc_servant_surname))
					+cv.getAsString(getResources().getString(R.string.tc_servant_name));

			setServant(
					id,
					cv.getAsInteger(getResources().getString(R.string.tc_servant_const_id)),
					servantName);

			((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
			if(selectedServantId != -1){
				onSearchClick(findViewById(R.id.search_btn));
			}
			return true;
		}
	} ;

	/**
	 * The button background is the selector resource that ServantDao returns for the servant's
	 * const id; both ids are stored for later searches and exports.
	 */
	private void setServant(long id, int constId, String name) {

		servantButton.setBackgroundResource(
				ServantDao.getSelectorResId(getApplicationContext(), constId));
		servantButton.setTextColor(Color.WHITE);
		servantButton.setText(name);
		selectedServantId = id;
		servantConstId = constId;
	}

	/**
	 * Returns -1 for the year, month and day and an empty time, marking that no appointment was
	 * picked; the result code is RESULT_OK either way.
	 */
	public boolean onOkClick(View view) {
		if(view.getId() == R.id.ok_btn){
			Intent in = new Intent();
			in.putExtra("to_year", -1);
			in.putExtra("to_month", -1);
			in.putExtra("to_day", -1);
			in.putExtra("to_time", "");
			setResult(Activity.RESULT_OK, in);
			finish();
		}
		return true;
	}


	/**
	 * Acts only for the search button. A running task is cancelled with interruption first, then a
	 * new task starts with the current selectedServantId, which the task keeps even if the
	 * selection changes afterwards.
	 */
	public boolean onSearchClick(View view) {
		if(view.getId() == R.id.search_btn){
			if(searchTask!=null && !searchTask.isCancelled()){
				searchTask.cancel(true);
			}
			searchTask = new LoadAppointmentsTask(handler, selectedServantId);
			searchTask.execute();
		}
		return true;
	}

	/**
	 * Runs on the LoadAppointmentsTask worker thread. It builds the layout parameters, posts a
	 * clearing of both columns, queries the servant's appointments in date order and builds the
	 * views for each row. Both views of a row are posted in turn, so index i in cb_rows_ll and
	 * index i in text_rows_ll always belong to the same appointment.
	 */
	public void loadAppointments(long servantId){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Shared by every label and by the checkbox placeholder label: a left margin of twice the
		// button padding.
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2, 0,0, 0);

		final LinearLayout.LayoutParams rowParamsCheck = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParamsCheck.gravity=Gravity.CENTER_VERTICAL;
		// The checkbox left margin is 73% of the layout padding, truncated; for example, 20 px
		// padding gives 14.6, which becomes 14 px.
		rowParamsCheck.setMargins((int)(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)*0.7300f), 0,0, 0);

		int viewMarginTopBottom = 0;
		final LinearLayout.LayoutParams row1Params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.00f));
		row1Params.setMargins(0, viewMarginTopBottom, 0, viewMarginTopBottom);
		row1Params.gravity=Gravity.CENTER_VERTICAL;

		final LinearLayout.LayoutParams row1TextParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.00f));
		row1TextParams.setMargins(0, viewMarginTopBottom, 0, viewMarginTopBottom);
		row1TextParams.gravity=Gravity.CENTER_VERTICAL;;

		// Fixed 1-pixel width for the dummy checkbox that starts every content row.
		final LinearLayout.LayoutParams row1ParamsCbWidth = new LinearLayout.LayoutParams(
				1,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		row1ParamsCbWidth.setMargins(0, 0, 0, 0);
		row1ParamsCbWidth.gravity=Gravity.CENTER_VERTICAL;

		final LinearLayout.LayoutParams row2Params = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
		row2Params.setMargins(	getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
				0,
				1*getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				0);
		row2Params.gravity=Gravity.CENTER_VERTICAL;;

		// Posted before any row is added; the handler runs posts in order, so old rows and the
		// select-all tick are cleared before the new rows arrive.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((LinearLayout)host.findViewById(R.id.cb_rows_ll)).removeAllViews();
				((LinearLayout)host.findViewById(R.id.text_rows_ll)).removeAllViews();
				((CheckBox)findViewById(R.id.all_cb)).setChecked(false);
			}
		});

		String[] projection = 	{ 	"_id" ,
				getResources().getString(R.string.tc_rsv_persons_list),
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
				getResources().getString(R.string.tc_rsv_duration)
		}; // The columns to return

		// Keeps rows of the servant whose state differs from the excluded state and whose stored
		// date lies between the two bounds, both ends included. Months are stored 0-based, so each
		// side adds 1, and substr('0'||x,-2) pads to two digits: month 4 and day 7 become
		// '-05-07'. strftime returns NULL for an invalid date, and NULL fails BETWEEN, so that row
		// is left out. The bound values are written into the SQL text, while the group id and
		// state go in as bound arguments.
		String selection = 	getResources().getString(R.string.tc_rsv_grp_id) + " = ? "
				+ "AND "
				+ getResources().getString(R.string.tc_rsv_state) + " <> ? "
				+ " AND ( " +
				"strftime('%Y-%m-%d', "+ getResources().getString(R.string.tc_rsv_year)
				+"||'-'||substr('0' || ("+getResources().getString(R.string.tc_rsv_month)+"+1), -2)"
				+" ||'-'||substr('0' || ("+getResources().getString(R.string.tc_rsv_day)+"), -2),"
				+"  '-0 day' )" +
				" BETWEEN " +
				"strftime('%Y-%m-%d', "+ fromDate.get(Calendar.YEAR)
				+"||'-'||substr('0' || ("+fromDate.get(Calendar.MONTH)+"+1), -2)"
				+" ||'-'||substr('0' || ("+fromDate.get(Calendar.DAY_OF_MONTH)+"), -2),"
				+"  '-0 day' )" +
				" AND " +
				"strftime('%Y-%m-%d', "+ toDate.get(Calendar.YEAR)
				+"||'-'||substr('0' || ("+toDate.get(Calendar.MONTH)+"+1), -2)"
				+" ||'-'||substr('0' || ("+toDate.get(Calendar.DAY_OF_MONTH)+"), -2),"
				+"  '-0 day' )"
				+ " )";

		// Ascending by year, month, day, hour and minute, so the rows come out in time order.
		String sortOrder =
				host.getString(R.string.tc_rsv_year) + ","
						+host.getString(R.string.tc_rsv_month) + ","
						+host.getString(R.string.tc_rsv_day) + ","
						+host.getString(R.string.tc_rsv_hour) + ","
						+host.getString(R.string.tc_rsv_minute);
		// Binds the servant id to the first placeholder and the APPOINTMENT_STATE_IN_CACHE value
		// to the second, so appointments in that state are excluded.
		String[] selectionArgs = { "" + servantId,"" + getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};

		// A single calendar is reused to format each row's date label.
		Calendar c = Calendar.getInstance();

		Cursor newRowId = dbHelper.getReadableDatabase().query(
				getApplicationContext().getResources().getString(R.string.db_tbl_appointment),
				projection,                // The columns to return
				selection,                  // The columns for the WHERE clause
				selectionArgs,              // The values for the WHERE clause
				null, 						// don't group the rows
				null, 						 								// don't filter by row groups
				sortOrder,                  // The sort order
				null
		);

		final int cb_custom_resid = ThemeUtils.resolveResourceId(host, R.attr.cb_custom);
		rowCheckWidth = -1;
		// Maps a servant id to its colour selector resource; each row's colour box reads it by the
		// row's group id.
		HashMap<Long, Integer> selectors = ServantDao.getIdToSelectorMap(host, dbHelper);

		if(newRowId!=null){
			if(newRowId.moveToFirst()){
				do {
					long valId = newRowId.getLong(newRowId.getColumnIndex("_id"));
					final int year = newRowId.getInt(newRowId.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_year)));
					final int month = newRowId.getInt(newRowId.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_month)));
					final int day = newRowId.getInt(newRowId.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_day)));
					final int rowHour = newRowId.getInt(newRowId.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_hour)));
					final int rowMinute = newRowId.getInt(newRowId.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_minute)));
					long row_servant_id = newRowId.getLong(newRowId.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));
					String personsVal = newRowId.getString(
							newRowId.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));
					String titleVal = newRowId.getString(
							newRowId.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_title)));

					// only rows of selected group required.
					if(row_servant_id != servantId)
						continue;

					// Calendar months are also 0-based, so the stored month is passed as-is; "%te
					// %tb %tY" gives the day without padding, the locale's short month name and
					// the four-digit year.
					c.set(year, month, day);
					String dayLblTxt = String.format(Locale.getDefault(), "%te %tb %tY",
							c, c, c);
					String timeLblTxt = DateTimeFormats.formatClock(getApplicationContext(), rowHour, rowMinute);

					{
						// date and time label
						TextView dt_lbl = new TextView(getApplicationContext());
						dt_lbl.setPadding(host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
						ThemeUtils.applyTextStyle(host, dt_lbl, R.style.dataForm_labelStyle);
						dt_lbl.setText(dayLblTxt  + "  "  + timeLblTxt);
						dt_lbl.setTextColor(SearchServiceReservationActivity.textColor2);
						dt_lbl.setSingleLine(true);
						dt_lbl.setEllipsize(TextUtils.TruncateAt.END);
						dt_lbl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

						// appointment duration label
						int durationMinutes = DateTimeFormats.minutesBetween(
								newRowId.getInt(
										newRowId.getColumnIndex(host.getString(R.string.tc_rsv_hour))),
								newRowId.getInt(
										newRowId.getColumnIndex(host.getString(R.string.tc_rsv_minute))),
								newRowId.getInt(
										newRowId.getColumnIndex(host.getString(R.string.tc_rsv_end_hour))),
								newRowId.getInt(
										newRowId.getColumnIndex(host.getString(R.string.tc_rsv_end_minute)))
						);

						String durLblTxt = DateTimeFormats.formatDuration(host, durationMinutes);

						TextView dur_lbl = new TextView(getApplicationContext());
						dur_lbl.setPadding(host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
						ThemeUtils.applyTextStyle(host, dur_lbl, R.style.dataForm_labelStyle);
						dur_lbl.setText(durLblTxt);
						dur_lbl.setTextColor(SearchServiceReservationActivity.textColor3);
						dur_lbl.setSingleLine(true);
						dur_lbl.setEllipsize(TextUtils.TruncateAt.END);
						dur_lbl.setGravity(Gravity.CENTER_VERTICAL);

						// appointment color :
						final View color_lbl = new View(host);
						color_lbl.setClickable(false);
						int resId = selectors.get(row_servant_id);
						color_lbl.setBackgroundResource(resId);

						// appointment title label
						TextView title_lbl = new TextView(getApplicationContext());
						title_lbl.setPadding(
								host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
								0,
								host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
								0);
						title_lbl.setGravity(Gravity.CENTER_VERTICAL);
						ThemeUtils.applyTextStyle(host, title_lbl, R.style.dataForm_labelStyle);
						title_lbl.setTextColor(SearchServiceReservationActivity.textColor6);
						title_lbl.setText(RowSelectionHelper.highlightMatches(host,titleVal, "", 35,false));
						title_lbl.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
						title_lbl.setSingleLine(true);
						title_lbl.setEllipsize(TextUtils.TruncateAt.END);

						// appointment customers/person label
						String valPersons = "";
						// Builds "( Surname Name, Surname Name )" from the customer ids in the
						// persons list and skips ids with no customer record. Once the text passes
						// 100 characters it is cut to 100 and "..." is added, and the loop stops.
						// For example, a text that reaches 130 characters becomes 103 characters,
						// and the closing " )" makes it 105.
						if(personsVal != null && !personsVal.isEmpty()){
							for(Long customerId : AppointmentDb.parsePersonIds(personsVal)){
								ContentValues cval = CustomerDb.loadCustomerValues(
										customerId, host, dbHelper);
								if(cval == null)
									continue;
								String valPerson = cval.getAsString(host.getString(R.string.tc_user_surname));
								// Adds the separating space only after a non-empty surname, so a
								// customer with no surname doesn't get a leading blank.
								if(!valPerson.isEmpty())
									valPerson +=" ";
								valPerson += cval.getAsString(host.getString(R.string.tc_user_name));
								valPersons += valPersons.isEmpty() ? "( " : ", ";
								valPersons += valPerson;
								if(valPersons.length()>100){
									valPersons = valPersons.substring(0,100)+"...";
									break;
								}
							}
							if(!valPersons.isEmpty())
								valPersons += " )";
						}
						TextView persons_lbl = new TextView(host.getApplicationContext());
						// The persons label is styled only when there are names; the row adds it
						// under the same condition.
						if(!valPersons.isEmpty()) {
							persons_lbl.setPadding(
									host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
									0,
									host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
									0);
							persons_lbl.setGravity(Gravity.CENTER_VERTICAL);
							ThemeUtils.applyTextStyle(host, persons_lbl, R.style.dataForm_labelStyle);
							persons_lbl.setText(valPersons);
							persons_lbl.setTextColor(SearchServiceReservationActivity.textColor6);
							persons_lbl.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
							persons_lbl.setSingleLine(true);
							persons_lbl.setEllipsize(TextUtils.TruncateAt.END);
						}

						// appointment note label
						String valNote = newRowId.getString(newRowId.getColumnIndex(host.getString(R.string.tc_rsv_note))).toString().replace("\n", " ");
						TextView note_lbl = new TextView(host.getApplicationContext());
						note_lbl.setPadding(
								host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
								0,
								host.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
								0);
						note_lbl.setGravity(Gravity.CENTER_VERTICAL);
						ThemeUtils.applyTextStyle(host, note_lbl, R.style.dataForm_labelStyle);
						note_lbl.setTextColor(SearchServiceReservationActivity.textColorTrd);
						note_lbl.setText(RowSelectionHelper.highlightMatches(host,valNote, "", 50,false));
						note_lbl.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
						note_lbl.setSingleLine(true);
						note_lbl.setEllipsize(TextUtils.TruncateAt.END);

						// The checkbox is created with the appointment id; it is measured here
						// because the width-dependent code further down needs its width before
						// layout.
						ReservationCheckBox cbox = new ReservationCheckBox(host, valId);
						cbox.setButtonDrawable(cb_custom_resid);
						cbox.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						rowCheckWidth = cbox.getMeasuredWidth();

						TextView cbox_lbl = new TextView(host.getApplicationContext());
						cbox_lbl.setPadding(0, 0, 0, 0);
						ThemeUtils.applyTextStyle(host, cbox_lbl, R.style.dataForm_labelStyle);
						cbox_lbl.setText("");

						CheckBox cbox_dummy = new CheckBox(host);
						cbox_dummy.setButtonDrawable(cb_custom_resid);
						cbox_dummy.setWidth(1);
						cbox_dummy.setBackgroundColor(0x112233);

						{
							// the layout on top :
							LinearLayout cbox_ll = new LinearLayout(host);
							cbox_ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							cbox_ll.setOrientation(LinearLayout.HORIZONTAL);
							cbox_ll.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
							cbox_ll.addView(cbox,rowParamsCheck);
							cbox_ll.addView(cbox_lbl,params);
							// put the layout on view :
							final LinearLayout.LayoutParams ll_params = row1Params;
							final LinearLayout ll_tmp = cbox_ll;
							handler.post(new Runnable() {
								@Override
								public void run() {
									((LinearLayout) host.findViewById(R.id.cb_rows_ll)).addView(ll_tmp, ll_params);
								}
							});
						}

						LinearLayout ll = new LinearLayout(host);
						ll.setOrientation(LinearLayout.HORIZONTAL);

						// Sets the row's minimum width only when a checkbox width above 10 px was
						// measured. When the checkbox column is visible, the row reserves 1.5
						// times that width; otherwise it reserves two side margins. For example, a
						// 1080 px screen with a 60 px checkbox gives 990, and with a 16 px margin
						// gives 1048. Results of 10 or less are ignored.
						if(SearchServiceReservationActivity.this.rowCheckWidth > 10){
							// row minimum width: screen width minus the check box column or the side margins
							int maxWidth = DisplayUtils.getScreenWidth(host);
							if(findViewById(R.id.cb_rows_ll).getVisibility()==View.VISIBLE){
								maxWidth = maxWidth - (int)(SearchServiceReservationActivity.this.rowCheckWidth *1.50f);
							}else{
								maxWidth = maxWidth - 2*getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
							}

							if(maxWidth > 10)
								ll.setMinimumWidth(maxWidth);
						}

						ll.addView(cbox_dummy,row1ParamsCbWidth);
						ll.addView(color_lbl,row2Params);

						ll.addView(dt_lbl,params);
						ll.addView(dur_lbl,params);
						// Empty titles and person lists add no label, but the note label is always
						// added.
						if(!titleVal.isEmpty())
							ll.addView(title_lbl,params);
						if(!valPersons.isEmpty())
							ll.addView(persons_lbl,params);
						ll.addView(note_lbl,params);

						ll.setBackgroundResource(ThemeUtils.resolveResourceId(host, R.attr.todoRowBackground));
						ll.setPadding(0,0, 0,0);
						{
							// Copies the row's values into finals for the listener. A tap returns
							// the stored year, the 0-based month, the day and the formatted time
							// text with RESULT_OK, then closes the activity.
							final String timeLblTxtTmp = timeLblTxt;
							final int yearTmp = year;
							final int monthTmp = month;
							final int dayTmp = day;
							ll.setOnClickListener(new OnClickListener() {
								int _year = yearTmp;
								int _month = monthTmp;
								int _day = dayTmp;
								final String _hhmm = timeLblTxtTmp;
								@Override
								public void onClick(View view) {
									Intent in = new Intent();
									in.putExtra("to_year", _year);
									in.putExtra("to_month", _month);
									in.putExtra("to_day", _day);
									in.putExtra("to_time", _hhmm);
									setResult(Activity.RESULT_OK, in);
									finish();
								}
							});
						}

						{
							// put the layout on view :
							final LinearLayout.LayoutParams ll_tmp_params = row1TextParams;
							final LinearLayout ll_tmp = ll;
							handler.post(new Runnable() {
								@Override
								public void run() {
									((LinearLayout) host.findViewById(R.id.text_rows_ll)).addView(ll_tmp, ll_tmp_params);
								}
							});
						}
					}
				} while (newRowId.moveToNext());
			}
		}

		// Still -1 means no row was built, so the edit-mode controls are hidden and OK is shown.
		// This is posted after all row additions.
		if(SearchServiceReservationActivity.this.rowCheckWidth == -1){
			handler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
					findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
					findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
					findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
				}
			});
		}

		if(newRowId!=null)
			newRowId.close();
	}

	/**
	 * Deletion runs only when the dialog reports the OK button in arg1; the search is then
	 * repeated so the list reflects what is left. Any other arg1 returns false without searching.
	 */
	Handler.Callback okCallback = new Handler.Callback(){
		public boolean 	handleMessage(Message msg){
			if(msg.arg1 ==R.id.ok_btn){
				RowSelectionHelper.processCheckedRows(host, dbHelper,false);
			}else{
				return false;
			}
			onSearchClick(findViewById(R.id.search_btn));
			return true;
		}
	} ;

	/**
	 * After a granted REQUEST_ACCESS, stores the folder grant. If access is now held, it migrates
	 * the backup path and replays the save action through menuCallback, so the export that asked
	 * for access goes ahead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == ActivityResultHelper.REQUEST_ACCESS) {
			ActivityResultHelper rh=new ActivityResultHelper();
			rh.storeBackupDirAccess(host,data);
			if(rh.hasBackupDirAccess(getApplicationContext())){
				DatabaseInitializer.migrateBackupPath(getApplicationContext());
				Message msg = new Message();
				msg.arg1=R.id.srch_opt_save;
				menuCallback.handleMessage(msg);
			}

		}
	}

	/**
	 * Row minimum widths depend on the screen width, so a configuration change rebuilds the list
	 * by clicking search.
	 */
	@Override
	public void onConfigurationChanged(Configuration _newConfig) {
		super.onConfigurationChanged(_newConfig);
		findViewById(R.id.search_btn).performClick();
	}

	/**
	 * Shows the options dialog in place of a menu; returning false keeps the system menu from
	 * opening.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SearchOptionsDialog dy= new SearchOptionsDialog();
		dy.showSearchOptions(host, menuCallback, fromDate, toDate, false);

		return false;
	}

	/**
	 * arg1 selects the action; any other value does nothing and still returns true.
	 */
	final Handler.Callback menuCallback = new Handler.Callback(){
		public boolean 	handleMessage(final Message msg){
			switch(msg.arg1){
				case R.id.srch_opt_save:
					// Export needs a servant and backup-folder access. Without access, it requests
					// access and stops; onActivityResult sends the save action again once access
					// is granted.
					if(selectedServantId == -1)
						break;
					ActivityResultHelper rh = new ActivityResultHelper();
					if(!rh.hasBackupDirAccess(host)){
						rh.requestBackupDirAccess(host);
						break;
					}
					// The file name is the button text with spaces turned into underscores, then
					// both bounds as yyyyMMdd: "Surname Name" gives
					// "Surname_Name-YYYYMMDD-YYYYMMDD.html".
					HtmlReports.exportGroupReport(
							host, dbHelper,
							selectedServantId,
							fromDate, toDate,
							configValues.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)),
							servantButton.getText().toString().replace(" ","_") +"-"+ String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate)
									+"-"+ String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate)
									+ ".html");

					break;
				// Edit mode turns on only when the checkbox column has rows; the search is
				// repeated before RowSelectionHelper switches the mode.
				case R.id.srch_opt_del:
					if(!(((LinearLayout)host.findViewById(R.id.cb_rows_ll)).getChildCount()>0)){
						//nothing to delete.
						break;
					}
					// show rows again : search
					findViewById(R.id.search_btn).performClick();
					// turn edit mode on
					RowSelectionHelper.toggleEditMode(host);
					break;
			}
			return true;
		}
	} ;

	/**
	 * Back leaves edit mode when the checkbox column is visible and consumes the key. Otherwise it
	 * finishes with RESULT_OK and no extras. Other keys use the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if(host.findViewById(R.id.cb_rows_ll).getVisibility()==View.VISIBLE){
					findViewById(R.id.search_btn).performClick();
					RowSelectionHelper.toggleEditMode(host);
					return true;
				}
				setResult(Activity.RESULT_OK);
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releases the ad, cancels a running search and closes the database helper, then sets the
	 * "nothing chosen" result with -1 date fields and an empty time.
	 */
	@Override
	protected void onDestroy() {
		if(adView!=null){
			adView.destroy();
		}
		if(searchTask!=null && !searchTask.isCancelled()){
			searchTask.cancel(true);
		}
		searchTask=null;
		if(dbHelper!=null)
			dbHelper.close();
		{
			// set the result
			Intent in = new Intent();
			in.putExtra("to_year", -1);
			in.putExtra("to_month", -1);
			in.putExtra("to_day", -1);
			in.putExtra("to_time", "");
			setResult(Activity.RESULT_OK, in);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The ad view follows the activity's pause and resume; adView is null when the banner was
		// hidden in onCreate.
		if(adView!=null){
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView!=null){
			adView.resume();
		}
	}

	/**
	 * Every return to the foreground clears both columns and runs the search again with the
	 * current servant and range.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		((LinearLayout)host.findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)host.findViewById(R.id.text_rows_ll)).removeAllViews();

		onSearchClick(findViewById(R.id.search_btn));
	}

	/**
	 * Runs one search off the UI thread. The search and OK buttons are disabled before
	 * loadAppointments runs and enabled again afterwards. A null handler makes every step a no-op.
	 */
	class LoadAppointmentsTask extends AsyncTask<Void, Void, Integer> {
		private Handler handler = null;
		private long groupId = -1;

		public LoadAppointmentsTask(Handler h, long groupId) {
			this.groupId = groupId;
			handler = h;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the UI thread; the disabling is posted through the
			// handler all the same, so it runs on a later loop pass.
			if(handler==null)
				return;
			handler.post(new Runnable() {

				@Override
				public void run() {
					((ImageView)host.findViewById(R.id.search_btn)).setEnabled(false);
					((ImageButton) host.findViewById(R.id.ok_btn)).setEnabled(false);
				}
			});
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if(handler==null)
				return 0;
			try {
				// Waits 200 ms before querying. Any exception, including an interruption from
				// cancel(true), is ignored, and loading continues.
				Thread.sleep(200);
			} catch (Exception e) {}
			loadAppointments(groupId);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(handler==null)
				return;

			handler.post(new Runnable() {
				@Override
				public void run() {
					((ImageView)host.findViewById(R.id.search_btn)).setEnabled(true);
					((ImageButton) host.findViewById(R.id.ok_btn)).setEnabled(true);
				}
			});
		}
	}
}

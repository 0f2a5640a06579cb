/*
 * Shows one month as a grid of day buttons and returns the tapped day to the calling activity. The
 * start month comes from the integer extras y, m and d. The arrows step it one month at a time
 * through shiftMonth, which rebuilds the grid, and onStart rebuilds it too, so the first grid is
 * drawn there. In-month days are styled by whether they are today and whether their weekday is
 * enabled in the stored settings, and they are coloured by countAppointments. Cancel returns
 * RESULT_CANCELED; a day tap returns RESULT_OK with the date.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DateTimeFormats;
import app.backup.DatabaseInitializer;
import app.backup.IndexedButton;
import app.backup.ThemeUtils;

// селектиране на дата чрез месечен изглед
public class MonthViewActivity extends Activity {
	Activity activity=this; 
	DatabaseHelper dbHelper;
	DatabaseInitializer settingsStore;
	
	Calendar calendar=Calendar.getInstance();
	TableLayout daysTable=null;
	Handler handler=new Handler();
	
	int counter=0;
	/**
	 * The field is static, so every instance shares it. It is re-read in onCreate and in every
	 * onStart, so settings changed on another screen apply on return.
	 */
	static ContentValues settings;
	  
	
	@Override	 
	  public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		ThemeUtils.applyTheme(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.month_view); 

	   	dbHelper=new DatabaseHelper(this.getApplicationContext());
	   	settingsStore=new DatabaseInitializer(this.getApplicationContext());
	   	settings=DatabaseInitializer.readConfigValues(getApplicationContext());
	   
	   	setTitle(this.getApplicationContext().getResources().getString(R.string.text_act_title_month_view));
	   	Intent callerIntent=getIntent();
	   	
	   	calendar.set(Calendar.HOUR_OF_DAY, 1);
	   	int year=callerIntent.getIntExtra("y", -1);
	   	int month=callerIntent.getIntExtra("m", -1);
	   	int day=callerIntent.getIntExtra("d", -1);
	   	// The caller's date applies only when y is positive and m is at least 0; with the -1
	   	// defaults the calendar stays on today. m is a 0-based Calendar month.
	   	if(year>0 && month>=0)
	   		calendar.set(year, month, day);
	   	daysTable=(TableLayout) this.findViewById(R.id.month_days_table);
	   	
	   	final TextView dateTextViewH=(TextView) findViewById(R.id.date_buttonH); // бутон избор дата или бутон "назад"
	   	dateTextViewH.setText(DateTimeFormats.formatMonthName(calendar)+" "+calendar.get(Calendar.YEAR));
	   	
	   	findViewById(R.id.date_arr_left)
	   		.setOnClickListener(new OnClickListener() {
	   			@Override
	   			public void onClick(View v) {
	   				shiftMonth(v);
	   			}// end onClick
	   			
	   	});

	   	findViewById(R.id.date_arr_right)
	   		.setOnClickListener(new OnClickListener() {
	   			@Override
	   			public void onClick(View v) {
	   				shiftMonth(v);
	   			}// end onClick
	   			
	   	});
 
	   	findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				setResult(RESULT_CANCELED);
				finish();
			}
	   	});
	  }
 
	
	// get calendar month and append/retract 1 month to it
		@SuppressWarnings("deprecation") 
		private boolean shiftMonth(View v) {
			// The left arrow steps back one month and any other view steps forward. The step is
			// tried on a copy first, so a year outside 1970 to 2100 leaves the month, header and
			// grid unchanged: January 1970 with the left arrow gives December 1969 and is
			// rejected. Both paths return false.
			int increment=0;
			if(v.getId()==R.id.date_arr_left)
				increment=-1;
			else
				increment=1;
			
			final TextView dateTextViewH=(TextView) findViewById(R.id.date_buttonH); // бутон избор дата или за лява стрелка
			// append/retract 1 month
			Calendar c=Calendar.getInstance();
			c.setTimeInMillis(this.calendar.getTimeInMillis());
			c.add(Calendar.MONTH, increment);
			
			if(c.get(Calendar.YEAR)<1970 || c.get(Calendar.YEAR)>2100)
				return false;
			// ok
			this.calendar.add(Calendar.MONTH, increment);
			// Calendar.add keeps the day inside the new month, so 31 January plus one month gives
			// the last day of February; the grid uses only the year and month.
			dateTextViewH.setText(DateTimeFormats.formatMonthName(this.calendar)+" "+this.calendar.get(Calendar.YEAR));

			buildMonthGrid();
			
			return false; 
		}
	  
		// fill screen displays with data based on YM
		private void buildMonthGrid() {
			// Rebuilds the table: a weekday header row, then rows of seven that start at the
			// Sunday on or before the 1st and stop after the month's last day, so the final row
			// may be short. Example: a 31-day month starting on a Saturday gives 6 blank cells
			// plus 31 days, 37 cells in six rows, the last holding two.
			final Resources res=this.getApplicationContext().getResources(); 
			
			int btnMargin=res.getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
			TableLayout.LayoutParams llp=new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, 0, 0, 0);
			TableRow.LayoutParams lpB=new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lpB.setMargins(btnMargin, 0, btnMargin, 0);
			lpB.height=res.getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
			lpB.width=res.getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
			this.daysTable.setPadding(2, 2, 2, 2);
			this.daysTable.removeAllViews();
			Calendar cToday=Calendar.getInstance();
			int iToday=cToday.get(Calendar.YEAR);
			int iTodayMonth=cToday.get(Calendar.MONTH);
			int iTodayDay=cToday.get(Calendar.DAY_OF_MONTH);
			Calendar cWalk=Calendar.getInstance();
			cWalk.set(Calendar.YEAR, this.calendar.get(Calendar.YEAR));
			cWalk.set(Calendar.MONTH, this.calendar.get(Calendar.MONTH));
			cWalk.set(Calendar.DAY_OF_MONTH, 1);
			cWalk.set(Calendar.HOUR_OF_DAY, 1);
			
			// This is true for the blank cells before the 1st. It turns false for good at the
			// first cell whose weekday equals cwd, which, walking from the preceding Sunday, is
			// the 1st itself.
			boolean notInCurrentMonth=true;
			int cwd=cWalk.get(Calendar.DAY_OF_WEEK); // day of week of the 1st of the month
			TableRow grpRow=new TableRow(getApplicationContext());
			// Starting on a Sunday and adding one day per label makes the header always read
			// Sunday to Saturday, which matches the grid rows below.
			cWalk.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // - първи ден от нед
			for(int i=0; i<7; i++) { // - buttons for days of week
				TextView tv=new TextView(getApplicationContext());
				ThemeUtils.applyTextStyle(activity, tv, R.style.dataForm_labelStyle); 
				tv.setContentDescription("dy"+i);
				tv.setPadding(0, 0, 0, 0);
				tv.setTextColor(ThemeUtils.getThemeColor(activity, cWalk.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY? R.attr.textRedColor : R.attr.textWhiteColor));
				tv.setGravity(Gravity.CENTER);
				switch(cWalk.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:    tv.setText(this.getApplicationContext().getString(R.string.text_weekday_Sun)); break; 
				case Calendar.MONDAY:    tv.setText(this.getApplicationContext().getString(R.string.text_weekday_Mon)); break; 
				case Calendar.TUESDAY:   tv.setText(this.getApplicationContext().getString(R.string.text_weekday_Tue)); break; 
				case Calendar.WEDNESDAY: tv.setText(this.getApplicationContext().getString(R.string.text_weekday_Wed)); break; 
				case Calendar.THURSDAY:  tv.setText(this.getApplicationContext().getString(R.string.text_weekday_Thu)); break; 
				case Calendar.FRIDAY:    tv.setText(this.getApplicationContext().getString(R.string.text_weekday_Fri)); break; 
				case Calendar.SATURDAY:  tv.setText(this.getApplicationContext().getString(R.string.text_weekday_Sat)); break; 
				}
				cWalk.add(Calendar.DATE, 1); 
				grpRow.addView(tv, lpB);  
			}
			this.daysTable.addView(grpRow, llp);
	
			// reset to 1st day of month and shift back to 1st day of week
			cWalk.set(Calendar.YEAR, this.calendar.get(Calendar.YEAR));
			// The label loop moved cWalk seven days on, so it is put back on the 1st before
			// walking back to Sunday.
			cWalk.set(Calendar.MONTH, this.calendar.get(Calendar.MONTH));
			cWalk.set(Calendar.DAY_OF_MONTH, 1); 
			cWalk.set(Calendar.HOUR_OF_DAY, 1);
			while(cWalk.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY)
				cWalk.add(Calendar.DATE, -1);
			// shift now to right day of month - 1st day to draw
			for(int ival=0; ival<52; ival++) {
				// 52 is only a bound: at most 6 blank cells plus 31 days are needed, so the
				// month-end break always comes first.
				if(cWalk.get(Calendar.DAY_OF_WEEK)==cwd)
					notInCurrentMonth=false;
				// The finished row is added only from the second row on, because at the first cell
				// grpRow still holds the header row, which is already in the table.
				if(ival%7==0) {
					if(ival>0) 
						this.daysTable.addView(grpRow, llp);
					grpRow=new TableRow(getApplicationContext());
					grpRow.setPadding(btnMargin, btnMargin, btnMargin, btnMargin);
				}
				int yy=cWalk.get(Calendar.YEAR);
				int mm=cWalk.get(Calendar.MONTH);
				int dd=cWalk.get(Calendar.DAY_OF_MONTH);
	
				IndexedButton rb=new IndexedButton(getApplicationContext(),
						cWalk.get(Calendar.YEAR),	// year
						cWalk.get(Calendar.MONTH),	// month
						cWalk.get(Calendar.DAY_OF_MONTH) );// day
				ThemeUtils.applyButtonTextStyle(activity, rb, R.style.dataForm_labelStyle);
				rb.setTextColor(Color.WHITE);
				rb.setPadding(0, 0, 0, 0);
	
				// Only in-month cells get styling, a day number and a click listener; blank cells
				// do nothing when tapped.
				if(!notInCurrentMonth) {  
					// check for today and calendar date
					boolean isCalendarToday=false;
					if(cWalk.get(Calendar.YEAR)==iToday && cWalk.get(Calendar.MONTH)==iTodayMonth && cWalk.get(Calendar.DAY_OF_MONTH)==iTodayDay) {
						isCalendarToday=true;
					}
		
					// Days whose weekday is disabled in the settings get the disabled drawables
					// but keep a number and a click listener, so they can still be chosen.
					if(isDayShown(cWalk.get(Calendar.DAY_OF_WEEK))) {
						
						if(!isCalendarToday) {
							rb.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerDay_drawable));
							rb.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
						} else { // set indication of current date
							rb.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerToday_drawable));
							rb.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.datePickerTDtextColor));
							rb.setTypeface(null, Typeface.BOLD);
						}
					} else {
						if(!isCalendarToday) {
							rb.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerDisabledDay_drawable));
							rb.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
						} else { // set indication of current date, even if the show is disabled
							rb.setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.datePickerDisabledToday_drawable));
							rb.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.datePickerTDtextColor));
							rb.setTypeface(null, Typeface.BOLD);
						}
					}
					int cnt=countAppointments(yy, mm, dd);
					// This overrides every text colour set above: yellow when the day has at least
					// one OK-state reservation, light grey when it has none. It costs one query
					// per in-month day.
					rb.setTextColor(cnt>0? Color.YELLOW : Color.LTGRAY);
					rb.setOnClickListener(new OnClickListener() {
						@Override public void onClick(View v) {
							// Sends the button's rowIndex, columnIndex and typeIndex as the chosen
							// date; the constructor above received the year, 0-based month and day
							// in that order. to_time is always 12:00.
							Intent intent=new Intent();
							IndexedButton b=(IndexedButton)v;
							intent.putExtra("to_year", b.rowIndex);
							intent.putExtra("to_month", b.columnIndex);
							intent.putExtra("to_day", b.typeIndex);
							intent.putExtra("to_time", "12:00");
							setResult(RESULT_OK, intent);
							closeActivity();
						}
					});
				} else
					rb.setBackgroundColor(0x112233);
				rb.setGravity(Gravity.CENTER);
				if(!notInCurrentMonth) // set value
					rb.setText(cWalk.get(Calendar.DAY_OF_MONTH)+"");
				grpRow.addView(rb, lpB);
				
				// The month is read before stepping, so the check below sees the walk cross into
				// the next month, which happens right after the last day.
				int dmth=cWalk.get(Calendar.MONTH);
				cWalk.add(Calendar.DATE, 1);
				// check if we went past the end of the month - STOP then
				if(!notInCurrentMonth && cWalk.get(Calendar.MONTH)!=dmth) {
					break;
				}
			}
			// Adds the last row, since the loop breaks before its own row-add code runs.
			this.daysTable.addView(grpRow, llp);
			daysTable.refreshDrawableState();
		}
	  
	 // true- day should be displayed AS PART OF THE CURRENT WEEK
		private boolean isDayShown(int dow) { 
			// The setting is a comma-separated list of day numbers in the mapping noted below.
			// Example: with "1,2,3,4,5", Saturday (7) becomes 6 and Sunday (1) becomes 7; neither
			// matches, so both return false. An empty value hides every weekday.
			String blankVal=this.getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days);  
			 
			String val=settings.getAsString(blankVal);
			if(val.length()==0)
				return false;
			String[] els=val.split(",");
			for(String e: els) {
				if(dow==1) // Sunday (1) maps to 7, Monday (2) to 1 ... Saturday (7) to 6
					dow=8;
				if(Integer.parseInt(e)==(dow-1))
					return true;
			}
			return false;
		}
		
		private void closeActivity() {
			activity.finish();
		} 
			
		
	// select number of reservations from DB set for the given day with state OK
		int countAppointments(int yy, int mm, int dd) {
			// Counts appointment rows whose state is the OK state and whose year, month and day
			// equal the arguments. mm goes in as given, which for the caller here is Calendar's
			// 0-based month. Returns 0 for a null or empty cursor and closes the cursor either
			// way.
			String selection=null;
			final String[] selectionArgs={"","","",""};
			Cursor queryCursor=null;
			String table = getResources().getString(R.string.db_tbl_appointment);
			String[] columns= {"_id",
					getResources().getString(R.string.tc_rsv_year),
					getResources().getString(R.string.tc_rsv_month),
					getResources().getString(R.string.tc_rsv_day),
					getResources().getString(R.string.tc_rsv_state),
					};
			
			selection=getResources().getString(R.string.tc_rsv_state)+" = ?"+" AND "+
					getResources().getString(R.string.tc_rsv_year)+" = ?"+" AND "+
					getResources().getString(R.string.tc_rsv_month)+" = ?"+" AND "+
					getResources().getString(R.string.tc_rsv_day)+" = ?"
					;
			
		    int ret=0;
		    // The argument order must match the placeholders: state, year, month, day.
		    selectionArgs[0]=""+getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
			selectionArgs[1]=""+yy;
			selectionArgs[2]=""+mm;
			selectionArgs[3]=""+dd;
			
			queryCursor= this.dbHelper.getReadableDatabase().query(table, columns, selection, selectionArgs, 
					null, null, null, null); 
		    if(queryCursor!=null && queryCursor.moveToFirst()) {
		    	ret=queryCursor.getCount();  
		    } 
			if(queryCursor!=null)
				queryCursor.close();
			return ret;
		}	

		protected void onDestroy() {
			if(dbHelper != null)
				dbHelper.close();
			super.onDestroy();	
		}
		
		protected void onStart() {
			super.onStart();
		   	settings=DatabaseInitializer.readConfigValues(getApplicationContext());
			this.setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));
			buildMonthGrid();	
		}
}

/*
 * Shows a month calendar from which the user picks a day, and returns the choice to the caller as
 * an activity result. onCreate reads the starting date and the enabled-weekday list, and wires the
 * arrow and today buttons. onStart then calls buildMonthGrid, which redraws the whole table from
 * the shared month cursor tcal. The arrows move tcal by one month and rebuild the grid. A day cell
 * or the today button puts y, m and d (Calendar's zero-based month), the echoed svi and the
 * incoming date as fy, fm and fd into the result, then finishes.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.IndexedButton;
import app.backup.ThemeUtils;

public class DatePickerAct extends Activity {

	Activity context = this;
	/**
	 * Month cursor that starts at the current date; drawing reads only its year and month, so its
	 * day part does not matter.
	 */
	Calendar tcal = Calendar.getInstance();
	/**
	 * Static, so the theme colors assigned in onCreate replace these defaults for every instance
	 * of this activity.
	 */
	static int textWhiteColor = 0xffffffff; // Color.WHITE;
	static int textRedColor = 0xffff5555;
	/**
	 * Comma-separated weekday positions (1 = Monday through 7 = Sunday, as mapped by
	 * getWeekDayPosition) drawn as enabled. The default lists all seven, and onCreate replaces it
	 * from config only when it gets a usable svi.
	 */
	String units = "1,2,3,4,5,6,7";
	int selDate_y;
	int selDate_m;
	/**
	 * Incoming selected date. d starts at -1 so that, with no date passed, no cell can match it,
	 * since every day number is 1 or more.
	 */
	int selDate_d = -1;
	Handler changeVisualThread = new Handler();
	int directionCode=0;

	/**
	 * Moves tcal one month back when the view is the left arrow and forward otherwise, then
	 * refreshes the title and rebuilds the grid. The move is tried on a copy first so tcal never
	 * leaves the years 1970 to 2100; for example, from January 1970 the left arrow does nothing.
	 * Both callers ignore the returned value.
	 */
	private boolean monthSwitcher(View v) {

		int direction;
		if (v.getId() == R.id.date_arr_left) {
			direction = -1;
		} else {
			direction = 1;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(tcal.getTimeInMillis());
		cal.add(Calendar.MONTH, direction);

		if (cal.get(Calendar.YEAR) >= 1970 && cal.get(Calendar.YEAR) <= 2100) {
			tcal.add(Calendar.MONTH, direction);// -1 ili 1
			((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonthName(tcal)+" "+tcal.get(Calendar.YEAR));
			buildMonthGrid();
		}

		return false;

	}
	/**
	 * Counts how many week rows the current month spans in a Monday-first grid, walking day by day
	 * as buildMonthGrid does. firstDayFound stays true until the walk reaches the 1st, so crossing
	 * from the previous month doesn't stop it; the walk ends right after the month's last day.
	 * Example: a 31-day month starting on a Sunday begins six days early and its 31st is step 36,
	 * so steps 7, 14, 21, 28 and 35 raise the count from 1 to 6. A 31-day month starting on a
	 * Wednesday ends at step 32 with 5.
	 */
	private int getWeekCount() {
		int k = 0;
		boolean firstDayFound = true;
		int firstDayOfWeek;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, tcal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, tcal.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// Back up to the Monday on or before the 1st, which is where the grid's first column
		// starts.
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		int weekCount = 1;
		// 52 is only an upper bound: at most 6 leading days plus 31 month days are walked before
		// the break.
		for (int i = 0; i < 52; i++) {
			if (firstDayFound && cal.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) {
				firstDayFound = false;
			}
			/*
			 * ako je dan k u mjesecu djeljiv sa 7 (nema ostatka) i k>0 weekCount++
			 */
			if (k % 7 == 0 && k>0) {
				weekCount++;
			}
			int m = cal.get(Calendar.MONTH);
			cal.add(Calendar.DATE, 1);
			
			if (!firstDayFound && (cal.get(Calendar.MONTH) != m)) {
				break;
			}
			k++;
		}

		return weekCount;

	}

	/**
	 * Adds one spacer row holding a blank cell when the month has fewer than six weeks, so the
	 * table keeps about six rows of height. buildMonthGrid passes the full-height params as
	 * lbParams2 and the half-height ones as lbParams3, and calls this both before and after the
	 * days. A 4-week month gets two full spacers (4 + 2 = 6 rows); a 5-week month gets two half
	 * spacers (5 + ½ + ½).
	 */
	private void addBlankRow(int weekCount,TableLayout tableLayout1, TableLayout.LayoutParams trParams, TableRow.LayoutParams lbParams2,
			TableRow.LayoutParams lbParams3, int rowPadding) {
		if(weekCount<6) {
			TableRow tableRow = new TableRow(context.getApplicationContext());
			tableRow.setPadding(rowPadding, rowPadding, rowPadding, rowPadding);
			IndexedButton lb = new IndexedButton(this.getApplicationContext(), 1, 1, 1);
			ThemeUtils.applyLabelStyle(this.context, lb, R.style.dataForm_labelStyle);
			lb.setBackgroundColor(0x112233);
			lb.setPadding(0, 0, 0, 0);
			if (weekCount == 4) {
				tableRow.addView(lb, lbParams2);
			} else {
				tableRow.addView(lb, lbParams3);
			}
			tableLayout1.addView(tableRow, trParams);
		}
	}

	/**
	 * Rebuilds the table for tcal's month: a weekday header row, an optional spacer, one row per
	 * week, then a trailing spacer. Cells before the 1st are blank and have no listener. Month
	 * days are styled for today, disabled weekdays and the selected date, and each gets a listener
	 * that returns its date. lbParams sizes the cells; lbParams1 is its half-height variant, used
	 * only for spacers.
	 */
	private void buildMonthGrid() {

		int monthCellMargin = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
		int tdPadding = (int) (1.6f * monthCellMargin);
		TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		trParams.setMargins(0, 0, 0, 0);
		TableRow.LayoutParams lbParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lbParams.setMargins(tdPadding, 0, tdPadding, 0);
		lbParams.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
		lbParams.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
		TableRow.LayoutParams lbParams1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lbParams1.setMargins(tdPadding, 0, tdPadding, 0);
		lbParams1.height = (int) (getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height) * 0.5f);
		lbParams1.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
		TableLayout tableLayout1 = (TableLayout) findViewById(R.id.month_days_table);
		tableLayout1.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		// Clearing first is required because this runs on every onStart and every month change;
		// without it, rows would pile up.
		tableLayout1.removeAllViews();
		Calendar now = Calendar.getInstance();
		int ynow = now.get(Calendar.YEAR);
		int mnow = now.get(Calendar.MONTH);
		int dnow = now.get(Calendar.DAY_OF_MONTH);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, tcal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, tcal.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		int firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);// pozicija 1.dana u k=mjesecu
		boolean firstDayFound = true;
		TableRow tableRow = new TableRow(context.getApplicationContext());
		// Only the weekday of cal matters here: the header starts on a Monday and moves one day
		// per label, with Sunday colored red.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for (int k = 0; k < 7; k++) {
			TextView tv = new TextView(context.getApplicationContext());
			ThemeUtils.applyLabelStyle(this.context, tv, R.style.dataForm_labelStyle);

			tv.setContentDescription("dy" + k);
			tv.setPadding(0, 0, 0, 0);
			int clr = (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ? textRedColor : textWhiteColor;
			tv.setTextColor(clr);
			tv.setGravity(Gravity.CENTER);
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				tv.setText(context.getString(R.string.text_weekday_Sun));
				break;
			case Calendar.MONDAY:
				tv.setText(context.getString(R.string.text_weekday_Mon));
				break;
			case Calendar.TUESDAY:
				tv.setText(context.getString(R.string.text_weekday_Tue));
				break;
			case Calendar.WEDNESDAY:
				tv.setText(context.getString(R.string.text_weekday_Wed));
				break;
			case Calendar.THURSDAY:
				tv.setText(context.getString(R.string.text_weekday_Thu));
				break;
			case Calendar.FRIDAY:
				tv.setText(context.getString(R.string.text_weekday_Fri));
				break;
			case Calendar.SATURDAY:
				tv.setText(context.getString(R.string.text_weekday_Sat));
				break;
			}
			cal.add(Calendar.DATE, 1);
			tableRow.addView(tv, lbParams);
		}
		tableLayout1.addView(tableRow, trParams);
		
		// weekCount decides the spacer rows both above and below the day rows.
		int weekCount=getWeekCount();
		if(weekCount<6) {
			addBlankRow(weekCount, tableLayout1, trParams, lbParams, lbParams1,monthCellMargin);
		}

		// Reset cal to the 1st of tcal's month, because the header loop moved it.
		cal.set(Calendar.YEAR, tcal.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, tcal.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);

		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}

		// Same walk as getWeekCount; every seventh cell closes the current row and opens a new
		// one. At k = 0 the header row is already in the table, so it is only replaced, not added
		// again.
		for (int k = 0; k < 52; k++) {
			if (firstDayFound && cal.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) {
				firstDayFound = false;
			}
			if (k % 7 == 0) {
				if (k > 0) {
					tableLayout1.addView(tableRow, trParams);
				}
				tableRow = new TableRow(context.getApplicationContext());
				tableRow.setPadding(monthCellMargin, monthCellMargin, monthCellMargin, monthCellMargin);
			}
			IndexedButton lb = new IndexedButton(this.getApplicationContext(), cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			ThemeUtils.applyDayStyle(this.context, lb, R.style.dataForm_labelStyle);
			lb.setPadding(0, 0, 0, 0);
			// Only days of the shown month get text, styling and a listener; leading cells from
			// the previous month stay blank.
			if (!firstDayFound) {
				lb.setTextColor(Color.WHITE);
				boolean isCurrentDay = (cal.get(Calendar.YEAR) == ynow && cal.get(Calendar.MONTH) == mnow
						&& cal.get(Calendar.DAY_OF_MONTH) == dnow);
				boolean isSelectedDate = (cal.get(Calendar.YEAR) == selDate_y && cal.get(Calendar.MONTH) == selDate_m
						&& cal.get(Calendar.DAY_OF_MONTH) == selDate_d);
				// Weekdays missing from units use the disabled drawables, but they still get the
				// click listener below and can be picked.
				if (!calendarDayOK(cal.get(Calendar.DAY_OF_WEEK))) {
					if (isCurrentDay) {
						lb.setBackgroundResource(ThemeUtils.resolveDrawableId(this.context, R.attr.datePickerDisabledToday_drawable));
						lb.setTextColor(ThemeUtils.resolveColor(this.context, R.attr.datePickerTDtextColor));
						lb.setTypeface(null, Typeface.BOLD);
					} else {
						lb.setBackgroundResource(ThemeUtils.resolveDrawableId(this.context, R.attr.datePickerDisabledDay_drawable));
						lb.setTextColor(ThemeUtils.resolveColor(this.context, R.attr.textWhiteColor));
					}
				} else {
					if (isCurrentDay) {
						lb.setBackgroundResource(ThemeUtils.resolveDrawableId(this.context, R.attr.datePickerToday_drawable));
						lb.setTextColor(ThemeUtils.resolveColor(this.context, R.attr.datePickerTDtextColor));
						lb.setTypeface(null, Typeface.BOLD);
					} else {
						lb.setBackgroundResource(ThemeUtils.resolveDrawableId(this.context, R.attr.datePickerDay_drawable));
						lb.setTextColor(ThemeUtils.resolveColor(this.context, R.attr.textWhiteColor));
					}
				}

				// The selected date gets red bold text over whatever style was chosen. Its marker
				// background replaces the normal one, except on today, which keeps the today
				// drawable.
				if (isSelectedDate) {
					lb.setTextColor(ThemeUtils.resolveColor(this.context, R.attr.textRedColor2));
					lb.setTypeface(null, Typeface.BOLD);
					if (!isCurrentDay) {
						int m;
						if (calendarDayOK(cal.get(Calendar.DAY_OF_WEEK))) {
							m = R.attr.datePickerMarker1_drawable;
						} else {
							m = R.attr.datePickerDisabledMarker1_drawable;
						}
						lb.setBackgroundResource(ThemeUtils.resolveDrawableId(this.context, m));
					}
				}

				// Echoes svi, returns this cell's date together with the incoming date as fy, fm
				// and fd, then closes the picker.
				lb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("svi", getIntent().getIntExtra("svi", -1));
						IndexedButton lb = (IndexedButton) view;
						// The button was constructed with this cell's year, month and day, and
						// these three fields are sent back as y, m and d.
						resultIntent.putExtra("y", lb.rowIndex);
						resultIntent.putExtra("m", lb.columnIndex);
						resultIntent.putExtra("d", lb.typeIndex);
						resultIntent.putExtra("fy", selDate_y);
						resultIntent.putExtra("fm", selDate_m);
						resultIntent.putExtra("fd", selDate_d);
						
						setResult(Activity.RESULT_OK, resultIntent);
						finishPicker();

					}
				});
			} else {
				lb.setBackgroundColor(0x112233);
			}
			lb.setGravity(Gravity.CENTER);
			if (!firstDayFound)
				lb.setText("" + cal.get(Calendar.DAY_OF_MONTH));
			tableRow.addView(lb, lbParams);
			int mnt = cal.get(Calendar.MONTH);
			cal.add(Calendar.DATE, 1);
			// Stop after the month's last day; firstDayFound prevents stopping at the earlier
			// crossing from the previous month. Because of this early stop, the last row can hold
			// fewer than seven cells.
			if (!firstDayFound && (cal.get(Calendar.MONTH) != mnt)) {
				break;
			}
		}
		// Adds the final, possibly partial, week row that the loop left open.
		tableLayout1.addView(tableRow, trParams);
		if(weekCount<6) {
			addBlankRow(weekCount, tableLayout1, trParams, lbParams, lbParams1,monthCellMargin);
		}

		tableLayout1.refreshDrawableState();
	}

	/**
	 * True when the Calendar weekday maps to a position listed in units. For example,
	 * Calendar.SATURDAY (7) becomes 6, which the default list contains. An empty units string
	 * makes every day use the disabled styling.
	 */
	private boolean calendarDayOK(int day) {
		if (units.length() == 0) {
			return false;
		}

		for (String token : units.split(",")) {
			if (Integer.parseInt(token) == getWeekDayPosition(day)) {
				return true;
			}
		}
		return false;
	}

	// Calendar.SUNDAY (1) is treated as day 7 of a Monday-based week
	private int getWeekDayPosition(int day) {
		if (day == 1) {
			day = 8;
		}
		return (day - 1);
	}

	private void finishPicker() {
		context.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this.context);
		textWhiteColor = ThemeUtils.resolveColor(this.context, R.attr.textWhiteColor);
		textRedColor = ThemeUtils.resolveColor(this.context, R.attr.textRedColor);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.date_picker_act);

		if (getIntent().hasExtra("svi")) {
			int selectedItem = getIntent().getIntExtra("svi", -1);
			// With no svi extra, or with svi equal to -1, setup stops here: no title is set, the
			// arrows and the today button get no listeners, and units keeps its default. onStart
			// still draws the current month.
			if (selectedItem == -1) {
				return;
			}
			Intent intent = getIntent();
			selDate_y = intent.getIntExtra("y", -1);
			selDate_m = intent.getIntExtra("m", -1);
			selDate_d = intent.getIntExtra("d", -1);

			// The start month comes from the intent only when all three parts are present;
			// otherwise tcal stays on today. Setting HOUR_OF_DAY to 1 matches the hour used by the
			// grid's own calendars.
			if (selDate_y != -1 && selDate_m != -1 && selDate_d != -1) {
				tcal.set(Calendar.SECOND, 0);
				tcal.set(Calendar.MINUTE, 0);
				tcal.set(Calendar.HOUR_OF_DAY, 1);
				tcal.set(Calendar.YEAR, selDate_y);
				tcal.set(Calendar.MONTH, selDate_m);
				tcal.set(Calendar.DAY_OF_MONTH, selDate_d);
			}
			// Replaces the default enabled-weekday list with the stored setting.
			units = DatabaseInitializer.readConfigValue(context, context.getString(R.string.app_cfg_param_show_days));
			((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonthName(tcal)+" "+tcal.get(Calendar.YEAR));

			findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					monthSwitcher(view);
				}
			});

			findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					monthSwitcher(view);
				}
			});

			// Returns today's date instead of a tapped one, with the same extras as a day cell.
			findViewById(R.id.go_today_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Calendar cal = Calendar.getInstance();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("svi", getIntent().getIntExtra("svi", -1));
					resultIntent.putExtra("y", cal.get(Calendar.YEAR));
					resultIntent.putExtra("m", cal.get(Calendar.MONTH));
					resultIntent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
					resultIntent.putExtra("fy", selDate_y);
					resultIntent.putExtra("fm", selDate_m);
					resultIntent.putExtra("fd", selDate_d);
					setResult(Activity.RESULT_OK, resultIntent);
					finishPicker();

				}
			});

		}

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
		// The grid is built here rather than in onCreate, so it is redrawn each time the activity
		// starts.
		buildMonthGrid();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

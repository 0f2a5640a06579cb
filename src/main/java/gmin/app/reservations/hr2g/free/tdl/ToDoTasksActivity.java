/*
 * Shows a filterable list of to-do entries, some standalone and some linked to calendar
 * reservations, read from the app database. Three filter codes (showWhat, limitDays, showDone) are
 * loaded from shared preferences in onCreate and changed through popups whose button ids come back
 * to menuCallback, which then calls reload. reload computes the due cutoff, saves the filters,
 * updates the header icons and shows a progress overlay. It then starts LoadTasksTask, which on a
 * worker thread first syncs reservation-linked entries and then filters every entry into a new
 * adapter that is posted to the RecyclerView. onResume triggers reload unless onActivityResult has
 * set skipNextReload.
 */
package gmin.app.reservations.hr2g.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.FooterAnimator;
import app.backup.PersonRecord;
import app.backup.ThemeUtils;
import app.backup.TodoTaskStore;

import app.report.HtmlReports;

import storage.ActivityResultHelper;

import gmin.app.reservations.hr2g.free.OptionsMenu;
import app.backup.ButtonPopups;
import todolist.adapter.TodoItem;
import todolist.adapter.TodoListAdapter;

/* Activity listing to-do tasks and calendar-linked items, with filters for type, time frame and completion. */
public class ToDoTasksActivity extends Activity {

    private final boolean busy = false;
    /**
     * Alias for this, so the anonymous listeners and callbacks below can reach the activity where
     * a bare this would mean the listener object.
     */
    private Activity activity = this;
    int pendingAction = -1;

    DatabaseInitializer reminderManager = null;
	private FooterAnimator reminderHelper;
	/**
	 * Shared by the UI thread and the LoadTasksTask worker thread; closed in onDestroy.
	 */
	DatabaseHelper dbHelper = null;
	/**
	 * Created on the main thread in onCreate, so Runnables posted to it from the worker thread run
	 * on the UI thread.
	 */
	Handler uiHandler = null;

	/**
	 * Static, so the flag is shared across instances. onActivityResult sets it, and onResume,
	 * which runs after it, reads it and then clears it.
	 */
	static boolean skipNextReload = false;
	
	private RecyclerView rowsRecyclerView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;

    /**
     * Package-visible statics that each onCreate overwrites with the current theme's resolved
     * colours.
     */
    static int textColorD1;
    static int textColorD2;
    static int textColorD4;
    static int textColorR7;
	static int textOrangeColor;
	static int textLightPurpleColor;
	static int textWhiteColor;
	static int accentOrangeColor;

	static int textColorR1;
	static int textColorR2;
	static int textColorR3;
	static int textColorR4;
	static int textColorR5;
	static int textColorR6;
	static int textColorTrd;

    /**
     * Absolute cutoff set by updateTimeLimit. Entries whose stored due timestamp is later are
     * dropped from the list, and the value is also passed to the HTML export.
     */
    long dueLimitMillis;
	/**
	 * Filter codes: showWhat 1 = calendar items only, 2 = tasks only, 3 = both; limitDays 1 =
	 * today, 2 = ±1 day, 3 = ±7 days, 4 = ±31 days, 5 = all; showDone 0 = open only, 1 = include
	 * completed.
	 */
	int showWhat = 3;
	int limitDays = 5;
	int showDone = 1;

	/**
	 * Preference file and keys that persist the three filters; renaming them drops the saved
	 * choices back to the defaults.
	 */
	String prefsFileName = "tdp";
    String showWhatKey = "vm";
	String limitDaysKey = "lm";
	String showDoneKey = "vc";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The theme must be applied before the colour attributes are resolved and before
        // setContentView, so both use the active theme.
        ThemeUtils.applyTheme(activity);

        textColorD1 = ThemeUtils.resolveColor(activity, R.attr.textColor_d1);
        textColorD2 = ThemeUtils.resolveColor(activity, R.attr.textColor_d2);
        textColorD4 = ThemeUtils.resolveColor(activity, R.attr.textColor_d4);
        textColorR7 = ThemeUtils.resolveColor(activity, R.attr.textColor_r7);
        textOrangeColor = ThemeUtils.resolveColor(activity, R.attr.textOrangeColor);
        textLightPurpleColor = ThemeUtils.resolveColor(activity, R.attr.textLightPurpleColor);
        textWhiteColor = ThemeUtils.resolveColor(activity, R.attr.textWhiteColor);
        accentOrangeColor = ThemeUtils.resolveColor(activity, R.attr.textOrangeColor);
        textColorR1 = ThemeUtils.resolveColor(activity, R.attr.textColor_r1);
        textColorR2 = ThemeUtils.resolveColor(activity, R.attr.textColor_r2);
        textColorR3 = ThemeUtils.resolveColor(activity, R.attr.textColor_r3);
        textColorR4 = ThemeUtils.resolveColor(activity, R.attr.textColor_r4);
        textColorR5 = ThemeUtils.resolveColor(activity, R.attr.textColor_r5);
        textColorR6 = ThemeUtils.resolveColor(activity, R.attr.textColor_r6);
        textColorTrd = ThemeUtils.resolveColor(activity, R.attr.textColor_trd);

        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.todo_tasks_act);

		reminderManager = new DatabaseInitializer(getApplicationContext());
		dbHelper = new DatabaseHelper(getApplicationContext());
        uiHandler = new Handler();

		// Defaults match the field initialisers, so if reading fails the filters stay at 3 / 5 /
		// 1.
		try {
			SharedPreferences prefs = getSharedPreferences(prefsFileName, 0);
            showWhat = prefs.getInt(showWhatKey, 3);
			limitDays = prefs.getInt(limitDaysKey, 5);
			showDone = prefs.getInt(showDoneKey, 1);
		} catch (Exception e) {
            // ignore
        }

		findViewById(R.id.refresh_btn).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					reload();
				}
			}
		);

		findViewById(R.id.back_btn).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					// Finishing with RESULT_OK and an empty Intent tells the caller the screen
					// closed normally.
					Intent data1 = new Intent();
					setResult(RESULT_OK, data1);
			        finish();
				}
			}
		);

		findViewById(R.id.create_btn).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(activity, CreateTaskActivity.class);
					// Request code 23042 makes onActivityResult clear skipNextReload, so the list
					// reloads after a task is created.
					startActivityForResult(intent, 23042);
				}
			}
		);

		findViewById(R.id.menu_btn).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					new OptionsMenu().show(activity, menuCallback);
				}
			}
		);


        // No adapter is set here; buildTaskList creates one on each reload and attaches it through
        // uiHandler.
        layoutManager = new LinearLayoutManager(activity);
        rowsRecyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
        rowsRecyclerView.setLayoutManager(layoutManager);

        reminderHelper = new FooterAnimator();
		reminderHelper.setupFooterMenu(activity);
	}


	/**
	 * msg.arg1 carries the id of the chosen menu entry or popup button. The same callback is
	 * handed to each popup, so a button press comes back here, sets one filter code and reloads.
	 */
	final Handler.Callback menuCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int id = msg.arg1;

			switch (id) {
				case R.id.act_opt_listLength:
					ButtonPopups.showButtonDialog(activity,
                            menuCallback,
                            R.layout.todo_limit_dlg,
                            new int[] {
                                    R.id.limit_today,
                                    R.id.limit_in2days,
                                    R.id.limit_in7days,
                                    R.id.limit_inMonth,
                                    R.id.limit_all
                            },
							activity.getString(R.string.text_Limit),
							findViewById(R.id.menu_btn));
					break;
				case R.id.act_opt_what2show:
					ButtonPopups.showButtonDialog(activity,
                            menuCallback,
                            R.layout.todo_what_dlg,
                            new int[] {
                                    R.id.what_tasks_only,
                                    R.id.what_cal_only,
                                    R.id.what_booth
                            },
							activity.getString(R.string.text_Data),
							findViewById(R.id.menu_btn));
					break;
				case R.id.act_opt_save2file:
					// Without storage permission the export waits: the permission result arrives
					// in onActivityResult under REQUEST_ACCESS, and the export runs there once
					// access is granted.
					ActivityResultHelper storageUI = new ActivityResultHelper();
					if (!storageUI.hasStoragePermission(activity)) {
						storageUI.requestStoragePermission(activity);
					} else {
						HtmlReports.exportTasksReport(showWhat, limitDays, showDone, dueLimitMillis, activity, dbHelper);
					}
					break;
				case R.id.act_opt_history:
					Intent intent = new Intent(activity, ActTimeLineRsv.class);
					// Passes the current showWhat under "md". Request code 23037 makes
					// onActivityResult set skipNextReload, so returning from the timeline does not
					// rebuild the list.
					intent.putExtra("md", showWhat);
					startActivityForResult(intent, 23037);
					break;
				case R.id.act_opt_showDone:
					ButtonPopups.showButtonDialog(activity,
                            menuCallback,
                            R.layout.todo_show_done_dlg,
                            new int[] {
                                    R.id.what_plus_completted,
                                    R.id.what_open_only
                            },
							activity.getString(R.string.text_Data),
							findViewById(R.id.menu_btn));
					break;
				case R.id.what_plus_completted:
                    showDone = 1;
					reload();
					break;
				case R.id.what_open_only:
                    showDone = 0;
					reload();
					break;
				case R.id.limit_today:
                    limitDays = 1;
					reload();
					break;
				case R.id.limit_in2days:
                    limitDays = 2;
					reload();
					break;
				case R.id.limit_in7days:
                    // Code 3 stands for the 7-day window, not 3 days; see the checks in
                    // buildTaskList and updateTimeLimit.
                    limitDays = 3;
					reload();
					break;
				case R.id.limit_inMonth:
                    limitDays = 4;
					reload();
					break;
				case R.id.limit_all:
                    limitDays = 5;
					reload();
					break;
				case R.id.what_cal_only:
                    showWhat = 1;
					reload();
					break;
				case R.id.what_tasks_only:
                    showWhat = 2;
					reload();
					break;
				case R.id.what_booth:
                    showWhat = 3;
					reload();
					break;
			}
			return true;
		}
	};


    /**
     * Runs on the worker thread. It is synchronized on the activity, so overlapping reloads build
     * their lists one at a time. Each stored entry passes through the due-cutoff, type, completion
     * and day-window filters, and only the ids of the survivors go into the adapter.
     */
    private synchronized void buildTaskList() {
        long time = System.currentTimeMillis();

        ArrayList<TodoItem> todoList = new ArrayList<>();
		PersonRecord person;
		Calendar limitDate1 = Calendar.getInstance();
		// yesterdate becomes 23:59:59 yesterday and today becomes 23:59:59 today, with the
		// milliseconds kept from now. For example, at 14:30 on the 10th the bounds are the 9th
		// 23:59:59 and the 10th 23:59:59.
		Calendar currentYesterdate = Calendar.getInstance();
        currentYesterdate.add(Calendar.DATE, -1);
        currentYesterdate.set(Calendar.HOUR_OF_DAY, 23);
        currentYesterdate.set(Calendar.MINUTE, 59);
        currentYesterdate.set(Calendar.SECOND, 59);
        long yesterdate = currentYesterdate.getTimeInMillis();
        currentYesterdate.add(Calendar.DATE, 1);
        long today = currentYesterdate.getTimeInMillis();
		Integer state;
		
		for (PersonRecord t_person : TodoTaskStore.loadAllTodoTasks(activity, dbHelper)) {
			person = t_person;

			 // REMOVE TASKS THAT DUE BEYOND LIMIT!
	        if (person.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)) > dueLimitMillis) {
	            // This test uses the stored due timestamp even for reservation-linked entries.
	            continue;
	        }

			// REMOVE CALENDAR ITEMS IF ONLY TASKS WANTED!
	        if (showWhat == 2) {
	        	// An rsv_id of -1 marks a standalone task; any other value links the entry to a
	        	// reservation.
	        	if (person.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1L) {
		        	continue;
	        	}
	        }

			// REMOVE TASKS IF ONLY CALENDAR ITEMS WANTED!
	        if (showWhat == 1) {
	        	if (person.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) == -1L) {
		        	continue;
	        	}
	        }

	        // REMOVE COMPLETED IF NOT NEEDED
			state = person.getValues().getAsInteger(activity.getString(R.string.tc_todotask_done));
			// A done value other than 0 counts as completed. The Integer is unboxed here, so the
			// column must be present.
			if (state != 0) {
	        	if (showDone == 0) {
		        	continue;
	        	}
			}

			// A reservation-linked entry without a subitem takes its time from the reservation
			// itself. If the reservation is gone, -1 comes back, and stepping forward from 1970
			// cannot reach yesterday within 5370 days, so that entry is skipped below.
			if (person.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1L && person.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)) == -1L) {
		        limitDate1.setTimeInMillis(reservationTimeMillis(person.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)), activity, dbHelper));
			} else {
		        limitDate1.setTimeInMillis(person.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
			}
			// days becomes a signed day offset from today. For a due time of the 12th 09:00, with
			// today ending on the 10th 23:59:59, it steps back to the 11th (1) and then the 10th
			// (2), so days = 2. For the 8th 10:00 it steps to the 9th (-1) and the 10th (-2). Any
			// time on today's date gives 0.
			int days = 0;
	        if (limitDate1.getTimeInMillis() > today) {
	        	while (limitDate1.getTimeInMillis() > today) {
		        	limitDate1.add(Calendar.DATE, -1);
		        	days ++;
		        	// Caps the walk at 5370 days either way; entries further out are dropped
		        	// instead of being counted.
		        	if (days > 5370) {
		        		break;
		        	}
	        	}
		        if (days > 5370) {
		        	continue;
		        }
	        } else if (limitDate1.getTimeInMillis() < yesterdate) {
	        	while (limitDate1.getTimeInMillis() < yesterdate) {
		        	limitDate1.add(Calendar.DATE, 1);
		        	days --;
		        	if (days < -5370) {
		        		break;
		        	}
	        	}
		        if (days < -5370) {
		        	continue;
		        }
	        }
			// limitDays 5 adds no window test here; such entries are bounded only by
			// dueLimitMillis, ten years ahead.
			if (limitDays == 1) {
				// REMOVE DATE AND TIME OUTSIDE TIME-FRAME => HIDE
		        if (days != 0) {
		        	continue;
		        }
			} else if (limitDays == 2) {
				// REMOVE DATE AND TIME OUTSIDE TIME-FRAME => HIDE
		        if (days < -1 || days > 1) {
		        	continue;
		        }
			} else if (limitDays == 3) {
				// REMOVE DATE AND TIME OUTSIDE TIME-FRAME => HIDE
		        if (days < -7 || days > 7) {
		        	continue;
		        }
			} else if (limitDays == 4) {
				// REMOVE DATE AND TIME OUTSIDE TIME-FRAME => HIDE
		        if (days < -31 || days > 31) {
		        	continue;
		        }
			}


			todoList.add(new TodoItem(
					person.getPersonId(),
					person.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)),
					person.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)))
			);
		}

        // Built off the UI thread but attached through uiHandler, because RecyclerView may only be
        // changed on the main thread.
        this.adapter = new TodoListAdapter(
                this,
                dbHelper,
                todoList,
                showWhat,
                limitDays,
                showDone);

        uiHandler.post(new Runnable() {
            @Override public void run() {
                rowsRecyclerView.setAdapter(adapter);
            }
        });

        // Hides the progress overlay that reload made visible.
        uiHandler.post(new Runnable() {
            @Override public void run() {
                ((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
            }
        });
    }


    /**
     * Builds a label such as "<in7days> <TasksOnly>" for filterWhen 3 and filterWhat 2. An unknown
     * filterWhen returns "". An unknown filterWhat leaves only the time text plus a trailing
     * space.
     */
    public static String describeFilter(int filterWhat, int filterWhen, int filterNotDone, Activity activity) {
		StringBuilder txt = new StringBuilder();
        if (filterWhen == 1) {
			txt.append(activity.getString(R.string.text_Today));
        } else if (filterWhen == 2) {
			txt.append(activity.getString(R.string.text_in2days));
        } else if (filterWhen == 3) {
			txt.append(activity.getString(R.string.text_in7days));
        } else if (filterWhen == 4) {
			txt.append(activity.getString(R.string.text_inMonth));
        } else if (filterWhen == 5) {
			txt.append(activity.getString(R.string.text_All));
        } else {
        	return "";
		}
		txt.append(" ");
		
		if (filterWhat == 1) {
			txt.append(activity.getString(R.string.text_CalendarItems));
		} else if (filterWhat == 2) {
			txt.append(activity.getString(R.string.text_TasksOnly));
		} else if (filterWhat == 3) {
			txt.append(activity.getString(R.string.text_CalendarItems));
			txt.append(" + ");
			txt.append(activity.getString(R.string.text_TasksOnly));
		}
		
		return txt.toString();
    }
    

    /**
     * Rebuilds the reservation's start time in the default time zone from its stored fields, with
     * seconds set to 0 and the milliseconds left over from now. The stored month goes straight
     * into Calendar.MONTH, which counts January as 0. Returns -1 when no appointment matches.
     */
    public static long reservationTimeMillis(long rsvId, Activity activity, DatabaseHelper dbHelper) {
		ContentValues rsv = AppointmentDb.getAppointmentValues(rsvId, activity, dbHelper);
		if (rsv == null) {
			return -1L;
		}

		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, rsv.getAsInteger(activity.getString(R.string.tc_rsv_year)));
		date.set(Calendar.MONTH, rsv.getAsInteger(activity.getString(R.string.tc_rsv_month)));
		date.set(Calendar.DAY_OF_MONTH, rsv.getAsInteger(activity.getString(R.string.tc_rsv_day)));
		date.set(Calendar.HOUR_OF_DAY, rsv.getAsInteger(activity.getString(R.string.tc_rsv_hour)));
		date.set(Calendar.MINUTE, rsv.getAsInteger(activity.getString(R.string.tc_rsv_minute)));
		date.set(Calendar.SECOND, 0);

		return date.getTimeInMillis();
    }

    /**
     * dueLimitMillis must be set before the task starts, because buildTaskList reads it on the
     * worker thread. The preferences and icons are updated here on the UI thread.
     */
    private void reload() {
    	updateTimeLimit();
        saveSettingsAndIcons();

        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout) activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
            }
        });

        // A new task is created for each reload, since an AsyncTask instance can execute only
        // once.
        new LoadTasksTask().execute();
	}


    // Creates or updates the to-do entries linked to reservations within 33 days around now.
    private void syncTasksWithReservations() {
        long time = System.currentTimeMillis();

        ContentValues values = new ContentValues();
		ArrayList<PersonRecord> reservations;
		Calendar calendar = Calendar.getInstance();
		long todoTsStored;
		long rsvId;
		HashMap<Long, long[]> mapId2RsvTs = null;
		long[] rsvTsTmp;

		// 2851200000 ms is 33 × 86 400 000, so the query spans from 33 days before now to 33 days
		// after, 66 days in all.
		reservations = AppointmentDb.getOkAppointmentsInRange(activity,
                dbHelper,
                System.currentTimeMillis() - 2851200000L,
                2851200000L + System.currentTimeMillis());
		if (reservations == null) {
			return;
		}

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.SECOND, 1);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
        // Linked entries are unlinked first. The map is then keyed by reservation id; the first
        // slot of each value is the id passed to updateTodoTask and the second is the stored due
        // timestamp.
        TodoTaskStore.unlinkTodoTasks(activity, dbHelper);
        mapId2RsvTs = TodoTaskStore.mapTodoTaskIds(activity, dbHelper);
		for (PersonRecord item : reservations) {
			values.clear();
			calendar.set(Calendar.YEAR, item.getValues().getAsInteger(activity.getString(R.string.tc_rsv_year)));
			calendar.set(Calendar.MONTH, item.getValues().getAsInteger(activity.getString(R.string.tc_rsv_month)));
			calendar.set(Calendar.DAY_OF_MONTH, item.getValues().getAsInteger(activity.getString(R.string.tc_rsv_day)));
			calendar.set(Calendar.HOUR_OF_DAY, item.getValues().getAsInteger(activity.getString(R.string.tc_rsv_hour)));
			calendar.set(Calendar.MINUTE, item.getValues().getAsInteger(activity.getString(R.string.tc_rsv_minute)));
			calendar.set(Calendar.SECOND, 0);
			rsvTsTmp = mapId2RsvTs.get(item.getPersonId());
			// No map entry means the reservation has no to-do row yet; {-1, -1} sends it down the
			// insert branch.
			if (rsvTsTmp == null) {
				rsvTsTmp = new long[] {-1L, -1L};
			}
			rsvId = rsvTsTmp[0];
			todoTsStored = rsvTsTmp[1];
			if (rsvId != -1L) {
	        	// Compares in whole minutes. If the reservation moved, say from 10:00 to 10:30,
	        	// the done flag is reset to 0, so the entry shows as open again.
	        	if ((calendar.getTimeInMillis() / 60000L) != (todoTsStored / 60000L)) {
					values.put(activity.getString(R.string.tc_todotask_done), 0);
	        	}
				values.put(activity.getString(R.string.tc_rdb_id), 9);
				values.put(activity.getString(R.string.tc_todotask_due_ts), calendar.getTimeInMillis());
                TodoTaskStore.updateTodoTask(rsvId, values, activity, dbHelper);
			}
			if (rsvId == -1L) {
				values.clear();
				values.put(activity.getString(R.string.tc_todotask_due_ts), calendar.getTimeInMillis());
				// New linked entries start with done_ts -1 and a due time equal to the reservation
				// start.
				values.put(activity.getString(R.string.tc_todotask_done_ts), -1);
				values.put(activity.getString(R.string.tc_todotask_rsv_id), item.getPersonId());
				values.put(activity.getString(R.string.tc_rdb_id), 9);
                TodoTaskStore.insertTodoTask(values, activity, dbHelper);
			}
		}
		
        time = System.currentTimeMillis();
        // Runs after the insert and update loop, so the list built next sees the pruned table.
        TodoTaskStore.deleteExpiredTodoTasks(activity, dbHelper);
    }

    /**
     * Non-static inner class that holds the activity. doInBackground runs the sync before the
     * build, so the list reflects the updated entries.
     */
    class LoadTasksTask extends AsyncTask<Void, Void, Integer> {
        public LoadTasksTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            syncTasksWithReservations();
            buildTaskList();
            return 1;
        }

        @Override
        protected void onPostExecute(final Integer result) {
        }
    }


    /**
     * commit writes synchronously on the UI thread. The header icons mirror the codes: an unknown
     * showWhat hides both type icons, and an unknown limitDays leaves the limit icon unchanged.
     */
    private void saveSettingsAndIcons() {
		try {
			SharedPreferences.Editor editor = getSharedPreferences(prefsFileName, 0).edit();
			editor.putInt(showWhatKey, showWhat);
			editor.putInt(limitDaysKey, limitDays);
			editor.putInt(showDoneKey, showDone);
			editor.commit();
		} catch (Exception e) {
            // ignore
        }

 		if (showDone == 0) {
			((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_notdoneonly);
		} else {
			((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_withdone);
		}

		if (showWhat == 2) {
			findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
			findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
		} else if (showWhat == 1) {
			findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
			findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
		} else if (showWhat == 3) {
			findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
			findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
			findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
		}

		if (limitDays == 1) {
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(R.drawable.ic_listlen_0d);
		} else if (limitDays == 2) {
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.resolveDrawableAttr(activity, R.attr.ic_listlen_2d_drawable));
		} else if (limitDays == 3) {
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.resolveDrawableAttr(activity, R.attr.ic_listlen_7d_drawable));
		} else if (limitDays == 4) {
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.resolveDrawableAttr(activity, R.attr.ic_listlen_30d_drawable));
		} else if (limitDays == 5) {
			((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.resolveDrawableAttr(activity, R.attr.ic_listlen_all_drawable));
		} else {
			return;
		}
    }


    /**
     * The cutoff is 23:58:00 today, moved forward by the window. For example, limitDays 3 on the
     * 10th gives the 17th at 23:58:00, and limitDays 2 gives tomorrow at 23:58. An unknown code
     * keeps the previous dueLimitMillis.
     */
    private void updateTimeLimit() {
        Calendar limit = Calendar.getInstance();
		limit.set(Calendar.SECOND, 0);
		limit.set(Calendar.MINUTE, 58);
		limit.set(Calendar.HOUR_OF_DAY, 23);
		if (limitDays == 1) {
			// Today                	  REMOVE DATE AFTER TODAY!
	    } else if (limitDays == 2) {
			// in 2 days            	  REMOVE DATE AFTER TOMORROW!
			limit.add(Calendar.DATE, +1);
	    } else if (limitDays == 3) {
			// in 7 days            	  REMOVE DATE AFTER 7 DAYS!
			limit.add(Calendar.DATE, +7);
	    } else if (limitDays == 4) {
			// in Month             	  REMOVE DATE AFTER A MONTH!
            limit.add(Calendar.MONTH, +1);
	    } else if (limitDays == 5) {
			// all            	  		  REMOVE DATE AFTER IN 10YrsFromToday!
            limit.add(Calendar.YEAR, +10);
        } else {
            return;
		}
        dueLimitMillis = limit.getTimeInMillis();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK or request 23037 go on; any other cancelled result sets skipNextReload,
		// so returning from that screen does not reload.
		if (resultCode == Activity.RESULT_OK || requestCode == 23037) {
		} else {
			skipNextReload = true;
			return;
		}

		// Returns without touching skipNextReload, so onResume reloads after the permission flow.
		// The backup path is migrated before the export.
		if (requestCode == ActivityResultHelper.REQUEST_ACCESS) {
			// Save File Action:
			ActivityResultHelper helper = new ActivityResultHelper();
			helper.handleResult(activity, data);

			if (helper.hasStoragePermission(getApplicationContext())) {
				DatabaseInitializer.migrateBackupPath(getApplicationContext());
				HtmlReports.exportTasksReport(showWhat, limitDays, showDone, dueLimitMillis, activity, dbHelper);
			}

			return;
		}

		// Set even for a non-OK result, so coming back from the timeline never reloads.
		if (requestCode == 23037) {
	    	skipNextReload = true;
		}

		// Requests 23042 and 23047 clear the flag, so onResume reloads and shows the changes.
		if (requestCode == 23042) {
	    	skipNextReload = false;
		}

		if (requestCode == 23047) {
	    	skipNextReload = false;
		}
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	protected void onDestroy() {
		// Closes the helper shared with the worker thread.
		if (dbHelper != null) {
			dbHelper.close();
		}

		super.onDestroy();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		// The hardware back key finishes with RESULT_OK like the back button, but without an
		// Intent.
		case KeyEvent.KEYCODE_BACK:
	        setResult(RESULT_OK);
	        finish();
	    	
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows the app's own popup in place of a system menu; returning false means no system menu is
	 * displayed.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		new OptionsMenu().show(activity, menuCallback);
		return false;
	}

	@Override
    protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The flag is consumed on each resume, so at most one reload is skipped.
		if (!skipNextReload) {
		    reload();
        }
		skipNextReload = false;
	}
}

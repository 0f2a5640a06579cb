package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Handler;

import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

import app.backup.ButtonPopups;

/**
 * The options popup of the main calendar and of the task list. The clicked button's id reaches
 * the callback in msg.arg1.
 */
public class OptionsMenu {

    public void show(Activity activity, Handler.Callback callback) {
        if (activity instanceof ToDoTasksActivity) {
            ButtonPopups.showButtonDialog(activity, callback, R.layout.opt_menu_tasks,
                    new int[]{R.id.act_opt_listLength, R.id.act_opt_what2show, R.id.act_opt_save2file,
                            R.id.act_opt_history, R.id.act_opt_showDone},
                    activity.getString(R.string.text_Options), activity.findViewById(R.id.menu_btn));
        } else {
            ButtonPopups.showButtonDialog(activity, callback, R.layout.opt_menu_main,
                    new int[]{R.id.app_opt_mapView, R.id.app_opt_search, R.id.app_opt_customers, R.id.app_opt_tasks,
                            R.id.app_opt_save2file, R.id.app_opt_dayWeekSwitch, R.id.app_opt_grpmsg, R.id.app_opt_settings},
                    activity.getString(R.string.text_Options), activity.findViewById(R.id.hour_btns_topSpare));
        }
    }
}

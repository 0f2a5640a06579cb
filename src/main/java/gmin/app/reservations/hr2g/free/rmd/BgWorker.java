/*
 * Runs a WorkManager job whose "act" input picks the task. "AT" runs a reminder check through
 * ReminderService2, any other non-empty value succeeds without work, and a missing or empty value
 * fails the job.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BgWorker extends Worker {
    Context context;

    public BgWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
        context = appContext;
    }
    @NonNull
    @Override
    public Result doWork() {
        String actionStr;
        Data dIn;
        ReminderService2 reminderService2;

        dIn=getInputData();
        actionStr=dIn.getString("act");
        if (actionStr==null || actionStr.isEmpty()) return Result.failure();

        reminderService2 = new ReminderService2(context);
        if (actionStr.equals("AT")) {
            // Blocks this worker thread until the reminder thread ends or five minutes pass.
            reminderService2.checkReminders();
        }
        return Result.success();
    }

}

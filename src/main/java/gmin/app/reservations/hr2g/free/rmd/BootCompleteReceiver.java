/*
 * When a broadcast arrives, queues a one-time BgWorker reminder check and also reschedules every
 * reminder at once.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.backup.DatabaseHelper;
import app.prefs.ReminderScheduler;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent inputIntent) {
        Data.Builder inData;
        OneTimeWorkRequest dailyWorkRequest;

        // Queue a one-time reminder check after boot
        inData=new Data.Builder();
        inData.putString("act","AT");
        dailyWorkRequest = new OneTimeWorkRequest.Builder(BgWorker.class)
                .setInputData(inData.build())
                .build();
        WorkManager.getInstance(context).enqueue(dailyWorkRequest);

        // Runs synchronously inside onReceive. The queued worker reschedules again when its
        // reminder thread runs.
        new ReminderScheduler().rescheduleAll(context, new DatabaseHelper(context));
    }
}

/*
 * Handles two broadcast actions: "BE" stops the alarm and "AT" queues a one-time BgWorker reminder
 * check. Any other action, and a null action, does nothing.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class ReminderReceiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent inputIntent) {
        Data.Builder inData;
        OneTimeWorkRequest dailyWorkRequest;
        Intent alarmServiceIntent;
        SharedPreferences settings;

        if (inputIntent.getAction()!=null && inputIntent.getAction().equals("BE")) {
            settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("alen", false);
            // commit() writes synchronously, so the alarm thread's next read of "alen" sees false
            // and leaves its loop.
            editor.commit();

            // Releasing the static lock here also covers an alarm thread started through
            // BgWorkerAudio, which stopService alone would not end.
            AlarmAudioService.releaseWakeLock(context);

            alarmServiceIntent = new Intent(context, AlarmAudioService.class);
            context.stopService(alarmServiceIntent);
        }else if (inputIntent.getAction()!=null && inputIntent.getAction().equals("AT")) {
            // Queue a one-time worker to check reminders
            inData = new Data.Builder();
            inData.putString("act", "AT");
            dailyWorkRequest = new OneTimeWorkRequest.Builder(BgWorker.class)
                    .setInputData(inData.build())
                    .build();
            WorkManager.getInstance(context).enqueue(dailyWorkRequest);
        }
    }
}

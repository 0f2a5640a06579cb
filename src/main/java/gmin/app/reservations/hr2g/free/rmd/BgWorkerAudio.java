/*
 * Starts the repeating alarm tone from a WorkManager job. For "BB" it wraps the worker's context
 * in an AlarmAudioService and calls startAlarm, which launches the alarm thread and returns at
 * once, so the job succeeds while the tone keeps cycling. Missing or empty "act" input fails the
 * job, and any other value succeeds without work. getForegroundInfo supplies the same silent
 * notification and ID 10 as BgWorkerDrive.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import gmin.app.reservations.hr2g.free.R;

public class BgWorkerAudio extends Worker {
    Context context;

    public BgWorkerAudio(Context appContext, WorkerParameters params) {
        super(appContext, params);
        context = appContext;
    }

    /**
     * Returns null below API 26; getForegroundInfo calls it only on API 26 and above.
     */
    private Notification createNotification(Context context) {
        String notifyChannelId = context.getString (R.string.text_NC_ID_BgProcessing);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notifyChannelId, context.getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat.from(getApplicationContext()).createNotificationChannel(notificationChannel);

            return new NotificationCompat.Builder(getApplicationContext(), notifyChannelId)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setFullScreenIntent(null, true)
                    .setAutoCancel(true)
                    .build();
        }
        return null;
    }

    @NonNull
    @Override
    public Result doWork() {
        String actionStr;
        Data dIn;
        AlarmAudioService alarmAudioService;

        dIn=getInputData();
        actionStr=dIn.getString("act");
        if (actionStr==null || actionStr.isEmpty()) return Result.failure();

        // No service lifecycle runs for this object. Its thread and the static wake lock outlive
        // the job, and the alarm stops only when "alen" becomes false.
        alarmAudioService = new AlarmAudioService(context);
        if (actionStr.equals("BB")) {
            alarmAudioService.startAlarm();
        }
        return Result.success();
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        // The ForegroundInfo built here is returned on API 26 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return new ForegroundInfo(10, createNotification(getApplicationContext()));
        }
        return super.getForegroundInfo();
    }

}

/*
 * Checks for a usable signed-in Google account and prepares a Drive client limited to the
 * drive.file scope, and only then starts a backup through BackupTaskHandler. doWork calls
 * backupToDrive first, and the integer it returns decides whether the backup starts. When
 * WorkManager runs the job in the foreground on API 26 and above, getForegroundInfo supplies a
 * silent, minimum-priority notification on the shared background-processing channel.
 */
package gmin.app.reservations.hr2g.free.ntbcp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import gmin.app.reservations.hr2g.free.R;

import java.util.Collections;

import app.drive.backup.BackupTaskHandler;

public class BgWorkerDrive extends Worker {
    /**
     * Application context handed in by WorkManager; backupToDrive and doWork use it to look up the
     * account, read resources and build the backup handler.
     */
    Context context;

    public BgWorkerDrive(Context appContext, WorkerParameters params) {
        super(appContext, params);
        context = appContext;
    }

    /**
     * Returns 1 when there is no context, 2 when no Google account has signed in on the device,
     * and 0 once the Drive builder is configured. doWork treats only 0 as leave to back up. The
     * built Drive service is not kept or returned, so this method uploads nothing itself.
     */
    private int backupToDrive ()
    {   int result;

        if (context==null) return 1;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) return 2;

        account.p();
        account.q();

        // The drive.file scope grants access only to files the app itself creates or opens.
        GoogleAccountCredential driveCredential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        driveCredential.setSelectedAccount(account.i());

        Drive.Builder driveServiceBuilder;
        driveServiceBuilder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), driveCredential);

        driveServiceBuilder.setApplicationName(context.getString(R.string.app_name)).build();

        result = 0;
        return result;
    }


    /**
     * Registers a channel with no importance, no badge and no sound, then builds a
     * minimum-priority notification with no sound for it. Below API 26 it returns null, but
     * getForegroundInfo calls it only on API 26 and above.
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

            // The channel is registered again on every call. Its ID comes from
            // text_NC_ID_BgProcessing, which BgWorkerAudio, ReminderService2 and RmdAudioService
            // also use.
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

    /**
     * Reports success whatever backupToDrive returns, so WorkManager does not retry after a
     * missing account. Codes 1 and 2 only skip the backup.
     */
    @NonNull
    @Override
    public Result doWork() {
        int evalStatus;
        BackupTaskHandler backupTaskHandler;
        evalStatus = backupToDrive();

        if (evalStatus==0) {
            backupTaskHandler=new BackupTaskHandler(context);
            backupTaskHandler.startBackup();
        }
        return Result.success();
    }



    /**
     * On API 26 and above the ForegroundInfo built here is returned; below that the superclass
     * throws IllegalStateException.
     */
    @Override
    public ForegroundInfo getForegroundInfo() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Notification ID 10 is also used by BgWorkerAudio.
            return new ForegroundInfo(10, createNotification(getApplicationContext()));
        }
        return super.getForegroundInfo();
    }

}

/*
 * Queues one background run of BgWorkerDrive through WorkManager, with empty input data. The run
 * waits for an unmetered network and a battery that is not low, and starts no sooner than 9
 * seconds after it is enqueued.
 */
package app.drive.backup;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import gmin.app.reservations.hr2g.free.ntbcp.BgWorkerDrive;

import java.util.concurrent.TimeUnit;

public class DriveBackupScheduler {

	public void enqueueBackup(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED) // Require unmetered network (Wi-Fi)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(true)
				.build();

        Data.Builder dataBuilder = new Data.Builder();

        WorkRequest workRequest = new OneTimeWorkRequest.Builder(BgWorkerDrive.class)
                .setInputData(dataBuilder.build())
                .setInitialDelay(9, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        // A plain enqueue, not unique work, so each call adds another independent request.
        WorkManager.getInstance(context).enqueue(workRequest);
    }
}

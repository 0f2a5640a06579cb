/*
 * Checks reminders by running ReminderThread, which reschedules every reminder and then fires the
 * due ones, while the caller waits for up to five minutes. It runs in one of two ways. As an
 * IntentService handling "AT", it first goes foreground and holds a static partial wake lock
 * around the check. As a plain object built by BgWorker, checkReminders is called directly. The
 * thread does no work when the config table cannot be read or has no rows.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.hr2g.free.R;

import battery.BatteryOptimiser;

import app.backup.DatabaseHelper;

import app.prefs.ReminderScheduler;


public class ReminderService2 extends IntentService{
    ReminderThread reminderThread;
    Context context;
    private static PowerManager.WakeLock wakeLock;
    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Static, so it holds no reference to the service. It opens its own DatabaseHelper and closes
     * it before firing reminders.
     */
    static class ReminderThread extends Thread {
        Context context;

        public ReminderThread(Context ctx) {
            context = ctx;
        }

        @Override
        public void run() {
            DatabaseHelper dbHelper;
            ReminderScheduler reminderNotifier;
            super.run();
            dbHelper = new DatabaseHelper(context);
            if (hasConfigTable(context,dbHelper)==false){
                dbHelper.close();
                return;
            }
            new ReminderScheduler().rescheduleAll(context, dbHelper);
            dbHelper.close();

            reminderNotifier = new ReminderScheduler();
            reminderNotifier.fireDueReminders(context);

        }
    }

    public ReminderService2(){
        super("XTRH2");
        intentFilter.addAction("ST");
        intentFilter.addAction("RM");
    }

    /**
     * Used by BgWorker. The given context stands in for the one onCreate would set, since that
     * lifecycle never runs for this object.
     */
    public ReminderService2(Context ctx){
        super("XTRH2");
        context=ctx;
    }

    /**
     * Returns true only when a query limited to one row, on the config table's parameter-name
     * column, finds a row. A missing table, a failed open or any other exception gives false.
     */
    private static boolean hasConfigTable(Context context, DatabaseHelper dbHelper){
        String tableConfig, columnParamName;
        Cursor c;

        tableConfig=context.getResources().getString(R.string.db_tbl_config);
        try {
            SQLiteDatabase wdb = dbHelper.getWritableDatabase();
            columnParamName = context.getString(R.string.tc_cfg_param_name);
            // Example: an empty config table gives a count of 0, so the reminder thread returns
            // without rescheduling.
            c = wdb.query(tableConfig, new String[]{columnParamName}, "", new String[]{}, "", "", "", "1");
            if (c.getCount() == 1) return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static String getWakeLockTag(){
        return "hr2:lt:WL7A43k93aU2";
    }

    /**
     * Starts the reminder thread and loops with an empty body until the thread ends or 300000 ms
     * (five minutes) pass. After the timeout the method returns while the thread may still be
     * running.
     */
    private void runReminderCheck(){
        long ts4Stop;
        ts4Stop=300000L;
        reminderThread = new ReminderThread(context);
        reminderThread.start();
        long t1=System.currentTimeMillis();

        while(reminderThread.isAlive()==true && System.currentTimeMillis()-t1<ts4Stop ){
            //sync wait
        }
    }


    public static void releaseWakeLock(Context ctx){
        BatteryOptimiser batteryOptimiser;

        if (wakeLock != null && wakeLock.isHeld()) {
        } else {
            return;
        }
        batteryOptimiser=new BatteryOptimiser();
        batteryOptimiser.releaseWakeLock(ctx, wakeLock);
        wakeLock = null;
    }

    /**
     * Takes a new lock only when none is held. This lock is separate from the ones
     * AlarmAudioService and RmdAudioService keep.
     */
    public static void acquireWakeLock(Context ctx){
        BatteryOptimiser batteryOptimiser;

        if (wakeLock == null || wakeLock.isHeld()==false) {
        } else {
            return;
        }
        batteryOptimiser=new BatteryOptimiser();
        wakeLock = batteryOptimiser.acquireWakeLock(ctx, ReminderService2.getWakeLockTag());
    }

    public void checkReminders(){
        runReminderCheck();
    }

    /**
     * On API 26 and above it calls startForeground with ID 1000 before anything else, as a service
     * started to run in the foreground must do promptly. The notification uses the context set in
     * onCreate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String notificationId = intent.getStringExtra("notificationId");
        String notifyChannelId = getString (R.string.text_NC_ID_BgProcessing);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notifyChannelId, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
            Notification n;
            n = new NotificationCompat.Builder(context, notifyChannelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setAutoCancel(true)
                    .setContentText(getString(R.string.text_dataPreparation).replace(":",""))
                    .build();
            startForeground(1000, n);
        }
        if (action==null) return;
        if (action.equals("AT") ){
            // The wake lock keeps the CPU running through the blocking check, which can last up to
            // five minutes.
            acquireWakeLock(context);
            checkReminders();
            releaseWakeLock(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context=this.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        if(context!=null && wakeLock !=null && wakeLock.isHeld() == true) {
            BatteryOptimiser batteryOptimiser=new BatteryOptimiser();
            batteryOptimiser.releaseWakeLock(context, wakeLock);
            wakeLock =null;
        }
        super.onDestroy();
    }
}

/*
 * Runs a second alarm path as an IntentService with three actions, handled one at a time. "BW"
 * re-arms a five-second exact alarm to ReminderReceiver2. "BB" re-arms it, sets "alen" to true and
 * starts a thread that repeats playAlarmTone once per configured period under a partial wake lock.
 * "BE" clears "alen" and waits for that thread to end. The "alen" preference is the only link
 * between the tone thread and a stop request.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.hr2g.free.R;

import app.backup.DatabaseInitializer;

public class RmdAudioService extends IntentService {

    /**
     * Created on demand and set to null by the completion listener, so the next tone after
     * completion gets a new player.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Static, separate from the wake locks of AlarmAudioService and ReminderService2, and set only
     * by the tone thread.
     */
    private static PowerManager.WakeLock wakeLock;
    Thread thread;
    /**
     * Music-stream volume from before the tone changed it, or -1 when there is nothing to restore.
     */
    static int	savedVolume = -1;
    public RmdAudioService(){
        super("RmdAudioService");
    }


    /**
     * Silent mode does nothing and vibrate mode gives a 350 ms vibration. Normal mode plays the
     * configured tone at the configured volume and restores the earlier volume when playback
     * completes or fails. An unset or blank tone URI keeps normal mode silent.
     */
    private void playAlarmTone(){
        Vibrator vibrator;
        int 	ringerMode;
        String  uriStr;
        Uri 	uri;
        int 	volume;
        AudioManager audioManager;
        ContentValues vals;
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        ringerMode=audioManager.getRingerMode();
        switch (ringerMode )
        {
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator == null) return;
                if (vibrator.hasVibrator()==true){
                    try {
                        vibrator.vibrate(350L);
                    } catch (Exception e) {
                    }
                }
            break;

            case AudioManager.RINGER_MODE_NORMAL:

                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                vals=DatabaseInitializer.readConfigValues(getApplicationContext());
                uriStr=vals.getAsString(getApplicationContext().getString(R.string.appCfg_rmdToneUriStr));
                if (uriStr==null || uriStr.trim().length()==0) return;
                volume=vals.getAsInteger(getApplicationContext().getString(R.string.appCfg_rmdVolume));
                uri = Uri.parse(uriStr);
                savedVolume=-1;
                try {
                    audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                    savedVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Example: a configured volume of 4 with the stream at 11 stores 11 in
                    // savedVolume and plays at 4. The completion listener then sets the stream
                    // back to 11.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            if (savedVolume !=-1 ){
                                ((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            }
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer=null;
                        }
                    });
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                }catch(Exception e){
                    if (savedVolume!=-1){
                        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                break;
        }
    }

    /**
     * Skips scheduling once "alen" is false. With no stored value the default here is true, so a
     * first run schedules. Otherwise it sets an exact RTC_WAKEUP alarm, allowed while idle, five
     * seconds ahead: at current time T the broadcast fires at T + 5000 ms.
     */
    private void scheduleAlarm(Context context) {
        int rrId;
        long time, delay;
        AlarmManager alarmManager;
        PendingIntent pendingIntent;
        Intent notificationIntent;
        SharedPreferences settings;

        settings=getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        boolean alarmEnabled = settings.getBoolean("alen", true);
        if (alarmEnabled==false) return;

        delay=5000L;
        time = (System.currentTimeMillis() + delay);
        notificationIntent = new Intent(context, ReminderReceiver2.class);
        notificationIntent.setAction("BW");
        rrId=1011;
        // The fixed data URI, request code 1011 and FLAG_UPDATE_CURRENT make every call match the
        // same PendingIntent, so a new call replaces the pending alarm instead of adding another.
        notificationIntent.setData(Uri.parse("myalarms://"+rrId));
        pendingIntent = PendingIntent.getBroadcast(context, rrId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, time, pendingIntent);
        return;
    }

    /**
     * commit() writes synchronously, so the tone thread, which reads "alen" again and again, sees
     * the change on its next read.
     */
    private void setAlarmEnabled(boolean en){
        SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (en==true){
            editor.putBoolean("alen", true);
        }else{
            editor.putBoolean("alen", false);
        }
        editor.commit();
    }


    /**
     * IntentService handles intents one at a time on its worker thread. "BB" returns as soon as
     * its thread starts, so a later "BE" can be handled while the tone loop runs. Each intent
     * first goes foreground with ID 100 on API 26 and above.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String notifyChannelId = getString (R.string.text_NC_ID_BgProcessing);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notifyChannelId, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat.from(getApplicationContext()).createNotificationChannel(notificationChannel);
            Notification n;
            n = new NotificationCompat.Builder(getApplicationContext(), notifyChannelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setFullScreenIntent(null, true)
                    .setAutoCancel(true)
                    .setContentText(getString(R.string.app_name)+"-"+getString(R.string.text_Remind).replace(":",""))
                    .build();
            startForeground(100, n);
        }
        if (action.equals("BW") ){
            scheduleAlarm(getApplicationContext());
        }else if (action.equals("BB") ){
            // "alen" has to be true before the thread starts, because the thread reads it once on
            // entry and exits at once if it is false.
            scheduleAlarm(getApplicationContext());
            setAlarmEnabled(true);
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long ciclePeriodMs;
                    long t1;

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // Without the WAKE_LOCK permission the thread returns before playing anything.
                    if (checkSelfPermission(Manifest.permission.WAKE_LOCK)!= PackageManager.PERMISSION_GRANTED){
                        return;
                    }
                    // Created directly through PowerManager and acquired with no timeout, so the
                    // lock stays held until the release after the loop.
                    wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hr2gf:AL7A43k93aU");
                    if (wakeLock != null) {
                        try{
                            wakeLock.acquire();
                        }catch (Exception e){
                        }
                    }
                    ciclePeriodMs = Long.parseLong(DatabaseInitializer.readConfigValue(getApplicationContext(), getApplicationContext().getString(R.string.appCfg_alertPeriodMs)) );

                    SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
                    boolean alarmEnabled = settings.getBoolean("alen", false);

                    // The inner loop reads "alen" again without sleeping, so a stop is noticed
                    // almost at once. Example: with a period of 10000 ms a tone starts every 10 s
                    // until the flag turns false.
                    while(alarmEnabled == true)
                    {
                        playAlarmTone();
                        t1=System.currentTimeMillis();
                        while (alarmEnabled == true && System.currentTimeMillis() < t1+ciclePeriodMs){
                            //sync wait
                            alarmEnabled = settings.getBoolean("alen", false);
                        }
                    }

                    if (wakeLock != null) {
                        try{
                            wakeLock.release();
                        }catch (Exception e){
                        }
                    }
                }
            });
            thread.start();
        }else if (action.equals("BE") ){
            long t1, t2;
            setAlarmEnabled(false);
            // thread is null when this service instance did not start the tone thread, and then
            // only the flag is cleared; a tone thread started earlier still stops through the
            // flag.
            if (thread != null) {
                t1=System.currentTimeMillis();
                t2=30000L;
                // Waits up to 30000 ms for the thread to see the cleared flag and finish, then
                // interrupts it whether or not it has ended.
                while (thread.isAlive() && System.currentTimeMillis() < t1+t2){
                    //sync wait
                }
                thread.interrupt();
            }
        }
    }
}

/*
 * Repeats the reminder alarm until the "alen" shared preference becomes false. A single background
 * thread calls playAlarmTone once per configured period and holds a partial wake lock while it
 * loops. The tone plays on the music stream at the configured volume, and the earlier volume is
 * restored when playback ends or fails. The wake lock is static, so receivers can release it
 * through the static helpers without an instance. The class runs either as a started or bound
 * service, or as a plain object built by BgWorkerAudio with a context.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import gmin.app.reservations.hr2g.free.R;

import battery.BatteryOptimiser;

import app.backup.DatabaseInitializer;

public class AlarmAudioService extends Service {

    /**
     * Created on demand by playAlarmTone and set to null after a tone completes or fails to start,
     * so the next tone gets a new player.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Static, so stop and ReminderReceiver2 can release the lock that the alarm thread took in
     * another object. It is null after a release.
     */
    private static PowerManager.WakeLock wakeLock;
    Thread thread;
    Context context;
    /**
     * Music-stream volume from before the tone raised it, or -1 when nothing needs restoring;
     * shared by all instances.
     */
    static int	savedVolume = -1;
    private final IBinder binder = new LocalBinder();

    public AlarmAudioService(){
        context=null;
    }

    /**
     * Used by BgWorkerAudio. onCreate never runs for such an object, so ctx is its only context.
     */
    public AlarmAudioService(Context ctx){
        context=ctx;
    }

    /**
     * Silent ringer mode matches no case and does nothing. Vibrate mode gives one 350 ms
     * vibration. Normal mode plays the configured tone URI, and returns early while a tone is
     * still playing so the next cycle does not restart it.
     */
    private void playAlarmTone(){
        Vibrator vibrator;
        int 	ringerMode;
        String  uriStr;
        Uri 	uri;
        int 	volume;
        AudioManager audioManager;
        ContentValues vals;

        if (context==null) return;
        audioManager = (AudioManager)context.getSystemService(AUDIO_SERVICE);
        ringerMode=audioManager.getRingerMode();
        switch (ringerMode )
        {
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) return;
                if (vibrator.hasVibrator()==true){
                    try {
                        vibrator.vibrate(350L);
                    } catch (Exception e) {
                    }
                }
            break;

            case AudioManager.RINGER_MODE_NORMAL:

                if (mediaPlayer != null && mediaPlayer.isPlaying()) return;
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                vals=DatabaseInitializer.readConfigValues(context);
                uriStr=vals.getAsString(context.getString(R.string.appCfg_rmdToneUriStr));
                if (uriStr==null || uriStr.trim().length()==0) return;
                volume=vals.getAsInteger(context.getString(R.string.appCfg_rmdVolume));
                uri = Uri.parse(uriStr);
                // Reset before the try so that a failure before the current volume is read does
                // not restore a stale value from an earlier tone.
                savedVolume=-1;
                try {
                    audioManager = (AudioManager)context.getSystemService(AUDIO_SERVICE);
                    savedVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Example: with a configured volume of 5 and the stream at 9, savedVolume
                    // becomes 9, the tone plays at 5, and completion sets the stream back to 9.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            if (savedVolume !=-1 ){
                                ((AudioManager)context.getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            }
                            // The player is released and cleared because it already holds a data
                            // source; the next cycle then builds a new one.
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer=null;
                        }
                    });
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                }catch(Exception e){
                    // On any failure the player is dropped and the saved volume restored, so a bad
                    // URI does not leave the music stream at the alarm volume.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer=null;
                    }
                    if (savedVolume!=-1){
                        audioManager = (AudioManager)context.getSystemService(AUDIO_SERVICE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                break;
        }
    }

    public static String getWakeLockTag(){
        return "hr2g:lt:ALS643k93aU";
    }

    /**
     * Does nothing unless a held lock exists. Otherwise it releases the lock through
     * BatteryOptimiser and clears the static, so a second call after a release does nothing.
     */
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
     * Stops the alarm audio as the "BE" stop action does; the caller clears "alen" first.
     */
    public static void stop(Context ctx){
        releaseWakeLock(ctx);
        ctx.stopService(new Intent(ctx, AlarmAudioService.class));
    }

    public static void acquireWakeLock(Context ctx){
        BatteryOptimiser batteryOptimiser;

        if (wakeLock == null || wakeLock.isHeld()==false) {
        } else {
            return;
        }
        batteryOptimiser=new BatteryOptimiser();
        wakeLock = batteryOptimiser.acquireWakeLock(ctx, AlarmAudioService.getWakeLockTag());
    }

    private void startAlarmThread(){
        if (thread != null && thread.isAlive()){
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long ciclePeriodMs;
                SharedPreferences settings;
                if (context == null) return;

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                AlarmAudioService.acquireWakeLock(context);

                // The alert period is stored as text in the config. A non-numeric value makes
                // parseLong throw, which ends the thread before the loop.
                ciclePeriodMs = Long.parseLong(DatabaseInitializer.readConfigValue(context, context.getString(R.string.appCfg_alertPeriodMs)) );

                settings=context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
                // The loop runs only if "alen" is already true when the thread starts; this class
                // never sets it.
                boolean alarmEnabled = settings.getBoolean("alen", false);

                while(alarmEnabled == true)
                {
                    playAlarmTone();

                    long t1;
                    t1=System.currentTimeMillis();
                    // Each cycle plays a tone, sleeps one full period, then reads "alen" again.
                    // Example: with a period of 10000 ms a tone starts about every 10 s, and a
                    // cleared flag is noticed within 10 s, after which the wake lock is released.
                    while (alarmEnabled == true && System.currentTimeMillis() < t1+ciclePeriodMs){
                        try {
                            Thread.sleep(ciclePeriodMs);
                        } catch (Exception e) {
                        }
                        alarmEnabled = settings.getBoolean("alen", false);
                    }
                }
                AlarmAudioService.releaseWakeLock(context);
            }
        });
        thread.start();
    }

    public void startAlarm(){
        startAlarmThread();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context=this.getApplicationContext();
    }

    /**
     * Releases the shared lock if it is still held, but does not end the alarm thread. That thread
     * runs until "alen" is false, so the flag has to be cleared for the alarm to stop.
     */
    @Override
    public void onDestroy() {
        if(context!=null && wakeLock !=null && wakeLock.isHeld() == true) {
            BatteryOptimiser batteryOptimiser=new BatteryOptimiser();
            batteryOptimiser.releaseWakeLock(context, wakeLock);
            wakeLock =null;
        }
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startAlarmThread();
        return super.onStartCommand(intent, flags, startId);
    }
}

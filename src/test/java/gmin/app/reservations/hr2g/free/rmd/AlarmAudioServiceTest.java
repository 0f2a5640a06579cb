package gmin.app.reservations.hr2g.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import app.backup.DatabaseInitializer;
import gmin.app.reservations.hr2g.free.R;

/**
 * The reminder alarm's tone loop (one pass every alert period): a quiet phone, a quiet alarm
 * volume, and the stop the notification's delete intent sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmAudioServiceTest {

    /** Waits until the condition holds; fails after 20 s. */
    private static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("no " + what + " within 20 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The loop has made a pass and sleeps until the next one. */
    private static boolean sleepingAfterAPass(AlarmAudioService service) {
        Thread t = service.thread;
        if (t == null)
            return false;
        for (StackTraceElement e : t.getStackTrace())
            if (e.getClassName().equals(Thread.class.getName()) && e.getMethodName().startsWith("sleep"))
                return true;
        return false;
    }

    @Test
    public void quietPhoneStaysQuietAndTheToneUsesTheAlarmVolume() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        RmdTestData.start(ctx, 12);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_alertPeriodMs), "500");
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_rmdToneUriStr), tone.toString());
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_rmdVolume), "0");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("alen", true).commit();

        AlarmAudioService service = Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1).get();
        waitFor("pass of the tone loop", () -> sleepingAfterAPass(service));
        // silent: no tone, the music volume left alone, no vibration
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(shadowOf(vibrator).isVibrating());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        waitFor("vibration", () -> shadowOf(vibrator).getMilliseconds() == 350);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // normal: the tone plays at the alarm volume 0, and the volume comes back when it ends
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        waitFor("tone", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        // the tone lasts a second of the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // swiping the reminder notification away sends "BE": the loop ends and lets the lock go
        ctx.sendBroadcast(new Intent(ctx, ReminderReceiver2.class).setAction("BE"));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("release of the wake lock", () -> !lock.isHeld());
        assertFalse(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", true));
    }
}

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

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
            Thread.sleep(20);
    }

    @Test
    public void quietPhoneStaysQuietAndTheToneUsesTheAlarmVolume() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        RmdTestData.start(ctx, 12);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_alertPeriodMs), "1500");
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_rmdToneUriStr), tone.toString());
        DatabaseInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_rmdVolume), "0");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("alen", true).commit();

        Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1);
        Thread.sleep(200);
        // silent: no tone, the music volume left alone, no vibration
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(shadowOf(vibrator).isVibrating());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        waitFor(() -> shadowOf(vibrator).getMilliseconds() == 350);
        assertEquals(350, shadowOf(vibrator).getMilliseconds());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // normal: the tone plays at the alarm volume 0, and the volume comes back when it ends
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the tone starts on the loop's thread: let the clock run until it has played out
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6;
        });
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // swiping the reminder notification away sends "BE": the loop ends and lets the lock go
        ctx.sendBroadcast(new Intent(ctx, ReminderReceiver2.class).setAction("BE"));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !lock.isHeld());
        assertFalse(lock.isHeld());
        assertFalse(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", true));
    }
}

package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Lets the volume dialog be heard: each new level plays the reminder tone once at that level of
 * the music stream, the stream the reminder alarm uses, and then puts the earlier volume back.
 */
public class VolumeStore {

    private Activity activity;
    private MediaPlayer mediaPlayer = null;
    private int savedVolume = -1;

    public VolumeStore(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param level   music stream volume to try
     * @param toneUri the reminder tone; blank means no tone, as for the alarm itself
     */
    public void preview(int level, String toneUri) {
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        stopPreview(audioManager);
        if (toneUri == null || toneUri.trim().length() == 0) {
            return;
        }
        try {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(activity, Uri.parse(toneUri));
            final AudioManager am = audioManager;
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    stopPreview(am);
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            stopPreview(audioManager);
        }
    }

    /**
     * Ends a tone still playing from the last step and restores the volume from before it.
     */
    private void stopPreview(AudioManager audioManager) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (savedVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            savedVolume = -1;
        }
    }
}

/*
 * Shows a popup seek bar for the music stream volume. Its state lives in static fields set by
 * showVolumeDialog and read by a shared static listener, so a second call overwrites the first
 * call's state. Moving the bar stores the level, previews it through VolumeStore and updates the
 * percentage in the title. When the popup is dismissed, the last level is sent to the callback in
 * arg1.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import gmin.app.reservations.hr2g.free.R;

import app.prefs.VolumeStore;

import ui.DialogBuilder;

public class VolumeDialog {
    private static View volumeView;
    private static DialogBuilder popup;

    static Activity hostActivity = null;
    static DatabaseHelper callbackTarget = null;
    static int volumeLevel = 0;
    static String prefKey = null;
    static VolumeStore volumeStore = null;

    /**
     * A single listener instance is shared by every dialog; it reads the static fields, so
     * showVolumeDialog must set them before attaching it.
     */
    static VolumeSeekListener seekListener = new VolumeSeekListener();

    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volumeLevel = progress;
            volumeStore.preview(volumeLevel, prefKey);

            // The title shows an integer percentage rounded down, so progress 7 of max 15 gives
            // 7*100/15 = 46 %.
            popup.setTitle(hostActivity.getString(R.string.text_audioVolume) +
                    "   " + progress*100/seekBar.getMax() + " %");

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    static public boolean sendVolumeResult(Handler.Callback callback)
    {
        Handler delHandler = new Handler(callback);
        Message msg = new Message();
        // Sends the last level set, which is the starting volume if the bar was never moved.
        msg.arg1 = volumeLevel;
        delHandler.sendMessage(msg);
        return true;
    }

    static public void showVolumeDialog(final Activity activity,
                        final View parentView, DatabaseHelper dbHelper,
                        int volume, String storePref,
                        final Handler.Callback callback) {
        hostActivity = activity;
        callbackTarget = dbHelper;
        volumeLevel = volume;
        prefKey = storePref;

        // The store must be created before the listener is attached, because onProgressChanged
        // calls volumeStore.preview().
        volumeStore = new VolumeStore(hostActivity);

        popup = new DialogBuilder();
        popup.inflate(activity, R.layout.audio_cfg_dlg);
        volumeView = popup.getContentView();
        final PopupWindow barPopupWindow = popup.getPopupWindow();

        AudioManager audioManager = (AudioManager) hostActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        SeekBar volumeSeekbar = (SeekBar) volumeView.findViewById(R.id.vol_sb);

        // The range is the device's music stream maximum, so the caller's volume should lie
        // between 0 and that value; setProgress clamps values outside it.
        volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        // The progress is set before the listener is attached, so the starting value triggers no
        // preview.
        volumeSeekbar.setProgress(volume);

        volumeSeekbar.setOnSeekBarChangeListener(seekListener);

        popup.setTitle(hostActivity.getString(R.string.text_audioVolume) +
                "   " + volume*100/volumeSeekbar.getMax() + " %");

        // The result is sent on every dismissal, including a tap outside, so the chosen level is
        // always reported.
        barPopupWindow.setOnDismissListener( new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sendVolumeResult(callback);
            }
        } );

        popup.show(activity, parentView, ThemeUtils.getUiTheme(activity));
    }


}

/*
 * Handler callback that starts a video call. It sets the listener's shared Intent data to a
 * contact-query prefix plus the data-row id, sets its type to the video MIME string, pins the
 * app's package and starts the activity for a result.
 */
package app.backup;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

class VideoCallCallback implements Handler.Callback {
    final VideoClickListener listener;

    VideoCallCallback(VideoClickListener l){
        listener = l;
    }

    @Override
    public boolean handleMessage(Message setMsg) {
        listener.intent.setDataAndType( Uri.parse(listener.activity.getString( R.string.phoneContactQuery_prefix ) + listener.contactId ), listener.activity.getString( R.string.whatsApp_mimetype_prefix ) + listener.activity.getString( R.string.whatsApp_mimetype_suffix_video ) );
        listener.intent.setPackage( listener.activity.getString( R.string.whatsApp_pkg_name ));
        try {
            // Request code 21223 is the same one VoiceCallCallback uses, so a result cannot be
            // told apart by code.
            listener.activity.startActivityForResult( listener.intent, 21223);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }
}

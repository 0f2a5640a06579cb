/*
 * Handler callback that starts a voice call. It sets the shared Intent data to the contact-query
 * prefix plus the voice data-row id, sets its type to the voice MIME string, pins the app's
 * package and starts the activity for result code 21223.
 */
package app.backup;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

class VoiceCallCallback implements Handler.Callback {
    final VoiceClickListener listener;
    VoiceCallCallback(VoiceClickListener l){ listener = l; }
    @Override
    public boolean handleMessage(Message msg) {
        listener.intent.setDataAndType(
                Uri.parse(listener.activity.getString(R.string.phoneContactQuery_prefix) + listener.contactId
                ), listener.activity.getString(R.string.whatsApp_mimetype_prefix) + listener.activity.getString(R.string.whatsApp_mimetype_suffix_voice) );
        listener.intent.setPackage( listener.activity.getString( R.string.whatsApp_pkg_name ));
        try {
            listener.activity.startActivityForResult( listener.intent, 21223);
        } catch (ActivityNotFoundException e) {
        }
        // Returning false lets the Handler also run its own handleMessage for this message.
        return false;
    }
}

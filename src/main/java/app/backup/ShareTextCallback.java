/*
 * Handler callback that sends text through the messaging app. It pins the listener's shared Intent
 * to the app's package resource, then builds a URI from a prefix resource, the listener's
 * contactName and a "Unique Code - " text stamped with SystemClock.elapsedRealtime. Finally it
 * starts the activity.
 */
package app.backup;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import gmin.app.reservations.hr2g.free.R;

class ShareTextCallback implements Handler.Callback {
    final ShareTextClickListener listener;
    ShareTextCallback(ShareTextClickListener l){ listener = l; }
    public boolean handleMessage(Message msg) {
        listener.intent.setPackage( listener.activity.getString(R.string.whatsApp_pkg_name) );
        // contactName holds the number that showContactDialog passed to the listener.
        // elapsedRealtime counts milliseconds since boot, so two sends rarely share a code.
        String uri = listener.activity.getString(R.string.whatsApp_txMsgURL_prefix) + listener.contactName + "&text=" + "Unique Code - " + SystemClock.elapsedRealtime();
        listener.intent.setType("text/plain");
        listener.intent.setData( Uri.parse(uri) );
        // If no activity handles the intent, ActivityNotFoundException is caught and nothing is
        // sent.
        try {
            listener.activity.startActivity( listener.intent );
        } catch (ActivityNotFoundException e) {
        }
        // Returning false lets the Handler run its own handleMessage after this callback.
        return false;
    }
}

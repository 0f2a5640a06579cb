package app.backup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public class PhoneActions extends BroadcastReceiver {
    // no broadcast handling; only the static helpers are used
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    // make a dialing
    public static void dialNumber(Activity ctx, String PhoneNum) {
        // do we have a phone number
        if (PhoneNum == null) return;
        // is entered phone number is empty
        if (PhoneNum.trim().length() == 0) return;
        // is entered phone number looks fine
        if (PhoneNumberUtils.toCallerIDMinMatch(PhoneNum) == null) return;
        // Numbers whose minimal caller-ID match is under 3 characters are treated as not dialable,
        // e.g. "12" is rejected.
        if (PhoneNumberUtils.toCallerIDMinMatch(PhoneNum).toString().trim().length() < 3) return;

        // check if we have a cellular device
        if (!isVoiceCapable(ctx.getApplicationContext())) return;

        // make a call
        Intent Int;
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Uri uri = Uri.parse("tel:" + PhoneNum);
        Int = new Intent(Intent.ACTION_DIAL, uri);
        // Only starts the dialer when some activity can handle the intent, so a device without one
        // does nothing instead of crashing.
        if (Int.resolveActivity(ctx.getPackageManager()) != null) ctx.startActivity(Int);
    }

    public static boolean isVoiceCapable(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return false;

        return tm.isVoiceCapable();
    }

    public static boolean isSmsCapable(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return false;

        return tm.isSmsCapable();
    }

    public static void sendSms(Activity ctx, String PhoneNum, String Message, boolean force_send) {
        // force_send skips the number checks, so a null or empty number still opens the messaging
        // app with no recipient.
        if (!force_send) {
            // do we have a phone number
            if (PhoneNum == null) return;
            // is entered phone number is empty
            if (PhoneNum.trim().length() == 0) return;
            // is entered phone number looks fine
            if (PhoneNumberUtils.toCallerIDMinMatch(PhoneNum) == null) return;
            if (PhoneNumberUtils.toCallerIDMinMatch(PhoneNum).toString().trim().length() < 3)
                return;
        }

        // check if we have a cellular device
        if (!isSmsCapable(ctx.getApplicationContext())) return;

        Uri uri = Uri.parse("smsto:" + PhoneNum);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        // The body goes in both extras because messaging apps differ in which key they read.
        it.putExtra("sms_body", Message);
        it.putExtra(Intent.EXTRA_TEXT, Message);
        // Unlike dialNumber, no handler check is made, so a device without an app for smsto: makes
        // this call throw.
        ctx.startActivity(it);
    }
}

/*
 * Builds and posts four kinds of status-bar notifications: a general message, a purchase prompt, a
 * reminder and a TxProblem alert. Each method first registers its notification channel on Android
 * 8.0 and later, with badges off and a null sound. It then wraps an activity intent in a
 * PendingIntent and posts through NotificationManagerCompat under an id chosen by the caller. The
 * reminder and TxProblem variants also attach a delete intent that broadcasts action BE to
 * ReminderReceiver2, and they take channel id and name from caller strings.
 */
package app.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.hr2g.free.CsAppStartActivity;
import gmin.app.reservations.hr2g.free.PurchaseProdAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.rmd.ReminderReceiver2;

import java.util.Calendar;

public class NotificationHelper {
    /**
     * Uses one fixed channel taken from resources. Posting again with the same id replaces the
     * earlier notification instead of adding a second one.
     */
    public static void showMessageNotification(Context cnxt, String title, String content, int smalIcon, int id) {
        // Channels exist only from API 26, and posting on those versions needs a registered
        // channel. Registering again under the same id is allowed, so each call repeats the
        // registration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(cnxt.getString(R.string.text_NC_ID_FCM_GIMIN_stbar),
                            cnxt.getString(R.string.text_NCname_FCM_GIMIN_stbar),
                            NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            // Configure the notification channel.
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat.from(cnxt).createNotificationChannel(channel);
        }

        NotificationManagerCompat notiMngr = NotificationManagerCompat.from(cnxt);
        // Extras tt and bd carry a fixed marker string and the message content to
        // CsAppStartActivity.
        Intent targetIntent = new Intent(cnxt, CsAppStartActivity.class);
        targetIntent.putExtra("tt", "cxxxx");
        targetIntent.putExtra("bd", content);
        int flgs = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 combined with FLAG_UPDATE_CURRENT reuses one PendingIntent on every call
        // and overwrites its bd extra. Tapping an older message notification therefore delivers
        // the newest content.
        PendingIntent pi = PendingIntent.getActivity(cnxt, 0,
                targetIntent, flgs);

        // No content text is set, so the content appears only through BigTextStyle in the expanded
        // view.
        NotificationCompat.Builder nb =
        new NotificationCompat.Builder(cnxt, cnxt.getString(R.string.text_NC_ID_FCM_GIMIN_stbar))
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(content)
                )
                .setSmallIcon(smalIcon)
                .setLargeIcon(BitmapFactory.decodeResource(cnxt.getResources(),R.drawable.app_ico))
                .setContentTitle(title)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setFullScreenIntent(null, true)
                .setContentIntent(pi)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setLocalOnly(true)
                .setAutoCancel(true)
        ;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb.setChannelId(cnxt.getString(R.string.text_NC_ID_FCM_GIMIN_stbar));
        }

        notiMngr.notify(id, nb.build());
    }

    /**
     * The channel id and name come from the caller. siren selects high channel importance,
     * launches PurchaseProdAct at once and raises the priority. launchInext decides whether
     * tapping the notification opens that activity.
     */
    public static void showPurchaseNotification(Context cnxt, String channel_, String chanelName_, String title, int smalIcon, int id, boolean launchInext, boolean siren) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channel_,
                            chanelName_,
                            siren ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            // Configure the notification channel.
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat.from(cnxt).createNotificationChannel(channel);
        }

            NotificationManagerCompat notiMngr = NotificationManagerCompat.from(cnxt);
            Intent targetIntent = new Intent(cnxt, PurchaseProdAct.class);
            targetIntent.putExtra("tt", "cxxxx");
            // Here bd carries the title, since this notification has no separate body text.
            targetIntent.putExtra("bd", title);
            int flgs = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(cnxt, 0,
                    targetIntent, flgs);

            NotificationCompat.Builder nb =
                    new NotificationCompat.Builder(cnxt, channel_)

                            .setSmallIcon(smalIcon)
                            .setLargeIcon(BitmapFactory.decodeResource(cnxt.getResources(),R.drawable.app_ico))
                            .setContentTitle(title)
                            .setOnlyAlertOnce(false)
                            .setSound(null, AudioManager.STREAM_NOTIFICATION)
                            .setAutoCancel(true)
            ;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb.setChannelId(channel_);
            }

        // Without this, the notification has no content intent and tapping it opens no activity.
        if(launchInext) {
            nb.setContentIntent(pi);
        }

        if(siren) {
            // The activity starts directly from cnxt. FLAG_ACTIVITY_NEW_TASK is needed when cnxt
            // is not an Activity, for example a service or receiver context.
            Intent intent = new Intent(cnxt, PurchaseProdAct.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cnxt.startActivity(intent);

            // 1 equals NotificationCompat.PRIORITY_HIGH, which applies below API 26; from API 26
            // the channel importance set above applies.
            nb.setPriority(1);
            nb.setFullScreenIntent(null, true);

        } else nb.setPriority( Notification.PRIORITY_DEFAULT);


            // The notification is posted even when siren already launched the activity directly.
            notiMngr.notify(id, nb.build());
    }

    /**
     * presetRcrdName and rowId become the channel id and name, so each distinct id creates a
     * separate channel. alrmId is the notification id, and a repeated alrmId replaces the earlier
     * reminder.
     */
    public static void showReminderNotification(Context cnxt, String presetRcrdName, String rowId, int alrmId, String msgTxt, int smalIcon) {
        String chanelId = presetRcrdName;
        String chanelName = rowId;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(chanelId,
                            chanelName,
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            // Configure the notification channel.
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat.from(cnxt).createNotificationChannel(channel);
        }

        NotificationManagerCompat notiMngr = NotificationManagerCompat.from(cnxt);
        Intent targetIntent = new Intent(cnxt, CsAppStartActivity.class);
        targetIntent.putExtra("tt", "cxxxx");
        targetIntent.putExtra("bd", msgTxt);
        Calendar calnxx = Calendar.getInstance();
        int flgs = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is minute*100+second, which gives 3456 for 12:34:56, with a range of 0
        // to 5959. Calls made at different minute-second values get separate PendingIntents and
        // keep their own bd extra. Calls that share the minute and second, even in different
        // hours, reuse one PendingIntent, and the newer extras overwrite the older.
        PendingIntent pi = PendingIntent.getActivity(cnxt, calnxx.get(Calendar.MINUTE)*100+calnxx.get(Calendar.SECOND),
                targetIntent, flgs);

        // The system sends this broadcast when the user clears the notification. Request code 0
        // means every reminder shares one delete PendingIntent.
        Intent cancelNotif = new Intent(cnxt, ReminderReceiver2.class);
        cancelNotif.setAction("BE");
        flgs = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent canIntent = PendingIntent.getBroadcast(cnxt.getApplicationContext(), 0,
                cancelNotif, flgs);

        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(cnxt, chanelId)

                        .setSmallIcon(smalIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(cnxt.getResources(),R.drawable.app_ico))
                        .setContentTitle(msgTxt)
                        .setPriority(1)
                        .setFullScreenIntent(null, true)
                        .setContentIntent(pi)
                        .setDeleteIntent(canIntent)
                        .setSound(null, AudioManager.STREAM_NOTIFICATION)
                        .setLocalOnly(true)
                        .setAutoCancel(true)
        ;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb.setChannelId(chanelId);
        }

        // The notification is posted under alrmId, not under the request code computed above.
        notiMngr.notify(alrmId, nb.build());
    }

    /**
     * dbDlvType and rscvId become the channel id and name, and alrmIndex is the notification id.
     * The boolean flag decides whether a tap opens ItemsListAct in the package named by libsms_pkg
     * or opens CsAppStartActivity.
     */
    public static void showTxProblemNotification(Context cnxt, String dbDlvType, String rscvId, int alrmIndex, String txtMsg, int smalIcon, boolean launchMCookiReservationsLibsms) {
        String chanelId = dbDlvType;
        String chanelName = rscvId;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(chanelId,
                            chanelName,
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            // Configure the notification channel.
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat.from(cnxt).createNotificationChannel(channel);
        }

        NotificationManagerCompat notiMngr = NotificationManagerCompat.from(cnxt);
        Intent targetIntent ;
        if(launchMCookiReservationsLibsms){
            targetIntent = new Intent();
            // Builds an explicit component in another package: package libsms_pkg, class
            // libsms_pkg followed by .ItemsListAct. Extras po and thi pass a true flag and this
            // app's current theme index.
            targetIntent.setClassName(cnxt.getString(R.string.libsms_pkg), cnxt.getString(R.string.libsms_pkg) + ".ItemsListAct");
            // CLEAR_TOP removes activities that sit above an existing ItemsListAct instance in its
            // task instead of stacking another one on top of them.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            targetIntent.putExtra("po", true);
            targetIntent.putExtra("thi",ThemeUtils.getThemeIndex(cnxt));
        } else {
            targetIntent = new Intent(cnxt, CsAppStartActivity.class);
            targetIntent.putExtra("tt", "cxxxx");
            targetIntent.putExtra("bd", txtMsg);
        }

        Calendar calnxx = Calendar.getInstance();
        int flgs = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Uses the same minute*100+second request code as showReminderNotification, with the same
        // collision rule for calls that share a minute and second.
        PendingIntent pi = PendingIntent.getActivity(cnxt, calnxx.get(Calendar.MINUTE)*100+calnxx.get(Calendar.SECOND),
                targetIntent, flgs);

        Intent cancelNotif = new Intent(cnxt, ReminderReceiver2.class);
        cancelNotif.setAction("BE");
        flgs = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent canIntent = PendingIntent.getBroadcast(cnxt.getApplicationContext(), 0,
                cancelNotif, flgs);

        // The title is a fixed resource string, and txtMsg appears only in the expanded text. No
        // sound is set on the builder here.
        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(cnxt, chanelId)
                        .setStyle(
                                new NotificationCompat.BigTextStyle().bigText(txtMsg)
                        )
                        .setSmallIcon(smalIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(cnxt.getResources(),R.drawable.app_ico))
                        .setContentTitle(cnxt.getString(R.string.text_msgTxProblem))
                        .setPriority(1)
                        .setFullScreenIntent(null, true)
                        .setContentIntent(pi)
                        .setDeleteIntent(canIntent)
                        .setLocalOnly(true)
                        .setAutoCancel(true)
        ;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb.setChannelId(chanelId);
        }

        notiMngr.notify(alrmIndex, nb.build());
    }
}

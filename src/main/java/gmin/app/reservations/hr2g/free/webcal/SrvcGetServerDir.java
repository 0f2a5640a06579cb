package gmin.app.reservations.hr2g.free.webcal;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import crypto.Crypto;

import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.TimeZone;

import app.drive.backup.NetworkChecker;
import app.backup.DatabaseInitializer;
import app.backup.ProductExpiry;

/**
 * Asks the web calendar server for the calendar folder of a Google account, creating it when the
 * account has none yet, and reports the folder id to ActWebCal (local broadcast "<pkg>.gsdr",
 * extras "rc" 0 = ok and "rcsd" = folder id, "" when there is none).
 *
 * Request: POST to the server address (serverUrl below) with the query act=gsd, aatk, at, cgae (account
 * e-mail) and cop (md5 of the saved password), each value encrypted like the upload parameters
 * ("ms value", Crypto, hex). The server answers 200 with the folder id (digits) as body.
 */
public class SrvcGetServerDir extends IntentService {

    public SrvcGetServerDir() {
        super("XHWGSD");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForegroundNotice(this);

        String folder = "";
        int rc;
        String email = (intent == null) ? null : intent.getStringExtra("cgae");
        String pass = DatabaseInitializer.readConfigValue(this, getString(R.string.appCfg_webCal_pass));
        if (!ProductExpiry.isWebcalActive(getApplicationContext())
                || email == null || email.isEmpty() || pass == null || pass.length() < 3) {
            rc = 101;
        } else if (!new NetworkChecker().isNetworkAvailable(this)) {
            rc = 3;
        } else {
            StringBuilder body = new StringBuilder();
            int status = request(this, new String[] {
                    "act", "gsd",
                    "cgae", email,
                    "cop", md5Hex(pass) }, body);
            folder = body.toString().trim();
            rc = (status == HttpURLConnection.HTTP_OK && folder.length() >= 3) ? 0 : 102;
            if (rc != 0) {
                folder = "";
            }
        }

        Intent result = new Intent(getApplicationContext().getPackageName() + ".gsdr");
        result.putExtra("rc", rc);
        result.putExtra("rcsd", folder);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
    }

    /**
     * Sends one request to the web calendar server. aatk and at are added to the given name/value
     * pairs, and every value is sent encrypted.
     * @param body receives the answer's body
     * @return the HTTP status, 0 when the server could not be reached
     */
    static int request(Context context, String[] params, StringBuilder body) {
        int status = 0;
        try {
            Crypto crypto = new Crypto();
            // The same UTC millisecond reading prefixes every value, as in SrvcWebCal.uploadFile.
            int ms = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MILLISECOND);
            StringBuilder query = new StringBuilder();
            query.append("aatk=").append(Crypto.encode(crypto.encrypt(ms + " " + "YOUR_ACCESS_KEY")));
            query.append("&at=").append(Crypto.encode(crypto.encrypt(ms + " " + applicationType(context))));
            for (int i = 0; i + 1 < params.length; i += 2) {
                query.append('&').append(params[i]).append('=')
                        .append(Crypto.encode(crypto.encrypt(ms + " " + params[i + 1])));
            }
            URL url = new URL(serverUrl(context) + "?" + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * The web calendar server's address: the appCfg_webCal_serverUrl setting, or the
     * webCal_serverUrl resource while that setting is empty.
     */
    static String serverUrl(Context context) {
        String url = DatabaseInitializer.readConfigValue(context, context.getString(R.string.appCfg_webCal_serverUrl));
        return (url == null || url.isEmpty()) ? context.getString(R.string.webCal_serverUrl) : url;
    }

    /**
     * The app type SrvcWebCal sends ("hr2g" for this app), from the package name's suffix.
     */
    static String applicationType(Context context) {
        String pkg = context.getPackageName();
        String type = "";
        for (String t : new String[] {"ds", "hr", "hr2", "hr2g", "ts", "dds", "dds2", "pht"}) {
            if (pkg.endsWith("." + t) || pkg.endsWith("." + t + ".free")) {
                type = t;
            }
        }
        return type;
    }

    static String md5Hex(String input) {
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte b : md.digest(input.getBytes())) {
                md5 += String.format("%02x", b & 0xff);
            }
        } catch (Exception ignored) {
        }
        return md5;
    }

    /**
     * The foreground notification SrvcWebCal shows; a service started with
     * startForegroundService must show it at once.
     */
    static void startForegroundNotice(Service service) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context appContext = service.getApplicationContext();
        String channelId = service.getString(R.string.text_NC_ID_WebCalendarUpdate_stbar);
        NotificationChannel nCh = new NotificationChannel(channelId,
                service.getString(R.string.text_NCname_WebCalendarUpdate_stbar),
                NotificationManager.IMPORTANCE_LOW);
        nCh.setShowBadge(false);
        nCh.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        NotificationManagerCompat.from(appContext).createNotificationChannel(nCh);
        Notification notification = new NotificationCompat.Builder(appContext, channelId)
                .setContentTitle(appContext.getString(R.string.app_name))
                .setSmallIcon(R.drawable.stbar_bgtask)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.app_ico))
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .setContentText(service.getString(R.string.text_dataPreparation).replace(":", ""))
                .build();
        service.startForeground(1001, notification);
    }
}

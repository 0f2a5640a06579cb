/*
 * Receives push messages and posts at most one notification for each, built from tagged title and
 * body strings. On Android O and later it first clears the app's current notifications. A message
 * that arrives as a raw intent is rebuilt from its extras and routed through onMessageReceived.
 * showLocalizedNotification reads flags and a localized title from the title tokens, applies the
 * flag checks, then finds the body the same way.
 */
package gmin.app.reservations.hr2g.free.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.backup.NotificationHelper;
import app.backup.ProductExpiry;

import app.prefs.SmsReminderSender;

/**
 * FCM-Service which receives messages and displays a localized notification or not (depending on parameters specified in the fcm-message)
 *
 */
public class MyFcmService extends FirebaseMessagingService {
	
	private final String logTag = "XXX_SrvcFCM";

    /**
     * Resolves an explicit intent built from a package name and a service class name in string
     * resources; any match means the service is present, which the CL flag requires.
     */
    private boolean isCallLogServiceInstalled(Context termContext) {
        Intent i = new Intent();

        i.setClassName( termContext.getString(R.string.libcalllog_pkg),
                termContext.getString(R.string.libcalllog_clist_srvc) );

        PackageManager packMan = termContext.getPackageManager();
        List<ResolveInfo> resInfos = packMan.queryIntentServices(i, 0);
        return resInfos.size() > 0;

    }

    private boolean isNotificationsEnabled() {

        return true;

    }

    /**
     * Builds a message from the intent extras and handles it directly
     */
	@Override
	public void f(Intent intent)
	{
		try
		{
			if(intent.getExtras() != null)
			{
				// Each extra becomes a string data entry. A null extra value throws in toString,
				// and the catch then hands the intent unchanged to super.f.
				RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
				for (String key : intent.getExtras().keySet())
				{
					Object value = intent.getExtras().get(key);
					builder.addData(key, value.toString());
				}
				onMessageReceived(builder.b());
			}
			else 
			{
				super.f(intent);
			}
		}
		catch (Exception e)
		{
			super.f(intent);
		}
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {

        String channelId = (message.q() != null) ? message.q().b() : null;

        // On Android O and later, each incoming message first deletes the channel whose id comes
        // from q().b(), when present, and cancels all of the app's shown notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    
            if (channelId != null) {
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(channelId);
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }

        // If the app's notification preferences are disabled then do not display a notification at all
        if (isNotificationsEnabled() == false)
        {
            return;
        }


        if (message.p().size() > 0)
        {
            Locale.getDefault().getLanguage();
        }


        // q().d() and q().a() are passed on as the tagged title and body strings.
        if (message.q() != null && message.q().d() != null)
        {
            showLocalizedNotification(message.q().d(), message.q().a());
        }

    }



    public void showLocalizedNotification(String msgTitle, String msgBody) {
        String languageCode = Locale.getDefault().getLanguage();
        // Only these eight language codes are kept, uppercased. Any other code, such as "nl",
        // becomes "EN", so for it only DF or EN tokens can match.
        if (languageCode.toUpperCase().equals("ES") || languageCode.toUpperCase().equals("DE") || languageCode.toUpperCase().equals("FR")
                || languageCode.toUpperCase().equals("IT") || languageCode.toUpperCase().equals("PT") || languageCode.toUpperCase().equals("PL")
                || languageCode.toUpperCase().equals("RU") || languageCode.toUpperCase().equals("JA")) {
            languageCode = languageCode.toUpperCase();
        } else {
            languageCode = "EN";
        }

        String txtBody = null;
        String txtTitle = null;
        boolean isNTO = false,
                isCL = false,
                isSL = false,
                isWC = false;
        Pattern.compile("<TH:(.*?)></>", java.util.regex.Pattern.DOTALL);

        // Matches each shortest <...> token; DOTALL lets a token span line breaks, and group 1
        // holds the text between the brackets.
        Pattern pattern = Pattern.compile(Pattern.quote("<") + "(.*?)" + Pattern.quote(">"), java.util.regex.Pattern.DOTALL);

        // the title holds the TH flags and the localized titles
        Matcher matcherPureBody = pattern.matcher(msgTitle);
        while (matcherPureBody.find())
        {
            if (matcherPureBody.group(1) == null) { continue; }

            if (matcherPureBody.group(1).toUpperCase().startsWith("TH:")) {

                // read the ':'-separated flags following "TH:"
                if (matcherPureBody.group(1).length() > matcherPureBody.group(1).indexOf(":") + 1
                        ) {
                    // Flags follow the first colon and are split on further colons, so "TH:NTO:CL"
                    // sets isNTO and isCL. Names are compared case-insensitively, and unknown
                    // names are ignored.
                    String[] arrTherhshold = matcherPureBody.group(1).substring(matcherPureBody.group(1).indexOf(":") + 1).split(":");

                    for (String thName : arrTherhshold) {
                        if (thName.toUpperCase().equals("NTO") ) {
                            isNTO = true;
                        }
                        if (thName.toUpperCase().equals("CL") ) {
                            isCL = true;
                        }
                        if (thName.toUpperCase().equals("SL") ) {
                            isSL = true;
                        }
                        if (thName.toUpperCase().equals("WC") ) {
                            isWC = true;
                        }
                    }
                }

            }
            else if ( (matcherPureBody.group(1).toUpperCase().startsWith("DF")
                    || matcherPureBody.group(1).toUpperCase().startsWith(languageCode.toUpperCase()))) {
                // A title token needs text after its first colon, so "DE:Hallo" yields "Hallo".
                // The break stops the scan at the first matching token, so a TH token placed after
                // it is never read. For example, "<TH:NTO><DF:Hi><DE:Hallo>" under German gives
                // "Hi", because DF comes first.
                if (matcherPureBody.group(1).length() > matcherPureBody.group(1).indexOf(":") + 1) {
                    txtTitle = matcherPureBody.group(1).substring(matcherPureBody.group(1).indexOf(":") + 1);
                    break;
                }
            }

        }


        // only display the notification if the NTO flag is set
        if (! isNTO) {
            // Without NTO in a TH token the message is dropped, even when a title was found.
            return;
        }

        // if threshold parameters are set but package is not installed
        if (! isCallLogServiceInstalled(getApplicationContext()) && isCL == true) {
            // CL, SL and WC each only add a requirement: the message is dropped when the flag is
            // set and its check fails, and an unset flag skips its check.
            return;
        }
        new SmsReminderSender();
        if (! SmsReminderSender.isSmsLibInstalled(getApplicationContext()) && isSL == true) {
            return;
        }
        if (! ProductExpiry.isWebcalActive(getApplicationContext()) && isWC == true) {
            return;
        }

        // if the localized text could not be found then return
        if (txtTitle == null) {
            return;
        }

        // The body is searched with the same token pattern and the same DF or language rule, and
        // the first token with text after its colon wins.
        Matcher matcherBody = pattern.matcher(msgBody);
        while (matcherBody.find())
        {
            if (matcherBody.group(1) != null
                    && (matcherBody.group(1).toUpperCase().startsWith("DF")
                        || matcherBody.group(1).toUpperCase().startsWith(languageCode.toUpperCase()))
                    && matcherBody.group(1).length() > matcherBody.group(1).indexOf(":") + 1) {
                txtBody = matcherBody.group(1).substring(matcherBody.group(1).indexOf(":") + 1);
                break;
            }
        }

        if (txtBody == null) {
            return;
        }
        Calendar.getInstance();

        NotificationHelper.showMessageNotification(getApplicationContext(), txtTitle, txtBody, R.drawable.ic_stbar_fcm, 3 );
    }


}

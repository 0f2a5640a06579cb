/*
 * Checks whether an external SMS library is installed and permitted, and hands it the reminder
 * messages for one appointment. isSmsLibInstalled asks the package manager to resolve a service
 * component of the library, and hasSmsPermissions reads the grant flags that the library's package
 * reports. sendReminderSms loads the appointment and fills the configured message template once
 * for each customer with a usable phone number. It then passes three parallel lists of names,
 * numbers and texts to the library's service in a single intent. It checks installation again
 * before sending, while the permission check is done by callers such as
 * ReminderScheduler.fireDueReminders, which runs both checks first.
 */
package app.prefs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.ReservationMapHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;

import app.drive.backup.NetworkChecker;
import dialogs.LibraryInstallDialog;

public class SmsReminderSender {
    /** Test that the sms library is installed
     * @param ctx context
     * @return true: installed
     */
    public static boolean isSmsLibInstalled(final Context ctx) {
        Intent intent = new Intent();
        intent.setClassName(ctx.getString(R.string.libsms_pkg), ctx.getString(R.string.libsms_sms_srvcD));
        PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> serviceList = packageManager.queryIntentServices(intent, 0);
        // The intent names an explicit component, so this is true only when that exact service
        // resolves; when nothing matches, the list is empty and the result is false.
        boolean isLibInstalled = (serviceList.size() > 0);

        for (ResolveInfo ri: serviceList)
        {
        }

        return isLibInstalled;
    }

    /**
     * Test that the library has been granted the permissions it needs for sending SMS
     *
     * @param ctx context
     * @return result
     */
    public static boolean hasSmsPermissions(final Context ctx) {
        // Starts as false, so an exception from getPackageInfo (the package is not installed) or
        // from the loop makes the method return false.
        boolean bAllPermsOK = false;

        // check pkg name
        PackageManager p = ctx.getPackageManager();
        // get permissions
        PackageInfo appPkg = null;
        // exception if the package is not installed
        try {
            appPkg = p.getPackageInfo(ctx.getString(R.string.libsms_pkg), PackageManager.GET_PERMISSIONS);

            String[] requestedPerms = appPkg.requestedPermissions;
            // A package that requests no permissions at all counts as fully permitted, and the
            // method returns true at once.
            if (requestedPerms == null) {
                return true;
            }

            // check permissions
            boolean bPermsGranted = true;

            // check that the needed requested permissions have been granted:  requestedPermissionsFlags[i] belongs to requestedPerms[i]
            String perm = "";
            // requestedPermissionsFlags is index-aligned with requestedPermissions, so flag i
            // belongs to permission i. Only the three listed permissions are examined and all
            // others are ignored. For example, if SEND_SMS is granted but READ_PHONE_STATE is not,
            // bPermsGranted turns false, and a later granted permission never sets it back to
            // true.
            for (int i = 0, len = requestedPerms.length; i < len; ++i) {

                perm = requestedPerms[i];
                if (perm != null && !perm.isEmpty()) {
                    if (requestedPerms[i].equals("android.permission.READ_PHONE_STATE") || requestedPerms[i].equals("android.permission.SEND_SMS") || requestedPerms[i].equals("android.permission.WAKE_LOCK")) {
                        boolean grantedPerms2 = (appPkg.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                        // if one not given, then return false
                        if (!grantedPerms2) {
                            bPermsGranted = false;
                        }
                    }
                }
            }
            // A needed permission that the package does not request is never examined, so it does
            // not make the result false.
            bAllPermsOK = bPermsGranted;
        } catch (Exception e) {
            // package not found: report the permissions as missing
        }

        return bAllPermsOK;
    }

    // show message
    public static void showSmsLibRequired(Activity ctx) {
        // Static helper for an activity that shows the install prompt with the text saying the SMS
        // library is required.
        LibraryInstallDialog.show(ctx, "!", ctx.getString(R.string.text_SmsLibRequired), "http://www.app-vendor.example/apps/SMSlib");
    }

    /**
     * Call library to sms all given clients.
     * @param ctx context
     * @param db_help_load database helper to be loaded to
     * @param smsSend_rsvID the appointment for which sms need be sent
     */
    public void sendReminderSms(Context ctx, DatabaseHelper db_help_load, long smsSend_rsvID) {
        ContentValues rsvValues = null;
        ContentValues customerDetails = null;
        long custID=-1;
        boolean smsEnabled;
        ArrayList<String> component_customerDisplayName = new ArrayList<String>();
        ArrayList<String> component_customerPhone_tel = new ArrayList<String>();
        ArrayList<String> component_createdSMS_text  = new ArrayList<String>();
        String rawConfig;
        String smsToSend;

        // 0: set flag
        smsEnabled = false;

        // 1.0: load appointment
        rsvValues = AppointmentDb.getAppointmentValues(smsSend_rsvID, ctx, db_help_load);

        // When the appointment is missing or empty, no message is built and the library is never
        // contacted.
        if(rsvValues == null || rsvValues.size()==0) {
                return;
        }

        // 2.0: Load all clients and build the message for each
	        component_customerDisplayName.clear();
	        component_customerPhone_tel.clear();
	        component_createdSMS_text.clear();
            Calendar cal = Calendar.getInstance();
	        // i holds the index of the last customer added. It stays -1 when no customer
	        // qualifies, and that skips the whole send step.
	        int i=-1;

	        // Walks the customer ids stored in the appointment's person list. Ids without a stored
	        // customer record are skipped.
	        ArrayList<Long> componentIDs = AppointmentDb.parsePersonIds(rsvValues.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
	        for(Long component : componentIDs) {

	            custID = component;
	            customerDetails = CustomerDb.loadCustomerValues(custID, ctx, db_help_load);
                if(customerDetails == null||customerDetails.size()==0) {
                    continue;
                }

                    // The mode-2 display name is the recipient label given to the library. Modes 0
                    // and 1 fill the two name patterns further down.
                    String customerDisplayName = CustomerDb.getCustomerDisplayName(ctx, db_help_load, custID, 2);
                    rawConfig = customerDetails.getAsString(ctx.getString(R.string.tc_user_tel_no));

                    // Only if customer has a phone number of at least 4 characters, then send the sms
                    if(rawConfig.trim().length() < 4) {
                        continue;
                    }

                    {
	                    // build message in CURRENT language
                            cal.set(Calendar.YEAR, rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_year)));
                            cal.set(Calendar.MONTH, rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_month)));
                            cal.set(Calendar.DAY_OF_MONTH, rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_day)));
                            cal.set(Calendar.HOUR_OF_DAY, rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_hour)));
                            cal.set(Calendar.MINUTE, rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_minute)));
                            cal.set(Calendar.SECOND, 0);

                        // The template is read again for each customer, and every placeholder is
                        // replaced with String.replace, which substitutes each literal occurrence.
                        // A pattern that appears twice is filled twice, and a pattern missing from
                        // the template is simply skipped.
                        smsToSend = DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_msgRmdTemplate));
	                    smsToSend = smsToSend.replace(ctx.getString(R.string.smsPattern_date), DateTimeFormats.formatFullDateTime(ctx, cal));
	                    // The duration comes from the appointment's start and end hour and minute,
	                    // not from the Calendar built above.
	                    smsToSend = smsToSend.replace(ctx.getString(R.string.smsPattern_duration), DateTimeFormats.formatDuration(ctx, DateTimeFormats.minutesBetween(rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_hour)), rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_minute)), rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_end_hour)), rsvValues.getAsInteger(ctx.getString(R.string.tc_rsv_end_minute)))));
                        smsToSend = smsToSend.replace(ctx.getString(R.string.smsPattern_gpsLocation), ReservationMapHelper.formatGpsCoordinates(rsvValues.getAsDouble(ctx.getString(R.string.tc_rsv_loc_lat)), rsvValues.getAsDouble(ctx.getString(R.string.tc_rsv_loc_lng))) );
                        smsToSend = smsToSend.replace(ctx.getString(R.string.smsPattern_fname), CustomerDb.getCustomerDisplayName(ctx, db_help_load, custID, 0));
                        smsToSend = smsToSend.replace(ctx.getString(R.string.smsPattern_name), CustomerDb.getCustomerDisplayName(ctx, db_help_load, custID, 1));
                        smsToSend = smsToSend.replace(ctx.getString(R.string.smsPattern_signature), DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_sms_sign)));

                        // The list size equals i before the increment, so add(++i, ...) appends at
                        // the end. The three lists therefore grow together, and index k in each
                        // one refers to the same customer.
                        component_customerDisplayName.add(++i, customerDisplayName);
                        component_customerPhone_tel.add(i,rawConfig);
                        component_createdSMS_text.add(i, smsToSend);
                    }
        }

        // 3.0: call service to send sms
        if(i>-1) {

            // 3.1: Check that library is installed for the device
            SmsReminderSender iFutureInvoke = new SmsReminderSender();
            // Installation is checked again here, but permissions are not, so a caller that skips
            // hasSmsPermissions can still reach the send step.
            smsEnabled = iFutureInvoke.isSmsLibInstalled(ctx);

            if(smsEnabled) {

                { //  log the send event in firebase analytics
					// The analytics event is logged only when a network is available. Any
					// exception it throws is caught, so logging never stops the SMS from being
					// sent.
					if(new NetworkChecker().isNetworkAvailable(ctx)){
						try{
							FirebaseAnalytics mFirebCloudprov_analytics =  FirebaseAnalytics.getInstance(ctx);
                            Bundle bundleData = new Bundle();
                            bundleData.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-hr2-free");
                            bundleData.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_hr2_free");
                            bundleData.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                            mFirebCloudprov_analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleData);
							} catch (Exception ex){}}
                }

                Intent sendOnClick = new Intent();

                // This targets the sending service resource, which differs from the component
                // probed in isSmsLibInstalled.
                sendOnClick.setClassName(ctx.getString(R.string.libsms_pkg), ctx.getString(R.string.libsms_sms_srvcR));

                // The receiving service reads the data by these short keys: the app name plus the
                // three parallel lists, which it matches by index.
                sendOnClick.putExtra("an", ctx.getString(R.string.app_name));
                sendOnClick.putExtra("cn", component_customerDisplayName);
                sendOnClick.putExtra("tn", component_customerPhone_tel);
                sendOnClick.putExtra("ts", component_createdSMS_text);
				sendOnClick.setAction(("RUN"));		// send message

                // From API 26 on, services can't be started freely from the background, so a
                // foreground start is used. Below API 26, a plain startService is enough.
                if (Build.VERSION.SDK_INT < 26) {
                    ctx.startService(sendOnClick);
                } else {
                    // from API 26 start it as a foreground service
                    ContextCompat.startForegroundService(ctx, sendOnClick);
                }

            }
        }
    }

}

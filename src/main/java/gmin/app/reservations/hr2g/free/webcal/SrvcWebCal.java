/*
 * Builds the web calendar's data files in internal storage and posts each one as a multipart
 * upload to a configured server, then reports the outcome. start2 checks that the web calendar is
 * active and configured and launches the service; onCreate stores the application context and
 * server URL, which uploadFile and broadcastResultCode then rely on. onHandleIntent puts up the
 * foreground notification, checks the network and runs an UpdateThread inline. Its run method
 * picks the company-data writer, the JavaScript writer or both from the intent action, and uploads
 * each file that was written. Success times are recorded, a result code is broadcast locally on
 * request, and a status notification is shown.
 */
package gmin.app.reservations.hr2g.free.webcal;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import crypto.Crypto;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentDb;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.backup.DatabaseHelper;
import app.backup.PersonRecord;
import app.backup.DateTimeFormats;
import app.backup.ReminderScheduler;
import app.backup.ProductExpiry;
import app.backup.NotificationHelper;
import app.backup.DatabaseInitializer;
import app.backup.ServantDao;

/**
 * This service writes the web calendar data files (company data file and
 * javascript data file with reservations) and uploads them to the server.
 */
public class SrvcWebCal extends IntentService {
    /**
     * Upload endpoint, set in onCreate from the appCfg_webCal_serverUrl setting (see SrvcGetServerDir.serverUrl).
     */
    private String serverUrl = null;

    /**
     * Actions handled by this service.
     */
    private IntentFilter intentFilter;

    /**
     * Application context set in onCreate; uploadFile and broadcastResultCode read it, so neither
     * may be called before onCreate has run.
     */
    Context appContext;

    /**
     * Names the IntentService worker thread and lists the four action strings that start2 callers
     * pass and that UpdateThread.run branches on.
     */
    public SrvcWebCal() {
        super("XHWCD");
        intentFilter = new IntentFilter();
        intentFilter.addAction("GDC");
        intentFilter.addAction("GDG");
        intentFilter.addAction("GDA");
        intentFilter.addAction("CCD");
    }

    /**
     * Creates file on internal storage and returns FileWriter which can be used
     * to write content to file; null is returned if file was not created.
     */
    private FileWriter createFileWriter(Context context, String filename) {
        // new FileWriter(File) truncates an existing file, so each run replaces the previous
        // content completely; any exception while opening, such as an unwritable directory, yields
        // null instead.
        FileWriter file2send;
        try {
            File outputFile = new File(context.getFilesDir(), filename);
            file2send = new FileWriter(outputFile);
        } catch (Exception e) {
            file2send = null;
        }
        if(file2send==null)
            return null;
        return file2send;
    }

    /**
     * Checks whether a network connection is available.
     */
    private boolean isNetworkAvailable() {
        // A null active network, as in airplane mode, counts as unavailable, and so does one that
        // exists but is not yet connected.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo!=null && netInfo.isConnected();
    }

    /**
     * Both settings must be non-null and non-empty; no minimum length is checked here, so a
     * two-character value passes this test but makes uploadFile return 102.
     */
    public static boolean isConfigured(Context context){
        String subdir = DatabaseInitializer.readConfigValue(context,
                context.getString(R.string.appCfg_webCal_subDir));
        if(subdir == null || subdir.isEmpty()){
            return false;
        }
        String pass = DatabaseInitializer.readConfigValue(context,
                context.getString(R.string.appCfg_webCal_pass));
        if(pass == null || pass.isEmpty()){
            return false;
        }
        return true;
    }

    /**
     * Writes the company data file filled with placeholder values.
     * Returns code to indicate status: 0 for OK, 101 for failure.
     */
    private int writeCoDataFile(Context context){
        SystemClock.elapsedRealtime();
        DatabaseHelper database = new DatabaseHelper(context);
        Writer writer = createFileWriter(context, context.getString(R.string.webCal_coDataFile_name));
        if(writer == null){
            return 101;
        }
        
        // Two-letter language code; unsupported languages fall back to en.
        String lang = Locale.getDefault().getLanguage().toLowerCase().split("_")[0].split("-")[0];
        // matches needs the whole string to fit, so "de" is kept while "nl" or a three-letter code
        // such as "fil" becomes "en".
        if(!lang.matches("(en|es|de|fr|it|pl|pt|ru|ja|ko)")){
            lang = "en";
        }
        String content = context.getString(R.string.webCal_coDataFile_content);
        // The non-greedy .*? stops at the first closing marker, so two comments on one line are
        // removed separately; "." does not match a newline, so a comment spanning lines stays.
        content = content.replaceAll("(/\\*.*?\\*/)", "");
        // String.replace is literal and replaces every occurrence of the token, not only the
        // first.
        content = content.replace("VAL_Gl_lang", lang);
        content = content.replace("VAL_Gl_coName", "....");
        content = content.replace("VAL_Gl_coIntro", "....");
        content = content.replace("VAL_Gl_coTel", "");
        content = content.replace("VAL_Gl_coEma", "");
        content = content.replace("VAL_Gl_locLat", "0");
        content = content.replace("VAL_Gl_locLng", "0");
        content = content.replace("VAL_Gl_viewFrom_hour", "32");
        content = content.replace("VAL_Gl_viewTo_hour", "43");
        content = content.replace("VAL_Gl_timeSlot_mins", "123");
        // Tabs become spaces and runs of spaces collapse to one, then a single trailing newline is
        // dropped, so "a\t  b\n" ends up as "a b".
        content = content.replaceAll("\t", " ");
        content = content.replaceAll("[ ]+", " ");
        content = content.replaceAll("\n$", "");
        try {
            // If append, flush or close throws, 101 is returned and the file on disk may be
            // partial.
            writer.append(content);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            database.close();
            return 101;
        }
        return 0;
    }

    /**
     * Writes the company data file from settings (name, intro/description,
     * contact email, contact telephone, gps coordinates, visible hours, time slot).
     * Returns code to indicate status: 0 for OK, 101 for failure.
     */
    private int writeCoDataFileFromSettings(Context context){
        SystemClock.elapsedRealtime();
        DatabaseHelper database = new DatabaseHelper(context);
        Writer writer = createFileWriter(context, context.getString(R.string.webCal_coDataFile_name));
        if(writer == null){
            return 101;
        }
        
        // Two-letter language code; unsupported languages fall back to en.
        String lang = Locale.getDefault().getLanguage().toLowerCase().split("_")[0].split("-")[0];
        if(!lang.matches("(en|es|de|fr|it|pl|pt|ru|ja|ko)")){
            lang = "en";
        }
        // Both settings are expected as "H:mm" text and only the hour part is used, so "08:30"
        // gives 8; a null value or a non-numeric hour throws here, and nothing in this method
        // catches it.
        String viewFromStr = DatabaseInitializer.readConfigValue(context,
                context.getString(R.string.app_cfg_param_show_from_hour));
        String viewToStr = DatabaseInitializer.readConfigValue(context,
                context.getString(R.string.app_cfg_param_show_to_hour));
        
        int viewFromInt = Integer.parseInt(viewFromStr.split(":")[0].trim());
        int viewToInt = Integer.parseInt(viewToStr.split(":")[0].trim());

        String content = context.getString(R.string.webCal_coDataFile_content);
        content = content.replaceAll("(/\\*.*?\\*/)", "");
        content = content.replace("VAL_Gl_lang", lang);
        // Single quotes are escaped and newlines become <br> so the text can sit inside a
        // single-quoted JavaScript string; "Bob's\nShop" becomes "Bob\'s<br>Shop".
        content = content.replace("VAL_Gl_coName",
                DatabaseInitializer.readConfigValue(context, getString(R.string.appCfg_webCal_coName)).
                replace("'", "\\'").replace("\n", "<br>"));
        content = content.replace("VAL_Gl_coIntro",
                DatabaseInitializer.readConfigValue(context, getString(R.string.appCfg_webCal_coDescr)).
                replace("'", "\\'").replace("\n", "<br>"));
        // Telephone, email and the two coordinates are inserted exactly as stored, without quote
        // escaping.
        content = content.replace("VAL_Gl_coTel",
                DatabaseInitializer.readConfigValue(context, getString(R.string.appCfg_webCal_coTel)));
        content = content.replace("VAL_Gl_coEma",
                DatabaseInitializer.readConfigValue(context, getString(R.string.appCfg_webCal_coEma)));
        content = content.replace("VAL_Gl_locLat",
                DatabaseInitializer.readConfigValue(context, getString(R.string.appCfg_webCal_coLocLat)));
        content = content.replace("VAL_Gl_locLng",
                DatabaseInitializer.readConfigValue(context, getString(R.string.appCfg_webCal_coLocLng)));
        // The hour is written as a plain integer, so a stored "08:30" appears as 8.
        content = content.replace("VAL_Gl_viewFrom_hour", "" + viewFromInt);
        content = content.replace("VAL_Gl_viewTo_hour", "" + viewToInt);
        // The slot size is copied as stored text and is not parsed or checked.
        content = content.replace("VAL_Gl_timeSlot_mins", DatabaseInitializer.readConfigValue(context,
                getString(R.string.app_cfg_param_time_slot_size)));
        // The half-day token is always filled with 0 here.
        content = content.replace("VAL_Gl_halfDay", "" + 0);
        content = content.replaceAll("\t", " ");
        content = content.replaceAll("[ ]+", " ");
        content = content.replaceAll("\n$", "");
        try {
            writer.append(content);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            database.close();
            return 101;
        }
        return 0;
    }
    
    /**
     * Writes the javascript data file with working days and reservations.
     * Returns code to indicate status: 0 for OK, 101 for failure.
     */
    private int writeJsDataFile(Context context){
        SystemClock.elapsedRealtime();
        DatabaseHelper database = new DatabaseHelper(context);
        // Servant records supply the group names and colour ids used for the appointment entries
        // below; if there are none, 101 is returned before the output file is opened, so the
        // previous JavaScript file is left untouched.
        ArrayList<PersonRecord> personList = ServantDao.loadServantRecords(context, database);

        if(personList==null || personList.size()==0){
            return 101;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        Writer writer = createFileWriter(context, context.getString(R.string.webCal_jsDataFile_name));
        if(writer == null){
            return 101;
        }
        try {
            writer.append(context.getString(R.string.webCal_jsDataFile_prefix).
                    replaceAll("(/\\*.*?\\*/)", ""));
        } catch (Exception e) {
            database.close();
            return 101;
        }
        try {
            // Writes oa1219 as a time pattern string that follows the device's 24-hour setting.
            writer.append(DateTimeFormats.is24HourFormat(context)?"var oa1219='H:mm';":"var oa1219='h:mm a';");
        } catch (Exception e) {
            database.close();
            return 101;
        }
        String jsJObj;
        // For these four package-name suffixes oa1217 is written as an empty array, because the
        // "];" added below closes it directly.
        if(context.getPackageName().endsWith(".hr")
                || context.getPackageName().endsWith(".hr.free")
                || context.getPackageName().endsWith(".hr2")
                || context.getPackageName().endsWith(".hr2.free")) {
            jsJObj = "var oa1217 = [";
        }
        else{
            String workingHoursConfiguration = DatabaseInitializer.readConfigValue(context,
                    context.getString(R.string.app_cfg_param_show_days));
            // Nine slots, of which indexes 0 to 6 are written. Configured day numbers 1 to 6 keep
            // their index and 7 moves to index 0, so "1,2,3,4,5" gives enabled flags
            // 0,1,1,1,1,1,0. Other numbers are ignored, a non-numeric entry throws
            // NumberFormatException, and an empty setting leaves every day disabled.
            int[] workingDays = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
            if(!workingHoursConfiguration.isEmpty()) {
                String[] workingDaysStr = workingHoursConfiguration.split(",");
                for (String dayStr : workingDaysStr){
                    switch(Integer.parseInt(dayStr)){
                        case 1: workingDays[1] = 1; break;
                        case 2: workingDays[2] = 1; break;
                        case 3: workingDays[3] = 1; break;
                        case 4: workingDays[4] = 1; break;
                        case 5: workingDays[5] = 1; break;
                        case 6: workingDays[6] = 1; break;
                        case 7: workingDays[0] = 1; break;
                        default: break;
                    }
                }
            }
            
            String inServiceTimeConfigStart = DatabaseInitializer.readConfigValue(context,
                    context.getString(R.string.app_cfg_param_show_from_hour));
            String inServiceTimeConfigEnd = DatabaseInitializer.readConfigValue(context,
                    context.getString(R.string.app_cfg_param_show_to_hour));

            // Each value must contain a colon, since index 1 of the split is read; "8:05" gives
            // hour 8 and minute 5.
            int inServiceTimeHourStart = Integer.parseInt(inServiceTimeConfigStart.split(":")[0].trim());
            int inServiceTimeMinuteStart = Integer.parseInt(inServiceTimeConfigStart.split(":")[1].trim());
            int inServiceTimeHourEnd = Integer.parseInt(inServiceTimeConfigEnd.split(":")[0].trim());
            int inServiceTimeMinuteEnd = Integer.parseInt(inServiceTimeConfigEnd.split(":")[1].trim());
            
            jsJObj = "var oa1217 = [";
            // Emits one object per weekday 0 to 6, all sharing the same start and end times.
            // Values under 10 get a leading zero, so 8:05 is written as '08:05'. A comma follows
            // every object except the last.
            for(int wkdEnt = 0; wkdEnt < 7; wkdEnt++){
                jsJObj += "{\nweekDay:" + wkdEnt + ",\n";
                jsJObj += "enabled:" + workingDays[wkdEnt] + ",\n";
                jsJObj += "inServStart:'";
                if(inServiceTimeHourStart < 10){ jsJObj += "0"; }
                jsJObj += inServiceTimeHourStart + ":";
                if(inServiceTimeMinuteStart < 10){ jsJObj += "0"; }
                jsJObj += inServiceTimeMinuteStart + "',\n";
                jsJObj += "inServEnd:'";
                if(inServiceTimeHourEnd < 10){ jsJObj += "0"; }
                jsJObj += inServiceTimeHourEnd + ":";
                if(inServiceTimeMinuteEnd < 10){ jsJObj += "0"; }
                jsJObj += inServiceTimeMinuteEnd + "',\n";
                if(wkdEnt<6){ jsJObj += "},"; }
                else{ jsJObj += "}"; }

            }
        }
        // After the array is closed, whitespace is collapsed and every newline removed, so an
        // entry reads {weekDay:0,enabled:0,inServStart:'08:05',inServEnd:'17:00',}.
        jsJObj += "];\n";
        jsJObj = jsJObj.replaceAll("\t", " ");
        jsJObj = jsJObj.replaceAll("[ ]+", " ");
        jsJObj = jsJObj.replaceAll("\n", "");
        try {
            writer.append(jsJObj);
        } catch (Exception e) {
            database.close();
            return 101;
        }
        // The label setting is compared with five string resources; an unmatched value keeps the
        // default. Only the ID, group and title choices set apptLabel in the loop below, so every
        // other choice writes entries without lbl.
        int showLabels = R.id.btn_webcallbl_default;
        String labelTypeConfigVal = DatabaseInitializer.readConfigValue(
                context, getString(R.string.appCfg_webCal_labelType));
        if(labelTypeConfigVal.equals(getString(R.string.webCal_labelType_DEFAULT)))
            showLabels = R.id.btn_webcallbl_default;
        else if(labelTypeConfigVal.equals(getString(R.string.webCal_labelType_ID)))
            showLabels = R.id.btn_webcallbl_id;
        else if(labelTypeConfigVal.equals(getString(R.string.webCal_labelType_GRP)))
            showLabels = R.id.btn_webcallbl_grp;
        else if(labelTypeConfigVal.equals(getString(R.string.webCal_labelType_TITLE)))
            showLabels = R.id.btn_webcallbl_title;
        else if(labelTypeConfigVal.equals(getString(R.string.webCal_labelType_CU_INITIALS)))
            showLabels = R.id.btn_webcallbl_cu;
        jsJObj = "var oa1236 = [";
        jsJObj += "\n";
        // Each upcoming appointment becomes one object in oa1236, linked to a servant record
        // through its group id.
        for(PersonRecord pr : AppointmentDb.getUpcomingAppointments(context, database)){
            int year = pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_year));
            int month = pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_month));
            int day = pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_day));
            int hour = pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour));
            int minute = pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute));
            // Duration is computed from the start and end hour and minute fields of the same
            // record.
            int durationMins = DateTimeFormats.minutesBetween(
                pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)),
                pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)),
                pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                pr.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_minute)));
            long grpId = pr.getValues().getAsLong(context.getString(R.string.tc_rsv_grp_id));
            String apptLabel = null;
            if(showLabels == R.id.btn_webcallbl_id) {
                apptLabel = pr.getValues().getAsLong(context.getResources().
                        getString(R.string.tc_id)) + "";
            }
            else if(showLabels == R.id.btn_webcallbl_grp) {
                // Linear search that takes the first servant whose id equals the group id; if none
                // matches, apptLabel stays null and no lbl is written.
                for(PersonRecord pr2 : personList)
                    if(pr2.getPersonId()==grpId) {
                        apptLabel = pr2.getValues().getAsString(context.getString(
                                R.string.tc_servant_name));
                        break;
                    }
            }
            else if(showLabels == R.id.btn_webcallbl_title) {
                // String concatenation turns a null title into the text "null", which is then
                // written as the label.
                apptLabel = pr.getValues().getAsString(context.getResources().
                        getString(R.string.tc_rsv_title)) + "";
            }

            // The array starts with "[\n", so the first entry gets no leading comma and each later
            // one is separated from the previous "}".
            if(jsJObj.endsWith("}"))
                jsJObj += ",\n";
            jsJObj += "{\nid:" + pr.getPersonId() + ",\n";
            jsJObj += "start:'" + year + "-";
            // The stored month is increased by one before output, and each field is padded to two
            // digits, so stored month 2, day 7, 9:05 gives "-03-07 09:05:00".
            month++;
            if(month<10) jsJObj += "0";
            jsJObj += month +"-";
            if(day<10) jsJObj += "0";
            jsJObj += day + " ";
            if(hour<10) jsJObj += "0";
            jsJObj += hour + ":";
            if(minute<10) jsJObj += "0";
            jsJObj += minute + ":00',\n";
            // The duration is written as a quoted string, not a number.
            jsJObj += "dur_mins:'" + durationMins + "'\n";
            // The colour is written unquoted as g<const id>c, an identifier rather than a string,
            // and is left out when no servant matches.
            for(PersonRecord clr : personList)
                if(clr.getPersonId()==grpId){
                    jsJObj += ",color:g" + clr.getValues().
                            getAsInteger(context.getString(R.string.tc_servant_const_id)) + "c";
                    break;
                }
            // Labels get the same quote and newline escaping as the company name.
            if(apptLabel != null && !apptLabel.isEmpty())
                jsJObj += ",lbl:\'" + apptLabel.replace("'", "\\'").replaceAll("\n","<br>") + "\'";
            jsJObj += "}";
        }
        // The appointment array is flattened to one line like oa1217 and written last; flush and
        // close happen only here.
        jsJObj += "\n];\n";
        jsJObj = jsJObj.replaceAll("\t", " ");
        jsJObj = jsJObj.replaceAll("[ ]+", " ");
        jsJObj = jsJObj.replaceAll("\n", "");
        try {
            writer.append(jsJObj);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            database.close();
            return 101;
        }
        database.close();
        return 0;
    }

    /**
     * Hex-encodes the MD5 digest of the input's bytes in the platform default charset, giving 32
     * lowercase hex characters, or an empty string if MD5 is unavailable.
     */
    private String md5Hex(String input) {
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            for (byte b : digest) {
                // Masking with 0xff stops a negative byte from being sign-extended, so byte -1 is
                // written as "ff" rather than a long run of f digits.
                md5 += String.format("%02x", b & 0xff);
            }
        } catch (NoSuchAlgorithmException ignored) {
        }
        return md5;
    }

    /**
     * Broadcasts the result of the file save and upload process.
     * @param intResCode result code.
     */
    private void broadcastResultCode(int intResCode){
        // Receivers listen for "<package name>.upst" and read the code from the "rc" extra. Values
        // sent here are 0, 3, 101 and 102. LocalBroadcastManager delivers only within this
        // process, and appContext must already be set by onCreate.
        Intent localIt = new Intent(getApplicationContext().
                getPackageName() + ".upst");
        localIt.putExtra("rc", intResCode);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).
                sendBroadcast(localIt);
    }

    /**
     * Starts the service with specified action.
     *
     * @param context no explanation needed.
     * @param action service action (GDC, GDG, GDA or CCD).
     */
    public static void start2(Context context, String action){
        // When either check fails the call returns silently, so the caller gets neither a
        // broadcast nor a notification.
        if(!ProductExpiry.isWebcalActive(context))
            return;
        if(!isConfigured(context))
            return;
        Intent serviceIntent = new Intent(context.getApplicationContext(),
                SrvcWebCal.class);
        serviceIntent.setAction(action);
        int currentapiVersion = Build.VERSION.SDK_INT;
        Context appContext = context.getApplicationContext();
        // From Android O on, startForegroundService obliges the service to call startForeground
        // soon, which onHandleIntent does before any network or file work.
        if (currentapiVersion < Build.VERSION_CODES.O){
            appContext.startService(serviceIntent);
        } else {
            androidx.core.content.ContextCompat.startForegroundService(appContext, serviceIntent);
        }
    }
    
    /**
     * Although it extends Thread, onHandleIntent calls run() directly, so the work runs on the
     * IntentService worker thread; launchReason comes from the intent's "lbr" extra.
     */
    class UpdateThread extends Thread {
        Context context;
        DatabaseHelper database = null;
        String action;
        Handler handler = null;
        int launchReason;

        public UpdateThread(Context context, String action, int reason){
            this.context = context;
            this.action = action;
            this.launchReason = reason;
        }

        @Override
        public void run() {
            super.run();
            // If the web calendar is not active, run returns without a broadcast or a
            // notification.
            if(!ProductExpiry.isWebcalActive(getApplicationContext()))
                return;

            // Unlike the activity check, missing settings are reported with broadcast 101 whatever
            // launchReason is.
            String subDir = DatabaseInitializer.readConfigValue(context, getString(
                    R.string.appCfg_webCal_subDir));
            if(subDir == null || subDir.isEmpty()){
                broadcastResultCode(101);
                return;
            }
            String pass = DatabaseInitializer.readConfigValue(context, getString(
                    R.string.appCfg_webCal_pass));
            if(pass == null || pass.isEmpty()){
                broadcastResultCode(101);
                return;
            }
            // Each branch below overwrites resCode, and an action matching none of them leaves it
            // at 0, which shows the success notification without uploading anything.
            int resCode = 0;
            action.equals("GDA");
            // CCD writes the company file with the fixed values of writeCoDataFile rather than the
            // user's settings, then uploads it.
            if (action.equals("CCD")){
                resCode = writeCoDataFile(context);
                if(resCode==0) {
                    resCode = uploadFile(context.getFilesDir() + File.separator +
                                             context.getString(R.string.webCal_coDataFile_name),
                                         action
                    );
                    if(resCode==0){
                        // Remember when the web calendar was last updated.
                        new ReminderScheduler().recordSuccessfulCoDataUpdate(context, System.currentTimeMillis());
                    }
                }
            }
            if (action.equals("GDA") ||
                    action.equals("GDC")){
                // The company file for GDA and GDC is built from the stored settings, and its
                // upload time is recorded only when the upload returns 0.
                resCode = writeCoDataFileFromSettings(context);
                if(resCode==0) {
                    resCode = uploadFile(context.getFilesDir() + File.separator +
                                             context.getString(R.string.webCal_coDataFile_name),
                                         action
                    );
                    if(resCode==0){
                        // Remember when the web calendar was last updated.
                        new ReminderScheduler().recordSuccessfulCoDataUpdate(context, System.currentTimeMillis());
                    }
                }
            }
            // For GDA this result replaces the company-file result, so a failed company upload
            // (102) followed by a successful JavaScript upload ends with 0.
            if (action.equals("GDA") ||
                    action.equals("GDG")){
                resCode = writeJsDataFile(context);
                if(resCode==0) {
                    resCode = uploadFile(context.getFilesDir() + File.separator +
                            context.getString(R.string.webCal_jsDataFile_name), action);
                    if(resCode==0){
                        // Remember when the javascript data was last updated.
                        new ReminderScheduler().recordSuccessfulGridDataUpdate(context, System.currentTimeMillis());
                    }
                }
            }

            // Report the result only when the caller asked for it.
            if (launchReason==1) {
                // The "lbr" extra defaults to 0, so only callers that pass 1 receive the final
                // code.
                broadcastResultCode(resCode);
            }

            // A notification is always shown: the success icon and text for 0, the error variants
            // for any other code.
            int notificationIco = R.drawable.ic_cloud_upload_stbar;
            String notificationText = getString(R.string.text_WebCalUpdated);
            if(resCode!=0) {
                notificationIco = R.drawable.ic_cloud_upload_err_stbar;
                notificationText = getString(R.string.text_WebCalUpdateFailedEx);
            }
            NotificationHelper.showPurchaseNotification(
                    context,
                    getString(R.string.text_NC_ID_WebCalendarUpdate_stbar),
                    getString(R.string.text_NCname_WebCalendarUpdate_stbar),
                    notificationText,
                    notificationIco,
                    1,
                    false, false
            );
        }
    }

    /**
     * Encrypts the request parameters and uploads the file with web data.
     * @param filePath path to file to be uploaded.
     * @param action service action (not used).
     * Returns code to indicate status: 0 - upload completed, 102 - failure.
     */
    public int uploadFile(String filePath,
                          String action){

        SystemClock.elapsedRealtime();
        File sourceFile = new File(filePath);
        String[] partsPar = filePath.split("/");
        String fileName = partsPar[partsPar.length - 1];
        String filePathAfterCkcA = filePath;
        // A missing source file returns 102 without the error notification shown further down.
        if (!sourceFile.isFile()) {
            return 102;
        }
        int serverResponseCode = 0;
        try {
            Crypto crypto = new Crypto();

            // Only the millisecond field of this UTC calendar is used, as a 0–999 prefix before
            // each encrypted value; with 42 ms and sub-directory "abc" the encrypted text is "42
            // abc".
            Calendar currTsCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            currTsCal.setTimeZone(TimeZone.getTimeZone("UTC"));

            String subDir = DatabaseInitializer.readConfigValue(appContext, getString(
                    R.string.appCfg_webCal_subDir));
            // The sub-directory and password need at least three characters here, a stricter test
            // than isConfigured applies.
            if (subDir == null || subDir.length() < 3) {
                return 102;
            }
            String applicationType = "";
            // The type code comes from the package-name suffix, with or without ".free"; a package
            // matching none of these sends an empty type.
            if (appContext.getPackageName().endsWith(".ds") || appContext.getPackageName().endsWith(".ds.free"))
                applicationType = "ds";
            if (appContext.getPackageName().endsWith(".hr") || appContext.getPackageName().endsWith(".hr.free"))
                applicationType = "hr";
            if (appContext.getPackageName().endsWith(".hr2") || appContext.getPackageName().endsWith(".hr2.free"))
                applicationType = "hr2";
            if(appContext.getPackageName().endsWith(".hr2g") || appContext.getPackageName().endsWith(".hr2g.free"))
                applicationType = "hr2g";
            if (appContext.getPackageName().endsWith(".ts") || appContext.getPackageName().endsWith(".ts.free"))
                applicationType = "ts";
            if (appContext.getPackageName().endsWith(".dds") || appContext.getPackageName().endsWith(".dds.free"))
                applicationType = "dds";
            if (appContext.getPackageName().endsWith(".dds2") || appContext.getPackageName().endsWith(".dds2.free"))
                applicationType = "dds2";
            if (appContext.getPackageName().endsWith(".pht") || appContext.getPackageName().endsWith(".pht.free"))
                applicationType = "pht";

            String conuserPasswd = DatabaseInitializer.readConfigValue(appContext, getString(
                    R.string.appCfg_webCal_pass));
            if (conuserPasswd == null || conuserPasswd.length() < 3) {
                return 102;
            }
            // The password is sent only as its MD5 hex string, and that string is encrypted like
            // the other parameters.
            String mdConuserPassword = md5Hex(conuserPasswd);

            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            URL url = null;

            String katVar = "aatk=";
            String katVal = "YOUR_ACCESS_KEY";
            // All four query parameters are encrypted with the same Crypto instance and then
            // passed through Crypto.encode for the URL; serverUrl comes from onCreate.
            url = new URL(serverUrl + "?" +
                          katVar + Crypto.encode(crypto.encrypt(currTsCal.get(Calendar.MILLISECOND) +
                                                                            " " + katVal)) +
                          "&at=" + Crypto.encode(crypto.encrypt(currTsCal.get(Calendar.MILLISECOND) +
                                                                           " " + applicationType)) +
                          "&cosd=" + Crypto.encode(crypto.encrypt(currTsCal.get(Calendar.MILLISECOND) +
                                                                         " " + subDir)) +
                          "&cop=" + Crypto.encode(crypto.encrypt(currTsCal.get(Calendar.MILLISECOND) +
                                                                         " " + mdConuserPassword)));
            HttpURLConnection connection;
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The body holds one multipart part with the fixed boundary: opening boundary line, a
            // Content-Disposition naming the full local path as filename, a blank line, the file
            // bytes, CRLF and the closing boundary.
            String boundary = "*****";
            String LINE_FEED = "\r\n";
            String TWO_HYPHENS = "--";
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("uploaded_file", filePathAfterCkcA);
            connection.getPermission();
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            request.writeBytes(TWO_HYPHENS + boundary + LINE_FEED);
            request.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";"
                                       + "filename=\"" + filePathAfterCkcA + "\"" + LINE_FEED);
            request.writeBytes(LINE_FEED);
            // The file is read in chunks of at most 1 MiB, each sized by available(); an empty
            // file gives a zero-length buffer, read returns 0 and no bytes are sent.
            int bytesAvailable = fileInputStream.available();
            int maxBufferSize = 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                request.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            request.writeBytes(LINE_FEED);
            request.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_FEED);
            // getResponseCode completes the request and waits for the server's reply; any
            // exception above leaves the code at 0.
            serverResponseCode = connection.getResponseCode();
            connection.getResponseMessage();
            fileInputStream.close();
            request.flush();
            request.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent localIntent = new Intent();
        localIntent.putExtra("swcrc", serverResponseCode);
        // Any code other than 200, including the 0 left by an exception, shows the not-up-to-date
        // notification and returns 102.
        if (serverResponseCode!=HttpURLConnection.HTTP_OK) {
            NotificationHelper.showPurchaseNotification(
                    appContext,
                    getString(R.string.text_NC_ID_WebCalendarUpdate_stbar),
                    getString(R.string.text_NCname_WebCalendarUpdate_stbar),
                    appContext.getString(R.string.text_WebCalNotUpToDate),
                    R.drawable.ic_cloud_upload_err_stbar,
                    1,
                    false, false
            );
            return 102;
        }
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The upload endpoint is resolved once per service instance, before any intent is handled.
        serverUrl = SrvcGetServerDir.serverUrl(this);
    }

    /**
     * Shows the foreground notification, checks the network connection and
     * runs the update within this call.
     * @param intent 'action' selects which files to generate and upload.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The channel id string also serves as the channel for the status notifications that
        // UpdateThread and uploadFile show.
        String CHANNEL_ID = getString(R.string.text_NC_ID_WebCalendarUpdate_stbar);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION_CODES.O for startForeground
            NotificationChannel nCh = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.text_NCname_WebCalendarUpdate_stbar),
                    NotificationManager.IMPORTANCE_LOW);
            // No badge and no sound, so the foreground notification stays quiet during data
            // preparation.
            nCh.setShowBadge(false);
            nCh.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
            notificationManager.createNotificationChannel(nCh);
            Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setContentTitle(appContext.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.app_ico
                    ))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setAutoCancel(true)
                    .setContentText(this.getString(R.string.text_dataPreparation).replace(":", ""))
                    .build();
            // This must be called soon after startForegroundService on Android O and later. The
            // work itself runs on UpdateThread within this call, so onHandleIntent returns only
            // after the upload is finished.
            startForeground(1001, notification);
        }
        if(!isNetworkAvailable()){
            // Code 3 reports that no network is available. For the GDA, GDG and GDC actions the
            // connection monitor is started, to sync pending changes once a network is back.
            broadcastResultCode(3);
            if(action != null) {
                if (action.equals("GDA") ||
                        action.equals("GDG") ||
                        action.equals("GDC")) {
                    new ReminderScheduler();
                    ReminderScheduler.startConnMonitorIfNeeded(appContext);
                }
            }
            return;
        }
        // Intents queue on the IntentService worker, so the next action starts only after this run
        // has returned.
        updateThread = new UpdateThread(appContext,
                action,
                intent.getIntExtra("lbr",0)
        );
        updateThread.run();
    }
    
    /**
     * Holds the most recent UpdateThread; it is assigned and used only in onHandleIntent.
     */
    UpdateThread updateThread;
}

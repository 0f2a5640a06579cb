/*
 * Returns the SMS log file from the configured backup folder as one string for display. The string
 * is a header naming the file, then each line with its tabs widened to six spaces. Missing
 * configuration or a missing path gives an empty string. A read error is swallowed and leaves the
 * header plus any lines already read.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SmsLogReader {
    public static String readSmsLog(Activity activity,DatabaseInitializer appConfig, DatabaseHelper database )
    {
        ContentValues conf = DatabaseInitializer.readConfigValues(activity);
        if(conf == null) return "";

        String smsLogPath = conf.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if(smsLogPath == null) return "";

        // Only the shown path drops backslash-mnt sequences; the file is opened with the path as
        // stored.
        String str = activity.getResources().getString(R.string.text_File)+":  "+ smsLogPath.replace("\\mnt","")+"/" + activity.getResources().getString(R.string.text_smsLogFileName) +"\n\n";

        try {
            FileInputStream fis =new FileInputStream( smsLogPath+"/"+  activity.getResources().getString(R.string.text_smsLogFileName) );
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = reader.readLine()) != null) str+=( line.replace("\t", "      ")+"\n");
            reader.close();
            fis.close();
        }
        catch ( Exception e) {}

        return  str;
    }
}

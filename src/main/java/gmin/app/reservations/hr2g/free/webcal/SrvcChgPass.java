package gmin.app.reservations.hr2g.free.webcal;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.hr2g.free.R;

import java.net.HttpURLConnection;

import app.drive.backup.NetworkChecker;
import app.backup.DatabaseInitializer;
import app.backup.ProductExpiry;

/**
 * Changes the password of the calendar folder on the web calendar server and reports to ActWebCal
 * (local broadcast "<pkg>.chpr", extras "rc" 0 = ok and "np" = the new password, which ActWebCal
 * then saves).
 *
 * Request: as SrvcGetServerDir, with act=chp, cosd (folder id), cop (md5 of the saved password)
 * and ncop (md5 of the new one); the server answers 200 when the change is made.
 */
public class SrvcChgPass extends IntentService {

    public SrvcChgPass() {
        super("XHWCHP");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SrvcGetServerDir.startForegroundNotice(this);

        String newPass = (intent == null) ? null : intent.getStringExtra("newp");
        String subDir = DatabaseInitializer.readConfigValue(this, getString(R.string.appCfg_webCal_subDir));
        String pass = DatabaseInitializer.readConfigValue(this, getString(R.string.appCfg_webCal_pass));
        int rc;
        // Folder ids and passwords shorter than 3 characters are refused, as the upload refuses them.
        if (!ProductExpiry.isWebcalActive(getApplicationContext())
                || subDir == null || subDir.length() < 3 || pass == null || pass.length() < 3
                || newPass == null || newPass.length() < 3) {
            rc = 101;
        } else if (!new NetworkChecker().isNetworkAvailable(this)) {
            rc = 3;
        } else {
            int status = SrvcGetServerDir.request(this, new String[] {
                    "act", "chp",
                    "cosd", subDir,
                    "cop", SrvcGetServerDir.md5Hex(pass),
                    "ncop", SrvcGetServerDir.md5Hex(newPass) }, new StringBuilder());
            rc = (status == HttpURLConnection.HTTP_OK) ? 0 : 102;
        }

        Intent result = new Intent(getApplicationContext().getPackageName() + ".chpr");
        result.putExtra("rc", rc);
        result.putExtra("np", newPass);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
    }
}

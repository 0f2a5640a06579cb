package gmin.app.reservations.hr2g.free.webcal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import java.net.URL;

import app.backup.ThemeUtils;

/**
 * Tells how customers see the web calendar and shows its public address: the server of the
 * appCfg_webCal_serverUrl setting plus the calendar folder ("sdr"). The address can be opened or sent.
 */
public class ActWebCalUsageInfo extends Activity {

    private String calendarUrl = null;

    /**
     * @return the public calendar address, or null while no folder exists on the server
     */
    private String buildCalendarUrl(String subDir) {
        if (subDir == null || subDir.isEmpty()) {
            return null;
        }
        try {
            URL server = new URL(SrvcGetServerDir.serverUrl(this));
            return new URL(server.getProtocol(), server.getHost(), server.getPort(), "/" + subDir + "/").toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_web_cal_usage_info);

        calendarUrl = buildCalendarUrl(getIntent() == null ? null : getIntent().getStringExtra("sdr"));
        if (calendarUrl == null) {
            ((TextView) findViewById(R.id.url_tv)).setText(getString(R.string.text_WebCalNotCreatedYet));
            findViewById(R.id.open_btn).setEnabled(false);
            findViewById(R.id.share_btn).setEnabled(false);
        } else {
            ((TextView) findViewById(R.id.url_tv)).setText(calendarUrl);
        }

        findViewById(R.id.open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(calendarUrl)));
            }
        });
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, calendarUrl);
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.text_Send)));
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

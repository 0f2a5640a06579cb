/*
 * Shows the log text built by SmsLogReader.readSmsLog from a DatabaseInitializer and a
 * DatabaseHelper made in onCreate. refreshLog runs on every onStart, so the text is reloaded each
 * time the screen comes to the front, and then it scrolls to the end. The helper is closed in
 * onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.backup.DatabaseInitializer;
import app.backup.DatabaseHelper;
import app.backup.SmsLogReader;

public class LogViewActivity  extends Activity  {
    private DatabaseInitializer logSource=null;
    private DatabaseHelper logDb=null;
    Activity activity=LogViewActivity.this;
    long lastLogId=-1;

    /**
     * Replaces the header and body text with a fresh read, then scrolls to the bottom.
     */
    private void refreshLog() {
        ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SmsLogFile));

        ((TextView) findViewById(R.id.textView)).setText(SmsLogReader.readSmsLog(activity, logSource, logDb));
        ((TextView) findViewById(R.id.textView)).invalidate();
        // Posted so the scroll runs after layout, when the child's bottom reflects the new text.
        findViewById(R.id.center_layout).post(new Runnable() {
            @Override
            public void run() {
                ((ScrollView) findViewById(R.id.center_layout)).scrollTo(0, ((ScrollView) findViewById(R.id.center_layout)).getChildAt(0).getBottom());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.log_view_act);
        this.logSource= new DatabaseInitializer(activity);
        // Built on the application context; onDestroy closes it.
        this.logDb=new DatabaseHelper(this.getApplicationContext());
        ((Button)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { finish();}
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(logDb!=null) logDb.close();
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Refreshing in onStart rather than onCreate shows new log entries after returning from
        // another screen.
        refreshLog();
    }
}

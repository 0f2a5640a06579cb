/*
 * Shows a dialog-themed screen with a fixed message string, and its one button closes it with
 * RESULT_CANCELED.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import app.backup.ThemeUtils;

public class InfoDialogAct extends Activity {
    Activity activity = InfoDialogAct.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme is applied first; requestWindowFeature must still come before
        // setContentView.
        ThemeUtils.applyDialogTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_popup_act_dlg);

        TextView messageView = (TextView) findViewById(R.id.msg_tv);
        messageView.setText(getString(R.string.text_PurchaseRenewalRquiredEx));

        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling is the only outcome, so callers never get RESULT_OK from this screen.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}

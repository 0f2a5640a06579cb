package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import app.backup.DatabaseHelper;
import app.backup.DeleteConfirmDialog;
import app.backup.ServiceTable;
import app.backup.ThemeUtils;

/**
 * Edits one service row: name, note, price, default duration in minutes, enabled and default.
 * Extra "id" is the service, -1 for a new one. RESULT_OK (with "id") after a save or a delete,
 * RESULT_CANCELED on cancel.
 */
public class ServiceEditAct extends Activity {
    Activity activity = this;
    DatabaseHelper dbHelper = null;
    long serviceId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_edit_act);

        dbHelper = new DatabaseHelper(getApplicationContext());
        serviceId = getIntent().getLongExtra("id", -1);

        ContentValues values = ServiceTable.getValuesById(serviceId, activity, dbHelper);
        if (values.size() > 0) {
            ((EditText) findViewById(R.id.srvc_name_et)).setText(values.getAsString(getString(R.string.tc_srvc_name)));
            ((EditText) findViewById(R.id.srvc_note_et)).setText(values.getAsString(getString(R.string.tc_srvc_note)));
            ((EditText) findViewById(R.id.srvc_price_et)).setText("" + values.getAsDouble(getString(R.string.tc_srvc_price)));
            ((EditText) findViewById(R.id.srvc_dur_et)).setText("" + values.getAsInteger(getString(R.string.tc_srvc_def_dur_mins)));
            ((CheckBox) findViewById(R.id.srvc_enabled_cb)).setChecked(values.getAsInteger(getString(R.string.tc_srvc_enabled)) != 0);
            ((CheckBox) findViewById(R.id.srvc_default_cb)).setChecked(values.getAsInteger(getString(R.string.tc_srvc_is_default)) != 0);
        } else {
            // a new service starts enabled, as the table's column default
            serviceId = -1;
            ((CheckBox) findViewById(R.id.srvc_enabled_cb)).setChecked(true);
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveService();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteConfirmDialog.showDeleteDialog(v, "?", "", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 != R.id.ok_btn)
                            return false;
                        ServiceTable.deleteById(serviceId, activity, dbHelper);
                        finishWithResult();
                        return false;
                    }
                }, false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null)
            dbHelper.close();
    }

    private void saveService() {
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tc_srvc_name), ((EditText) findViewById(R.id.srvc_name_et)).getText().toString().trim());
        values.put(getString(R.string.tc_srvc_note), ((EditText) findViewById(R.id.srvc_note_et)).getText().toString().trim());
        // an empty or unreadable number is stored as 0
        double price = 0;
        int duration = 0;
        try {
            price = Double.parseDouble(((EditText) findViewById(R.id.srvc_price_et)).getText().toString().trim());
        } catch (NumberFormatException e) {}
        try {
            duration = Integer.parseInt(((EditText) findViewById(R.id.srvc_dur_et)).getText().toString().trim());
        } catch (NumberFormatException e) {}
        values.put(getString(R.string.tc_srvc_price), price);
        values.put(getString(R.string.tc_srvc_def_dur_mins), duration);
        values.put(getString(R.string.tc_srvc_enabled), ((CheckBox) findViewById(R.id.srvc_enabled_cb)).isChecked() ? 1 : 0);
        values.put(getString(R.string.tc_srvc_is_default), ((CheckBox) findViewById(R.id.srvc_default_cb)).isChecked() ? 1 : 0);

        if (serviceId == -1)
            serviceId = ServiceTable.insert(values, activity, dbHelper);
        else
            ServiceTable.update2(serviceId, values, activity, dbHelper);
        finishWithResult();
    }

    private void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("id", serviceId);
        setResult(RESULT_OK, result);
        finish();
    }
}

package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import widgets.ContactCheckBox;

import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.PersonRecord;
import app.backup.ThemeUtils;

/**
 * Picks customers from a check box list. Extra "ct" says what is returned: 1 the phone numbers,
 * 2 the e-mail addresses (only customers that have one are listed); without it, the customer ids.
 * The result holds "iss", the picked values joined by commas with no spaces, and "svi" echoed.
 */
public class SelPersonsAct extends Activity {
    Activity activity = this;
    DatabaseHelper dbHelper = null;
    int contactType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_persons_act);

        findViewById(R.id.filter_row_rl).setVisibility(View.GONE);
        findViewById(R.id.add_btn).setVisibility(View.GONE);

        dbHelper = new DatabaseHelper(this.getApplicationContext());
        contactType = getIntent().getIntExtra("ct", 0);

        findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("svi", getIntent().getIntExtra("svi", -1));
                result.putExtra("iss", collectSelection());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        listPersons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null)
            dbHelper.close();
    }

    // one row per customer whose contact flags (bit 1 phone, bit 2 e-mail) allow the wanted type
    private void listPersons() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.data_rows_ll);
        ll.removeAllViews();
        ArrayList<PersonRecord> customers = CustomerDb.loadCustomerList(activity, dbHelper);
        if (customers == null)
            return;

        int textColor = ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor);
        LayoutParams lpParams = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.edit_text_height));
        lpParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        lpParams.gravity = Gravity.CENTER_VERTICAL;

        for (PersonRecord pr : customers) {
            int flags = CustomerDb.getContactFlags(pr.getPersonId(), activity, dbHelper);
            if (contactType == 1 && (flags & 0x01) == 0)
                continue;
            if (contactType == 2 && (flags & 0x02) == 0)
                continue;

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);

            ContactCheckBox cb = new ContactCheckBox(activity, pr.getPersonId());
            cb.setButtonDrawable(ThemeUtils.getThemeResourceId(activity, R.attr.cb_custom));
            row.addView(cb, lpParams);

            String label = pr.getValues().getAsString(getString(R.string.tc_user_surname));
            if (!label.isEmpty())
                label += " ";
            label += pr.getValues().getAsString(getString(R.string.tc_user_name));
            if (contactType == 1)
                label += "  /  " + pr.getValues().getAsString(getString(R.string.tc_user_tel_no));
            else if (contactType == 2)
                label += "  /  " + pr.getValues().getAsString(getString(R.string.tc_user_email));
            TextView tv = new TextView(activity);
            tv.setText(label);
            ThemeUtils.setTextViewAppearance(activity, tv, R.style.dataForm_labelStyle);
            tv.setTextColor(textColor);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(tv, lpParams);

            ll.addView(row);
        }
    }

    // the phone numbers (ct 1), e-mail addresses (ct 2) or ids of the checked customers
    private String collectSelection() {
        String result = "";
        LinearLayout ll = (LinearLayout) findViewById(R.id.data_rows_ll);
        for (int i = 0; i < ll.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) ll.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (!(row.getChildAt(j) instanceof ContactCheckBox) || !((ContactCheckBox) row.getChildAt(j)).isChecked())
                    continue;
                long personId = ((ContactCheckBox) row.getChildAt(j)).personId;
                String value = "" + personId;
                if (contactType == 1 || contactType == 2) {
                    ContentValues cv = CustomerDb.loadCustomerValues(personId, activity, dbHelper);
                    if (cv == null)
                        continue;
                    value = cv.getAsString(getString(contactType == 1 ? R.string.tc_user_tel_no : R.string.tc_user_email)).trim();
                }
                if (result.length() > 0)
                    result += ",";
                result += value;
            }
        }
        return result;
    }
}

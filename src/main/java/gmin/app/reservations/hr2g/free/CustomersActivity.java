/*
 * Shows a filterable list of customers, one row per summary string from UserRecords, where each
 * string is pipe-delimited with the id first. refreshList rebuilds every row on each keystroke in
 * the filter field and again on start, resume, configuration change and whenever a started
 * activity returns. Tapping a row either returns that customer's id to the caller (pick mode,
 * enabled by the "ppm" extra) or stores the row's CustomerRowView in selectedRow and opens an
 * action popup. The popup's buttons all go through onItemActionClick, which reads the customer id
 * from selectedRow, so a row must be selected before any action runs.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.map.MapCustomersOSMAct;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr2g.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import ui.DialogBuilder;
import ui.DisplayUtils;

import app.backup.DatabaseHelper;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;
import app.backup.UserRecords;
import app.backup.ContactActions;
import app.backup.PermissionHelper;
import app.backup.DatabaseInitializer;
import app.backup.PhoneActions;
import app.backup.ServantDao;
import app.backup.CustomerDb;

import widgets.CustomerRowView;

public class CustomersActivity extends Activity {

    /**
     * Request code for the location map started from the popup; onActivityResult does not check
     * request codes, so this result refreshes the list like any other.
     */
    private final int locationRequestCode = 12934;
    /**
     * Opened in onCreate, closed in onDestroy, and passed to every data helper that loads customer
     * rows, icons, contact values or coordinates.
     */
    private DatabaseHelper db = null;
    private DatabaseInitializer prefs = null;
    private Handler handler = null;

    /**
     * Container that refreshList empties and refills; each child is one horizontal customer row.
     */
    LinearLayout rowsLayout = null;
    AutoCompleteTextView filterInput = null;
    /**
     * Summary strings from the latest refresh, each split on "|" into id, three text fields and an
     * optional icon key.
     */
    String[] rows = null;

    /**
     * Alias of this, for use inside the anonymous listeners where this would mean the listener.
     */
    Activity activity = this;

    // "ppm" mode: a row click returns the customer id instead of opening the item menu
    private boolean pickMode = false;

    private FooterAnimator syncHelper;
    /**
     * Loaded once in onCreate; the popup reads the GSM flag from this copy to decide whether SMS
     * and call get listeners.
     */
    static ContentValues configValues;
    /**
     * Set when a row is tapped outside pick mode; the popup and onItemActionClick read its
     * customerId, and it stays null until the first tap, which the permission callback checks.
     */
    CustomerRowView selectedRow = null;

    /**
     * Rebuilds every row from the database, keeping only rows where a text field contains the
     * filter, ignoring case. Each row is a color box sized by the grpColorBox dimensions, then a
     * CustomerRowView label carrying the customer id.
     */
    private void refreshList(String filter) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);

        // Fixed-size color box, vertically centered, with dialog_layout_padding on its left and
        // formInputLabel_paddingV on its right.
        LayoutParams vlp = new LayoutParams(this.getResources()
                .getDimensionPixelSize(R.dimen.grpColorBox_w),
                this.getResources().getDimensionPixelSize(
                        R.dimen.grpColorBox_h));
        vlp.setMargins(this.getResources().getDimensionPixelSize(
                        R.dimen.dialog_layout_padding),
                0,
                this.getResources().getDimensionPixelSize(
                        R.dimen.formInputLabel_paddingV)
                        * 1, 0);
        vlp.gravity = Gravity.CENTER_VERTICAL;

        // Maps a numeric key from the summary's fifth field to a drawable resource used as the
        // row's color box.
        HashMap<Long, Integer> iconsMap = ServantDao.getIdToSelectorMap(
                activity, db);
        final int textColor = ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor);

        rows = UserRecords.listUserSummaries(getApplicationContext(), db);

        // Required because this runs many times per screen; without it each refresh would append a
        // second copy of the list.
        rowsLayout.removeAllViews();

        // Screen width less twice the dialog margin; used as the row's minimum width so rows
        // stretch across the list.
        int maxTxtW = DisplayUtils.getScreenWidth(activity) - 2*getResources()
                .getDimensionPixelSize(R.dimen.dialog_layout_margin);
        if (rows != null) {

            // With no filter, ".*" accepts every row; otherwise the lowercased filter is wrapped
            // in Pattern.quote so regex characters match literally, e.g. "a.b" becomes
            // ".*\Qa.b\E.*" and only matches text containing exactly "a.b".
            String pattern = ".*";
            if (filter != "") {
                pattern = ".*" + Pattern.quote(filter.toLowerCase()) + ".*";
            }

            for (String s : rows) {

                // "[|]" is a character class, so the pipe splits literally instead of acting as
                // regex alternation; strings with fewer than four fields are skipped.
                String[] words = s.split("[|]");
                if (words.length < 4)
                    continue;

                // A non-numeric id leaves -1, which the check below skips; the final copy is
                // needed so the click listener can capture it.
                long parsedId = -1;
                try {
                    parsedId = Long.parseLong(words[0]);
                } catch (Exception e) {
                }
                final long customerId = parsedId;

                if (customerId < 0)
                    continue;

                // matches() tests the whole string, which the leading and trailing ".*" turn into
                // a contains test on fields one to three.
                if (words[1].toLowerCase().matches(pattern)
                        || words[2].toLowerCase().matches(pattern)
                        || words[3].toLowerCase().matches(pattern)) {

                    View cImage = new View(activity);
                    cImage.setClickable(false);
                    // A missing fifth field, a non-numeric key or a key absent from the map (null
                    // unboxed to int) all throw here and are swallowed, leaving the box without a
                    // background.
                    try {
                        cImage.setBackgroundResource(iconsMap.get(Long.parseLong(words[4].trim())));
                    } catch (Exception e) {
                    }

                    final LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setBackgroundResource(ThemeUtils.getThemeDrawable(activity, R.attr.todoRowBackground));
                    // Outside pick mode, the listener scans the row's children for the
                    // CustomerRowView and opens the popup anchored on it; in pick mode it returns
                    // the id under "pid" with RESULT_OK and closes this screen.
                    row.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!pickMode) {
                                for (int k = 0; k < row.getChildCount(); k++) {
                                    if (row.getChildAt(k) instanceof CustomerRowView) {
                                        selectedRow = (CustomerRowView) row
                                                .getChildAt(k);
                                        showCustomerItemMenuPopup(selectedRow);
                                        return;
                                    }
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("pid", customerId);
                                setResult(RESULT_OK, intent);
                                finish();

                            }
                        } // end onClick(View)
                    });

                    row.setPadding(activity.getResources()
                            .getDimensionPixelSize(R.dimen.dialog_btn_margin),
                            activity.getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.dialog_btn_margin),
                            activity.getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.dialog_btn_margin),
                            activity.getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.dialog_btn_margin));

                    // The color box goes in first and the label second, which is the child order
                    // the click listener scans.
                    row.addView(cImage, vlp);

                    // Label is fields one and two joined by a space, plus "  /  " and field three
                    // when that field isn't blank, e.g. "7|Ab|Cd|123|3" shows "Ab Cd  /  123".
                    String txt1 = words[1] + " " + words[2];
                    if (words.length > 3 && !words[3].trim().isEmpty())
                        txt1 += "  /  " + words[3];

                    // Carries the parsed id so popup actions can read it back through
                    // selectedRow.customerId.
                    CustomerRowView txt = new CustomerRowView(
                            getApplicationContext(), customerId);
                    ThemeUtils.applyStyle(activity, txt, R.style.dataForm_labelStyle);

                    txt.setTextColor(textColor);
                    txt.setSingleLine(true);
                    txt.setGravity(Gravity.CENTER_VERTICAL);
                    txt.setText(txt1);

                    // set searched filter highlighted
                    highlightMatches(txt);

                    // Content description "cu_" plus the raw id text, e.g. "cu_7".
                    String eTxt = words[0] + "";

                    txt.setContentDescription("cu_" + eTxt);
                    txt.setPadding(activity.getResources()
                            .getDimensionPixelSize(
                                    R.dimen.dialog_layout_padding), activity
                            .getResources().getDimensionPixelSize(
                                    R.dimen.dialog_btn_margin), activity
                            .getResources().getDimensionPixelSize(
                                    R.dimen.dialog_btn_margin), activity
                            .getResources().getDimensionPixelSize(
                                    R.dimen.dialog_btn_margin));

                    // Minimum width is applied only when the computed width exceeds 100 pixels.
                    if (maxTxtW > 100)
                        row.setMinimumWidth(maxTxtW);
                    row.addView(txt);

                    rowsLayout.addView(row, lp);

                }
            }
        }

        // Requests a redraw after the children were replaced.
        rowsLayout.invalidate();
    }

    /**
     * Colors each case-insensitive occurrence of the filter field's current text in the label with
     * the theme's textGreenColor; it reads the field directly rather than taking the filter as a
     * parameter.
     */
    private void highlightMatches(TextView curTxt) {

        Spannable strSpan = new SpannableString(curTxt.getText());

        AutoCompleteTextView filterInput = (AutoCompleteTextView) findViewById(R.id.cu_filter_input);
        String txt = filterInput.getText().toString();

        if (txt == null || txt.isEmpty())
            return;

        final int mainColor = ThemeUtils.getThemeColor(activity, R.attr.textGreenColor);

        // Filters shorter than two non-space characters get no coloring, e.g. "a" lists matching
        // rows but leaves their text plain.
        if (txt != null && txt.trim().length() < 2)
            return;

        List<Integer> matches = new ArrayList<Integer>();

        int c = 0, i = 0, count = 0;
        matches.clear();
        // Each search resumes one character past the previous hit, so overlapping hits are found:
        // "aa" in "aaa" colors positions 0-2 and 1-3; when indexOf returns -1 the cursor jumps to
        // the end and the loop stops.
        while (c < curTxt.getText().length()) {
            i = curTxt.getText().toString().toLowerCase()
                    .indexOf(txt.toLowerCase(), c);
            if (i >= 0) {
                matches.add(count, new Integer(i));
                strSpan.setSpan(new ForegroundColorSpan(mainColor), i,
                        i + txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                c = i + 1;
                count++;
            } else
                c = curTxt.getText().length();
        }

        // Replaces the label text with the spanned copy so the colors show.
        curTxt.setText(strSpan);

    }

    /**
     * Runs the popup action named by the clicked view's id for the customer in selectedRow and
     * always returns true. Edit, search and timeline start activities; email, SMS and call load
     * the customer's values and fill the message template; the contact-dialog buttons show a
     * dialog for the phone number.
     */
    public boolean onItemActionClick(View v) {

        Intent utilIntent = null;
        Intent chooser = null;
        switch (v.getId()) {
            // Started for a result so that returning from the editor triggers onActivityResult and
            // reloads the list.
            case (R.id.edit_btn):

                utilIntent = new Intent(getApplicationContext(),
                        CreateUserActivity.class);
                utilIntent.putExtra("user_db_id", selectedRow.customerId);
                startActivityForResult(
                        utilIntent,
                        getApplicationContext().getResources().getInteger(
                                R.integer.ADD_USER_ACTIVITY_ID));

                break;
            case (R.id.sms_btn):
            case (R.id.email_btn):
            case (R.id.call_btn):

                // If the customer's values can't be loaded, the action does nothing.
                ContentValues vals = CustomerDb.loadCustomerValues(selectedRow.customerId,
                        activity, db);
                if (vals == null)
                    break;
                String tel = vals.getAsString(
                        getApplicationContext().getResources().getString(
                                R.string.tc_user_tel_no)).trim();

                // Fills the simple message template: each first-name, name and signature
                // placeholder is replaced by the display name in variant 0, variant 1 and the
                // configured SMS signature.
                String msg = DatabaseInitializer.readConfigValue(this, getString(R.string.appCfg_msgSimpleTemplate))
                        .replace(getString(R.string.smsPattern_fname),CustomerDb.getCustomerDisplayName(activity, db, selectedRow.customerId, 0))
                        .replace(getString(R.string.smsPattern_name),CustomerDb.getCustomerDisplayName(activity, db, selectedRow.customerId, 1))
                        .replace(getString(R.string.smsPattern_signature),DatabaseInitializer.readConfigValue(this, getString(R.string.app_cfg_param_sms_sign)));

                if (v.getId() == R.id.email_btn) {

                    String email = vals.getAsString(
                                    getString(R.string.tc_user_email))
                            .trim();

                    // An address shorter than four characters counts as none, and no mail is
                    // started.
                    if (email.length() < 4)
                        break;
                    String[] recipients = new String[]{email};
                    Intent emailIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    // set the type to 'email'
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            recipients);
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            " ... ?");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

                    // Only this branch sets chooser; it is started after the switch so the user
                    // picks the mail app.
                    chooser = Intent.createChooser(
                            emailIntent,
                            getResources().getString(
                                    R.string.text_email));
                } else {
                    if (v.getId() == R.id.sms_btn) {

                        // A number shorter than four characters counts as none, and nothing is
                        // sent.
                        if (tel.length() < 4)
                            break;

                        PhoneActions.sendSms(this, tel, msg, false);

                        break;
                    } else if (v.getId() == R.id.call_btn) {

                        if (tel.length() < 4)
                            break;

                        PhoneActions.dialNumber(this, tel);

                        break;
                    } else
                        break;
                }
                break;


            // Both the button and its container id lead here. The label is the surname field, with
            // the name field appended after a space when the surname text isn't empty.
            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll:

                ContentValues contVals = CustomerDb.loadCustomerValues(selectedRow.customerId,
                        activity, db);
                if (contVals == null)
                    break;

                String customerTel = contVals.getAsString(
                        getApplicationContext().getResources().getString(
                                R.string.tc_user_tel_no)).trim();
                String customerName = "" + contVals.getAsString(
                        getString(R.string.tc_user_surname));
                if (!customerName.isEmpty())
                    customerName += " " + contVals.getAsString(
                            getString(R.string.tc_user_name));


                ContactActions.showContactDialog(this, customerTel, customerName);

                break;

            // Opens reservation search with the customer id passed as "cid".
            case R.id.search_btn:
                utilIntent = new Intent(getApplicationContext(),
                        SearchRsv_v2.class);
                utilIntent.putExtra("cid", selectedRow.customerId);
                startActivity(utilIntent);

                break;

            // Passes the id boxed as a Long under "pi"; returning from the timeline refreshes the
            // list through onActivityResult.
            case R.id.timeline_btn:
                utilIntent = new Intent(this.activity, ActTimeLine.class);
                utilIntent.putExtra("pi", new Long(selectedRow.customerId));
                startActivityForResult(utilIntent, 19492);

                break;

            default: {
            }
            ;
        }

        // Null for every action except email.
        if (chooser != null)
            startActivity(chooser);

        return true;

    }

    /**
     * Runs for any request code: hides the progress overlay the location button shows, then
     * reloads. Android calls this just before onResume, which reloads again using the filter text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the layout has no overlay, findViewById returns null and the exception is swallowed.
        try {
            findViewById(R.id.running_circle_progress_rl).setVisibility(
                    RelativeLayout.GONE);
        } catch (Exception e) {
        }

        CustomerDb.clearCustomerFooter(activity, db);

        // An empty filter lists every customer, whatever text is still in the filter field.
        refreshList("");
    }

    /**
     * Rebuilds the rows after a configuration change, keeping the trimmed filter text, so row
     * widths follow the new screen width.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);

        TextView txt1 = filterInput;

        refreshList(txt1 != null && txt1.getEditableText().toString() != null ? txt1
                .getEditableText().toString().trim() : "");

    }

    /**
     * Sets up the theme, layout, database and listeners; the list itself is first filled by
     * onStart and onResume, which run after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);

        getIntent();

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers_list);

        // The "ppm" extra turns on pick mode and hides the import button; the import listener is
        // attached only when pick mode is off.
        if(getIntent()!= null && getIntent().hasExtra("ppm")){
            this.pickMode = getIntent().getBooleanExtra("ppm",false);
            /**DISABLE IMPORT BUTTON*/
            findViewById(R.id.import_btn).setVisibility(View.GONE);
        }


        // These must exist before onStart calls refreshList and before any popup reads
        // configValues.
        db = new DatabaseHelper(getApplicationContext());
        prefs = new DatabaseInitializer(getApplicationContext());
        configValues = DatabaseInitializer.readConfigValues(getApplicationContext());

        setTitle(getApplicationContext().getResources().getString(
                        R.string.app_name));

        handler = new Handler();

        rowsLayout = (LinearLayout) findViewById(R.id.customerRows_layout);

        filterInput = (AutoCompleteTextView) findViewById(R.id.cu_filter_input);
        filterInput.setHint(getApplicationContext().getResources().getString(
                R.string.text_name_tel_prompt));

        // Each keystroke rebuilds the list with the raw, untrimmed text, while onResume and
        // onConfigurationChanged trim it first.
        filterInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                refreshList("" + s);
            }
        });

        ImageButton mainMapBtn = (ImageButton) findViewById(R.id.map_btn);
        mainMapBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that coming back from the customers map reloads the
                // list.
                Intent mainMapIntent = new Intent(CustomersActivity.this, MapCustomersOSMAct.class);
                startActivityForResult(mainMapIntent,
                        getResources().getInteger(R.integer.MAINMAP_VIEW_ACT_ID));
            }
        });

        ImageButton addUserBtn = (ImageButton) findViewById(R.id.add_new_btn);
        addUserBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent utilIntent = new Intent(getApplicationContext(),
                        CreateUserActivity.class);
                // Passes -1 as the id, while the edit action passes the selected customer's id.
                utilIntent.putExtra("user_db_id", -1);
                startActivityForResult(
                        utilIntent,
                        getApplicationContext().getResources().getInteger(
                                R.integer.ADD_USER_ACTIVITY_ID));
            }
        });

        if(!pickMode) {
            View importPhoneBtn = findViewById(R.id.import_btn);
            importPhoneBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent utilIntent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
                    startActivity(utilIntent);
                }
            });
        }

        // Footer menu is built once per activity instance.
        syncHelper = new FooterAnimator();
        syncHelper.setupFooterMenu(activity);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database; listeners must not reach refreshList after this.
        db.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // When the helper returns 0 and a row was selected earlier, the saved CustomerRowView is
        // clicked again.
        if (PermissionHelper.onPermissionResult(this, new Handler(),
                requestCode, permissions, grantResults) == 0 && selectedRow != null)
            selectedRow.performClick();

    }

    /**
     * Reloads using the trimmed filter text, so a typed filter survives leaving and returning to
     * the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        CustomerDb.clearCustomerFooter(activity, db);

        TextView txt1 = filterInput;
        refreshList(txt1 != null && txt1.getEditableText().toString() != null ? txt1
                .getEditableText().toString().trim() : "");

    }

    /**
     * Hides the progress overlay and reloads with no filter; onResume follows at once and reloads
     * again with the current filter text.
     */
    @Override
    protected void onStart() {

        super.onStart();

        try {
            findViewById(R.id.running_circle_progress_rl).setVisibility(
                    RelativeLayout.GONE);
        } catch (Exception e) {
        }

        CustomerDb.clearCustomerFooter(activity, db);

        refreshList("");

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the action popup for the tapped label, titled with its text, then shows it anchored
     * on that label. Each action button first dismisses the popup and then passes itself to
     * onItemActionClick, whose switch then sees the button's id. The id of the customer it serves
     * comes from selectedRow, not from the clicked view.
     */
    public void showCustomerItemMenuPopup(View clickedView) {
        final TextView customerItemName = (TextView) clickedView;

        final DialogBuilder dialog = new DialogBuilder();

        dialog.setContentLayout(activity, R.layout.cu_list_item_dialog);

        final View dialogView = dialog.getContentView();
        final PopupWindow popup = dialog.getPopupWindow();

        dialog.setTitle(customerItemName.getText().toString());

        dialogView.findViewById(R.id.edit_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popup.dismiss();
                onItemActionClick(arg0);
            }
        });


        dialogView.findViewById(R.id.search_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popup.dismiss();
                onItemActionClick(arg0);
            }
        });
        dialogView.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

        dialogView.findViewById(R.id.timeline_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popup.dismiss();
                onItemActionClick(arg0);
            }});

        // GSM flag read fresh from config; the SMS and call rows stay visible only if this value
        // and the configValues copy are both "Y", the device can handle each one, and contact flag
        // bit 1 is set.
        boolean useGsm = DatabaseInitializer.readConfigValue(this, getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

        // hide GSM actions the device or settings can't support
        if (!useGsm
                || !PhoneActions.isVoiceCapable(activity))
            dialogView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);

        if(!useGsm
                || !PhoneActions.isSmsCapable(this))
            dialogView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);

        // Bit flags: bit 2 enables email and bit 1 enables SMS, call and the contact dialog, e.g.
        // 3 shows all of them and 2 shows only email.
        int cTypes = CustomerDb.getContactFlags(selectedRow.customerId, activity, db);
        if ((cTypes & 2) != 0)
            ((Button) dialogView.findViewById(R.id.email_btn)).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                    onItemActionClick(v);
                }
            });
        else
            dialogView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);

        if (configValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") && (cTypes & 1) != 0) {
            ((Button) dialogView.findViewById(R.id.sms_btn)).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                    onItemActionClick(v);
                }
            });
            ((Button) dialogView.findViewById(R.id.call_btn)).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                    onItemActionClick(v);
                }
            });

        } else {
            dialogView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
            dialogView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }

        if(ContactActions.isWhatsAppInstalled(activity)){

            if((cTypes & 1) != 0) {
                dialogView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {

                        popup.dismiss();
                        onItemActionClick(v);

                    }});
            } else
                dialogView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);

        } else {
            dialogView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        Button gpsLocBtn = (Button) dialogView
                .findViewById(R.id.gpsloc_btn);
        // Coordinates of -1 for both lat and lng mean no stored location and hide the button; a
        // single -1, such as lat -1 with lng 20, still shows it.
        final ContentValues coords = CustomerDb.getCustomerCoordinates(
                selectedRow.customerId, activity, db);
        if (coords.getAsDouble("lat") == -1
                && coords.getAsDouble("lng") == -1) {
            dialogView.findViewById(R.id.gpsloc_btn_ll).setVisibility(
                    View.GONE);
        } else {
            gpsLocBtn.setVisibility(View.VISIBLE);
            gpsLocBtn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));

            gpsLocBtn.setEnabled(true);
            gpsLocBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    popup.dismiss();
                    if (coords.getAsDouble("lat") == -1
                            && coords.getAsDouble("lng") == -1)
                        return;

                    ((RelativeLayout) findViewById(R.id.running_circle_progress_rl))
                            .setVisibility(RelativeLayout.VISIBLE);

                    // The progress overlay shown just before this stays until onActivityResult or
                    // onStart hides it.
                    Intent locIntent = new Intent(getApplicationContext(),
                            MapItemLocationAct.class);
                    locIntent.putExtra("lat",
                            coords.getAsDouble("lat"));
                    locIntent.putExtra("lng",
                            coords.getAsDouble("lng"));

                    startActivityForResult(locIntent, locationRequestCode);

                }
            });
            dialogView.findViewById(R.id.gpsloc_btn_ll).setVisibility(
                    View.VISIBLE);
        }

        // Shows the popup next to the tapped label using the theme's popup style.
        dialog.showAtAnchor(activity, clickedView, ThemeUtils.getPopupStyle(activity));

    }

}

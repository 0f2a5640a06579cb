/*
 * Shows a popup listing the persons on one appointment and lets the user contact them.
 * showMessageDialog loads the appointment, fills items_list_ll with one row per loadable person,
 * separated by divider Buttons, and wires each row by mode, action and itemMenuId. A row either
 * acts on a tap (dial, contact dialog, timeline, single e-mail or SMS) or carries a checkbox, with
 * an OK button that sends one message to every checked person. The private helpers walk
 * items_list_ll again at click time to read the checkbox states. buildMessage fills a configured
 * template and reads the static dateText, so updateDateText must run first.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.ReservationMapHelper;
import gmin.app.reservations.hr2g.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.Calendar;

import ui.DialogBuilder;
import widgets.ContactCheckBox;

public class MsgDialogs {

    /**
     * Start date and time of the appointment last opened, formatted by updateDateText and read by
     * buildMessage. Being static, it keeps the previous dialog's value until updateDateText runs
     * again.
     */
    private static String dateText = "";

    /**
     * Joins one contact column of every checked person, using commas with no spaces and no
     * trailing separator. mode 3 reads the e-mail column and mode 4 the phone column. Any other
     * mode leaves columnName empty, so nothing is appended and the result is "". For example, two
     * checked persons whose e-mail values are A and B give "A,B".
     */
    private static String collectContactField(View dlgView, Activity act, DatabaseHelper dbAdapter, int mode) {
        String result = "";
        String columnName = "";
        for (int i=0; i<((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildCount(); i++) {
            // items_list_ll holds divider Buttons as well as row LinearLayouts. Only the rows are
            // searched for checkboxes.
            if (((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i);
                for (int j=0; j<ll.getChildCount(); j++) {
                    if (ll.getChildAt(j) instanceof ContactCheckBox &&
                            ((ContactCheckBox)ll.getChildAt(j)).isChecked()) {
                        ContentValues contactValues = CustomerDb.loadCustomerValues(
                                ((ContactCheckBox)ll.getChildAt(j)).personId, act, dbAdapter);
                        // A checked person whose record no longer loads is skipped, so no empty
                        // entry is produced.
                        if (contactValues != null) {
                            columnName = "";
                            if (mode == 3)
                                columnName = act.getString(R.string.tc_user_email);
                            else if (mode == 4)
                                columnName = act.getString(R.string.tc_user_tel_no);
                            // Guards the modes other than 3 and 4, for which there is no column to
                            // read.
                            if (columnName.trim().length() > 0) {
                                if (result.length()>0 )
                                    result += ",";
                                result += contactValues.getAsString(columnName);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same walk as collectContactField, but it joins display names with ", ". The name format is
     * whatever nameType selects in getCustomerDisplayName. It takes a Context so that buildMessage
     * can call it.
     */
    private static String collectContactNames(View dlgView, Context act, DatabaseHelper dbAdapter, int nameType) {
        String result = "";
        for (int i=0; i<((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildCount(); i++) {
            if (((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout)((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i);
                for (int j=0; j<ll.getChildCount(); j++) {
                    // A person counts only if the box is checked and the customer record still
                    // loads. This matches the filter used by countCheckedItems.
                    if (ll.getChildAt(j) instanceof ContactCheckBox &&
                            ((ContactCheckBox)ll.getChildAt(j)).isChecked() &&
                            CustomerDb.loadCustomerValues(((ContactCheckBox)ll.getChildAt(j)).personId, act, dbAdapter)!=null) {
                        if (result.length()>0 )
                            result += ", ";
                        result += CustomerDb.getCustomerDisplayName(act, dbAdapter,
                            ((ContactCheckBox)ll.getChildAt(j)).personId, nameType);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts the checked boxes whose customer record loads. The OK handler sends nothing when this
     * count is zero.
     */
    private static int countCheckedItems(View dlgView, Activity act, DatabaseHelper dbAdapter) {
        int result = 0;
        for (int i=0; i<((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildCount(); i++) {
            if (((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout)((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i);
                for (int j=0; j<ll.getChildCount(); j++) {
                    if (ll.getChildAt(j) instanceof ContactCheckBox) {
                        if ( ((ContactCheckBox)ll.getChildAt(j)).isChecked() &&
                                CustomerDb.loadCustomerValues(((ContactCheckBox)ll.getChildAt(j)).personId, act, dbAdapter)!=null)
                            result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fills the configured message template. It substitutes the date with dateText, the duration
     * with the minutes between the start and end hour/minute fields, the GPS placeholder with the
     * stored latitude and longitude, then the names and the configured signature. String.replace
     * changes every occurrence, so a placeholder used twice is filled twice.
     */
    private static String buildMessage(View dlgView, Context act, ArrayList<Long> pl, ContentValues values,
                                       DatabaseHelper dbAdapter) {
        // dateText must already hold this appointment's date. Otherwise the text of an earlier
        // dialog, or "", is inserted.
        String result = DatabaseInitializer.readConfigValue(act,
                act.getString(R.string.appCfg_msgExtTemplate))
            .replace(act.getString(R.string.smsPattern_date), dateText);
        int duration = DateTimeFormats.minutesBetween(
                values.getAsInteger(act.getString(R.string.tc_rsv_hour)),
                values.getAsInteger(act.getString(R.string.tc_rsv_minute)),
                values.getAsInteger(act.getString(R.string.tc_rsv_end_hour)),
                values.getAsInteger(act.getString(R.string.tc_rsv_end_minute)));
        result = result.replace(act.getString(R.string.smsPattern_duration),
            DateTimeFormats.formatDuration(act, duration));
        result = result.replace(act.getString(R.string.smsPattern_gpsLocation),
                ReservationMapHelper.formatGpsCoordinates(
                values.getAsDouble(act.getString(R.string.tc_rsv_loc_lat)),
                values.getAsDouble(act.getString(R.string.tc_rsv_loc_lng))
        ));
        String surname = "", pName = "";
        // With exactly one person, both names come from that person's record. If the record is
        // missing or empty, both stay "" and the placeholders are simply removed.
        if (pl.size() == 1) {
            ContentValues customerValues = CustomerDb.loadCustomerValues(pl.get(0), act, dbAdapter);
            if (customerValues != null && customerValues.size()>0) {
                surname = customerValues.getAsString(act.getString(R.string.tc_user_surname));
                pName = customerValues.getAsString(act.getString(R.string.tc_user_name));
            }
        } else {
            // With several persons, the checked names are joined into only one placeholder. The
            // surname placeholder wins when the template has both, and the other placeholder is
            // then replaced with "". With zero persons this walks an empty list and yields "".
            if (result.contains(act.getString(R.string.smsPattern_fname)))
                surname = collectContactNames(dlgView, act, dbAdapter, 2);
            else if (result.contains(act.getString(R.string.smsPattern_name)))
                pName = collectContactNames(dlgView, act, dbAdapter, 2);
        }
        // These replacements run after both branches, so unfilled name placeholders never reach
        // the sent text.
        result = result.replace(act.getString(R.string.smsPattern_fname), surname);
        result = result.replace(act.getString(R.string.smsPattern_name), pName);
        String sigText = DatabaseInitializer.readConfigValue(act, act.getString(R.string.app_cfg_param_sms_sign));
        result = result.replace(act.getString(R.string.smsPattern_signature), sigText);

        return result;
    }

    /**
     * Builds the appointment start from the stored fields and formats it into dateText.
     * Calendar.set counts months from 0, and the stored month is passed unchanged, so it must
     * already use that convention.
     */
    private static void updateDateText(Context act, ContentValues values, Calendar cal) {
        // Only the seconds are cleared here. The five-field set below leaves seconds untouched.
        cal.set(Calendar.SECOND, 0);
        cal.set(
                values.getAsInteger(act.getString(R.string.tc_rsv_year)),
                values.getAsInteger(act.getString(R.string.tc_rsv_month)),
                values.getAsInteger(act.getString(R.string.tc_rsv_day)),
                values.getAsInteger(act.getString(R.string.tc_rsv_hour)),
                values.getAsInteger(act.getString(R.string.tc_rsv_minute)) );
        dateText = DateTimeFormats.formatFullDateTime(act, cal);
    }

    /**
     * Builds and shows the person dialog for one appointment. In mode 2 with several persons, rows
     * get checkboxes and OK sends a message to the checked ones. In mode 2 with one person,
     * tapping the row sends at once. In mode 1, each row runs the action picked by itemMenuId.
     * action 3 means e-mail and 4 means SMS. action 5 keeps rows enabled even without a phone
     * number. If the appointment does not load, the method returns before show, so nothing
     * appears.
     */
    public static void showMessageDialog(final Activity act, final DatabaseHelper dbAdapter, DatabaseInitializer dbInitializer,
                                         int mode, final int action, long appointmentId, Handler.Callback onSelectPersonCallBack,
                                         final int itemMenuId, View view)
    {
        final DialogBuilder dlg = new DialogBuilder();
        dlg.init(act, R.layout.sel_persons4msg_dlg);
        final View dlgView = dlg.getView();
        PopupWindow pwindow = dlg.getWindow();
        ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).removeAllViews();

        ContentValues values = AppointmentDb.getAppointmentValues(appointmentId, act, dbAdapter);
        if (values == null)
            return;
        // Must run before any click handler calls buildMessage, because that method reads
        // dateText.
        updateDateText(act, values, Calendar.getInstance());
        // Mode 1, except with action 5, hides OK because each row acts on its own tap. action 5
        // does the same under a different title. With any other combination the layout's default
        // title is kept.
        if (mode == 1 && action != 5) {
            dlg.setTitle(act.getString(R.string.text_call));
            dlgView.findViewById(R.id.ok_btn).setVisibility(View.GONE);
            dlgView.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);
        } else if (action == 3) {
            dlg.setTitle(act.getString(R.string.text_email));
            ((ImageView)dlgView.findViewById(R.id.dlg_hdr_ico_iv)).setImageResource(R.drawable.ic_email_cn);
            dlgView.findViewById(R.id.dlg_hdr_ico_iv).setVisibility(View.VISIBLE);
        } else if (action == 4) {
            dlg.setTitle(act.getString(R.string.text_sms));
            ((ImageView)dlgView.findViewById(R.id.dlg_hdr_ico_iv)).setImageResource(ThemeUtils.resolveAttrResource(act, R.attr.ic_sms_cn));
            dlgView.findViewById(R.id.dlg_hdr_ico_iv).setVisibility(View.VISIBLE);
        } else if (action == 5) {
            dlg.setTitle(act.getString(R.string.text_Register));
            dlgView.findViewById(R.id.ok_btn).setVisibility(View.GONE);
            dlgView.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);
        }
        // Final because the click listeners below capture it and pass it on to buildMessage.
        final ArrayList<Long> pl = AppointmentDb.parsePersonIds(
                values.getAsString(act.getString(R.string.tc_rsv_persons_list)) );
        ContentValues cv = new ContentValues();
        LinearLayout.LayoutParams lp200oc = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp200oc.gravity=Gravity.CENTER_VERTICAL;
        lp200oc.topMargin = act.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        lp200oc.bottomMargin = lp200oc.topMargin;
        // Square icon box sized from the default text size. For example, 20 px text gives
        // (int)(20*1.3) = 26 px per side.
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
                (int)(act.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) *1.3),
                (int)(act.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) *1.3));
        lpBtn.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
        lpBtn.gravity= Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams lp10ww = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp10ww.setMargins(0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) );
        lp10ww.gravity=Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams lpSeparator = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSeparator.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                0);
        lpSeparator.gravity=Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams lp20sc = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                act.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1)
        );
        lp20sc.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                act.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
        LinearLayout.LayoutParams lpDivider = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                act.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1)
        );
        lpDivider.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
        int cb_custom = ThemeUtils.resolveAttrResource(act, R.attr.cb_custom);

        Button divider;
        ((RadioGroup)dlgView.findViewById(R.id.radio_grp)).removeAllViews();
        ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).removeAllViews();
        divider = new Button(act);
        int separatorLineColor = act.getColor(R.color.menu_btns_separatorline_color);
        // All dividers in the multi-select list use this fixed colour instead of the resource
        // colour.
        if (mode == 2 && pl.size()>1)
            separatorLineColor = 0x112233;
        divider.setBackgroundColor(separatorLineColor);
        ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(
                divider, lp20sc);
        // A "select all" row is added only when checkboxes are shown. Its box carries id -1L, so
        // it belongs to no person.
        if (mode == 2 && pl.size()>1) {
            // "select all" row
            ContactCheckBox cb = new ContactCheckBox(act, -1L);
            cb.setButtonDrawable(cb_custom);
            cb.setChecked(false);
            cb.setSingleLine();
            cb.setText("");
            cb.setPadding(0,
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    0,
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 3);
            // Copies the new state to every enabled ContactCheckBox. Disabled persons, those
            // lacking the needed e-mail or phone, are never selected this way. Each person box
            // that changes fires its own listener, which updates the OK button.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    for(int i=0; i<((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildCount(); i++)
                        if (((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout) {
                            LinearLayout ll = (LinearLayout)((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i);
                            for (int j=0; j<ll.getChildCount(); j++)
                                if (ll.getChildAt(j) instanceof ContactCheckBox)
                                    if (((ContactCheckBox)ll.getChildAt(j)).isEnabled())
                                        ((ContactCheckBox)ll.getChildAt(j)).setChecked(b);
                        }
                }
            });
            // The row holds the checkbox followed by an empty label.
            LinearLayout ll = new LinearLayout(act);
            ll.setBackgroundResource(R.drawable.td_row_selector);
            ll.setLayoutParams(lp200oc);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setClickable(true);
            TextView labelView = new TextView(act);
            ThemeUtils.applyStyle(act, labelView, R.style.dataForm_labelStyle);
            ll.addView(cb, lpSeparator);
            ll.addView(labelView, lp10ww);
            ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(ll, lp200oc);

            divider = new Button(act);
            divider.setBackgroundColor(separatorLineColor);
            ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(
                    divider, lpDivider);
        }
        // One row per person id. An id whose record does not load is skipped by continue, so it
        // gets neither a row nor a divider.
        for (int i=0; i<pl.size(); i++) {
            LinearLayout ll = new LinearLayout(act);
            ll.setBackgroundResource(R.drawable.td_row_selector);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setClickable(true);
            ContentValues personValues;
            long persId = pl.get(i);
            personValues = CustomerDb.loadCustomerValues(persId, act, dbAdapter);
            if (personValues == null)
                continue;
            ImageView imgView;
            final String phone = personValues.getAsString(act.getString(R.string.tc_user_tel_no));
            // The label is "surname name", with no leading space when the surname is null or
            // empty. For example, surname X and name Y give "X Y", and an empty surname with name
            // Y gives "Y".
            String labelStr = personValues.getAsString(act.getString(R.string.tc_user_surname));
            if (labelStr == null)
                labelStr = "";
            if (!labelStr.isEmpty())
                labelStr = labelStr + " ";
            labelStr = labelStr + personValues.getAsString(act.getString(R.string.tc_user_name));
            final String displName = labelStr;
            final String phoneNumber = phone;
            final String[] email = {personValues.getAsString(act.getString(R.string.tc_user_email))};
            // bit 0x01: phone number present, bit 0x02: e-mail present
            final int[] contactDataMask = new int[]{0};
            if (!phone.isEmpty())
                contactDataMask[0] |= 0x01;
            if (!email[0].isEmpty())
                contactDataMask[0] |= 0x02;
            TextView labelView = new TextView(act);
            ThemeUtils.applyStyle(act, labelView, R.style.dataForm_labelStyle);
            labelView.setSingleLine();
            labelView.setTextColor(ThemeUtils.resolveColor(act, R.attr.textWhiteColor));
            labelView.setText("  " + labelStr);
            labelView.setPadding(0,
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
            );
            // The label's minimum width is scaled from the footer-button width. For example, 200
            // px gives 140 px, or 146 px in mode 2.
            float buttonScale=0.7f;
            if (mode == 2)
                buttonScale=0.73f;
            labelView.setMinWidth((int)(act.getResources().getDimensionPixelSize(
                    R.dimen.dialog_2fotterBtn_minWidth) * buttonScale) );
            labelView.setGravity(Gravity.CENTER);

            if (mode == 2 && pl.size()>1) {
                ContactCheckBox cb = new ContactCheckBox(act, persId);
                cb.setButtonDrawable(cb_custom);
                cb.setChecked(false);
                cb.setSingleLine();
                cb.setText("");
                cb.setPadding(0,
                        act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        0,
                        act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)
                );
                // In multi-select the row itself does not react. Selection happens only through
                // the checkbox.
                ll.setClickable(false);
                // && binds tighter than ||, so the box is disabled when e-mail is requested and
                // the e-mail bit is clear, or when SMS is requested and the phone bit is clear.
                // For example, mask 0x01 with action 3 gives 0x01 & 0x02 = 0, so the box is
                // disabled. Disabled boxes get no listener.
                if (action == 3 && (contactDataMask[0] & 0x02) == 0 ||
                    action == 4 && (contactDataMask[0] & 0x01) == 0) {
                    cb.setAlpha(0.6f);
                    labelView.setAlpha(0.6f);
                    cb.setEnabled(false);
                } else {
                    cb.setAlpha(1);
                    labelView.setAlpha(1);
                    cb.setEnabled(true);
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Stops at the first checked box anywhere in the list, including the
                            // select-all box. OK is enabled only while at least one box is
                            // checked.
                            boolean checkedFound = false;
                            int i=0;
                            while (i<((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildCount() && !checkedFound) {
                                if (((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout) {
                                    LinearLayout ll = (LinearLayout)((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).getChildAt(i);
                                    int j=0;
                                    while (j<ll.getChildCount() && !checkedFound) {
                                        if (ll.getChildAt(j) instanceof ContactCheckBox)
                                            checkedFound = ((ContactCheckBox)ll.getChildAt(j)).isChecked();
                                        j++;
                                    }
                                }
                                i++;
                            }
                            ImageButton btn =  (ImageButton)dlgView.findViewById(R.id.ok_btn);
                            if (checkedFound==true) {
                                btn.setEnabled(true);
                                btn.setImageResource( ThemeUtils.resolveAttrResource(act, R.attr.formLabelOkIco) );
                            } else  {
                                btn.setEnabled(false);
                                btn.setImageResource(R.drawable.ic_ok_off);
                            }
                        }
                    });
                }
                ll.addView(cb, lpSeparator);
                ll.addView(labelView, lp10ww);
                ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(
                        ll, lp200oc);
            } else if (mode == 2 && pl.size()==1) {
                imgView = new ImageView(act);
                if (action == 3)
                    imgView.setImageResource(ThemeUtils.resolveAttrResource(act, R.attr.ic_email_cn));
                else if (action == 4)
                    imgView.setImageResource(ThemeUtils.resolveAttrResource(act, R.attr.ic_sms_cn));
                ll.addView(imgView, lpBtn);
                ll.addView(labelView, lp10ww);
                final PopupWindow finalPwindow = pwindow;
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (action == 4) {
                            PhoneActions.sendSms(act, phoneNumber,
                                    buildMessage(dlgView, act, pl, values, dbAdapter), false);
                        } else if (action == 3) {
                            String message = buildMessage(dlgView, act, pl, values, dbAdapter);
                            // An empty message aborts before dismiss, so the popup stays open.
                            if (message == null || message.isEmpty())
                                return;
                            // This reads the e-mail column from the person record.
                            String emailsLine = email[0];
                            // The message/rfc822 type limits the chooser to apps that accept
                            // e-mail-style sends.
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailsLine});
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            intent.setType("message/rfc822");
                            act.startActivity(Intent.createChooser(intent, act.getString(R.string.text_email)));
                        }
                        // Runs after either send path, so the popup closes once the SMS or e-mail
                        // app is launched.
                        finalPwindow.dismiss();
                    }
                };
                ll.setOnClickListener(listener);
                ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(
                        ll, lp200oc);
            } else if (mode == 1) {
                imgView = new ImageView(act);
                // Rows stay enabled for action 5 or when a phone number exists, and are dimmed
                // otherwise. A disabled view does not deliver clicks, so a dimmed row ignores taps
                // even when a listener is attached below.
                if (action == 5 || (contactDataMask[0] & 0x01)!= 0 ) {
                    imgView.setAlpha(1);
                    labelView.setAlpha(1);
                    ll.setEnabled(true);
                }
                else {
                    imgView.setAlpha(0.6f);
                    labelView.setAlpha(0.6f);
                    ll.setEnabled(false);
                }
                View.OnClickListener listener = null;
                // itemMenuId picks the icon and the tap action. If it matches none of these ids,
                // the row gets no icon image and no listener.
                if (itemMenuId == R.id.whatsapp_btn || itemMenuId == R.id.whatsapp_ll) {
                    imgView.setImageResource(R.drawable.ic_whatsapp);
                    // Without a phone number no listener is attached, because the contact dialog
                    // needs one.
                    if ((contactDataMask[0] & 0x01) != 0) {
                        final PopupWindow ownPopupWindow = pwindow;
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ownPopupWindow.dismiss();
                                ContactActions.showContactDialog(act, phoneNumber, displName);
                            }
                        };
                        ll.setOnClickListener(listener);
                    }
                } else if (itemMenuId == R.id.hour_item_menu_call || itemMenuId == R.id.hour_item_menu_call_ll
                            || itemMenuId == R.id.cache_item_menu_call || itemMenuId == R.id.cache_item_menu_call_ll) {
                    imgView.setImageResource(ThemeUtils.resolveAttrResource(act, R.attr.ic_call_cn));
                    if ((contactDataMask[0] & 0x01) != 0) {
                        final PopupWindow ownPopupWindow = pwindow;
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ownPopupWindow.dismiss();
                                PhoneActions.dialNumber(act, phoneNumber);
                            }
                        };
                        ll.setOnClickListener(listener);
                    }
                } else if (itemMenuId == R.id.timeline_btn || itemMenuId == R.id.timeline_btn_ll) {
                    imgView.setImageResource(ThemeUtils.resolveAttrResource(act, R.attr.ic_historylog_small));
                    final PopupWindow ownPopupWindow = pwindow;
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ownPopupWindow.dismiss();
                            Intent timeLineIntent = new Intent(act, ActTimeLine.class);
                            // The person id travels as the "pi" extra. The result returns to act's
                            // onActivityResult with this request code.
                            timeLineIntent.putExtra("pi", new Long(persId));
                            act.startActivityForResult(timeLineIntent, 19492);
                        }
                    });
                }
                ll.addView(imgView, lpBtn);
                ll.addView(labelView, lp10ww);
                ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(
                        ll, lp200oc);
            }
            // A divider follows each person whose record loaded, whichever branch built the row.
            divider = new Button(act);
            divider.setBackgroundColor(separatorLineColor);
            ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(
                    divider, lpDivider);
        }
        final PopupWindow finalPwindow = pwindow;
        // The OK button is wired only in mode 2. With a single person no checkbox exists to enable
        // it, so sending then happens only through the row tap.
        if (mode == 2) {
            ImageButton okBtn =  (ImageButton)dlgView.findViewById(R.id.ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first means every early return below leaves the popup closed.
                    finalPwindow.dismiss();
                    if (countCheckedItems(dlgView, act, dbAdapter)==0 )
                        return;
                    String message = buildMessage(dlgView, act, pl, values, dbAdapter);
                    if (action == 3) {
                        // action doubles as the collectContactField mode: 3 reads e-mail and 4
                        // reads phone. All checked addresses go as one comma-joined entry of
                        // EXTRA_EMAIL.
                        String emailsLine = collectContactField(dlgView, act, dbAdapter, action);
                        // A trimmed list shorter than 4 characters, for example "" when no checked
                        // person has an address, sends nothing.
                        if (emailsLine.trim().length()<4) {
                            finalPwindow.dismiss();
                            return;
                        }
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailsLine});
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        intent.setType("message/rfc822");
                        act.startActivity(Intent.createChooser(intent, act.getString(R.string.text_email)));
                    } else if (action == 4) {
                        String phoneNumber = collectContactField(dlgView, act, dbAdapter, action);
                        if (phoneNumber.trim().length()<4) {
                            finalPwindow.dismiss();
                            return;
                        }
                        // All checked numbers are passed to sendSms as one comma-joined string.
                        PhoneActions.sendSms(act, phoneNumber, message, false);
                    }
                }
            });
            // OK starts disabled and only the person-box listeners can enable it.
            okBtn.setEnabled(false);
            okBtn.setImageResource(R.drawable.ic_ok_off);

        }
        // The popup is anchored to the given view and styled with the app's dialog theme.
        dlg.show(act, view, ThemeUtils.getDialogTheme(act));
    }
}

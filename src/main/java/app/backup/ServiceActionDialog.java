/*
 * Builds and shows a popup of per-customer actions anchored to a text view, with that view's text
 * as the title. Each action container is shown or hidden based on the GSM config value, the
 * device's phone and SMS capability, the customer's contact flags, stored coordinates and whether
 * WhatsApp is installed. Buttons in the shown containers dismiss the popup and pass the click to
 * the caller's Handler.Callback with the view id and customer id. The search button instead opens
 * the reservation search screen for that customer.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.srch2.SearchRsv_v2;

import ui.DialogBuilder;

public class ServiceActionDialog {

	/**
	 * Posts the click to a Handler bound to the calling thread's Looper, so the callback runs
	 * later on that thread with arg1 holding the clicked view's id and obj the customer id as a
	 * Long; the method always returns true.
	 */
	public static boolean dispatchClick(View v, Handler.Callback click_handler, long cust_id) {
		Handler handler = new Handler(click_handler);
		Message msg = new Message();
		msg.arg1 = v.getId();
		msg.obj = new Long(cust_id);
		handler.sendMessage(msg);
		return(true);
	}

	/**
	 * Wires each direct Button child of the container with id btn_id; a container that is not a
	 * LinearLayout, and any child that is not a Button, gets no listener.
	 */
	private static void bindButtonListeners(final View dlgView, final PopupWindow popup, final Handler.Callback click_handler, int btn_id, final long cust_id) {
		if (dlgView.findViewById(btn_id) instanceof LinearLayout) {
			for (int i=0;i<((LinearLayout)dlgView.findViewById(btn_id)).getChildCount();i++) {
				if (((LinearLayout)dlgView.findViewById(btn_id)).getChildAt(i) instanceof Button) {
					((Button)((LinearLayout)dlgView.findViewById(btn_id)).getChildAt(i)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dismissing before dispatch closes the popup before the caller's
							// handler reacts to the click.
							popup.dismiss();
							dispatchClick(v, click_handler, cust_id);
						}
					});
				}
			}
		}
	}

	public static void showServiceDialog(final Activity activity, final DatabaseHelper dbh
			, String number, String number_nat
			, final long cust_id, boolean name_found
			, final Handler.Callback click_handler
			, final TextView anchor_view) {
		DialogBuilder dlg = new DialogBuilder();
		dlg.setLayout(activity, R.layout.cu_list_item_dialog);
		View dlgView = dlg.getContentView();
		final PopupWindow popup = dlg.getPopupWindow();

		dlg.setTitle(anchor_view.getText().toString());

		dlgView.findViewById(R.id.delete_btn_ll).setVisibility(View.VISIBLE);

		// The call and SMS containers stay visible here only when the config value is exactly Y
		// after trimming and the device can make voice calls or send SMS respectively.
		boolean use_gsm = DatabaseInitializer
				.readConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm))
				.trim()
				.equals("Y");

		if (!use_gsm || !PhoneActions.isVoiceCapable(activity)) {
			// hide the call buttons
			dlgView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		if (!use_gsm || !PhoneActions.isSmsCapable(activity)) {
			// hide the SMS buttons
			dlgView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		}

		// Bit value 1 marks phone contact and 2 marks email contact; for example, flags 3 keeps
		// email and, if the name was found, call and SMS, while flags 2 hides call, SMS and
		// WhatsApp.
		int existing_contact_flags = CustomerDb.getContactFlags(cust_id, activity, dbh);

		ContentValues customerCoordinates = CustomerDb.getCustomerCoordinates(cust_id, activity, dbh);
		// The location button is shown only when coordinates exist and at least one of lat and lng
		// differs from -1, so (-1, 12.5) shows it and (-1, -1) hides it.
		if (customerCoordinates==null || customerCoordinates.size()==0) {
			dlgView.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);
		}else if (customerCoordinates!=null) {
			Double lat = customerCoordinates.getAsDouble("lat");
			Double lng = customerCoordinates.getAsDouble("lng");
			if (lat!=-1d || lng!=-1) {
				dlgView.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.VISIBLE);
			}else {
				dlgView.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);
			}
		}

		int[] btn_ids = {
				R.id.timeline_btn_ll,
				R.id.edit_btn_ll,
				R.id.email_btn_ll,
				R.id.sms_btn_ll,
				R.id.call_btn_ll,
				R.id.whatsapp_ll,
				R.id.gpsloc_btn_ll,
				R.id.delete_btn_ll
		};

		// Containers hidden in this loop skip binding via continue; the others, including
		// timeline, edit, location and delete, get listeners on their buttons.
		for(int btn_id : btn_ids) {
			if(btn_id==R.id.email_btn_ll) {
				if ((existing_contact_flags & 2)==0) {
					// hide button if there's no contact_as_email flag
					dlgView.findViewById(btn_id).setVisibility(View.GONE);
					continue;
				}
			}
			else
			if((btn_id==R.id.sms_btn_ll
					|| btn_id==R.id.call_btn_ll)) {
				if (!name_found || (existing_contact_flags & 1)==0) {
					// hide button if there's no contact_as_phone flag or if the name was not found
					dlgView.findViewById(btn_id).setVisibility(View.GONE);
					continue;
				}
			}
			else
			if((btn_id==R.id.whatsapp_ll)) {
				boolean wa_is_installed = ContactActions.isWhatsAppInstalled(activity);
				if (!wa_is_installed
						|| (existing_contact_flags & 1)==0) {
					// hide button if WhatsApp is not installed or there's no contact_as_phone flag
					dlgView.findViewById(btn_id).setVisibility(View.GONE);
					continue;
				} else {
					dlgView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
				}
			}

			bindButtonListeners(dlgView, popup, click_handler, btn_id, cust_id);
		}

		// Search is handled apart from the callback: its button opens the search screen with the
		// customer id under "cid".
		dlgView.findViewById(R.id.search_btn_ll)
				.setVisibility(View.VISIBLE);
		dlgView.findViewById(R.id.search_btn)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								popup.dismiss();

								Intent intent = new Intent(activity, SearchRsv_v2.class);
								intent.putExtra("cid", cust_id);
								activity.startActivity(intent);
							}
						});

		// The popup is anchored to the same view whose text became the title, using the app's
		// dialog theme.
		dlg.show(activity, anchor_view, ThemeUtils.getDialogTheme(activity));

	}
}

/*
 * Shows every stored service as a row with a checkbox, its duration, an editable price and a
 * currency unit, and returns the checked services to the caller. The incoming selection arrives in
 * the "svi" extra and is parsed into the static services list, which also holds each service's
 * duration and edited price. The rows are rebuilt from the database on every start and after an
 * edit screen returns RESULT_OK. The summary totals come from the checked checkboxes matched
 * against that list. OK returns them as comma-separated "id:1:price" entries under "svi".
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.backup.ServiceItem;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.FooterAnimator;
import app.backup.PersonRecord;
import app.backup.ServiceSummary;
import app.backup.ServiceTable;
import app.backup.ThemeUtils;

public class ServiceSelectAct extends Activity {

	Activity activity = this;
	private DatabaseHelper database;
	private DatabaseInitializer appConfig;
	private FooterAnimator settings;
	/**
	 * Static, so one list is shared by every instance of this screen; onCreate replaces it each
	 * time. Entries are only ever added, so an unchecked service stays in the list and keeps its
	 * price, but only checked boxes reach the selection.
	 */
	private static ArrayList<ServiceItem> services;
	/**
	 * Set in onCreate to a space plus the first currency token from the config, and shown after
	 * every price field.
	 */
	String unitSuffix = " ";
	private int requestCode = 0x30;

	/**
	 * Walks each row of text_rows_ll and emits one "id:1:price" entry per checked ServiceCheckBox,
	 * so it depends on the checkbox being a direct child of the row. For example, services 3 and 7
	 * checked at prices 25.0 and 12.5 give "3:1:25.0,7:1:12.5".
	 */
	private String buildSelection() {
		String selection = "";
		for (int r = 0; r < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); r++) {
			if (((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r);
				for (int i = 0; i < row.getChildCount(); i++) {
					if (row.getChildAt(i) instanceof ServiceCheckBox) {
						if (((ServiceCheckBox) row.getChildAt(i)).isChecked()) {
							long id = ((ServiceCheckBox) row.getChildAt(i)).getServiceId();
							if (!selection.isEmpty()) selection += ",";
							// Stays -1 when the checked id has no entry in services, and that -1
							// is then written into the entry.
							double price = -1;
							int duration = -1;
							for (ServiceItem service : services) {
								if (service.getId() == id) {
									price = service.getPrice();
									duration = service.getDuration();
									break;
								}
							}
							selection += id + ":" + 1 + ":" + price;
						}
					}
				}
			}
		}
		return selection;
	}

	/**
	 * Only a check adds an item, and only for an id not already present. Unchecking just refreshes
	 * the summary, which reads checkbox state rather than list membership.
	 */
	private void onServiceToggled(long id, boolean checked) {
		if (checked) {
			boolean exists = false;
			for (ServiceItem si_tmp : services) {
				if (si_tmp.getId() == id) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				// The item starts from constructor placeholders. If the database lookup throws, it
				// keeps them, and the failure is ignored.
				ServiceItem item = new ServiceItem(id, 0, -1);
				try {
					item.setPrice(ServiceTable.getValuesById(id, activity, database).getAsDouble(getString(R.string.tc_srvc_price)));
					item.setDuration(ServiceTable.getValuesById(id, activity, database).getAsInteger(getString(R.string.tc_srvc_def_dur_mins)));
				} catch (Exception ig) {
				}
				services.add(item);
			}
		}
		updateSummary();
	}

	/**
	 * Builds the selection from the current checkbox states and the list's prices, returns it as
	 * "svi" with RESULT_OK, and closes the screen.
	 */
	private void returnResult() {
		ContentValues values = new ContentValues();
		values.put(activity.getString(R.string.tc_rsv_srvcs), buildSelection());

		Intent returnIntent = new Intent();
		returnIntent.putExtra("svi", buildSelection());
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Clears both row containers so repeated calls do not stack duplicate rows, then adds one row
	 * per stored service and recomputes the summary. It is called from onStart and after a
	 * successful edit, so it must rebuild purely from the database and the services list.
	 */
	private void rebuildRows() {

		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rowLayoutParams.setMargins(0, 0, 0, 0);
		rowLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cellLayoutParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 2 * activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 2 * activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		cellLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout.LayoutParams cbLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cbLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		cbLayoutParams.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 1.3F), 0, (int) (getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 1.3F), 0);

		LinearLayout.LayoutParams selectLayoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
		selectLayoutParams.setMargins(0, 0, 0, 0);
		selectLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		((LinearLayout) findViewById(R.id.qty_rows_ll)).removeAllViews();
		((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
		int resBackgroundRes = ThemeUtils.resolveAttrId(activity, R.attr.cb_custom);
		for (PersonRecord service : ServiceTable.getAll(activity, database)) {

			ServiceCheckBox checkbox = new ServiceCheckBox(activity, service.getPersonId());
			checkbox.setButtonDrawable(resBackgroundRes);
			checkbox.setPadding(0, 0, 0, 0);

			// A box is pre-checked when its id is already in the services list.
			for (ServiceItem si_tmp : services) {
				if (si_tmp.getId() == service.getPersonId()) {
					checkbox.setChecked(true);
					break;
				}
			}
			// lock service, if it is disabled
			if (service.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) {
				// Runs before the change listener is attached, so forcing a disabled service off
				// neither fires onServiceToggled nor adds it to the list.
				checkbox.setChecked(false);
				checkbox.setEnabled(false);
			}

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Adding the item first means the price field's TextWatcher has an entry to
					// write into.
					onServiceToggled(checkbox.getServiceId(), isChecked);
					if (isChecked && buttonView.getTag() instanceof EditText) {
						EditText priceField = (EditText) buttonView.getTag();
						// Setting the field to its own text re-fires afterTextChanged, so a price
						// typed while the box was unchecked replaces the database price just
						// stored by onServiceToggled.
						priceField.setText(priceField.getText().toString());
					}
				}
			});

			// Select checkbox
			CheckBox checkboxSelected = new CheckBox(activity);
			checkboxSelected.setButtonDrawable(resBackgroundRes);
			// Kept one pixel wide by its max width and its layout params, so it takes almost no
			// room in the row.
			checkboxSelected.setMaxWidth(1);
			checkboxSelected.setPadding(0, 0, 0, 0);

			TextView txtView = new TextView(activity);
			ThemeUtils.applyTextStyle(activity, txtView, R.style.textInput_style);
			txtView.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textWhiteColor));
			// gray out text, if service is disabled
			if (service.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) {
				txtView.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textGrayColor));
			}
			txtView.setSingleLine();
			txtView.setText(service.getValues().getAsString(activity.getString(R.string.tc_srvc_name)));

			// refresh duration of a selected service from its default duration
			int duration = service.getValues().getAsInteger(activity.getString(R.string.tc_srvc_def_dur_mins));
			// The list's duration is overwritten with the database default on every rebuild, so
			// durations are never kept from the caller's selection.
			for (int i = 0; i < services.size(); i++) {
				if (services.get(i).getId() == service.getPersonId()) {
					services.get(i).setDuration(duration);
					break;
				}
			}

			// format duration
			String durationStr = "";
			// For example, 90 minutes gives the hours part "1" plus the hours unit, then the
			// minutes part 30 plus the minutes unit. 60 gives only the hours part, and 0 leaves
			// durationStr empty.
			int hours = duration / 60;
			if (hours > 0) durationStr += hours + activity.getString(R.string.text_unit_hours);
			int minutes = duration % 60;
			if (minutes > 0) {
				if (!durationStr.isEmpty()) durationStr += " ";
				durationStr += " " + minutes;
				durationStr += " " + activity.getString(R.string.text_unit_minutes);
			}

			// Duration TextView
			TextView txtViewDuration = new TextView(activity);
			ThemeUtils.applyTextStyle(activity, txtViewDuration, R.style.textInput_style);
			txtViewDuration.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textColor_r2));
			txtViewDuration.setSingleLine();
			txtViewDuration.setText("  " + durationStr + "  ");

			double price_tmp = -1;
			for (ServiceItem si_tmp : services) {
				if (si_tmp.getId() == service.getPersonId()) {
					price_tmp = si_tmp.getPrice();
					break;
				}
			}
			// -1 marks a service with no list entry, and such a service shows the database price.
			if (price_tmp == -1) {
				price_tmp = service.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price));
			}

			String currentFormat = "%.0f";
			// Whole amounts print without decimals and others with two, so 25.0 shows as "25" and
			// 12.5 as "12.50". String.format uses the default locale's decimal separator.
			if (price_tmp % 1 != 0) currentFormat = "%.2f";

			EditText txtViewPrice = new EditText(activity);
			// The checkbox listener reaches this field through the tag.
			checkbox.setTag(txtViewPrice);
			txtViewPrice.setBackgroundResource(ThemeUtils.resolveAttrId(activity, R.attr.textInputBackground));
			ThemeUtils.applyTextStyle(activity, txtViewPrice, R.style.textInput_style);
			txtViewPrice.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textColor_r3));
			txtViewPrice.setSingleLine();
			txtViewPrice.setText("  " + String.format(currentFormat, price_tmp));
			// get current price & set color to "custom color", if different to default price
			try {
				double d_price = service.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price));
				if (price_tmp != d_price) {
					txtViewPrice.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textBlueColor));
				} else {
					txtViewPrice.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textColor_r3));
				}
			} catch (Exception ign) {}
			txtViewPrice.setMinEms(3);
			txtViewPrice.setGravity(Gravity.CENTER);
			txtViewPrice.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
			txtViewPrice.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

				@Override
				public void onTextChanged(CharSequence text_tmp, int i, int i1, int i2) {
					// set color to "custom color", if new price is different from default price
					try {
						// Commas become dots before parsing, so "12,5" reads as 12.5. Unparsable
						// text throws and the colour is left unchanged.
						double price = Double.parseDouble(text_tmp.toString().replace(",", "."));
						double d_price = service.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price));
						if (price != d_price) {
							txtViewPrice.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textBlueColor));
						} else {
							txtViewPrice.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textColor_r3));
						}
					} catch (Exception ign) {}
				}

				@Override
				public void afterTextChanged(Editable editable) {
					// store edited price
					try {
						// Stores the typed price only if the service already has a list entry and
						// the text parses. Otherwise the exception is swallowed and the summary is
						// not refreshed.
						double price = Double.parseDouble(editable.toString().replace(",", "."));
						for (int i = 0; i < services.size(); i++) {
							if (services.get(i).getId() == service.getPersonId()) {
								services.get(i).setPrice(price);
								break;
							}
						}
						updateSummary();
					} catch (Exception ignore) {}
				}
			});
			txtViewPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean b) {
					// On focus loss every dot becomes a comma. That setText re-fires
					// afterTextChanged, which converts the comma back before parsing.
					if (!b) {
						String correctVal_tmp = "";
						correctVal_tmp = txtViewPrice.getText().toString();
						correctVal_tmp = correctVal_tmp.replace(".", ",");
						txtViewPrice.setText(correctVal_tmp);
					}
				}
			});

			// Units TextView
			TextView txtRatioUnit = new TextView(activity);
			ThemeUtils.applyTextStyle(activity, txtRatioUnit, R.style.textInput_style);
			txtRatioUnit.setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.textColor_r3));
			txtRatioUnit.setSingleLine();
			txtRatioUnit.setText(unitSuffix);

			ServiceRowLayout columns = new ServiceRowLayout(activity, service.getPersonId());
			columns.setOrientation(LinearLayout.HORIZONTAL);
			columns.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			columns.setPadding(0, 0, 0, 0);

			ServiceRowLayout colTxt = new ServiceRowLayout(activity, service.getPersonId());
			colTxt.setOrientation(LinearLayout.HORIZONTAL);
			colTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			colTxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
			colTxt.setBackgroundResource(R.drawable.td_row_selector);

			colTxt.addView(txtView, cellLayoutParams);
			colTxt.addView(txtViewDuration, cellLayoutParams);
			colTxt.addView(txtViewPrice, cellLayoutParams);
			colTxt.addView(txtRatioUnit, cellLayoutParams);
			colTxt.addView(checkboxSelected, selectLayoutParams);

			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The checkbox must stay a direct child of this row, because buildSelection and
			// updateSummary look for it only one level down.
			row.addView(checkbox, cbLayoutParams);
			row.addView(colTxt, rowLayoutParams);

			((LinearLayout) findViewById(R.id.text_rows_ll)).addView(row, rowLayoutParams);

			colTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent myIntent = new Intent(activity, ServiceEditAct.class);
					myIntent.putExtra("id", service.getPersonId());
					// Returns here through onActivityResult, where RESULT_OK rebuilds the rows
					// from the possibly edited service.
					activity.startActivityForResult(myIntent, 20392); //requestCode
				}
			});
		}
		updateSummary();
	}

	/**
	 * Sums the durations and builds the same "id:1:price" string as buildSelection for the checked
	 * boxes. It passes that string to ServiceSummary.buildServices and reads the price total from
	 * the note of the item named "S00R00U00N".
	 */
	private void updateSummary() {
		ServiceSummary calculator = new ServiceSummary();
		String price = "";

		int totalDurat_tmp = 0;

		String selection = "";
		for (int r = 0; r < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); r++) {
			if (((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(r);
				for (int i = 0; i < row.getChildCount(); i++) {
					if (row.getChildAt(i) instanceof ServiceCheckBox) {
						if (((ServiceCheckBox) row.getChildAt(i)).isChecked()) {
							long id = ((ServiceCheckBox) row.getChildAt(i)).getServiceId();
							// A checked box with no list entry adds 0 to the duration and writes
							// price 0.
							double price_tmp = 0;
							for (ServiceItem si_tmp : services) {
								if (si_tmp.getId() == id) {
									// calculate time
									totalDurat_tmp += si_tmp.getDuration();
									// define service to add
									price_tmp = si_tmp.getPrice();
									break;
								}
							}
							if (!selection.isEmpty()) selection += ",";
							selection += id + ":" + 1 + ":" + price_tmp;
						}
					}
				}
			}
		}
		// With nothing checked, price stays empty and the price label is cleared. Otherwise the
		// label shows the note after its first "/"; if there is no "/", indexOf gives -1 and the
		// whole note is shown.
		if (!selection.isEmpty()) {
			ArrayList<ServiceItem> list_tmp = calculator.buildServices(activity, database, selection);
			for (ServiceItem si : list_tmp) {
				if (si.getName().equals("S00R00U00N")) price = si.getNote();
			}
		}

		((TextView) findViewById(R.id.sum_time_tv)).setText(DateTimeFormats.formatDuration(activity, totalDurat_tmp));
		((TextView) findViewById(R.id.sum_price_tv)).setText(price.substring(price.indexOf("/") + 1));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		// Only RESULT_OK rebuilds the rows. The request code is not checked, and every other
		// result leaves the screen as it is.
		switch (resultCode) {
			case Activity.RESULT_OK:
				rebuildRows();
				break;
			default:
			case Activity.RESULT_CANCELED:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_select_act);
		database = new DatabaseHelper(this.getApplicationContext());
		appConfig = new DatabaseInitializer(this.getApplicationContext());

		// A missing or empty "svi" extra starts with an empty selection.
		if (getIntent().hasExtra("svi") && !getIntent().getStringExtra("svi").isEmpty()) {
			services = AppointmentDb.parseServiceList(getIntent().getStringExtra("svi"));
			for (int i = 0; i < services.size(); i++) {
				// A price of -1 from the parsed selection is replaced by the stored price. A
				// failed lookup leaves -1, and rebuildRows then shows the database price for it.
				if (services.get(i).getPrice() == -1) {
					try {
						double fee = ServiceTable.getValuesById(services.get(i).getId(), activity, database).getAsDouble(getString(R.string.tc_srvc_price));
						services.get(i).setPrice(fee);
					} catch (Exception ig) {
					}
				}
				// The duration is always reloaded from the service's stored default, whatever the
				// caller sent.
				try {
					int duration = ServiceTable.getValuesById(services.get(i).getId(), activity, database).getAsInteger(getString(R.string.tc_srvc_def_dur_mins));
					services.get(i).setDuration(duration);
				} catch (Exception ig) {
				}
			}
		} else {
			services = new ArrayList<>();
		}

		// get currency
		String paymCurrency_tmp = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits));
		paymCurrency_tmp = paymCurrency_tmp.trim();
		// Splits on commas and spaces after trimming, so a config value of "USD, EUR" gives the
		// suffix " USD".
		String[] paymCurrency_parts = paymCurrency_tmp.split("[,\\ ]");
		unitSuffix = " " + paymCurrency_parts[0];

		findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ServiceEditAct.class);
				// An id of -1 is passed to the edit screen from the add button, while rows pass
				// their service id.
				intent.putExtra("id", new Long(-1));

				startActivityForResult(intent, 20392); //requestCode
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnResult();
			}
		});

		// footer menu
		this.settings = new FooterAnimator();
		this.settings.setupFooterMenu(activity);
	}

	/**
	 * A horizontal row that carries a service id set at construction.
	 */
	private class ServiceRowLayout extends LinearLayout {
		private long serviceId;

		public ServiceRowLayout(Context context, long serviceId) {
			super(context);
			this.serviceId = serviceId;
		}
	}

	/**
	 * Checkbox that carries its service id, so the selection scans can map a checked box back to a
	 * service.
	 */
	class ServiceCheckBox extends CheckBox {
		private long serviceId;

		public ServiceCheckBox(Context context, long serviceId) {
			super(context);
			this.serviceId = serviceId;
		}

		public long getServiceId() {
			return serviceId;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilding here redraws the rows whenever the screen becomes visible, including the
		// first start after onCreate has loaded services.
		rebuildRows();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate.
		if (database != null) database.close();
		super.onDestroy();
	}

}

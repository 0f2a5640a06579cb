/*
 * Drives the screen for creating or editing one customer row in the user table: the form fields,
 * its group, the location picked on a map, its photos and an optional linked entry in the device
 * contacts. onCreate wires the views and resets the location in shared preferences to -1. Each
 * onStart fills defaults for a new record and calls loadUser, which fills only the empty fields
 * from the stored row and starts a background photo load. onResume then reads the location back
 * from shared preferences. handleButtonClick inserts or updates the row, syncs the device contact
 * and returns the id as "user_db_id"; deleting runs through a confirm dialog and deleteCallback.
 * Across the class, -1 marks no record, no group, no linked contact and no location.
 */
package gmin.app.reservations.hr2g.free;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.backup.AdBanner;
import app.backup.ButtonPopups;
import app.backup.ContactActions;
import app.backup.ContactsHelper;
import app.backup.CuPhotoStore;
import app.backup.CustomerDb;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.GroupSelectDialog;
import app.backup.PermissionHelper;
import app.backup.PhoneActions;
import app.backup.PhotoAttachments;
import app.backup.ProductExpiry;
import app.backup.ServantDao;
import app.backup.ThemeUtils;

import ui.DialogBuilder;
import dialogs.LibraryInstallDialog;

/**
 * Nearly all state lives in fields shared by the lifecycle methods, the callbacks and the click
 * listeners, so each of them sees the values the others leave behind.
 */
public class CreateUserActivity extends Activity {
	private FooterAnimator footerAnimator;
	private AdView adView;
	/**
	 * Request code used to launch the map picker; onActivityResult matches it to take the "lat"
	 * and "lng" extras.
	 */
	private final int mapRequestCode = 43615;

	/**
	 * Config values read once in onCreate; its useGsm entry gates contact deletion on save and
	 * delete, and the call and SMS rows of the contact menu.
	 */
	private ContentValues settingsValues = null;

	/**
	 * NO_ID for a new record until the first save, when it becomes the id returned by the insert.
	 */
	private long userId;
	/**
	 * Taken from the "servant_id" intent extra and only handed back as "servant_db_id" in the
	 * result.
	 */
	private long servantId;
	private String userTable;
	private EditText firstNameField = null;
	private EditText nameField = null;
	private EditText telField = null;
	/**
	 * While true, giving focus to an empty phone field opens the number-source popup instead of
	 * the keyboard; the enter-number button clears it once, and the next focus event sets it back.
	 */
	private boolean suppressPhoneDialog = true;
	private String initialTel;
	private String initialName;
	private EditText emailField = null;
	private EditText noteField = null;
	private Button groupButton = null;
	/**
	 * Static and set to -1 in onCreate, before userId is read and before any comparison against it
	 * in this class.
	 */
	private static long NO_ID;
	/**
	 * -1 until a group is chosen; showServantGroup writes every group it displays here, so this is
	 * what a save stores.
	 */
	private long groupId = -1;
	/**
	 * Id of the linked device contact; above 0 means linked, and -1 is written back once the link
	 * is removed.
	 */
	private int phonebookId = -1;
	private final Activity activity = this;
	/**
	 * latitude and longitude both at -1 mean no location; onResume and the location icon test
	 * exactly that pair.
	 */
	private double latitude = -1;
	private double longitude = -1;
	

	/**
	 * Absolute path of the temp file the camera writes into; set by createTempPhotoFile and
	 * cleared after the camera result.
	 */
	String photoPath;
	Uri photoUri;

	ProgressDialog progressDialog;
	
	DatabaseInitializer settings;
	DatabaseHelper dbHelper;
	
	/**
	 * Receives the button id of the phone-number popup in arg1. The call-log choice launches the
	 * library's list activity with request code 21092, and its "cn" result fills the phone field.
	 * The enter-number choice focuses the field with the keyboard.
	 */
	Callback calllogCallback = new Callback

	() {
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == R.id.from_calllog_btn) {
				// Without the library's service the list activity could not be resolved, so the
				// install prompt is shown instead.
				if (!isCallLogServiceAvailable(activity)) {
					showCallLogRequired(activity);
					return false;
				}

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(
					getString(R.string.libcalllog_pkg),
					getString(R.string.libcalllog_clist_act)
				);
				intent.putExtra("thi", ThemeUtils.getThemeId(activity));
				startActivityForResult(intent, 21092);				
			} else if (msg.arg1 == R.id.enter_number_btn) {
				// Clearing suppressPhoneDialog before requestFocus makes the focus listener take
				// its else branch, which resets the flag, so only this one focus skips the popup.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try{
							suppressPhoneDialog = false;
							((EditText) findViewById(R.id.tel_no)).requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);		
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						} catch (Exception e){

						}
					}
				}, 30);
			}

			return false;
		}
	};
	
	/**
	 * The group dialog sends the chosen servant id as a Long in msg.obj; showServantGroup repaints
	 * the button and stores it as groupId.
	 */
	Callback servantCallback = new Callback

	() {
		public boolean handleMessage(Message msg) {
			long servantId = (Long) msg.obj;
			showServantGroup(servantId);
			
			return true;
		}
	};
	
	/**
	 * On OK for a saved record it removes the photos, optionally the device contact, the
	 * appointment links and finally the row. It then returns "user_db_id" set to NO_ID so the
	 * caller knows the record is gone.
	 */
	Callback deleteCallback = new Callback

	() {
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == R.id.ok_btn) {
				if (userId != NO_ID) {
					
					CuPhotoStore.deleteCuPhoto(userId, activity, dbHelper);

					String[] wArgs = { "" + userId };
					// The device contact is removed only when the device can send SMS, useGsm is
					// "Y", a contact is linked and the dialog reports arg2 == 1.
					if(PhoneActions.isSmsCapable(activity.getApplicationContext()) &&
							settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") 
							&& phonebookId>0 && msg.arg2 == 1
							) {
						
						ContactsHelper.deleteRawContacts(activity, phonebookId);
					}
					
					// Appointments are detached before the row is deleted, so no appointment is
					// left pointing at a removed id.
					AppointmentDb.removePersonFromAppointments(userId, activity, dbHelper);
					dbHelper.getWritableDatabase().delete(userTable, "_id = ?", wArgs);
					
					Intent resultIntent = new Intent();
					resultIntent.putExtra("user_db_id", NO_ID);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Empties the app's external pictures folder first, so only the newest capture file remains
	 * there. It then creates a "photo-*.jpg" temp file and keeps its path for the import in
	 * onActivityResult.
	 */
	private File createTempPhotoFile() throws IOException {
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		
		if(storageDir.isDirectory()) {
			for(File file: storageDir.listFiles()) {
		        file.delete();
		    }
		}
		
		File image = File.createTempFile(
        		"photo-",
        		".jpg",
        		storageDir
        );

		photoPath = image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Dismisses the popup, then reloads the customer row from the database, so the action uses the
	 * saved values and not unsaved edits in the form.
	 */
	private void handleContactAction(View v, PopupWindow popupWindow) {
		popupWindow.dismiss();
		
		switch(v.getId()) {
		case R.id.whatsapp_btn:
		case R.id.whatsapp_ll:
			ContentValues userData = CustomerDb.loadCustomerValues(userId, activity, dbHelper);
			
			if(userData == null) {
				return;
			}
			
			// WhatsApp gets the trimmed stored number and "surname name"; the name part is added
			// only when the surname text is non-empty.
			String tel = userData.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
			String fullname = "" + userData.getAsString(getString(R.string.tc_user_surname));
			
			if(!fullname.isEmpty()) {
				fullname += " " + userData.getAsString(getString(R.string.tc_user_name));
			}
			
			ContactActions.showContactDialog(activity, tel, fullname);
			
			break;
		case R.id.sms_btn:
		case R.id.call_btn:
				
			// Call and SMS share one message built from the simple template. Both name
			// placeholders are replaced by display-name variants 0 and 1, and the signature
			// placeholder by the configured SMS signature.
			ContentValues values = CustomerDb.loadCustomerValues(userId, activity, dbHelper);
		
			if(values == null) {
				return;
			}
	
			String num = values.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
			String email = null;
			String msg = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate));
			msg = msg.replace(activity.getString(R.string.smsPattern_fname), CustomerDb.getCustomerDisplayName(activity, dbHelper, userId, 0));
			msg = msg.replace(activity.getString(R.string.smsPattern_name), CustomerDb.getCustomerDisplayName(activity, dbHelper, userId, 1));
			msg = msg.replace(activity.getString(R.string.smsPattern_signature), 
					DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign)));
			
			if(v.getId() == R.id.email_btn) {
				email = values.getAsString(activity.getString(R.string.tc_user_email)).trim();
				
				if(email.length() < 4) {
					return;
				}
	
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
			
	            i.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
	            i.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
	            i.putExtra(Intent.EXTRA_TEXT, ""+msg);
	
	            i.setType("message/rfc822");
	            
	            startActivity(Intent.createChooser(i, getResources().getString(R.string.text_email)));
			} else if(v.getId() == R.id.sms_btn) {
				// Numbers shorter than four characters are ignored; for example "123" sends
				// nothing.
				if(num.length() < 4) {
					return;
				}
				
				PhoneActions.sendSms(this, num, msg, false);
			} else {
				if(num.length() < 4) {
					return;
				}
	
				PhoneActions.dialNumber(this, num);
			}
			break;
		}
	}
	
	/**
	 * Returns true when the package manager resolves at least one service for the explicit
	 * component named in resources, which shows the call-log library is installed.
	 */
	public static boolean isCallLogServiceAvailable(Context context) {
		
		Intent intent = new Intent();
		intent.setClassName(
			context.getString(R.string.libcalllog_pkg),
			context.getString(R.string.libcalllog_clist_srvc)
		);

	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
	    
	    return services.size() > 0;
	}
	
	/**
	 * Uses its own DatabaseHelper to read the row. Each field is filled only while it is empty, so
	 * text typed earlier or prefilled in onStart survives when onStart runs again. For a new
	 * record (userId -1) no row matches, and only the photo task starts.
	 */
	private void loadUser(long userId) {
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		
		String[] columns = new String[]{"_id", getResources().getString(R.string.tc_user_group_id), 
				getResources().getString(R.string.tc_user_phonebook_id),
				getResources().getString(R.string.tc_user_name), getResources().getString(R.string.tc_user_surname),
				getResources().getString(R.string.tc_user_tel_no), getResources().getString(R.string.tc_user_email),
				getResources().getString(R.string.tc_user_address), getResources().getString(R.string.tc_user_loc_lat),
				getResources().getString(R.string.tc_user_loc_lng), 
				getResources().getString(R.string.tc_user_note)
		};
		String[] wArgs = new String[]{""+userId};
		Cursor c = dbHelper.getReadableDatabase().query(userTable, columns, "_id = ?", wArgs, null, null, null, null);
		if (c != null && c.moveToFirst() == true) {
			
			if (firstNameField.getText().toString().trim().length() == 0) {
				firstNameField.setText(c.getString(c.getColumnIndex(getResources().getString(R.string.tc_user_surname))));
			}
			if (nameField.getText().toString().trim().length() == 0) {
				nameField.setText(c.getString(c.getColumnIndex(getResources().getString(R.string.tc_user_name))));
			}
			if (telField.getText().toString().trim().length() == 0) {
				telField.setText(c.getString(c.getColumnIndex(getResources().getString(R.string.tc_user_tel_no))));
			}
			if (emailField.getText().toString().trim().length() == 0) {
				emailField.setText(c.getString(c.getColumnIndex(getResources().getString(R.string.tc_user_email))));
			}
			if (((EditText) findViewById(R.id.address)).getText().toString()
					.trim().length() == 0) {
				((EditText) findViewById(R.id.address)).setText(c.getString(c
						.getColumnIndex(getResources().getString(
								R.string.tc_user_address))));
			}
			if (noteField.getText().toString().trim()
					.length() == 0) {
				noteField.setText(c.getString(c
						.getColumnIndex(getResources().getString(
								R.string.tc_user_note))));
			}
			
			// The checkbox is ticked only for an id above 0; a stored 0 or -1 leaves it unticked
			// while still copying the value into the field.
			Integer phonebookId = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_user_phonebook_id)));
			
			((CheckBox) findViewById(R.id.chk_cp_to_phone)).setChecked(false);
			if(phonebookId != null) {
				this.phonebookId = phonebookId;
				
				if(phonebookId > 0) {
					((CheckBox) findViewById(R.id.chk_cp_to_phone)).setChecked(true);
				}
			}
			
			// The stored group is used only when none is chosen yet, so a group picked in the
			// dialog is not replaced when the screen restarts.
			if(groupId == -1) {
				groupId = c.getLong(c.getColumnIndex(getResources().getString(R.string.tc_user_group_id)));
			}
			
			showServantGroup(groupId);
			
			// The stored location is taken only when none is held yet, here or in shared preferences
			// where the map screen leaves a picked one, so a location picked on the map during this
			// visit is not overwritten; it is also copied into shared preferences so onResume shows
			// the same value.
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
			if(latitude == -1 && longitude == -1 && sharedPref.getFloat(getString(R.string.appShPref_retValCuGpsLat), -1) == -1
					&& sharedPref.getFloat(getString(R.string.appShPref_retValCuGpsLng), -1) == -1) {
				latitude = c.getDouble(c.getColumnIndex(getResources().getString(R.string.tc_user_loc_lat)));
				longitude = c.getDouble(c.getColumnIndex(getResources().getString(R.string.tc_user_loc_lng)));
				
				SharedPreferences.Editor e = sharedPref.edit();
				// Shared preferences hold floats, so the location onResume reads back keeps only
				// about seven significant digits of the stored doubles.
				e.putFloat(getString(R.string.appShPref_retValCuGpsLat), new Float(latitude));
				e.putFloat(getString(R.string.appShPref_retValCuGpsLng), new Float(longitude));
				e.commit();
				
				((ImageView) findViewById(R.id.location_iv)).setImageResource(
						ThemeUtils.getAttrResId(activity, R.attr.formBtnMapLocOFFico));
			} else {
				((ImageView) findViewById(R.id.location_iv)).setImageResource(
						ThemeUtils.getAttrResId(activity, R.attr.formBtnMapLocONico));
			}
		}
		if (c != null) {
			c.close();
		}
		// Closes only the local helper. The photo task started next uses the activity's dbHelper,
		// with "surname name" from the form as its name query.
		dbHelper.close();
		
		(new LoadPhotosTask(firstNameField.getText().toString().trim()+" "+nameField.getText().toString().trim(), userId)).execute();
	}
	
	/**
	 * When the servant row is missing it returns without touching the button or groupId. Otherwise
	 * it colours the button by the servant's const id, joins surname and name with no space
	 * between them, and records the id as the current group.
	 */
	private void showServantGroup(long servantId) {
		ContentValues itemData = ServantDao.getServantValues(servantId, activity, dbHelper);
	
		if(itemData == null) {
			return;
		}
	
		(((Button) activity.findViewById(R.id.customer_group_sel_btn))).setBackgroundResource(
				ServantDao.getSelectorResId(activity, 
						itemData.getAsInteger(activity.getString(R.string.tc_servant_const_id)))
		);
		((Button) activity.findViewById(R.id.customer_group_sel_btn)).setTextColor(Color.WHITE);
		((Button) activity.findViewById(R.id.customer_group_sel_btn)).setText(
				itemData.getAsString(activity.getString(R.string.tc_servant_surname))
				+itemData.getAsString(activity.getString(R.string.tc_servant_name)));
	
		this.groupId = servantId;
	}
	
	/**
	 * Shows the dialog asking the user to install the call-log library.
	 */
	public static void showCallLogRequired(Activity activity) {
		LibraryInstallDialog.show(
			activity, "!",
			activity.getString(R.string.text_CallLogLibRequired), 
			"http://apps.example/apps/CallLogLib"
		);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The progress overlay is shown by the location button, so it is hidden here for every
		// result; a missing view is ignored.
		super.onActivityResult(requestCode, resultCode, data);

		try {
			((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(ViewGroup.GONE);
		} catch (Exception e) {} 
	
		// Call-log pick: only a result carrying the "cn" extra changes the phone field.
		if(requestCode==21092) {
			if(data == null) {
				return;
			}
			
			if(!data.hasExtra("cn")) {
				return;
			}
			
			telField.setText(data.getStringExtra("cn"));		
		} else if(requestCode == getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID)) {
			if (resultCode == RESULT_OK) {
				try {
					PhotoAttachments photoAttachments = new PhotoAttachments(activity, dbHelper);
					photoAttachments.importPhoto(activity, userId, photoPath);

					getApplicationContext().revokeUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} catch (Exception e) {
				}
			}
			
			photoPath = null;
			photoUri = null;
		} else if(requestCode == 21091) {
			try {
				PhotoAttachments photoAttachments = new PhotoAttachments(activity, dbHelper);
				photoAttachments.showPhotos(handler, progressDialog, (LinearLayout)findViewById(R.id.photo_list), userId, "");
			} catch (Exception e) {
			}
		} else if(requestCode == getResources().getInteger(R.integer.EDIT_TEXT_ACTIVITY_ID) && resultCode == RESULT_OK) {
			if(data.getStringExtra("dcn").equals(activity.getString(R.string.tc_user_note))) {
				(new Handler()).post(new Runnable() {
					@Override
					public void run() {
						((EditText) findViewById(R.id.note)).setText(data.getStringExtra("t"));
					}
				});
			}
		} else if(requestCode == mapRequestCode && data != null
				&& data.hasExtra("lat") && data.hasExtra("lng")) {
			latitude = data.getDoubleExtra("lat", -1);
			longitude = data.getDoubleExtra("lng", -1);
		} else {
			// Any other result, such as the return from editing the group, falls back to the
			// default servant when no group is set, then repaints the group button.
			if(groupId == -1) {
				groupId = ServantDao.findDefaultServantId(getApplicationContext());
			}
			
			showServantGroup(groupId);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);

	}

	/**
	 * Created with the activity on the main thread; the photo task posts its view changes through
	 * it.
	 */
	Handler handler = new Handler();
	
	/**
	 * Loads the photo list off the main thread and shows a spinner around the work. userKey
	 * selects the record and nameQuery is passed on to showPhotos.
	 */
	class LoadPhotosTask extends AsyncTask<Void, Void, Integer> {
		String nameQuery;
		long userKey;
		
		public LoadPhotosTask(String nameQuery, long userKey) {
			this.nameQuery = nameQuery;
			this.userKey = userKey;
		}
		
	    protected void onPreExecute() {
	    }
	    protected Integer doInBackground(Void... url) {
	    	
	    	// doInBackground runs on a worker thread, so view changes are posted to the
	    	// main-thread handler rather than made here.
	    	handler.post(new Runnable() {
	            @Override
	            public void run() {
	            	activity.findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
	            }
	    	});
	    	
	    	PhotoAttachments photoAttachments = new PhotoAttachments(activity, dbHelper);
        	
        	photoAttachments.showPhotos(handler, progressDialog, (LinearLayout)findViewById(R.id.photo_list), userKey, nameQuery);
        	
	    	handler.post(new Runnable() {
	            @Override
	            public void run() {
	    	    	activity.findViewById(R.id.photo_progress).setVisibility(View.GONE);
	            }
	    	});
	    	
	        return 0;
	    }
	}

	/**
	 * Order matters: the theme and window feature are set before setContentView, and the views
	 * must be looked up before the listeners and fields use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_user);

		// The ad banner appears only when ProductExpiry.canStartTrial returns false.
		if(!ProductExpiry.canStartTrial(activity)) {
			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			new AdBanner().showTopBanner(activity, (LinearLayout)findViewById(R.id.adViewContainer));
		} else {
			findViewById(R.id.adViewContainer).setVisibility(View.GONE);
		}
		
        
        photoPath = null;
        photoUri = null;
		// The location preferences are app-wide, so they are reset to -1 here to stop a location
		// left by an earlier visit from carrying over to this record.
		latitude = longitude = -1;
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sharedPref.edit();
		e.putFloat(getString(R.string.appShPref_retValCuGpsLat), -1);
		e.putFloat(getString(R.string.appShPref_retValCuGpsLng), -1);
		e.commit();
		
		settings = new DatabaseInitializer(getApplicationContext());
		settingsValues = DatabaseInitializer.readConfigValues(getApplicationContext());

		dbHelper = new DatabaseHelper(activity);
		
		progressDialog = new ProgressDialog(activity);			
		progressDialog.setMessage(activity.getString(R.string.text_Wait));
		progressDialog.setCancelable(false);
		
		firstNameField = (EditText) findViewById(R.id.first_name);
		nameField = (EditText) findViewById(R.id.name);
		telField = (EditText) findViewById(R.id.tel_no);
		emailField = (EditText) findViewById(R.id.email);
		noteField = (EditText) findViewById(R.id.note);
		groupButton = (Button) findViewById(R.id.customer_group_sel_btn);
		
		userTable = getApplicationContext().getResources().getString(R.string.db_tbl_user);
		// Set before userId and servantId are read, so a missing extra yields -1.
		NO_ID = -1;

		userId = getIntent().getLongExtra("user_db_id", NO_ID);
		initialTel = "";
		servantId = getIntent().getLongExtra("servant_id", NO_ID); 
		
		findViewById(R.id.callsms_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showContactMenu(v, "?");
			}
			
		});

		final ImageButton okButton = (ImageButton) findViewById(R.id.ok_btn);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleButtonClick(v);
			}

		});

		// A new record has nothing to delete, so its delete button is hidden; onStart also
		// disables it.
		if (userId == -1) {
			((ImageButton) findViewById(R.id.delete_btn)).setVisibility(View.GONE);
		} else {
			final ImageButton deleteButton = (ImageButton) findViewById(R.id.delete_btn);
			deleteButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					handleButtonClick(v);
				}
	
			});
		}

		final ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleButtonClick(v);
			}

		});
			
		groupButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupSelectDialog.showGroupSelectDialog(activity, v, dbHelper, servantCallback);
			}
			
			
		});
		
		findViewById(R.id.add_photo_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a camera the tap does nothing.
				if(! getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					;
		        } else {
		        	// True means a permission request is still pending; onRequestPermissionsResult
		        	// clicks this button again once CAMERA is granted.
		        	if(true == PermissionHelper.requestPermissions(activity, new Handler(), 3)) {
						; // permissions request pending ...
					} else {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						
						File photoFile = null;
				    	try {
				            photoFile = createTempPhotoFile();
				        } catch (IOException e) {
				            e.printStackTrace();
				        }
				        
				        if (photoFile != null) {
				            // The file is shared through the FileProvider authority
				            // "<package>.provider". Each activity that can handle the capture
				            // intent gets read and write access, and the URI goes in EXTRA_OUTPUT
				            // so the full image lands in photoPath.
				            photoUri = FileProvider.getUriForFile(activity,
				                    activity.getApplicationContext().getPackageName() + ".provider",
				                    photoFile);
				            
				            // let every camera app write to the output file
				            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				            for (ResolveInfo resolveInfo : resInfoList) {
				                String packageName = resolveInfo.activityInfo.packageName;
				                activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				            }
				            
				            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				            startActivityForResult(intent, getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID));
				        }
					}
		        }
			}
		});

		((ImageButton) findViewById(R.id.edit_cu_group_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the editor for the current group; its result falls into the last branch of
				// onActivityResult, which repaints the group button.
				Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
				intent.putExtra("servant_id", groupId); 
				activity.startActivityForResult(
						intent, 
						getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID)); 
			}
		});

		((ImageButton) findViewById(R.id.email_now)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// send e-mail
				if(userId == NO_ID) {
					return;
				}
				
				if( ((EditText)findViewById(R.id.email)).getText().toString().trim().length() < 2) {
					return ;
				}
				
				String email = ( (EditText)findViewById(R.id.email)).getText().toString().trim();
	    		String msg = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate));
	    		msg = msg.replace(activity.getString(R.string.smsPattern_fname), CustomerDb.getCustomerDisplayName(activity, dbHelper, userId, 0));
	    		msg = msg.replace(activity.getString(R.string.smsPattern_name), CustomerDb.getCustomerDisplayName(activity, dbHelper, userId, 1));
	    		msg = msg.replace(activity.getString(R.string.smsPattern_signature),
	    				DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign)));
		        
	    		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		        i.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
	
		        i.putExtra(Intent.EXTRA_SUBJECT, "... ?");
		        i.putExtra(Intent.EXTRA_TEXT, ""+msg);
		        i.setType("message/rfc822");
		        startActivity(Intent.createChooser(i, getResources().getString(R.string.text_email)));
			}
		});

		((ImageView) findViewById(R.id.ico_search_text)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the text search with the trimmed note text.
				Intent intent = new Intent(getApplicationContext(), SearchTextAct.class);
	            intent.putExtra("tx", ((EditText)findViewById(R.id.note)).getText().toString().trim());             
	            startActivity(intent);
			}
		});
		
		((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	    		((EditText)findViewById(R.id.note)).append("\n------\n");
			}
		});
		
		((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appends the current date and time in the device's format, framed by asterisks,
				// to the note.
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
		 		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
			 
		 		((EditText)findViewById(R.id.note)).append(" * "+ dateFormat.format(new java.util.Date()) + "  " + timeFormat.format(new java.util.Date()) + " *  ");
			}
		});
		
		((ImageView) findViewById(R.id.location_iv)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				

				((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(ViewGroup.VISIBLE);
				
				Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
				intent.putExtra("l4", 1);
				intent.putExtra("lat", latitude);
				intent.putExtra("lng", longitude);
				intent.putExtra("ee", 123);
				// The title joins both name fields with a space only after a non-empty first part:
				// "Ann" and "Lee" give "Ann Lee", while "" and "Lee" give "Lee".
				String ppName = "";
				
				if( ((EditText)findViewById(R.id.first_name)).getText().toString() != null) {
					ppName += ((EditText)findViewById(R.id.first_name)).getText().toString();
				}
				
				if( ((EditText)findViewById(R.id.name)).getText().toString() != null) {
					if(!ppName.isEmpty()) {
						ppName += " ";
					}
					
					ppName += ((EditText)findViewById(R.id.name)).getText().toString();
				}
	            intent.putExtra("lt", ppName);             
	            startActivityForResult(intent, mapRequestCode);
	          
			}
		});
		
		((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(ViewGroup.GONE);
		
		// The popup opens only when focus arrives, suppression is on and the field is empty. Any
		// other focus change sets suppression back on.
		telField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && suppressPhoneDialog) {
					if(((EditText)v).getText().toString() != null && !((EditText)v).getText().toString().isEmpty()) {
						return;
					}
					
					ThemeUtils.hideKeyboard(activity, v); 
					
					int [] ids = new int[] {
							R.id.from_calllog_btn,
							R.id.enter_number_btn
					};
					
					ButtonPopups.showButtonDialog(
							activity, 
							calllogCallback, 
							R.layout.phone_number_dlg, 
							ids, 					
							getString(R.string.text_tel_no), 
							telField
					);
				} else {
					suppressPhoneDialog = true;
				}
			}
			
		});
		
		footerAnimator = new FooterAnimator();
		footerAnimator.setupFooterMenu(activity);
	}

	@Override
	protected void onDestroy() {
		// Hides the progress dialog and closes the shared dbHelper before the activity goes away.
		if (progressDialog != null) {
			progressDialog.hide();
		}
		if (adView != null) {
			adView.destroy();
		}
		if(dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only a zero result from the helper counts as granted. Of the granted entries, only
		// CAMERA repeats an action, by clicking the add-photo button again.
		if(0 == PermissionHelper.onPermissionResult(
				this, new Handler(), requestCode, permissions, grantResults)) {
			for(String perm: permissions) {
				if(perm.equals(Manifest.permission.CAMERA)) {
					findViewById(R.id.add_photo_btn).callOnClick();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (progressDialog != null) {
			progressDialog.hide();
		}

		if (adView != null) {
			adView.resume();
		}
		
		// Reads the location left in shared preferences by onCreate, loadUser or the map screen,
		// and shows the ON icon unless both values are -1.
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		latitude = sharedPref.getFloat(getString(R.string.appShPref_retValCuGpsLat), -1);
		longitude = sharedPref.getFloat(getString(R.string.appShPref_retValCuGpsLng), -1);
		
		if(latitude == -1 && longitude == -1) {
			((ImageView) findViewById(R.id.location_iv)).setImageResource(
					ThemeUtils.getAttrResId(activity, R.attr.formBtnMapLocOFFico));
		} else {
			((ImageView) findViewById(R.id.location_iv)).setImageResource(
					ThemeUtils.getAttrResId(activity, R.attr.formBtnMapLocONico));
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		
		// New record: the phone and name fields are prefilled from intent extras only while empty.
		// Both name fields get the same extra value.
		if(userId==NO_ID) {
			((ImageButton) findViewById(R.id.delete_btn)).setEnabled(false);
			
			
			try {
				if(((EditText) telField).getText().toString().trim().length() == 0) {
					initialTel = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_tel_no));
					telField.setText(initialTel);
				}
			} catch(Exception e) {

			}
			
			try {
				if(((EditText) firstNameField).getText().toString().trim().length() == 0 &&
						((EditText) nameField).getText().toString().trim().length() == 0
				) {
					initialName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_name));
					firstNameField.setText(initialName);
					
					nameField.setText(initialName);
				}
			} catch(Exception e) {

			}
			
			// With no group chosen, the default servant is used. If there is none, the screen
			// finishes at once, because a customer cannot be saved without a group.
			if(groupId == -1) {
				groupId = ServantDao.findDefaultServantId(getApplicationContext());
			
				if(groupId == -1) { // no servants ...			
					finish();
					return;
				} else {
					showServantGroup(groupId);
				}
			}
		}

		// Runs on every start, including for a new record, so the photo list is always reloaded.
		loadUser(userId);
	}

	public boolean handleButtonClick(View v) {
		Intent resultIntent = new Intent();

		if (v.getId() == R.id.ok_btn) {
			// Saving needs at least two characters in one of the name fields; for example "A" with
			// an empty second field does nothing.
			if(firstNameField.getText().toString().trim().length() < 2
					&& nameField.getText().toString().trim().length() < 2) {
				return true;
			}
			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

			ContentValues cv = new ContentValues();
			cv.clear();
			
			cv.put(getResources().getString(R.string.tc_user_group_id), groupId);
			cv.put(getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString().trim());
			cv.put(getResources().getString(R.string.tc_user_name), nameField.getText().toString().trim());
			cv.put(getResources().getString(R.string.tc_user_tel_no), telField.getText().toString().trim());
			cv.put(getResources().getString(R.string.tc_user_email), emailField.getText().toString().trim());
			cv.put(getResources().getString(R.string.tc_user_address), ((EditText) findViewById(R.id.address)).getText().toString().trim());
			cv.put(getResources().getString(R.string.tc_user_note), noteField.getText().toString().trim());
			cv.put(getResources().getString(R.string.tc_user_loc_lat), latitude);
			cv.put(getResources().getString(R.string.tc_user_loc_lng), longitude);
			
			if(((CheckBox) findViewById(R.id.chk_cp_to_phone)).isChecked()) {
				// With the checkbox ticked, a contact is created for every new record, and for a
				// saved one only when it has no link. A pending permission request aborts the save
				// until OK is tapped again.
				if((userId != NO_ID && phonebookId == NO_ID) || userId == NO_ID) {
				
					if(true == PermissionHelper.requestPermissions(this, new Handler(), 1)) {
						return true;
					}
				
					phonebookId = ContactsHelper.insertContact(activity, 
							firstNameField.getText().toString().trim(), 
							nameField.getText().toString().trim(), 
							telField.getText().toString().trim(), 
							emailField.getText().toString().trim(), 
							((EditText) findViewById(R.id.address)).getText().toString().trim()
					);
				}
			} else {
				// With the checkbox cleared, an existing link is removed and phonebookId is reset
				// to -1, so the update below stores the unlinked state.
				if(PhoneActions.isSmsCapable(activity.getApplicationContext()) &&
						settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") 
						&& phonebookId>0
				) {
					if(true == PermissionHelper.requestPermissions(this, new Handler(), 1)) {
						return true;
					}
					
					ContactsHelper.deleteRawContacts(activity, phonebookId);
					phonebookId = -1;
				}
			}
			
			// A saved record writes every field plus the contact id in one update, and pushes the
			// same values to the linked contact.
			if (userId != NO_ID) {
				String[] wArgs = { "" + userId };

				cv.put(getResources().getString(R.string.tc_user_phonebook_id), phonebookId);
				
				if(phonebookId>0) {
					ContactsHelper.updateContact(activity, 
							phonebookId,
							firstNameField.getText().toString().trim(), 
							nameField.getText().toString().trim(), 
							telField.getText().toString().trim(), 
							emailField.getText().toString().trim(), 
							((EditText) findViewById(R.id.address)).getText().toString().trim());
				}
				
				dbHelper.getWritableDatabase().update(userTable, cv, "_id = ?", wArgs);
			} else {
				// New record: the insert returns the id, and a second update then stores the
				// contact id for that row.
				userId = dbHelper.getWritableDatabase().insertOrThrow(userTable, null, cv);
				String[] wArgs = { "" + userId };

				cv.clear();
				cv.put(getResources().getString(R.string.tc_user_phonebook_id), phonebookId);
				
				dbHelper.getWritableDatabase().update(userTable, cv, "_id = ?", wArgs);

				CuPhotoStore.unlinkCuPhotoCuId(userId, activity, dbHelper);
			}
			
			dbHelper.close();
			
			// The result carries the id and the raw name texts so the caller can show the customer
			// without reading the database.
			resultIntent.putExtra("user_db_id", userId);
			resultIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString());
			resultIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), nameField.getText().toString());
			resultIntent.putExtra("servant_db_id", servantId);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
		if (v.getId() == R.id.cancel_btn) {
			// Cancel on a saved record still returns RESULT_OK with its id and current name texts;
			// a new record returns RESULT_CANCELED.
			if (userId != NO_ID) {
				resultIntent.putExtra("user_db_id", userId);
				resultIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), firstNameField.getText().toString());
				resultIntent.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), nameField.getText().toString());
				setResult(RESULT_OK, resultIntent);
			} else {
				setResult(RESULT_CANCELED, resultIntent);
			}

			resultIntent.putExtra("servant_db_id", servantId);
			finish();
		}

		// The last flag tells the dialog whether a device contact is linked; deleteCallback
		// removes the contact only when the dialog's reply has arg2 == 1.
		if (v.getId() == R.id.delete_btn && userId != NO_ID) {
			if(phonebookId>0) {
				DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback, true);
			} else {	
				DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback, false);
			}
		}
		
		return true;
	}

	/**
	 * Builds a popup of contact actions from the dialog layout and hides rows that do not apply.
	 * Call and SMS need useGsm "Y" and the matching device ability. Email and phone need the flags
	 * from the stored record. The popup is not shown when no SMS, call or WhatsApp row is left
	 * visible.
	 */
	public void showContactMenu(View v, String title) {
	    DialogBuilder dbb = new DialogBuilder();
		dbb.create(activity, R.layout.cu_list_item_dialog);
		
		View view = dbb.getView();
		
		final PopupWindow popup = dbb.getPopup();
		
		dbb.setTitle(title);
		
		view.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
		view.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
		view.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		view.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
		
		boolean useGsm = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
		
		if(!useGsm || !PhoneActions.isVoiceCapable(activity)) {
			view.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		
		if(!useGsm || !PhoneActions.isSmsCapable(activity)) {
			view.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		}
		
        // bit 1: has e-mail, bit 0: has phone number
        int flags = CustomerDb.getContactFlags(userId, activity, dbHelper);
        
        if( (flags&2)!=0 ) {
			((Button) view.findViewById(R.id.email_btn)).setOnClickListener(new OnClickListener(){
	       		@Override
	       		public void onClick(View v) {
	       			handleContactAction(v, popup);
	       		}
	       	});
        } else {
        	view.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
        }
        
        if(settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
        		&& (flags&1)!=0 ) {
			((Button) view.findViewById(R.id.sms_btn)).setOnClickListener(new OnClickListener(){
	       		@Override
	       		public void onClick(View v) {
	       			handleContactAction(v, popup);
	       		}
	       	});
			((Button) view.findViewById(R.id.call_btn)).setOnClickListener(new OnClickListener(){
	       		@Override
	       		public void onClick(View v) {
	       			handleContactAction(v, popup);
	       		}
	       	});
        } else {
        	view.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        	view.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }
        
        if(ContactActions.isWhatsAppInstalled(activity)) {
        	if( (flags&1)!=0 ) {
        		view.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
        		view.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener(){
		       		@Override
		       		public void onClick(View v) {
		       			handleContactAction(v, popup);
		       		}
		       	});
        	} else {
        		view.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        	}
				
        } else {
        	view.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }
        
        if(view.findViewById(R.id.sms_btn_ll).getVisibility() != View.VISIBLE
        		&& view.findViewById(R.id.call_btn_ll).getVisibility() != View.VISIBLE
        		&& view.findViewById(R.id.whatsapp_ll).getVisibility() != View.VISIBLE
        ) {
        	return;
        }
            
		
		// The value from ThemeUtils.getThemeId is passed to show as its last argument.
		int androidHeight = ThemeUtils.getThemeId(activity);
		dbb.show(activity, v, androidHeight);
	}
}

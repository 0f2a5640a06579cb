/*
 * Edits one of five stored SMS message templates, chosen by the integer extra "md", whose values 0
 * to 4 are listed in the field comment. onCreate sets a header for the chosen type and wires
 * buttons that insert placeholder tokens at the cursor. It then loads the current text for that
 * type with DatabaseInitializer.readConfigValue into the sms_text field. OK writes the trimmed
 * text back with updateConfigValue under the config key for the same type and closes; Cancel
 * closes with RESULT_CANCELED. Type 0 hides the date, duration and GPS location placeholder rows
 * and leaves their buttons unwired.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.backup.DatabaseInitializer;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;

public class EditMessageTemplatesAct extends Activity {

	Activity				activity = this;

	private DatabaseInitializer templateStore;
	// 0 = simple, 1 = extended, 2 = reminder, 3 = on created, 4 = on cancelled
	private int templateType;
	
	private FooterAnimator tracker;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.edit_msg_templates_act);
		
    	// A missing "md" extra gives -1, and onCreate returns right after setContentView, so no
    	// button is wired, no header is set and no template is loaded.
    	templateType = getIntent().getIntExtra("md", -1); 
    	if (templateType == -1) {
    		return;
    	}
		templateStore = new DatabaseInitializer(activity);
	    
		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((EditText) findViewById(R.id.sms_text)).getText().toString() == null)
					return;
				// An empty field is not saved and the screen stays open. Whitespace-only text
				// passes this test and is stored as an empty string after trim().
				if (((EditText) findViewById(R.id.sms_text)).getText().toString().isEmpty())
					return;
				// RESULT_OK is set before the key is chosen. Each branch below must use the same
				// key that the load code further down reads for that type; for example, type 2
				// reads and writes appCfg_msgRmdTemplate.
				setResult(RESULT_OK);
		    	if (templateType == 2)
		    		DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_msgRmdTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
		    	else if (templateType == 0)
		    		DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
		    	else if (templateType == 1)
		    		DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_msgExtTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());

		    	else if (templateType == 3)
		    		DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
		    	else if (templateType == 4)
		    		DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
		    	else
		    		return;

		    	finish();
			}
		});

		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
    	// Type 0 hides the date, duration and GPS location rows, which matches the templateType !=
    	// 0 guard around their listeners further down. Every other type shows all the placeholder
    	// rows.
    	if (templateType == 2) {
			((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_ReminderPattern));
    	} else if (templateType == 0) {
			((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SimplePattern));
			((TableRow) findViewById(R.id.pattern_date_tr)).setVisibility(View.GONE); 
			((TableRow) findViewById(R.id.pattern_duration_tr)).setVisibility(View.GONE); 
			((TableRow) findViewById(R.id.pattern_gpslocation_tr)).setVisibility(View.GONE); 
    	} else if (templateType == 1) {
			((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_ExtendedPattern));
    	} else if (templateType == 3) {
    		((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SMSonCreatedAppointmentC));
    	} else if (templateType == 4) {
    		((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SMSonCancelledAppointmentC));
    	}

		((Button) findViewById(R.id.pattern_fname_btn)).setOnClickListener(new View.OnClickListener() {
			// Inserts the token with a space on each side at the selection start, so tapping with
			// the cursor at "Hi|there" gives "Hi <token> there". If a range is selected, the token
			// goes before it and the selected text is kept. The other placeholder buttons work the
			// same way with their own strings.
			public void onClick(View v) {
				((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_fname) + " ");
			}
		});

		((Button) findViewById(R.id.pattern_name_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_name) + " ");
			}
		});
    	// Listeners for these three buttons are attached only when their rows are visible, which
    	// is every type except 0.
    	if (templateType != 0) {
    		((Button) findViewById(R.id.pattern_date_btn)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_date) + " ");
    			}
    		});

    		((Button) findViewById(R.id.pattern_duration_btn)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_duration) + " ");
    			}
    		});
    			
    		((Button) findViewById(R.id.pattern_gpslocation_btn)).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_gpsLocation) + " ");
    			}
    		});
    	}

		((Button) findViewById(R.id.pattern_signature_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_signature) + " ");
			}
		});

    	// Stays empty for a type outside 0 to 4, so the field opens blank for such a type.
    	String msgTemplate = "";
    	if (templateType == 2) {
    		msgTemplate = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_msgRmdTemplate));
    	} else if (templateType == 0) {
    		msgTemplate = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate));
    	} else if (templateType == 1) {
    		msgTemplate = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_msgExtTemplate));

    	} else if (templateType == 3) {
    		msgTemplate = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
    	} else if (templateType == 4) {
    		msgTemplate = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
    	}

		((EditText) findViewById(R.id.sms_text)).setText(msgTemplate);

		tracker = new FooterAnimator();
		tracker.setupFooterMenu(activity);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}

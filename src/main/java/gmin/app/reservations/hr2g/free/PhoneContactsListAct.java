/*
 * Lists phone contacts not yet linked to a stored customer as check-box rows and inserts the
 * checked ones as customers. onStart runs LoadContactsTask, which fetches the entries off the UI
 * thread and rebuilds the rows in onPostExecute, with a select-all row first. The OK button runs
 * SaveContactsTask, which walks the same rows, inserts each checked contact and then finishes the
 * activity. A permission request starts in onCreate; once PermissionHelper reports 0, a fresh
 * instance replaces this one and loads the list again.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.backup.CustomerDb;
import app.backup.ContactsHelper;
import app.backup.DatabaseHelper;
import app.backup.PermissionHelper;
import app.backup.ServantDao;
import app.backup.ThemeUtils;

//select contacts and save them to db
public class PhoneContactsListAct extends Activity {
	Activity activity=this;
	
	DatabaseHelper dbHelper=null;
	Handler handler=new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sel_persons_act);
		
		// The filter row and the add button are hidden. The add-button lookup is wrapped so that a
		// layout without that view does not stop onCreate.
		findViewById(R.id.filter_row_rl).setVisibility(View.GONE);
		try {
			findViewById(R.id.add_btn).setVisibility(View.GONE);
		} catch(Exception nve) {}
		
		dbHelper=new DatabaseHelper(this.getApplicationContext());

		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving runs on a background thread in SaveContactsTask, which also closes this
				// screen when it is done.
				new SaveContactsTask().execute();
			  }
		  });
		
	    PermissionHelper.requestPermissions(this, handler, 1);
	}

		protected void onDestroy() {
			super.onDestroy();
			if(dbHelper != null)
				dbHelper.close();
			
			this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		}
		
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		    // When PermissionHelper returns 0, this instance ends with RESULT_OK after 400 ms, and
		    // a new instance of the same class is started with a fade; that instance loads the
		    // contacts again from onStart. Any other return value leaves this screen as it is.
		    if(PermissionHelper.onPermissionResult(this, handler, requestCode, permissions, grantResults)==0) {
		    	// restart the activity after a short delay
				Handler hnd = new Handler();
				hnd.postDelayed(new Runnable() {
					@Override public void run() {
						activity.setResult(RESULT_OK);
						activity.finish();
						activity.startActivity(new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					} 
				}, 400 );
				
		    	return;
		}	
		}
		  
		public void onStart() {
			super.onStart();
			// This is called on every onStart, so the rows, and any ticks on them, are rebuilt
			// each time the screen comes back.
			loadContacts();
		}

		// store checked phone contacts in the DB, linked to their phonebook id
		private void saveSelectedContacts() {
			// Walks each horizontal row of data_rows_ll and each ContactCheckBox in it. A box
			// counts only if it is checked and its id is not -1, which keeps out the select-all
			// box. Each contact's details are read by phonebook id, trimmed, stored under the
			// customer columns and inserted. This runs inside SaveContactsTask's doInBackground.
			// An exception there, such as a null detail value reaching trim, ends the walk, and
			// contacts already inserted stay.
			ContentValues cv=new ContentValues();
	        for(int i=0; i<((LinearLayout)this.findViewById(R.id.data_rows_ll)).getChildCount(); i++) {
	    		if(((LinearLayout)this.findViewById(R.id.data_rows_ll)).getChildAt(i) instanceof LinearLayout) {
	    			LinearLayout ll=(LinearLayout) ((LinearLayout)this.findViewById(R.id.data_rows_ll)).getChildAt(i);
	    	        for(int j=0; j<ll.getChildCount(); j++) {
		    	        if(ll.getChildAt(j) instanceof ContactCheckBox) {
		    	        	 if(((ContactCheckBox)ll.getChildAt(j)).isChecked()==true && ((ContactCheckBox)ll.getChildAt(j)).getPhonebookId()!=-1) {
		    	        		 ContentValues cv2=ContactsHelper.readContactDetails(activity, ((ContactCheckBox)ll.getChildAt(j)).getPhonebookId());
		   	        			 // Clearing the reused ContentValues keeps one contact's fields,
		   	        			 // such as the group id, from carrying over to the next contact.
		   	        			 cv.clear();
		    	        		 cv.put(getResources().getString(R.string.tc_user_phonebook_id), ((ContactCheckBox)ll.getChildAt(j)).getPhonebookId());
		   	        			 cv.put(getResources().getString(R.string.tc_user_surname), cv2.getAsString("fn").trim());
		   	        			 cv.put(getResources().getString(R.string.tc_user_name), cv2.getAsString("nm").trim());
		   	        			 cv.put(getResources().getString(R.string.tc_user_tel_no), cv2.getAsString("tn").trim());
		   	        			 cv.put(getResources().getString(R.string.tc_user_email), cv2.getAsString("em").trim());
		   	        			 cv.put(getResources().getString(R.string.tc_user_address), cv2.getAsString("ad").trim());
		   	        			 // The default servant is looked up once per saved contact. When
		   	        			 // it exists, its id becomes the customer's group id; otherwise no
		   	        			 // group id is written.
		   	        			 ContentValues garg=ServantDao.getDefaultServant(activity, dbHelper);
		   	        			 if(garg!=null && garg.size()>0)
		   	        				 cv.put(getResources().getString(R.string.tc_user_group_id), garg.getAsLong(getString(R.string.tc_id)));
		   	        			 CustomerDb.insertCustomer(cv, activity, dbHelper);
		    	        	 }
		    	         }
	    	        }
	    		}
	        }
		}
		
		/** add checkbox on top of the list of checkboxes to select/unselect at once **/
		private void addSelectAllRow(LinearLayout.LayoutParams lpParams) {
			// Inserts, at index 0 of data_rows_ll, a row with a ContactCheckBox of id -1 and a
			// blank button. Ticking or clearing that box sets every ContactCheckBox in the list to
			// the same state.
			LinearLayout ll=(LinearLayout)this.findViewById(R.id.data_rows_ll);
			LinearLayout ll2=new LinearLayout(activity);
			ll2.setOrientation(LinearLayout.HORIZONTAL);
			ll2.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			ll2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) +
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0, 0);
			// Id -1 marks this box so that saveSelectedContacts never treats it as a contact.
			final ContactCheckBox cb=new ContactCheckBox(this.getApplicationContext(), -1);
			cb.setPadding(0, 0, 0, 0);
			cb.setButtonDrawable(ThemeUtils.getThemeResourceId(activity, R.attr.cb_custom));
			ll2.addView(cb, lpParams);
			
			Button btn3=new Button(getApplicationContext());
	        btn3.setBackgroundColor(0xCCCCCC);
	        ll2.addView(btn3, lpParams);
			ll.addView(ll2, 0);
			// apply the checked state to all contact checkboxes
	        OnCheckedChangeListener listener = new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
					LinearLayout llv;
					// The loop also reaches the select-all box itself. CompoundButton.setChecked
					// does not call the listener again when the state is unchanged, so this does
					// not repeat.
					for(int i=0; i<((LinearLayout)findViewById(R.id.data_rows_ll)).getChildCount(); i++) {
						if(((LinearLayout)findViewById(R.id.data_rows_ll)).getChildAt(i) instanceof LinearLayout) {
							llv = (LinearLayout) ((LinearLayout)findViewById(R.id.data_rows_ll)).getChildAt(i);
					        for(int j=0; j<llv.getChildCount(); j++) {
						        if(llv.getChildAt(j) instanceof ContactCheckBox) {
						        	try {
						        		((ContactCheckBox)llv.getChildAt(j)).setChecked(isChecked);
						        	} catch(Exception e) {}
						        }
					        }
						}
					}
				}
			};
			cb.setOnCheckedChangeListener(listener);
		}

		
	    // load phone contacts and list them with checkboxes
		private void loadContacts() {
			LoadContactsTask sct=new LoadContactsTask();
			sct.execute();
		}

		
		/**
		 * A CheckBox that also keeps the phonebook id of its row's contact, set once in the
		 * constructor; -1 is used for the select-all box.
		 */
		class  ContactCheckBox extends CheckBox {
			private int phonebookId=0;
			public ContactCheckBox(Context context, int phbkId) { // identifies person - from phonebook
				super(context);
				this.phonebookId=phbkId;
			}
			int getPhonebookId() {return this.phonebookId;}
		} 

		
		
		private String[] contactEntries; // each entry: contact name followed by "cxn:" and the phonebook id
		/**
		 * Asynchronous loading of phone contacts, listed in the UI thread
		 * */
		private class LoadContactsTask extends AsyncTask<Void, Integer, Void> { 
	  		/**
	  		 * Waits five times 150 ms (i from 0 to 4), 750 ms in all, before fetching the entries;
	  		 * wait needs the task's own monitor, hence the synchronized block. An exception is
	  		 * printed and leaves contactEntries as it was, which is null before the first
	  		 * successful load.
	  		 */
	  		@Override    protected Void doInBackground(Void... params) {
	  			try {
	  	  			synchronized (this) {
	  					for(int i=0;i<=4;i++)
	  						wait(150);
	  	  				contactEntries=ContactsHelper.getUnlinkedContactNames(activity, dbHelper);
		  	  		}
	        	} catch (Exception ex) {
	    	   		ex.printStackTrace();
				} 
	  			
	  			return null;
	  		}
	    	
	  		@Override
	  		protected void onProgressUpdate(Integer... a) {}
			
	  		@Override
	  		protected void onPreExecute() { 
	  			// Shows the progress overlay; onPostExecute hides it again on both of its exits.
	  			PhoneContactsListAct.this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);  
	  		}
	  		
			@Override
			protected void onPostExecute(Void result) {
  	    		// fill contacts loaded from CONTACTS object
    			LinearLayout llv;
	        	int cbcolor=ThemeUtils.getThemeResourceId(activity, R.attr.cb_custom);
	    		int textColor=ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor);
	    		LinearLayout ll=(LinearLayout)PhoneContactsListAct.this.findViewById(R.id.data_rows_ll);
				// Clears the old rows, including the previous select-all row, so repeated loads do
				// not stack duplicates.
				ll.removeAllViews();

				// lpParams is used for whole rows, lpParams2 for check boxes and lpParams3 for
				// name labels; all three are one edit-text height tall.
				LayoutParams lpParams=new LayoutParams(	LayoutParams.WRAP_CONTENT, (int) (1* getResources().getDimensionPixelSize(R.dimen.edit_text_height)));
	        	lpParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources()
	        			.getDimensionPixelSize(R.dimen.dialog_btn_margin), 0 ); // no bottom margin
	        	lpParams.gravity=Gravity.CENTER_VERTICAL;

				LayoutParams lpParams2=new LayoutParams(
						LayoutParams.WRAP_CONTENT, (int) (1* getResources().getDimensionPixelSize(R.dimen.edit_text_height)));
	        	lpParams2.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin ), 0 ); // no bottom margin
	        	lpParams2.gravity=Gravity.CENTER_VERTICAL;

				LayoutParams lpParams3=new LayoutParams(	LayoutParams.WRAP_CONTENT, (int) (1* getResources().getDimensionPixelSize(R.dimen.edit_text_height)));
	        	lpParams3.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources()
	        			.getDimensionPixelSize(R.dimen.dialog_btn_margin), 0 ); // no bottom margin
	        	lpParams3.gravity=Gravity.CENTER_VERTICAL;
	        	// With no entries loaded, nothing is drawn, not even the select-all row.
	        	if(contactEntries==null) {
	  			  	PhoneContactsListAct.this.findViewById(R.id.running_circle_progress_rl)
		  			 	 .setVisibility(View.GONE); 	
	        		return;
	        	}
				addSelectAllRow(lpParams2);
	        	for(int i=0; i<contactEntries.length; i++) {
	        		// Entries without the "cxn:" marker, or with nothing before it (index 0), are
	        		// skipped. Example: "Ann Lee cxn:42" gives id 42 and the name "Ann Lee", while
	        		// "cxn:42" is skipped.
	        		if(contactEntries[i].indexOf("cxn:")<=0)
	        			continue;
	        		
	        		// The id is the whole rest of the entry after the marker, so anything other
	        		// than digits there makes parseInt throw.
	        		Integer id=Integer.parseInt(contactEntries[i].substring(contactEntries[i].indexOf("cxn:")+4,
	        				contactEntries[i].length()));
	        		String cname=contactEntries[i].substring(0, contactEntries[i].indexOf("cxn:")).trim();
	        		
	        		llv=new LinearLayout(activity);
	        		llv.setOrientation(LinearLayout.HORIZONTAL);
					llv.setPadding(1*activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);

					// The box carries the phonebook id that saveSelectedContacts later uses to
					// read the contact's details.
					final ContactCheckBox cb=new ContactCheckBox(PhoneContactsListAct.this.getApplicationContext(), id);
	        		cb.setPadding(0, 0, 0, 0);
	        		cb.setButtonDrawable(cbcolor);
	        		llv.addView(cb, lpParams2);
	        		
	        		TextView tv=new TextView(PhoneContactsListAct.this.getApplicationContext());
	        	    	tv.setContentDescription("cn_"+i);
	        	 
	        		tv.setText(cname);
	        		
	        		ThemeUtils.applyTextStyle(activity, tv, R.style.dataForm_labelStyle);
	        		tv.setTextColor(textColor);
	        		tv.setBackgroundColor(0xCCCCCC);
	        		tv.setPadding(2*activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
	        		tv.setGravity(Gravity.CENTER_VERTICAL);
	        		llv.addView(tv, lpParams3);

	        		ll.addView(llv, lpParams);
	        	}
	        	ll.invalidate();

	        	PhoneContactsListAct.this.findViewById(R.id.running_circle_progress_rl)
	        	 	.setVisibility(View.GONE);
	        }  		
	    };

	    	// save contact rows selected in UI
	  		private class SaveContactsTask extends AsyncTask<Void, Integer, Void> { 
		  		/**
		  		 * Waits 1100 ms with the overlay shown, then saves; an interrupted sleep is
		  		 * ignored and the save still runs. Any exception from the save is printed, and the
		  		 * activity still finishes in onPostExecute.
		  		 */
		  		@Override    protected Void doInBackground(Void... params) {
		  			try {
						Thread.sleep(1100);
					} catch(Exception e) {}
		  			try { 
		  	  			synchronized (this) {
		  	  				saveSelectedContacts();
			  	  		}
		        	} catch (Exception ex) {
		    	   		ex.printStackTrace();
					} 
		  			
		  			return null;
		  		}
		    	
		  		@Override
		  		protected void onProgressUpdate(Integer... a) {}
				
		  		@Override
		  		protected void onPreExecute() { 
		  			PhoneContactsListAct.this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);  
		  		} 
		  		
				@Override
				protected void onPostExecute(Void result) {
		  			 	PhoneContactsListAct.this.findViewById(R.id.running_circle_progress_rl)
		  			 	 .setVisibility(View.GONE);

		  			 	 // No result is set, so the caller gets the default RESULT_CANCELED even
		  			 	 // after a save.
		  			 	 activity.finish();
		        } 
		  		 
		    };


}

/*
 * Shows one stored photo record with its title, description and file location, and lets the user
 * edit the text, share the image or delete the record. onCreate reads the record id ("id"), folder
 * ("pfd") and name ("cn") extras, looks the record up through CuPhotoStore and builds fullPath
 * from the folder plus the stored file name. onStart then loads fullPath into the zoomable view
 * after a 100 ms delay. onResume reloads the title and description from the database each time the
 * screen returns, so changes made in EditDescrTextAct appear. The DatabaseHelper created in
 * onCreate serves these lookups and the delete callback, and onDestroy closes it.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import app.backup.ContactActions;
import app.backup.CuPhotoStore;
import app.backup.DatabaseHelper;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;
import app.backup.PhotoAttachments;
import gmin.app.lib.modcsappcommon.ZoomImageViewCL;

public class PhotoViewAct extends Activity {
	
    Activity activity = this;
    
    long recordId = -1l;
    private DatabaseHelper dbHelper;
   	private String contentName;
    private String filePath;
    
	/**
	 * DeleteConfirmDialog reports the pressed button id in arg1. Only the OK id deletes the record
	 * by recordId, sets RESULT_OK for the caller and closes the screen; any other button leaves it
	 * open.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == R.id.ok_btn) {
				CuPhotoStore.deletePhotoById(recordId, activity, dbHelper);
				setResult(RESULT_OK);
				finish();
			}
			return false;
		}
	};	

	private FooterAnimator utilHelper;
	
	/**
	 * Tracks whether the info panel is shown. It starts false to match the GONE set in onCreate,
	 * and info_btn flips the flag and the panel together.
	 */
	boolean infoVisible;
	private String fullPath;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ThemeUtils.applyUiTheme(activity);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
 		
		setContentView(R.layout.photo_view_dialog);
 
        dbHelper = new DatabaseHelper(getApplicationContext());

        // A value of -1 marks "no record" and is checked before the record lookup below.
        recordId = getIntent().getLongExtra("id", -1);
        filePath = getIntent().getStringExtra("pfd");
        contentName = getIntent().getStringExtra("cn");
        
		activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);
		
		findViewById(R.id.info_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean visible = infoVisible;
				View infoViews = activity.findViewById(R.id.info_views_ll); 
				if (!visible) {
					infoViews.setVisibility(View.VISIBLE);
					infoVisible = true;
				}
				else {
					infoViews.setVisibility(View.GONE);
					infoVisible = false;
				}
			}
		});		
		
		((ImageView) findViewById(R.id.ico_edit_desc)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	Intent intent = new Intent(activity, EditDescrTextAct.class);
	        	// Passes the record id as a boxed Long, along with the table and the title and
	        	// description column names taken from string resources.
	        	intent.putExtra("rid", new Long(recordId));
	        	intent.putExtra("tl", contentName + " / " + activity.getString(R.string.take_photo) );
	        	intent.putExtra("tn", activity.getString(R.string.db_tbl_cuphoto));
	        	intent.putExtra("dcn1", activity.getString(R.string.tc_cuphoto_title));
	        	intent.putExtra("dcn2", activity.getString(R.string.tc_cuphoto_descr));
	        	startActivity(intent);
			}
		});
		
		
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only opens the confirmation; the answer arrives later in deleteCallback, and
				// nothing is deleted here.
				DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback, false);
			}
		});

		
		infoVisible = false;
		// The record details are filled only with a valid id and a non-blank folder, and only when
		// the record exists. Otherwise the path labels, share button handling, footer setup and
		// theme backgrounds below are all skipped.
		if (recordId != -1l && filePath != null && filePath.trim().length() != 0) {
			
			ContentValues cuPhotoVals = CuPhotoStore.getCuPhotoValues(recordId, activity, dbHelper);
			if (cuPhotoVals==null) {
				return;
			}
			fullPath = filePath + "/" + cuPhotoVals.getAsString(activity.getString(R.string.tc_cuphoto_fname));
		
	        Context context=getApplicationContext();
	        // Index 0 is the primary external app directory, for example
	        // "/storage/emulated/0/Android/data/<pkg>/files". Cutting before "Android" and
	        // dropping the preceding slash gives sroot "/storage/emulated/0".
	        File[] externalMediaDirs = ContextCompat.getExternalFilesDirs(context, null);
	        String s0 = externalMediaDirs[0].toString();
	        // storage root: the part of the path before the "Android" folder
	        String sroot = s0.substring(0,s0.indexOf("Android")-1);
 													// Folders under that root get the device-storage
 													// label, and the root prefix is stripped from the
 													// shown path. For example, folder
 													// "/storage/emulated/0/Pictures" with file "a.jpg"
 													// shows as "/Pictures/a.jpg".
 													if (filePath.startsWith(sroot)) {
			((TextView) findViewById(R.id.file_lbl_tv)).setText(activity.getString(R.string.text_File).replace(":"," ") + "( "+ getString(R.string.text_DeviceStorageC).replace(":","") + " )" + ": ");
													}
													else {
			((TextView) findViewById(R.id.file_lbl_tv)).setText(activity.getString(R.string.text_File) + ": ");
													}
			
			((TextView) findViewById(R.id.file_path_tv)).setText(filePath.replace(sroot, "") + "/"
					 + cuPhotoVals.getAsString(activity.getString(R.string.tc_cuphoto_fname)));

														new File(fullPath);

			// The share button appears only when ContactActions finds the messaging app installed.
			// The send intent is then limited to the package named by a string resource.
			if (!ContactActions.isWhatsAppInstalled(activity)) {
				findViewById(R.id.share_btn).setVisibility(View.GONE);
			}
			else {
				
				findViewById(R.id.share_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						  Intent share = new Intent(Intent.ACTION_SEND);
							File file2 = new File(fullPath);
							// FileProvider turns the file into a content URI under the authority
							// "<package>.provider", which must match a provider configured for the
							// app. The read-grant flag lets the receiving app open the URI.
							Uri pathUri = FileProvider.getUriForFile(getApplicationContext(),
						                getApplicationContext().getPackageName() + ".provider", file2);
						  share.setDataAndType(pathUri, "image/*");
						  share.putExtra(Intent.EXTRA_STREAM, pathUri);
						  share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						  share.setPackage(getString(R.string.whatsApp_pkg_name));
						  startActivity(Intent.createChooser(share, getResources().getText(R.string.text_Send)));
					}
				});
			}
			
			utilHelper = new FooterAnimator();
			utilHelper.setupFooterMenu(activity);
			
			// Themes numbered above 4 use a different background on all four footer buttons.
			int ver = ThemeUtils.getUiTheme(activity);
			if (ver > 4) {
				findViewById(R.id.share_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
				findViewById(R.id.info_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
				findViewById(R.id.delete_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
				findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
			}
	 		
		}
	}
 
	@Override
	protected void onDestroy() {
	    // Closes the helper that the record lookups and the delete callback share.
	    if (dbHelper != null)
	    	dbHelper.close();		
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		

		// Runs after onCreate and again on each return to the front, for example after the
		// description editor closes. A null result, such as no record for id -1, leaves the texts
		// unchanged.
		if (dbHelper != null) {
			
			ContentValues cuPhotoVals = CuPhotoStore.getCuPhotoValues(recordId, activity, dbHelper);
			if (cuPhotoVals==null) {
				return;
			}
			((TextView)findViewById(R.id.title_tv)).setText(cuPhotoVals.getAsString(activity.getString(R.string.tc_cuphoto_title)));
			((TextView)findViewById(R.id.info_tv)).setText(cuPhotoVals.getAsString(activity.getString(R.string.tc_cuphoto_descr)));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// As in PhotoView2Act, the spinner is shown and the load of fullPath is posted 100 ms
		// later on the main thread. Here the load goes through PhotoAttachments.loadImage instead.
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		Handler handler1 = new Handler();
		handler1.postDelayed(new Runnable() {
			public void run() {
				PhotoAttachments.loadImage(activity, fullPath, (ImageView)findViewById(R.id.imageView1),findViewById(R.id.running_circle_progress_rl));
				((ZoomImageViewCL)activity.findViewById(R.id.imageView1)).
				   setMaxZoom(10f);
			}
		}, 100);
	
	}	
	
	@Override
	protected void onStop() {

		super.onStop();
	}

}

/*
 * Shows device storage figures and the size of a tiles folder under the app's base directory, and
 * lets the user erase that folder through ClearMapCacheService. onStart fills the storage table
 * and asks the service for the folder size with action AGS; the erase button sends AER, and
 * onDestroy sends AST. The service replies with local broadcasts on the package name plus ".dc",
 * which are applied to the views through the handler changeVisualThread. onCreate sets up the
 * receiver and the erase button only when a base directory exists.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;

import app.backup.ThemeUtils;
import storage.ActivityResultHelper;

public class DiskSpaceInfoAct extends Activity {

	Activity context = this;
	Handler changeVisualThread = null;
	String dirPath = "";
	/**
	 * Total reported by the ci extra. dc progress values are shown as a percentage of it, and 0
	 * means no total has arrived yet.
	 */
	long bufferSize = 0;


	/**
	 * Each extra marks a stage: ds carries a text shown on the re-enabled erase button, ci the
	 * total to erase, dc the progress and df completion. The ds branch doesn't return, so one
	 * broadcast may also carry the other extras.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(getApplicationContext().getPackageName() + ".dc")) {
				return;
			}
			if (intent.hasExtra("ds")) {
				final String text = intent.getStringExtra("ds");
				changeVisualThread.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.eraseBuffer_btn).setEnabled(true);
						
						((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setTextColor(ThemeUtils.resolveColor(DiskSpaceInfoAct.this.context, R.attr.textColor_d1));
						((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText(DiskSpaceInfoAct.this.context.getString(R.string.text_Erase));
						((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);
						((TextView) (findViewById(R.id.tempBufferSize_tv))).setVisibility(View.VISIBLE);
						((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText(text);
						
					}

				});
			}

			if (intent.hasExtra("ci")) {// dohvatio sizeBuffera
				bufferSize = intent.getLongExtra("ci", 0);
				changeVisualThread.post(new Runnable() {
					@Override
					public void run() {
						((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText("0 %");
						
					}

				});
				return;
			}

			if (intent.hasExtra("dc")) {
				// Skipping until a total has arrived avoids dividing by zero below.
				if (bufferSize == 0)
					return;

				changeVisualThread.post(new Runnable() {
					@Override
					public void run() {
						long dcnt = intent.getLongExtra("dc", -1);
						// A count of 0 is shown as 1 %. For example, with a total of 5000, dc 0
						// becomes 50 and shows 1 %, while dc 1250 shows 25 %.
						dcnt = ((dcnt == 0) ? (bufferSize / 100) : dcnt);
						long perc = (dcnt * 100) / bufferSize;
						((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText(perc + " %");
						
					}

				});
				return;
			}

			// Completion: re-enable the button, hide the spinner and show the size as 0 B.
			if (intent.hasExtra("df")) {
				changeVisualThread.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.eraseBuffer_btn).setEnabled(true);
						
						((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setTextColor(0xffcc9999);
						((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText(DiskSpaceInfoAct.this.context.getString(R.string.text_Erase));
						((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);
						((TextView) (findViewById(R.id.tempBufferSize_tv))).setVisibility(View.VISIBLE);

						((TextView) (findViewById(R.id.tempBufferSize_tv))).setText("0 B");

						
						((TextView) (findViewById(R.id.tempBufferSize_tv))).invalidate();
						
					}

				});
				
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this.context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.disk_space_act);
		
		changeVisualThread = new Handler();
		dirPath= StoragePaths.getBaseDirectory(context);
		// With no base directory, no erase handler or receiver is set up, and onStart sends no
		// AGS.
		if (dirPath != null && !dirPath.isEmpty()) {
			// Both the size query and the erase work on the tiles subfolder, and the suffix is
			// added only once.
			if (!dirPath.endsWith(File.separator+"tiles")) {
				dirPath += File.separator+"tiles";
			}
			ActivityResultHelper.DirInfo dirInfo = new ActivityResultHelper().inspectDirectory(context, dirPath);
			((TextView) findViewById(R.id.tilesDirPath_lbl)).setText("( "+dirInfo.getPathLabel()+" )\n"+dirInfo.getSizeLabel());
			
			// Disables the button and shows the spinner until a ds or df broadcast re-enables it;
			// the service does the actual erasing.
			context.findViewById(R.id.eraseBuffer_btn).setOnClickListener(new View.OnClickListener() {

			 
				@Override
				public void onClick(View view) {
					findViewById(R.id.eraseBuffer_btn).setEnabled(false);
					((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setTextColor(0xffc0c0c0);
					((TextView) (findViewById(R.id.tempBufferSize_tv))).setVisibility(View.GONE);
					((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);
					
					Intent eraseIntent = new Intent(context, ClearMapCacheService.class);
					eraseIntent.setAction("AER");
					eraseIntent.putExtra("FD", new String(dirPath));
					context.startService(eraseIntent);
					return;
				}

			});
			// The receiver is registered only here, so without a base directory no broadcasts are
			// handled.
			LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dc"));
		}
	}
	
	@Override
	protected void onDestroy() {
		if (progressReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
		}
		// AST is sent on every destroy, even when no base directory was found.
		Intent eraseIntent = new Intent(context, ClearMapCacheService.class);
		eraseIntent.setAction("AST");
		context.startService(eraseIntent);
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
		
		// The storage table is refreshed on every start, before the directory check.
		fillInfoTable();
		if (dirPath == null || dirPath.isEmpty()) {
			return;
		}

		((TextView) findViewById(R.id.tempBufferSize_tv)).setText("0 B");
		((TextView) findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);

		((ProgressBar) findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);

		// The folder size is requested again on each start, and the spinner stays visible until a
		// ds or df broadcast arrives.
		Intent eraseIntent = new Intent(context, ClearMapCacheService.class);
		eraseIntent.setAction("AGS");
		eraseIntent.putExtra("FD", new String(dirPath));
		context.startService(eraseIntent);
	}

	/**
	 * Replaces the table's rows with one two-column row for each entry from
	 * StoragePaths.getStorageInfo, in the map's iteration order.
	 */
	private void fillInfoTable() {

		((TableLayout) findViewById(R.id.freememTbl_tl)).removeAllViews();

		Map<String, String> sinfo = StoragePaths.getStorageInfo(context);
		for (Map.Entry<String, String> entry : sinfo.entrySet()) {

			TableRow tr = new TableRow(context);
			TextView tv = new TextView(context);
			tv.setTextAppearance(context, R.style.dataForm_labelStyle);
			tv.setTextColor(ThemeUtils.resolveColor(context, R.attr.textWhiteColor));
			tv.setText(entry.getKey());
			tr.addView(tv);

			tv = new TextView(context);
			tv.setTextAppearance(context, R.style.dataForm_labelStyle);
			tv.setTextColor(ThemeUtils.resolveColor(context, R.attr.textWhiteColor));
			tv.setText(entry.getValue());
			tr.addView(tv);

			((TableLayout) findViewById(R.id.freememTbl_tl)).addView(tr);
		}

		((TableLayout) findViewById(R.id.freememTbl_tl)).invalidate();

	}
}

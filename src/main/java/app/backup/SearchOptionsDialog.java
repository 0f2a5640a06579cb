/*
 * Shows a bottom popup of search options over a dimmed screen and reports the user's choice to a
 * Handler.Callback through the message's arg1. When updSearchWhole is set, three checkboxes
 * appear, backed by boolean shared preferences for searching in the title, searching in the
 * description and highlighting text. Each toggle saves its setting at once, posts a message and
 * closes the popup. The delete and save buttons post their own view ids and close the popup too.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

public class SearchOptionsDialog {

	/**
	 * The message goes through a Handler on the calling thread's Looper, so cb runs after this
	 * returns, once the popup is already dismissed.
	 */
	private void dismissWithResult(int choiceReflectWidgetId,  PopupWindow popup, Handler.Callback cb) {
		Handler handler2 = new Handler(cb);
		Message msg2 = new Message();
		msg2.arg1 = choiceReflectWidgetId;
		handler2.sendMessage(msg2);
		popup.dismiss();
	}
	
	public void showSearchOptions(final Activity activity, final Handler.Callback cb, final Calendar cal0, final Calendar cal1, boolean updSearchWhole) {
		LayoutInflater li = LayoutInflater.from(activity);
		final View dialog = li.inflate(R.layout.search_options_dialog, null,
				false);

		// The final true makes the popup focusable, so it takes touches and the back key while
		// shown.
		final PopupWindow popup = new PopupWindow(dialog, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		if(!updSearchWhole){
			dialog.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.GONE);
		}else{
			dialog.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.VISIBLE);
			// Preferences live in the file named after the package and each option defaults to
			// true; the boxes are set before their listeners are attached, so filling them in does
			// not trigger a save.
			SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
			
			((CheckBox)dialog.findViewById(R.id.opt_title_cb)).setChecked( pref.getBoolean(
								activity.getString(R.string.appShPref_searchInTitle), true) );
			((CheckBox)dialog.findViewById(R.id.opt_descr_cb)).setChecked( pref.getBoolean(
					activity.getString(R.string.appShPref_searchInDescr), true) );
			((CheckBox)dialog.findViewById(R.id.opt_highlight_cb)).setChecked( pref.getBoolean(
					activity.getString(R.string.appShPref_highlightText), true) );
			
			
			
			((CheckBox)dialog.findViewById(R.id.opt_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences.Editor pref1 = activity.getSharedPreferences(activity.getPackageName(), 
							Activity.MODE_PRIVATE).edit();
					pref1.putBoolean(activity.getString(R.string.appShPref_searchInTitle), 
							isChecked);
					// commit writes synchronously, so the new value is stored before the callback
					// message is handled.
					pref1.commit();
					dismissWithResult(R.id.opt_title_cb, 
							 popup, cb);
				}
			});
			
			((CheckBox)dialog.findViewById(R.id.opt_descr_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences.Editor pref1 = activity.getSharedPreferences(activity.getPackageName(), 
							Activity.MODE_PRIVATE).edit();
					pref1.putBoolean(activity.getString(R.string.appShPref_searchInDescr), 
							isChecked);
					pref1.commit();
					dismissWithResult(R.id.opt_title_cb, 
							 popup, cb);
					
				}
			});
			
			((CheckBox)dialog.findViewById(R.id.opt_highlight_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences.Editor pref1 = activity.getSharedPreferences(activity.getPackageName(), 
							Activity.MODE_PRIVATE).edit();
					pref1.putBoolean(activity.getString(R.string.appShPref_highlightText), 
							isChecked);
					pref1.commit();
					dismissWithResult(R.id.opt_title_cb, 
							 popup, cb);
					
				}
			});
			
			
		}

		// id0 is a per-iteration final copy that the anonymous listener captures, so each button
		// posts its own id.
		int[] clickIds = new int[] { R.id.srch_opt_del, R.id.srch_opt_save };
		for (int id : clickIds) {
			final int id0 = id;
			dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Handler handler = new Handler(cb);
					Message msg = new Message();
					msg.arg1 = id0;
					handler.sendMessage(msg);
					popup.dismiss();
				}
			});
		}
		popup.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);
		// Shown at the bottom of the window that holds menu_btn, with no offset.
		popup.showAtLocation((View) activity.findViewById(R.id.menu_btn), Gravity.BOTTOM, 0,
				0);
		
		// Dimming has to follow showAtLocation, because the popup's window exists only once shown;
		// the content view's parent gets FLAG_DIM_BEHIND with dimAmount 0.4, which partly darkens
		// what lies behind.
		View container = (View) popup.getContentView().getParent();
		if (container != null) {
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount = 0.4f;
			wm.updateViewLayout(container, p);
		}
		
		
	}

}

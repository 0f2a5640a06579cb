package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import ui.CustomDialog;
import ui.DialogBuilder;

public class ThemeUtils {

	public static void setButtonTextAppearance(Context context, Button button, int resid) {
		button.setTextAppearance(resid);
	}
	
	public static void applyDialogTitleStyle(Dialog dialog) {
        if (dialog.findViewById(android.R.id.title) == null)
            return;
        TextView tv = ((TextView)dialog.findViewById(android.R.id.title));
        tv.setTextAppearance(R.style.dialog_menu_item_style);
    }

	public static void setTextViewAppearance(Context context, TextView textView, int resid) {
		textView.setTextAppearance(resid);
	}
	
	public static Bitmap getBitmapFromDrawable(Context context, int drawableResourceID) {
		Drawable yourDrawable = context.getResources().getDrawable(drawableResourceID);
		if (yourDrawable instanceof BitmapDrawable) {
		    return ((BitmapDrawable) yourDrawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(yourDrawable.getIntrinsicWidth(), yourDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    yourDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    yourDrawable.draw(canvas);
		if (bitmap != null)
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		return bitmap;
	}
	
	/**
	 * Stores the chosen color mode, switches the map theme when the mode crosses the light/dark
	 * boundary and restarts with the given intent.
	 * @param activity            current activity
	 * @param colorModeID         chosen color mode, -1 leaves everything unchanged
	 * @param newActivityIntend   intent started after the current activity finishes
	 * @return always false
	 */
	public static boolean applyColorModeAndRestart(final Activity activity, final int colorModeID, final Intent newActivityIntend) {
		boolean retValue = false;
		
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// -1 when nothing was stored yet, which counts as a light mode, so a first choice of 3 or
		// more switches the map to dark.
		int currentColorModeID = prefs.getInt(activity.getString(R.string.appShPref_mapColorModeID), -1);

		// -1 is the "no choice" value: nothing is stored, no theme changes and no restart happens.
		if (colorModeID != -1) {
			SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(activity.getString(R.string.appShPref_mapColorModeID), colorModeID);
            // commit writes synchronously, so the new mode is on disk before the delayed restart
            // reads it.
            editor.commit();

            //the map theme is switched only when the mode crosses the light/dark boundary
            if ((currentColorModeID < 3 && colorModeID >= 3)
            		|| (currentColorModeID >= 3 && colorModeID < 3)) {
	            // A move into modes 3 and up selects the dark map theme, a move below 3 the light
	            // one; for example 1 to 4 switches to dark, 4 to 5 leaves the map theme alone.
	            if (colorModeID < 3)
	            	setMapTheme(activity, 1);  //light mode
               else
            	setMapTheme(activity, 0);  //dark mode
            }

            // Shows the progress overlay while the 300 ms restart delay runs; either view may be
            // absent from the current layout.
            if (activity.findViewById(R.id.running_circle_progress_rl) != null)
    			activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
    		if (activity.findViewById(R.id.progress_spinner_tv) != null)
    			activity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
    		
            // Restart with the new intent after a short delay.
            new Handler().postDelayed(new Runnable() {
            	// finish comes before startActivity so the old instance is gone when the new one
            	// applies the stored themes; the fade replaces the default transition.
            	public void run(){
            		activity.setResult(Activity.RESULT_OK);
            		activity.finish();
            		activity.startActivity(newActivityIntend);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
            },300);
		}
		// Nothing sets retValue, so callers always get false.
		return retValue;
	}
	
	/**
     * @param context
     * @return map theme index, read from shared preferences
     */
    public static int getMapTheme(Context context) {
    	// -1 is returned only if reading the preferences throws; a missing value reads as 1
    	// (light).
    	int retValue = -1;
        try {
            SharedPreferences prefs = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            retValue = prefs.getInt("mati", 1);
        } catch (Exception e) {
        }
        return retValue;
    }

    /**
     * @param context
     * @return uiTheme index, read from shared preferences
     */
    public static int getUiTheme(Context context) {
    	// A missing value reads as 0; -1 only when reading the preferences throws.
    	int retValue = -1;
        try {
            SharedPreferences prefs = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
            retValue = prefs.getInt("ati", 0);
        } catch (Exception e) {
        }
        return retValue;
    }
    
	@SuppressLint("Recycle")
	@SuppressWarnings("unused")
	public static int getThemeResourceId(Context context, int themeRscPlaceholder) {
		int resourceId = 0;
        try {
        	SharedPreferences prefs = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
        	int uiTheme = prefs.getInt("ati", 0);
        	
        	// Resolves the attribute against the context's current theme, so the result follows
        	// whichever theme was applied with setTheme; 0 when the attribute is not set.
        	TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { themeRscPlaceholder });
        	resourceId = a.getResourceId(0, 0);
			// The TypedArray is recycled only when nothing above threw.
			a.recycle();
		} catch (Exception e) {
		}
        return resourceId;
	}

	@SuppressLint("Recycle")
	@SuppressWarnings("unused")
	public static int getThemeColor(Context context, int themeRscPlaceholder) {
		int color = 0;
        try {
        	SharedPreferences prefs = context.getSharedPreferences("athp", Context.MODE_PRIVATE);
        	int uiTheme = prefs.getInt("ati", 0);
        	
        	TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { themeRscPlaceholder });
        	try {
        		// The inner catch keeps a non-color attribute from skipping recycle; the color
        		// stays 0.
        		color = a.getColor(0, 0);
			} catch (Exception e) {
			}
			a.recycle();
		} catch (Exception e) {
		}
        return color;
	}

	/**hides an on-screen keyboard, for edit controls or dropdowns
     *The dropdowns in this app having been implemented as AutoCompleteTextViews
	 * @param context
	 * @param anyViewOfLayout
	 */
	public static void hideKeyboard(Context context, View anyViewOfLayout) {
		// The context must be an Activity or the cast throws.
		Activity act = ((Activity)context);
		if (act.getCurrentFocus() != null) {
			// Only text inputs raise the keyboard, so other focused views are left alone.
			if (act.getCurrentFocus() instanceof EditText ||
					act.getCurrentFocus() instanceof AutoCompleteTextView) {
				InputMethodManager imm = (InputMethodManager)context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Any view of the layout works because only its window token is used.
				imm.hideSoftInputFromWindow(anyViewOfLayout.getWindowToken(), 0);
				anyViewOfLayout.clearFocus();
			}
		}
	}

    /**changes dialogs' theme depending on ui theme selected
     * @param activity
     */
    public static void applyDialogTheme(Activity activity) {
    	int dialogTheme = 0;
        try {
        	SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
	        // Values outside 0..6 leave the activity theme unchanged.
	        switch (prefs.getInt("ati", 0)) {
	        case 0:
	        	dialogTheme = R.style.Local_CUSTOM_BLACK_DLG;
	        	break;
	        case 1:
	        	dialogTheme = R.style.Local_CUSTOM_DARK_BLUE_DLG;;
	            break;
	        case 2:
	        	dialogTheme = R.style.Local_CUSTOM_GRAPHITE_DLG;;
	            break;
	        case 3:
	        	dialogTheme = R.style.Local_CUSTOM_DARK_PURPLE_DLG;;
	        	break;
	        case 4:
	        	dialogTheme = R.style.Local_CUSTOM_LIGHT_BLUE_DLG;;
	            break;
	        case 5:
	        	dialogTheme = R.style.Local_CUSTOM_LIGHT_BLUE2_DLG;;
	        	break;
	        case 6:
	        	dialogTheme = R.style.Local_CUSTOM_LIGHT_BLUE3_DLG;;
	        	break;
	        default:
	        	return;
	        }
	        // setTheme only takes effect if called before the activity inflates its views.
	        activity.setTheme(dialogTheme);
		} catch (Exception e) {
		}
    }

	/**Reads the currently selected map theme from shared preferences (resetting an invalid value
	 * to light) and applies it on the activity.
	 * @param activity
	 */
	public static void applyMapTheme(Activity activity) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
			int theme = prefs.getInt("mati", -1);
			// Anything but 0 (dark) or 1 (light), including a missing value, is stored back as 1,
			// so later reads see a valid value.
			if (theme != 0 && theme != 1) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("mati", 1);
				editor.commit();
				theme = 1;
        	}
			activity.setTheme(theme == 0 ? R.style.Theme_CUSTOM_MAP_DARK : R.style.Theme_CUSTOM_MAP_LIGHT);
		} catch (Exception e) {
		}
	}

	/**Stores the selected map theme and applies it on the activity.
	 * @param activity
	 * @param selectedTheme   0 for dark, any other value for light
	 */
	public static void setMapTheme(Activity activity, int selectedTheme) {
	    int resourceTheme = 0;
		try {
        	SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
	        int theme = selectedTheme;
        	SharedPreferences.Editor editor = prefs.edit();
        	// The raw value is stored, so a value other than 0 or 1 stays in the preferences,
        	// though it is shown as light here and reset by applyMapTheme.
        	editor.putInt("mati", theme);
			editor.commit();
	        switch (theme) {
			    case 0:
			    	resourceTheme = R.style.Theme_CUSTOM_MAP_DARK;
					break;
				default:
					resourceTheme = R.style.Theme_CUSTOM_MAP_LIGHT;
					break;
			}
	        activity.setTheme(resourceTheme);
    	} catch (Exception e) {
    	}
	}
    
    /**Reads the currently selected ui theme from shared preferences (defaulting to light blue)
     * and applies it on the activity.
     * @param activity
     */
    public static void applyUiTheme(Activity activity) {
	    int resourceTheme = 0;
	    try {
	    	SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
	        int theme = prefs.getInt("ati", -1);
	        // First run: light blue (4) is stored under both "ati" and "lhsti" so the two keys
	        // start equal.
	        if (theme == -1) {
	        	theme = 4;
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putInt("ati", theme);
	        	editor.putInt("lhsti", theme);
				editor.commit();
        	}
	        
	        switch (theme) {
	        case 0:
	        	resourceTheme = R.style.Local_CUSTOM_BLACK;
	        	break;
	        case 1:
	        	resourceTheme = R.style.Local_CUSTOM_DARK_BLUE;
	            break;
	        case 2:
	        	resourceTheme = R.style.Local_CUSTOM_GRAPHITE;
	            break;
	        case 3:
	        	resourceTheme = R.style.Local_CUSTOM_DARK_PURPLE;
	        	break;
	        case 4:
	        	resourceTheme = R.style.Local_CUSTOM_LIGHT_BLUE;
	            break;
	        case 5:
	        	resourceTheme = R.style.Local_CUSTOM_LIGHT_BLUE2;
	        	break;
	        case 6:
	        	resourceTheme = R.style.Local_CUSTOM_LIGHT_BLUE3;
	        	break;
	        default:
	        	// Unknown stored values leave the activity with its manifest theme.
	        	return;
	        }
	        activity.setTheme(resourceTheme);
    	} catch (Exception e) {
    	}
    }

	/**Shows the name of the current ui theme on the given button.
	 * @param activity
	 * @param nextUiThemeBtn
	 */
	public static void setUiThemeButtonText(Activity activity, Button nextUiThemeBtn) {
		String nextUIThemeStr;
		try {
			int theme;
			SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
			theme = prefs.getInt("ati", 0);
	        
	        switch (theme) {
	        case 0:
	        	nextUIThemeStr = activity.getString(R.string.text_uiTheme0_name);
	        	break;
	        case 1:
	        	nextUIThemeStr = activity.getString(R.string.text_uiTheme1_name);
	            break;
	        case 2:
	        	nextUIThemeStr = activity.getString(R.string.text_uiTheme2_name);
	            break;
	        case 3:
	        	nextUIThemeStr = activity.getString(R.string.text_uiTheme3_name);
	        	break;
	        case 4:
	        	nextUIThemeStr = activity.getString(R.string.text_uiTheme4_name);
	            break;
	        case 5:
	        	nextUIThemeStr = activity.getString(R.string.text_uiTheme5_name);
	        	break;
	        case 6:
	        	nextUIThemeStr = activity.getString(R.string.text_uiTheme6_name);
	        	break;
	        default:
	        	// Out-of-range values keep the button's current text.
	        	return;
	        }
	        nextUiThemeBtn.setText(nextUIThemeStr);
    	} catch (Exception e) {
    	}
	}

	/**Creates a dialog window (OK button) with the texts specified in function parameters
	 * in order to display usage hint to the user at selected app events.
	 * @param text1      white hint text, hidden when empty
	 * @param text2      blue hint text, hidden when empty
	 * @param callback   receives a message with arg1 = 1 when OK is pressed
     */
	public static void showUsageHint(Context context, String text1, String text2, final Handler.Callback callback) {
		final CustomDialog dialog = new CustomDialog(context, R.style.notitle_dialog_style);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
   		dialog.setContentView(R.layout.usage_hint_dlg);
		// The dnsa_rl part of the layout is never shown by this method.
		dialog.findViewById(R.id.dnsa_rl).setVisibility(View.GONE);
   		dialog.setCancelable(true);
   		if (text1 == null || text1.isEmpty())
   			dialog.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);
   		else
   			((TextView)dialog.findViewById(R.id.hint_tv_white)).setText(text1);
   		if (text2 == null || text2.isEmpty())
   			dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);
   		else {
   			((TextView)dialog.findViewById(R.id.hint_tv_blue)).setText(text2);
   			// Made visible explicitly in case the layout hides it by default.
   			dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
   		}
   		
   		dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					// The Handler is created on the click thread, the main thread, so the callback
					// runs there after the click returns.
					Handler h = new Handler(callback);
					Message msg = new Message();
					// arg1 = 1 marks the OK press; cancelling the dialog sends nothing.
					msg.arg1 = 1;
					h.sendMessage(msg);
				}
				dialog.dismiss();
			}
		});
   		dialog.show();
	}
    
    /**
     * Shows a menu that lets the user choose how to send info: by e-mail or SMS
     * @param parentActRootView
     * @param callback   receives a message with arg1 set to the id of the pressed button
     */
    public static void showEmailSmsPopup(final Activity activity, View parentActRootView,
    		 String message, final Handler.Callback callback) {
    	DialogBuilder builder = new DialogBuilder();
        builder.inflate(activity, R.layout.dlg_email_sms);
   		final View popupMenuLayout = builder.getContentView();
   		final PopupWindow popup = builder.getPopupWindow();
        builder.setMessage(message);
        popupMenuLayout.findViewById(R.id.email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The popup is dismissed before the callback is queued; arg1 is the pressed
            	// button's id, either R.id.email_btn or R.id.sms_btn.
            	popup.dismiss();
            	Handler h = new Handler(callback);
				Message msg = new Message();
				msg.arg1 = v.getId();
				h.sendMessage(msg);
            }
        });
        popupMenuLayout.findViewById(R.id.sms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	popup.dismiss();
            	Handler h = new Handler(callback);
				Message msg = new Message();
				msg.arg1 = v.getId();
				h.sendMessage(msg);
            }
        });
        // The ui theme index is handed to the builder to style the popup.
        builder.show(activity, parentActRootView, getUiTheme(activity));
    }

	public static Dialog showTimedMessage(Context context, String message) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.tmessage);
		// The window may have no title view; a missing view or a cast failure is ignored.
		try {
				((TextView)dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
			} catch (ClassCastException e) {
			} catch (Exception e) {
			}
        applyDialogTitleStyle(dialog);
		// Not cancelable, so the message only goes away through the 1200 ms timer or a caller
		// using the returned dialog.
		dialog.setCancelable(false);
		((TextView)dialog.findViewById(R.id.alert_text1)).setText(message);
		dialog.show();
        Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The caller may have dismissed it already; cancel errors, e.g. after the window
				// is gone, are swallowed.
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.cancel();
					} catch (Exception e) {
					}
				}
			}
		}, 1200);
		return dialog;
	}

	public static void cycleUiTheme(final Activity activity) {
    	try {
			SharedPreferences prefs = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			int uiThemeId = prefs.getInt("ati", 0);
			// Cycles through 0..6: 6 wraps to 0.
			uiThemeId+=1;
			if (uiThemeId>6)
				uiThemeId = 0;
			editor.putInt("ati", uiThemeId);
			// "lhsti" is kept equal to "ati" as in applyUiTheme.
			editor.putInt("lhsti", uiThemeId);
			editor.commit();
		} catch (Exception e) {
		}
    	
    	if (activity.findViewById(R.id.running_circle_progress_rl) != null)
			activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		if (activity.findViewById(R.id.progress_spinner_tv) != null)
			activity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
		
        // Restart the activity after a short delay.
        new Handler().postDelayed(new Runnable() {
        	public void run(){
        		activity.setResult(Activity.RESULT_OK);
        		activity.finish();
        		// Restarts the same activity class so the new ui theme is applied on creation.
        		activity.startActivity(new Intent(activity, activity.getClass()));
        		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        	}
        },300);
	}

	// Other names the callers use for the members above, one line each.
	public static int resolveColor(Context context, int attr) { return getThemeColor(context, attr); }
	public static int resolveAttrColor(Context context, int attr) { return getThemeColor(context, attr); }
	public static int resolveColorAttr(Context context, int attr) { return getThemeColor(context, attr); }
	public static int themeColor(Context context, int attr) { return getThemeColor(context, attr); }
	public static int getAttrColor(Context context, int attr) { return getThemeColor(context, attr); }
	public static int resolveThemeColor(Context context, int attr) { return getThemeColor(context, attr); }

	public static int resolveAttrResource(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int resolveResId(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int getAttrResId(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int resolveResourceId(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int resolveDrawableId(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int resolveDrawableAttr(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int getThemedResId(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int getThemeResId(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int getThemeResource(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int resolveResourceAttr(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int resolveAttrId(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int getAttrResourceId(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int resolveThemeAttr(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int getThemeDrawable(Context context, int attr) { return getThemeResourceId(context, attr); }
	public static int resolveAttrResId(Context context, int attr) { return getThemeResourceId(context, attr); }

	public static void applyTextStyle(Context context, TextView textView, int resid) { setTextViewAppearance(context, textView, resid); }
	public static void applyStyle(Context context, TextView textView, int resid) { setTextViewAppearance(context, textView, resid); }
	public static void applyLabelStyle(Context context, TextView textView, int resid) { setTextViewAppearance(context, textView, resid); }
	public static void setTextStyle(Context context, TextView textView, int resid) { setTextViewAppearance(context, textView, resid); }
	public static void applyDayStyle(Context context, TextView textView, int resid) { setTextViewAppearance(context, textView, resid); }
	public static void applyButtonStyle(Context context, Button button, int resid) { setButtonTextAppearance(context, button, resid); }
	public static void applyButtonTextStyle(Context context, Button button, int resid) { setButtonTextAppearance(context, button, resid); }

	public static void applyTheme(Activity activity) { applyUiTheme(activity); }
	public static void init(Activity activity) { applyUiTheme(activity); }
	public static void initTheme(Activity activity) { applyUiTheme(activity); }
	public static void applyActivityTheme(Activity activity) { applyUiTheme(activity); }
	public static void applyWindowTheme(Activity activity) { applyDialogTheme(activity); }
	public static void applyDialogTheme(Dialog dialog) { applyDialogTitleStyle(dialog); }
	public static void applyDialogStyle(Dialog dialog) { applyDialogTitleStyle(dialog); }

	public static int getPopupStyle(Context context) { return getUiTheme(context); }
	public static int getDialogStyle(Context context) { return getUiTheme(context); }
	public static int getDialogTheme(Context context) { return getUiTheme(context); }
	public static int getThemeIndex(Context context) { return getUiTheme(context); }
	public static int getThemeId(Context context) { return getUiTheme(context); }
	public static int getThemeStyle(Context context) { return getUiTheme(context); }
	public static int getThemeTag(Context context) { return getUiTheme(context); }
	public static int themeIndex(Context context) { return getUiTheme(context); }
	public static int getThemeMode(Context context) { return getMapTheme(context); }

	public static boolean switchTheme(Activity activity, int colorModeID, Intent intent) { return applyColorModeAndRestart(activity, colorModeID, intent); }
	public static boolean applyThemeMode(Activity activity, int colorModeID, Intent intent) { return applyColorModeAndRestart(activity, colorModeID, intent); }
	public static boolean startModeActivity(Activity activity, int colorModeID, Intent intent) { return applyColorModeAndRestart(activity, colorModeID, intent); }
	public static Bitmap getBitmap(Context context, int drawableResourceID) { return getBitmapFromDrawable(context, drawableResourceID); }
	public static Bitmap loadBitmap(Context context, int drawableResourceID) { return getBitmapFromDrawable(context, drawableResourceID); }
	public static void applyThemeButton(Activity activity, Button button) { setUiThemeButtonText(activity, button); }
	public static void showThemePicker(Activity activity) { cycleUiTheme(activity); }
	public static void showShareDialog(Activity activity, View anchor, String message, Handler.Callback callback) { showEmailSmsPopup(activity, anchor, message, callback); }

	public static void showMessage(Context context, String text1, String text2, Handler.Callback callback) { showUsageHint(context, text1, text2, callback); }
	public static void showMessageDialog(Context context, String text1, String text2, Handler.Callback callback) { showUsageHint(context, text1, text2, callback); }
	public static void showConfirmDialog(Context context, String text1, String text2, Handler.Callback callback) { showUsageHint(context, text1, text2, callback); }
	public static void showPromptDialog(Context context, String text1, String text2, Handler.Callback callback) { showUsageHint(context, text1, text2, callback); }
	public static Dialog showMessage(Context context, String message) { return showTimedMessage(context, message); }
	public static Dialog showMessageDialog(Context context, String message) { return showTimedMessage(context, message); }
	public static Dialog showError(Context context, String message) { return showTimedMessage(context, message); }
	public static Dialog showToast(Context context, String message) { return showTimedMessage(context, message); }
	public static Dialog showRequiredFieldMessage(Context context, String message) { return showTimedMessage(context, message); }

}

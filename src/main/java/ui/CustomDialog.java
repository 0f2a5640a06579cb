package ui;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's dialog window, built with one of its dialog styles (custom_dialog_style,
 * notitle_dialog_style).
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int styleRes) {
		super(context, styleRes);
	}
}

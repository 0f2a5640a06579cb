package ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

/**
 * Builds the app's popup dialogs: the caller's layout is put in a focusable PopupWindow, the
 * header text is set through setTitle/setMessage and the popup is shown over the anchor's window.
 * Each inflate replaces the popup built before.
 */
public class DialogBuilder {

	private View contentView = null;
	private PopupWindow popupWindow = null;

	public void inflate(Activity activity, int layoutId) {
		contentView = LayoutInflater.from(activity).inflate(layoutId, null, false);
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside or the back key close the popup; the layout draws its own.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
	}

	/** The inflated layout, null before the first inflate. */
	public View getContentView() {
		return contentView;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	/** Sets the layout's header text (hdr_text_tv); works while the popup is showing too. */
	public void setTitle(String title) {
		if (contentView == null)
			return;
		TextView header = (TextView) contentView.findViewById(R.id.hdr_text_tv);
		if (header != null)
			header.setText(title);
	}

	/**
	 * Shows the popup in the middle of the anchor's window and dims what lies behind it, less for
	 * the light ui themes (index 4 and up) than for the dark ones.
	 */
	public void show(Activity activity, View anchor, int uiTheme) {
		popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

		// The popup's root view holds the window's layout parameters.
		View container = popupWindow.getContentView().getRootView();
		if (container.getLayoutParams() instanceof WindowManager.LayoutParams) {
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
			p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			p.dimAmount = uiTheme >= 4 ? 0.4f : 0.6f;
			wm.updateViewLayout(container, p);
		}
	}

	// Other names the callers use for the operations above.
	public void create(Activity activity, int layoutId) { inflate(activity, layoutId); }
	public void init(Activity activity, int layoutId) { inflate(activity, layoutId); }
	public void setLayout(Activity activity, int layoutId) { inflate(activity, layoutId); }
	public void setContentLayout(Activity activity, int layoutId) { inflate(activity, layoutId); }
	public View getView() { return getContentView(); }
	public PopupWindow getPopup() { return getPopupWindow(); }
	public PopupWindow getWindow() { return getPopupWindow(); }
	public void setMessage(String message) { setTitle(message); }
	public void showAtAnchor(Activity activity, View anchor, int uiTheme) { show(activity, anchor, uiTheme); }
}

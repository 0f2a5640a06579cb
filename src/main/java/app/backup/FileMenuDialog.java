/*
 * Shows an action menu for one file or directory, with view, share, delete and cancel buttons
 * whose handlers depend on the file's type. View opens an in-app viewer for text, HTML or image
 * extensions, and share sends the file as a FileProvider content URI. Delete goes through
 * DeleteClickListener and DeleteConfirmCallback, which use deleteFileTree and postResultAndDismiss
 * to remove the file and report 1 or 0 to the caller's callback.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import ui.CustomDialog;

import gmin.app.reservations.hr2g.free.ActHtmlViewer;
import gmin.app.reservations.hr2g.free.PhotoView2Act;
import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.util.Calendar;

public class FileMenuDialog {

	/**
	 * Depth-first: contents go before their directory, because File.delete removes only empty
	 * directories; a failed delete just returns false and leaves that entry in place.
	 */
	private static void deleteRecursive(File f){
		if(f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0)
			for (File f1 : f.listFiles()) {
				deleteRecursive(f1);
			}try{f.delete();}catch(Exception e){}
	}

	/**
	 * Same walk as deleteRecursive from the top entry; a plain file skips the loop and is deleted
	 * directly.
	 */
	static void deleteFileTree(File file) {
		if (file.isDirectory() && file.listFiles() != null && file.listFiles().length > 0)
			for (File f : file.listFiles()) {
				deleteRecursive(f);
			}
		try {
			file.delete();
		} catch (Exception e) {
		}
	}

	public static boolean postResultAndDismiss(int position, Dialog dialog2, Handler.Callback cb) {
		// The Handler binds to the calling thread's Looper, so cb runs later from that thread's
		// queue, not inside this call.
		Handler handler2 = new Handler(cb);
		Message msg2 = new Message();
		msg2.arg1 = position;// 1 deleted, 0 cancelled
		handler2.sendMessage(msg2);
		dialog2.dismiss();
		return true;
	}

	public static void show(final Activity activity, final File file,final Handler.Callback cb) {
		final CustomDialog dialog = new CustomDialog(activity, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.dlg_file_menu);

		dialog.setTitle("?");

		ThemeUtils.applyDialogStyle(dialog);
		dialog.setCancelable(true);

		// A directory can't be viewed or shared, so those buttons and their separators are hidden
		// while delete and cancel stay.
		if (file.isDirectory()) {
			dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
			dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
			dialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
			dialog.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
		} else {
			// The extension is the text after the last dot, or the whole name if there is none:
			// notes.TXT gives TXT, lowercased to txt, which opens the text viewer. The checks use
			// endsWith, so xhtml also counts as html.
			String fileExt = file.getName().substring(
					file.getName().lastIndexOf(".") + 1, file.getName().length());
			if (fileExt.toLowerCase().endsWith("html") || fileExt.toLowerCase().endsWith("txt")) {
				dialog.findViewById(R.id.view_btn).setOnClickListener(	new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent myIntent = new Intent(activity,
										ActHtmlViewer.class);
								myIntent.putExtra("fp", file.getPath());
								myIntent.setAction(android.content.Intent.ACTION_VIEW);
								myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								myIntent.addFlags(0x00020000);// reorder to front
								activity.startActivity(myIntent);
								dialog.dismiss();
							}
						});
			} else if (fileExt.toLowerCase().endsWith("jpg")  
							|| fileExt.toLowerCase().endsWith("jpeg")  
							|| fileExt.toLowerCase().endsWith("gif")  
							|| fileExt.toLowerCase().endsWith("tile")  
							|| fileExt.toLowerCase().endsWith("tiff")) {
				dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent myIntent = new Intent(activity,
										PhotoView2Act.class);
								myIntent.putExtra("ifp", file.getPath());
								myIntent.setAction(android.content.Intent.ACTION_VIEW);
								myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								myIntent.addFlags(0x00020000);// reorder to front
								activity.startActivity(myIntent);
								dialog.dismiss();
							}
						});
			} else {
				// Any other type keeps only share, delete and cancel.
				dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
				dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
			}
			dialog.findViewById(R.id.share_btn).setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Every file is sent as application/zip; the read grant lets the
							// receiving app open the content URI, whose authority is the package
							// name plus .provider.
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setDataAndType(
									FileProvider.getUriForFile(
											activity,
											activity.getPackageName() + ".provider", 
											file), "application/zip");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file));
							intent.putExtra(Intent.EXTRA_SUBJECT,	
									activity.getString(R.string.app_name)+" - "
											+ activity.getString(R.string.text_BackupC)
											+ "  "
											+ DateTimeFormats.formatFullDateTime(activity, Calendar.getInstance())
									);
							activity.startActivity(Intent.createChooser(intent, 
									activity.getResources().getText(R.string.text_Send)));
							dialog.dismiss();
						}
					});

		}

		// Delete waits for confirmation, while cancel only dismisses and posts nothing to cb.
		dialog.findViewById(R.id.delete_btn).setOnClickListener( new DeleteClickListener(activity, file, dialog, cb));
		
		dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {  dialog.dismiss(); }	});
		dialog.show();
	}

}

/*
 * Offers message, voice-call and video-call actions for one phone number through a dialog that
 * launches another app's activities. showContactDialog turns the number into a contact display
 * name, then finds that contact's voice and video data-row ids. It wires each button to a listener
 * that holds one shared Intent. A click goes through sendDialogResult, which posts a Message to a
 * Handler whose callback fills in the Intent and starts the activity. An id of 0 means no matching
 * row and disables the matching button.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import gmin.app.reservations.hr2g.free.R;

import java.util.List;

import ui.CustomDialog;

public class ContactActions {

   /**
    * Gates every dialog action on ProductExpiry.canStartTrial. When that returns false, only a
    * renewal message is shown and the dialog stays open. Otherwise a Message is posted to a
    * Handler built on the callback, with arg1 set to the clicked view's id and obj set to its
    * button text, or "" for views that are not buttons. The callback therefore runs on a later
    * pass of the current thread's Looper, after the dismiss below. Returns true in both branches.
    */
   public static boolean sendDialogResult(View view,  Dialog dialog, Handler.Callback handleMessage){
       if(!ProductExpiry.canStartTrial(dialog.getContext())) {
           ThemeUtils.showMessage(dialog.getContext(), dialog.getContext().getString(R.string.text_PurchaseRenewalRquiredEx));
       }else {
           Handler handler = new Handler(handleMessage);
           Message m = new Message();
           m.arg1 = view.getId();
           m.obj = "";
           if (view instanceof Button) m.obj = ((Button) view).getText().toString(); // text on selected button
           handler.sendMessage(m);
           dialog.dismiss();
       }
       return true;
   }
    /**
     * Queries the contacts Data table for rows whose display name equals name and whose MIME type
     * is the resource prefix plus the voice suffix, sorted by display name. Returns the _ID of the
     * first row, or 0 when the cursor is null or empty.
     */
    public static int findVoiceContactId(String name, Context context ){

        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] fieldsNames = {ContactsContract.Data._ID};
        String mimeType = context.getString( R.string.whatsApp_mimetype_prefix ) + context.getString(R.string.whatsApp_mimetype_suffix_voice);
        String selection = ContactsContract.Contacts.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = {name, mimeType};
        Cursor c = resolver.query( uri, fieldsNames, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME );
        int contactId = 0;
        int columnIndex;
        if( c != null && c.getCount() > 0 ){
            // From the cursor's start position before the first row, moveToNext lands on the first
            // row, just as moveToFirst does in findVideoContactId.
            c.moveToNext();
            columnIndex = c.getColumnIndex(ContactsContract.Data._ID);
            contactId = c.getInt( columnIndex );
        }
        if ( c != null ) c.close();
        return contactId;
    }
    /**
     * Same query as findVoiceContactId but with the video MIME suffix; returns the first row's
     * _ID, or 0 when nothing matches.
     */
    public static int findVideoContactId(String name, Context context ){

        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] fieldsNames = {ContactsContract.Data._ID};
        String mimeType = context.getString( R.string.whatsApp_mimetype_prefix ) + context.getString(R.string.whatsApp_mimetype_suffix_video);
        String selection = ContactsContract.Contacts.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = {name, mimeType};
        Cursor c = resolver.query( uri, fieldsNames, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME );

        int contactId = 0;
        int columnIndex;
        if( c != null && c.getCount() > 0 ){
            c.moveToFirst();
            columnIndex = c.getColumnIndex(ContactsContract.Data._ID);
            contactId = c.getInt( columnIndex );
        }
        if ( c != null ) c.close();
        return contactId;
    }
    /**
     * Looks the number up through the PhoneLookup filter URI, with the number URI-encoded as one
     * path segment. Returns the first row's display name, or "" when the cursor is null or has no
     * rows.
     */
    public static String lookupContactName(String strNumber, Context context ){
        String strName = "";

        Uri uri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode( strNumber ) );
        String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };

        Cursor cursor = context.getContentResolver().query( uri, projection, null, null, null );

        if ( cursor != null ) {
            if ( cursor.moveToFirst() ) {
                strName = cursor.getString(0);
            }
            cursor.close();
        }
        return strName;
    }
    /**
     * Walks the whole installed-package list and returns true at the first package whose name
     * equals the package-name resource; returns false when none match.
     */
    public static boolean isWhatsAppInstalled( Context context ){
        List<PackageInfo> packageList = context.getApplicationContext().getPackageManager().getInstalledPackages(0);
        for( PackageInfo i : packageList ){
            if( i.packageName.equals( context.getString(R.string.whatsApp_pkg_name) ) ) return true;
        }
        return  false;
    }
    /**
     * cr_cell drives the contact lookup and is passed to the text-message listener, while
     * cellNumber is only used in the title.
     */
    public static void showContactDialog(Activity activity, String cr_cell, String cellNumber ){
        final CustomDialog dialog = new CustomDialog( activity, R.style.custom_dialog_style );
        dialog.setContentView( R.layout.cu_list_item_dlg_whatsapp );
        dialog.setTitle( activity.getString( R.string.whatsApp ) + ": " + cellNumber );

        ThemeUtils.applyDialogTheme( dialog );
        dialog.setCancelable(true );

        // When the permission helper returns true, the method stops here, before any contact
        // query, and the dialog built above is never shown.
        if( PermissionHelper.requestPermissions(activity, new Handler(), 5) ) return;

        String name = lookupContactName(cr_cell, activity);
        final int voiceContactId = findVoiceContactId(name, activity);
        final int videoContactId = findVideoContactId(name, activity);
        // This single Intent is shared by all three listeners; each callback overwrites its
        // package and data before starting it.
        Intent intent = new Intent();

        intent.setAction( Intent.ACTION_VIEW );

        dialog.findViewById( R.id.msg_btn ).setOnClickListener( new ShareTextClickListener( dialog, intent, activity, cr_cell ));

        // An id of 0 means no voice row was found, so the button is dimmed to 65% opacity and
        // disabled instead of getting a listener.
        if( voiceContactId == 0 ) {
            dialog.findViewById(R.id.voice_btn).setAlpha( (float) 0.65 );
            dialog.findViewById(R.id.voice_btn).setEnabled( false );
        }
        else dialog.findViewById( R.id.voice_btn ).setOnClickListener( new VoiceClickListener( dialog, intent, activity, voiceContactId ));

        if( videoContactId == 0 ) {
            dialog.findViewById(R.id.video_btn).setAlpha( (float) 0.65 );
            dialog.findViewById(R.id.video_btn).setEnabled( false );
        }
        else dialog.findViewById( R.id.video_btn ).setOnClickListener( new VideoClickListener( dialog, intent, activity, videoContactId));

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}

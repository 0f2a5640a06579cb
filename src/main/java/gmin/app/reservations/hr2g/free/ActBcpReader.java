/*
 * Activity opened with a data Uri for a backup file. It shows the file's display name and, when
 * the user confirms, restores the database from that Uri on a background task, then starts the
 * main activity. onCreate reads the Uri, builds the prompt and wires both buttons. The OK button
 * starts BackupImportTask, whose success field decides between an error message with only cancel
 * left, or a success message followed by a delayed start of CsAppMl21Activity and finishing this
 * one.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.backup.BackupHelper;
import app.backup.BackupManager;
import app.backup.DatabaseHelper;
import app.backup.OrientationUtils;
import app.backup.ThemeUtils;

// external bcp file import

public class ActBcpReader extends Activity {

  Activity activity = this;
  DatabaseHelper database = null;
  boolean importStarted = false;
  /**
   * Set in onCreate from the intent data and read by the import task; when the intent has no data,
   * onCreate returns and no button is wired.
   */
  Uri fileUri = null;
  BackupImportTask importTask = null;

  /**
   * Tries the image, video and audio display-name columns in turn and keeps the first non-empty
   * result; if all three are empty, it returns the localized unknown-file-type text.
   */
  private String getDisplayName(Uri uri) {
    String name = queryColumn( uri, MediaStore.Images.ImageColumns.DISPLAY_NAME);

    if ( name.isEmpty() )
      name = queryColumn( uri, MediaStore.Video.VideoColumns.DISPLAY_NAME);

    if ( name.isEmpty() )
      name = queryColumn( uri, MediaStore.Audio.AudioColumns.DISPLAY_NAME);

    if ( name.isEmpty() ) {
      try {
        getContentResolver().getType(uri);
      }
      catch(Exception e)
      { }
      name = getString(R.string.text_UnknownFileType);
    }

    return name;
  }

  /**
   * Reads one column of the first row; any failure, such as a null cursor, no rows or no such
   * column, leaves the empty string that getDisplayName treats as not found.
   */
  private String queryColumn(Uri uri, String columnName) {
    String valueStr = "";

    try {
      Cursor cursor = getContentResolver().query(uri, new String[] { columnName }, null, null, null);
      cursor.moveToFirst();
      valueStr = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }
    catch( Exception e) {
    }

    return valueStr;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ThemeUtils.initTheme(activity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.act_bcp_reader);
    findViewById(R.id.progress_spinner).setVisibility(View.GONE);

    // uri of the file to import
    Uri importFileUri =getIntent().getData();
    fileUri = importFileUri;

    if ( importFileUri == null  )
      return ;

    String fName = getDisplayName(importFileUri);
    if ( fName == null )
      return;

    // Drops any prefix before the first "bcp": "copy_bcp_1.db" becomes "bcp_1.db", while a name
    // that starts with or lacks "bcp" is kept whole because indexOf must exceed 0.
    if ( fName.indexOf("bcp") > 0 )
      fName = fName.substring( fName.indexOf("bcp"));

     ((TextView)findViewById( R.id.msg_tv )).setText(getString( R.string.text_ImportBackupFromC) + "\n"+ fName );

    findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((TextView)findViewById( R.id.msg_tv )).setText(getString( R.string.text_loadingData_dots));
        findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
        // Disabled so a second tap can't start a second import.
        findViewById(R.id.ok_btn).setEnabled(false);

        // import the database, start app and close
        importTask = new BackupImportTask();
        importTask.execute();
      }
    });

    findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
        return ;
      }
    });

  }

  class BackupImportTask extends AsyncTask<Void, Void, Integer> {

    /**
     * doInBackground always returns 1, so the restore outcome reaches onPostExecute through this
     * field.
     */
    boolean success = false;
    long startTime = 0;

    protected void onPreExecute() {
      // Orientation is locked on the UI thread before the background work starts.
      OrientationUtils.lockOrientation(activity);
      findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);

    }

    public BackupImportTask()  {
    }

    @Override
    protected Integer doInBackground(Void... arguments) {
      startTime = System.currentTimeMillis();
      // The helper is created on the worker thread if needed and closed once the restore returns.
      if ( database == null )
        database = new DatabaseHelper(activity);

      success = BackupHelper.restoreBackup( false, BackupManager.MODE_RESTORE, fileUri, activity, database);

      database.close();
      return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);

      if ( ! success ) {
        // unknown file error message
        new Handler().post(new Runnable(){
          @Override
          public void run() {
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            ((TextView)findViewById( R.id.msg_tv )).setText(getString( R.string.text_UnknownFileType) );
            // show only abort
            findViewById(R.id.ok_btn).setVisibility(View.GONE);
            findViewById(R.id.dlg_fotter_btns_gap).setVisibility(View.GONE);
            // With OK and the gap hidden, cancel gets the selector background and is left as the
            // only footer button.
            findViewById(R.id.cancel_btn).setBackgroundResource(R.drawable.r_dlg_fotter_btn_selector);
          }
        });
        return ;
      }


        new Handler().post(new Runnable(){
          @Override
          public void run() {
            ((TextView)findViewById( R.id.msg_tv )).setText(getString( R.string.text_ImportOkStartingApp_dots) );
            findViewById(R.id.fotter_ll).setVisibility(View.GONE);
          }
        });

      // Keeps the success message up for about two seconds counted from the start of the import:
      // an import of 500 ms waits 1500 ms more, while one over two seconds gives a negative value
      // and waits a full 2000 ms.
      long delayTm = 2*1000 - (System.currentTimeMillis()-startTime);
      if ( delayTm < 0 )
        delayTm = 2*1000;

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // import ok: start application and finish current activity to ignore back button
          Intent i = new Intent(activity, CsAppMl21Activity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

          startActivity(i);
          // Finishing here keeps Back from returning to this screen.
          finish();
        }
      }, delayTm );

    }
  }


}

/*
 * Shows an HTML document named by the "fp" extra in a WebView and offers share and print. onCreate
 * wires cancel, share and print, and onStart loads the page into the on-screen WebView 250 ms
 * later. Print loads the same document into a separate off-screen WebView whose onPageFinished
 * hands it to the system PrintManager. A static loading flag is set in onCreate and by markLoading
 * or prepare, cleared when the on-screen page finishes or the activity is destroyed, and read
 * through isPending. Each use of "fp" goes through isUri to choose between a Uri string taken as
 * given and a file path.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.backup.ThemeUtils;

/** view and share/print html document */

public class ActHtmlViewer extends Activity {

   // set while a page is loading
   private static boolean loading = false;

   // keeps the off-screen print WebView alive until its page has loaded
   private WebView printWebView;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ThemeUtils.applyTheme(this);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView( R.layout.html_viewer_act);

      // The "fp" extra holds the path of the HTML file, or its content: or file: Uri string.
      // Without it, no button is wired.
      if ( getIntent().hasExtra("fp") == false )
         return ;
      // Set before any loading starts; cleared by the on-screen WebView's onPageFinished or by
      // onDestroy.
      markLoading();

      findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            setResult(RESULT_CANCELED);
            finish();
         }});

      findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            File f = new File( getIntent().getStringExtra("fp"));
            // A plain path becomes a content Uri through the FileProvider whose authority is the
            // package name followed by ".provider".
            Uri fileUri = isUri(getIntent().getStringExtra("fp")) ? Uri.parse(getIntent().getStringExtra("fp")) : FileProvider.getUriForFile(getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider", f);
            intent.setDataAndType(fileUri, "text/html");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Lets the chosen app read the Uri it receives.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, getResources().getText(  R.string.text_Send ) ));
         } } );

      findViewById(R.id.prt_btn).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            File f = new File( getIntent().getStringExtra("fp"));
            // A plain path that doesn't exist or can't be read calls finish(); Uri strings skip
            // this check.
            if ( !isUri(getIntent().getStringExtra("fp")) && ( !f.exists() || !f.canRead() ) )
               finish();

            // Each tap builds a new off-screen WebView and replaces the one held in printWebView.
            WebView webview = printWebView = new WebView(getApplicationContext());
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setSaveFormData(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.setWebViewClient(new WebViewClient() {

               @Override
               public void onPageFinished(WebView view, String url) {
                  // Printing starts only once the page has loaded; the job title is the Uri's last
                  // path segment or the file name.
                  printPage(view, isUri(getIntent().getStringExtra("fp")) ? Uri.parse(getIntent().getStringExtra("fp")).getLastPathSegment() : f.getName());
               }

               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

                  return false;
               }

            });
            webview.loadUrl(isUri(getIntent().getStringExtra("fp")) ? getIntent().getStringExtra("fp") : "file:///" + f.getPath() );
         }
      } );
   }




   @Override
   protected void onDestroy() {
      // Clears the flag even if the page never finished, so isPending doesn't stay true after the
      // activity is gone.
      loading = false;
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
      // Without "fp" nothing loads, as in onCreate.
      if ( getIntent().hasExtra("fp") == false )
         return ;

      // load the page after a short delay
      final Handler handler = new Handler();
      // Runs 250 ms after each onStart, so coming back to the activity loads the page again.
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {

            File f = new File( getIntent().getStringExtra("fp"));
            if ( !isUri(getIntent().getStringExtra("fp")) && ( !f.exists() || !f.canRead() ) )
               finish();

            ((TextView)findViewById( R.id.hdr_label)).setText( isUri(getIntent().getStringExtra("fp")) ? Uri.parse(getIntent().getStringExtra("fp")).getLastPathSegment() : f.getAbsolutePath() );

            WebView webview = (WebView)findViewById(R.id.web_view);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setDisplayZoomControls(false);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setSaveFormData(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.setWebViewClient(new WebViewClient() {

               @Override
               public void onPageFinished(WebView view, String url) {
                  // Only the on-screen page clears the flag; the print WebView leaves it as it is.
                  ActHtmlViewer.loading = false;
               }

               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                  return false;
               }
            });

            // Any exception from loadUrl is ignored, which leaves the view empty.
            try {
               webview.loadUrl(isUri(getIntent().getStringExtra("fp")) ? getIntent().getStringExtra("fp") : "file:///" + f.getPath() );
            } catch(Exception e)
            {}

         } }, 250);


   }

   // ############# print ##########################
   private void printPage(WebView webView, String title) {
      List<PrintJob> printJobs = new ArrayList<PrintJob>();
      PrintManager printManager = (PrintManager) this
              .getSystemService(Context.PRINT_SERVICE);
      // The job name is the app name, a slash, then the title, so a file report.html gives the app
      // name followed by "/report.html".
      String jobName = this.getString(R.string.app_name) + "/" + title;
      PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
      // No attributes are set on the builder, so the print dialog starts from its own defaults.
      PrintJob printJob = printManager.print(jobName, printAdapter,
              new PrintAttributes.Builder().build());
      printJobs.add(printJob);
   }

   /**
    * Static, so one flag is shared by every instance and can be set before the activity starts;
    * prepare does the same.
    */
   public static synchronized void markLoading() {
      loading = true;
   }

   public static void prepare() {
      markLoading();
   }

   public static synchronized boolean isPending() {
      return loading;
   }

   // A content: or file: Uri string in "fp" is loaded and shared as given.
   private static boolean isUri(String fp) {
      // A case-sensitive prefix test; anything else, including a relative path, is treated as a
      // file path.
      return fp.startsWith("content:") || fp.startsWith("file:");
   }



}

/*
 * Shows one image file full screen in a zoomable view, with the file name as its title. onCreate
 * reads the path from the "ifp" extra into imagePath, and onStart later shows a progress overlay
 * and posts the image load 100 ms ahead. loadImage uses Picasso and hides the overlay once loading
 * ends. The OK button closes the screen.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

import app.backup.ThemeUtils;
import gmin.app.lib.modcsappcommon.ZoomImageViewCL;

public class PhotoView2Act extends Activity {
	
    Activity activity = this;
    
	private String imagePath = null;

	

    /**
     * Loads the path as a file URI, scaled to fit the view's size, with Picasso's memory cache
     * neither read nor written, so each call decodes from disk. The progress view is hidden on
     * success and on error alike, so the spinner does not stay up after a failed load.
     */
    public static void loadImage(Context context,String imagePath, ImageView imageView, final View progress) {
    	  Picasso.with(context)
    	    .load("file:///" + imagePath)
    	    .fit()
    	    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
    	    .into(imageView, new Callback() {
    	      @Override
    	      public void onSuccess() {
    	        progress.setVisibility(View.GONE);
    	      }
    	      @Override public void onError() {
    	        progress.setVisibility(View.GONE);
    	      }
    	    });     	

    }
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ThemeUtils.applyUiTheme(activity);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.act_photo_viewer);
        
		// The info panel is hidden here, and nothing in this class shows it again.
		activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);
		
		
		// The path is taken only when the extra exists and is non-empty. An unreadable file or a
		// directory returns early, before the title is set.
		if (getIntent().hasExtra("ifp") && getIntent().getStringExtra("ifp") != null
				&& !getIntent().getStringExtra("ifp").isEmpty()) {
			imagePath = getIntent().getStringExtra("ifp");
			File file = new File(imagePath);
			if (!file.canRead()) return;
			if (file.isDirectory()) return;
			((TextView)findViewById(R.id.title_tv)).setText(file.getName());
		}

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

 		
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The spinner is shown on every start. The load runs 100 ms later through a Handler on the
		// main thread, which allows the Runnable to touch the views.
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		Handler handler1 = new Handler();
		handler1.postDelayed(new Runnable() {
			public void run() {
				loadImage(activity, imagePath, (ImageView)findViewById(R.id.imageView1),findViewById(R.id.running_circle_progress_rl));
				((ZoomImageViewCL)activity.findViewById(R.id.imageView1)).
				   setMaxZoom(10f);
			}
		}, 100);
	
	}	
	

}

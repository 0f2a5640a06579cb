package share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hands a screenshot of a screen on: mode 1 saves it as a PNG and offers it to other apps with
 * ACTION_SEND, any other mode prints it.
 */
public class ShareImageSender {

    private Activity activity;
    private int mode = 1;

    public ShareImageSender(Activity activity) {
        this.activity = activity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @param prefix start of the file name (and the print job name); a timestamp and ".png" follow
     * @param bitmap the image to send
     */
    public void send(String prefix, Bitmap bitmap) {
        if (mode != 1) {
            PrintHelper printHelper = new PrintHelper(activity);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            printHelper.printBitmap(prefix, bitmap);
            return;
        }
        // The file goes to the cache folder, which the "<package>.provider" FileProvider serves.
        File file = new File(activity.getCacheDir(), prefix + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, prefix);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, activity.getResources().getText(R.string.text_Send)));
    }
}

/*
 * Keeps photos linked to a customer record in a photo subdirectory of the configured backup path,
 * and shows them as a row of thumbnail views. importPhoto moves a picked file into that directory
 * and records its name through CuPhotoStore. showPhotos reads those records, writes a "t"-prefixed
 * thumbnail file next to each photo the first time it is shown, and posts the thumbnail views onto
 * a LinearLayout through a Handler. The delete methods and deleteCallback remove a photo together
 * with its thumbnail file; the callback also removes the database row and the matching view. Every
 * operation rebuilds the directory from DatabaseInitializer.readConfigValues and stops early when
 * the configured path is null or empty.
 */
package app.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmin.app.reservations.hr2g.free.PhotoViewAct;
import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.backup.PhotoThumbView;

public class PhotoAttachments {

    /**
     * Passing this value as aspect to loadScaledBitmap makes the height scale follow the width
     * scale. Any other value scales the two axes independently.
     */
    public static int    keepAspect = 1;
    Activity             activity;
    DatabaseHelper       dbHelper;


    public PhotoAttachments(Activity fromChildrenEdit, DatabaseHelper dbh) {
        activity = fromChildrenEdit;
        dbHelper = dbh;
    }


    /**
     * Returns the largest power of two for which half of each decoded dimension, divided by it,
     * still reaches the requested size. The options must already hold outWidth and outHeight from
     * a bounds-only decode. For example, 4000x3000 with a 400x300 request gives h2 1500 and w2
     * 2000; the factor doubles 1, 2, 4, 8 and stops when 1500/16 drops below 300, giving 8 and a
     * decode of 500x375. An image already inside the request gives 1.
     */
    public static int calcInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
        {
        int inSampleSize = 1;
        final int h = options.outHeight;
        final int w = options.outWidth;

        if (h > reqHeight  ||  w > reqWidth)
            {
            final int h2 = h / 2;
            final int w2 = w / 2;
            while ((h2 / inSampleSize) >= reqHeight  &&  (w2 / inSampleSize) >= reqWidth) inSampleSize *= 2;
            }
        return inSampleSize;
        }


    /**
     * Converts the EXIF orientation tag into clockwise degrees of 0, 90, 180 or 270. A missing
     * tag, any other orientation value, or a failure reading the file gives 0.
     */
    private static int readExifRotation(String filePath) {
        int rotation = 0;

        try{
            File file = new File(filePath);

            ExifInterface ei = new ExifInterface(file.getAbsolutePath());

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        }catch(Exception exc){exc.printStackTrace();}

        return rotation;
    }


    /**
     * Decodes in two passes: a bounds-only pass to choose inSampleSize, then a pixel decode in
     * RGB_565. It then builds the final bitmap scaled toward destWidth, with destHeight or the
     * same ratio, and rotated by the EXIF orientation. A destWidth of -1 means no downsampling and
     * no scaling, only rotation. It returns null when the file cannot be decoded or every
     * createBitmap attempt fails.
     */
    public static Bitmap loadScaledBitmap(String filePath, int destWidth, int destHeight, int aspect) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;
        options.inScaled           = true;
        options.inJustDecodeBounds = true;
        options.inPreferredConfig  = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(filePath, options);
        if (destWidth != -1  &&  destWidth != -1) options.inSampleSize = calcInSampleSize(options, destWidth * 1,  destHeight * 1);
        else                                      options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scaleWidth  = 1;
        float scaleHeight = 1;
        if (destWidth != -1) {
            // For example, a decoded width of 500 with destWidth 200 gives a scale of 0.4. With
            // keepAspect the height uses 0.4 too, so 500x375 becomes 200x150.
            scaleWidth  = ((float) destWidth ) / w;
            if (aspect != keepAspect) scaleHeight = ((float) destHeight) / h;
            else                      scaleHeight = scaleWidth;
        }
        Matrix matrix = new Matrix();
        if (destWidth != -1) matrix.postScale(scaleWidth, scaleHeight);
        // The rotation is applied after the scaling, so a 90 or 270 degree turn swaps the output
        // width and height.
        matrix.postRotate(readExifRotation(filePath));
        Bitmap rotated = null;
        boolean rotatedOk = false;
        // retry with smaller dimensions when creating the bitmap fails
        for(int i = 0; i<4 && ! rotatedOk; i++) {
            try {
                rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
                rotatedOk = true;
            } catch (Exception e) {
                w = (int)((double) w * 0.75);
                h = (int)((double) h * 0.75);
            }
        }
        return rotated;
    }


    /**
     * Loads the file into iv through Picasso, fitted to the view's size. NO_CACHE and NO_STORE
     * skip the memory cache both for reading and for writing, so a file rewritten at the same path
     * is decoded again. vl is hidden whether loading succeeds or fails.
     */
    public static void loadImage(final Context ctx, String filePath, ImageView iv, final View vl) {
        com.squareup.picasso.Picasso.with(ctx)
                .load("file:///" + filePath)
                .fit()
                .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE)
                .into(iv, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        vl.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError() {
                        vl.setVisibility(View.GONE);
                    }
                });
    }


    /**
     * Deletes the photo file and the thumbnail file of every photo that CuPhotoStore lists for
     * customer cuId; the database rows are left in place. File.delete reports a missing file by
     * returning false, and that result is ignored.
     */
    public static void deletePhotoFiles(long cuId, Activity activity, DatabaseHelper dbHelper)
        {
        DatabaseInitializer    dbInitializer = new DatabaseInitializer(activity);
        ContentValues          register      = DatabaseInitializer.readConfigValues(activity);
        String                 path          = register.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (path   == null) return;
        if (path.equals(""))return;
        path += "/" + activity.getResources().getString(R.string.photo_dir);
        ArrayList<PersonRecord> photos = CuPhotoStore.getCuPhotos(cuId, activity, dbHelper);
        if (photos == null)return;
        for (PersonRecord photo : photos) {
            String photoFileName = photo.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

            File f = new File(path + "/" + photoFileName);
            try{f.delete();}
                catch (Exception e1) { }

            // The thumbnail name is "t" plus the photo file name in the same directory, the same
            // name showPhotos creates.
            String thumbFile = path + "/" + "t" + photoFileName;
            f = new File(thumbFile);
            try{f.delete();}
                catch (Exception e1) { }
        }
    }


    /**
     * Deletes the photo file and thumbnail of the single photo record photoId, and stops when the
     * configured path or the record is missing.
     */
    public static void deletePhotoFile(long photoId, Activity activity, DatabaseHelper dbHelper)
        {
        DatabaseInitializer    dbInitializer = new DatabaseInitializer(activity);
        ContentValues          register      = DatabaseInitializer.readConfigValues(activity);
        String                 path          = register.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (path   == null) return;
        if (path.equals(""))return;
        path += "/" + activity.getResources().getString(R.string.photo_dir);
        ContentValues photo = CuPhotoStore.getCuPhotoValues(photoId, activity, dbHelper);
        if (photo  == null)return;
        String photoFileName = photo.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));

        File f = new File(path + "/" + photoFileName);
        try{f.delete();}
        catch (Exception e1) { }

        String thumbFile = path + "/" + "t" + photoFileName;
        f = new File(thumbFile);
        try{f.delete();}
        catch (Exception e1) { }
        }


    /**
     * Moves fileName into the photo directory under its own base name, then records that name
     * together with cxnId through CuPhotoStore.insertCuPhoto. Nothing is recorded when the name is
     * empty, the configured path is missing, or the copy throws. A file of the same name already
     * in the directory is overwritten, because FileOutputStream truncates it.
     */
    public void importPhoto(Context ctx, long cxnId, String fileName)
        {
        if(fileName == null)return;
        if(fileName.equals(""))return;
        String localName, path;
        try {
            File   file = new File(fileName);
            // Only the last path segment is kept, so photos from different folders that share a
            // base name end up on the same stored file.
            localName   = file.getName();
            path        = file.getAbsolutePath();
            path        = path.replace(file.getName(),  "");
            }
            catch (Exception e) { return; }
        DatabaseInitializer    dbInitializer = new DatabaseInitializer(activity);
        ContentValues          register      = dbInitializer.readConfigValues(activity);
        String                 bcpPath       = register.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPath==null) return;
        if (bcpPath.equals(""))return;
        bcpPath += "/" + activity.getResources().getString(R.string.photo_dir);
        try {
            byte[]       buf = new byte[1024];
            int          len;
            File         dir = new File(bcpPath);
            // Creates the whole directory chain on the first import.
            if (!dir.exists()) dir.mkdirs();
            InputStream  in  = new FileInputStream(fileName);
            OutputStream out = new FileOutputStream(bcpPath + "/" + localName);
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while(true)
                {
                len = in.read(buf);
                if (len == -1)break;
                out.write(buf, 0, len);
                }
            in.close();
            out.flush();
            out.close();
            File _f = new File(fileName);
            // The source is deleted only after both streams are closed. An exception earlier in
            // the copy returns before this line, which leaves the original file in place.
            _f.delete();
            } catch (Exception e) { return; }
        ContentValues v = new ContentValues();
        v.put(activity.getResources().getString(R.string.tc_cuphoto_cuId ), cxnId    );
        v.put(activity.getResources().getString(R.string.tc_cuphoto_fname), localName);
        CuPhotoStore.insertCuPhoto(v, activity, dbHelper);

        File f = new File(fileName);
        f.delete();
        }


    /**
     * Clears photoList and refills it with one PhotoThumbView per photo record of cxnId. Config
     * reads, file work and decoding run on the calling thread, while every change to the views is
     * posted to hnd. Posts run in order, so the clear happens before any add.
     */
    public void showPhotos(Handler hnd, final ProgressDialog dialog, final LinearLayout photoList, final long cxnId, final String cn)
        {
        hnd.post(new Runnable() {
            public void run() { photoList.removeAllViews(); }
        });
        DatabaseInitializer    dbInitializer = new DatabaseInitializer(activity);
        ContentValues          register      = dbInitializer.readConfigValues(activity);
        String                 path          = register.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (path   == null) return;
        if (path.equals(""))return;
        path += "/" + activity.getResources().getString(R.string.photo_dir);
        final String photoDir = path;
        ArrayList<PersonRecord> photos = CuPhotoStore.getCuPhotos(cxnId, activity, dbHelper);
        if (photos == null)return;
        for (PersonRecord photo : photos) {
            String     photoFileName = photo.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
            Bitmap     b;
            File       photoFile = new File        (path  +  "/"   +  photoFileName);
            String     thumbName = "t" + photoFileName;
            String     thumbFile = path + "/" + thumbName;
            File       f;
            f = new File(thumbFile);
            // With no thumbnail file yet, the full photo is decoded down to the landscape
            // thumbnail size from resources, keeping aspect. It is saved as a JPEG at quality 100,
            // and the same bitmap is shown. An existing thumbnail is decoded with -1 sizes, so it
            // is used at its stored size.
            if(!f.exists())
                {
                // create the thumbnail file from the full-size photo
                b = loadScaledBitmap(path  +  "/"   +  photoFileName,
                                     activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landWidth ),
                                     activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landHeight),
                                     keepAspect);
                try {
                    FileOutputStream f_out = new FileOutputStream(f);
                    b.compress(Bitmap.CompressFormat.JPEG, 100, f_out);
                    f_out.flush();
                    f_out.close();
                    } catch (Exception e) {}
                }
            else
                {
                b = loadScaledBitmap(thumbFile, -1, -1, keepAspect);
                }
            // A photo whose bitmap cannot be produced gets no view.
            if(b == null)continue;
            final PersonRecord r = photo;
            // The view is built with the record's getPersonId() value, and the click handler below
            // passes that same value as the "id" extra.
            final PhotoThumbView iv = new PhotoThumbView(activity, r.getPersonId());
            iv.setImageBitmap(b);
            final LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                 lp.leftMargin   = activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
                                 lp.rightMargin  = 0;
            // A click opens PhotoViewAct with the extras "id", "pfd" (the photo directory) and
            // "cn". It is started for result with request code 21091, which is the code the
            // activity's onActivityResult receives.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Handler hnd = new Handler();
                    hnd.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent(activity, PhotoViewAct.class);
                            i.putExtra("id", r.getPersonId());
                            i.putExtra("pfd", photoDir);
                            i.putExtra("cn", cn);
                            activity.startActivityForResult(i, 21091);
                        }
                    });
                    }
                });
            // Each add is posted separately, after the clear posted at the start.
            hnd.post(new Runnable() {
                public void run() {
                    photoList.addView(iv, lp);
                    photoList.invalidate();
                }
            });
            }
        }


    /**
     * Acts only on messages whose arg1 is R.id.delete_btn, and requires obj to be the photo id as
     * a Long. It deletes the photo and thumbnail files, then the database row, then the first
     * PhotoThumbView in R.id.photo_list whose photoId matches. It always returns false, so the
     * Handler's own handleMessage still runs for every message.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.delete_btn) return false;
            DatabaseInitializer    dbInitializer = new DatabaseInitializer(activity);
            ContentValues          register      = DatabaseInitializer.readConfigValues(activity);
            String                 path          = register.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
            if (path   == null) return false;
            if (path.equals(""))return false;
            path += "/" + activity.getResources().getString(R.string.photo_dir);
            // The cast throws if obj is not a Long.
            long                   photoId  = (Long) msg.obj;
            ContentValues          values   = CuPhotoStore.getCuPhotoValues(photoId, activity, dbHelper);
            if (values == null)return false;
            String                 fileName = values.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
            try {
                File f = new File(path + "/" + fileName);
                f.delete();
                if (new File(path + "/" + "t" + fileName).exists()) {
                    f = new File(path + "/" + "t" + fileName);
                    f.delete();
                    }
                } catch (Exception e) { return false; }
            // The row is deleted only after the file deletions finish without an exception; an
            // exception there returns before the row is touched.
            CuPhotoStore.deletePhotoById(photoId, activity, dbHelper);
            boolean found = false;
            int     i = 0;
            // The do-while tests child 0 before looking at the count; on an empty list getChildAt
            // returns null, instanceof is false and the loop ends. i stops one past the match,
            // which is why removeViewAt uses i-1.
            do
                {
                found = ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i) instanceof PhotoThumbView
                                   && ((PhotoThumbView)((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i)).photoId == photoId;
                i ++;
                }
                while (i<((LinearLayout) activity.findViewById(R.id.photo_list)).getChildCount() && ! found);
            if(found)((LinearLayout) activity.findViewById(R.id.photo_list)).removeViewAt(i-1);
            return false;
        }
    };
}

package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import androidx.core.content.FileProvider;

import app.backup.CuPhotoStore;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.PersonRecord;
import app.schema.DatabaseMigrator;
import gmin.app.lib.modcsappcommon.ZoomImageViewCL;

/** A photo taken from the customer form is stored, listed and opened in the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewActTest {
    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders of its first use in a static cache; each test here has its
        // own external files folder, so the cache of an earlier test is dropped.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        db = new DatabaseHelper(ctx);
        new DatabaseMigrator().createTables(ctx, db);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** Lets the viewer's delayed load and the image loader's threads run until the spinner is gone; fails after 20 s. */
    private static void waitForImage(Activity viewer) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (viewer.findViewById(R.id.running_circle_progress_rl).getVisibility() == View.VISIBLE) {
            assertTrue("the photo did not load within 20 s", System.currentTimeMillis() < end);
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void photoFromTheCameraOpensInTheViewer() throws Exception {
        ActivityController<CreateUserActivity> controller = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", 2L)).setup();
        CreateUserActivity form = controller.get();
        form.findViewById(R.id.add_photo_btn).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // the camera app writes the picture into the file the form made for it
        File shot = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        controller.pause().stop();
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<PersonRecord> photos = CuPhotoStore.getCuPhotos(2, form, db);
        assertEquals(1, photos.size());
        assertEquals(shot.getName(), photos.get(0).getValues().getAsString(ctx.getString(R.string.tc_cuphoto_fname)));
        LinearLayout thumbs = form.findViewById(R.id.photo_list);
        assertEquals(1, thumbs.getChildCount());

        thumbs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(form).getNextStartedActivity();
        assertEquals(photos.get(0).getPersonId(), open.getLongExtra("id", -1));
        assertTrue(new File(open.getStringExtra("pfd"), shot.getName()).isFile());

        PhotoViewAct viewer = Robolectric.buildActivity(PhotoViewAct.class, open).setup().get();
        waitForImage(viewer);
        assertTrue(((TextView) viewer.findViewById(R.id.file_path_tv)).getText().toString().endsWith("/" + shot.getName()));
        assertNotNull(((ZoomImageViewCL) viewer.findViewById(R.id.imageView1)).getDrawable());
    }
}

package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClearMapCacheServiceTest {

    @Test
    public void eraseClearsTheTileCacheAndReportsIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // the folder the disk space screen hands the service, with one cached tile in it
        File tiles = new File(StoragePaths.getBaseDirectory(ctx), "tiles");
        File tile = new File(tiles, "Mapnik/12/2200/1343.png.tile");
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), new byte[3000]);

        final List<Intent> replies = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                replies.add(i);
            }
        }, new IntentFilter(ctx.getPackageName() + ".dc"));

        Intent erase = new Intent(ctx, ClearMapCacheService.class);
        erase.setAction("AER");
        erase.putExtra("FD", tiles.getPath());
        Robolectric.buildService(ClearMapCacheService.class, erase).create().startCommand(0, 1);
        for (int i = 0; i < 100 && replies.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, replies.size());
        assertEquals(3000L, replies.get(0).getLongExtra("ci", -1));
        assertTrue(replies.get(1).getBooleanExtra("df", false));
        assertFalse(tile.exists());
        // the folder is made again, empty, for the map to fill
        assertTrue(tiles.isDirectory());
        assertEquals(0, tiles.list().length);
    }
}

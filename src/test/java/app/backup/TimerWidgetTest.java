package app.backup;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gmin.app.reservations.hr2g.free.ApptScreens;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

/** An appointment's running clock, as the main screen's footer pauses and shows it again. */
@RunWith(RobolectricTestRunner.class)
public class TimerWidgetTest {

    /** Holds the clock's thread in its read until released, so cancel and refresh come first. */
    static class HeldDatabase extends DatabaseHelper {
        final CountDownLatch release = new CountDownLatch(1);
        final Thread main = Thread.currentThread();

        HeldDatabase(Context context) {
            super(context);
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            boolean interrupted = false;
            while (Thread.currentThread() != main) {
                try { release.await(); break; } catch (InterruptedException e) { interrupted = true; }
            }
            if (interrupted) Thread.currentThread().interrupt();
            return super.getWritableDatabase();
        }
    }

    @Test
    public void aCancelledClockThreadEndsWhenTheClockIsShownAgain() throws Exception {
        ApptScreens.freshDatabase();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        HeldDatabase db = new HeldDatabase(act);
        ContentValues v = new ContentValues();
        v.put(act.getString(R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis());
        long id = AppointmentDb.insertAppointment(v, act, db);
        TextView text = new TextView(act);
        Handler handler = new Handler();

        TimerWidget widget = new TimerWidget(act, db, handler, null, text, id, false);
        Thread first = widget.ticker;
        while (first.getState() != Thread.State.WAITING) Thread.sleep(5);
        widget.cancel();
        widget.refresh(act, db, handler, null, text, id, false);
        db.release.countDown();
        first.join(3000);
        assertFalse(first.isAlive());
        widget.cancel();
    }
}

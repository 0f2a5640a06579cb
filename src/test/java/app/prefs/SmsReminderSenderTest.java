package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.DateTimeFormats;
import app.backup.ReminderDao;
import gmin.app.reservations.hr2g.free.EditMessageTemplatesAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.rmd.RmdTestData;

/** SMS reminders: the template edited on its screen, the day-before alarm, the SMS library app. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "gmin."})
public class SmsReminderSenderTest {
    private Application ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = RmdTestData.start(ctx, 12);
        RmdTestData.startWorkManager(ctx);
    }

    /** The SMS library app, with SEND_SMS granted when granted is true. */
    private void installSmsLib(boolean granted) {
        PackageInfo lib = new PackageInfo();
        lib.packageName = "gmin.app.libsms";
        lib.requestedPermissions = new String[]{"android.permission.SEND_SMS"};
        lib.requestedPermissionsFlags = new int[]{granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
        shadowOf(ctx.getPackageManager()).installPackage(lib);
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"));
    }

    @Test
    public void editedTemplateGoesOutTheEveningBefore() throws Exception {
        installSmsLib(true);
        ActivityController<EditMessageTemplatesAct> screen = Robolectric.buildActivity(EditMessageTemplatesAct.class,
                new Intent(ctx, EditMessageTemplatesAct.class).putExtra("md", 2)).setup();
        EditText text = screen.get().findViewById(R.id.sms_text);
        assertEquals(ctx.getString(R.string.msgText_reminder_default), text.getText().toString());
        text.setText("See you");
        text.setSelection(text.length());
        screen.get().findViewById(R.id.pattern_date_btn).performClick();
        text.append(",");
        screen.get().findViewById(R.id.pattern_fname_btn).performClick();
        screen.get().findViewById(R.id.ok_btn).performClick();
        assertTrue(screen.get().isFinishing());
        assertEquals("See you [date] , [first name]",
                DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_msgRmdTemplate)));

        long anna = RmdTestData.customer(ctx, db, 1, "Anna", "Berg", "+4917012345");
        long noPhone = RmdTestData.customer(ctx, db, 1, "Carl", "Dorn", "");
        RmdTestData.appointment(ctx, db, 1, 10, "," + anna + "," + noPhone, -1, 10); // SMS at 19:00 the day before
        new ReminderScheduler().rescheduleAll(ctx, db);
        assertEquals(RmdTestData.day(0, 19).getTimeInMillis(), RmdTestData.alarms(ctx, "AT").get(0).getTriggerAtMs());
        RmdTestData.fire(ctx, RmdTestData.alarms(ctx, "AT").get(0));

        Intent sms = shadowOf(ctx).getNextStartedService();
        assertEquals(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"), sms.getComponent());
        assertEquals("RUN", sms.getAction());
        // the customer with no phone number is left out
        assertEquals(Arrays.asList("+4917012345"), sms.getStringArrayListExtra("tn"));
        assertEquals(Arrays.asList("Anna Berg"), sms.getStringArrayListExtra("cn"));
        Calendar when = RmdTestData.day(1, 10);
        assertEquals(Arrays.asList("See you " + DateTimeFormats.formatFullDateTime(ctx, when) + " , Anna"), sms.getStringArrayListExtra("ts"));
        assertEquals(0, ReminderDao.getDueReminders(ctx, db, 2).size());
    }

    @Test
    public void withoutTheSmsAppOrItsPermissionTheUserIsToldAndTheSmsWaits() throws Exception {
        long anna = RmdTestData.customer(ctx, db, 1, "Anna", "Berg", "+4917012345");
        RmdTestData.appointment(ctx, db, 1, 10, "," + anna, -1, 10);
        new ReminderScheduler().rescheduleAll(ctx, db);
        RmdTestData.fire(ctx, RmdTestData.alarms(ctx, "AT").get(0));

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ctx.getString(R.string.text_msgTxProblem), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ctx.getString(R.string.text_Err_SmsLibNotInstalled), n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(shadowOf(ctx).getNextStartedService());
        assertEquals(1, ReminderDao.getDueReminders(ctx, db, 0).size()); // not sent: still due

        // installed but not allowed to send: the next check (the night alarm) tells the user and
        // opens the SMS app's settings on a tap
        installSmsLib(false);
        RmdTestData.fire(ctx, RmdTestData.alarms(ctx, "hr2gf938uk9fd5").get(0));
        n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ctx.getString(R.string.text_Err_SmsLibNotPermited), n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("gmin.app.libsms.ItemsListAct", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(ctx).getNextStartedService());
        assertEquals(1, ReminderDao.getDueReminders(ctx, db, 0).size());
    }
}

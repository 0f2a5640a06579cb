package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gmin.app.reservations.hr2g.free.MassMessageActivity2;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.rmd.RmdTestData;
import widgets.ContactCheckBox;

/** The appointment's contact popup: SMS, e-mail, call and WhatsApp leave the app as intents. */
@RunWith(RobolectricTestRunner.class)
public class MsgDialogsTest {
    private Application ctx;
    private DatabaseHelper db;
    private Activity act;
    private long appointment;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = RmdTestData.start(ctx, 12);
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setIsSmsCapable(true);
        shadowOf(tm).setVoiceCapable(true);
        long anna = RmdTestData.customer(ctx, db, 1, "Anna", "Berg", "+4917012345");
        long carl = RmdTestData.customer(ctx, db, 1, "Carl", "Dorn", "");
        ContentValues mail = new ContentValues();
        mail.put(ctx.getString(R.string.tc_user_email), "anna@localhost");
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_user), mail, "_id = ?", new String[]{"" + anna});
        mail.put(ctx.getString(R.string.tc_user_email), "carl@localhost");
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_user), mail, "_id = ?", new String[]{"" + carl});
        appointment = RmdTestData.appointment(ctx, db, 1, 10, "," + anna + "," + carl, -1, -1);
        act = Robolectric.buildActivity(MassMessageActivity2.class).setup().get();
    }

    /** The rows of the popup's list that hold a person. */
    private List<LinearLayout> rows(int mode, int action, int itemMenuId) {
        MsgDialogs.showMessageDialog(act, db, new DatabaseInitializer(act), mode, action, appointment, null, itemMenuId, act.findViewById(R.id.ok_btn));
        PopupWindow popup = shadowOf(ctx).getLatestPopupWindow();
        ViewGroup list = popup.getContentView().findViewById(R.id.items_list_ll);
        List<LinearLayout> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof LinearLayout)
                rows.add((LinearLayout) list.getChildAt(i));
        return rows;
    }

    @Test
    public void smsAndEmailToTheCheckedCustomers() {
        List<LinearLayout> rows = rows(2, 4, 0);
        assertEquals(3, rows.size()); // "all", Anna, Carl
        assertFalse(rows.get(2).getChildAt(0).isEnabled()); // Carl has no phone
        ((ContactCheckBox) rows.get(0).getChildAt(0)).setChecked(true);
        shadowOf(ctx).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        Intent sms = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+4917012345"), sms.getData());
        Calendar when = RmdTestData.day(1, 10);
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith(
                "Hello Anna Berg, your appointment is on " + DateTimeFormats.formatFullDateTime(ctx, when)));

        rows = rows(2, 3, 0);
        ((ContactCheckBox) rows.get(0).getChildAt(0)).setChecked(true);
        shadowOf(ctx).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        Intent mail = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("anna@localhost,carl@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void callAndWhatsAppToACustomerWithAPhone() {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.Dial";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+4917012345")), dialer);
        List<LinearLayout> rows = rows(1, 0, R.id.hour_item_menu_call);
        assertFalse(rows.get(1).hasOnClickListeners()); // Carl: no phone, no call
        rows.get(0).performClick();
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+4917012345"), call.getData());

        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        rows(1, 0, R.id.whatsapp_btn).get(0).performClick();
        android.app.Dialog wa = ShadowDialog.getLatestDialog();
        assertFalse(wa.findViewById(R.id.voice_btn).isEnabled()); // no WhatsApp call entry in the contacts
        wa.findViewById(R.id.msg_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = shadowOf(act).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(chat.getDataString(), chat.getDataString().startsWith("https://api.whatsapp.com/send?phone=+4917012345&text="));
    }
}

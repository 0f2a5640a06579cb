package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.backup.DatabaseHelper;
import app.backup.PersonRecord;
import app.backup.ServantDao;
import gmin.app.reservations.hr2g.free.rmd.RmdTestData;

/** The group message screen the main menu opens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "gmin."})
public class MassMessageActivity2Test {

    private static View popupButton(Application app, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void groupMessageGoesToTheGroupsCustomersWithPhones() {
        Application ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper db = RmdTestData.start(ctx, 12);
        PackageInfo lib = new PackageInfo();
        lib.packageName = "gmin.app.libsms";
        shadowOf(ctx.getPackageManager()).installPackage(lib);
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"));
        MassMessageActivity2 screen = Robolectric.buildActivity(MassMessageActivity2.class,
                new Intent(ctx, MassMessageActivity2.class).setAction(Intent.ACTION_PICK)).setup().get();
        PersonRecord group = ServantDao.loadServantRecords(screen, db).get(0);
        PersonRecord other = ServantDao.loadServantRecords(screen, db).get(1);
        RmdTestData.customer(ctx, db, group.getPersonId(), "Anna", "Berg", "+4917012345");
        RmdTestData.customer(ctx, db, group.getPersonId(), "Carl", "Dorn", " ");
        RmdTestData.customer(ctx, db, other.getPersonId(), "Eva", "Falk", "+4917099999");
        RmdTestData.customer(ctx, db, group.getPersonId(), "Bert", "Hahn", "+4830111222");

        screen.findViewById(R.id.grpmsg_target_btn).performClick();
        popupButton(ctx, R.id.btn_grpmsg_mode_cugrp).performClick();
        LinearLayout groups = (LinearLayout) popupButton(ctx, R.id.items_list_ll);
        String groupName = group.getValues().getAsString(ctx.getString(R.string.tc_servant_surname))
                + group.getValues().getAsString(ctx.getString(R.string.tc_servant_name));
        for (int i = 0; i < groups.getChildCount(); i++)
            if (((Button) groups.getChildAt(i)).getText().toString().equals(groupName))
                groups.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.data_rows_ll)).getChildCount());

        screen.findViewById(R.id.ok_btn).performClick();
        Dialog sms = ShadowDialog.getLatestDialog();
        ((EditText) sms.findViewById(R.id.msg_text_et)).setText("Closed on Monday");
        sms.findViewById(R.id.send_msg_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(ctx).getNextStartedService();
        assertEquals(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"), sent.getComponent());
        assertEquals("RUN", sent.getAction());
        assertEquals(Arrays.asList("+4917012345", "+4830111222"), sent.getStringArrayListExtra("tn"));
        assertEquals(Arrays.asList("Anna Berg", "Bert Hahn"), sent.getStringArrayListExtra("cn"));
        assertEquals(Arrays.asList("Closed on Monday", "Closed on Monday"), sent.getStringArrayListExtra("ts"));
    }
}

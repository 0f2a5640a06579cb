package gmin.app.reservations.hr2g.free.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmin.app.reservations.hr2g.free.R;

/** Push messages: the service picks the texts of the device language, or of "DF", when the NTO flag asks for a notification. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmServiceTest {

    private static void push(String title, String body) {
        Intent push = new Intent().putExtra("title", title).putExtra("body", body);
        Robolectric.buildService(MyFcmService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void pushMessageShowsItsNotification() {
        Application ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        push("<TH:NTO><DE:Neu><EN:New version>", "<DF:Version 2 is out>");
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(3);
        assertEquals("New version", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Version 2 is out", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(ctx.getString(R.string.text_NC_ID_FCM_GIMIN_stbar), n.getChannelId());

        // without the NTO flag, or when it asks for the SMS add-on that is not installed, nothing
        // is shown, and the earlier notification is cleared
        push("<EN:Quiet>", "<DF:No notification>");
        assertEquals(0, shadowOf(nm).size());
        push("<TH:NTO:SL><EN:SMS news>", "<DF:For SMS add-on users>");
        assertEquals(0, shadowOf(nm).size());
    }
}

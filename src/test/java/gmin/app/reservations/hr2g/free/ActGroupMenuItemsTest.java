package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.PersonRecord;
import app.backup.ServantDao;
import app.schema.DatabaseMigrator;

/** Employees (groups): switch one on, name it, move it to the top of the list. */
@RunWith(RobolectricTestRunner.class)
public class ActGroupMenuItemsTest {
    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new DatabaseInitializer(ctx).createDefaultDatabase("");
        db = new DatabaseHelper(ctx);
        new DatabaseMigrator().createTables(ctx, db);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row i of one of the two columns: the check box, or the name button. */
    private static View cell(Activity act, int column, int i) {
        LinearLayout row = (LinearLayout) ((LinearLayout) act.findViewById(column)).getChildAt(i);
        return row.getChildAt(column == R.id.cb_rows_ll ? 0 : 1);
    }

    private static DragEvent drag(int action, ClipData clip) {
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mClipData", clip);
        ReflectionHelpers.setField(event, "mClipDescription", clip.getDescription());
        return event;
    }

    private int available(long servantId) {
        return ServantDao.getServantValues(servantId, ctx, db).getAsInteger(ctx.getString(R.string.tc_servant_available));
    }

    @Test
    public void switchOnRenameAndMoveAGroup() {
        ActGroupMenuItems act = Robolectric.buildActivity(ActGroupMenuItems.class).setup().get();
        idle();
        Button last = (Button) cell(act, R.id.text_rows_ll, 14);
        long id = ServantDao.loadServantRecords(ctx, db).get(14).getPersonId();
        CheckBox box = (CheckBox) cell(act, R.id.cb_rows_ll, 14);
        box.performClick();
        assertEquals(0, available(id));
        box.performClick();
        assertEquals(1, available(id));

        // its button opens the editor
        last.performClick();
        Intent edit = shadowOf(act).getNextStartedActivity();
        UpdateServantActivity editor = Robolectric.buildActivity(UpdateServantActivity.class, edit).setup().get();
        assertEquals("15", ((Button) editor.findViewById(R.id.dialog_position_btn)).getText().toString());
        ((EditText) editor.findViewById(R.id.cu_group_name)).setText(" Zoe ");
        ((EditText) editor.findViewById(R.id.note)).setText("mornings only");
        editor.findViewById(R.id.sort_groups_btn).performClick();
        Intent order = shadowOf(editor).getNextStartedActivity();
        editor.findViewById(R.id.ok_btn).performClick();
        ContentValues v = ServantDao.getServantValues(id, ctx, db);
        assertEquals("Zoe", v.getAsString(ctx.getString(R.string.tc_servant_name)));
        assertEquals("mornings only", v.getAsString(ctx.getString(R.string.tc_servant_note)));

        // drag the last group onto the first one and save the order
        SetGrpListPositionAct position = Robolectric.buildActivity(SetGrpListPositionAct.class, order).setup().get();
        LinearLayout items = position.findViewById(R.id.items_list_ll);
        View source = ((LinearLayout) items.getChildAt(14)).getChildAt(0);
        View target = ((LinearLayout) items.getChildAt(0)).getChildAt(0);
        ClipData clip = ClipData.newPlainText("TDR_" + id, "TDR_" + id);
        for (int i = 0; i < items.getChildCount(); i++)
            ((LinearLayout) items.getChildAt(i)).getChildAt(0).dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, clip));
        source.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, clip));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED, clip));
        target.dispatchDragEvent(drag(DragEvent.ACTION_DROP, clip));
        idle();
        position.findViewById(R.id.ok_btn).performClick();

        PersonRecord first = ServantDao.loadServantRecords(ctx, db).get(0);
        assertEquals(id, first.getPersonId());
        assertEquals(0, (int) first.getValues().getAsInteger(ctx.getString(R.string.tc_grp_list_position)));
    }

    @Test
    public void orderScreenStartedWithoutAnIdListsTheGroups() {
        SetGrpListPositionAct act = Robolectric.buildActivity(SetGrpListPositionAct.class).setup().get();
        assertFalse(act.isFinishing());
        assertEquals(15, ((LinearLayout) act.findViewById(R.id.items_list_ll)).getChildCount());
    }

    @Test
    public void backFromTheEditorEachGroupIsListedOnce() {
        ActivityController<ActGroupMenuItems> controller = Robolectric.buildActivity(ActGroupMenuItems.class).setup();
        ActGroupMenuItems act = controller.get();
        idle();
        cell(act, R.id.text_rows_ll, 0).performClick();
        Intent edit = shadowOf(act).getNextStartedActivity();
        // coming back: onRestart, onStart, the result, onResume
        controller.pause().stop().restart();
        shadowOf(act).receiveResult(edit, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();
        assertEquals(15, ((LinearLayout) act.findViewById(R.id.text_rows_ll)).getChildCount());
        assertEquals(15, ((LinearLayout) act.findViewById(R.id.cb_rows_ll)).getChildCount());
    }
}

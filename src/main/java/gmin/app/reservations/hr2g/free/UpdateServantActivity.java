/*
 * Edits the name and note of one servant row, picked by the "servant_id" extra, in the shared
 * group-editing layout with its delete button taken out. onCreate sets the table name and wires
 * the buttons, and onStart reads the row into the fields each time the screen becomes visible. OK
 * writes the trimmed texts back and finishes with the id in the result. The sort button passes the
 * id to SetGrpListPositionAct, and since onStart reloads the row, the position button shows the
 * stored value again on return.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.backup.DatabaseHelper;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;

/**
 * DOC: UpdateServantActivity — edit dialog for a servant record.
 *
 * Reuses edit_cu_group.xml. The sort button opens SetGrpListPositionAct to set the
 * servant's list position. The delete button is removed from the layout.
 *
 * Intent extras:
 *   servant_id  long  – existing servant DB id
 */
public class UpdateServantActivity extends Activity {

    /**
     * Static table name, set in onCreate before onStart's loadServant query uses it.
     */
    static String tableName;

    /**
     * Stays -1 unless the "servant_id" extra supplies an id; while it is -1 the sort button does
     * nothing.
     */
    long servantId = -1;

    private EditText nameEdit = null;
    private EditText noteEdit = null;

    private Dialog dialog = null;

    // DOC: loads one servant row
    private void loadServant(long servantId) {

        // Opens its own helper for each call; both cursor and helper are closed at the end.
        DatabaseHelper mDbHelper = new DatabaseHelper(getApplicationContext());

        Cursor c;

        String[] fields = new String[]{
                "_id",
                getApplicationContext().getResources().getString(R.string.tc_servant_name),
                getApplicationContext().getResources().getString(R.string.tc_servant_surname),
                getApplicationContext().getResources().getString(R.string.tc_servant_note),
                getApplicationContext().getResources().getString(R.string.tc_grp_list_position),
                getApplicationContext().getResources().getString(R.string.tc_servant_const_id)
        };

        String string[] = new String[1];

        String cond = "_id = ?";
        string[0] = servantId + "";

        c = mDbHelper.getReadableDatabase().query(
                tableName, fields, cond, string, null, null, null, null);

        // With no matching row the fields keep their current text. The stored list position is
        // zero-based and shown one-based on the position button, so a stored 0 shows "1".
        if ((c != null) && (c.moveToFirst())) {
            nameEdit.setText(c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_name))));
            noteEdit.setText(c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_note))));

            ((Button) findViewById(R.id.dialog_position_btn)).setText((c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_grp_list_position))) + 1) + "");
        }

        if (c != null) c.close();
        mDbHelper.close();

    }

    // DOC: result contract — extras["servant_db_id"] = servant id
    public boolean onButtonClicked(View v) {
        // Only name and note are written; the list position is left to SetGrpListPositionAct.
        // Texts are trimmed, so "  Desk A " is stored as "Desk A". The method returns true for
        // every button.
        Intent retIntent = new Intent();

        if (v.getId() == R.id.ok_btn) {

            DatabaseHelper mDbHelper = new DatabaseHelper(getApplicationContext());

            ContentValues values = new ContentValues();
            values.clear();

            values.put(getApplicationContext().getResources().getString(R.string.tc_servant_name), nameEdit.getText().toString().trim());
            values.put(getApplicationContext().getResources().getString(R.string.tc_servant_note), noteEdit.getText().toString().trim());

            String whereClause = "_id = ?";
            String string[] = new String[1];
            string[0] = servantId + "";
            mDbHelper.getWritableDatabase().update(tableName, values, whereClause, string);

            mDbHelper.close();
            retIntent.putExtra("servant_db_id", servantId);
            setResult(RESULT_OK, retIntent);
            finish();


        }

        // Cancel writes nothing and reports the same id with RESULT_CANCELED.
        if (v.getId() == R.id.cancel_btn) {
            retIntent.putExtra("servant_db_id", servantId);
            setResult(RESULT_CANCELED, retIntent);
            finish();
        }

        if (v.getId() == R.id.dialog_position_btn) {
        }

        return true;
    }

    private FooterAnimator footerAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and the no-title request come before setContentView, since requestWindowFeature
        // fails once content is set.
        ThemeUtils.applyActivityTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_cu_group);

        if ((getIntent() != null) && (getIntent().hasExtra("servant_id"))) {
            servantId = getIntent().getLongExtra("servant_id", -1);
        }

        nameEdit = (EditText) findViewById(R.id.cu_group_name);
        noteEdit = (EditText) findViewById(R.id.note);

        // Delete is not offered in this dialog
        LinearLayout p = (LinearLayout) ((ImageButton) findViewById(R.id.ok_btn)).getParent();
        // Removes delete_btn from the LinearLayout holding ok_btn, so the layout must keep both
        // buttons in one parent.
        p.removeView(findViewById(R.id.delete_btn));

        tableName = getApplicationContext().getResources().getString(R.string.db_tbl_servant);

        ((ImageView) this.findViewById(R.id.sort_groups_btn)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Without an id there is no row to position, so nothing is launched.
                if (servantId == -1) return;

                Intent intent = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
                long elId = servantId;

                intent.putExtra("id", elId);
                // Launched with request code 12523; when this screen becomes visible again,
                // onStart reloads the row and so refreshes the position button.
                startActivityForResult(intent, 12523);
            }
        });

        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onButtonClicked(v);
            }
        });

        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onButtonClicked(v);
            }
        });


        footerAnimator = new FooterAnimator();

        footerAnimator.setupFooterMenu(this);



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets a cancelled result carrying the id, then dismisses the dialog field if one was
        // assigned.
        Intent retIntent = new Intent();
        retIntent.putExtra("servant_db_id", servantId);
        setResult(RESULT_CANCELED, retIntent);

        if (dialog != null) dialog.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading the row here, and not in onCreate, re-reads the database each time the screen
        // becomes visible, which replaces any unsaved typing in the two fields.
        loadServant(servantId);

    }
}

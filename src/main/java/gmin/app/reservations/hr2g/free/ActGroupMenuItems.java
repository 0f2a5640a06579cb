/*
 * Lists every servant as a row split across two parallel column layouts: a checkbox in cb_rows_ll
 * that marks the servant available or not, and a name button in text_rows_ll that opens
 * UpdateServantActivity. Toggling the checkbox writes tc_servant_available as 1 or 0 through
 * ServantDao.updateServant and dims the button to 0.7 alpha at 0. The layout params built in
 * onCreate are reused for every row, and reloadServants rebuilds both columns on onStart and after
 * the editor returns. OK finishes with RESULT_OK.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.backup.DatabaseHelper;
import app.backup.PersonRecord;
import app.backup.ServantDao;
import app.backup.ThemeUtils;

public class ActGroupMenuItems extends Activity {

  private Activity activity = this;
  private Handler handler = new Handler();

  /**
   * Created once in onCreate on the application context, and shared by the loader and every
   * checkbox listener.
   */
  DatabaseHelper database = null;
  /**
   * These params are set in onCreate and read by reloadServants; onStart runs after onCreate, so
   * they are already set there.
   */
  LinearLayout.LayoutParams checkRowParams;
  LinearLayout.LayoutParams checkBoxParams;
  LinearLayout.LayoutParams buttonParams;
  LinearLayout.LayoutParams textRowParams;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    reloadServants();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ThemeUtils.applyTheme(activity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.act_groupmenu_items);

    database = new DatabaseHelper(getApplicationContext());

    findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setResult(RESULT_OK);
        finish();
        return ;
      } } );

      // row layout params
      checkRowParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              (int)(getResources().getDimensionPixelSize( R.dimen.edit_text_height) * 0.96f)  );
      // Checkbox rows and text rows share the 0.96 times edit_text_height height and the same top
      // margin, so row n of one column lines up with row n of the other.
      checkRowParams.setMargins(0,
              getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),
              getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),
              0  	);
      checkRowParams.gravity = Gravity.CENTER_VERTICAL;

      // One pixel wide, for the spacer checkbox at the start of each text row.
      checkBoxParams = new LinearLayout.LayoutParams(
              1,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      checkBoxParams.setMargins(0, 0, 0, 0);
      checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

      buttonParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT);
      buttonParams.setMargins(0, 0, 0, 0);
      buttonParams.gravity = Gravity.CENTER_VERTICAL;

      textRowParams =  new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              (int)(getResources().getDimensionPixelSize( R.dimen.edit_text_height) * 0.96f)  );
      textRowParams.setMargins(
              getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),
              getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV), 0, 0  	);

  }

  @Override
  protected void onStart() {
    super.onStart();
    reloadServants();
  }

  /**
   * Clears both columns, then rebuilds them. A null list leaves both empty. The clear is posted
   * like the rows: onStart and onActivityResult both reload when the editor returns, and a clear
   * run at once would keep the rows the first reload posted, listing every servant twice.
   */
  private void reloadServants() {

    handler.post(new Runnable() { @Override
    public void run() {
      ((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
      ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
    } });

    ArrayList<PersonRecord> servantsRecords = ServantDao.getAllServantRecords(activity, database);

    if ( servantsRecords == null )
      return;

    float gapFactor = 0.73f;

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    // set Margin
    layoutParams.setMargins((int)(activity.getResources().
            getDimensionPixelSize(R.dimen.dialog_layout_padding)* gapFactor), 0, 0, 0);
    // This single params object, with a left margin of 0.73 times dialog_layout_padding, is shared
    // by every checkbox added below.
    layoutParams.gravity = Gravity.CENTER_VERTICAL;

    // Checkbox drawable comes from the theme attribute cb_custom.
    int checkResId = ThemeUtils.resolveAttrResId(activity, R.attr.cb_custom );

    for(PersonRecord rec : servantsRecords) {

      // The constant id only picks the button's background selector; the editor and the checkbox
      // use rec.getPersonId() instead.
      final int servantId = rec.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
      // Surname followed directly by name.
      String servantName = rec.getValues().getAsString(activity.getString(R.string.tc_servant_surname)) +
              rec.getValues().getAsString(activity.getString(R.string.tc_servant_name));

      // create servant checkbox/text row
      final Button rowButton = new Button(activity);
      ThemeUtils.applyStyle(activity, rowButton, R.style.dataForm_labelStyle);
      rowButton.setTextColor(Color.WHITE); // label
      rowButton.setText(servantName);
      rowButton.setMaxLines(1);
      rowButton.setEllipsize(TextUtils.TruncateAt.END);
      rowButton.setGravity(Gravity.CENTER);
      rowButton.setBackgroundResource( ServantDao.getSelectorResId( activity, servantId));
      rowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_edit_color_ftbtn, 0);
      rowButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight));
      rowButton.setPadding(
              getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
              getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
              getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
              getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
      );


      // Same 0.7 and 1 alpha rule the checkbox listener applies, so the button shows availability
      // as loaded.
      rowButton.setAlpha( rec.getValues().getAsInteger(getString(R.string.tc_servant_available)) == 0 ? 0.7f : 1f);

      rowButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent editActivity = new Intent(getApplicationContext(), UpdateServantActivity.class);
          // The editor's result code isn't checked; onActivityResult reloads the list whatever it
          // returns.
          editActivity.putExtra("servant_id", rec.getPersonId());
          startActivityForResult(editActivity, getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID ));
        } });

      final ReservationCheckBox cb = new ReservationCheckBox(activity, rec.getPersonId());
      cb.setButtonDrawable(checkResId);
      // Checked only when the stored value is exactly 1.
      cb.setChecked( rec.getValues().getAsInteger(activity.getString(R.string.tc_servant_available)) == 1  );
      // The listener is attached after setChecked, so setting the initial state doesn't write back
      // to the database.
      cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          ContentValues cv = new ContentValues();

          if ( ! isChecked ) {
            cv.put(getString(R.string.tc_servant_available), 0);
            rowButton.setAlpha(0.7f);
          }
          else {
            cv.put(getString(R.string.tc_servant_available), 1);
            rowButton.setAlpha(1.0f);
          }

          // Only the availability column is put in cv, and it is keyed by the checkbox's own
          // stored id.
          ServantDao.updateServant(cb.getServantId(), cv, activity, database );
        } } );

      // one pixel wide spacer checkbox in front of each button
      CheckBox dmyCb = new CheckBox(activity);
      dmyCb.setWidth(1);
      dmyCb.setBackgroundColor(0x112233);

      final LinearLayout cbRowLl = new LinearLayout(activity);
      cbRowLl.setLayoutParams(
              new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      cbRowLl.setOrientation(LinearLayout.HORIZONTAL);
      cbRowLl.addView(cb, layoutParams );

      // add the checkbox row
      handler.post(new Runnable() { @Override
      public void run() {
        ( (LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(cbRowLl, checkRowParams);
      } });

      // Built now but added by a posted runnable, like the checkbox row, so both columns receive
      // each servant at the same index.
      final LinearLayout textRowLl = new LinearLayout(activity);
      textRowLl.setOrientation(LinearLayout.HORIZONTAL);
      textRowLl.addView(dmyCb, checkBoxParams);
      textRowLl.addView(rowButton, buttonParams);
      textRowLl.setPadding(0, 0,0, 0);

      // add the text row
      handler.post(new Runnable() { @Override
      public void run() {
        ( (LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(textRowLl, textRowParams);
      } });

    }

  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

}

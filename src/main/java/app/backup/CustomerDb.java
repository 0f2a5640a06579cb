package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapCustomersOSMAct;

import java.util.ArrayList;

public class CustomerDb {
  /**
   * Returns a bit mask of the contact channels a customer has stored, or 0 when the id is negative
   * or no row exists.
   */
  public static int getContactFlags(long customerId, Context context, DatabaseHelper dbHelper) {
    int result = 0;
    // Negative ids never reach the database and report no contact data.
    if (customerId < 0) {
      return 0;
    }
    ContentValues cv = loadCustomerValues(customerId, context, dbHelper);
    // A missing row yields null from loadCustomerValues, and it is reported as no flags rather
    // than failing.
    if(cv == null || cv.size() == 0)
      return 0;

    // Bit 0x01 is set when the stored telephone number is non-empty; a customer with both a phone
    // and an email returns 0x03.
    if (!cv.getAsString(context.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) {
      result = result | 0x01;
    }
    // Bit 0x02 is set when the stored email is non-empty. Callers test each bit on its own, so new
    // flags must use other bits.
    if (!cv.getAsString(context.getResources().getString(R.string.tc_user_email)).isEmpty()) {
      result = result | 0x02;
    }
    return result;
  }

  /**
   * Removes every row of the customer table. The result is true only when the delete reports
   * exactly one removed row.
   */
  public static boolean deleteAllCustomers(Activity mainActivity, DatabaseHelper dbHelper) {
    String usr_table = mainActivity.getResources().getString(R.string.db_tbl_user);
    int i = dbHelper.getWritableDatabase().delete(usr_table, null, null);
    return i == 1;
  }

  /**
   * Builds one export line per customer row. Returns null, not an empty list, when the table has
   * no rows.
   */
  public static ArrayList<String> exportCustomerStrings(Context context, DatabaseHelper dbHelper) {
    ArrayList<String> dbExportStringList = null;
    String tableName = context.getResources().getString(R.string.db_tbl_user);
    String serviceClassName = context.getResources().getString(R.string.a3f);
    String[] columns = {context.getResources().getString(R.string.tc_id)};
    String selection = null;
    String[] selectionArgs = null;
    Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
        null, null, null, null);
    int i = 0;
    final String LT = context.getResources().getString(R.string.lt);
    final String NLT = context.getResources().getString(R.string.nlt);
    final String GT = context.getResources().getString(R.string.gt);
    final String DR = context.getResources().getString(R.string.dr);
    final String NDR = context.getResources().getString(R.string.ndr);
    // Only the first line carries this header prefix with the class name, because exportLine is
    // reset to "" after each row is added.
    String exportLine = context.getResources().getString(R.string.ltt) + serviceClassName + context.getResources().getString(R.string.nltt);

    if (cursor != null && cursor.moveToFirst()) {
      dbExportStringList = new ArrayList<>();
      do {
        Long customerId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
        // Each record opens with the customer id. importCustomerFromStrings receives this id
        // separately and stores it as the row id.
        exportLine += DR + customerId + GT;

        ContentValues cv = loadCustomerValues(customerId, context, dbHelper);
        PersonRecord customerRecord = new PersonRecord(customerId, cv);

        // Fields are tagged 0 to 9 in this fixed order, and importCustomerFromStrings maps each
        // tag back to the same column. Renumbering a tag here breaks restoring older exports.
        // Every value is turned into a string before base64 encoding, so a null column is written
        // as the text "null".
        exportLine += LT + "0" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsLong(context.getResources().getString(R.string.tc_user_group_id))) + NLT + "0" + GT;
        exportLine += LT + "1" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsInteger(context.getResources().getString(R.string.tc_user_phonebook_id))) + NLT + "1" + GT;
        exportLine += LT + "2" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsString(context.getResources().getString(R.string.tc_user_surname))) + NLT + "2" + GT;
        exportLine += LT + "3" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsString(context.getResources().getString(R.string.tc_user_name))) + NLT + "3" + GT;
        exportLine += LT + "4" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsString(context.getResources().getString(R.string.tc_user_tel_no))) + NLT + "4" + GT;
        exportLine += LT + "5" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsString(context.getResources().getString(R.string.tc_user_email))) + NLT + "5" + GT;
        exportLine += LT + "6" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsString(context.getResources().getString(R.string.tc_user_address))) + NLT + "6" + GT;
        exportLine += LT + "7" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsString(context.getResources().getString(R.string.tc_user_note))) + NLT + "7" + GT;
        // Coordinates are written as Double text, for example "52.1", and parsed back with new
        // Double on import.
        exportLine += LT + "8" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsDouble(context.getResources().getString(R.string.tc_user_loc_lat))) + NLT + "8" + GT;
        exportLine += LT + "9" + GT + BackupManager.base64Encode(""+customerRecord.getValues().getAsDouble(context.getResources().getString(R.string.tc_user_loc_lng))) + NLT + "9" + GT;

        exportLine += NDR ;

        // The index i always equals the list size, so this call appends.
        dbExportStringList.add(i,exportLine);
        i++;
        // Lines after the first start empty and therefore carry no header.
        exportLine = "";
      } while (cursor.moveToNext());
    }
    if (cursor != null)
      cursor.close();
    return dbExportStringList;
  }


  /**
   * Returns the phonebook ids of all customers whose id is greater than 0, in cursor order.
   * Returns an empty array, never null, when no row matches.
   */
  public static int[] getNonZeroPhonebookIds(Activity mainActivity, DatabaseHelper dbHelper) {
    ArrayList<PersonRecord> result = new ArrayList<PersonRecord>();

    String tableName = mainActivity.getResources().getString(R.string.db_tbl_user);
    String[] columns = {mainActivity.getResources().getString(R.string.tc_id), mainActivity.getResources().getString(R.string.tc_user_phonebook_id)};
    String selection = (mainActivity.getResources().getString(R.string.tc_user_phonebook_id) + " > ?");
    String[] selectionArgs = {"0"};
    Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
        null, null, null, null);

    int i = 0;
    int[] ret = new int[]{};
    if (cursor != null && cursor.moveToFirst()) {
      int cnt = cursor.getCount();
      // The array is sized from the cursor count, so every matching row has a slot.
      ret =  new int[cnt];
      do {
        Long customerId = new Long(cursor.getLong(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_id))));
        Integer phonebookId = cursor.getInt(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_phonebook_id)));
        ret[i] = phonebookId;
        i++;
        if(i > cnt)
          break;
      } while (cursor.moveToNext());
    }
    if (cursor != null)
      cursor.close();
    return ret;
  }
  /**
   * Reads every stored field of one customer into ContentValues keyed by column name. Returns null
   * when no row has this id, and callers rely on that null as "not found".
   */
  public static ContentValues loadCustomerValues(long customerId, Context context, DatabaseHelper dbHelper) {
    ContentValues cv =  new ContentValues();

    String tableName = context.getResources().getString(R.string.db_tbl_user);
    String[] columns = {"*"};
    String selection = context.getResources().getString(R.string.tc_id) + " = ?";
    String[] selectionArgs = {customerId+""};
    Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
        null, null, null, null);

    if (cursor != null && cursor.moveToFirst()) {
      // The group id is stored as a Long; other code reads it with getAsLong.
      cv.put(context.getResources().getString(R.string.tc_user_group_id), new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_group_id))))) ;
      cv.put(context.getResources().getString(R.string.tc_user_phonebook_id), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_phonebook_id)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_surname)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_name)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_tel_no), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_tel_no)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_email), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_email)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_address), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_address)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_note)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_loc_lat), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_loc_lat)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_loc_lng), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_loc_lng)))) ;

    } else {
      cv = null;
    }
    if (cursor != null) cursor.close();
    return  cv;
  }

  /**
   * Loads only the group id, surname and name of one customer. Returns null when the row does not
   * exist.
   */
  public static ContentValues loadCustomerNameValues(long customerId, Context context, DatabaseHelper dbHelper) {
    ContentValues cv =  new ContentValues();

    String tableName = context.getResources().getString(R.string.db_tbl_user);
    String[] columns = {context.getResources().getString(R.string.tc_user_group_id),
        context.getResources().getString(R.string.tc_user_surname),
        context.getResources().getString(R.string.tc_user_name)};
    String selection = context.getResources().getString(R.string.tc_id) + " = ?";
    String[] selectionArgs = {customerId+""};
    Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
        null, null, null, null);

    if (cursor != null && cursor.moveToFirst()) {
      cv.put(context.getResources().getString(R.string.tc_user_group_id), new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_group_id))))) ;
      cv.put(context.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_surname)))) ;
      cv.put(context.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_user_name)))) ;

    } else {
      cv = null;
    }
    if (cursor != null) cursor.close();
    return  cv;
  }

  /**
   * Returns id, group and coordinates for every customer, unsorted. Returns an empty list, not
   * null, when the table is empty.
   */
  public static ArrayList<PersonRecord> loadCustomerRecordsWithLocation(Activity mainActivity, DatabaseHelper dbHelper) {
    ArrayList<PersonRecord> result = new ArrayList<PersonRecord>();

    String tableName = mainActivity.getResources().getString(R.string.db_tbl_user);
    String[] columns = {mainActivity.getResources().getString(R.string.tc_id), mainActivity.getResources().getString(R.string.tc_user_group_id),
        mainActivity.getResources().getString(R.string.tc_user_loc_lat), mainActivity.getResources().getString(R.string.tc_user_loc_lng)};
    String selection = null;
    String[] selectionArgs = null;
    Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
        null, null, null, null);

    int i = 0;
    if (cursor != null && cursor.moveToFirst()) {
      do {
        Long customerId = new Long(cursor.getLong(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_id))));
        ContentValues cv = new ContentValues();
        cv.put(mainActivity.getResources().getString(R.string.tc_user_group_id), new Long(cursor.getLong(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_group_id))))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_loc_lat), cursor.getDouble(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_loc_lat)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_loc_lng), cursor.getDouble(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_loc_lng)))) ;

        PersonRecord customerRecord = new PersonRecord(customerId, cv);
        result.add(i, customerRecord);
        i++;
      } while (cursor.moveToNext());
    }
    if (cursor != null)
      cursor.close();
    return result;
  }

  /**
   * Returns the customer's coordinates under the keys "lat" and "lng". The customer row must
   * exist, because the loaded values are used without a null check.
   */
  public static ContentValues getCustomerCoordinates(long customerId, Context context, DatabaseHelper dbHelper) {
    ContentValues cv = new ContentValues();
    ContentValues customerValues = CustomerDb.loadCustomerValues(customerId, context, dbHelper);
    cv.put("lat", customerValues.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lat)));
    cv.put("lng", customerValues.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lng)));
    return cv;
  }

  /*
  Load customers sorted by surname and name.
   */
  public static ArrayList<PersonRecord> loadCustomersSorted(int mode, Activity mainActivity, DatabaseHelper dbHelper) {
    ArrayList<PersonRecord> result = new ArrayList<PersonRecord>();

    String tableName = mainActivity.getResources().getString(R.string.db_tbl_user);
    String[] columns = {"*"};
    String selection = null;
    String[] selectionArgs = null;
    // NOCASE is applied to the name column; the surname column uses the default collation.
    String orderBy = mainActivity.getResources().getString(R.string.tc_user_surname)+","+mainActivity.getResources().getString(R.string.tc_user_name)+ " COLLATE NOCASE";
    Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
        null, null, orderBy, null);

    int i = 0;
    if (cursor != null && cursor.moveToFirst()) {
      do {
        Long customerId = new Long(cursor.getLong(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_id))));
        ContentValues cv = new ContentValues();
        cv.put(mainActivity.getResources().getString(R.string.tc_user_group_id), cursor.getLong(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_group_id)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_phonebook_id), cursor.getInt(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_phonebook_id)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_surname)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_name)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_tel_no), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_tel_no)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_email), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_email)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_address), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_address)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_note), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_note)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_loc_lat), cursor.getDouble(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_loc_lat)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_loc_lng), cursor.getDouble(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_loc_lng)))) ;


        PersonRecord customerRecord = new PersonRecord(customerId, cv);
        result.add(i,customerRecord);
        i++;
      } while (cursor.moveToNext());
    } else {
      result = null;
    }
    if (cursor != null)
      cursor.close();
    return result;
  }

  /*
  Builds a customer's display name.
  mode 0: surname only, 1: name only, 2: surname and name
   */
  public static String getCustomerDisplayName(Context context, DatabaseHelper dbHelper, long customerId, int mode) {
    ContentValues cv = CustomerDb.loadCustomerNameValues(customerId, context, dbHelper);
    if (cv == null) {
      return "";
    }
    String name = "";
    String firstSpace = "";
    // Modes other than 1 start from the surname. Mode 1 starts from an empty string.
    if (mode != 1) {
      name = cv.getAsString(context.getResources().getString(R.string.tc_user_surname));

    }
    if (mode == 0) {
      return name;
    }
    // The separating space is added only in mode 2 and only when a surname exists. Surname "Li"
    // with name "Ann" gives "Li Ann"; an empty surname gives just "Ann".
    if (mode == 2 && !name.isEmpty()) {
      firstSpace = " ";
    }
    name += firstSpace;
    name += cv.getAsString(context.getResources().getString(R.string.tc_user_name));
    return name;
  }

  /*
  Joins the display names of the given customer ids, one per line.
   */
  public static String getCustomerNames(Context context, DatabaseHelper dbHelper, String customerIds) {
    String name = "";
    if (customerIds == null || customerIds.isEmpty()) {
      return  "";
    }

    // The id string format is defined by AppointmentDb.parsePersonIds.
    ArrayList<Long> customerIdList = AppointmentDb.parsePersonIds(customerIds);
    for (Long cId : customerIdList) {
      String tmp;
      tmp = getCustomerDisplayName(context, dbHelper, cId, 2);
      if (tmp!= null && !tmp.isEmpty()) {
        if (!name.isEmpty()) {
          name += "\n";
        }
        name += tmp;
      }
    }
    return name;
  }

  /**
   * Loads the fields needed for list rows, ordered by surname then name. Returns null when the
   * table is empty.
   */
  public static ArrayList<PersonRecord> loadCustomerList(Activity mainActivity, DatabaseHelper dbHelper) {
    ArrayList<PersonRecord> result = new ArrayList<PersonRecord>();

    String tableName = mainActivity.getResources().getString(R.string.db_tbl_user);
    String[] columns = {mainActivity.getResources().getString(R.string.tc_id), mainActivity.getResources().getString(R.string.tc_user_group_id),
        mainActivity.getResources().getString(R.string.tc_user_surname), mainActivity.getResources().getString(R.string.tc_user_name),
        mainActivity.getResources().getString(R.string.tc_user_tel_no), mainActivity.getResources().getString(R.string.tc_user_email)};
    String selection = null;
    String[] selectionArgs = null;
    String orderBy = mainActivity.getResources().getString(R.string.tc_user_surname)+","+mainActivity.getResources().getString(R.string.tc_user_name)+ " COLLATE NOCASE";
    Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs,
        null, null, orderBy, null);

    int i = 0;
    if (cursor != null && cursor.moveToFirst()) {
      do {
        Long customerId = new Long(cursor.getLong(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_id))));
        ContentValues cv = new ContentValues();
        cv.put(mainActivity.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_surname)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_name)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_group_id), new Long(cursor.getLong(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_group_id))))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_tel_no), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_tel_no)))) ;
        cv.put(mainActivity.getResources().getString(R.string.tc_user_email), cursor.getString(cursor.getColumnIndex(mainActivity.getResources().getString(R.string.tc_user_email)))) ;
        PersonRecord customerRecord = new PersonRecord(customerId, cv);
        result.add(i,customerRecord);
        i++;
      } while (cursor.moveToNext());
    } else {
      result = null;
    }
    if (cursor != null)
      cursor.close();

    return result;
  }

  /**
   * Hides the info footer. The add button is shown again only when the host is CsAppMl21Activity.
   */
  public static void refreshCustomerViews(Activity mainActivity) {
    new FooterAnimator().hideFooterIfVisible(mainActivity);
    if (mainActivity instanceof CsAppMl21Activity) {
      mainActivity.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
    }
  }
  /**
   * insertOrThrow raises an exception when the insert fails, for example when the row id already
   * exists, instead of returning -1.
   */
  public static long insertCustomer(ContentValues cv, Activity mainActivity, DatabaseHelper dbHelper) {
    long newRowId;
    String tableName = mainActivity.getResources().getString(R.string.db_tbl_user);
    newRowId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, cv);
    return newRowId;
  }

  /*
  Parses exported customer fields and inserts the customer.
   */
  public static void importCustomerFromStrings(Activity mainActivity, DatabaseHelper dbHelper, long id, String[] listItemArr, boolean insertAttempt) {

    ContentValues cv = new ContentValues();
    final String LT = mainActivity.getResources().getString(R.string.lt);
    final String GT = mainActivity.getResources().getString(R.string.gt);
    try {
      // The exported id is kept, so restored customers keep their ids and stay linked to
      // references elsewhere.
      cv.put(mainActivity.getResources().getString(R.string.tc_id), id);

      for (int i = 0; i < listItemArr.length; i++) {
        // Tags are matched by prefix. The value is everything after the first '>' in the item,
        // then base64-decoded.
        if (listItemArr[i].startsWith(LT+"0"+GT)) {
          // A value that does not parse as a number throws, and the catch below turns the whole
          // record into a skip.
          cv.put(mainActivity.getResources().getString(R.string.tc_user_group_id), new Long(BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length())))) ;
        } else if (listItemArr[i].startsWith(LT+"1"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_phonebook_id), new Integer(BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length())))) ;
        } else if (listItemArr[i].startsWith(LT+"2"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_surname), BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length()))) ;
        } else if (listItemArr[i].startsWith(LT+"3"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_name), BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length()))) ;
        } else if (listItemArr[i].startsWith(LT+"4"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_tel_no), BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length()))) ;
        } else if (listItemArr[i].startsWith(LT+"5"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_email), BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length()))) ;
        } else if (listItemArr[i].startsWith(LT+"6"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_address), BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length()))) ;
        } else if (listItemArr[i].startsWith(LT+"7"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_note), BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length()))) ;
        } else if (listItemArr[i].startsWith(LT+"8"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_loc_lat), new Double(BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length())))) ;
        } else if (listItemArr[i].startsWith(LT+"9"+GT)) {
          cv.put(mainActivity.getResources().getString(R.string.tc_user_loc_lng), new Double(BackupManager.base64Decode(listItemArr[i].substring(listItemArr[i].indexOf(">")+1,listItemArr[i].length())))) ;
        }
      }
    } catch (Exception e) {
      cv = null;
    }
    if (cv != null) {
      // The phonebook link is fixed up before the insert, so the stored row points to a contact on
      // this device.
      assignPhonebookId(mainActivity, cv);
      insertCustomer(cv, mainActivity, dbHelper);
    }
  }

  /**
   * Only records whose phonebook id is greater than 0 are linked. A record with that field missing
   * cannot go through this check, so the export must always carry tag 1.
   */
  private static void assignPhonebookId(Activity mainActivity, ContentValues cv) {
    boolean custIsCased = cv.getAsInteger(mainActivity.getResources().getString(R.string.tc_user_phonebook_id)) > 0;
    if(custIsCased) {
      int mcid = cv.getAsInteger(mainActivity.getResources().getString(R.string.tc_user_phonebook_id));

      // The contact is searched for by surname, name and phone. -1 means no match.
      int pbi = ContactsHelper.findContactId(cv.getAsString(mainActivity.getResources().getString(R.string.tc_user_surname)),
          cv.getAsString(mainActivity.getResources().getString(R.string.tc_user_name)),
          cv.getAsString(mainActivity.getResources().getString(R.string.tc_user_tel_no)), mainActivity);
      // When the stored id already matches, the record is left unchanged.
      if (mcid != pbi) {
        // An existing contact with another id is adopted by replacing the stored id.
        if (pbi != -1) {
          // set phonebook id
          cv.remove(mainActivity.getResources().getString(R.string.tc_user_phonebook_id));
          cv.put(mainActivity.getResources().getString(R.string.tc_user_phonebook_id), pbi);
        } else {
          // no matching contact: create one
          pbi = ContactsHelper.insertContact(mainActivity,
              cv.getAsString(mainActivity.getResources().getString(R.string.tc_user_surname)),
              cv.getAsString(mainActivity.getResources().getString(R.string.tc_user_name)),
              cv.getAsString(mainActivity.getResources().getString(R.string.tc_user_tel_no)),
              cv.getAsString(mainActivity.getResources().getString(R.string.tc_user_email)),
              cv.getAsString(mainActivity.getResources().getString(R.string.tc_user_address)));

          // With no match, a new contact is created from the customer fields, and its id is
          // stored.
          cv.put(mainActivity.getResources().getString(R.string.tc_user_phonebook_id), new Integer(pbi));
        }
      }
    }
  }

  /**
   * Fills and shows the bottom info footer for one customer. The host activity must be
   * MapCustomersOSMAct, because the footer click handler casts to it.
   */
  public static void showCustomerFooter(long customerId, final Activity activity, DatabaseHelper dbHelper) {

    ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText("");
    ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setText("");
    ((TextView) activity.findViewById(R.id.fotter_cu_name_tv)).setText("");
    ((TextView) activity.findViewById(R.id.fotter_cu_tel_tv)).setText("");
    ((TextView) activity.findViewById(R.id.fotter_cu_email_tv)).setText("");
    ((TextView) activity.findViewById(R.id.fotter_cu_address_tv)).setText("");
    ((TextView) activity.findViewById(R.id.fotter_cu_note_tv)).setText("");

    // Every field was cleared above, so an unknown id leaves the footer blank and hidden.
    ContentValues customerValues = CustomerDb.loadCustomerValues(customerId, activity, dbHelper);
    if (customerValues == null) {
      return;
    }
    // show Contact Name
    ((TextView)activity.findViewById(R.id.fotter_cu_name_tv)).setText(CustomerDb.getCustomerDisplayName(activity, dbHelper, customerId, 2));
    ((TextView)activity.findViewById(R.id.fotter_cu_name_tv)).setVisibility(View.VISIBLE);
    // show tel no
    if (customerValues.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)).isEmpty()) {
      ((TextView)activity.findViewById(R.id.fotter_cu_tel_tv)).setVisibility(View.GONE);
    } else {
      ((TextView)activity.findViewById(R.id.fotter_cu_tel_tv)).setText(customerValues.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)));
      ((TextView)activity.findViewById(R.id.fotter_cu_tel_tv)).setVisibility(View.VISIBLE);
    }
    // show email address
    if (customerValues.getAsString(activity.getResources().getString(R.string.tc_user_email)).isEmpty()) {
      ((TextView)activity.findViewById(R.id.fotter_cu_email_tv)).setVisibility(View.GONE);
    } else {
      ((TextView)activity.findViewById(R.id.fotter_cu_email_tv)).setText(customerValues.getAsString(activity.getResources().getString(R.string.tc_user_email)));
      ((TextView)activity.findViewById(R.id.fotter_cu_email_tv)).setVisibility(View.VISIBLE);
    }
    // show home address
    if (customerValues.getAsString(activity.getResources().getString(R.string.tc_user_address)).isEmpty()) {
      ((TextView)activity.findViewById(R.id.fotter_cu_address_tv)).setVisibility(View.GONE);
    } else {
      ((TextView)activity.findViewById(R.id.fotter_cu_address_tv)).setText(customerValues.getAsString(activity.getResources().getString(R.string.tc_user_address)).replace("\n","  "));
      ((TextView)activity.findViewById(R.id.fotter_cu_address_tv)).setVisibility(View.VISIBLE);
    }
    // show note
    ((TextView)activity.findViewById(R.id.fotter_cu_note_tv)).setText(customerValues.getAsString(activity.getResources().getString(R.string.tc_user_note)));

    // show servant's color
    ContentValues servantValues = ServantDao.getServantValues(customerValues.getAsLong(activity.getResources().getString(R.string.tc_user_group_id)), activity, dbHelper);
    // Without a servant row, the footer stays without color and click handlers and is not shown.
    if (servantValues == null) {
      return;
    }
    // The footer button takes the servant's selector, chosen by the servant's constant id.
    int colorResId = ServantDao.getSelectorResId(activity, servantValues.getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id)));
    ((LinearLayout) activity.findViewById(R.id.fotter_btn)).setBackgroundResource(colorResId);
    // servant as Color Button
    ((LinearLayout) activity.findViewById(R.id.fotter_btn)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // hide
        CustomerDb.refreshCustomerViews(activity);
      }
    });
    // open the customer popup
    activity.findViewById(R.id.listview_footerC).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((MapCustomersOSMAct) activity).showCustomerPopup(customerId, activity.findViewById(R.id.listview_footerC));
      }
    });

    // show fotter
    ViewGroup.LayoutParams vpara = ((LinearLayout) activity.findViewById(R.id.listview_footerA)).getLayoutParams();
    // These display sizes are read, but only the fixed footer height dimension sets the height.
    int deviceWidth = activity.getResources().getDisplayMetrics().widthPixels;
    int deviceHeight = activity.getResources().getDisplayMetrics().heightPixels;
    vpara.height = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
    ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(vpara);
    ((LinearLayout) activity.findViewById(R.id.listview_footerA)).invalidate();
    // The footer is made visible before the slide animation starts, so the animation is seen.
    activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);

    ((LinearLayout) activity.findViewById(R.id.listview_footerB)).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fotter_infobar));
  }

  public static void clearCustomerFooter(Activity activity, DatabaseHelper dbHelper) {
  }

  // Names the map screens use for the members above.
  public static ContentValues getCustomer(long customerId, Context context, DatabaseHelper dbHelper) { return loadCustomerValues(customerId, context, dbHelper); }
  public static String getCustomerText(Context context, DatabaseHelper dbHelper, long customerId, int mode) { return getCustomerDisplayName(context, dbHelper, customerId, mode); }

}

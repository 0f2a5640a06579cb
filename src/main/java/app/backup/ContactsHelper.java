/*
 * Reads, creates, updates and deletes people in the platform contacts provider, and lists device
 * contacts that are not yet linked to customers of the app. Every write is built as a list of
 * ContentProviderOperation and sent in one applyBatch call to ContactsContract.AUTHORITY. Reads
 * query the Data table filtered by contact id and one MIME type at a time. insertContact first
 * asks findContactId for an existing match by name and phone, and only inserts when there is none;
 * it then turns the new raw contact id into a contact id with findContactIdByRawId. No state is
 * kept between calls, and each method queries through the context it is given.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsHelper {


    /**
     * Deletes every raw contact whose CONTACT_ID equals personId in a single batch. A failing
     * batch is only printed, so the caller gets no signal about whether anything was removed.
     */
    public static void deleteRawContacts(Activity ctx, int personId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The id is bound to the "?" placeholder as a selection argument rather than written into
        // the selection text.
        String[]                            args = new String[] {"" + personId};
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", args)
                .build());
        try {
            ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception ex) { ex.printStackTrace(); }
    }


    /**
     * Builds ContentValues for one contact under the keys "fn", "nm", "tn", "em" and "ad". Each
     * field comes from its own Data query for this contact id and one MIME type, and only the
     * first returned row is read. A field with no row, or with a null cursor, stays an empty
     * string, so all five keys are always present.
     */
    public static ContentValues readContactDetails(Activity ctx, int personId) {
        ArrayList<ContentProviderOperation> ops   = new ArrayList<ContentProviderOperation>();
        StringBuilder                       where = new StringBuilder();
        where.append(personId);
        ContentValues values = new ContentValues();

        // name
        ContentResolver cr = ctx.getContentResolver();
        String personName = "";
        String [] cols    = new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };
        String [] args    = new String[]{String.valueOf(personId)};
        // The MIME type is quoted into the selection as a literal because it is a ContactsContract
        // constant; the contact id still goes through args.
        Cursor contact = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                        cols,
                                                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                                                        args,
                                                        null);
        if(contact != null && contact.moveToNext()) {
            personName = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            }
        // Each cursor is closed before the variable is reused for the next query, so no earlier
        // cursor is left open.
        if(contact != null) contact.close();

        // phone
        contact = ctx .getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                  new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                                                  ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                                                  new String[] {String.valueOf(personId)},
                                                  null);
        String personPhone = "";
        // With several numbers, the one returned first wins, because no sort order is passed to
        // the query.
        if(contact != null && contact.moveToNext()) {
            personPhone = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
        if(contact != null) contact.close();

        // e-mail
        contact = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                 new String[] {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Email.DATA},
                                                 ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                                                 new String[]{String.valueOf(personId)},
                                                 null);
        String personEmail = "";
        if(contact != null && contact.moveToNext()) {
            personEmail = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
        if(contact != null) contact.close();

        // address
        contact = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                 new String[] {ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredPostal.STREET},
                                                 ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
                                                 new String[]{String.valueOf(personId)}, null);
        String personAddress = "";
        if(contact != null && contact.moveToNext()) {
            personAddress = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            }
        if(contact != null) contact.close();
        // Splits the display name on single spaces or tabs. The first token becomes firstName and
        // the remaining tokens are joined with one space into sn. For example, "Jan van Dam" gives
        // firstName "Jan" and sn "van Dam", and a one-word name leaves sn empty. This reverses the
        // firstName + " " + sn join that insertContact and updateContact store.
        String[]             d = personName.split("[ \t]");
        String               firstName = "", sn = "";
        for(int i = 0; i<d.length; i++) {
            if(i == 0) firstName  = d[i];
            else      {
                if(sn.length()>0) sn += " ";
                sn += d[i];
                }
            }
        values.put("fn", firstName  );
        values.put("nm", sn         );
        values.put("tn", personPhone);
        values.put("em", personEmail);
        values.put("ad", personAddress);
        if(contact != null) contact.close();
        return values;
    }


    /**
     * Returns, sorted, the display names of device contacts whose id is not among the phonebook
     * ids that CustomerDb reports. Each name is suffixed with " cxn:" and the contact id; for
     * example, unlinked contact 42 named "Eva" becomes "Eva cxn:42". Any exception during the scan
     * is swallowed, and the names collected up to that point are still returned.
     */
    public static String[] getUnlinkedContactNames(Activity ctx, DatabaseHelper dbHelper) {
        ArrayList<String> names = new ArrayList<>();
        // Get known contacts.
        int[] knownCustomers = CustomerDb.getNonZeroPhonebookIds(ctx, dbHelper);
        try {
                Cursor people = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                                               null, null, null, null);
                // A null or empty cursor leaves the list empty, and the method then returns a
                // zero-length array.
                if (people != null  &&  people.getCount() > 0) {
                        while (people.moveToNext()) {
                               String contactID  = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
                               String contactName= people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                               boolean known     = false;
                               // Linear search over the known ids for each contact, so the cost
                               // grows with the number of contacts times the number of linked
                               // customers.
                               for(int k : knownCustomers)
                                {
                                    if (Integer.parseInt(contactID) == k)
                                    {
                                        known = true;
                                        break;
                                    }
                                }
                               // The " cxn:" suffix carries the contact id inside the returned
                               // text.
                               if (!known) names.add(contactName + " cxn:" + contactID);
                               }
                        }
                if (people != null) people.close();
                }
        catch(Exception e) {;}
        // Copied into an array so Arrays.sort can apply natural String order. That order compares
        // the whole string, display name first, and is case-sensitive, so uppercase letters sort
        // before lowercase.
        String[] out = new String[names .size()];
        for(int i = 0; i < names.size(); i++) {
            out[i] = names.get(i);
        }
        Arrays.sort(out);
        return out;
    }


    /**
     * Maps a raw contact id to its aggregated contact id by scanning every row of the Data table,
     * with no selection. It returns the CONTACT_ID of the first row whose RAW_CONTACT_ID equals
     * rawid, skipping rows whose CONTACT_ID is null. It returns -1 when the query gives no cursor
     * or when no data row belongs to that raw contact. Because the whole table is read, the cost
     * grows with all data rows on the device.
     */
    private static int findContactIdByRawId(Activity ctx , int rawid){
        Cursor cursor = ctx.getContentResolver().query( ContactsContract.Data.CONTENT_URI, null, null, null, null );
        if( cursor == null )
            return -1;
        int contactId    = -1;
        int rawContactId = -1;
        // The loop is bounded by getCount, and each pass advances the cursor once through
        // moveToNext.
        for (int i = 0; i < cursor.getCount(); i++){
            if( cursor.moveToNext() ) {
                if( cursor.getString(cursor.getColumnIndex( ContactsContract.Data.CONTACT_ID ) ) != null  ) {
                    rawContactId = cursor.getInt(cursor.getColumnIndex( ContactsContract.Data.RAW_CONTACT_ID ));
                    if( rawContactId == rawid){
                        contactId = cursor.getInt(cursor.getColumnIndex( ContactsContract.Data.CONTACT_ID ) );
                        break;
                    }
                }
            }
        }
        cursor.close();
        return contactId;
    }


    /**
     * Returns the id of a contact that matches the name and phone, creating one when findContactId
     * finds none. The new raw contact has a null account type and name. It uses
     * AGGREGATION_MODE_DISABLED, so the provider does not merge it with other raw contacts. Name,
     * mobile phone, e-mail and street rows are inserted in the same batch. If the batch throws,
     * contactId is still -1 from the lookup and -1 is returned.
     */
    public static int insertContact(Activity ctx, String firstName, String sn, String phone, String email, String address)
        {
        int contactId = findContactId(firstName, sn, phone, ctx);
        if (contactId != -1) return contactId;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The index is 0 because the raw contact insert is added first. Each data insert below
        // refers back to it with withValueBackReference, so its RAW_CONTACT_ID is filled with the
        // id the provider assigns while the batch runs.
        int rawContactInsertIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED
                ).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                           ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                           firstName + " " + sn)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                           ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                           phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                           ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                           ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA,
                           email)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                           ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                           address)
                .build());
        try {
            ContentProviderResult[] result = ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // result[0] belongs to the raw contact insert, and its URI ends in the new row id. For
            // example, ".../raw_contacts/57" gives "57" after the last slash. This is a raw
            // contact id, not yet a contact id.
            String                  resLink = result[0].uri.toString();
            int                     index   = resLink.lastIndexOf("/");
            int                     end     = resLink.length();
            String                  idStr   = (String) resLink.subSequence(index + 1, end);
            contactId = Integer.parseInt(idStr);
            }
            catch (Exception ex) { }
        // Converts the raw contact id into the aggregated contact id. This yields -1 when no data
        // row for it is found.
        if(contactId > 0 ) contactId = findContactIdByRawId(ctx, contactId);
        return contactId;
        }


    /**
     * Looks through phone data rows, sorted by display name, for the first row whose display name
     * equals the trimmed first name and sn joined by one space. When phone is non-empty and the
     * row has a number, the number must also match. It returns that row's CONTACT_ID, or -1. The
     * query runs on the Phone URI, so only contacts with at least one phone row can be found.
     */
    public static int findContactId(String firstName, String sn, String phone, Context ctx) {
        // Each part is trimmed and the joined result is trimmed again. For example, " Ann " with
        // "" gives "Ann", and "Ann" with "Lee" gives "Ann Lee".
        String   search  = (firstName.trim() + " " + sn.trim()).trim();
        String[] PROJECTION
                      = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor cursor = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION, null, null,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        );
        int     contactFound = -1;
        boolean allConditionsOk;
        if(cursor != null && cursor.moveToFirst()) {
            do {
                if(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) != null
                ) {
                    // condCount counts the checks that apply and conditionsOk counts those that
                    // pass, and a row matches only when both are equal. With a phone given and a
                    // number on the row, both name and number must match (2 of 2). With an empty
                    // phone, the name alone decides (1 of 1).
                    int conditionsOk = 0, condCount = 0;
                    if((phone != null && ! phone.isEmpty())
                        && ! (null == cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                    ) {
                        condCount ++;
                        // toCallerIDMinMatch reduces each number to its trailing digits, so
                        // numbers that differ only in formatting or leading prefix can still
                        // compare equal.
                        conditionsOk += (
                            PhoneNumberUtils.toCallerIDMinMatch(phone)
                            .equals(
                            PhoneNumberUtils.toCallerIDMinMatch(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))))?1:0;
                    }
                    condCount ++;
                    // The name comparison is exact and case-sensitive.
                    conditionsOk += cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).equals(search)?1:0;
                    allConditionsOk = conditionsOk==condCount;
                    if(allConditionsOk) {
                        contactFound = cursor.getInt(
                                 cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        break;
                        }
                    }
                }
            while (cursor.moveToNext());
            }
        if(cursor != null) cursor.close();
        return contactFound;
        }


    /**
     * Overwrites the name, phone, e-mail and street of contact contactId in one batch. Each update
     * selects rows by CONTACT_ID and MIME type, so every existing row of that type is changed, and
     * a type with no row gets nothing, because updates create no rows. Phone, e-mail and postal
     * rows are also set to TYPE_CUSTOM. Batch errors are printed and swallowed.
     */
    public static void updateContact(Activity ctx, int contactId, String firstName, String sn, String phone, String email, String address) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Each later operation gets a new array instead of having this one modified, so every
        // built operation keeps its own selection arguments.
        String[] args ={"" + contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.CONTACT_ID + "=? " +
                                    "AND " + ContactsContract.Data.MIMETYPE + " = ?", args)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, firstName + " " + sn)
                .build());
        args = new String[]{"" + contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.CONTACT_ID + "=? " +
                               "AND " + ContactsContract.Data.MIMETYPE + " = ?", args)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                .build());
        args = new String[]{"" + contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.CONTACT_ID + "=? " +
                               "AND " +
                        ContactsContract.Data.MIMETYPE + " = ?"
                               , args)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
                        .build());
        args = new String[]{"" + contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.CONTACT_ID + "=? " +
                               "AND " +
                                ContactsContract.Data.MIMETYPE + " = ?"
                               , args)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)
                .build());
        try {
                ctx
                .getContentResolver()
                .applyBatch(ContactsContract.AUTHORITY, ops);
            }
            catch (Exception ex) {
                 ex.printStackTrace();
            }
        contactId = findContactIdByRawId(ctx, contactId);
        }
}

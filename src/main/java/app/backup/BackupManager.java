/*
 * Writes the app's database records to an AES-encrypted text file and reads such a file back into
 * the database. createBackup gets each table's records as strings and writes them one per line
 * after a Base64 header line, through a cipher stream from createCipher. On success it deletes the
 * folder's other .hrb files. restoreBackup decrypts the same line format inside one database
 * transaction, checks each line's tag and record id, and routes records to importers via
 * dispatchRecord. Both directions must see the same saved password, since it shapes the key.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.prefs.ReminderScheduler;

public class BackupManager {
	public static int MODE_CREATE = 1;
	public static int MODE_RESTORE = 2;
	private static int headerVersion = 1;
	/**
	 * Set by any failed write or close and checked once the stream is closed; being static it
	 * carries over between calls, so createBackup resets it before the header.
	 */
	private static boolean writeFailed = false;
	private static void writeHeader(CipherOutputStream stream){
		try {
			// NO_WRAP keeps the marker on one line; restoreBackup reads that first line before its
			// record loop and does not examine it.
			stream.write((base64Encode("hrflb")+"\n").getBytes());
		} catch (Exception e) {
			writeFailed = true;
		}
	}
	
	/**
	 * Each non-null string becomes one line; a null list writes nothing, and a failed write sets
	 * writeFailed while the loop goes on with the remaining strings.
	 */
	private static void writeLines(CipherOutputStream stream, ArrayList<String> strings) {
		if(strings != null){
			for (String string : strings) {
				if(string == null)
					continue;
				try {
					stream.write((string+"\n").getBytes());
				} catch (Exception e) {
					writeFailed = true;
				}
			}
		}
	}
	
	/**
	 * getBytes and new String use the platform default charset; NO_WRAP output has no line breaks,
	 * which the line-based file relies on.
	 */
	public static String base64Encode(String txt){
		return Base64.encodeToString(txt.getBytes(), Base64.NO_WRAP);
	}
	public static String base64Decode(String txt){
		return new String(Base64.decode(txt.getBytes(), Base64.NO_WRAP));
	}
	/**
	 * Clears all data tables before a restore.
	 */
	private static void applyAll(Activity act, DatabaseHelper dbHelper, boolean b) {
		// Runs inside restoreBackup's open transaction, so these deletions are undone unless the
		// restore is marked successful.
		AppointmentDb.deleteAllAppointments(act, dbHelper);
		CustomerDb.deleteAllCustomers(act, dbHelper);
		ServantDao.deleteAll(act, dbHelper);
		CuPhotoStore.deleteAllCuPhotos(act, dbHelper);
		TodoTaskStore.deleteAllTodoTasks(act, dbHelper);
		ServiceTable.deleteAll(act, dbHelper);
		HistoryTable.clearAll(act, dbHelper);
		ServiceDao.deleteAllServices(act, dbHelper);
		HistoryTable.deleteAllHistory(act, dbHelper);
		TimelineDao.deleteAll(act, dbHelper);
		
	}
	/**
	 * Creates an encrypted backup file in the given folder. The name is generated
	 * automatically. Old backup files are deleted.
	 * 
	 * @return the path of the backup file, null on failure
	 */
	public static String createBackup(String folder, Activity act,
			DatabaseHelper dbHelper) {
		act.getResources();

		// The name is bcp-, then year, month and day digits, a dash, hour and minute, then .hrb; a
		// second backup in the same minute gets the same name, so the earlier file is deleted
		// first.
		String fileName = "bcp-";
		Calendar rightNowCal = Calendar.getInstance();
		fileName += String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM",
				rightNowCal, rightNowCal, rightNowCal, rightNowCal, rightNowCal);
		fileName += ".hrb";

		String filePathName = folder + "/" + fileName;

		File outFile = new File(filePathName);
		if (outFile.exists()) {
			outFile.delete();
		}

		CipherOutputStream stream = null;
		try {
			Cipher cipher = createCipher(act, Cipher.ENCRYPT_MODE);
			FileOutputStream fileStream = new FileOutputStream(filePathName,
					false);
			stream = new CipherOutputStream(fileStream, cipher);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		/* HEADER */
		writeFailed = false;
		writeHeader(stream);

		/* APP CONFIG */
		ArrayList<String> strings = ConfigTable.readConfigEntries(act, dbHelper);
		writeLines(stream, strings);
 
		/* SERVANTS */
		strings = ServantDao.exportAllServants(act, dbHelper);
		writeLines(stream, strings);

		/* CUSTOMERS */
		strings = CustomerDb.exportCustomerStrings(act, dbHelper);
		writeLines(stream, strings);
		/* APPOINTMENTS */
		strings = AppointmentDb.exportAppointments(act, dbHelper);
		writeLines(stream, strings);
		/* CUPHOTOS */
		strings = CuPhotoStore.getCuPhotoStrings(act, dbHelper);
		writeLines(stream, strings);
		/* TODO_TASKS */
		strings = TodoTaskStore.exportTodoTasks(act, dbHelper);
		writeLines(stream, strings);
		/* SERVCAT */
		strings = ServiceTable.listAsStrings(act, dbHelper);
		writeLines(stream, strings);

		/* HISTORY ENTRIES */
		strings = HistoryTable.exportAll(act, dbHelper);
		writeLines(stream, strings);
		
		/* TIMELINE */
		strings = TimelineDao.serializeAll(act, dbHelper);
		writeLines(stream, strings);
		/* SERVICES */
		strings = ServiceDao.exportServices(act, dbHelper);
		writeLines(stream, strings);

		strings = null;

		/* TIMELINE */
		strings = TimelineDao.serializeAll(act, dbHelper);
		writeLines(stream, strings);
		
		// Closing pushes out the cipher's last bytes; a failure here also counts as a failed
		// write, so the partial file is removed and null returned.
		try {
			stream.flush();
			stream.close();
		} catch (Exception e) {
			writeFailed = true;
		}
		if (writeFailed) {
			outFile.delete();
			return null;
		}
		/* Remove old backups */
		try {
			File backupsDirectory = new File(folder);
			// Keeps only names ending with the new file name; if the folder can't be listed,
			// list() returns null and the exception is swallowed, leaving old files in place.
			for (String name : backupsDirectory.list()) {
				if (name.endsWith(".hrb") && !name.endsWith(fileName))
					(new File(folder + "/" + name)).delete();
			}
		} catch (Exception e) {
		}

		return filePathName;
	}

	private static final byte[] iv = { 74, -17, 123, -33, -109, 84, 93, 71, 73, -9,
			12, -14, 108, -8, -37, 61 };

	private static Cipher createCipher(Context con, int cipherMode) {
		Cipher cipher = null;
		byte[] keyBytes = "REPLACE_WITH_32_BYTE_BACKUP_KEY!".getBytes();
		try {
			// a saved backup password overwrites the start of the default key
			SharedPreferences mPrefs = con.getSharedPreferences(con.getPackageName(), Context.MODE_PRIVATE);
			String passord = mPrefs.getString(con.getString(R.string.appBackupPass_shPrefName), "");
			if (!passord.isEmpty()) {
				byte[] passBytes = passord.getBytes("UTF-8");
				// Copies the smaller of the two lengths: a 5-byte password replaces key bytes 0 to
				// 4 and keeps the rest of the default key, while password bytes beyond the key
				// length are dropped, so the key size never changes.
				System.arraycopy(passBytes, 0, keyBytes, 0,
						passBytes.length < keyBytes.length ? passBytes.length
								: keyBytes.length);
			}

			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			// CFB8 works byte by byte, so no padding is needed and the file is as long as the
			// plain text; the same fixed iv serves both modes.
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");

			cipher.init(cipherMode, key, ivspec);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipher;
	}

	/**
	 * Passes a restored record to the table that owns its tag.
	 */
	private static void dispatchRecord(Activity act, DatabaseHelper db,
			String action, long id, String[] fields, boolean replaceRights) {
		// The tag is compared with string resources in turn and the first match picks the
		// importer; a tag matching none is skipped without error. Only some importers get
		// replaceRights, which restoreBackup fills with clearOldData.
		if (action.equals(act.getResources().getString(R.string.a0f))) {
			ConfigTable.importConfigEntries(act, db, fields);
		} else if (action.equals(act.getResources().getString(R.string.a2f))) {
			ServantDao.saveServantFromStrings(act, db, id, fields, replaceRights);
		} else if (action.equals(act.getResources().getString(R.string.a3f))) {
			CustomerDb.importCustomerFromStrings(act, db, id, fields,
					replaceRights);
		} else if (action.equals(act.getResources().getString(R.string.a15f))) {
			AppointmentDb.restoreAppointment(act, db, id, fields,
					replaceRights);
		} else if (action.equals(act.getResources().getString(R.string.a16f))) {
			CuPhotoStore.importCuPhotos(act, db, id, fields,
					replaceRights);
		} else if (action.equals(act.getResources().getString(R.string.a17f))) {
			TodoTaskStore.importTodoTask(act, db, id, fields, replaceRights);
		} else if (action.equals(act.getResources().getString(R.string.a21f))) {
			ServiceTable.importFromStrings(act, db, id, fields,
					replaceRights);
		} else if (action.equals(act.getResources().getString(R.string.a40f))) {
			HistoryTable.importEntry(act, db, id, fields);
		}else if (action.equals(act.getResources().getString(R.string.a42f))) {
			TimelineDao.updateFromStrings(act, db, id, fields);
		} else if (action.equals(act.getResources().getString(R.string.a44f))) {
			ServiceDao.importServices(act, db, id, fields);
		} else if (action.equals(act.getResources().getString(R.string.a45f))) {
			HistoryTable.saveHistoryEntries(act, db, id, fields);

		}
	}

	public static boolean restoreBackup(boolean clearOldData, int mode,
			String filePathName, Activity act, DatabaseHelper dbHelper) {
		// open crypto input stream
		try {
			File test = new File(filePathName);
			if (!test.canRead()) {
				return false;
			}
		} catch (Exception e2) {
		}
		CipherInputStream stream = null;
		try {
			// Every table change, clearing included, goes into this one transaction, which each
			// path below ends.
			dbHelper.getWritableDatabase().beginTransaction();
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		boolean isOK = true;
		FileInputStream fileStream = null;
		try {
			Cipher cipher = createCipher(act, Cipher.DECRYPT_MODE);
			fileStream = new FileInputStream(filePathName);
			stream = new CipherInputStream(fileStream, cipher);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream));
			if (clearOldData && mode == MODE_RESTORE)
				applyAll(act, dbHelper, clearOldData);
			String line = reader.readLine();
			// read records; a tag stays in effect for the lines that follow it
			String entryTag = null;
			while (true) {
				boolean isOver = false;
				String dataRecord;
				try {
					line = reader.readLine();
					// End of file breaks straight out of the loop, so isOK stays true; isOver only
					// becomes a failure when the catch below sets it.
					if (line == null) {
						isOver = true;
						break;
					}

					if (line.startsWith("<t>")) {
						entryTag = line.substring(line.indexOf("<t>") + 3,
								line.indexOf("</t>"));
						boolean validTag = false;
						// Only a0f through a49f are accepted; any other tag stops the restore with
						// isOK false.
						for (int i = 0; i < 50; i++) {

							if (entryTag
									.equals("a" + i + "f")) {
								validTag = true;
								break;
							}
						}
						if (!validTag) {
							isOK = false;
							break;
						}
					}
					// Every line, tag lines included, needs <dr= and <f0>. For
					// <dr=42><f0>x</f0><f1>y</f1> the end index stops one before <f0>, giving id
					// 42, and values is <f0>x</f0><f1>y</f1>; a missing marker usually makes
					// substring throw, which fails the restore.
					dataRecord = line.substring(line.indexOf("<dr=") + 4,
							line.indexOf("<f0>") - 1);
					String values = line.substring(line.indexOf("<f0>"),
							line.length());
					Long recordId = null;
					try {
						recordId = Long.parseLong(dataRecord);
					} catch (Exception e) {

					}
					if (recordId == null) {
						isOK = false;
						break;
					}
					// Splitting on closing tags keeps the opening ones: the values above become
					// <f0>x and <f1>y, and String.split drops trailing empty pieces.
					Pattern pattern = Pattern
							.compile("</t>|</f[0-9]+>|</dr>");
					String[] valuesSplit = pattern.split(values);
					for (String value : valuesSplit) {
					}
					// dispatch to the appropriate table, based on the tag
					if (mode == MODE_RESTORE && entryTag != null && !entryTag.equals("")) {
						dispatchRecord(act, dbHelper, entryTag, recordId,
								pattern.split(values), clearOldData
						);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					isOver = true;
				}
				if (isOver) {
					isOK = false;
					break;
				}
			}

			// Without the successful mark, ending the transaction rolls back every change,
			// including the clearing.
			if (isOK)
				dbHelper.getWritableDatabase().setTransactionSuccessful();
			dbHelper.getWritableDatabase().endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			dbHelper.getWritableDatabase().endTransaction();
			isOK = false;
		} catch (Error e) {
			dbHelper.getWritableDatabase().endTransaction();
			throw e;
		}

		/* reload reminders after import */
		try {
			// Reminders are rescheduled whatever the restore's outcome; failures here are printed
			// and don't change the result.
			ReminderScheduler remind = new ReminderScheduler();
			remind.rescheduleAll(act, dbHelper);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			app.backup.ReminderScheduler alarms = new app.backup.ReminderScheduler();
			alarms.recordWebCalUpdate(act, System.currentTimeMillis(), 1);
			alarms.recordWebCalUpdate(act, System.currentTimeMillis(), 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (stream == null)
			isOK = false;
		try {
			if (stream != null)
				stream.close();
			if (fileStream != null)
				fileStream.close();
		} catch (Exception e) {
		}
		return isOK;
	}

}

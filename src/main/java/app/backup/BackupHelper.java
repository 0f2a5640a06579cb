/*
 * Exports the app's tables into one encrypted text file, zips it with the photo folder and HTML
 * output, and restores such an archive back into the database. createBackup writes a Base64 header
 * line and then each table's exported lines through an AES stream built by createCipher. It keeps
 * the result only if the static writeFailed flag stayed clear. restoreBackup unzips the archive,
 * decrypts it with the same cipher setup and skips the header. It then parses each tagged line and
 * hands the fields to dispatchRecord inside one transaction with triggers switched off, and
 * finally reschedules reminders.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

import storage.ActivityResultHelper;
import app.prefs.ReminderScheduler;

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

public class BackupHelper {
	
	/**
	 * Fixed 16-byte IV that createCipher uses for both encryption and decryption, so a backup
	 * decrypts correctly only with this same value.
	 */
	static final private byte[] INIT_VECTOR = new byte[] { 0x4a, (byte)0xef, 0x7b, (byte)0xdf,
															(byte)0x93, 0x54, 0x5d, 0x47,
															0x49, (byte)0xf7, 0xc, (byte)0xf2,
														 	0x6c, (byte)0xf8, (byte)0xdb, 0x3d };
	/**
	 * restoreBackup clears tables and writes records only when its mode equals MODE_RESTORE; any
	 * other mode just parses and validates the file inside a transaction that writes nothing.
	 */
	static public int MODE_BACKUP = 1;
	static public int MODE_RESTORE = 2;
	private static int MODE_DEFAULT = MODE_BACKUP;
	/**
	 * Shared between writeLines and createBackup: createBackup resets it before writing and checks
	 * it after closing the stream to decide whether the data file is kept.
	 */
	private static boolean writeFailed = false;
	
	/**
	 * The first line of the data file is Base64 text plus a newline; restoreBackup reads and
	 * discards it unchecked. A failure here is swallowed and does not set writeFailed.
	 */
	private static void writeHeader(CipherOutputStream cipherOutputStream) {
		try {
			String verText = "hrflb";
			verText = encodeBase64(verText);
			cipherOutputStream.write((verText + '\n').getBytes());
		} catch (Exception e) {
		}
	}
	
	/**
	 * A null list or null entry is skipped. Each entry ends with a newline so restore can read it
	 * back line by line; a failed write sets writeFailed but the remaining lines are still
	 * attempted.
	 */
	private static void writeLines(CipherOutputStream cipherOutputStream, ArrayList<String> sList) {
		if (sList == null) {
			return;
		}
		for (String sItem : sList) {
			if (sItem == null) {
				continue;
			}
			try {
				cipherOutputStream.write((sItem + '\n').getBytes());
			} catch (Exception e) {
				writeFailed = true;
			}
		}
	}
	
	/**
	 * Inverse of encodeBase64: NO_WRAP input, decoded bytes turned into a String with the platform
	 * default charset.
	 */
	public static String decodeBase64(String str) {
		return new String(Base64.decode(str.getBytes(), Base64.NO_WRAP));
	}
	
	/**
	 * Empties every table that restore refills, so the backup replaces the data instead of merging
	 * into it. It runs after restoreBackup has begun its transaction and before any record is
	 * read.
	 */
	private static void applySettings(Activity activity, DatabaseHelper dbHelper, boolean flag) {
		AppointmentDb.deleteAllAppointments(activity, dbHelper);
		CustomerDb.deleteAllCustomers(activity, dbHelper);
		ServantDao.deleteAll(activity, dbHelper);
		CuPhotoStore.deleteAllCuPhotos(activity, dbHelper);
		TodoTaskStore.deleteAllTodoTasks(activity, dbHelper);
		ServiceTable.deleteAll(activity, dbHelper);
		HistoryTable.clearAll(activity, dbHelper);
		ServiceDao.deleteAllServices(activity, dbHelper);
		HistoryTable.deleteAllHistory(activity, dbHelper);
		TimelineDao.deleteAll(activity, dbHelper);
	}
	
	private static void applyPending(Activity activity, DatabaseHelper dbHelper, boolean flag) {

	}
	
	/**
	 * Returns the zip's full path, or null if the cipher or stream cannot be set up, any write
	 * fails, or no zip appears afterwards.
	 */
	public static String createBackup(String backupDir, Context context, DatabaseHelper dbHelper, boolean shareFlag) {
		context.getResources();
		Calendar cal = Calendar.getInstance();
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		
		// Yields "bcp-" plus year, month and day, a dash, hour and minute, each as two digits
		// (year four), followed by the resource suffix.
		String backupFileName = "bcp-" + String.format(Locale.getDefault(),
				"%tY%tm%td-%tH%tM", cal, cal, cal, cal, cal) + context.getString(R.string.text_bcp_zipFileSuffix);
		String sDbDataFileName = context.getString(R.string.text_bcp_DbDataFileName);
		String sDbDataFilePath = backupDir + '/' + sDbDataFileName;
		
		// Removes a leftover data file from an earlier run before writing the new one.
		File dbDataFile = new File(sDbDataFilePath);
		if (dbDataFile.exists()) {
			dbDataFile.delete();
		}
		
		CipherOutputStream cipherOutputStream;
		try {
			Cipher cipher = createCipher(context, Cipher.ENCRYPT_MODE);
			FileOutputStream dbDataFileOS = new FileOutputStream(sDbDataFilePath, false);
			cipherOutputStream = new CipherOutputStream(dbDataFileOS, cipher);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// Must be reset here because the flag is static and keeps its value from the previous
		// call.
		writeFailed = false;
		// The header goes first; restore throws away the first line before parsing records.
		writeHeader(cipherOutputStream);
		
		ArrayList<String> liList;
		
		// Sections are written in this order and replayed in file order by restoreBackup, which
		// tells tables apart by the tag on each line.
		liList = ConfigTable.readConfigEntries(context, dbHelper);
		writeLines(cipherOutputStream, liList);
		
		liList = ServantDao.exportAllServants(context, dbHelper);
		writeLines(cipherOutputStream, liList);
		
		liList = CustomerDb.exportCustomerStrings(context, dbHelper);
		writeLines(cipherOutputStream, liList);
		
		liList = AppointmentDb.exportAppointments(context, dbHelper);
		writeLines(cipherOutputStream, liList);
		
		liList = CuPhotoStore.getCuPhotoStrings(context, dbHelper);
		writeLines(cipherOutputStream, liList);
		
		liList = TodoTaskStore.exportTodoTasks(context, dbHelper);
		writeLines(cipherOutputStream, liList);
		
		liList = ServiceTable.listAsStrings(context, dbHelper);
		writeLines(cipherOutputStream, liList);

		liList = HistoryTable.exportAll(context, dbHelper);
		writeLines(cipherOutputStream, liList);

		liList = ServiceDao.exportServices(context, dbHelper);
		writeLines(cipherOutputStream, liList);

		liList = HistoryTable.getHistoryList(context, dbHelper);
		writeLines(cipherOutputStream, liList);

		liList = TimelineDao.serializeAll(context, dbHelper);
		writeLines(cipherOutputStream, liList);
		
		// Closing writes the last encrypted bytes; a failure here counts as a failed backup.
		try {
			cipherOutputStream.flush();
			cipherOutputStream.close();
		} catch (Exception e) {
			writeFailed = true;
		}
		// A partly written data file is removed so it cannot be zipped or reused.
		if (writeFailed) {
			dbDataFile.delete();
			return null;
		}
		
		// Clean backup dir
		try {
			// Older archives with the zip suffix are deleted before the new one is made, so the
			// new zip is not removed. If list() returns null, the resulting exception is swallowed
			// and cleanup is skipped.
			File dir = new File(backupDir);
			for (String nextFile : dir.list()) {
				if (nextFile.endsWith(context.getString(R.string.text_bcp_zipFileSuffix)) && !nextFile.endsWith(sDbDataFileName)) {
					File file = new File(backupDir + '/' + nextFile);
					file.delete();
				}
			}
		} catch (Exception e) {
		}

		// Names handed to ZipUtils: the encrypted data file, the photo folder and the HTML folder.
		String[] levFiles = {
				context.getString(R.string.text_bcp_DbDataFileName),
				context.getString(R.string.photo_dir),
				"HTML",
		};
		ZipUtils.createBackup(backupDir, backupFileName, levFiles);
		
		// Once zipped, the plain data file is deleted so only the archive remains in the backup
		// folder.
		sDbDataFilePath = backupDir + File.separator + context.getString(R.string.text_bcp_DbDataFileName);
		dbDataFile = new File(sDbDataFilePath);
		dbDataFile.delete();
		// Success is judged only by whether the zip file exists.
		if (!new File(backupDir + File.separator + backupFileName).exists()) {
			return null;
		}
		
		if (shareFlag) {
			ActivityResultHelper activityResultHelper = new ActivityResultHelper();
			activityResultHelper.shareBackup(context, backupDir, backupFileName);
		}
		
		return backupDir + File.separator + backupFileName;
	}
	
	/**
	 * The key starts as the bytes of the built-in string. If a backup password is stored, its
	 * UTF-8 bytes overwrite the start of the key. For example, a 3-byte password replaces key
	 * bytes 0 to 2 and leaves the rest unchanged, while a password longer than the key is cut to
	 * the key length, so the AES key size never changes. A different password at restore time
	 * gives a different key. Returns null after printing the stack trace on any failure.
	 */
	private static Cipher createCipher(Context context, int mode) {
		Cipher cipher = null;
		try {
			String dbBackupKey = "BACKUP_KEY_PLACEHOLDER_32_BYTES!";
			byte[] cipherKey = dbBackupKey.getBytes();
 
			// Defaults to an empty string when no password is set, in which case the built-in key
			// is used unchanged.
			String appBackupPass = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
					.getString(context.getString(R.string.appBackupPass_shPrefName), "");
			if (!appBackupPass.isEmpty()) {
				byte[] appBackupPassB = appBackupPass.getBytes("UTF-8");
				System.arraycopy(appBackupPassB, 0, cipherKey, 0,
						(appBackupPassB.length < cipherKey.length) ? appBackupPassB.length : cipherKey.length);
			}

			SecretKeySpec key = new SecretKeySpec(cipherKey, "AES");
			IvParameterSpec iv = new IvParameterSpec(INIT_VECTOR);
			
			// CFB8 with NoPadding encrypts byte by byte, so the ciphertext is exactly as long as
			// the text and needs no padding.
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(mode, key, iv);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipher;
	}

	/**
	 * Picks the importer whose table tag string resource equals pId. An id that passes
	 * restoreBackup's a0f–a49f check but matches no branch is silently ignored.
	 */
	private static void dispatchRecord(Activity activity, DatabaseHelper db, String pId, long dr, String[] fParts, boolean flag) {
		if (pId.equals(activity.getResources().getString(R.string.a0f))) {
			ConfigTable.importConfigEntries(activity, db, fParts);
		} else if (pId.equals(activity.getResources().getString(R.string.a2f))) {
			ServantDao.saveServantFromStrings(activity, db, dr, fParts, flag);
		} else if (pId.equals(activity.getResources().getString(R.string.a3f))) {
			CustomerDb.importCustomerFromStrings(activity, db, dr, fParts, flag);
		} else if (pId.equals(activity.getResources().getString(R.string.a15f))) {
			AppointmentDb.restoreAppointment(activity, db, dr, fParts, flag);
		} else if (pId.equals(activity.getResources().getString(R.string.a16f))) {
			CuPhotoStore.importCuPhotos(activity, db, dr, fParts, flag);
		} else if (pId.equals(activity.getResources().getString(R.string.a17f))) {
			TodoTaskStore.importTodoTask(activity, db, dr, fParts, flag);
		} else if (pId.equals(activity.getResources().getString(R.string.a21f))) {
			ServiceTable.importFromStrings(activity, db, dr, fParts, flag);
		} else if (pId.equals(activity.getResources().getString(R.string.a40f))) {
			HistoryTable.importEntry(activity, db, dr, fParts);
		} else if (pId.equals(activity.getResources().getString(R.string.a42f))) {
			TimelineDao.updateFromStrings(activity, db, dr, fParts);
		} else if (pId.equals(activity.getResources().getString(R.string.a44f))) {
			ServiceDao.importServices(activity, db, dr, fParts);
		} else if (pId.equals(activity.getResources().getString(R.string.a45f))) {
			HistoryTable.saveHistoryEntries(activity, db, dr, fParts);
		}
	}

	private static void finishRestore(Activity activity, DatabaseHelper db) {

	}

	/**
	 * Returns true only if the data file was read to its end and the transaction was committed.
	 * Any missing file, a failed unzip or a malformed line yields false with the database rolled
	 * back.
	 */
	public static boolean restoreBackup(boolean fileUserSelected, int mode, Uri zipUri, Activity activity, DatabaseHelper dbHelper) {
		// The backup folder path comes from the stored config, so restore cannot go on without it.
		ContentValues cfgParams = DatabaseInitializer.readConfigValues(activity);
		if (cfgParams == null) {
			return false;
		}
		String sBackupDir = cfgParams.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));
		// The first pass uses MODE_INFO_ONLY; the archive is accepted only if info.dat is then
		// present in the backup folder.
		ZipUtils.unzipFromUri(activity, zipUri, sBackupDir, ZipUtils.MODE_INFO_ONLY);
		
		String sInfoFile = sBackupDir + File.separator + "info.dat";
		File infoFile = new File(sInfoFile);
		if (!infoFile.exists()) {
			return false;
		}
		
		// The second pass extracts the files with MODE_NO_DIRS and must report success.
		if (!ZipUtils.unzipFromUri(activity, zipUri, sBackupDir, ZipUtils.MODE_NO_DIRS)) {
			return false;
		}
		
		String sDbDataFile = sBackupDir + File.separator + activity.getString(R.string.text_bcp_DbDataFileName);
		
		File dbDataFile = new File(sDbDataFile);
		if (!dbDataFile.exists()) {
			return false;
		}
		
		// Triggers stay off during the bulk import and are switched back on further down, after
		// the transaction has ended.
		DatabaseSetup.setTriggersEnabled(activity, dbHelper, 0);
		
		try {
			// Everything from the table wipe to the last record runs in one transaction, which the
			// finally block commits or rolls back.
			dbHelper.getWritableDatabase().beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		boolean finalOk = false;
		CipherInputStream cipherInputStream = null;
		FileInputStream dbDataFileIS = null;

		try {
			Cipher cipher = createCipher(activity, Cipher.DECRYPT_MODE);
			dbDataFileIS = new FileInputStream(sDbDataFile);
			cipherInputStream = new CipherInputStream(dbDataFileIS, cipher);
			BufferedReader reader = new BufferedReader(new InputStreamReader(cipherInputStream));
			
			String nextRawLine;
			// Regex for the closing tags. For example, "<f0>a</f0><f1>b</f1>" splits into "<f0>a"
			// and "<f1>b", each keeping its opening tag and with the trailing empty piece dropped.
			String pId, sDr, data, fDelim = "</t>|</f[0-9]+>|</dr>";
			Long dr;
			
			// Chooses the pre-import step; the header line is skipped right after this.
			if (mode == MODE_RESTORE && fileUserSelected) {
				applyPending(activity, dbHelper, fileUserSelected);
			} else if (mode == MODE_RESTORE && !fileUserSelected) {
				applySettings(activity, dbHelper, fileUserSelected);
			}

			// Header
			reader.readLine();
			
			// Body
			pId = null;
			// Reaching the end of the stream is the only way the loop sets finalOk; every other
			// exit leads to a rollback.
			while (true) {
				if ((nextRawLine = reader.readLine()) == null) {
					finalOk = true;
					break;
				}
				
				// A line starting with "<t>" sets a new table id; lines without it reuse the last
				// id.
				boolean isToken = nextRawLine.startsWith("<t>");
				if (isToken) {
					pId = nextRawLine.substring(nextRawLine.indexOf("<t>") + 3, nextRawLine.indexOf("</t>"));
					// Only ids "a0f" through "a49f" are accepted. For example, "a45f" passes,
					// while "a50f" ends the loop with finalOk false.
					int valiLen = 0;
					for (int i = 0; i < 50; ++i) {
						if (pId.equals("a" + i + "f")) {
							valiLen = 1;
							break;
						}
					}
					// Unknown table id: abort the restore
					if (valiLen == 0) {
						break;
					}
				}
				// For "<t>a3f</t><dr=17><f0>…" the start is just past "<dr=" and the end is one
				// before "<f0>", which drops the ">" and gives "17". A line without "<f0>" makes
				// substring throw, so the catch rolls the restore back.
				sDr = nextRawLine.substring(nextRawLine.indexOf("<dr=") + 4, nextRawLine.indexOf("<f0>") - 1);
				data = nextRawLine.substring(nextRawLine.indexOf("<f0>"), nextRawLine.length());
				dr = null;
				try {
					// A dr that is not a number leaves dr null and stops the loop without success.
					dr = Long.parseLong(sDr);
				} catch (Exception e) { }
				if (dr == null) {
					break;
				}
				Pattern pattern = Pattern.compile(fDelim);
				// Records that come before any table tag have a null pId and are skipped.
				if (mode == MODE_RESTORE && pId != null && !pId.equals("")) {
					dispatchRecord(activity, dbHelper, pId, dr, pattern.split(data), fileUserSelected);
				}
			}

			// Only a complete read marks the transaction successful.
			if (finalOk) {
				if (mode == MODE_RESTORE && fileUserSelected) {
					finishRestore(activity, dbHelper);
				}
				dbHelper.getWritableDatabase().setTransactionSuccessful();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			finalOk = false;
		} finally {
			// Commits if it was marked successful above, otherwise rolls back every change
			// including the table wipe.
			dbHelper.getWritableDatabase().endTransaction();
		}
		
		// Streams are closed after the transaction ends; close errors are ignored.
		try {
			if (cipherInputStream != null) {
				cipherInputStream.close();
			}
			if (dbDataFileIS != null) {
				dbDataFileIS.close();
			}
		} catch (Exception e) { }

		// Reminders are rescheduled whether or not the restore succeeded.
		try {
			ReminderScheduler reminderScheduler = new ReminderScheduler();
			reminderScheduler.rescheduleAll(activity, dbHelper);
		} catch (Exception e) {
			e.printStackTrace();
		}

		DatabaseSetup.setTriggersEnabled(activity, dbHelper, 1);
		// The upload timestamp is set 3000 ms after the current time.
		DatabaseSetup.setUploadTimestamp(activity, dbHelper, System.currentTimeMillis() + 3000L);

		try {
			// Fully qualified because the import of app.prefs.ReminderScheduler takes over the
			// simple name within this file.
			app.backup.ReminderScheduler ns = new app.backup.ReminderScheduler();
			ns.schedule(activity, System.currentTimeMillis(), 1);
			ns.schedule(activity, System.currentTimeMillis(), 2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Extracted files are deleted only on success; after a failure they stay in the backup
		// folder.
		if (!finalOk) {
			return false;
		} else {
			File dbDataFile2 = new File(sDbDataFile);
			if (dbDataFile2.exists()) {
				dbDataFile2.delete();
			}
			File infoFile2 = new File(sBackupDir + File.separator + "info.dat");
			if (infoFile2.exists()) {
				infoFile2.delete();
			}
			
			// Non-null whenever finalOk is true, because the stream was created before the loop
			// could set it, so this returns true.
			return (cipherInputStream != null);
		}
	}
	
	/**
	 * NO_WRAP keeps the output free of line breaks, so the encoded header stays a single line.
	 */
	public static String encodeBase64(String str) {
	    byte[] data = str.getBytes();
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}

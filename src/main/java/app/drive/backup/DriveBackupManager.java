/*
 * Places the app's backup in a named Google Drive folder, one step per public method, and each
 * step reports a TaskResult with a message or ID through ResultCallback. The steps share state in
 * fields: signIn sets driveService, createLocalFile sets localFilePath, queryRemoteFolder or
 * createRemoteFolder sets driveFolderId, and queryRemoteFile or createRemoteFile sets driveFileId.
 * uploadBackup needs all of these, so the caller must run the steps in that order. Network work is
 * queued on a single-thread executor, so those tasks run one after another. Input checks that fail
 * report synchronously on the caller's thread, before anything is queued.
 */
package app.drive.backup;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import gmin.app.reservations.hr2g.free.R;

import app.backup.BackupHelper;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {

    /**
     * Each step has an OK and an ERROR code. The two lookups also have NOT_EXIST, which lets the
     * caller choose the create step instead of failing.
     */
    public enum TaskResult {
        TASK_SIGN_IN_OK,
        TASK_SIGN_IN_ERROR,
        TASK_CREATE_LOCAL_BCP_FILE_OK,
        TASK_CREATE_LOCAL_BCP_FILE_ERR,
        TASK_QUERY_REMOTE_FOLDER_OK,
        TASK_QUERY_REMOTE_FOLDER_NOT_EXIST,
        TASK_QUERY_REMOTE_FOLDER_ERROR,
        TASK_CREATE_REMOTE_FOLDER_OK,
        TASK_CREATE_REMOTE_FOLDER_ERROR,
        TASK_QUERY_REMOTE_FILE_OK,
        TASK_QUERY_REMOTE_FILE_NOT_EXIST,
        TASK_QUERY_REMOTE_FILE_ERROR,
        TASK_CREATE_REMOTE_FILE_OK,
        TASK_CREATE_REMOTE_FILE_ERROR,
        TASK_UPLOAD_BCP_FILE_OK,
        TASK_UPLOAD_BCP_FILE_ERROR
    }

    Context context;
	/**
	 * This is single-threaded, so queued steps never overlap and run in the order they were
	 * submitted.
	 */
	private Executor executor;
    /**
     * This stays null until signIn succeeds. Every queued step uses it inside its try block, so
     * running a step before sign-in ends in that step's ERROR code.
     */
    private Drive driveService;
    private final String notTrashedQuery = "trashed=false"; // not in trash bin
    private final String folderMimeType = "application/vnd.google-apps.folder";
    private final String binaryMimeType = "application/x-binary";
    /**
     * Set from binaryMimeType and used both for the created placeholder file and for the uploaded
     * content.
     */
    private String fileMimeType;

    private String localFileName;
    private String localFilePath;

	private String driveFolderName;
    private String driveFolderId;
    private String driveFileId;
    private String driveFileName;

    public DriveBackupManager(Context context) {
        this.executor = Executors.newSingleThreadExecutor();
        this.fileMimeType = binaryMimeType;
        this.context = context;
        this.driveService = null;
        this.localFileName = null;
        this.localFilePath = null;
        this.driveFolderName = this.context.getString(R.string.app_defaultFilesDirName);
        // Spaces become underscores, and periods and commas are dropped, before a hyphen and the
        // backup word are appended. For example, "My App, v.2" becomes "My_App_v2-" followed by
        // that word.
        this.driveFolderName = this.driveFolderName.replaceAll("[ ]", "_").replaceAll("[\\.]", "").replaceAll("[\\,]", "")
		+ "-" + this.context.getString(R.string.text_Backup);
        this.driveFolderId = null;
        this.driveFileId = null;
        this.driveFileName = null;
    }

    /**
     * Runs on the caller's thread, not the executor, and writes the local backup; localFilePath
     * is cleared if createBackup throws.
     */
    public void createLocalFile(final ResultCallback<Pair<TaskResult, String>> callback) {
        if (this.context == null) {
			return;
		}
        String bcpDirPath = DatabaseInitializer.readConfigValue(this.context,
                this.context.getString(R.string.app_cfg_param_bcp_path));
        DatabaseHelper dbHelper = new DatabaseHelper(this.context);
        try {
            this.localFilePath = BackupHelper.createBackup(bcpDirPath, this.context, dbHelper, false);
        } catch (Exception ex) {
            this.localFilePath = null;
        }
        // A null or empty path returned by createBackup is treated the same as an exception.
        if (this.localFilePath == null || this.localFilePath.isEmpty()) {
            callback.onResult(Pair.create(TaskResult.TASK_CREATE_LOCAL_BCP_FILE_ERR, "Could not create backup file on the device."));
        }
        else {
            callback.onResult(Pair.create(TaskResult.TASK_CREATE_LOCAL_BCP_FILE_OK, "Could not sign in your Google account."));
        }
    }

    public void createRemoteFolder(final ResultCallback<Pair<TaskResult, String>> callback) {
        if ((this.driveFolderName == null) || (this.driveFolderName.isEmpty())) {
            callback.onResult(
                    Pair.create(TaskResult.TASK_CREATE_REMOTE_FOLDER_ERROR, "Empty Drive Bcp Folder Name."));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // "root" is Drive's alias for the top of the user's Drive, so the folder is
                    // created at the top level.
                    File folderMetadata = new File()
                            .setParents(Collections.singletonList("root"))
                            .setMimeType(folderMimeType)
                            .setName(driveFolderName);

                    File folder = driveService.files()
                            .create(folderMetadata)
                            .execute();

                    if (folder == null) {
                        callback.onResult(
                                Pair.create(TaskResult.TASK_CREATE_REMOTE_FOLDER_ERROR, "Could not create Drive folder."));
                    }
                    // Reached even after the null check above reports an error; folder.getId() then
                    // throws, and the catch reports a second error.
                    driveFolderId = folder.getId();
                    // The new folder's ID is stored for the later file steps and is also sent as
                    // the result message.
                    callback.onResult(
                            Pair.create(TaskResult.TASK_CREATE_REMOTE_FOLDER_OK, driveFolderId));
                } catch (Exception e) {
                    callback.onResult(
                            Pair.create(TaskResult.TASK_CREATE_REMOTE_FOLDER_ERROR, "Create Drive folder EX"));
                }
            }
        });
    }

    public void createRemoteFile(final ResultCallback<Pair<TaskResult, String>> callback) {
        // This is a placeholder name. uploadBackup replaces it with the local file's name when it
        // updates this file's metadata.
        String fileName = "bcp-00000000-0000" + context.getString(R.string.text_bcp_zipFileSuffix);

        if ((this.driveFolderId == null) || (this.driveFolderId.isEmpty())) {
            callback.onResult(
                    Pair.create(TaskResult.TASK_CREATE_REMOTE_FILE_ERROR, "Empty Drive Bcp Folder ID."));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a failed create leaves no earlier file ID behind.
                driveFileId = null;
                try {
                    File fileMetadata = new File()
                            .setMimeType(fileMimeType)
                            .setName(fileName);
                    fileMetadata.setParents(Collections.singletonList(driveFolderId));

                    File file = driveService.files()
                            .create(fileMetadata)
                            .execute();
                    if (file != null) {
                        driveFileId = file.getId();
                    }
                    // A create call that returns no file, or a file without an ID, is reported as
                    // an error rather than a success.
                    if (driveFileId == null || driveFileId.isEmpty()) {
                        callback.onResult(
                                Pair.create(TaskResult.TASK_CREATE_REMOTE_FILE_ERROR, "Could not create Drive Bcp File."));
                    }
                    else {
                        callback.onResult(
                                Pair.create(TaskResult.TASK_CREATE_REMOTE_FILE_OK, "Created Bcp File."));
                    }
                } catch (Exception e) {
                    callback.onResult(
                            Pair.create(TaskResult.TASK_CREATE_REMOTE_FILE_ERROR, "Could not create Drive Bcp File."));
                }
            }
        });
    }

    public void queryRemoteFile(final ResultCallback<Pair<TaskResult, String>> callback) {
        if (this.context == null) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        // The pattern matches backups named for today's date: "bcp-", then the year, month and day
        // digits, a hyphen, any four digits, and the zip suffix, as in bcp-YYYYMMDD-1234 plus the
        // suffix. A file from another day does not match, so the first run each day creates a new
        // remote file.
        String now = String.format(Locale.getDefault(), "%tY%tm%td-", cal, cal, cal);
        String fileNamePattern = "bcp-" + now + "[0-9]{4}" + context.getString(R.string.text_bcp_zipFileSuffix);

        if ((this.driveFolderId == null) || (this.driveFolderId.isEmpty())) {
            callback.onResult(
                    Pair.create(TaskResult.TASK_QUERY_REMOTE_FILE_ERROR, "Empty Drive Bcp Folder ID."));
            return;
        }

        // Limits the listing to non-trashed binary files directly inside the backup folder, giving
        // mimeType='application/x-binary' and trashed=false and '<folder id>' in parents.
        String remoteFileQuery = "mimeType='" + binaryMimeType + "' and " + notTrashedQuery;
        if ((this.driveFolderId != null) && (!this.driveFolderId.isEmpty())) {
            remoteFileQuery = remoteFileQuery + " and '" + this.driveFolderId + "' in parents";
        }
        final String query = remoteFileQuery;
        executor.execute(new Runnable() {
			@Override
			public void run() {
                // Both fields are cleared before listing, so NOT_EXIST is reported whenever no
                // listed name matches.
                driveFileId = null;
                driveFileName = null;
                try {
                    // Only the page returned by this single list call is examined, because no page
                    // token is followed.
                    FileList result = driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .execute();
                    if (result != null) {
                        for (File file : result.getFiles()) {
                            String driveFileName = file.getName();
                            // Slashes are removed from the name before matching, and the first
                            // file that matches wins.
                            driveFileName = driveFileName.replaceAll("/", "");
                            if (driveFileName.matches(fileNamePattern)) {
                                driveFileId = file.getId();
                                break;
                            }
                        }
                    }
                    if (driveFileId == null || driveFileId.isEmpty())
                        callback.onResult(
                                Pair.create(TaskResult.TASK_QUERY_REMOTE_FILE_NOT_EXIST, null));
                    else
                        callback.onResult(
                                Pair.create(TaskResult.TASK_QUERY_REMOTE_FILE_OK, driveFileId));
                } catch (Exception e) {
                    callback.onResult(
                            Pair.create(TaskResult.TASK_QUERY_REMOTE_FILE_ERROR, "Could not list drive files."));
                }
            }
        });
    }

    public void queryRemoteFolder(final ResultCallback<Pair<TaskResult, String>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reset first. The loop keeps the last folder whose name equals driveFolderName,
                // so when names are duplicated, the last one listed is used.
                driveFolderId = null;
                try {
                    FileList result = driveService.files().list()
                            .setQ("mimeType='" + folderMimeType + "' and " + notTrashedQuery)
                            .setSpaces("drive")
                            .execute();
                    for (File file : result.getFiles()) {
                        if (file.getName().equals(driveFolderName)) {
                            driveFolderId = file.getId();
                        }
                    }
                    if (driveFolderId == null || driveFolderId.isEmpty())
                        callback.onResult(
                                Pair.create(TaskResult.TASK_QUERY_REMOTE_FOLDER_NOT_EXIST, null));
                    else
                        callback.onResult(
                                Pair.create(TaskResult.TASK_QUERY_REMOTE_FOLDER_OK, driveFolderId));
                } catch (Exception e) {
                    callback.onResult(
                            Pair.create(TaskResult.TASK_QUERY_REMOTE_FOLDER_ERROR, "Drive bcp folder EX"));
                }
            }
        });
    }

    public void signIn(final ResultCallback<Pair<TaskResult, String>> callback) {
        if (this.context == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the account already signed in on the device, so no sign-in screen is shown
                // here. A null account ends in TASK_SIGN_IN_ERROR.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                if (account != null) {
                    account.p();
                    account.q();
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(context,
                                    Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                    credential.setSelectedAccount(account.i());
                    // The Drive endpoint can be redirected through the appCfg_drive_rootUrl config
                    // value. A null or empty value keeps the library default.
                    String rootUrl = DatabaseInitializer.readConfigValue(context, context.getString(R.string.appCfg_drive_rootUrl));
                    driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(), credential
                    )
                            .setApplicationName(context.getString(R.string.app_name))
                            .setRootUrl((rootUrl == null || rootUrl.isEmpty()) ? Drive.DEFAULT_ROOT_URL : rootUrl)
                            .build();
                    if (driveService != null)
                        callback.onResult(
                                Pair.create(TaskResult.TASK_SIGN_IN_OK, "Ok - signed into Google account."));
                    else
                        callback.onResult(
                                Pair.create(TaskResult.TASK_SIGN_IN_ERROR, "Could not sign in your Google account."));
                }
                else {
                    callback.onResult(
                            Pair.create(TaskResult.TASK_SIGN_IN_ERROR, "Could not sign in your Google account."));
                }
            }
        });
    }

	public void uploadBackup(final ResultCallback<Pair<TaskResult, String>> callback) {
        // These checks run on the caller's thread and report at once. They run in the order folder
        // ID, file ID, local path, so only the first missing value is named.
        if ((this.driveFolderId == null) || (this.driveFolderId.isEmpty())) {
            callback.onResult(
                    Pair.create(TaskResult.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Drive Bcp FOLDER_ID."));
        }
        else if ((this.driveFileId == null) || (this.driveFileId.isEmpty())) {
            callback.onResult(
                    Pair.create(TaskResult.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Drive Bcp FILE_ID."));
        }
        else if ((this.localFilePath == null) || (this.localFilePath.isEmpty())) {
            callback.onResult(
                    Pair.create(TaskResult.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Local Bcp FILE_PATH."));
        }
        else {
			// Takes the text after the last slash, so "/files/bcp/a.zip" gives "a.zip". A path
			// with no slash is used whole, because lastIndexOf returns -1 and adding 1 gives 0.
			this.localFileName = this.localFilePath.substring(this.localFilePath.lastIndexOf("/") + 1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        File fileMetadata = new File();
                        fileMetadata.setName(localFileName);
                        java.io.File fileContent = new java.io.File(localFilePath);
                        FileContent mediaContent = new FileContent(fileMimeType, fileContent);

                        // update rewrites both the content and the name of the existing remote
                        // file, so the placeholder name from createRemoteFile is replaced here.
                        File file = driveService.files()
                                .update(driveFileId, fileMetadata, mediaContent)
                                .execute();
                        callback.onResult(
                                Pair.create(TaskResult.TASK_UPLOAD_BCP_FILE_OK, "App Backup File updated on Cloud Drive"));
                        // App Backup file updated on Cloud Drive
                    }catch (Exception ex) {
                        callback.onResult(
                                Pair.create(TaskResult.TASK_UPLOAD_BCP_FILE_ERROR, "App Backup File Update Failed"));
                    }
                }
            });
        }
	}

    /**
     * result.second holds the ID for QUERY_REMOTE_FOLDER_OK, CREATE_REMOTE_FOLDER_OK and
     * QUERY_REMOTE_FILE_OK. It is null for both NOT_EXIST codes and holds a text message for every
     * other code.
     */
    interface ResultCallback<T> {
        void onResult(T result);
    }
}

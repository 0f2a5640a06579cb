/*
 * Runs a two-sided backup-and-photo sync as a state machine on its own thread. run() calls
 * processState() every 50 ms, and each state from 0 to 5 either waits or moves on through
 * setState, which also picks a timeout. In mode 2 the worker sends 9-byte control packets, builds
 * a backup, hands each file to the inner PhotoUploader thread and waits for it to go idle. In
 * other modes it restores the backup file at path and replies. The uploader and outside callers
 * coordinate through the pending and acked flags. setWriter and setProgressView must be called
 * before states 2 to 5 are reached.
 */
package gmin.app.reservations.hr2g.free.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import config.ConfigHolder;

import app.backup.BackupManager;
import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;

import transfer.ByteUtils;
import transfer.FileChunkTransfer;
import transfer.TransferDialogController;

public class SyncWorker extends Thread {

    String deviceModel = Build.MODEL + "  ";
    TransferDialogController progressView;
    Activity activity;
    SyncConnection writer;

    DatabaseHelper syncSettings;
    DatabaseInitializer configDb;
    Handler handler;
    /**
     * Set by setState from the requested state, with -1 meaning no limit; lastChangeMs holds the
     * wall-clock time of the last accepted change, and cancel resets it to -1.
     */
    long timeoutMs =-1;
    long lastChangeMs =-1;
    public final long noTimeoutSend = -1;
    public final long noTimeoutRecv = -1;
    /**
     * 60*3*1000 = 180000 ms (3 minutes); the long values are 60*5*1000 = 300000 ms.
     */
    public final long shortTimeoutSend = 60*3 *1000;
    public final long shortTimeoutRecv = 60*3 *1000;
    public final long longTimeoutSend = 60*5 *1000;
    public final long longTimeoutRecv = 60*5 *1000;
    /**
     * 0 is idle. Volatile because the polling loops in processState read it without holding the
     * lock.
     */
    volatile byte state = 0;

    volatile boolean stopped=false;
    volatile boolean cancelled=false;
    PhotoUploader uploader;
    /**
     * -1 until setMode is called; 2 selects the sending path in processState, and any other value
     * selects the restoring path.
     */
    byte mode = -1;
    /**
     * Static, so it holds the time the class was loaded, not the time this instance was made.
     */
    static long startTimeMs = System.currentTimeMillis();
    String storagePath;
    ArrayList<String> photoFiles;
    String path;
    /**
     * Handshake flags: the uploader clears acked before each send and spins until setAcked is
     * called, or until setPending is called for a header packet.
     */
    volatile boolean pending,acked;
    /**
     * attempts counts incrementAttempts calls and is reset to 0 by setMaxRetries.
     */
    int attempts, maxRetries;

    public SyncWorker(Activity act, DatabaseHelper syncSettings, DatabaseInitializer configDb){
        activity=act;
        this.syncSettings=syncSettings;
        this.configDb=configDb;
        handler = new Handler();
        storagePath = DatabaseInitializer.readConfigValues(act).getAsString(act.getResources().getString(R.string.app_cfg_param_bcp_path));
        if(storagePath.trim().equals("")) {
            ConfigHolder hlp = new ConfigHolder();
            // With no configured path, use the external storage root if the helper allows it,
            // otherwise the first app-specific external files directory.
            if (hlp.useExternalStorageRoot(act)) {
                storagePath = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                File[] fList = ContextCompat.getExternalFilesDirs(act, null);
                    storagePath = "" + fList[0];
            }
        }


        // The uploader thread starts at once and idles until begin() marks it busy.
        uploader = new PhotoUploader();
        uploader.start();
    }
    public int getMaxRetries(){
        return maxRetries;
    }
    public int getAttempts(){
        return attempts;
    }
    public synchronized boolean isPending(){return pending;}
    public boolean isAcked(){return  acked;}
    public void clearAcked(){acked=false;}
    /**
     * After destroy() the stored state is forced to 0 and lastChangeMs is left as it was. The
     * timeout is chosen from the argument, not from the stored value, so setState(4) after destroy
     * still sets 300000 ms. Values above 5 leave the timeout unchanged.
     */
    public synchronized void setState(byte state){
        if(stopped) this.state = 0;
        else {
            this.state= state;

            lastChangeMs =   new Date().getTime();
        }

        if (state == 0 || state == 1) {
            timeoutMs = noTimeoutRecv;
        } else if (state == 2 || state == 3) {
            timeoutMs = shortTimeoutRecv;
        } else if (state == 4 || state == 5) {
            timeoutMs = longTimeoutRecv;
        }
    }
    public void destroy() {
        stopped=true;
    }
    public synchronized void setPending() {
        pending = true;
    }
    public synchronized void clearPending() {
        pending = false;
    }
    public void setAcked() {
        acked = true;
    }

    /**
     * Clears mode and the change time first, and returns without sending anything if already idle.
     * Otherwise it stops any running upload, sends a type 1 packet through the writer, closes the
     * progress view and sets cancelled so the wait loop in state 5 exits.
     */
    public synchronized void cancel(){

        mode = -1;
        lastChangeMs =-1;
        if(this.state == 0) {
            return;
        }
        this.state = 0;
        if(uploader!=null) {
            if (!uploader.isIdle()) {
                uploader.reset();
            }
        }
        // Control packets are 9 bytes, filled by ByteUtils with a type and a long value.
        byte[] pack=new byte[9];
        //send cancel and clean up
        ByteUtils.writeType((byte) 1,pack);
        ByteUtils.writeLong(0,pack);
        writer.send(pack);
        if(progressView !=null)
            progressView.dismiss();

        cancelled=true;
    }
    public synchronized byte getSyncState(){return  state;}
    public void incrementAttempts(){attempts++;}
    public synchronized void setMode(byte mode){
        this.mode = mode;
    }
    public void setMaxRetries(int max){this.maxRetries = max;attempts=0;}
    public void setPath(String path) {
        this.path = path;
    }
    public synchronized void setWriter(SyncConnection out) {
        writer = out;
    }
    public synchronized void setProgressView(TransferDialogController dlg) {
        progressView = dlg;
    }

    /**
     * One step of the state machine. cancelled is cleared at the start of every step, so a cancel
     * only ends the wait that is under way. States 0 and 1 do nothing.
     */
    private void processState() {
        cancelled=false;
        switch (state) {

            case 0:
                break;
            case 1:
                break;
            case 2: //waiting to receive readiness
                progressView.postState(2,true);
                // Sending side: announce the backup with a type 3 packet, build the backup file
                // and queue it for the uploader.
                if(mode == 2) {

                    byte[] pack = new byte[9];
                    //request to backup
                    ByteUtils.writeType((byte) 3, pack);
                    ByteUtils.writeLong(0, pack);
                    writer.send(pack);

                    //prepare backup
                    String backupPath = BackupManager.createBackup(storagePath, activity, syncSettings);
                    uploader.queuePath(backupPath);

                    writer.flush();
                    // The check runs under the lock so that a cancel() that already set state 0 is
                    // not overwritten by the move to 3.
                    synchronized (this) {
                        if (state == 2) setState((byte) 3); //waiting server to backup
                    }

                }
                break;
            case 3: //processing request for backup
                progressView.postState(3, false);
                // Starts the queued backup upload and blocks this thread until the uploader is
                // idle: the file was sent, the peer marked it pending, or cancel reset the
                // uploader.
                if(mode == 2){

                    //processing
                    uploader.begin();

                    while (!uploader.isIdle());
                    synchronized (this) {
                        if (state == 3) setState((byte) 4);
                    }
                }
                break;
            case 4: //update database
                if(progressView.getState()!=2)
                    progressView.postState(2,true);
                // The sending side only shows a waiting message and stays in state 4 until
                // setState is called from outside.
                if(mode==2) {
                    progressView.updateMessage(activity.getString(R.string.text_databaseUpdateWaitResult));

                }else {

                    // Receiving side: setting 4 again refreshes lastChangeMs. The file at path is
                    // restored and then deleted whatever the result, and delete errors are
                    // ignored. On success the peer gets a type 9 packet and the state moves to 5;
                    // on failure it moves to 0.
                    setState((byte) 4);
                    progressView.updateMessage(activity.getString(R.string.text_databaseUpdate));
                    boolean restoreres = BackupManager.restoreBackup(true, BackupManager.MODE_RESTORE, path, activity, syncSettings);
                    //delete ibcp file
                    try {
                        File f = new File(path);
                        f.delete();
                    } catch (Exception ex) {
                    }
                    writer.flush();
                    if (!restoreres) {
                        progressView.updateMessage(activity.getString(R.string.text_UpdateFailedEx));
                        setState((byte) 0);
                    } else {
                        byte[] pack = new byte[9];
                        ByteUtils.writeType((byte) 9, pack);
                        ByteUtils.writeLong(0, pack);
                        writer.send(pack);
                        setState((byte) 5);
                    }
                }
                break;
            case 5: //to finish or add photo sync
                if(progressView.getState()!=3)
                    progressView.postState(3,false);
                // Lists the files under storagePath/photo_dir. If there are any, a type 10 packet
                // carries their count and each file is uploaded in turn. A type 11 packet then
                // ends the transfer, the dialog closes, and after 1 s the activity finishes with
                // RESULT_OK.
                if(mode==2) {

                    progressView.updateMessage(activity.getString(R.string.text_sendingPhotos));

                    photoFiles = new FileChunkTransfer().listTransferableFiles(storagePath + "/" + activity.getResources().getString(R.string.photo_dir));
                    byte[] pack = new byte[9];
                    if(photoFiles.size()>0) {
                        ByteUtils.writeType((byte) 10, pack);
                        ByteUtils.writeLong(photoFiles.size(), pack);
                        writer.send(pack);//num files

                        for(String fileToSend: photoFiles){
                            // A cancel sets state 0, so the remaining files are skipped, and the
                            // check below also stops the end packet from being sent.
                            if (state != 5) break;
                            uploader.queuePath(fileToSend);
                            uploader.begin();
                            while (!uploader.isIdle()) ;

                        }

                    }
                    if (state != 5) break;
                    ByteUtils.writeType((byte) 11, pack);
                    ByteUtils.writeLong(0, pack);
                    writer.send(pack);

                    if (progressView != null) progressView.dismiss();
                    setState((byte) 0);
                    // The Handler was created in the constructor, so this runnable runs on that
                    // thread's looper.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                    }
                        }, 1000);
                }else {
                    // Receiving side: hold in state 5 until the state changes, cancel() runs or
                    // destroy() is called.
                    progressView.updateMessage(activity.getString(R.string.text_updatingPhotos));

                    while (state == 5 && !cancelled && !stopped);
                }

                break;
        }
    }
    @Override
    public void run() {
        while(!stopped) {
            processState();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {

            }

        }
        // Once the worker stops, the uploader loop is told to end as well.
        uploader.stopRequested=true;
        try {
            uploader.interrupt();
        }catch(Exception ex){}
    }
    /**
     * Sends one file per begin(): a header packet, then a wait for ack or pending, then chunks,
     * each followed by a wait for its ack while the percentage is reported. Clearing busy at the
     * end is what the worker's wait loops watch for.
     */
    class PhotoUploader extends Thread{
        volatile boolean stopRequested =false;
        String pendingPath =null;
        FileChunkTransfer encoder=null;
        volatile boolean busy ;
        public PhotoUploader(){
            encoder = new FileChunkTransfer();
            busy=false;
        }
        /**
         * Clearing busy makes every send and wait loop below exit at its next check.
         */
        public void reset(){
            pendingPath = null;
            busy = false;
        }
        public boolean isIdle(){
            return !busy;
        }
        /**
         * Also clears pending, so a pending mark left from the previous file does not skip this
         * one.
         */
        public void queuePath(String path){
            pendingPath = path;
            clearPending();
        }
        public void begin(){
            busy=true;
        }
        public void run(){
            byte[] nextBuf=null;
            int cntloops = 0;
            while(!stopRequested){
                if(busy){
                    // Busy with no file queued: poll again.
                    if(pendingPath==null) continue;

                    encoder.openForRead(pendingPath);
                    nextBuf = encoder.getHeaderPacket();
                    clearAcked();
                    writer.send(nextBuf);
                    //wait until the other side acks or marks pending
                    while(!isPending() && !isAcked()&&busy);

                    // The peer marked pending instead of acking, so no chunks are sent and the
                    // flag is cleared.
                    if (!isPending()){
                        //wait for ack and send next
                        cntloops=0;
                        while (true) {

                            nextBuf = encoder.readChunk();
                            if (nextBuf != null) {
                                clearAcked();
                                writer.send(nextBuf);
                                while (!isAcked() && busy) ;
                                // The value is multiplied before dividing to keep integer
                                // precision: 300000 of 1200000 bytes gives 300000*100/1200000 =
                                // 25.
                                int perc = (int) (encoder.getBytesProcessed() * 100 / encoder.getFileSize());
                                progressView.updateProgress(perc);

                            }
                            // Stop on reset, on a cleared path, or at end of file (readChunk
                            // returned null).
                            if (!busy) break;
                            if (pendingPath == null) break;
                            if (nextBuf == null) break;

                            if (cntloops++ >= Integer.MAX_VALUE) break;
                        }
                    }else{
                        clearPending();
                    }
                    // These are reset every time, which ends the worker's wait for this file.
                    pendingPath=null;
                    busy=false;
                }
            }
        }
    }

}

// Stand-in for the other phone of a Bluetooth sync (the device at the far end of the RFCOMM link
// that sync.ConnectionWriter opens), which is not rebuilt here. It takes the packets SyncWorker
// sends and answers them as the receiving phone does. On the link each packet is a 4-byte length
// and the packet: a type byte, an 8-byte big-endian long, a payload. From the sender: 3 a backup
// follows, 5 a file header (size, Base64 name), 6 a chunk (bytes so far), 10 the photo count,
// 11 the end, 1 cancel. Answers: 7 ack (bytes so far) for a header or chunk, 8 skip for a photo
// it already has with the same size, 9 once the whole backup is here (restored). The backup is
// kept in its folder, the photos in <folder>/photos. requestMirror() sends what the other phone's
// button sends (2 with its stamp). holdRestore() keeps the 9 back until finishRestore(), as a slow
// restore would.
package btpeer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class BtPeer extends Thread {

    private final DataInputStream in;
    private final DataOutputStream out;
    private final File folder;

    private final List<Integer> received = new ArrayList<>();
    private final List<String> photos = new ArrayList<>();
    private String backupName = null;
    private long photoCount = -1;

    private FileOutputStream file = null;
    private File target = null;
    private long expected = 0;
    private long written = 0;
    private volatile boolean photoPhase = false;
    private volatile boolean holdRestore = false;
    private boolean restorePending = false;
    private boolean cancelled = false;

    public BtPeer(InputStream fromApp, OutputStream toApp, File folder) {
        this.in = new DataInputStream(fromApp);
        this.out = new DataOutputStream(toApp);
        this.folder = folder;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                handle(packet);
            }
        } catch (IOException e) {
            // the link was closed
        }
    }

    private void handle(byte[] p) throws IOException {
        byte type = p[0];
        long value = ByteBuffer.wrap(p, 1, 8).getLong();
        switch (type) {
            case 1:
                synchronized (this) {
                    cancelled = true;
                    restorePending = false;
                }
                closeFile();
                break;
            case 3:
                synchronized (this) {
                    cancelled = false;
                    photoPhase = false;
                }
                break;
            case 5: {
                String name = new String(Base64.getDecoder().decode(new String(p, 9, p.length - 9, StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
                File dir = photoPhase ? new File(folder, "photos") : folder;
                dir.mkdirs();
                File f = new File(dir, name);
                if (photoPhase && f.exists() && f.length() == value) {
                    send(8, 0);
                    break;
                }
                closeFile();
                target = f;
                expected = value;
                written = 0;
                file = new FileOutputStream(f);
                send(7, 0);
                break;
            }
            case 6:
                if (file == null)
                    break;
                file.write(p, 9, p.length - 9);
                written += p.length - 9;
                send(7, written);
                if (written >= expected) {
                    closeFile();
                    if (photoPhase) {
                        synchronized (this) {
                            photos.add(target.getName());
                        }
                    } else {
                        synchronized (this) {
                            backupName = target.getName();
                            restorePending = true;
                        }
                        if (!holdRestore)
                            finishRestore();
                    }
                }
                break;
            case 10:
                synchronized (this) {
                    photoCount = value;
                }
                break;
        }
        synchronized (this) {
            received.add((int) type);
            notifyAll();
        }
    }

    private void closeFile() throws IOException {
        if (file != null)
            file.close();
        file = null;
    }

    private synchronized void send(int type, long value) throws IOException {
        out.writeInt(9);
        out.writeByte(type);
        out.writeLong(value);
        out.flush();
    }

    /** The restore takes until finishRestore() is called. */
    public void holdRestore() {
        holdRestore = true;
    }

    /** Answers the backup with 9 unless the sync was cancelled meanwhile. */
    public synchronized void finishRestore() throws IOException {
        if (!restorePending || cancelled)
            return;
        restorePending = false;
        photoPhase = true;
        send(9, 0);
    }

    /** The other phone's user asks for this phone's data. */
    public void requestMirror() throws IOException {
        send(2, 81139050L);
    }

    /** Waits until a packet of the type has come, or the time is up. */
    public synchronized boolean awaitType(int type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!received.contains(type)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            wait(left);
        }
        return true;
    }

    public synchronized List<Integer> getReceivedTypes() {
        return new ArrayList<>(received);
    }

    public synchronized String getBackupName() {
        return backupName;
    }

    public synchronized List<String> getPhotos() {
        return new ArrayList<>(photos);
    }

    public synchronized long getPhotoCount() {
        return photoCount;
    }

    public File getFolder() {
        return folder;
    }
}

package gmin.app.reservations.hr2g.free.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.Button;

import gmin.app.reservations.hr2g.free.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import app.backup.DatabaseHelper;
import app.backup.DatabaseInitializer;
import app.backup.ThemeUtils;
import transfer.BluetoothDeviceDialog;
import transfer.ByteUtils;
import transfer.FileChunkTransfer;
import transfer.TransferDialogController;

/**
 * Bluetooth RFCOMM link of the sync screen. start() lists the paired devices, connects to the one
 * picked and gives a SyncWorker this link to send on; a reader thread takes the peer's packets and
 * moves the worker and its transfer dialogs along.
 *
 * On the wire each packet is a 4-byte big-endian length followed by the packet itself (type byte,
 * 8-byte long, payload), so packet borders survive the stream. Packet types: 1 cancel, 2 mirror
 * request (the peer asks for this device's data), 3 a backup follows, 5 file header (size, Base64
 * name), 6 file chunk (bytes so far), 7 ack (bytes so far), 8 skip file (the peer has it), 9 data
 * restored, 10 photo count, 11 end.
 */
public class ConnectionWriter implements SyncConnection {

    /**
     * Serial port service record; the other device listens on it.
     */
    static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAdapter bluetoothAdapter;

    Activity activity;
    DatabaseHelper dbHelper;
    DatabaseInitializer configDb;
    Handler handler;

    BluetoothDevice device = null;
    BluetoothSocket socket = null;
    DataOutputStream out = null;
    DataInputStream in = null;
    volatile boolean connected = false;

    SyncWorker worker = null;
    TransferDialogController dialogs = null;
    /**
     * Writes the file the peer is sending: the backup, then its photos one at a time.
     */
    FileChunkTransfer receiver = new FileChunkTransfer();

    public ConnectionWriter(Activity activity, DatabaseHelper dbHelper, DatabaseInitializer configDb) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.configDb = configDb;
        handler = new Handler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off the system is asked to switch it on; the next connect tap goes on.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            try {
                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (Exception e) {
                ThemeUtils.showMessage(activity, activity.getString(R.string.text_enableBluetooth));
            }
        }
    }

    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }

    public boolean isConnected() {
        return connected && socket != null && socket.isConnected();
    }

    /**
     * Shows the paired devices; picking one connects to it.
     */
    public void start(Activity act) {
        activity = act;
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();
        if (paired != null) {
            devices.addAll(paired);
        }
        BluetoothDeviceDialog.showDeviceList(act, devices, act.getString(R.string.text_SelectDeviceC),
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.obj instanceof DeviceButton) {
                            connect(((DeviceButton) msg.obj).getDevice());
                        }
                        return true;
                    }
                });
    }

    /**
     * Connects again to the device picked last, or offers the list again when none was picked.
     */
    public void reconnect() {
        closeSocket();
        if (device != null) {
            connect(device);
        } else {
            start(activity);
        }
    }

    /**
     * Ends the link and the worker.
     * @param notifyPeer true sends the peer a cancel first when a transfer is running
     */
    public void stop(Activity act, boolean notifyPeer) {
        handler.removeCallbacks(timeoutCheck);
        if (worker != null) {
            if (notifyPeer) {
                worker.cancel();
            }
            worker.destroy();
            worker = null;
        }
        if (dialogs != null) {
            dialogs.dismiss();
            dialogs = null;
        }
        closeSocket();
    }

    /**
     * Sends one packet from the UI (the mirror request) at once.
     */
    public void write(byte[] data) {
        send(data);
        flush();
    }

    @Override
    public synchronized void send(byte[] packet) {
        if (out == null || packet == null) {
            return;
        }
        try {
            out.writeInt(packet.length);
            out.write(packet);
        } catch (IOException e) {
            connected = false;
        }
    }

    @Override
    public synchronized void flush() {
        if (out == null) {
            return;
        }
        try {
            out.flush();
        } catch (IOException e) {
            connected = false;
        }
    }

    /**
     * The worker is made on the UI thread (it needs its Looper) before the link opens, so the
     * reader always has one to pass packets to.
     */
    private void connect(final BluetoothDevice dev) {
        device = dev;
        if (worker == null) {
            worker = new SyncWorker(activity, dbHelper, configDb);
            dialogs = new TransferDialogController(activity, handler, activity.findViewById(R.id.connect_btn), worker);
            worker.setProgressView(dialogs);
            worker.setWriter(this);
            worker.start();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    bluetoothAdapter.cancelDiscovery();
                    BluetoothSocket s = dev.createRfcommSocketToServiceRecord(SERVICE_UUID);
                    s.connect();
                    in = new DataInputStream(s.getInputStream());
                    out = new DataOutputStream(s.getOutputStream());
                    socket = s;
                    connected = true;
                } catch (Exception e) {
                    closeSocket();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ThemeUtils.showMessage(activity, activity.getString(R.string.text_ConnectionFailedEx));
                        }
                    });
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Button) activity.findViewById(R.id.connect_btn)).setText(dev.getName() + "");
                    }
                });
                handler.postDelayed(timeoutCheck, 1000);
                readPackets();
            }
        }.start();
    }

    private synchronized void closeSocket() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
        in = null;
        out = null;
    }

    private void readPackets() {
        DataInputStream input = in;
        try {
            while (connected && input != null) {
                int length = input.readInt();
                byte[] packet = new byte[length];
                input.readFully(packet);
                handlePacket(packet);
            }
        } catch (Exception e) {
            // the link broke or was closed
        }
        connected = false;
    }

    private void sendControl(int type, long value) {
        byte[] pack = new byte[9];
        ByteUtils.writeType((byte) type, pack);
        ByteUtils.writeLong(value, pack);
        send(pack);
    }

    private void handlePacket(byte[] packet) {
        final SyncWorker w = worker;
        if (w == null || packet.length < 9) {
            return;
        }
        long value = ByteUtils.readLong(packet);
        switch (ByteUtils.getFirstByte(packet)) {
            case 1: // the peer cancelled
                w.cancel();
                break;
            case 2: // the peer asks for this device's data; the accept dialog starts the export
                w.setState((byte) 1);
                dialogs.showAcceptDialog(1);
                break;
            case 3: // the peer is preparing its backup for this device
                w.setMode((byte) 1);
                w.setState((byte) 2);
                break;
            case 5: { // file header: size and name
                String name = new String(Base64.decode(new String(packet, 9, packet.length - 9), Base64.NO_WRAP));
                // Only the last path component is kept, so the file stays in the sync folder.
                name = new File(name).getName();
                if (name.length() == 0 || name.equals(".") || name.equals("..")) {
                    w.cancel();
                    break;
                }
                String target;
                if (w.getSyncState() == 5) {
                    target = w.storagePath + "/" + activity.getString(R.string.photo_dir) + "/" + name;
                    // A photo of the same size is here already, so the peer skips it.
                    if (!receiver.isFileMismatched(target, value)) {
                        sendControl(8, 0);
                        break;
                    }
                } else {
                    target = w.storagePath + "/" + name;
                    w.setState((byte) 3);
                }
                if (receiver.openForWrite(target, value) < 0) {
                    w.cancel();
                    break;
                }
                sendControl(7, 0);
                break;
            }
            case 6: { // file chunk
                int result = receiver.writeChunk(packet, packet.length);
                if (result < 0) {
                    w.cancel();
                    break;
                }
                sendControl(7, receiver.getBytesProcessed());
                if (receiver.getExpectedLength() > 0) {
                    dialogs.updateProgress((int) (receiver.getBytesProcessed() * 100 / receiver.getExpectedLength()));
                }
                // The whole backup is here: the worker restores it and answers with type 9.
                if (result == 5 && w.getSyncState() != 5) {
                    w.setPath(receiver.getFilePath());
                    w.setState((byte) 4);
                }
                break;
            }
            case 7:
                w.setAcked();
                break;
            case 8:
                w.setPending();
                break;
            case 9: // the peer restored the data: the photos follow
                // The answer may come while the worker still ends state 3 (it then sets 4); a
                // cancelled worker is left idle.
                while (w.getSyncState() == 3) ;
                if (w.getSyncState() == 4) {
                    w.setState((byte) 5);
                }
                break;
            case 10: // number of photos the peer sends
                dialogs.updateMessage(activity.getString(R.string.text_updatingPhotos) + " (" + value + ")");
                break;
            case 11: // all photos are here
                w.setState((byte) 0);
                dialogs.dismiss();
                // As on the sending side, the screen closes with RESULT_OK once the transfer ends.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.setResult(Activity.RESULT_OK, new Intent());
                        activity.finish();
                    }
                }, 1000);
                break;
        }
    }

    /**
     * Once a second: a worker that stayed in one state longer than its timeout is cancelled.
     */
    private final Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            SyncWorker w = worker;
            if (w != null && w.getSyncState() > 1 && w.timeoutMs != -1 && w.lastChangeMs != -1
                    && System.currentTimeMillis() - w.lastChangeMs > w.timeoutMs) {
                w.cancel();
                ThemeUtils.showMessage(activity, activity.getString(R.string.text_SyncTimeoutEx));
            }
            if (connected) {
                handler.postDelayed(this, 1000);
            }
        }
    };
}

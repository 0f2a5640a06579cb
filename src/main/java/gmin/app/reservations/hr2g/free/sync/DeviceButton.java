package gmin.app.reservations.hr2g.free.sync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Button;

/**
 * Button of the device picker that keeps the Bluetooth device it stands for.
 */
public class DeviceButton extends Button {

    public final BluetoothDevice device;

    public DeviceButton(Context c, BluetoothDevice device) {
        super(c);
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}

package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

public class TWR1Scale extends TWxScale {

    /**
     * Constructor
     *
     * @param device TWR1 Bluetooth Device
     */
    public TWR1Scale(BluetoothDevice device) {
        // All behaviour comes from TWxScale. This constructor only selects the TWR1 device type.
        super(device, ConnectedDeviceType.TWR1);
    }
}

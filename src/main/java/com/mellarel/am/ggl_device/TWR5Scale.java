package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

public class TWR5Scale extends TWxScale {

    /**
     * Constructor
     *
     * @param device TWR5 Bluetooth Device
     */
    public TWR5Scale(BluetoothDevice device) {
        // All behaviour comes from TWxScale. This constructor only selects the TWR5 device type.
        super(device, ConnectedDeviceType.TWR5);
    }
}

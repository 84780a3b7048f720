package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

public class TW1Scale extends TWxScale {

    /**
     * Constructor
     *
     * @param device TW1 Bluetooth Device
     */
    public TW1Scale(BluetoothDevice device) {
        // All behaviour comes from TWxScale. This constructor only selects the TW1 device type.
        super(device, ConnectedDeviceType.TW1);
    }
}

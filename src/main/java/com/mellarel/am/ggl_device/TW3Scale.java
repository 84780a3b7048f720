package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

public class TW3Scale extends TWxScale {

    /**
     * Constructor
     *
     * @param device TW3 Bluetooth Device
     */
    public TW3Scale(BluetoothDevice device) {
        // All behaviour comes from TWxScale. This constructor only selects the TW3 device type.
        super(device, ConnectedDeviceType.TW3);
    }
}

package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

// connects a HR4 reader to the bluetooth communication
public class HR4Reader extends HR45Reader  {

    /**
     * All reader behaviour is inherited from HR45Reader; only the device type differs.
     */
    public HR4Reader(BluetoothDevice device) {
        super(device, ConnectedDeviceType.HR4);

    }


}

/*
 * HR3 reader built on AsciiReader with ping command "p". It always answers true to isExpectingEnd
 * and names its sessions "HR3 Session".
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

@SuppressWarnings("unused")
public class HR3Reader extends AsciiReader {

    public HR3Reader(final BluetoothDevice p_BluetoothDevice) {
        super(p_BluetoothDevice, ConnectedDeviceType.HR3, "p");
    }

    @Override
    protected boolean isExpectingEnd() {
        return true;
    }

    @Override
    protected String defaultSessionName() {
        return "HR3 Session";
    }
}

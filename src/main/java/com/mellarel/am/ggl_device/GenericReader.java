/*
 * Generic reader device of type GENERIC_READER with keep-alive pinging off, and nothing is sent
 * when it connects or changes work mode.
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

@SuppressWarnings({"WeakerAccess", "CanBeFinal", "unused"})
public class GenericReader extends GBluetoothDevice {

    public GenericReader(final BluetoothDevice p_BluetoothDevice) {
        super(p_BluetoothDevice, ConnectedDeviceType.GENERIC_READER, false);
    }

    @Override
    protected void informDeviceConnected(final GBluetoothDevice.WorkMode workMode) {

    }
}

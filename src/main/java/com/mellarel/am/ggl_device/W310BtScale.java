/*
 * W310BT Bluetooth scale that adds no work on connect and uses its base class for everything else.
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

public class W310BtScale extends GBluetoothDevice
{
    public W310BtScale(BluetoothDevice a_BluetoothDevice)
    {
        super(a_BluetoothDevice, ConnectedDeviceType.W310BT, false);
    }

    @Override
    protected void informDeviceConnected(WorkMode mode)
    {
    }
}

package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

public class PanelReader extends AsciiReader {

    /**
     * Constructor
     *
     * @param device Bluetooth Device
     */
    public PanelReader(BluetoothDevice device) {
        // This registers the reader as a PANEL device. The "i" argument is passed to AsciiReader
        // unchanged.
        super(device, ConnectedDeviceType.PANEL, "i");
    }

    /**
     * No expected end character for Panel reads
     */
    @Override
    protected boolean isExpectingEnd() {
        return false;
    }

    /**
     * Default session name for Panel
     *
     */
    @Override
    protected String defaultSessionName() {
        return "Panel Session";
    }
}

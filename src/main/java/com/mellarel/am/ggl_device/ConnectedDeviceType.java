/*
 * Lists the device kinds the package can connect to, with None first, and groups them into fixed
 * EnumSets.
 */
package com.mellarel.am.ggl_device;

import java.util.EnumSet;

public enum ConnectedDeviceType {
	None,
	GENERIC_READER,
	PANEL,
	HR3,
	HR4,
	HR5,
	WS,
	TW1,
	TW3,
	TWR1,
	TWR5,
	W310BT,
	RS232Dongle;

	/**
	 * The sets overlap, since PANEL and HR3 are in three of them, while WS, W310BT, RS232Dongle
	 * and None are in none.
	 */
	public static final EnumSet<ConnectedDeviceType> Readers = EnumSet.of(GENERIC_READER, HR3, HR4, HR5, PANEL);
	public static final EnumSet<ConnectedDeviceType> NewWeighScales = EnumSet.of(TW1, TW3, TWR1, TWR5);
	public static final EnumSet<ConnectedDeviceType> HR45 = EnumSet.of(HR4, HR5);
	public static final EnumSet<ConnectedDeviceType> LegacyReader = EnumSet.of(PANEL, HR3);
	public static final EnumSet<ConnectedDeviceType> DataTransferDevices = EnumSet.of(HR3,
		HR4, HR5, PANEL, TW1, TW3, TWR1, TWR5);
}

package velvonor.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mellarel.am.ggl_device.ConnectedDeviceType;
import com.mellarel.am.ggl_device.DeviceUtils;
import com.mellarel.am.ggl_device.GBluetoothDevice;
import com.mellarel.am.ggl_device.GenericReader;
import com.mellarel.am.ggl_device.HR3Reader;
import com.mellarel.am.ggl_device.HR4Reader;
import com.mellarel.am.ggl_device.HR5Reader;
import com.mellarel.am.ggl_device.PanelReader;
import com.mellarel.am.ggl_device.TW1Scale;
import com.mellarel.am.ggl_device.TW3Scale;
import com.mellarel.am.ggl_device.TWR1Scale;
import com.mellarel.am.ggl_device.TWR5Scale;
import com.mellarel.am.ggl_device.W310BtScale;
import com.mellarel.am.ggl_device.WeighScale;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Tracks connected, paired and discovered Bluetooth devices and tells registered observers about
 * changes. The list getters hand out the live internal lists, not copies.
 */
public final class DeviceManager {

	private final List<GBluetoothDevice> mConnectedDevices = new ArrayList<GBluetoothDevice>();
	private final List<BluetoothDevice> mPairedDevices = new ArrayList<BluetoothDevice>();
	private final List<BluetoothDevice> mAvailableDevices = new ArrayList<BluetoothDevice>();
	private final Context mContext;
	private final BluetoothAdapter mBluetoothAdapter;
	private final BroadcastReceiver mDisconnectReceiver;
	private final Set<DeviceStateChangedCallBack> mObservers = new HashSet<DeviceStateChangedCallBack>();
	private static final String TAG = "DeviceManager";

	public interface DiscoveryFinishedCallback {
		void onDiscoveryFinished();
	}

	public interface DeviceStateChangedCallBack {
		/**
		 * Called when a relevant change has been observed in a device state change.
		 * @param changeType Description of type of change
		 */
		void onDeviceStateChanged(ChangeType changeType);
	}

	public enum ChangeType { DeviceConnected, DeviceDisconnected, DiscoveryFinished, ManagerRefresh }

	/**
	 * Registers a disconnect receiver for the manager's whole lifetime, and close() must
	 * unregister it. Without an adapter the object is still built and the Bluetooth calls return
	 * early.
	 */
	DeviceManager(Context context) {
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Utils.ShowMessage(mContext, R.string.general_error, R.string.act_devices_no_bluetooth);
		}

        mDisconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A disconnect event for a device that is not connected is ignored by
                // disconnect(BluetoothDevice).
                final BluetoothDevice bDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Utils.logMsg(Log.INFO, TAG, String.format("BroadcastReceiver received disconnect event from device: %s, %s", bDevice.getAddress(), bDevice.getName()));
                DeviceManager.this.disconnect(bDevice);
            }
        };
		mContext.registerReceiver(mDisconnectReceiver,
				new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
		DeviceUtils.LogMsg(Log.INFO, TAG , "bluetooth receiver is registered");

		refreshPairedDevices();
	}
	
	/**
	 * Creates a device of the type specified in the BluetoothDevice.
	 * @param bDev
	 * @return
	 */
	@Nullable
	private static GBluetoothDevice createDevice(BluetoothDevice bDev) {
		// Returns null for unsupported types, including None. WS and RS232Dongle both map to
		// WeighScale.
		ConnectedDeviceType devType = GBluetoothDevice.GetGGLDeviceType(bDev);
				
		switch (devType) {
		case HR3:
			return new HR3Reader(bDev);
		case HR4:
			return new HR4Reader(bDev);
		case HR5:
			return new HR5Reader(bDev);
		case PANEL:
			return new PanelReader(bDev);
        case GENERIC_READER:
            return new GenericReader(bDev);
        case W310BT:
            return new W310BtScale(bDev);
        case WS:
        case RS232Dongle:
            return new WeighScale(bDev);
        case TW1:
            return new TW1Scale(bDev);
        case TW3:
            return new TW3Scale(bDev);
        case TWR1:
            return new TWR1Scale(bDev);
        case TWR5:
            return new TWR5Scale(bDev);
		default:
			return null;
		}
	}

    /**
     * May return null when there are no connected devices
     */
    @Nullable public GBluetoothDevice getConnectedDevice() {
        // Only the first device is returned. isAllowedToConnect permits just one connection at a
        // time.
        return getConnectedDevices().size() > 0 ? getConnectedDevices().get(0) : null;
    }

    public void setWorkMode(GBluetoothDevice.WorkMode mode){
        List<GBluetoothDevice> devices = getConnectedDevices();
        for (GBluetoothDevice device : devices){
            device.setWorkMode(mode);
        }

    }
	public List<GBluetoothDevice> getConnectedDevices() {
		return mConnectedDevices;
	}

	public List<BluetoothDevice> getPairedDevices() {
		return mPairedDevices;
	}

	public List<BluetoothDevice> getAvailableDevices() {
		return mAvailableDevices;
	}
	
	/**
	 * Iterates the observer set directly, so observers must not add or remove observers from
	 * inside the callback. Call order is unspecified.
	 */
	private void notifyChange(ChangeType changeType) {
		for (DeviceStateChangedCallBack devStateChanged : mObservers) {
			devStateChanged.onDeviceStateChanged(changeType);
		}
	}

	/**
	 * Because a set is used, adding the same observer twice keeps a single entry.
	 */
	public void addObserver( DeviceStateChangedCallBack observer) {
		mObservers.add(observer);
		Utils.logMsg(Log.INFO, TAG, "addObserver, " + observer.toString() + ". new count: " + mObservers.size());
	}

	public void deleteObserver( DeviceStateChangedCallBack observer) {
		mObservers.remove(observer);
		Utils.logMsg(Log.INFO, TAG, "deleteObserver: " + observer.toString() + ". new count: " + mObservers.size());
	}

	/**
	 * Helper method to check if a device is connected.
	 * @param address
	 * @return false if the device is connected.
	 */
	private boolean notConnected(String address) {
		for (GBluetoothDevice dev : mConnectedDevices) {
			// compareTo == 0 means an exact, case-sensitive address match.
			if (address.compareTo(dev.getBluetoothDevice().getAddress()) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Helper method to check if a device is paired.
	 * @param address
	 * @return false if the device is paired.
	 */
	private boolean notPaired(String address) {
		for (BluetoothDevice dev : mPairedDevices) {
			if (address.compareTo(dev.getAddress()) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Refreshes the list of paired devices.
	 */
	public void refreshPairedDevices() {

		if(mBluetoothAdapter == null) {
			// Bluetooth not available
			return;
		}

		/*
		 * Query paired devices.
		 */

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// Cleared before the null check, so a null bonded set leaves the list empty.
		// ManagerRefresh is still sent.
		mPairedDevices.clear();
		if (pairedDevices != null) {
			for (BluetoothDevice dev : pairedDevices) {
				mPairedDevices.add(dev);
			}
		}
		notifyChange(ChangeType.ManagerRefresh);
	}

	private void cancelDiscovery() {
		if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	/**
	 * Called when the device manager is no longer required.
	 */
	public void close() {
        DeviceUtils.LogMsg(Log.INFO, TAG, "Close device manager and unregister bluetooth receiver");
		// unregisterReceiver throws if the receiver is already gone, so close() must be called
		// only once.
		mContext.unregisterReceiver(mDisconnectReceiver);
		cancelDiscovery();
		// Unlike disconnect(BluetoothDevice), this sends no DeviceDisconnected notification.
		for(GBluetoothDevice device : mConnectedDevices) {
			device.disconnect();
		}
        mConnectedDevices.clear();
	}	

	private void addConnectedDevice(GBluetoothDevice device) {
		mConnectedDevices.add(device);
		notifyChange(ChangeType.DeviceConnected);
	}
	
	/**
	 * Remove a device from a list based on its Bluetooth address.
	 * @param list The list to remove the device from.
	 * @param deviceAddress The Bluetooth address (eg. aa:bb:cc:dd:ee:ff) of the device to remove.
	 */
	private void remove(List<BluetoothDevice> list, String deviceAddress) {
		ListIterator<BluetoothDevice> iter = list.listIterator();
		while (iter.hasNext()) {
			BluetoothDevice listDev = iter.next();
			if (deviceAddress.compareTo(listDev.getAddress()) == 0) {
				// Only the first matching entry is removed.
				iter.remove();
				break;
			}
		}
	}

	/**
	 * Helper method to return a connected device of a certain type.
	 * @param deviceTypes The device types to check against.
	 * @return The first device that matches the device type or null if not connected
	 */
	private @Nullable GBluetoothDevice getConnectedDevice(EnumSet<ConnectedDeviceType> deviceTypes) {
		for (GBluetoothDevice dev : mConnectedDevices) {
			if (deviceTypes.contains(dev.getDeviceType())) {
				return dev;
			}
		}
		return null;
	}

	/**
	 * Disconnect a specific Bluetooth device.
	 * @param device Bluetooth device to disconnect from
	 */
	private void disconnect(BluetoothDevice device) {
		ListIterator<GBluetoothDevice> iterator = mConnectedDevices.listIterator();
		while(iterator.hasNext()) {
			GBluetoothDevice gDevice = iterator.next();
			// BluetoothDevice equality compares hardware addresses. Only the first match is
			// disconnected and reported.
			if(gDevice.getBluetoothDevice().equals(device)) {
				gDevice.disconnect();
				iterator.remove();
				notifyChange(ChangeType.DeviceDisconnected);
				break;
			}
		}
	}

	/**
     * Disconnect all devices
     * Needs the Android Bluetooth device address to disconnect a device, so this
     * only disconnects devices that are loaded in memory (eg. in the device manager)
     */
    public void disconnect() {

        // Iterate over a copy, disconnecting removes the device from the list
        for (GBluetoothDevice dev : new ArrayList<GBluetoothDevice>(getConnectedDevices())) {
            try {
                disconnect(dev.getBluetoothDevice());
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Disconnect a device based on it's address
     * @param deviceAddress
     */
    public void disconnect(String deviceAddress) {
        if(mBluetoothAdapter == null) {
            // Bluetooth not available
            return;
        }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and that is
            // ignored here.
            disconnect(mBluetoothAdapter.getRemoteDevice(deviceAddress));
        } catch (IllegalArgumentException e) {
            // Happens when the address has invalid format
        }
    }
	
	
	/**
	 * Discover supported Bluetooth devices.
	 * @param discoverCallback Called when discovery is finished
	 * @return true if successful
	 */
	public boolean discoverGGLDevices(final DiscoveryFinishedCallback discoverCallback) {
		// BT enabled?
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			// Bluetooth is not available or not enabled
			return false;
		}

		// Set that can hold a set of Bluetooth devices
		final Set<BluetoothDevice> foundDevices = new HashSet<BluetoothDevice>();
		
		// Create a BroadcastReceiver for ACTION_FOUND, ACTION_DISCOVERY_STARTED and
		// ACTION_DISCOVERY_FINISHED
		final BroadcastReceiver receiver = new BroadcastReceiver() {

			// Set by this scan's ACTION_DISCOVERY_STARTED. A finished broadcast before it belongs to
			// the scan that cancelDiscovery below stopped.
			private boolean mStarted = false;

			@Override
			public void onReceive(Context context, Intent intent) {
				// Found devices are collected until discovery finishes.
				String action = intent.getAction();
				
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Utils.logMsg(Log.INFO, TAG, String.format("Found a device: %s, %s", device.getAddress(), device.getName()));

					// The set absorbs repeated ACTION_FOUND broadcasts for the same device.
					foundDevices.add(device);
				}
				else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					mStarted = true;
				}
				else if(mStarted && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					// The receiver removes itself, so each discovery call registers a fresh one.
					mContext.unregisterReceiver(this);

					Utils.logMsg(Log.INFO, TAG, "Discovery finished");
					
					// The available list is replaced only when discovery finishes, so it holds the
					// previous results while a scan runs.
					mAvailableDevices.clear();

					// Check which one of the found devices is supported
					for(BluetoothDevice device : foundDevices) {
						ConnectedDeviceType type;
						type = GBluetoothDevice.GetGGLDeviceType(device);
						Utils.logMsg(Log.INFO, TAG, String.format("Check device type: %s, %s, type %s", device.getAddress(), device.getName(), type.name()));

						// If supported
						if (type != ConnectedDeviceType.None) {
							mAvailableDevices.add(device);
						}						
					}
					
					// The caller's callback runs before observers receive DiscoveryFinished.
					discoverCallback.onDiscoveryFinished();
					notifyChange(ChangeType.DiscoveryFinished);
				}
			}
		};
		
		// Register for ACTION_FOUND, ACTION_DISCOVERY_STARTED and ACTION_DISCOVERY_FINISHED broadcasts
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(receiver, filter);

		Utils.logMsg(Log.INFO, TAG, "Start discovery");

		// Stops any scan already running before a new one is started.
		cancelDiscovery();

		// false means the adapter refused to start discovery, so no finished broadcast will remove
		// the receiver.
		if(!mBluetoothAdapter.startDiscovery()) {
			mContext.unregisterReceiver(receiver);
			return false;
		}
		return true;
	}

	enum AllowConnect { 
		Allow, 
		UnsupportedDevice };
		
	/**
	 * This is used to get the connect permission for a connection to the given device
	 * @param device the device to get the permission for
	 * @return the permission
	 */
	public AllowConnect isAllowedToConnect(BluetoothDevice device) {
		final ConnectedDeviceType devType = GBluetoothDevice.GetGGLDeviceType(device);
		// Only allow to connect to one device at a time.
		final int connectedDeviceCount = getConnectedDevices().size();
		
		// A second device is also reported as UnsupportedDevice while one is connected.
		if(devType != ConnectedDeviceType.None && connectedDeviceCount == 0 )			 
			return AllowConnect.Allow;
		return AllowConnect.UnsupportedDevice;
	}
	
	/**
	 * Try to connect to a GGL device in the Bluetooth device
	 * @param activity Used for runOnUiThread when updating state
	 * @param bluetoothDevice Bluetooth device to connect
	 * @param dataPath Directory where data will be stored. Needs to be set before connecting
	 * @param connectedCallback Called when the connection attempt succeeded or failed
	 * @return true if the device type is supported and successful, false otherwise
	 */
	public boolean attemptConnect(final Activity activity, final BluetoothDevice bluetoothDevice, File dataPath, final GBluetoothDevice.DeviceConnectedCallback connectedCallback) {
		final GBluetoothDevice gBluetoothDevice = createDevice(bluetoothDevice);
		// Unsupported types return false before discovery is touched.
		if(gBluetoothDevice == null) {
			return false;
		}

		// Close discovery
		cancelDiscovery();

		// When the connection attempt is finished (either successful or not),
		// this callback handles it first and then passes it on to the caller.
		GBluetoothDevice.DeviceConnectedCallback callback = new GBluetoothDevice.DeviceConnectedCallback() {

			@Override
			public void connectFailed(Exception ex) {
				Utils.logMsg(Log.ERROR, TAG, "Failed to connect to "+bluetoothDevice.getName()+" "+ bluetoothDevice.getAddress() + " Reason: " + ex.getMessage());
				// Simply pass to caller
				connectedCallback.connectFailed(ex);
			}

			@Override
			public void deviceConnected() {
				// The device is added on the UI thread, but connectedCallback is told straight away. The
				// device may therefore not yet be in getConnectedDevices when the caller reacts.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addConnectedDevice(gBluetoothDevice);
					}
				});

				// Simply pass to caller
				connectedCallback.deviceConnected();
			}

			@Override
			public void deviceConnectionLost() {
				// A lost connection is not passed to connectedCallback. Observers learn of it through
				// DeviceDisconnected.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disconnect(bluetoothDevice);
					}
				});
			}
		};

		// The data path must be set before the connect process starts.
		gBluetoothDevice.setDataPath(dataPath);
		// open the device and start the automatic connect process.
		gBluetoothDevice.attemptConnect(callback, null);
		// true only means the attempt started. The outcome arrives later through connectedCallback.
		return true;
	}
}

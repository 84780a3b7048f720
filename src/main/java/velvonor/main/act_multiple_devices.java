/*
 * Lists Bluetooth devices and connects to the one the user taps. The list shows discovered devices
 * and falls back to paired ones until the user first starts a search; the search button goes
 * through a location permission request before discovery begins. A device-state observer,
 * registered in onCreate and removed in onDestroy, either refreshes the list or, when a device
 * becomes connected, opens the reader screen for legacy reader types or session selection for the
 * rest. connect() only starts the attempt and manages the progress bar, and moving on is left to
 * the observer.
 */
package velvonor.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mellarel.am.ggl_device.ConnectedDeviceType;
import com.mellarel.am.ggl_device.GBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public final class act_multiple_devices extends BaseActivity
{
    private ListView m_ListView;
    /**
     * Adapter behind the list; it holds the devices shown, so click positions index into its data.
     */
    private ListViewItem m_ListAdapter;
    /**
     * False until the search button is tapped; after that, an empty discovery result is no longer
     * replaced by the paired list.
     */
    private boolean mSearchStarted;
    private Button mSearchButton;
    /**
     * Kept so that the same instance can be removed in onDestroy.
     */
    private DeviceManager.DeviceStateChangedCallBack mObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // As in the reader screen, the layout is set before the base class's onCreate runs.
        this.setContentView(R.layout.layout_multiple_devices);

        super.onCreate(savedInstanceState);
        getDeviceManager().setWorkMode(GBluetoothDevice.WorkMode.Download);

        initializeProgressBar();

        mSearchStarted = false;
        m_ListView = (ListView) findViewById(R.id.listview_devices_list);

        mSearchButton = (Button)findViewById(R.id.button_search_again);
        mSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is set before the request, so from this tap on the list stops falling
                // back to paired devices, whether or not permission is granted.
                mSearchStarted = true;
                requestFineLocationPermission();
            }
        });

        mObserver = new DeviceManager.DeviceStateChangedCallBack() {
            @Override
            public void onDeviceStateChanged(final DeviceManager.ChangeType type) {

                final GBluetoothDevice device = getDeviceManager().getConnectedDevice();
                // Navigates only for a DeviceConnected change whose device is still connected;
                // every other change, including disconnects, just rebuilds the list.
                if(type == DeviceManager.ChangeType.DeviceConnected && device != null && device.isConnected()) {
                    //Go to corresponding page depending on the type fo connected device.
                    Intent intent;
                    if(ConnectedDeviceType.LegacyReader.contains(device.getDeviceType())) {
                        intent = new Intent(act_multiple_devices.this, act_hr3_reader_ui.class);
                    }
                    else
                    {
                        intent = new Intent(act_multiple_devices.this, act_select_sessions.class);
                    }
                    act_multiple_devices.this.startActivity(intent);
                }//else just update the list
                else
                {
                    RefreshList();
                }
            }

            @Override
            public String toString()
            {
                return "DeviceActivity.DeviceManager.DeviceStateChangedCallBack";
            }
        };
        DeviceManager devManager = getDeviceManager();
        devManager.addObserver(mObserver);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, an error is shown and onCreate returns before the list
        // adapter is created or the list is filled.
        if (bluetoothAdapter == null) {
            Utils.ShowMessage(this, R.string.general_error, R.string.act_devices_no_bluetooth);
            return;
        }
        else
        {
            if (!bluetoothAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The request code is matched in onActivityResult. On OK, the paired devices are
                // refreshed.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        m_ListAdapter = new ListViewItem(this, new ListViewItem.SessionItemOnClick()
        {
            @Override
            public void OnClick(int pos) {
                // The position is checked against the current data size, so a tap on a position
                // past the end of the list connects nothing.
                if (pos < m_ListAdapter.getBluetoothData().size()) {
                    act_multiple_devices.this.connect(m_ListAdapter.getBluetoothData().get(pos));
                }
            }
        }, null, R.drawable.home_device);

        m_ListView.setAdapter(m_ListAdapter);
        m_ListView.setItemsCanFocus(false);
        m_ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        m_ListView.setTextFilterEnabled(true);

        RefreshList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired devices are refreshed each time the screen comes to the foreground.
        getDeviceManager().refreshPairedDevices();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        DeviceManager devManager = getDeviceManager();
        devManager.deleteObserver(mObserver);
    }

    @Override
    protected void locationPermissionIsGranted()
    {
        DeviceManager.DiscoveryFinishedCallback callback = new DeviceManager.DiscoveryFinishedCallback() {
            @Override
            public void onDiscoveryFinished() {
                makeProgressBarGone();
            }
        };
        // The progress bar appears only when discovery starts, and the callback hides it when
        // discovery finishes. If discovery cannot start, a short toast is shown and the screen
        // closes.
        if(getDeviceManager().discoverGGLDevices(callback)) {
            makeProgressBarVisible(R.string.act_devices_searching);
        }
        else
        {
            Toast.makeText(this, R.string.act_devices_failed_initialise, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void Discover()
    {
        makeProgressBarVisible(R.string.act_devices_searching);
        DeviceManager.DiscoveryFinishedCallback callback = new DeviceManager.DiscoveryFinishedCallback() {
            @Override
            public void onDiscoveryFinished()
            {
                makeProgressBarGone();
                if (getDeviceManager().getAvailableDevices().size() > 0) {
                    act_multiple_devices.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RefreshList();
                        }
                    });
                }
            }
        };
        if(!getDeviceManager().discoverGGLDevices(callback)) {
            makeProgressBarGone();
            Toast.makeText(this, R.string.act_devices_failed_initialise, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void connect(final BluetoothDevice device)
    {
        GBluetoothDevice.DeviceConnectedCallback callback = new GBluetoothDevice.DeviceConnectedCallback() {
            @Override
            public void deviceConnectionLost() {
                //do nothing - we don't care in this part of the application.
            }

            @Override
            public void connectFailed(final Exception exception)
            {
                // A failed attempt hides the progress bar and shows an error, and the screen stays
                // open.
                act_multiple_devices.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        makeProgressBarGone();
                        Utils.ShowMessage(act_multiple_devices.this, R.string.general_error, R.string.act_devices_failed_to_connect);
                    }
                });
            }

            @Override
            public void deviceConnected()
            {
                act_multiple_devices.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This only hides the progress bar; the screen change happens in the
                        // observer when the manager reports DeviceConnected.
                        makeProgressBarGone();
                    }
                });
            }
        };
        // The progress bar is shown only if the manager accepted the attempt, labelled with the
        // connecting string, a space and the device name.
        if(getDeviceManager().attemptConnect(this, device, AppFiles.getDeviceDataPath(this), callback)) {
            makeProgressBarVisible(getString(R.string.act_devices_connecting_to) + " " + device.getName());
        }
    }

    private void RefreshList()
    {
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();

        list.addAll(getDeviceManager().getAvailableDevices());
        // Paired devices fill the list only when discovery has found nothing and no search has
        // been started. For example, before any search, with 0 available and 2 paired devices, the
        // list shows the 2 paired ones; after a search that finds 0, it stays empty.
        if (list.size() == 0 && !mSearchStarted) {
            list.addAll(getDeviceManager().getPairedDevices());
        }

        m_ListAdapter.setBluetoothData(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the enable request is handled; a cancelled enable request shows an error.
        if (requestCode == REQUEST_ENABLE_BT)
            if(resultCode == RESULT_OK)
            {
                getDeviceManager().refreshPairedDevices();
            }
            else if (resultCode == RESULT_CANCELED)
            {
                Utils.ShowMessage(this, R.string.general_error, R.string.act_devices_no_bluetooth_found);
            }
    }
}

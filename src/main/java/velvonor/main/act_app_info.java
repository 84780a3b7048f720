/*
 * Shows the app's version name and the Bluetooth device reported by the device manager, along with
 * a disconnect button and a button that opens the help page. RefreshUI first resets every field to
 * its no-device state. It fills in device details only when a connected device with a Bluetooth
 * device is present. The disconnect handler calls RefreshUI again, so the page shows the state
 * after disconnecting.
 */
package velvonor.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellarel.am.ggl_device.GBluetoothDevice;

public class act_app_info extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.layout_app_info);

		super.onCreate(savedInstanceState);

		RefreshUI();

		VelvoNorApplication app = (VelvoNorApplication) getApplication();

		Button btnDisconnect = (Button) findViewById(R.id.button_disconnect);
		btnDisconnect.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				getDeviceManager().disconnect();
				RefreshUI();
			}
		});

		// Kept so the listener below can pass the activity as the Intent's context; inside the
		// anonymous class, this refers to the listener.
		final act_app_info activity = this;

		Button button_help = (Button) findViewById(R.id.button_help);
		button_help.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, act_help.class);
				startActivity(intent);
			}
		});

	}

	private void RefreshUI()
	{
		String version;

		TextView tvVersion = (TextView) findViewById(R.id.info_app_version);

		TextView tvConnectedDevice = (TextView) findViewById(R.id.info_connected_device);

		TextView tvBluetoothAddr = (TextView) findViewById(R.id.info_bluetooth_addr);

		TextView tvBtVersion = (TextView) findViewById(R.id.info_version);

		TextView tvHeader = (TextView) findViewById(R.id.info_app_version_header);

		TextView tvDeviceHeader = (TextView) findViewById(R.id.info_app_device_header);

		Button btnDisconnect = (Button) findViewById(R.id.button_disconnect);
		// The button and the version line start hidden and are shown only when a device with a
		// Bluetooth device is connected.
		btnDisconnect.setVisibility(View.GONE);

		tvBtVersion.setVisibility(View.GONE);

		tvHeader.setTypeface(null, Typeface.BOLD);

		tvDeviceHeader.setTypeface(null, Typeface.BOLD);

		try
		{
			// If the package cannot be found, the version falls back to the not-found string.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			version = getString(R.string.general_not_found);
		}

		GBluetoothDevice dev;

		tvVersion.setText(version);

		tvConnectedDevice.setText(R.string.app_info_page_none_connected);

		tvBluetoothAddr.setText("");

		tvBtVersion.setText("");

		if (getDeviceManager().getConnectedDevice() == null)
		{
			return;
		}

		dev = getDeviceManager().getConnectedDevice();

		if (dev.getBluetoothDevice() != null)
		{
			tvConnectedDevice.setText(dev.getBluetoothDevice().getName());

			tvBluetoothAddr.setText(dev.getBluetoothDevice().getAddress());

			GBluetoothDevice.DeviceInfo deviceInfo = dev.getDeviceInfo();

			btnDisconnect.setVisibility(View.VISIBLE);

			if (deviceInfo != null)
			{
				tvBtVersion.setVisibility(View.VISIBLE);

				// With no model, the line is the label, a space and the version. With model "X"
				// and version "2.1", it becomes the label followed by " X 2.1".
				if (TextUtils.isEmpty(deviceInfo.model))
				{
					tvBtVersion.setText(getString(R.string.app_info_page_version) + " " + deviceInfo.version);
				}
				else
				{
					tvBtVersion.setText(getString(R.string.app_info_page_version) + " " + deviceInfo.model + " "
							+ deviceInfo.version);
				}

			}

		}
	}
}

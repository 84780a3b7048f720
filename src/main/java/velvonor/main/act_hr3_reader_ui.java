/*
 * Drives the download screen for a connected HR3 or panel reader. onCreate first checks that such
 * a device is connected, and otherwise shows an error and closes. When one is connected, it labels
 * the header by device type, wires the download and disconnect buttons, and registers a
 * device-state observer that closes the screen and returns to the device list once the device
 * disconnects. A download tap goes through a confirmation dialog and a Bluetooth check, then
 * startDownloading receives sessions one at a time, saves each as a CSV file with a backup, and
 * reports the count on the UI thread. The observer added in onCreate is removed in onDestroy.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellarel.am.ggl_device.AsciiReader;
import com.mellarel.am.ggl_device.ConnectedDeviceType;
import com.mellarel.am.ggl_device.GBluetoothDevice;
import com.mellarel.am.ggl_device.SessionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class act_hr3_reader_ui extends BaseActivity
{
    private DeviceManager.DeviceStateChangedCallBack mObserver;
    /**
     * Request code sent with the Bluetooth enable request raised from download().
     */
    private static final int REQUEST_ENABLE_BT_AND_DOWNLOAD = 3;
    /**
     * Alpha 0 tint, so an image filtered with it looks untinted; it clears the pressed look.
     */
    private static final int TRANSPARENT_GREY = Color.argb(0, 185, 185, 185);
    /**
     * Grey at alpha 155 of 255, applied while a button image is held down.
     */
    private static final int GREY_COLOUR = Color.argb(155, 185, 185, 185);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Unlike act_main_ui, the layout is set before the base class's onCreate runs.
        this.setContentView(R.layout.layout_hr3_reader);

        super.onCreate(savedInstanceState);

        initializeProgressBar();

        getDeviceManager().setWorkMode(GBluetoothDevice.WorkMode.Download);

        GBluetoothDevice connectedDevice = getDeviceManager().getConnectedDevice();
        // Only HR3 and panel devices belong on this screen. With no connected device or any other
        // type, an error is shown and the screen closes once the message is acknowledged, and no
        // buttons or observer are set up.
        if(connectedDevice == null ||
                (connectedDevice.getDeviceType() != ConnectedDeviceType.HR3 &&
                        connectedDevice.getDeviceType() != ConnectedDeviceType.PANEL))
        {
            Utils.ShowMessage(this, R.string.general_error, R.string.act_hr3_not_connected, new Utils.MessageCallback() {
                @Override
                public void OnMessageOk() {
                    act_hr3_reader_ui.this.finish();
                }
            });
        }
        else
        {
            TextView title = (TextView) findViewById(R.id.reader_header);
            // Panel devices get the br header and HR3 devices the hr3 header.
            title.setText(connectedDevice.getDeviceType() == ConnectedDeviceType.PANEL ? R.string.br_page_header : R.string.hr3_page_header);

            ImageView downloadSessions = (ImageView)findViewById(R.id.button_download_sessions);
            downloadSessions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnDownloadSessions();
                }
            });

            ImageView disconnectSessions = (ImageView)findViewById(R.id.button_disconnect_sessions);
            disconnectSessions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This only asks the manager to disconnect; the observer below closes the
                    // screen when it sees DeviceDisconnected.
                    getDeviceManager().disconnect();
                }
            });

            View.OnTouchListener touchListener = new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    ImageView img = (ImageView)v;

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        img.setColorFilter(GREY_COLOUR);
                    else if (event.getAction() == MotionEvent.ACTION_UP )
                        img.setColorFilter(TRANSPARENT_GREY);

                    // Returning false leaves the event unconsumed, so the view still handles it
                    // and the click listeners above still fire.
                    return false;
                }
            };

            mObserver = new DeviceManager.DeviceStateChangedCallBack() {
                @Override
                public void onDeviceStateChanged(final DeviceManager.ChangeType type) {
                    final GBluetoothDevice device = getDeviceManager().getConnectedDevice();
                    // Reacts only to a disconnect that leaves the manager with no connected
                    // device. The callback is not assumed to arrive on the UI thread, so the toast
                    // and navigation are posted with runOnUiThread.
                    if(type == DeviceManager.ChangeType.DeviceDisconnected && (device == null || !device.isConnected())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(act_hr3_reader_ui.this, R.string.act_device_disconnected, Toast.LENGTH_LONG).show();

                                act_hr3_reader_ui.this.finish();
                                // finish() closes this screen, then the device list screen is
                                // brought up.
                                goBackToScreen(act_multiple_devices.class);
                            }
                        });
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

            downloadSessions.setOnTouchListener(touchListener);
            disconnectSessions.setOnTouchListener(touchListener);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        getDeviceManager().deleteObserver(mObserver);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // After the default back handling closes this screen, the user is sent to the main screen
        // rather than whichever screen was below.
        goBackToScreen(act_main_ui.class);
    }

    private void OnDownloadSessions()
    {
        // With no connected device the tap does nothing. The prompt text is the download prompt
        // string, a space, the device name and a question mark.
        final GBluetoothDevice connectedGGLDevice = getDeviceManager().getConnectedDevice();
        if(connectedGGLDevice != null) {
            AlertDialog downloadPrompt = new android.app.AlertDialog.Builder(this).create();
            downloadPrompt.setTitle(R.string.hr3_page_download_all);

            String promptMsg = getString(R.string.hr3_page_download_prompt) + " ";
            promptMsg += connectedGGLDevice.getName() + "?";
            downloadPrompt.setMessage(promptMsg);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button starts a download; the negative button has no case,
                    // so the dialog just closes.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            download();
                            break;
                    }
                }
            };

            downloadPrompt.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.general_yes), dialogClickListener);
            downloadPrompt.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.general_no), dialogClickListener);
            downloadPrompt.show();
        }
    }

    private void download()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the phone has no Bluetooth, so only an error is shown.
        if (bluetoothAdapter == null)
        {
            Utils.ShowMessage(this, R.string.general_error, R.string.act_devices_no_bluetooth);
        }
        else
        {
            if (!bluetoothAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // With Bluetooth off, the system is asked to turn it on, and no download starts
                // from this branch.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_AND_DOWNLOAD);
            }
            else
            {
                startDownloading();
            }
        }
    }

    private void startDownloading()
    {
        // The progress bar is shown before the connection check, and the else branch at the end
        // hides it again.
        makeProgressBarVisible(R.string.act_select_sessions_downloanding);
        // Collects each session saved during this download. All later callbacks share it, and its
        // size drives the warning and the final toast counts.
        final List<SessionData> sessions = new ArrayList<SessionData>();

        // The connected device is cast to AsciiReader, whose downloadSessions hands over sessions
        // one by one through the callback.
        AsciiReader connectedDevice = (AsciiReader)getDeviceManager().getConnectedDevice();
        if(connectedDevice != null && connectedDevice.isConnected())
        {
            connectedDevice.downloadSessions(new GBluetoothDevice.DownloadSessionsCallback() {
                @Override
                public void downloadFailed(final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            makeProgressBarGone();
                            Utils.ShowMessage(act_hr3_reader_ui.this, R.string.act_hr3_download_failed, getString(R.string.act_hr3_download_failed) + ": " + e.getMessage());
                        }
                    });

                }

                @Override
                public boolean getSessionList(List<SessionData> list, boolean endOfList) {
                    return false;
                }

                @Override
                public boolean getSessionInformation(SessionData data, final boolean endOfData, final boolean timeoutReached) {

                    // A null data still falls through to the status update below, so a call that
                    // carries only the end or timeout flags is still reported.
                    if (data != null) {

                        File dir = AppFiles.getSessionsDataPath();
                        File file;
                        String filename;
                        String name = data.GetName();

                        // The stored name is replaced by a unique one within the sessions folder.
                        // The file path is then built from that new name and the start date, so
                        // two sessions with the same name and date are written to different CSV
                        // files.
                        filename = AppFiles.getUniqueSessionName(dir, name, data.GetStartDate(), "csv");
                        data.SetName(filename);
                        file = AppFiles.getSessionFile(dir, data.GetName(), data.GetStartDate(), "csv");

                        try
                        {
                            // A session counts as downloaded only after both the CSV write and the
                            // backup succeed. On an IOException it is not added, an error is shown
                            // and false is returned to the reader.
                            data.WriteToCSV(file, false);

                            // Save the session information into a backup file.
                            AppFiles.createBackup(data,file);

                            sessions.add(data);
                        }
                        catch (IOException e)
                        {
                            act_hr3_reader_ui.this.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    Utils.ShowMessage(act_hr3_reader_ui.this, R.string.general_error, R.string.act_hr3_failed_to_write_session);
                                }
                            });
                            return false;
                        }
                    }

                    // Runs for every call, not only the last, but does nothing visible unless
                    // timeoutReached or endOfData is set. The session count is read when the
                    // runnable runs on the UI thread.
                    act_hr3_reader_ui.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // A timeout hides the progress bar and warns with the number saved so
                            // far, for example 4 when only four sessions arrived. If endOfData is
                            // also set, the final toast below follows as well.
                            if (timeoutReached)
                            {
                                makeProgressBarGone();
                                Utils.ShowMessage(act_hr3_reader_ui.this, R.string.general_warning,
                                        getString(R.string.act_select_sessions_not_all_session_downloaded1) +
                                                sessions.size() +
                                                getString(R.string.act_select_sessions_not_all_session_downloaded2));
                            }

                            if (endOfData)
                            {
                                makeProgressBarGone();
                                int sessionsSize = sessions.size();
                                // The toast wording depends on the count: none, exactly one, or
                                // the number followed by the downloaded string, so 3 sessions give
                                // "3 " plus that string.
                                if (sessionsSize == 0)
                                {
                                    Toast.makeText(act_hr3_reader_ui.this, R.string.act_select_sessions_no_sessions_downloaded, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    if (sessionsSize == 1)
                                    {
                                        Toast.makeText(act_hr3_reader_ui.this, R.string.act_select_sessions_one_downloaded, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(act_hr3_reader_ui.this, sessions.size() + " " + getString(R.string.act_select_sessions_downloaded),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    });

                    // True is returned after each saved session and after each call that carries
                    // no data.
                    return true;
                }
            });
        }
        else
        {
            // The device went away after the prompt, so nothing will hide the progress bar.
            makeProgressBarGone();
        }
    }
}

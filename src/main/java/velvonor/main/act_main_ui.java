/*
 * Runs the home screen, where four image-and-label pairs open the sessions, settings, device and
 * info screens, and the images grey while pressed. The device entry picks its target from the
 * current connection, so a connected device skips the device list. onCreate ends by requesting
 * storage permission. storagePermissionIsGranted initialises external storage and, on the first
 * run only, offers the help screen. Back closes the application and shows the system home screen.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellarel.am.ggl_device.ConnectedDeviceType;
import com.mellarel.am.ggl_device.GBluetoothDevice;

public class act_main_ui extends BaseActivity
{
    private static final int TRANSPARENT_GREY = Color.argb(0, 185, 185, 185);
    private static final int GREY_COLOUR = Color.argb(155, 185, 185, 185);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Here the base class's onCreate runs before the layout is set.
        this.setContentView(R.layout.layout_main_ui);

        View.OnClickListener onSessionsButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act_main_ui.this, act_sessions_ui.class);
                startActivity(intent);
            }
        };

        View.OnClickListener onSettingsButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act_main_ui.this, act_settings_ui.class);
                startActivity(intent);
            }
        };

        View.OnClickListener onDeviceButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to the device list. A connected panel or HR3 goes to the reader screen,
                // and any other connected type goes to session selection. A device that exists but
                // reports not connected still leads to the device list.
                Class destination = act_multiple_devices.class;
                GBluetoothDevice device = getDeviceManager().getConnectedDevice();
                if (device != null && device.isConnected()) {
                    ConnectedDeviceType type = device.getDeviceType();
                    destination = (type == ConnectedDeviceType.PANEL || type == ConnectedDeviceType.HR3) ?
                                act_hr3_reader_ui.class : act_select_sessions.class;
                }

                Intent intent = new Intent(act_main_ui.this, destination);
                startActivity(intent);
            }
        };

        View.OnClickListener onInfoButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act_main_ui.this, act_app_info.class);
                startActivity(intent);
            }
        };


        final ImageView home_image_sessions = (ImageView) this.findViewById(R.id.home_image_sessions);
        final ImageView home_image_settings = (ImageView) this.findViewById(R.id.home_image_settings);
        final ImageView home_image_device = (ImageView) this.findViewById(R.id.home_image_device);
        final ImageView home_image_info = (ImageView) this.findViewById(R.id.home_image_info);
        TextView home_text_sessions = (TextView) this.findViewById(R.id.home_text_sessions);
        TextView home_text_settings = (TextView) this.findViewById(R.id.home_text_settings);
        TextView home_text_device = (TextView) this.findViewById(R.id.home_text_device);
        TextView home_text_info = (TextView) this.findViewById(R.id.home_text_info);

        // Each image and its text label share one listener, so tapping either opens the same
        // screen.
        home_image_sessions.setOnClickListener(onSessionsButtonTap);
        home_text_sessions.setOnClickListener(onSessionsButtonTap);
        home_image_settings.setOnClickListener(onSettingsButtonTap);
        home_text_settings.setOnClickListener(onSettingsButtonTap);
        home_image_device.setOnClickListener(onDeviceButtonTap);
        home_text_device.setOnClickListener(onDeviceButtonTap);
        home_image_info.setOnClickListener(onInfoButtonTap);
        home_text_info.setOnClickListener(onInfoButtonTap);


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

                // Not consuming the touch lets the click listener still run after the tint
                // changes.
                return false;
            }
        };

        // The touch listener casts its view to ImageView, so it is attached only to the images and
        // never to the text labels.
        home_image_sessions.setOnTouchListener(touchListener);
        home_image_settings.setOnTouchListener(touchListener);
        home_image_device.setOnTouchListener(touchListener);
        home_image_info.setOnTouchListener(touchListener);

        requestStoragePermission();
    }

    @Override
    protected void storagePermissionIsGranted()
    {
        VelvoNorApplication app = (VelvoNorApplication)getApplication();
        // External storage is initialised here, only after the permission has been granted.
        app.InitExternalStorage();

        //If it is the first time the application is used,
        //display a message asking the user
        //if he want to open the help.
        Settings settings = app.getSettings();
        // An empty first-time value marks the first run. The flag is set to "false" and saved
        // before the dialog is shown, so the prompt appears only once even if the user dismisses
        // it.
        if (settings.GetIsFirstTime().compareTo("") == 0) {
            settings.SetIsFirstTime("false");
            settings.SaveSettings();

            android.app.AlertDialog firstTimeUsagePrompt = new android.app.AlertDialog.Builder(this).create();
            firstTimeUsagePrompt.setTitle(this.getString(R.string.show_help));
            firstTimeUsagePrompt.setMessage(this.getString(R.string.first_time_show_help_prompt));

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes opens the help screen; No only closes the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(act_main_ui.this, act_help.class);
                            startActivity(intent);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //Do nothing - will close the popup window.
                            break;
                    }
                }
            };

            firstTimeUsagePrompt.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.general_yes), dialogClickListener);
            firstTimeUsagePrompt.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.general_no), dialogClickListener);
            firstTimeUsagePrompt.show();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        ((VelvoNorApplication)this.getApplication()).Close();
        // After the application is closed, the launcher home screen is started, and
        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }
}

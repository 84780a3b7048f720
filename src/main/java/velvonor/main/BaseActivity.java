/*
 * Shared base for the app's screens, holding the home-button wiring, a modal progress overlay and
 * the runtime-permission flow. onCreate attaches touch and click handling to the connection
 * indicator and home icon, and a click there returns to the main screen. The progress overlay is
 * created once by initializeProgressBar, then shown and hidden; while it is shown the window
 * ignores touches. Each permission request either reaches its granted hook at once, when
 * permission is already held, or goes through onRequestPermissionsResult, which calls the same
 * hook after the user grants it.
 */
package velvonor.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Base activity that implements common functionality for all activities in the app.
 */
public class BaseActivity extends Activity {

	/**
	 * Request code for an activity result, a separate channel from the permission request codes,
	 * so sharing the value 2 with the storage code does not clash.
	 */
	protected static final int REQUEST_ENABLE_BT = 2;
	private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
	private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 2;
	/**
	 * Alpha 0 makes this filter add no tint, which restores the icon after release.
	 */
	private static final int TRANSPARENT_GREY = Color.argb(0, 185, 185, 185);
	/**
	 * Alpha 155 of 255 gives a partly opaque grey tint while the home icon is pressed.
	 */
	private static final int GREY_COLOUR = Color.argb(155, 185, 185, 185);
	private StyledProgressBar mProgressBar;
	private DeviceManager.DeviceStateChangedCallBack mDeviceStateObserver;

	protected DeviceManager getDeviceManager() {
		return ((VelvoNorApplication) getApplication()).getDeviceManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViewById returns null when the current layout has no indicator region, or when no
		// content view is set yet, and in that case no listeners are attached.
		final View connect_lay = findViewById(R.id.connection_indicator_region);
		if(connect_lay != null) {
			final ImageView homeImage = (ImageView) findViewById(R.id.home);
			if(homeImage != null) {
				// Set onTouch and onRelease actions to fade the icon
				View.OnTouchListener fadeImageListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						ImageView homeImage = (ImageView)v;
						if(event.getAction() == MotionEvent.ACTION_DOWN) { // Touched
							homeImage.setColorFilter(GREY_COLOUR);
						}
						else if(event.getAction() == MotionEvent.ACTION_UP) { // Released
							homeImage.setColorFilter(TRANSPARENT_GREY);
						}
						// Returning false leaves the event unconsumed, so the click listener on
						// the indicator region still receives it.
						return false;
					}
				};
				homeImage.setOnTouchListener(fadeImageListener);
			}
			connect_lay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					// CLEAR_TOP with SINGLE_TOP in goBackToScreen brings an existing instance of
					// the target to the front and finishes every activity above it.
					goBackToScreen(act_main_ui.class);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before dropping the reference also clears the not-touchable window flag, and
		// it avoids leaving the dialog attached to a destroyed activity.
		makeProgressBarGone();
		mProgressBar = null;
		super.onDestroy();
	}

	/**
	 * Makes the specified activity the current activity. Old ones are finished.
	 * Currently normally only used to return to the main menu via the home button.
	 * @param className The activity to return to
	 */
	@SuppressWarnings("rawtypes")
	protected void goBackToScreen(Class className) {
		Intent intent = new Intent(this, className);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.go_right_enter, R.anim.go_right_exit);
	}

	void initializeProgressBar() {
		mProgressBar = new StyledProgressBar(this);
	}

	void makeProgressBarVisible() {
		// initializeProgressBar must have run first, because this method dereferences mProgressBar
		// without a null check.
		mProgressBar.show();
		// FLAG_NOT_TOUCHABLE blocks all touch input to the window until makeProgressBarGone clears
		// it.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	void makeProgressBarVisible(String text) {
		mProgressBar.setText(text);
		makeProgressBarVisible();
	}
	
	void makeProgressBarVisible(int resId) {
		mProgressBar.setText(resId);
		makeProgressBarVisible();
	}
	
	void makeProgressBarGone() {
		// The null check lets this run before initializeProgressBar or after onDestroy has
		// released the bar.
		if(mProgressBar != null){
			mProgressBar.dismiss();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	void locationPermissionIsGranted() {
		throw new RuntimeException("Stub!");
	}

	void requestFineLocationPermission() {
		final String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION};
		// When permission is already held, the hook runs right away with no dialog or callback.
		if(ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
			// Device Discoveries requires ACCESS_FINE_LOCATION permission on Android Marshmallow and higher
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
				Utils.ShowMessage(this, R.string.permission, R.string.permission_location_rationale,
						new Utils.MessageCallback() {
							@Override
							public void OnMessageOk() {
								ActivityCompat.requestPermissions(BaseActivity.this, permissions, PERMISSION_REQUEST_FINE_LOCATION);
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_FINE_LOCATION);
			}
		}
		else {
			locationPermissionIsGranted();
		}
	}

	void storagePermissionIsGranted() {
		throw new RuntimeException("Stub!");
	}

	void requestStoragePermission() {
		// Below JELLY_BEAN the permission is treated as granted and the granted hook is called
		// directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			if(ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
				// External Storage (data path) requires WRITE_EXTERNAL_STORAGE permission on Android Marshmallow and higher
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
					Utils.ShowMessage(this, R.string.permission, R.string.permission_storage_rationale,
							new Utils.MessageCallback() {
								@Override
								public void OnMessageOk() {
									ActivityCompat.requestPermissions(BaseActivity.this, permissions, PERMISSION_REQUEST_EXTERNAL_STORAGE);
								}
							});
				}
				else {
					ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_EXTERNAL_STORAGE);
				}
			}
			else {
				storagePermissionIsGranted();
			}
		}
		else {
			// Assume it's already granted on older Android versions
			storagePermissionIsGranted();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_REQUEST_FINE_LOCATION:
				// One permission is requested each time, so exactly one result is expected; an
				// empty array, which Android returns when the request is interrupted, is handled
				// as a denial.
				if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.permission_location_available, Toast.LENGTH_LONG).show();
					locationPermissionIsGranted();
				}
				else {
					Toast.makeText(this, R.string.permission_location_not_granted, Toast.LENGTH_LONG).show();
				}
				break;
			case PERMISSION_REQUEST_EXTERNAL_STORAGE:
				if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.permission_storage_available, Toast.LENGTH_LONG).show();
					storagePermissionIsGranted();
				}
				else {
					// Without the permission the activity is closed once the user confirms
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle("");
					alertDialog.setMessage(this.getString(R.string.permission_storage_not_granted));
					DialogInterface.OnClickListener gotoSettingsListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Only the positive button is set on this dialog, so that is the only
							// case handled.
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									finish();
									break;
							}
						}
					};
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.general_ok), gotoSettingsListener);
					alertDialog.show();
				}
				break;
			default:
				// Codes that are not our own go to the framework's default handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
}

/*
 * Shows the help page from its layout and styles its headings. The main help heading is bold, and
 * the five section headings (main screen, sessions, viewing a session, device and settings) are
 * bold italic.
 */
package velvonor.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class act_help extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.layout_help);

		super.onCreate(savedInstanceState);

		TextView tvHelpHeader = (TextView) findViewById(R.id.help_help_header);

		TextView tvMainScreenHeader = (TextView) findViewById(R.id.help_main_screen_header);

		TextView tvSessionsHeader = (TextView) findViewById(R.id.help_sessions_header);

		TextView tvViewSessionHeader = (TextView) findViewById(R.id.help_view_session_header);

		TextView tvDeviceHeader = (TextView) findViewById(R.id.help_device_header);

		TextView tvSettingsHeader = (TextView) findViewById(R.id.help_settings_header);

		// With a null typeface, setTypeface uses the default font in the given style.
		tvHelpHeader.setTypeface(null, Typeface.BOLD);

		tvMainScreenHeader.setTypeface(null, Typeface.BOLD_ITALIC);

		tvSessionsHeader.setTypeface(null, Typeface.BOLD_ITALIC);

		tvViewSessionHeader.setTypeface(null, Typeface.BOLD_ITALIC);

		tvDeviceHeader.setTypeface(null, Typeface.BOLD_ITALIC);

		tvSettingsHeader.setTypeface(null, Typeface.BOLD_ITALIC);
	}

}

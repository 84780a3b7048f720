package velvonor.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the email composer with files of one folder attached.
 */
public final class EmailFiles
{
	private static final String AUTHORITY = "velvonor.main.fileprovider";

	/**
	 * Starts the chooser for request 123, the code act_select_sessions.onActivityResult answers by
	 * emptying the emails folder.
	 */
	public static void email(Activity activity, String[] to, File folder, List<String> fileNames, String subject, String message)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String fileName : fileNames)
			uris.add(FileProvider.getUriForFile(activity, AUTHORITY, new File(folder, fileName)));

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivityForResult(Intent.createChooser(intent, subject), 123);
	}
}

/*
 * Shows a share menu for the checked sessions and carries out the option picked: email, upload to
 * a web server, or opening the NAIT or NLIS option screens. An upload is a chain of callbacks. For
 * each selected session, animals XML is built on a background thread and posted, then session XML
 * is built and posted, and only after both succeed does a shared static index move on to the next
 * session. Emailing copies each selected CSV into the email folder on a worker thread, then hands
 * the files to the email helper. RunShareMenu and SendSelectedSessions set the static fields that
 * every later callback reads, so a second upload started before the first ends would reset the
 * list and index mid-chain.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mellarel.am.ggl_device.SessionData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class share_options
{
	/**
	 * Static so that the anonymous listeners and worker threads below can reach the activity and
	 * settings. RunShareMenu overwrites them on each call.
	 */
	private static BaseActivity mBaseActivity;
	private static VelvoNorApplication m_application;
	/**
	 * The sessions being uploaded, with m_index as the position of the session currently in
	 * flight. Set by SendSelectedSessions and advanced only by SendSession's success path.
	 */
	private static List<CheckedSession> m_selectedSessionFiles;
	private static int m_index;

	/**
	 * Builds the option labels, collects the checked sessions without duplicates, and shows a
	 * picker. The actual work runs only when the user taps an entry.
	 */
	public static void RunShareMenu(final BaseActivity baseActivity, final VelvoNorApplication application, final ArrayList<CheckedSession> sessions)
	{
		m_application = application;
		mBaseActivity = baseActivity;

		baseActivity.initializeProgressBar();

		final String uri = m_application.getSettings().GetWebServerURI();
		final String uriUser = m_application.getSettings().GetWebServerUsername();
		final String uriPass = m_application.getSettings().GetWebServerPassword();
		// The web upload entry is offered only when a server URI is configured. Username and
		// password may still be empty.
		boolean sendToWeb = !TextUtils.isEmpty(uri);

		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(mBaseActivity.getString(R.string.general_email));

		if (sendToWeb)
		{
			arrayList.add(mBaseActivity.getString(R.string.general_send_to_web));
		}

		// Countries other than these two get only the email entry and, if configured, the web
		// entry.
		switch (m_application.getSettings().GetCountry())
		{
			case AUSTRAILIA:
			{
				arrayList.add(mBaseActivity.getString(R.string.general_nlis_transfer));
				arrayList.add(mBaseActivity.getString(R.string.general_nlis_3rd_party_transfer));
				break;
			}
			case NEW_ZEALAND:
			{
				arrayList.add(mBaseActivity.getString(R.string.general_nait_send));
				arrayList.add(mBaseActivity.getString(R.string.general_nait_receive));
				arrayList.add(mBaseActivity.getString(R.string.general_nait_register));
				break;
			}

			default:
			break;
		}

		// The click handler matches on label text rather than position, so the order of items does
		// not matter to dispatch.
		final CharSequence[] items = new CharSequence[arrayList.size()];
		final List<String> selectedSessionFileNames = new ArrayList<String>();
		final List<String> selectedSessionPaths = new ArrayList<String>();
		final List<CheckedSession> selectedSessionDatas = new ArrayList<CheckedSession>();
		arrayList.toArray(items);

		File sessionsDataPath = AppFiles.getSessionsDataPath();
		// When the sessions folder cannot be resolved, an error is shown and no menu appears. The
		// progress bar has already been initialized at this point.
		if (sessionsDataPath == null)
		{
			Utils.ShowMessage(baseActivity, R.string.general_error, R.string.act_media_not_mounted);
			return;
		}

		for (CheckedSession sessionFile : sessions)
		{
			if (sessionFile.getIsChecked())
			{
				String sessionFilePath = sessionsDataPath.getPath() + sessionFile.getFileName();
				// Deduplicates by full path. For example, two checked entries with the same file
				// name produce one entry in all three parallel lists, which stay the same length.
				if (-1 == selectedSessionPaths.indexOf(sessionFilePath))
				{
					selectedSessionPaths.add(sessionFilePath);
					selectedSessionFileNames.add(sessionFile.getFileName());
					selectedSessionDatas.add(sessionFile);
				}
			}
		}

		// Guarantees the lists are non-empty, which SendSelectedSessions relies on when it reads
		// element 0.
		if (selectedSessionPaths.size() == 0)
		{
			Utils.ShowMessage(mBaseActivity, R.string.general_none_selected, R.string.act_sessions_please_select_more_than_one);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		builder.setTitle(R.string.act_sessions_send_to);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, final int item)
			{
				// Joins the names with a newline after each, so ["a.csv","b.csv"] becomes
				// "a.csv\nb.csv\n". This string is passed as the "filenames" extra to the NAIT and
				// NLIS screens.
				String strSessionFileNames = "";
				for (String sessionFileName : selectedSessionFileNames)
				{
					strSessionFileNames += sessionFileName + "\n";
				}
				if (items[item].equals(mBaseActivity.getString(R.string.general_email)))
				{
					emailSelectedSessions(selectedSessionFileNames);
				}
				else if (items[item].equals(mBaseActivity.getString(R.string.general_send_to_web)))
				{
					// Asks for confirmation before uploading. Only the Yes button starts the
					// chain, with the URI and credentials captured when the menu was built.
					final AlertDialog alertDialog = new AlertDialog.Builder(mBaseActivity).create();
					alertDialog.setTitle(mBaseActivity.getString(R.string.general_confirm));
					final String Msg = mBaseActivity.getString(R.string.share_options_sure_send_sessions);
					alertDialog.setMessage(Msg);
					DialogInterface.OnClickListener listener =
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dlg, int target)
								{
									switch (target)
									{
										case DialogInterface.BUTTON_POSITIVE:
											// Yes
											SendSelectedSessions(uri, uriUser, uriPass, selectedSessionDatas);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											// No
											alertDialog.hide();
											break;
									}
								}
							};
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mBaseActivity.getString(R.string.general_yes), listener);
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mBaseActivity.getString(R.string.general_no), listener);
					alertDialog.show();
				}
				else if (items[item].equals(mBaseActivity.getString(R.string.general_nait_send)))
				{// NZ
					// Every NAIT and NLIS entry requires stored login details first; without them
					// the user is pointed to Settings instead.
					if (CheckLoginDetails() == false)
					{ // NZ
						ShowLoginRequiredDialog(); // NZ
					} // NZ
					else
					{ // NZ
						Intent intent = new Intent(mBaseActivity, act_nait_options.class); // NZ
						intent.putExtra("filenames", strSessionFileNames);
						// Flags are passed as the strings "true"/"false" rather than booleans. The
						// register option sends an empty IsSend.
						intent.putExtra("IsRegister", "false");
						intent.putExtra("IsSend", "true");
						mBaseActivity.startActivity(intent); // NZ
					} // NZ
				}// NZ
				else if (items[item].equals(mBaseActivity.getString(R.string.general_nait_receive)))
				{// NZ
					if (CheckLoginDetails() == false)
					{ // NZ
						ShowLoginRequiredDialog(); // NZ
					} // NZ
					else
					{ // NZ
						Intent intent = new Intent(mBaseActivity, act_nait_options.class); // NZ
						intent.putExtra("filenames", strSessionFileNames);
						intent.putExtra("IsRegister", "false");
						intent.putExtra("IsSend", "false");
						mBaseActivity.startActivity(intent); // NZ
					} // NZ
				}// NZ
				else if (items[item].equals(mBaseActivity.getString(R.string.general_nait_register)))
				{// NZ
					if (CheckLoginDetails() == false)
					{ // NZ
						ShowLoginRequiredDialog(); // NZ
					} // NZ
					else
					{ // NZ
						Intent intent = new Intent(mBaseActivity, act_nait_options.class); // NZ
						intent.putExtra("filenames", strSessionFileNames);
						intent.putExtra("IsRegister", "true");
						intent.putExtra("IsSend", "");
						mBaseActivity.startActivity(intent); // NZ
					} // NZ
				}// NZ
				else if (items[item].equals(mBaseActivity.getString(R.string.general_nlis_transfer)))
				{
					if (!CheckLoginDetails())
					{
						ShowLoginRequiredDialog();
					}
					else
					{
						Intent intent = new Intent(mBaseActivity, act_nlis_options.class);
						intent.putExtra("filenames", strSessionFileNames);
						intent.putExtra("Is3rdParty", "false");
						mBaseActivity.startActivity(intent);
					}
				}
				else if (items[item].equals(mBaseActivity.getString(R.string.general_nlis_3rd_party_transfer)))
				{
					if (CheckLoginDetails() == false)
					{
						ShowLoginRequiredDialog();
					}
					else
					{
						Intent intent = new Intent(mBaseActivity, act_nlis_options.class);
						intent.putExtra("filenames", strSessionFileNames);
						intent.putExtra("Is3rdParty", "true");
						mBaseActivity.startActivity(intent);
					}
				}
			}
		});
		AlertDialog pickSendTo = builder.create();

		pickSendTo.show();
	}

	/**
	 * Returns false when either the stored username or the password is blank after trimming, e.g.
	 * "  ". Calls trim directly, so both getters must return non-null.
	 */
	private static boolean CheckLoginDetails()
	{
		String strUser = m_application.getSettings().GetUserName();
		String strPassword = m_application.getSettings().GetPassword();

		if (strUser.trim().compareTo("") == 0 || strPassword.trim().compareTo("") == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * The Settings button opens the settings screen; OK only hides the dialog.
	 */
	private static void ShowLoginRequiredDialog()
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(mBaseActivity).create();
		alertDialog.setTitle("Login Required");
		alertDialog.setMessage("Login details are required for this transaction, please enter your details in Settings.");
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int target)
					{
						switch (target)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Yes
								Intent intent = new Intent(mBaseActivity, act_settings_ui.class);
								mBaseActivity.startActivity(intent);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// No
								alertDialog.hide();
								break;
						}
					}
				};
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Settings", listener);
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", listener);
		alertDialog.show();
	}

	/**
	 * First half of one session's upload. Builds animals-only XML (createAnimals true,
	 * createSessions false) off the UI thread, posts it to the "animals" endpoint without
	 * overwrite, then continues with SendSession.
	 */
	private static void SendSessionAnimals(final CheckedSession sessionFile, final String uri, final String username, final String password) {

		final OnFinishedCallback finishedAnimalsCallback = new OnFinishedCallback()
		{
			@Override
			public void done(final boolean success, final String msg)
			{
				if (!success)
				{
					// The XML builder calls back from its own thread, so UI work is posted to the
					// UI thread.
					mBaseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBaseActivity.makeProgressBarGone();
							Utils.ShowMessage(mBaseActivity, R.string.general_error, msg);
						}
					});
				}
				else
				{
					new http_sender(new http_sender.SenderCallback() {
						@Override
						public void done(final boolean success, final String msg )
						{
							mBaseActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									if(!success)
									{
										mBaseActivity.makeProgressBarGone();
										Utils.ShowMessage(mBaseActivity, R.string.general_error, msg);
									}
									else
									{
										// m_index has not moved since this session's animals step
										// started, so this picks the same session for its
										// session-data upload.
										SendSession(m_selectedSessionFiles.get(m_index), uri, username, password);
									}
								}
							});
						}
					}).doSend(msg, uri,
							"animals", username, password, false);
				}
			}
			
		};
		new GetXMLStringFromSession(finishedAnimalsCallback).getXML(true, false, sessionFile);
	}
	/**
	 * Second half of one session's upload. Builds session-only XML, posts it to "sessions", and on
	 * success either starts the next session's animals step or shows the final count.
	 */
	private static void SendSession(final CheckedSession sessionFile, final String uri, final String username, final String password) {
		final OnFinishedCallback finishedSessionsCallback = new OnFinishedCallback() {

			@Override
			public void done(boolean success, final String msg) {
				if (!success) {
					// There is a serious problem here because
					// of the way this is currently implemented we have an
					// error we
					// have to abort everything
					mBaseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBaseActivity.makeProgressBarGone();
							Utils.ShowMessage(mBaseActivity, R.string.general_error, msg);
						}
					});
					// Any failure stops the whole chain. Later sessions are not attempted, and
					// m_index stays on the failed session.
					return;
				} else {
					http_sender httpSender = new http_sender(new http_sender.SenderCallback() {
						@Override
						public void done(boolean success, final String msg )
						{
							mBaseActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									if(!success)
									{
										mBaseActivity.makeProgressBarGone();
										Utils.ShowMessage(mBaseActivity, R.string.general_error, msg);
									}
									else
									{
										// Example with 3 sessions: index 0 sends animals then
										// session, moves to 1, and so on. After the third session
										// the index is 3, which equals the size, so the summary
										// reports 3 sessions sent.
										m_index++;
										if(m_index < m_selectedSessionFiles.size())
										{
											SendSessionAnimals(m_selectedSessionFiles.get(m_index), uri, username, password);
										}
										else
										{
											mBaseActivity.makeProgressBarGone();
											
											final AlertDialog alertDialog = new AlertDialog.Builder(mBaseActivity).create();
											alertDialog.setTitle("");
											final String Msg = mBaseActivity.getString(R.string.general_sent) + " " + Integer.toString(m_selectedSessionFiles.size()) + " " + mBaseActivity.getString(R.string.general_sessions_to_the_web);
											alertDialog.setMessage(Msg);
											DialogInterface.OnClickListener listener =
													new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dlg, int target)
														{
															switch (target)
															{
																case DialogInterface.BUTTON_POSITIVE:
																	alertDialog.hide();
																	break;
															}
														}
													};
											alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mBaseActivity.getString(R.string.general_ok), listener);
											alertDialog.show();
										}
									}
								}
							});
						}
					});
					
					// Read at send time, so the current settings value applies to each session's
					// upload.
					boolean overwrite =m_application.getSettings().GetOverwriteSessionOnUpload();

					httpSender.doSend(msg,uri, "sessions", username, password,overwrite);
				}
				
			}
		};
		final GetXMLStringFromSession xmlStringCreator = new GetXMLStringFromSession(finishedSessionsCallback);
		xmlStringCreator.getXML(false, true, sessionFile);
	}
	
	/**
	 * Starts an upload chain by replacing the shared list and resetting the index. The caller must
	 * pass a non-empty list, since element 0 is read at once.
	 */
	private static void SendSelectedSessions(final String uri, final String username,
			final String password, final List<CheckedSession> selectedSessionDatas) 
	{
		m_selectedSessionFiles = selectedSessionDatas;
		m_index = 0;		
		mBaseActivity.makeProgressBarVisible(R.string.general_please_wait);
		SendSessionAnimals(selectedSessionDatas.get(m_index), uri, username, password);
	}
	
	/**
	 * Copies the selected CSVs into the email folder on a worker thread. When the copy finishes,
	 * the email helper is opened with those files and a body listing their names.
	 */
	private static void emailSelectedSessions(final List<String> selectedSessionFiles)
	{
		PrepareEmailAttachmentThreadCallback callback = new PrepareEmailAttachmentThreadCallback()
		{
			public void OnDone()
			{
				mBaseActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mBaseActivity.makeProgressBarGone();
						// No recipient is filled in; the user chooses one in the email app.
						String[] to = {""};
						String subject = mBaseActivity.getString(R.string.act_sessions_session_files);
						String message = mBaseActivity.getString(R.string.act_sessions_Files_been_downloaded);
						message += "\n\n" + TextUtils.join("\n", selectedSessionFiles);
						File emailDataPath = AppFiles.getEmailDataPath(mBaseActivity);
						EmailFiles.email(mBaseActivity, to, emailDataPath, selectedSessionFiles, subject, message);
					}
				});
			}

			public void OnError(Exception e)
			{
				mBaseActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						mBaseActivity.makeProgressBarGone();
						Utils.ShowMessage(mBaseActivity, R.string.general_error, R.string.act_sessions_error_getting);
					}
				});

			}
		};

		// The progress bar is shown before the thread starts, because both callbacks hide it when
		// they finish.
		PrepareEmailAttachmentThread thread = new PrepareEmailAttachmentThread(selectedSessionFiles, callback);
		mBaseActivity.makeProgressBarVisible(R.string.act_sessions_preparing_files);
		thread.start();
	}

	/**
	 * Worker that re-writes each selected session CSV into the email folder under the same file
	 * name. It then reports success or failure once through the callback.
	 */
	private static class PrepareEmailAttachmentThread extends Thread
	{
		private final List<String> mSelectedSessionFiles;
		private final PrepareEmailAttachmentThreadCallback mCallback;

		PrepareEmailAttachmentThread(List<String> selectedSessionFiles, PrepareEmailAttachmentThreadCallback callback)
		{
			mSelectedSessionFiles = selectedSessionFiles;
			mCallback = callback;
		}

		public void run()
		{
			try
			{
				File sessionsDataPath = AppFiles.getSessionsDataPath();
				File emailDataPath = AppFiles.getEmailDataPath(mBaseActivity);

				for (String sessionFileName : mSelectedSessionFiles)
				{
					SessionData sessionData = new SessionData();
					File csvSessionFile = new File(sessionsDataPath, sessionFileName);
					File emailCSVSessionFile = new File(emailDataPath, sessionFileName);
					// Any earlier copy is removed before the new one is written.
					AppFiles.deleteFile(emailCSVSessionFile);
					sessionData.LoadFromCSV(csvSessionFile, true);
					sessionData.WriteToCSV(emailCSVSessionFile, true);
				}

				if (mCallback != null)
					mCallback.OnDone();
			}
			catch (Exception e)
			{
				if (mCallback != null)
					mCallback.OnError(e);
			}
		}
	}

	/**
	 * Both methods are called from the worker thread, so implementations must move UI work to the
	 * UI thread themselves.
	 */
	private interface PrepareEmailAttachmentThreadCallback
	{
		void OnDone();
		void OnError(Exception e);
	}

	/**
	 * Reloads every plain file in the sessions folder as a checked session into the shared list,
	 * clearing it first. Files that throw IOException while loading are logged and skipped. Being
	 * a non-static inner class, it needs a share_options instance to be created.
	 */
	private class GetSessionsThread extends Thread
	{
		private final GetSessionsCallback mCallback;

		GetSessionsThread(GetSessionsCallback callback)
		{
			mCallback = callback;
		}

		public void run()
		{
			try
			{
				Utils.logMsg(Log.INFO, "GetSessionsThread", "Start getting sessions");
				share_options.m_selectedSessionFiles.clear();

				File sessionsDataPath = AppFiles.getSessionsDataPath();
				if (sessionsDataPath == null)
				{
					Utils.ShowMessage(mBaseActivity, R.string.general_error, R.string.act_media_not_mounted);
					return;
				}

				File[] sessionFiles = sessionsDataPath.listFiles();

				// listFiles returns null when the path is not a readable folder; in that case the
				// list is left empty and success is still reported.
				if (sessionFiles != null)
				{
					for (final File sessionFile : sessionFiles)
					{
						if (!sessionFile.isDirectory())
						{
							String fileName = sessionFile.getName();
							try
							{
								SessionData sessionData = new SessionData();
								sessionData.LoadFromCSV(sessionFile, false);
								CheckedSession session = new CheckedSession(fileName, sessionData, true);
								share_options.m_selectedSessionFiles.add(session);
							}
							catch (IOException e)
							{
								Utils.logMsg(Log.INFO, "GetSessionsThread", "Invalid CSV session file. " + fileName);
							}
						}
					}
				}

				Utils.logMsg(Log.INFO, "GetSessionsThread", "End getting sessions");
				if (mCallback != null)
					mCallback.OnGetSessions();
			}
			catch (Exception e)
			{
				if (mCallback != null)
					mCallback.OnError(e);
			}
		}
	}

	/**
	 * In this file, the second argument carries the generated XML text on success and an error
	 * message on failure.
	 */
	public static interface OnFinishedCallback
	{
		void done(boolean success, String msgOrFileName);
	}

	/**
	 * Thread that turns one session CSV into an XML string and hands it to the callback from the
	 * background thread. Since a Thread can be started only once, each instance serves a single
	 * getXML call.
	 */
	private static class GetXMLStringFromSession extends Thread {
		private CheckedSession m_selectedSessionFile;
		private boolean m_createSessions = false;
		private boolean m_createAnimals = false; 
		
		private final OnFinishedCallback m_callback;
		public GetXMLStringFromSession(OnFinishedCallback cb)
		{
			m_callback = cb;
		}
		
		/**
		 * Stores the request and then starts the thread, so the fields are set before run reads
		 * them.
		 */
		public void getXML(
				boolean createAnimals,
				boolean createSessions,
				CheckedSession selectedSessionFile)
		{
			m_selectedSessionFile = selectedSessionFile;
			m_createSessions = createSessions;
			m_createAnimals = createAnimals;
			
			start();
		}
		
		public void run()
		{
			try{
				File emailDataPath = AppFiles.getEmailDataPath(mBaseActivity);
				if (!emailDataPath.exists())
					emailDataPath.mkdirs();
				
				SessionData sessionData = new SessionData();
				File csvSessionFile = new File(AppFiles.getSessionsDataPath(), m_selectedSessionFile.getFileName());
				// The XML file takes the CSV's file name inside the web data folder, built by
				// plain string concatenation.
				String xmlFilePath = AppFiles.getWebDataPath() + m_selectedSessionFile.getFileName();
				File emailXmlSessionFile = new File(xmlFilePath);
				
				// The old file is removed so that the read-back below reflects only this write.
				if(emailXmlSessionFile.exists())
					emailXmlSessionFile.delete();
				
				try
				{
					sessionData.LoadFromCSV(csvSessionFile, true);
				} catch (IOException e) 
				{ 
					// A load failure reports a fixed message and skips writing the XML.
					m_callback.done(false, mBaseActivity.getString(R.string.share_options_failed_to_load_file));
					return;
				}
				
				// WriteToXML returns whether the file was written. Only then is the file read back
				// into memory.
				if(sessionData.WriteToXML(1.0, xmlFilePath,
						m_createAnimals, m_createSessions))
				{
					BufferedReader reader = new BufferedReader(new FileReader(xmlFilePath));
					StringBuilder sb = new StringBuilder();
					try {
					    String line = reader.readLine();
					    // Re-adds a newline after every line read, including the last, so the
					    // string ends with '\n' even when the file did not.
					    while (line != null) {
					        sb.append(line);
					        sb.append('\n');
					        line = reader.readLine();
					    }
					} finally {
						reader.close();
					}
					String xmlString = sb.toString();
					
					m_callback.done(true, xmlString);
				}
				else
				{
					m_callback.done(false,mBaseActivity.getString(R.string.share_options_failed_to_create_file));
				}
			} catch (Exception e)
			{
				// Any other failure is reported with the exception's message, which may be null.
				m_callback.done(false, e.getMessage());
			}
		}
	}

	/**
	 * Callback for GetSessionsThread: OnGetSessions after the folder scan finishes, OnError if the
	 * scan throws.
	 */
	private interface GetSessionsCallback
	{
		void OnError(Exception e);
		void OnGetSessions();
	}

}

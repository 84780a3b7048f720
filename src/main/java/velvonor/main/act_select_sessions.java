/*
 * Shows the sessions stored on the connected Bluetooth reader or scale. The user can check some of
 * them and then download them as CSV files, download and share them, or delete them from the
 * device. Loading runs on a GetSessionsThread whose device callbacks post results to the UI
 * thread, where m_Sessions is filled, sorted and bound to a ListViewItem adapter. Each operation
 * first snapshots the checked sessions into m_SelectedSessions and resets m_Index and m_Count. The
 * download or delete helpers then handle one session at a time and call themselves again from the
 * device callback until the snapshot is used up or a timeout or error stops the chain.
 */
package velvonor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mellarel.am.ggl_device.ConnectedDeviceType;
import com.mellarel.am.ggl_device.GBluetoothDevice;
import com.mellarel.am.ggl_device.HR45Reader;
import com.mellarel.am.ggl_device.SessionData;
import com.mellarel.am.ggl_device.TWxScale;
import com.mellarel.am.ggl_device.WeighScale;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * Relies on BaseActivity for getDeviceManager, the progress-bar helpers and goBackToScreen. Device
 * callbacks post their work with runOnUiThread before touching the list and counter fields below.
 */
public class act_select_sessions extends BaseActivity  {

	/**
	 * Alpha 0 makes this tint invisible, so applying it clears the pressed look.
	 */
	private static final int TRANSPARENT_GREY = Color.argb(0, 185, 185, 185);
	/**
	 * Semi-transparent grey (alpha 155 of 255) laid over a button while it is held down.
	 */
	private static final int GREY_COLOUR = Color.argb(155, 185, 185, 185);

	private TextView m_HeaderText;
	private ImageView m_DownloadButton;
	private ImageView m_DeleteButton;
	private ImageView m_SendButton;
	private ImageView m_DisconnectButton;
	/**
	 * Rebuilt on every list load; delete completion calls resetCheckedCount on whichever instance
	 * is current at that moment.
	 */
	private ListViewItem m_ListAdapter;
	private ListView m_ListView;

	/**
	 * Sessions reported by the device, sorted for display and handed to the adapter through
	 * setSessionData; their checked flags are what doOperation reads to build the selection.
	 */
	private ArrayList<CheckedSession> m_Sessions = new ArrayList<CheckedSession>();
	/**
	 * Snapshot of the checked sessions taken by doOperation; null until the first operation, then
	 * walked by m_Index in the download and delete chains.
	 */
	private ArrayList<CheckedSession> m_SelectedSessions = null;

	/**
	 * Position in m_SelectedSessions of the session currently being processed.
	 */
	private int m_Index = 0;
	/**
	 * Sessions finished so far in the current operation; doOperation resets this and m_Index to
	 * zero.
	 */
	private int m_Count = 0;

	/**
	 * Progress ticks for the session being downloaded and the weight count it should reach; both
	 * feed the progress text, e.g. 5 of 20.
	 */
	private int m_animalCount = 0;
	private int m_totalAnimalCount = 0;
	/**
	 * Chosen by the three action buttons; downloadAndSend runs the same download chain as
	 * download, with sendEmail true.
	 */
	private enum Operation {
		download,
		delete,
		downloadAndSend
	}

	/**
	 * Kept in a field so that onDestroy can remove the same instance that onCreate registered.
	 */
	private DeviceManager.DeviceStateChangedCallBack mObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_select_sessions);
		super.onCreate(savedInstanceState);

		initializeProgressBar();

		getDeviceManager().setWorkMode(GBluetoothDevice.WorkMode.Download);

		m_ListView = (ListView) findViewById(R.id.listview_select_sessions);
		m_HeaderText = (TextView) findViewById(R.id.select_sessions_header);

		final VelvoNorApplication app = (VelvoNorApplication) this.getApplication();

		m_DownloadButton = (ImageView) findViewById(R.id.download_button_select_sessions);
		m_DownloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doOperation(Operation.download);
			}
		});

		m_DeleteButton = (ImageView) findViewById(R.id.delete_button_select_sessions);
		m_DeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doOperation(Operation.delete);
			}
		});

		m_SendButton = (ImageView) findViewById(R.id.delete_button_share_sessions);
		m_SendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doOperation(Operation.downloadAndSend);
			}
		});

		m_DisconnectButton = (ImageView) findViewById(R.id.disconnect_button_select_sessions);
		m_DisconnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the manager then reports DeviceDisconnected, the observer below closes this
				// screen.
				getDeviceManager().disconnect();
			}
		});

		mObserver = new DeviceManager.DeviceStateChangedCallBack() {
			@Override
			public void onDeviceStateChanged(DeviceManager.ChangeType type) {
				// The device is read again, so a disconnect event closes the screen only when no
				// connected device remains.
				final GBluetoothDevice device = getDeviceManager().getConnectedDevice();
				if (type == DeviceManager.ChangeType.DeviceDisconnected) {
					if (device == null || !device.isConnected()) {
						// The toast, finish and navigation are posted to the UI thread because
						// this callback is not bound to it.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(act_select_sessions.this, R.string.act_device_disconnected,
										Toast.LENGTH_LONG).show();
								act_select_sessions.this.finish();
								goBackToScreen(act_multiple_devices.class);
							}
						});
					}
				}
			}

			@Override
			public String toString() {
				return "DeviceActivity.DeviceManager.DeviceStateChangedCallBack";
			}
		};

		// Paired with deleteObserver in onDestroy.
		getDeviceManager().addObserver(mObserver);

		// Long-pressing the list opens the select all / deselect all menu built in
		// onCreateContextMenu.
		registerForContextMenu(m_ListView);

		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView imageButton = (ImageView) v;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Set the button's appearance
					imageButton.setColorFilter(GREY_COLOUR);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Reset the button's appearance
					imageButton.setColorFilter(TRANSPARENT_GREY);
				}
				// Returning false leaves the event unconsumed, so the click listeners set above
				// still fire.
				return false;
			}
		};

		m_DownloadButton.setOnTouchListener(touchListener);
		m_DeleteButton.setOnTouchListener(touchListener);
		m_SendButton.setOnTouchListener(touchListener);
		m_DisconnectButton.setOnTouchListener(touchListener);
		// With nothing checked yet, the header shows only the total and the action buttons stay
		// hidden until the user checks sessions.
		UpdateDisplay(0);
		RefreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		getDeviceManager().deleteObserver(mObserver);
	}

	/**
	 * Items are added without ids, so onContextItemSelected tells them apart by comparing titles.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(getString(R.string.general_select_all));
		menu.add(getString(R.string.general_deselect_all));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Titles are matched against the same string resources used to build the menu; select all
		// shows count/total with the count equal to the adapter size.
		if (item.getTitle().toString().compareTo(getString(R.string.general_select_all)) == 0) {
			m_ListAdapter.checkAll(true);
			UpdateDisplay(m_ListAdapter.getCount());
		} else if (item.getTitle().toString().compareTo(getString(R.string.general_deselect_all)) == 0) {
			m_ListAdapter.checkAll(false);
			UpdateDisplay(0);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// The base back handling runs first, then goBackToScreen moves to the main screen.
		super.onBackPressed();
		goBackToScreen(act_main_ui.class);
	}

	/**
	 * Does nothing when no device is connected. For an HR45 reader whose device info has not been
	 * read yet, it fetches the version first. It then requests the session list whether that fetch
	 * succeeds or fails, on the UI thread in both cases.
	 */
	private void RefreshList()
	{
		GBluetoothDevice device = getDeviceManager().getConnectedDevice();

		if (device != null && device.isConnected()) {
			if (device.getDeviceInfo() == null && ConnectedDeviceType.HR45.contains(device.getDeviceType())) {
				((HR45Reader) device).GetVersion(new GBluetoothDevice.GetVersionFinishCallback() {

					@Override
					public void getVersionFailed(Exception e) {
						runOnUiThread(new Runnable() {
							public void run() {
								GetSessionsList();
							}
						});
					}

					@Override
					public void getVersionSuccess() {
						runOnUiThread(new Runnable() {
							public void run() {
								GetSessionsList();
							}
						});
					}
				});
			} else {
				GetSessionsList();
			}
		}
	}
	
	/**
	 * Reports that m_Sessions has been filled on the UI thread, or that listing the sessions
	 * failed.
	 */
	private interface GetSessionsCallback
	{
		void OnGetSessions();
		void OnError(Exception ex);
	}
	
	/**
	 * Background worker that asks the connected device for its session list. The device answers
	 * through callbacks, and every change to m_Sessions is posted to the UI thread.
	 */
	private class GetSessionsThread extends Thread
	{
		private GetSessionsCallback m_callback;
		
		public GetSessionsThread(GetSessionsCallback callback) {
			m_callback = callback;
		}
		
		public void run() 
		{
			try {
				GBluetoothDevice device = getDeviceManager().getConnectedDevice();
				if (device == null || !device.isConnected())
					return;

				// Cleared on the UI thread, which reads m_Sessions through the list's adapter.
				runOnUiThread(new Runnable() {
					public void run() {
						// Both this clear and the later additions are posted from non-UI threads,
						// so they run in posting order and the old entries are gone before new
						// ones arrive.
						m_Sessions.clear();
					}
				});

				// HR4, HR5 and the newer weigh scales share one callback and a downloadSessions
				// call; the WS scale uses downloadSessionList instead.
				EnumSet<ConnectedDeviceType> deviceSet = EnumSet.of(ConnectedDeviceType.HR4, ConnectedDeviceType.HR5);
				deviceSet.addAll(ConnectedDeviceType.NewWeighScales);

				if (deviceSet.contains(device.getDeviceType())) {

					// Only getSessionList produces data here; getSessionInformation answers false
					// because this thread asks only for the list.
					GBluetoothDevice.DownloadSessionsCallback callback = new GBluetoothDevice.DownloadSessionsCallback() {

						@Override
						public boolean getSessionList(final List<SessionData> sessions,
								final boolean timeoutReached) {
							runOnUiThread(new Runnable() {
								public void run() {
									// Every listed session starts unchecked and is labelled with
									// its display name plus .csv.
									for (SessionData session : sessions) {
										m_Sessions.add(new CheckedSession(session.GetDisplayName() + ".csv", session,
												false));
									}

									// On a timeout, the sessions that did arrive are kept, and the
									// warning reports how many there are, e.g. 7.
									if (timeoutReached) {
										Utils.ShowMessage(act_select_sessions.this,
												R.string.general_warning,
												getString(R.string.act_select_sessions_not_all_session_downloaded1) + " "
														+ m_Sessions.size()
														+ getString(R.string.act_select_sessions_not_all_session_downloaded2));
									}

									if (m_Sessions.size() == 0) {
										Toast.makeText(act_select_sessions.this,
												R.string.act_select_sessions_no_sessions_downloaded, Toast.LENGTH_LONG)
												.show();
									}

									// Hands over to the callback from GetSessionsList, which sorts
									// and binds the list.
									if (m_callback != null) {
										m_callback.OnGetSessions();
									}

								}
							});
							return true;
						}

						@Override
						public boolean getSessionInformation(SessionData data, boolean isFullSession, boolean timeoutReached) {
							return false;
						}

						@Override
						public void downloadFailed(final Exception cause) {
							// Failures go to OnError, which hides the progress bar and shows the
							// exception message.
							m_callback.OnError(cause);
						}
					};

					// The cast follows the device type checked above: readers to HR45Reader, new
					// scales to TWxScale.
					if (device.getDeviceType() == ConnectedDeviceType.HR4 || device.getDeviceType() == ConnectedDeviceType.HR5) {
						((HR45Reader)device).downloadSessions(callback);
					} else if (ConnectedDeviceType.NewWeighScales.contains(device.getDeviceType())) {
						((TWxScale)device).downloadSessions(callback);
					}
				} else if (device.getDeviceType() == ConnectedDeviceType.WS) {

					((WeighScale)device).downloadSessionList(new GBluetoothDevice.DownloadSessionsCallback() {

						// Same handling as the reader callback above: unchecked .csv entries, a
						// timeout warning, a toast when empty, then OnGetSessions.
						@Override
						public boolean getSessionList(final List<SessionData> sessions,
								final boolean timeoutReached) {
							runOnUiThread(new Runnable() {
								public void run() {
									for (SessionData session : sessions) {
										m_Sessions.add(new CheckedSession(session.GetDisplayName() + ".csv", session,
												false));
									}

									if (timeoutReached) {
										Utils.ShowMessage(act_select_sessions.this,
												R.string.general_warning,
												getString(R.string.act_select_sessions_not_all_session_downloaded1) + " "
														+ m_Sessions.size()
														+ getString(R.string.act_select_sessions_not_all_session_downloaded2));
									}

									if (m_Sessions.size() == 0) {
										Toast.makeText(act_select_sessions.this,
												R.string.act_select_sessions_no_sessions_downloaded, Toast.LENGTH_LONG)
												.show();
									}

									if (m_callback != null)
									{
										m_callback.OnGetSessions();
									}

								}
							});
							return true;
						}

						@Override
						public boolean getSessionInformation(SessionData data, boolean isFullSession, boolean timeoutReached) {
							return false;
						}

						@Override
						public void downloadFailed(final Exception cause) {
							m_callback.OnError(cause);
						}
					}, new GBluetoothDevice.OnProgressCallback() {
						// Per-item progress is not shown while the list is being fetched.
						@Override
						public void onProgress(int progress) {
						}
					});
				}
			} catch (final Exception e) {
				// Exceptions thrown while issuing the request are reported the same way as
				// download failures.
				if (m_callback != null)
				{
					m_callback.OnError(e);
				}
			}
		}
	}

	/**
	 * Shows the progress bar, hides the list and starts GetSessionsThread. Its callback, run on
	 * the UI thread, sorts the sessions, builds a new adapter, hides the progress bar and recounts
	 * the checked items.
	 */
	private void GetSessionsList() {
		
		makeProgressBarVisible(R.string.act_select_sessions_getting);

		m_ListView.setVisibility(View.GONE);

		GetSessionsThread thread = new GetSessionsThread(new GetSessionsCallback() {
	
			@Override
			public void OnGetSessions() {
				
				runOnUiThread(new Runnable() {
					public void run() {
						// When the device has no sessions, the list view stays hidden; the header
						// still updates to a total of 0.
						final int count = m_Sessions.size();
						if (count > 0) {

							// The comparator calls arg1.compare(arg0), which reverses the order
							// that CheckedSession.compare defines.
							Collections.sort(m_Sessions, new Comparator<CheckedSession>() {
								@Override
								public int compare(CheckedSession arg0, CheckedSession arg1) {
									return arg1.compare(arg0);
								}
							});

							m_ListView.setVisibility(View.VISIBLE);
						}

						// Sessions are recreated unchecked on each load and a fresh adapter is
						// built, so earlier checks do not carry over.
						m_ListAdapter = new ListViewItem(act_select_sessions.this, null,
								new ListViewItem.SessionItemOnCheck() {

									@Override
									public void OnCheck(int position, boolean isChecked) {
										// Every check change recomputes the header and button
										// visibility from the adapter's checked count.
										act_select_sessions.this.UpdateDisplay(m_ListAdapter
												.getCheckCount());
									}
								}, R.drawable.session_item);

						m_ListAdapter.setSessionData(m_Sessions);
						m_ListView.setAdapter(m_ListAdapter);

						m_ListView.setItemsCanFocus(false);
						m_ListView.setTextFilterEnabled(true);

						makeProgressBarGone();

						// Counts the checks from the data rather than assuming zero; after a fresh
						// load every item was added unchecked, so this is normally 0.
						int checkedCount = 0;
						for (int i = 0; i < m_Sessions.size(); i++) {
							if (m_Sessions.get(i).getIsChecked()) {
								checkedCount++;
							}
						}
						act_select_sessions.this.UpdateDisplay(checkedCount);
					}
				});
			}
	
			@Override
			public void OnError(final Exception ex) {

				// Posted because OnError is called from device callbacks or from GetSessionsThread
				// itself, not from the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						makeProgressBarGone();
						Utils.ShowMessage(act_select_sessions.this,
								R.string.act_select_sessions_error_getting, ex.getMessage());
					}
				});			
			}
		});
		
		thread.start();
	}

	/**
	 * Example: 3 of 10 checked gives a header ending (3/10) with all four buttons shown; 0 gives
	 * (10) with only Disconnect visible. INVISIBLE keeps the hidden buttons' space in the row. A
	 * negative count changes neither the text nor the visibility, only the layout params.
	 */
	private void UpdateDisplay(int checkedCount) {
		// Four equal 0.25 weights split the table row evenly among the buttons; fresh params are
		// applied on every call.
		TableRow.LayoutParams p1 = null, p2 = null, p3 = null, p4 = null;
		p1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
		p2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
		p3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
		p4 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT, 0.25f);

		if (checkedCount == 0) {
			m_HeaderText.setText(getString(R.string.act_select_sessions_sessions_on_device) + " ("
					+ Integer.toString(m_Sessions.size()) + ")");
			m_DownloadButton.setVisibility(View.INVISIBLE);
			m_SendButton.setVisibility(View.INVISIBLE);
			m_DeleteButton.setVisibility(View.INVISIBLE);
			m_DisconnectButton.setVisibility(View.VISIBLE);
		} else if (checkedCount > 0) {
			m_HeaderText.setText(getString(R.string.act_select_sessions_sessions_on_device) + " ("
					+ Integer.toString(checkedCount) + "/"
					+ Integer.toString(m_Sessions.size()) + ")");
			m_DownloadButton.setVisibility(View.VISIBLE);
			m_SendButton.setVisibility(View.VISIBLE);
			m_DeleteButton.setVisibility(View.VISIBLE);
			m_DisconnectButton.setVisibility(View.VISIBLE);
		}

		m_DownloadButton.setLayoutParams(p1);
		m_SendButton.setLayoutParams(p2);
		m_DeleteButton.setLayoutParams(p3);
		m_DisconnectButton.setLayoutParams(p4);
	}

	/**
	 * Starts downloading one WS session and returns false on every path; the outcome arrives
	 * through the callbacks. Each successful save advances m_Index and calls this method again for
	 * the next selected session, so the selection downloads one session after another.
	 */
	private boolean downloadWSSession(final CheckedSession cs,
			final boolean sendEmail) {
		m_animalCount = 0;
		// Total shown in the progress text; each onProgress call counts one more animal towards
		// it.
		m_totalAnimalCount = cs.getSession().GetWeightCount();

		final VelvoNorApplication app = (VelvoNorApplication)
				this.getApplication();

		WeighScale device = (WeighScale) getDeviceManager().getConnectedDevice();
		if (device == null || !device.isConnected())
			return false;

		device.downloadSession(cs.getSession().GetSessionId(),
				new GBluetoothDevice.DownloadSessionsCallback() {

					@Override
					public boolean getSessionList(List<SessionData> sessions,
							boolean timeoutReached) {
						// not implemented
						return false;
					}

					@Override
					public void downloadFailed(final Exception cause) {
						makeProgressBarGone();
						runOnUiThread(new Runnable() {
							public void run() {

								Utils.ShowMessage(act_select_sessions.this,
										R.string.act_select_sessions_no_scale,
										R.string.act_select_sessions_cannot_connect_scale);
							}
						});
					}

					@Override
					public boolean getSessionInformation(final SessionData data, boolean isFullSession, final boolean timeoutReached) {
						runOnUiThread(new Runnable() {
							public void run() {
								
								
								// The downloaded data takes its name and start date from the
								// listed entry before the file name is derived.
								if (cs.getSession() != null) {
									data.SetName(cs.getSession().GetName());
									data.SetStartDate(cs.getSession().GetStartDate());
								}

								// The name goes through getUniqueSessionName for the sessions data
								// path, and the same name and start date then build the CSV file.
								data.SetName(AppFiles.getUniqueSessionName(AppFiles.getSessionsDataPath(), data.GetName(), data.GetStartDate(), "csv"));

								File file = AppFiles.getSessionFile(AppFiles.getSessionsDataPath(), data.GetName(), data.GetStartDate(), "csv");

								// m_SelectedSessions holds these same CheckedSession objects and
								// is what the share menu receives, so it sees the saved file
								// names.
								cs.setFileName(file.getName());

								// A write failure stops the chain: no later session is started and
								// no share menu appears.
								try {
									SaveSession(data, file);
								} catch (IOException e) {
									makeProgressBarGone();
									Utils.ShowMessage(
											act_select_sessions.this,
											R.string.general_error,
											getString(R.string.act_select_sessions_failed_to_create1) + " "
													+ data.GetDisplayName()
													+ getString(R.string.act_select_sessions_failed_to_create2));
									return;
								}

								// Counted before the timeout check, so a session saved just as the
								// timeout hit is included in the warning's count.
								m_Count++;

								if (timeoutReached) {
									makeProgressBarGone();
									Utils.ShowMessage(
											act_select_sessions.this,
											R.string.general_warning,
											getString(R.string.act_select_sessions_not_all_session_downloaded1) + " " + Integer.toString(m_Count)
													+ getString(R.string.act_select_sessions_not_all_session_downloaded2));
									return;
								}

								// Example: with 3 selected, the callback for index 0 moves to 1
								// and starts the second download; after index 2, m_Index becomes 3
								// and the summary runs.
								m_Index++;

								if (m_Index < m_SelectedSessions.size()) {
									downloadWSSession(m_SelectedSessions.get(m_Index),
											sendEmail);
								} else {
									makeProgressBarGone();

									// The summary toast uses one text for a single session;
									// otherwise it shows the count followed by the downloaded
									// string.
									switch (m_Count) {
									case 0:
										Toast.makeText(
												act_select_sessions.this,
												R.string.act_select_sessions_none_downloaded,
												Toast.LENGTH_LONG).show();
										break;
									case 1:
										Toast.makeText(
												act_select_sessions.this,
												R.string.act_select_sessions_one_downloaded,
												Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(
												act_select_sessions.this,
												Integer.toString(m_Count)
														+ " "
														+ getString(R.string.act_select_sessions_downloaded),
												Toast.LENGTH_LONG).show();
									}

									boolean success = true;
									if (m_Count == 0)
										success = false;

									// The share menu opens only for downloadAndSend, and only when
									// at least one session was saved.
									if (sendEmail & success)
										share_options.RunShareMenu(act_select_sessions.this, app, m_SelectedSessions);
								}
							}
						});
						return true;
					}
		}, new GBluetoothDevice.OnProgressCallback() {

			@Override
			public void onProgress(int progress) {
				// Each call adds one animal whatever the progress value is. m_Count + 1 is the
				// number of the session in progress; for example, the 2nd of 3 sessions at its 5th
				// animal of 20 puts 2, 3, 5 and 20 in the text.
				runOnUiThread(new Runnable() {
					public void run() {
						m_animalCount++;

						makeProgressBarVisible(getString(R.string.act_select_sessions_downloading_session1)
								+ " "
								+ Integer.toString(m_Count + 1)
								+ " "
								+ getString(R.string.act_select_sessions_downloading_session2)
								+ " "
								+ Integer.toString(m_SelectedSessions.size())
								+ " "
								+ getString(R.string.act_select_sessions_downloading_session3)
								+ " "
								+ Integer.toString(m_animalCount)
								+ " "
								+ getString(R.string.act_select_sessions_downloading_session4)
								+ " "
								+ Integer.toString(m_totalAnimalCount) + ")");
					}
				});
			}
		});

		return false;
	}
	
	/**
	 * The CSV is written first, so a backup is made only after the main file was written without
	 * an exception.
	 */
	private void SaveSession(SessionData data, File file) throws IOException {
		data.WriteToCSV(file, false);
		AppFiles.createBackup(data, file);
	}

	/**
	 * Deletes one WS session and, from the callback, the next one; it returns false on every path.
	 * m_Count and m_Index both rise once per confirmed deletion, and the chain ends when m_Index
	 * reaches the selection size.
	 */
	private boolean deleteWSSession(final CheckedSession cs) {
		WeighScale device = (WeighScale) getDeviceManager().getConnectedDevice();
		if (device == null || !device.isConnected())
			return false;

		device.deleteSession(cs.getSession().GetSessionId(),
				new GBluetoothDevice.DeleteSessionsCallback() {

					@Override
					public boolean sessionDeleted(final boolean timeoutReached) {
						runOnUiThread(new Runnable() {
							public void run() {
								// A timeout ends the chain at once; sessions already deleted stay
								// deleted, and the list is not reloaded.
								if (timeoutReached) {
									makeProgressBarGone();
									Utils.ShowMessage(
											act_select_sessions.this,
											R.string.general_warning,
											R.string.act_select_sessions_not_all_deleted);
									return;
								}

								m_Count++;
								m_Index++;

								if (m_Index < m_SelectedSessions.size()) {
									deleteWSSession(m_SelectedSessions.get(m_Index));
								} else {
									// Reloads the list from the device so the deleted sessions
									// disappear; the reload runs on a background thread and
									// rebuilds the adapter later.
									RefreshList();

									makeProgressBarGone();
									if (m_Count != m_SelectedSessions.size()) {
										Toast.makeText(
												act_select_sessions.this,
												"Not all sessions were deleted"
														+ " (" + Integer.toString(m_Count)
														+ " out of "
														+ Integer.toString(m_SelectedSessions.size()) + ")",
												Toast.LENGTH_LONG).show();
									} else {
										switch (m_Count) {
										case 0:
											Toast.makeText(
													act_select_sessions.this,
													R.string.act_select_sessions_none_selected,
													Toast.LENGTH_LONG).show();
											break;
										case 1:
											Toast.makeText(
													act_select_sessions.this,
													R.string.act_select_sessions_one_deleted,
													Toast.LENGTH_LONG).show();
											break;
										default:
											Toast.makeText(
													act_select_sessions.this,
													Integer.toString(m_Count)
															+ " "
															+ getString(R.string.act_select_sessions_deleted),
													Toast.LENGTH_LONG).show();
										}
									}
									// Acts on the adapter that is current now; the reload started
									// above replaces it when it finishes.
									m_ListAdapter.resetCheckedCount();
								}
							}
						});
						return true;
					}

					@Override
					public void deleteFailed(final Exception cause) {
						makeProgressBarGone();
						runOnUiThread(new Runnable() {
							public void run() {
								Utils.ShowMessage(act_select_sessions.this,
										R.string.act_select_sessions_no_scale,
										R.string.act_select_sessions_cannot_connect_scale);
							}
						});
					}
				});
		return false;
	}
	
	/**
	 * Reader and new-scale counterpart of deleteWSSession. The callback is built first and then
	 * sent to HR45Reader or TWxScale by device type. Any other type, or a lost connection, sends
	 * nothing.
	 */
	private boolean deleteReaderSession(final CheckedSession cs) {

		GBluetoothDevice.DeleteSessionsCallback callback = new GBluetoothDevice.DeleteSessionsCallback() {

			@Override
			public boolean sessionDeleted(final boolean timeoutReached) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (timeoutReached) {
							makeProgressBarGone();
							Utils.ShowMessage(act_select_sessions.this,
									R.string.general_warning,
									R.string.act_select_sessions_not_all_deleted);
							return;
						}

						m_Count++;
						m_Index++;

						if (m_Index < m_SelectedSessions.size()) {
							deleteReaderSession(m_SelectedSessions.get(m_Index));
						} else {
							RefreshList();

							makeProgressBarGone();
							if (m_Count != m_SelectedSessions.size()) {
								Toast.makeText(
										act_select_sessions.this,
										"Not all sessions were deleted"
												+ " (" + Integer.toString(m_Count) + " out of "
												+ Integer.toString(m_SelectedSessions.size()) + ")",
										Toast.LENGTH_LONG).show();
							} else {
								switch (m_Count) {
								case 0:
									Toast.makeText(
											act_select_sessions.this,
											R.string.act_select_sessions_none_selected,
											Toast.LENGTH_LONG).show();
									break;
								case 1:
									Toast.makeText(
											act_select_sessions.this,
											R.string.act_select_sessions_one_deleted,
											Toast.LENGTH_LONG).show();
									break;
								default:
									Toast.makeText(
											act_select_sessions.this,
											Integer.toString(m_Count)
													+ " "
													+ getString(R.string.act_select_sessions_deleted),
											Toast.LENGTH_LONG).show();
								}
							}
							m_ListAdapter.resetCheckedCount();
						}
					}
				});
				return true;
			}

			@Override
			public void deleteFailed(final Exception cause) {
				runOnUiThread(new Runnable() {
					public void run() {
						makeProgressBarGone();

						GBluetoothDevice device = getDeviceManager().getConnectedDevice();

						boolean newScale = false;
						// Picks scale or reader wording from whatever device is connected when the
						// failure is shown.
						if(null != device && ConnectedDeviceType.NewWeighScales.contains(device.getDeviceType()))
						{
							newScale = true;
						}
						Utils.ShowMessage(act_select_sessions.this,
								newScale ? R.string.act_select_sessions_no_scale : R.string.act_select_sessions_no_reader,
								newScale ? R.string.act_select_sessions_cannot_connect_scale : R.string.act_select_sessions_cannot_connect_reader);
					}
				});
			}
		};

		GBluetoothDevice device = getDeviceManager().getConnectedDevice();
		if (device != null && device.isConnected()) {
			if (device.getDeviceType() == ConnectedDeviceType.HR4 || device.getDeviceType() == ConnectedDeviceType.HR5)
			{
				((HR45Reader) device).deleteSession(cs.getSession().GetSessionId(), callback, null);
			} else if (ConnectedDeviceType.NewWeighScales.contains(device.getDeviceType())) {
				((TWxScale)device).deleteSession(cs.getSession().GetSessionId(), callback, null);
			}
		}
		return false;
	}
	
	/**
	 * Reader and new-scale counterpart of downloadWSSession. It uses the same
	 * one-session-at-a-time chain through m_Index and m_Count and the same per-animal progress
	 * text.
	 */
	private boolean downloadReaderSession(final CheckedSession cs,
			final boolean sendEmail) {
		m_animalCount = 0;
		m_totalAnimalCount = cs.getSession().GetWeightCount();

		final VelvoNorApplication app = (VelvoNorApplication)
				this.getApplication();

		GBluetoothDevice.DownloadSessionsCallback callback = new GBluetoothDevice.DownloadSessionsCallback() {

			@Override
			public boolean getSessionList(List<SessionData> sessions,
					boolean timeoutReached) {
				// not implemented
				return false;
			}

			@Override
			public void downloadFailed(final Exception cause) {
				runOnUiThread(new Runnable() {
					public void run() {
						makeProgressBarGone();

						final GBluetoothDevice device = getDeviceManager().getConnectedDevice();

						boolean newScale = false;
						if (null != device && ConnectedDeviceType.NewWeighScales.contains(device.getDeviceType())) {
							newScale = true;
						}

						Utils.ShowMessage(act_select_sessions.this,
								newScale ? R.string.act_select_sessions_no_scale : R.string.act_select_sessions_no_reader,
								newScale ? R.string.act_select_sessions_cannot_connect_scale : R.string.act_select_sessions_cannot_connect_reader);
					}
				});
			}

			@Override
			public boolean getSessionInformation(final SessionData data, boolean isFullSession, final boolean timeoutReached) {
				runOnUiThread(new Runnable() {
					public void run() {

						if (cs.getSession() != null) {
							data.SetName(cs.getSession().GetName());
							data.SetStartDate(cs.getSession().GetStartDate());
						}

						data.SetName(AppFiles.getUniqueSessionName(AppFiles.getSessionsDataPath(), data.GetName(), data.GetStartDate(), "csv"));

						File file = AppFiles.getSessionFile(AppFiles.getSessionsDataPath(), data.GetName(), data.GetStartDate(), "csv");

						cs.setFileName(file.getName());

						try {
							// On this path a write failure is reported as the not-all-downloaded
							// warning, with m_Count being the sessions saved before it.
							SaveSession(data, file);
						} catch (IOException e) {
							makeProgressBarGone();
							Utils.ShowMessage(
									act_select_sessions.this,
									R.string.general_warning,
									getString(R.string.act_select_sessions_not_all_session_downloaded1) + " " + Integer.toString(m_Count)
											+ getString(R.string.act_select_sessions_not_all_session_downloaded2));
							return;
						}

						m_Count++;

						// A timeout after a successful save shows the count including that session
						// and stops the chain without a summary or share menu.
						if (timeoutReached) {
							makeProgressBarGone();
							Utils.ShowMessage(
									act_select_sessions.this,
									R.string.general_warning,
									getString(R.string.act_select_sessions_not_all_session_downloaded1) + " " + Integer.toString(m_Count)
											+ getString(R.string.act_select_sessions_not_all_session_downloaded2));
							return;
						}
						m_Index++;

						if (m_Index < m_SelectedSessions.size()) {
							downloadReaderSession(m_SelectedSessions.get(m_Index),
									sendEmail);
						} else {
							makeProgressBarGone();

							switch (m_Count) {
								case 0:
									Toast.makeText(
											act_select_sessions.this,
											R.string.act_select_sessions_none_downloaded,
											Toast.LENGTH_LONG).show();
									break;
								case 1:
									Toast.makeText(
											act_select_sessions.this,
											R.string.act_select_sessions_one_downloaded,
											Toast.LENGTH_LONG).show();
									break;
								default:
									Toast.makeText(
											act_select_sessions.this,
											Integer.toString(m_Count)
													+ " "
													+ getString(R.string.act_select_sessions_downloaded),
											Toast.LENGTH_LONG).show();
							}

							boolean success = true;
							if (m_Count == 0)
								success = false;

							if (sendEmail & success)
								share_options.RunShareMenu(act_select_sessions.this, app, m_SelectedSessions);
						}
					}
				});
				return true;
			}
		};
		
		// Shared by both device types; the progress value is ignored and each call counts one
		// animal.
		GBluetoothDevice.OnProgressCallback progressCallback = new GBluetoothDevice.OnProgressCallback() {

			@Override
			public void onProgress(int progress) {
				runOnUiThread(new Runnable() {
					public void run() {
						m_animalCount++;

						makeProgressBarVisible(getString(R.string.act_select_sessions_downloading_session1)
								+ " "
								+ Integer.toString(m_Count + 1)
								+ " "
								+ getString(R.string.act_select_sessions_downloading_session2)
								+ " "
								+ Integer.toString(m_SelectedSessions.size())
								+ " "
								+ getString(R.string.act_select_sessions_downloading_session3)
								+ " "
								+ Integer.toString(m_animalCount)
								+ " "
								+ getString(R.string.act_select_sessions_downloading_session4)
								+ " "
								+ Integer.toString(m_totalAnimalCount) + ")");
					}
				});
			}
		};

		// download mode
		GBluetoothDevice device = getDeviceManager().getConnectedDevice();
		// Device types other than HR4, HR5 and the new weigh scales start nothing here.
		if (device != null && device.isConnected()) {
			if (device.getDeviceType() == ConnectedDeviceType.HR4 || device.getDeviceType() == ConnectedDeviceType.HR5)
			{
				((HR45Reader) device).downloadSession(cs.getSession().GetSessionId(), callback, progressCallback);
			} else if (ConnectedDeviceType.NewWeighScales.contains(device.getDeviceType())) {
				((TWxScale)device).downloadSession(cs.getSession().GetSessionId(), callback, progressCallback);
			}
		}

		return false;
	}

	
	/**
	 * When the activity started with request code 123 returns, every file in the email data folder
	 * is deleted, whatever the result code. File.list gives null when the folder cannot be listed,
	 * and then nothing is deleted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 123) {
			String filenames[] = AppFiles.getEmailDataPath(this).list();
			if (null != filenames) {
				for (String currentFileName : filenames) {
					new File(AppFiles.getEmailDataPath(this), currentFileName).delete();
				}
			}
		}

	}
	
	/**
	 * Snapshots the checked sessions in their sorted display order, resets the counters and starts
	 * the first item of the chain for the connected device type. Nothing starts when nothing is
	 * checked, where a toast says so, or when no device is connected.
	 */
	private void doOperation(final Operation operation)
	{
		m_Count = 0;
		m_Index = 0;

		m_SelectedSessions = new ArrayList<CheckedSession>();
		for (CheckedSession sess : m_Sessions) {
			if (sess.getIsChecked()) {
				m_SelectedSessions.add(sess);
			}
		}

		if (m_SelectedSessions.size() == 0) {
			Toast.makeText(act_select_sessions.this, R.string.act_select_sessions_none_selected,
					Toast.LENGTH_LONG).show();
			return;
		}

		final GBluetoothDevice device = getDeviceManager().getConnectedDevice();
		if (device == null || !device.isConnected()) {
			return;
		}

		// HR4, HR5 and the new weigh scales take the reader paths, WS takes its own, and any other
		// type does nothing.
		if (device.getDeviceType() == ConnectedDeviceType.HR4 || device.getDeviceType() == ConnectedDeviceType.HR5 || ConnectedDeviceType.NewWeighScales.contains(device.getDeviceType())) {
			if (operation == Operation.download | operation == Operation.downloadAndSend) {

				makeProgressBarVisible(R.string.act_select_sessions_downloanding);

				// Only the session at index 0 is started here; the rest follow from the callbacks.
				downloadReaderSession(m_SelectedSessions.get(m_Index),
						operation == Operation.downloadAndSend ? true : false);
			} else if (operation == Operation.delete) {

				// Deletion waits for confirmation. The dialog names the connected device, and No
				// leaves everything as it was.
				AlertDialog alertDialog = new AlertDialog.Builder(act_select_sessions.this).create();
				alertDialog.setTitle(getString(R.string.act_select_sessions_delete_sessions));
				alertDialog.setMessage(getString(R.string.act_select_sessions_are_sure_delete) + " "
						+ device.getName() + "?");
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								act_select_sessions.this.makeProgressBarVisible(R.string.act_select_sessions_deleting);
								// Starts at m_Index, which doOperation reset to 0 just before
								// showing the dialog.
								deleteReaderSession(m_SelectedSessions.get(m_Index));
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.general_yes), onClickListener);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.general_no), onClickListener);
				alertDialog.show();
			}
		} else if (device.getDeviceType() == ConnectedDeviceType.WS) {
			// initiate WS download or removal
			if (operation == Operation.download | operation == Operation.downloadAndSend) {

				makeProgressBarVisible(R.string.act_select_sessions_downloanding);
				downloadWSSession(m_SelectedSessions.get(m_Index),
						operation == Operation.downloadAndSend ? true : false);

			} else if (operation == Operation.delete) {
				// Same confirmation flow as the reader branch, ending in deleteWSSession.
				AlertDialog alertDialog = new AlertDialog.Builder(act_select_sessions.this).create();
				alertDialog.setTitle(getString(R.string.act_select_sessions_delete_sessions));
				alertDialog.setMessage(getString(R.string.act_select_sessions_are_sure_delete) + " "
						+ device.getName() + "?");
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								act_select_sessions.this.makeProgressBarVisible(R.string.act_select_sessions_deleting);
								deleteWSSession(m_SelectedSessions.get(m_Index));
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.general_yes), onClickListener);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.general_no), onClickListener);
				alertDialog.show();
			}
		} 
	}
}

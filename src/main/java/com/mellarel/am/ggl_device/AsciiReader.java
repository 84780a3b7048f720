/*
 * Downloads tag sessions from a Bluetooth reader that speaks a line-based text protocol, leaving
 * the session name and end-of-session behaviour to subclasses. downloadSessions starts a
 * background thread that first probes the link and waits for any reply. It then repeatedly sends a
 * fetch command, keeps each non-blank reply line as an animal EID, and hands each finished session
 * to the caller's callback before sending a follow-up command. Replies reach the thread through a
 * handler placed in the inherited data receiver for each exchange, using a lock-and-wait
 * handshake.
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public abstract class AsciiReader extends GBluetoothDevice {
	public AsciiReader(BluetoothDevice bluetoothDevice, ConnectedDeviceType type, String pingCommand) {
		super(bluetoothDevice, type, true, bluetoothDevice.toString(), pingCommand);
	}

	@Override
	protected void informDeviceConnected(WorkMode mode) {
		// nothing to do
	}

	/**
	 * Returns at once. Sessions reach the callback from a background thread, and the last call has
	 * true as its second argument, or is downloadFailed when the download throws.
	 */
	public DeviceResult downloadSessions(DownloadSessionsCallback downloadSessionsCallback) {
		if (!isConnected())
			return DeviceResult.NotConnected;

		// The running thread reads this field, so a second call during a download replaces the
		// callback and starts another thread.
		m_DownloadSessionsCallback = downloadSessionsCallback;
		m_DownloadSessionsThread = new DownloadSessionsThread();
		m_DownloadSessionsThread.start();

		return DeviceResult.Success;
	}

	protected abstract String defaultSessionName();
	/**
	 * When true, a session must end with two blank lines before 10 s of silence or the download
	 * aborts; when false, 1 s of silence ends the session normally and the link is probed again
	 * after each session.
	 */
	protected abstract boolean isExpectingEnd();

	private DownloadSessionsThread  m_DownloadSessionsThread;
	private DownloadSessionsCallback m_DownloadSessionsCallback;
	/**
	 * Milliseconds, used both as the sendCommand argument and as the inactivity window in
	 * getSession.
	 */
	private final int TIMEOUT_EXPECTING_END = 10000;
	private final int TIMEOUT_NOT_EXPECTING_END = 1000;

	// Background thread that downloads sessions from the connected reader
	private class DownloadSessionsThread extends Thread {
		private boolean m_abortDownload = false;

		@Override
		public void run() {
			DeviceUtils.LogMsg(Log.VERBOSE, "GetDataReadThread", "Starting");

			try {
				m_abortDownload = false;
				setIsBusy(true);
				SessionData session;
				checkConnection();
				if (!m_abortDownload) {
					do {
						session = getSession();
						if (session != null) {
							// The abort flag passed here is always false, since getSession returns
							// null whenever it sets that flag; a false return skips the C command
							// and ends the loop.
							boolean ok = m_DownloadSessionsCallback.getSessionInformation(session, false, m_abortDownload);
							if (!ok)
								break;
							sendCommand("C", TIMEOUT_NOT_EXPECTING_END);
						}
						if (!isExpectingEnd()) {
							checkConnection();
						}
					} while (!m_abortDownload && session != null);
				}

				// Final call with a null session and true as the second argument, made on every
				// exit that does not throw, and carrying whether the end came from a timeout.
				m_DownloadSessionsCallback.getSessionInformation(null, true, m_abortDownload);
				setIsBusy(false);
			} catch (Exception ex) {
				DeviceUtils.LogMsg(Log.ERROR, "SessionDownloader", "Finished download with error: " + ex.getMessage());
				setIsBusy(false);
				// When the download throws, downloadFailed is called in place of the final call.
				m_DownloadSessionsCallback.downloadFailed(ex);
			}
		}

		private void checkConnection() {
			DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "Verifying connection");
			final Holder<Boolean> hasReply = new Holder<>(false);
			final Object hasReplySyncObject = new Object();
			// The lock is held while the handler is installed and the command is sent, and is
			// released only inside wait, so a reply that comes in before wait begins blocks in
			// ProcessData and is not missed.
			synchronized (hasReplySyncObject) {
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
					@Override
					public void ProcessData(String stringData) {
						synchronized (hasReplySyncObject) {
							hasReply.setValue(true);
							hasReplySyncObject.notify();
						}
					}

					@Override
					public void EndData(DataReceiver.EndDataType endType) {
						DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "Verifying connection. Got blank line???");
					}
				});
				// Any reply to this command proves the connection is alive
				sendCommand("a\n", TIMEOUT_NOT_EXPECTING_END);
				long end = System.currentTimeMillis() + 10000; // 10 seconds

				long left;
				// Looping on the flag covers spurious wakeups, and the remaining time is
				// recomputed each pass so the total wait stays at 10 seconds.
				while ((left = end - System.currentTimeMillis()) > 0 && !hasReply.getValue()) {
					try {
						hasReplySyncObject.wait(left);
					} catch (InterruptedException e) {
						interrupt();
					}
				}

				m_DataReceiver.SetDownloadCallback(null);
				// No reply within the window marks the download aborted, which stops the session
				// loop in run.
				m_abortDownload = !hasReply.getValue();
			}

			DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "Connection " + (m_abortDownload ? "timed out" : "good"));
		}

		private SessionData getSession() {
			DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "Starting session download");
			final ArrayList<SessionData.SessionAnimalData> tags = new ArrayList<>();
			final Holder<Boolean> hasEnd = new Holder<>(false);
			final Object hasEndSyncObject = new Object();
			final Holder<Long> timeStamp = new Holder<>((long) 0);
			synchronized (hasEndSyncObject) {
				m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
					// Counts blank lines: the first is only remembered, and the second signals the
					// end of the session.
					boolean secondEmptyData = false;
					@Override
					public void ProcessData(String line) {
						synchronized (hasEndSyncObject) {
							// Every line moves the timestamp, which pushes forward the inactivity
							// deadline checked in the wait loop.
							timeStamp.setValue(System.currentTimeMillis());

							if (!line.trim().equals("")) {
								AnimalData animal = new AnimalData();
								SessionData.SessionAnimalData anAnimalData = new SessionData.SessionAnimalData();
								animal.SetEid(line);
								anAnimalData.SetAnimalData(animal);
								tags.add(anAnimalData);
							}
						}
					}

					@Override
					public void EndData(DataReceiver.EndDataType type) {
						DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "Got empty tag");
						synchronized (hasEndSyncObject) {
							timeStamp.setValue(System.currentTimeMillis());
							if (secondEmptyData) {
								DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "m_abortDownload = true");
								hasEnd.setValue(true);
								hasEndSyncObject.notify();
							} else {
								DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "secondEmptyData = true");
								secondEmptyData = true;
							}
						}
					}
				});

				sendCommand("G", TIMEOUT_NOT_EXPECTING_END);
				int timeout = isExpectingEnd() ? TIMEOUT_EXPECTING_END : TIMEOUT_NOT_EXPECTING_END;
				timeStamp.setValue(System.currentTimeMillis());

				// Wait until the end marker arrives or no data has come in for the timeout
				long left;
				// The deadline is the last activity time plus the timeout: with 1000 ms and a line
				// every 500 ms, waiting goes on until 1000 ms have passed after the last line.
				while ((left = timeStamp.getValue() + timeout - System.currentTimeMillis()) > 0 && !hasEnd.getValue()) {
					try {
						hasEndSyncObject.wait(left);
					} catch (InterruptedException e) {
						interrupt();
					}
				}

				m_DataReceiver.SetDownloadCallback(null);
				// Silence without the end marker counts as an abort only for readers that expect
				// one; for the others it is the normal end of a session.
				m_abortDownload = !hasEnd.getValue() && isExpectingEnd();
			}

			if (m_abortDownload) {
				DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "Timeout reached");
				return null;
			}

			DeviceUtils.LogMsg(Log.VERBOSE, "SessionDownloader", "Finished download");

			// An empty reply returns null, which ends the download loop in run.
			if (tags.size() == 0) {
				return null;
			}

			SessionData session = new SessionData();
			session.SetName(defaultSessionName());
			// The start date is the time of the download, not a value sent by the reader.
			Date startDate = new Date();
			session.SetStartDate(startDate);
			session.SetSessionType(SessionData.SessionType.standard);
			session.SetSessionId(UUID.randomUUID().toString());
			session.SetSessionAnimals(tags);

			return session;
		}
	}

	/**
	 * Mutable box that lets the anonymous callbacks change values held in final locals; reads and
	 * writes happen under the matching lock object.
	 */
	class Holder<T> {
		private T value;

		Holder(T value) {
			this.setValue(value);
		}

		T getValue() {
			return value;
		}

		void setValue(T value) {
			this.value = value;
		}
	}
}

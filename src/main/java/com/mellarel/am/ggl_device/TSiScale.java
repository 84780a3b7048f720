/*
 * Runs three jobs against a connected scale on a background thread: fetching the session list,
 * fetching one session together with its animals, and deleting a session. Each public request
 * method stores its job type, session id and callback in shared fields, then starts a new
 * DoWorkThread whose run method branches on those fields. Each job installs a DataReceiver
 * callback, sends an HTTP-style command through sendCommand, and polls until that callback marks
 * the end of data or the receiver's timeout elapses. Replies are read from the temporary file
 * "tmp.~~~" in getDataPath(), parsed into SessionData or AnimalData lists, and handed to the
 * caller's callback.
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.util.ArrayList;

public class TSiScale extends GBluetoothDevice {
    /**
     * Replaced on every request; the thread reads m_DownloadType, m_sessionId and the callbacks
     * when it runs, so it acts on whatever the latest request stored.
     */
    private DoWorkThread m_DoWorkThread;
    private DownloadType m_DownloadType;
    private String m_sessionId = "";
    private DownloadSessionsCallback m_DownloadSessionsCallback;
    private DeleteSessionsCallback m_DeleteSessionsCallback;

    public TSiScale(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice, ConnectedDeviceType.None, false);
    }

    /**
     * Returns at once. Success only means the worker thread was started; the list or the failure
     * arrives later through the callback, on the worker thread.
     */
    public DeviceResult downloadSessions(DownloadSessionsCallback downloadSessionsCallback) {
        if (!isConnected())
            return DeviceResult.NotConnected;

        m_DownloadType = DownloadType.GetSessionList;
        m_DownloadSessionsCallback = downloadSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }
    public DeviceResult downloadSession(String sessionId, DownloadSessionsCallback getSessionCallback, OnProgressCallback progressCallback) {
        // The receiver check comes before the connection check, so when both fail the caller gets
        // DataReceiverNotReady.
        if (m_DataReceiver == null || !m_DataReceiver.isRunning()) {
            return DeviceResult.DataReceiverNotReady;
        }
        if (!isConnected())
            return DeviceResult.NotConnected;

        m_DownloadType = DownloadType.GetSession;
        m_sessionId = sessionId;
        m_DownloadSessionsCallback = getSessionCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }
    public DeviceResult deleteSession(String sessionId, DeleteSessionsCallback deleteSessionCallback, OnProgressCallback progressCallback) {
        // Same two checks, in the same order, as downloadSession; the outcome is reported through
        // deleteSessionCallback, not downloadSessionsCallback.
        if (m_DataReceiver == null || !m_DataReceiver.isRunning()) {
            return DeviceResult.DataReceiverNotReady;
        }
        if (!isConnected())
            return DeviceResult.NotConnected;

        m_DownloadType = DownloadType.DeleteSession;
        m_sessionId = sessionId;
        m_DeleteSessionsCallback = deleteSessionCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }

    /**
     * Nothing happens on connection for this device; work begins only from the three request
     * methods above.
     */
    @Override
    protected void informDeviceConnected(WorkMode workMode) {
    }


    private class DoWorkThread extends Thread {

        /**
         * Set by a polling loop when the receiver's timeout elapses, and passed to every success
         * callback so the caller can tell the reply was cut short.
         */
        private boolean m_timeoutReached;
        /**
         * Written inside the EndData callbacks and read by the polling loops; volatile so a write
         * from the thread that calls EndData is seen by the waiting loop.
         */
        private volatile boolean m_abortDownload = false;

        @Override
        public void run() {
            DeviceUtils.LogMsg(Log.VERBOSE, "DownloadSessionsThread", "Starting");
            try {
                m_abortDownload = false;
                m_timeoutReached = false;
                // Busy for the whole job; the catch block below clears the flag again, so it is
                // never left set after an exception.
                setIsBusy(true);

                switch (m_DownloadType) {
                    case GetSessionList:
                        Result listResult = getSessions();
                        // Both conditions are needed: success with a null list still goes to
                        // downloadFailed.
                        if (listResult.success && listResult.downloadedSessionList != null) {
                            if (m_DownloadSessionsCallback != null)
                                m_DownloadSessionsCallback.getSessionList(listResult.downloadedSessionList, m_timeoutReached);
                        } else {
                            if (m_DownloadSessionsCallback != null)
                                m_DownloadSessionsCallback.downloadFailed(new Exception(listResult.returnMessage));
                        }
                        break;

                    case GetSession:
                        Result singleResult = getSession(m_sessionId);
                        if (singleResult.success && singleResult.downloadedSession != null) {
                            if (m_DownloadSessionsCallback != null)
                                m_DownloadSessionsCallback.getSessionInformation(singleResult.downloadedSession, true, m_timeoutReached);
                        } else {
                            if (m_DownloadSessionsCallback != null)
                                m_DownloadSessionsCallback.downloadFailed(new Exception(singleResult.returnMessage));
                        }
                        break;

                    case DeleteSession:
                        Result res = deleteSession(m_sessionId);
                        if (res.success) {
                            if (m_DeleteSessionsCallback != null)
                                m_DeleteSessionsCallback.sessionDeleted(m_timeoutReached);
                        } else {
                            if (m_DeleteSessionsCallback != null)
                                m_DeleteSessionsCallback.deleteFailed(new Exception(res.returnMessage));
                        }
                        break;
                }
                setIsBusy(false);
            } catch (Exception ex) {
                // Exceptions, including ones thrown from callbacks, are logged here and reach the
                // callback of the operation that was running.
                DeviceUtils.LogMsg(Log.ERROR, "SessionDownloader", "Finished download with error: " + ex.getMessage());
                setIsBusy(false);
                // The job type decides which callback gets the exception, since delete and
                // download use different callback objects.
                if (m_DownloadType == DownloadType.DeleteSession) {
                    if (m_DeleteSessionsCallback != null)
                        m_DeleteSessionsCallback.deleteFailed(ex);
                } else if (m_DownloadSessionsCallback != null)
                    m_DownloadSessionsCallback.downloadFailed(ex);
            }
        }

        /**
         * Sends one request and blocks this worker thread until EndData fills in the shared result
         * or the timeout fires.
         */
        private Result getSessions() {
            DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSessions", "Starting session download");
            final Result result = new Result();

            try {

                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
                    @Override
                    public void EndData(DataReceiver.EndDataType reason) {
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSessions", "At end of data");
                        if (reason == DataReceiver.EndDataType.Success) {
                            File tempLIDSFileName = new File(getDataPath(), "tmp.~~~");
                            // If the file is missing, result keeps its defaults (success false,
                            // empty message), so downloadFailed receives an Exception with an
                            // empty message.
                            if (tempLIDSFileName.exists()) {
                                ArrayList<SessionData> downloadedSessionList = new ArrayList<SessionData>();
                                if (SessionData.LoadFromXML(2.0, tempLIDSFileName.getAbsolutePath(), false, downloadedSessionList)) {
                                    result.downloadedSessionList = downloadedSessionList;
                                    result.returnMessage = "";
                                    result.success = true;
                                } else {
                                    result.returnMessage = "Cannot load file";
                                    result.success = false;
                                }
                                // Deleted after parsing so the next request cannot read this reply
                                // again.
                                tempLIDSFileName.delete();
                            }
                        } else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(reason);
                            result.success = false;
                        }
                        // Ends the wait loop in getSessions whatever the end reason was.
                        m_abortDownload = true;
                    }

                    @Override
                    public void ProcessData(String RawData) {
                    }
                });
                sendCommand("GET /sessions HTTP/1.1\r\n\r\n", 1000);

                // The short pause comes before ResetTimer so the timeout is counted from after the
                // command was sent, not from earlier receiver activity.
                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;

                // Polls about once a millisecond; it leaves either when EndData sets
                // m_abortDownload or when TimeOutElapsed reports true.
                while (!m_abortDownload) {
                    Thread.sleep(1);
                    if (m_DataReceiver.TimeOutElapsed()) {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
                        result.returnMessage = "Timed out";
                        result.success = false;
                        break;
                    }
                }
                // Removing the callback keeps later data from being written into this finished
                // result.
                m_DataReceiver.SetDownloadCallback(null);
            } catch (Exception ex) {
                DeviceUtils.LogMsg(Log.ERROR, "HR5:getSessions", "Finished download with error");
                result.returnMessage = ex.getMessage();
                result.success = false;
            }
            DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSessions", "Finished download");

            return result;
        }
        /**
         * Makes two requests in turn on one callback: first the animals for the session, then the
         * session itself. The getAnimals and getSessions flags on result tell the shared EndData
         * handler which kind of file it is parsing.
         */
        private Result getSession(String SessionId) {
            DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSession", "Starting session download");
            final Result result = new Result();

            try {
                result.getAnimals = true;
                result.getSessions = false;

                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
                    @Override
                    public void EndData(DataReceiver.EndDataType reason) {
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSessions", "At end of data");
                        if (reason == DataReceiver.EndDataType.Success) {
                            File tempLIDSFileName = new File(getDataPath(), "tmp.~~~");
                            if (tempLIDSFileName.exists()) {
                                // A good animal file stores the list but leaves success unchanged;
                                // only the session file sets success to true.
                                if (result.getAnimals) {
                                    ArrayList<AnimalData> downloadedAnimals = new ArrayList<AnimalData>();
                                    if (!AnimalData.LoadFromXML(tempLIDSFileName.getAbsolutePath(), downloadedAnimals)) {
                                        result.returnMessage = "Cannot load Animal file";
                                        result.success = false;
                                    } else {
                                        result.downloadedAnimals = downloadedAnimals;
                                    }
                                } else if (result.getSessions) {
                                    ArrayList<SessionData> downloadedSessionList = new ArrayList<SessionData>();
                                    if (!SessionData.LoadFromXML(2.0, tempLIDSFileName.getAbsolutePath(), true, downloadedSessionList)) {
                                        result.returnMessage = "Cannot load Session file";
                                        result.success = false;
                                    } else {
                                        result.downloadedSessionList = downloadedSessionList;
                                        result.returnMessage = "";
                                        result.success = true;
                                    }
                                }
                                tempLIDSFileName.delete();
                            }
                        } else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(reason);
                            result.success = false;
                        }
                        m_abortDownload = true;
                    }

                    @Override
                    public void ProcessData(String RawData) {
                    }
                });

                sendCommand("GET /animals?sessionId=" + SessionId + " HTTP/1.1\r\n\r\n", 1000);

                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;


                while (!m_abortDownload) {
                    Thread.sleep(1);
                    if (m_DataReceiver.TimeOutElapsed()) {

                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
                        break;
                    }
                }

                // The session is requested only if the animal request finished before the timeout.
                if (!m_timeoutReached) {
                    // Cleared because the first EndData call set it; without this the second wait
                    // loop would end at once.
                    m_abortDownload = false;
                    result.getAnimals = false;
                    result.getSessions = true;

                    sendCommand("GET /sessions/" + SessionId + " HTTP/1.1\r\n\r\n", 1000);
                    Thread.sleep(250);
                    m_DataReceiver.ResetTimer();

                    while (!m_abortDownload) {
                        Thread.sleep(1);
                        if (m_DataReceiver.TimeOutElapsed()) {
                            m_timeoutReached = true;
                            DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSessions", "Downloading Stream Timeout reached");
                            break;
                        }
                    }
                }
                m_DataReceiver.SetDownloadCallback(null);
            } catch (Exception ex) {
                DeviceUtils.LogMsg(Log.ERROR, "HR5:getSessions", "Finished download with error");
                result.returnMessage = ex.getMessage();
                result.success = false;
            }
            DeviceUtils.LogMsg(Log.VERBOSE, "HR5:getSessions", "Finished download");

            // Any message set earlier, including one from an exception, is replaced here; success
            // is then worked out again from the downloaded data alone. For example, a timeout or a
            // reply holding two sessions both end with success false and "Failed to get session".
            result.returnMessage = "Failed to get session";
            result.success = false;

            if (!m_timeoutReached) {
                // Exactly one session must come back; an empty list or a list of two fails.
                if (result.downloadedSessionList != null && result.downloadedSessionList.size() == 1) {
                    if (result.downloadedSessionList.get(0) != null) {
                        // need to match up the animals with the session
                        if (result.downloadedAnimals != null && result.downloadedSessionList.get(0).GetSessionAnimals() != null) {
                            // loop through each animal in the data downloaded
                            for (int i = 0; i < result.downloadedAnimals.size(); i++) {
                                // loop through each session animal
                                for (int ii = 0; ii < result.downloadedSessionList.get(0).GetSessionAnimals().size(); ii++) {
                                    // Every downloaded animal is compared with every session
                                    // animal, so 3 animals and 4 session animals make 12
                                    // comparisons. One animal can fill several session animals,
                                    // and a later matching animal overwrites an earlier one.
                                    if (AreAnimalsEqual(result.downloadedSessionList.get(0).GetSessionAnimals().get(ii), result.downloadedAnimals.get(i))) {
                                        result.downloadedSessionList.get(0).GetSessionAnimals().get(ii).SetAnimalData(result.downloadedAnimals.get(i));
                                    }
                                }
                            }
                        }
                        // Success does not need the animals: if none were downloaded, the session
                        // is still returned with its session animals left unfilled.
                        result.downloadedSession = result.downloadedSessionList.get(0);
                        result.returnMessage = "";
                        result.success = true;
                    }
                }
            }
            return result;
        }

        /**
         * Success depends only on the end reason; the reply file is deleted without being read.
         */
        private Result deleteSession(String SessionId) {
            DeviceUtils.LogMsg(Log.VERBOSE, "TSi:deleteSession", "Starting session delete");
            final Result result = new Result();
            try {
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {
                    @Override
                    public void EndData(DataReceiver.EndDataType reason) {
                        DeviceUtils.LogMsg(Log.VERBOSE, "TSi:getSessions", "At end of data");
                        if (reason == DataReceiver.EndDataType.Success) {
                            File tempLIDSFileName = new File(getDataPath(), "tmp.~~~");
                            if (tempLIDSFileName.exists())
                                tempLIDSFileName.delete();
                            result.returnMessage = "";
                            result.success = true;
                        } else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(reason);
                            result.success = false;
                        }
                        m_abortDownload = true;
                    }

                    @Override
                    public void ProcessData(String RawData) {
                    }
                });
                sendCommand("DELETE /sessions/" + SessionId + " HTTP/1.1\r\n\r\n", 1000);

                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;

                // A timeout here leaves result at its defaults, so deleteFailed gets an Exception
                // with an empty message.
                while (!m_abortDownload) {
                    Thread.sleep(1);
                    if (m_DataReceiver.TimeOutElapsed()) {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "TSi:deleteSessions", "Delete Stream Timeout reached");
                        break;
                    }
                }
                m_DataReceiver.SetDownloadCallback(null);
            } catch (Exception ex) {
                DeviceUtils.LogMsg(Log.ERROR, "TSi:deleteSessions", "Finished delete with error");
                result.returnMessage = ex.getMessage();
                result.success = false;
            }
            DeviceUtils.LogMsg(Log.VERBOSE, "TSi:deleteSessions", "Finished delete");
            return result;
        }
    }

    /**
     * Matches when the session animal's id equals any one of the animal's id, EID, tag or
     * alternate id, checked in that order. An empty session animal id never matches, even if one
     * of the animal's identifiers is also empty.
     */
    private boolean AreAnimalsEqual(SessionData.SessionAnimalData sessionAnimalData, AnimalData animalData) {
        if (sessionAnimalData.GetAnimalId().compareTo("") == 0)
            return false;
        if (sessionAnimalData.GetAnimalId().compareTo(animalData.GetAnimalId()) == 0)
            return true;
        if (sessionAnimalData.GetAnimalId().compareTo(animalData.GetEid()) == 0)
            return true;
        if (sessionAnimalData.GetAnimalId().compareTo(animalData.GetAnimalTag()) == 0)
            return true;
        return sessionAnimalData.GetAnimalId().compareTo(animalData.GetAlternateId()) == 0;
    }

    /**
     * One instance belongs to each job. The EndData callback and the waiting loop fill it in, and
     * run reads it afterwards; getAnimals and getSessions are used only by getSession.
     */
    private class Result {
        boolean getAnimals = false;
        boolean getSessions = false;
        boolean success = false;
        private String returnMessage = "";
        ArrayList<SessionData> downloadedSessionList = null;
        ArrayList<AnimalData> downloadedAnimals = null;
        SessionData downloadedSession = null;
    }
}

/*
 * Drives a scale over a Bluetooth connection by sending HTTP-style text commands through
 * sendCommand and waiting on the shared m_DataReceiver, which reports the end of each response
 * through a DataCallback. The public request methods check readiness, store the request kind,
 * session id and callback in fields, then start a DoWorkThread that reads those fields, runs the
 * matching request and reports to the stored callback on that worker thread. Every request follows
 * the same steps: install a callback, send one command, sleep 250 ms, reset the receiver timer,
 * poll each millisecond until the callback sets a flag or the timeout elapses, then clear the
 * callback. Responses are read from a file named tmp.~~~ under getDataPath(), parsed and deleted.
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public abstract class TWxScale extends GBluetoothDevice
{
    /**
     * Receives the delete outcome; stored by deleteSession before the worker starts and read from
     * the worker thread.
     */
    private DeleteSessionsCallback m_DeleteSessionsCallback;
    /**
     * Chooses the branch taken by DoWorkThread.run, which reads it once when the thread starts.
     */
    private DownloadType m_DownloadType;
    private DownloadSessionsCallback m_DownloadSessionsCallback;
    /**
     * Used by the GetSession and DeleteSession branches; a list download leaves the previous value
     * in place.
     */
    private String m_sessionId = "";

    /**
     * Holds only the most recently started worker; each request replaces the reference with a new
     * thread.
     */
    private DoWorkThread m_DoWorkThread;

    /**
     * Carries the outcome from the EndData callback back to the worker; it is final in each method
     * so the anonymous callback can write to it. getAnimals and getSessions tell the single
     * callback in getSession which parser to apply to the current response.
     */
    private class Result
    {
        boolean getAnimals = false;
        boolean getSessions = false;
        
        /**
         * Stays false unless a callback sets it, so a response that never signals success reads as
         * a failure with an empty message.
         */
        boolean success = false;
        private String returnMessage = "";

        ArrayList<SessionData> downloadedSessionList = null;
        ArrayList<AnimalData> downloadedAnimals = null;
        SessionData downloadedSession = null;
    }

    /**
     * Package-private, so subclasses must live in this package and provide their own
     * ConnectedDeviceType.
     */
    TWxScale(BluetoothDevice a_BluetoothDevice, ConnectedDeviceType a_ConnectedDeviceType)
    {
        super(a_BluetoothDevice, a_ConnectedDeviceType, false);
    }

    /**
     * Checks only the connection, not the data receiver. Success means the worker was started; the
     * list or the failure arrives later through the callback.
     */
    @SuppressWarnings("SameParameterValue")
    public DeviceResult downloadSessions(DownloadSessionsCallback a_DownloadSessionsCallback)
    {
        if (!isConnected())
        {
            return DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.GetSessionList;
        m_DownloadSessionsCallback = a_DownloadSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }
    /**
     * The receiver check comes before the connection check, so a device with no running receiver
     * reports DataReceiverNotReady even when it is also disconnected.
     */
    public DeviceResult downloadSession(String sessionId, DownloadSessionsCallback a_DownloadSessionsCallback, OnProgressCallback a_ProgressCallback)
    {
        if (m_DataReceiver == null || !m_DataReceiver.isRunning())
        {
            return DeviceResult.DataReceiverNotReady;
        }

        if (!isConnected())
        {
            return DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.GetSession;
        m_sessionId = sessionId;
        m_DownloadSessionsCallback = a_DownloadSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }
    /**
     * Same checks as downloadSession; the outcome is delivered to a_DeleteSessionsCallback as
     * sessionDeleted or deleteFailed.
     */
    public DeviceResult deleteSession(String sessionId, DeleteSessionsCallback a_DeleteSessionsCallback, OnProgressCallback a_ProgressCallback)
    {
        if (m_DataReceiver == null || !m_DataReceiver.isRunning())
        {
            return DeviceResult.DataReceiverNotReady;
        }

        if (!isConnected())
        {
            return DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.DeleteSession;
        m_sessionId = sessionId;
        m_DeleteSessionsCallback = a_DeleteSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }

    /**
     * Blocks the calling thread until the scale ends its reply or the receiver timeout elapses.
     * EndData sets the flag for every end type, so an error reply ends the wait just as a
     * successful one does, and a timeout is only logged.
     */
    @Override
    protected void informDeviceConnected(WorkMode mode)
    {
        // Result serves here only as a mutable flag the anonymous callback can set.
        final Result r = new Result();
        r.success = false;
        m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
        {
            @Override
            public void ProcessData(String a_text)
            {
            }

            @Override
            public void EndData(DataReceiver.EndDataType a_endDataType)
            {
                r.success = true;
            }
        });
        // WorkMode.Download gives "POST /config/datatransfer?value=on HTTP/1.1" followed by a
        // blank line; every other mode sends value=off.
        String cmd = String.format("POST /config/datatransfer?value=%s HTTP/1.1\r\n\r\n", mode == WorkMode.Download ? "on" : "off");
        sendCommand(cmd, 1000);

        // The pause comes before ResetTimer so the timeout is counted from after the command has
        // had time to go out.
        DeviceUtils.mySleep(250);
        m_DataReceiver.ResetTimer();
        while (!r.success)
        {
            DeviceUtils.mySleep(1);
            if(m_DataReceiver.TimeOutElapsed())
            {
                DeviceUtils.LogMsg(Log.ERROR, "Twx:informDeviceConnected", "Delete Stream Timeout reached");
                break;
            }
        }
        // Clearing the callback keeps later data from reaching this method's flag.
        m_DataReceiver.SetDownloadCallback(null);
    }
    /**
     * Always asks for data transfer off and waits the same way as informDeviceConnected;
     * interrupted sleeps are swallowed, so the loop keeps polling until the flag or the timeout.
     */
    protected void informDeviceDisconnected()
    {
        final Result r = new Result();
        r.success = false;
        m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
        {
            @Override
            public void ProcessData(String a_text)
            {
            }

            @Override
            public void EndData(DataReceiver.EndDataType a_endDataType)
            {
                r.success = true;
            }
        });
        //noinspection SpellCheckingInspection
        String cmd = "POST /config/datatransfer?value=off HTTP/1.1\r\n";
        sendCommand(cmd, 1000);

        try { Thread.sleep(250); } catch (InterruptedException e) { }
        m_DataReceiver.ResetTimer();
        while (!r.success)
        {
            try { Thread.sleep(1); } catch (InterruptedException e) { }
            if (m_DataReceiver.TimeOutElapsed())
            {
                DeviceUtils.LogMsg(Log.ERROR, "Twx:informDeviceConnected", "Delete Stream Timeout reached");
                break;
            }

        }
        m_DataReceiver.SetDownloadCallback(null);
    }

    /**
     * A session animal with an empty id never matches; otherwise its id matches when it equals the
     * animal's id, EID, tag or alternate id, tried in that order. String.compareTo throws
     * NullPointerException if either compared string is null.
     */
    private boolean AreAnimalsEqual(SessionData.SessionAnimalData a_SessionAnimalData, AnimalData a_AnimalData)
    {
        if (a_SessionAnimalData.GetAnimalId().compareTo("") == 0)
        {
            return false;
        }
        else if (a_SessionAnimalData.GetAnimalId().compareTo(a_AnimalData.GetAnimalId()) == 0)
        {
            return true;
        }
        else if (a_SessionAnimalData.GetAnimalId().compareTo(a_AnimalData.GetEid()) == 0)
        {
            return true;
        }
        else if (a_SessionAnimalData.GetAnimalId().compareTo(a_AnimalData.GetAnimalTag()) == 0)
        {
            return true;
        }
        else if (a_SessionAnimalData.GetAnimalId().compareTo(a_AnimalData.GetAlternateId()) == 0)
        {
            return true;
        }


        return false;
    }

    /**
     * Runs a single request chosen by m_DownloadType, then ends; a fresh instance is created for
     * each call.
     */
    private class DoWorkThread extends Thread
    {
        /**
         * Volatile because the DataCallback writes it while the polling loop reads it, and the two
         * can run on different threads.
         */
        private volatile boolean m_abortDownload = false;
        /**
         * Written by the polling loops and read afterwards by run, both on this worker thread.
         */
        private boolean m_timeoutReached;

        @Override
        public void run()
        {
            DeviceUtils.LogMsg(Log.ERROR, "DownloadSessionsThread", "Starting");
            try
            {
                m_abortDownload = false;
                m_timeoutReached = false;
                // Paired with the finally block so the busy flag is cleared even if a callback
                // throws.
                TWxScale.this.setIsBusy(true);
                switch (TWxScale.this.m_DownloadType)
                {
                    case GetSessionList:
                    {
                        Result result;

                        try
                        {
                            result = getSessions();
                            // A Success end with no tmp.~~~ file leaves success false and the
                            // message empty, so the caller gets downloadFailed with an empty
                            // message.
                            if(result.success && result.downloadedSessionList != null)
                            {
                                if (m_DownloadSessionsCallback != null)
                                {
                                    m_DownloadSessionsCallback.getSessionList(result.downloadedSessionList, m_timeoutReached);
                                }
                            }
                            else
                            {
                                if(m_DownloadSessionsCallback != null)
                                {
                                    m_DownloadSessionsCallback.downloadFailed(new Exception(result.returnMessage));
                                }
                            }

                        }
                        catch (Exception a_ex)
                        {
                            DeviceUtils.LogMsg(Log.ERROR, "SessionListDownloader", "Finished download with error: " + a_ex.getMessage());
                            if (m_DownloadSessionsCallback != null)
                            {
                                m_DownloadSessionsCallback.downloadFailed(a_ex);
                            }
                        }
                        break;
                    }
                    case GetSession:
                    {
                        Result result;
                        try
                        {
                            result = getSession(m_sessionId);
                            // getSession reports success only when exactly one session was parsed.
                            if(result.success && result.downloadedSession != null)
                            {
                                if (m_DownloadSessionsCallback != null)
                                {
                                    m_DownloadSessionsCallback.getSessionInformation(result.downloadedSession, true, m_timeoutReached);
                                }
                            }
                            else
                            {
                                if(m_DownloadSessionsCallback != null)
                                {
                                    m_DownloadSessionsCallback.downloadFailed(new Exception(result.returnMessage));
                                }
                            }


                        }
                        catch (Exception a_ex)
                        {
                            DeviceUtils.LogMsg(Log.ERROR, "SessionDownloader", "Finished download with error: " + a_ex.getMessage());
                            if (m_DownloadSessionsCallback != null)
                            {
                                m_DownloadSessionsCallback.downloadFailed(a_ex);
                            }
                        }
                        break;
                    }
                    case DeleteSession:
                    {
                        Result result;
                        try
                        {
                            result = deleteSession(m_sessionId);
                            // A timeout leaves success false without a message, so deleteFailed
                            // receives an exception with an empty message.
                            if(result.success)
                            {
                                if (m_DeleteSessionsCallback != null)
                                {
                                    m_DeleteSessionsCallback.sessionDeleted(m_timeoutReached);
                                }
                            }
                            else
                            {
                                if(m_DeleteSessionsCallback != null)
                                {
                                    m_DeleteSessionsCallback.deleteFailed(new Exception(result.returnMessage));
                                }

                            }

                        }
                        catch (Exception a_ex)
                        {
                            DeviceUtils.LogMsg(Log.ERROR, "SessionDeleter", "Finished download with error: " + a_ex.getMessage());
                            if (m_DeleteSessionsCallback != null)
                            {
                                m_DeleteSessionsCallback.deleteFailed(a_ex);
                            }
                        }
                        break;
                    }
                }
            }
            finally
            {
                TWxScale.this.setIsBusy(false);
            }
        }

        /**
         * Sends GET /sessions and parses the whole list from one response. The XML format is 2.0
         * when m_DeviceInfo is present and CompareVersion(1, 7, 19) returns a positive value, and
         * 1.0 otherwise, including when m_DeviceInfo is null.
         */
        private Result getSessions()
        {
            DeviceUtils.LogMsg(Log.VERBOSE, "Twx:getSessions", "Starting session download");
            final Result result = new Result();
            try
            {
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
                {
                    @Override
                    public void ProcessData(String a_text)
                    {

                    }

                    @Override
                    public void EndData(DataReceiver.EndDataType a_endDataType)
                    {
                        DeviceUtils.LogMsg(Log.VERBOSE, "Twx:getSessions", "At end of data");

                        if (a_endDataType == DataReceiver.EndDataType.Success)
                        {
                            // A Success end with no file leaves result unchanged, but the loop is
                            // still released below.
                            File f = new File(getDataPath(), "tmp.~~~");
                            if (f.exists())
                            {
                                ArrayList<SessionData> sessionDataList = new ArrayList<>();

                                if (SessionData.LoadFromXML((m_DeviceInfo != null && m_DeviceInfo.CompareVersion(1, 7, 19) > 0 ? 2.0 : 1.0), f.getAbsolutePath(), false, sessionDataList))
                                {
                                    result.downloadedSessionList = sessionDataList;
                                    result.returnMessage = "";
                                    result.success = true;
                                }
                                else
                                {
                                    result.returnMessage = "Cannot load file";
                                    result.success = false;
                                }
                                // Deleted whether parsing worked or not, so a later request cannot
                                // pick up this response.
                                f.delete();
                            }
                        }
                        else
                        {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(a_endDataType);
                            result.success = false;
                        }
                        // Set on every end type so the polling loop stops as soon as the receiver
                        // finishes.
                        m_abortDownload = true;
                    }
                });
                sendCommand("GET /sessions HTTP/1.1\r\n", 1000);

                // The pause and timer reset measure the timeout from after the command is sent; an
                // interrupt goes to the catch and becomes the result message.
                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while (!m_abortDownload)
                {
                    Thread.sleep(1);
                    // A timeout overwrites any result fields with "Timed out" and a failure.
                    if(m_DataReceiver.TimeOutElapsed())
                    {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "Downloading Stream Timeout reached");
                        result.returnMessage = "Timed out";
                        result.success = false;
                        break;
                    }
                }
                m_DataReceiver.SetDownloadCallback(null);
            }
            catch (Exception a_ex)
            {
                DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "Finished download with error");
                result.returnMessage = a_ex.getMessage();
                result.success = false;
            }

            DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "Finished download");
            return result;
        }
        /**
         * Makes two requests through one callback: first GET /animals for the session, parsed as
         * animals, then GET /sessions/<id>, parsed as sessions. Afterwards the result is reset to
         * failure and becomes success only if exactly one session came back, with matching animals
         * attached to its session animals.
         */
        private Result getSession(String sessionId)
        {
            DeviceUtils.LogMsg(Log.ERROR, "Twx:getSession", "Starting session download");
            final Result result = new Result();
            try
            {

                // Flags start on the animal phase so the first EndData uses the animal parser.
                result.getAnimals = true;
                result.getSessions = false;
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
                {
                    @Override
                    public void ProcessData(String a_text)
                    {

                    }

                    @Override
                    public void EndData(DataReceiver.EndDataType a_endDataType)
                    {
                        DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "At end of data");

                        if (a_endDataType == DataReceiver.EndDataType.Success)
                        {
                            File f = new File(getDataPath(), "tmp.~~~");
                            if (f.exists())
                            {
                                // A loaded animal list does not set success; only the session
                                // phase and the checks at the end decide the outcome.
                                if (result.getAnimals)
                                {
                                    ArrayList<AnimalData> animalDataList = new ArrayList<>();

                                    if (AnimalData.LoadFromXML(f.getAbsolutePath(), animalDataList))
                                    {
                                        result.downloadedAnimals = animalDataList;
                                    }
                                    else
                                    {
                                        // An animal parse failure does not stop the session
                                        // request, and its message is replaced later.
                                        result.returnMessage = "Cannot load Animal file";
                                        result.success = false;
                                    }
                                }
                                else if (result.getSessions)
                                {
                                    ArrayList<SessionData> sessionDataList = new ArrayList<>();
                                    if (SessionData.LoadFromXML((m_DeviceInfo != null && m_DeviceInfo.CompareVersion(1, 7, 19) > 0 ? 2.0 : 1.0), f.getAbsolutePath(), true, sessionDataList))
                                    {
                                        result.downloadedSessionList = sessionDataList;
                                        result.returnMessage = "";
                                        result.success = true;
                                    }
                                    else
                                    {
                                        result.returnMessage = "Cannot load Session file";
                                        result.success = false;
                                    }
                                }
                                f.delete();
                            }
                        }
                        else
                        {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(a_endDataType);
                            result.success = false;
                        }
                        m_abortDownload = true;
                    }
                });
                // The id is inserted as given, so any spaces in it end up inside the request line.
                sendCommand("GET /animals?sessionId=" + sessionId + " HTTP/1.1\r\n", 1000);

                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while (!m_abortDownload)
                {
                    Thread.sleep(1);
                    if (m_DataReceiver.TimeOutElapsed())
                    {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "Downloading Stream Timeout reached");
                        break;
                    }
                }
                // The session request is skipped after an animal timeout, which leaves
                // downloadedSessionList null and the call a failure.
                if(!m_timeoutReached)
                {
                    // Must be cleared first, since the animal EndData already set it and the loop
                    // would otherwise end at once.
                    m_abortDownload = false;
                    // Switches the shared callback to the session parser before the reply can
                    // arrive.
                    result.getAnimals = false;
                    result.getSessions = true;
                    sendCommand("GET /sessions/" + sessionId + " HTTP/1.1\r\n", 1000);

                    Thread.sleep(250);
                    m_DataReceiver.ResetTimer();
                    while (!m_abortDownload)
                    {
                        Thread.sleep(1);
                        if (m_DataReceiver.TimeOutElapsed())
                        {
                            m_timeoutReached = true;
                            DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "Downloading Stream Timeout reached");
                            break;
                        }
                    }


                }
                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception a_ex)
            {
                DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "Finished download with error");
                result.returnMessage = a_ex.getMessage();
                result.success = false;
            }

            DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "Finished download");
            // Overwrites whatever the callbacks or the catch stored, including exception messages,
            // so the outcome depends only on the checks below.
            result.returnMessage = "Failed to get session";
            result.success = false;
            if (!m_timeoutReached)
            {
                // Exactly one non-null session is required; for example, two parsed sessions or an
                // empty list both end as "Failed to get session".
                if (result.downloadedSessionList != null && result.downloadedSessionList.size() == 1 && result.downloadedSessionList.get(0) != null)
                {
                    // Compares every downloaded animal with every session animal, so 3 animals and
                    // 5 session animals make 15 calls to AreAnimalsEqual. When one session animal
                    // matches several downloaded animals, the last one in the list wins because x
                    // keeps rising.
                    if (result.downloadedAnimals != null && result.downloadedSessionList.get(0).GetSessionAnimals() != null)
                    {
                        for (int x = 0; x < result.downloadedAnimals.size(); x++)
                        {
                            for (int y = 0; y < result.downloadedSessionList.get(0).GetSessionAnimals().size(); y++)
                            {
                                if (AreAnimalsEqual(result.downloadedSessionList.get(0).GetSessionAnimals().get(y), result.downloadedAnimals.get(x)))
                                {
                                    result.downloadedSessionList.get(0).GetSessionAnimals().get(y).SetAnimalData(result.downloadedAnimals.get(x));
                                }
                            }
                        }
                    }

                    // Also returned when no animals were downloaded; the session then keeps its
                    // animals without attached AnimalData.
                    result.downloadedSession = result.downloadedSessionList.get(0);
                    result.returnMessage = "";
                    result.success = true;
                }
            }
            return result;
        }
        /**
         * Sends DELETE /sessions/<id> and treats an EndData of Success as done; any tmp.~~~ file
         * produced is discarded rather than parsed.
         */
        private Result deleteSession(String sessionId)
        {
            DeviceUtils.LogMsg(Log.ERROR, "Twx:deleteSession", "Starting session delete");
            final Result result = new Result();
            try {
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
                {
                    @Override
                    public void ProcessData(String a_text)
                    {

                    }

                    @Override
                    public void EndData(DataReceiver.EndDataType a_endDataType)
                    {
                        DeviceUtils.LogMsg(Log.ERROR, "Twx:getSessions", "At end of data");

                        if (a_endDataType == DataReceiver.EndDataType.Success)
                        {
                            File file = new File(getDataPath(), "tmp.~~~");
                            // Removing the file keeps a later download from parsing this reply.
                            if (file.exists())
                            {
                                //noinspection ResultOfMethodCallIgnored
                                file.delete();
                            }
                            result.returnMessage = "";
                            result.success = true;
                        }
                        else
                        {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(a_endDataType);
                            result.success = false;
                        }
                        m_abortDownload = true;
                    }
                });
                sendCommand("DELETE /sessions/" + sessionId + " HTTP/1.1\r\n", 1000);

                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                // Unlike getSessions, a timeout here sets no message, so the failure reaches the
                // caller with an empty message.
                m_timeoutReached = false;
                while (!m_abortDownload)
                {
                    Thread.sleep(1);
                    if (m_DataReceiver.TimeOutElapsed())
                    {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.ERROR, "Twx:deleteSessions", "Delete Stream Timeout reached");
                        break;
                    }
                }
                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception a_ex)
            {
                DeviceUtils.LogMsg(Log.ERROR, "Twx:deleteSessions", "Finished delete with error");
                result.returnMessage = a_ex.getMessage();
                result.success = false;
            }

            DeviceUtils.LogMsg(Log.ERROR, "Twx:deleteSessions", "Finished delete");
            return result;
        }
    }

}

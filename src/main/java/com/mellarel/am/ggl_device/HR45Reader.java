/*
 * Drives a reader over a Bluetooth link by sending HTTP-style text requests through sendCommand
 * and waiting for the inherited m_DataReceiver to signal the end of each response. The public
 * request methods check the link, record what to do in shared fields (m_DownloadType, m_sessionId
 * and one callback), then start a new DoWorkThread. That thread switches on the type, runs one
 * blocking routine and reports to the stored callback. Each routine installs a DataReceiver
 * callback, sends its request, sleeps 250 ms, resets the receiver timer and polls every
 * millisecond until the callback sets m_abortDownload or the timeout elapses, then removes the
 * callback. Response bodies are read from tmp.~~~ in getDataPath() and deleted after use.
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Abstract: concrete readers only supply their ConnectedDeviceType, and all request handling lives
 * here.
 */
public abstract class HR45Reader extends GBluetoothDevice {

    /**
     * Chooses which routine DoWorkThread.run executes. The request methods write it just before
     * starting a worker, and run reads it once when its switch is evaluated.
     */
    private DownloadType m_DownloadType;
    /**
     * Receives both session-list and single-session outcomes, so downloadSessions and
     * downloadSession share it and the later call replaces the earlier callback.
     */
    private DownloadSessionsCallback m_DownloadSessionsCallback;
    private DeleteSessionsCallback m_DeleteSessionsCallback;
    private GetVersionFinishCallback m_GetVersionFinishCallback;
    /**
     * Refers to the most recently started worker; each request replaces the reference with a fresh
     * thread.
     */
    private DoWorkThread m_DoWorkThread;

    /**
     * Session id for the GetSession and DeleteSession cases, inserted as-is into the request path.
     */
    private String m_sessionId = "";

    /**
     * Called internally when the connection to the reader is established
     * (Allows the reader to do any device specific configuration based on the type)
     * @param mode The mode that was set at connection
     */
    @Override
    protected void informDeviceConnected( WorkMode mode ) {
        // The local is final so the anonymous callback can capture it. The callback sets success
        // from the receiver's side while this method polls the same field.
        final Result result = new Result();
        result.success = false;

        // Streamed chunks are ignored; only the end notification matters here.
        m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {

            @Override
            public void ProcessData(String data) {

            }

            public void EndData( DataReceiver.EndDataType result_data ) {
                // Any end type, success or failure, counts as completion and ends the wait below.
                result.success = true;
            }
        });

        // Only WorkMode.Download turns data transfer on, and every other mode turns it off. For
        // example, Download produces "POST /config/datatransfer?value=on HTTP/1.1" followed by a
        // blank line.
        String connect_msg = "POST " + "/config/datatransfer?value=" + ((mode == WorkMode.Download)  ? "on" : "off") + " HTTP/1.1\r\n\r\n";

        sendCommand( connect_msg, 1000 );

        // Gives the reader time to start answering before polling begins.
        DeviceUtils.mySleep(250L);

        // ResetTimer is called after the pause and before the loop, so TimeOutElapsed is checked
        // against a timer restarted at this point.
        m_DataReceiver.ResetTimer();
        // The loop ends when EndData fires or the timeout elapses. On a timeout the method still
        // returns normally, after logging, with no error passed to the caller.
        while (!result.success) {
            DeviceUtils.mySleep(1);

            if( m_DataReceiver.TimeOutElapsed() ) {

                DeviceUtils.LogMsg(Log.VERBOSE, "HR45:informDeviceConnected", "Delete Stream Timeout reached");
                break;
            }
        }
        // Removing the callback stops later end notifications from writing into this method's
        // Result.
        m_DataReceiver.SetDownloadCallback(null);
    }

    /**
     * Follows the same send, pause and poll sequence as informDeviceConnected, but has no mode
     * parameter and always requests value=off.
     */
    protected void informDeviceDisconnected() {

        final Result result = new Result();
        result.success = false;

        m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback() {

            @Override
            public void ProcessData(String data) {

            }

            public void EndData( DataReceiver.EndDataType result_data ) {

                result.success = true;
            }
        });

        String connect_msg = "POST " + "/config/datatransfer?value=off HTTP/1.1\r\n\r\n";

        sendCommand( connect_msg, 1000 );

        DeviceUtils.mySleep(250L);

        m_DataReceiver.ResetTimer();
        while (!result.success) {
            DeviceUtils.mySleep(1);

            if( m_DataReceiver.TimeOutElapsed() ) {

                DeviceUtils.LogMsg(Log.VERBOSE, "HR45:informDeviceConnected", "Delete Stream Timeout reached");
                break;
            }
        }
        m_DataReceiver.SetDownloadCallback(null);
    }


    /**
     * Package-private and reached only through subclasses, since the class is abstract; the third
     * argument, false, is passed to GBluetoothDevice unchanged.
     */
    HR45Reader(BluetoothDevice device, ConnectedDeviceType device_type) {
        super(device, device_type, false);

    }

   /**
    * Returns at once, and the version is fetched on a worker thread. Unlike the session callbacks,
    * run calls version_finish_callback without a null check, so a non-null callback is required.
    */
   public DeviceResult GetVersion( GetVersionFinishCallback version_finish_callback ) {

       if( !isConnected() )
           return DeviceResult.NotConnected;

       m_DownloadType = DownloadType.GetDeviceInfo;
       m_GetVersionFinishCallback = version_finish_callback;


       m_DoWorkThread = new DoWorkThread();
       m_DoWorkThread.start();

       return DeviceResult.Success;

    }

    /**
     * Per-request state shared between a worker routine and the DataReceiver callback it installs.
     * In getSession, the getAnimals and getSessions flags tell a single callback which of two
     * responses is arriving.
     */
    private class Result {

        boolean getAnimals = false;
        boolean getSessions = false;
        boolean success = false;
        private String returnMessage = "";
        ArrayList<SessionData> downloadedSessionList = null;
        ArrayList<AnimalData> downloadedAnimals = null;
        SessionData downloadedSession = null;
        DeviceInfo deviceInfo = null;
    }


    /**
     * The outcome arrives on the worker thread, through getSessionList on success or
     * downloadFailed otherwise.
     */
    public DeviceResult downloadSessions( DownloadSessionsCallback downloadSessionsCallback ) {
        //Check that we are connected
        if (!isConnected()) {
            return DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.GetSessionList;
        m_DownloadSessionsCallback = downloadSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }

    /**
     * The data receiver is checked before the connection, so a stopped receiver reports
     * DataReceiverNotReady even when the device is disconnected.
     */
    public DeviceResult downloadSession( String sessionId, DownloadSessionsCallback downloadSessionsCallback, OnProgressCallback onProgressCallback ) {
        //Check that the data receiver is running
        if (m_DataReceiver == null || !m_DataReceiver.isRunning()) {
            return DeviceResult.DataReceiverNotReady;
        }

        //Check that we are connected
        if (!isConnected()) {
            return DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.GetSession;
        m_sessionId = sessionId;
        m_DownloadSessionsCallback = downloadSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();
        return DeviceResult.Success;
    }

    /**
     * The outcome goes to sessionDeleted or deleteFailed, called on the worker thread.
     */
    public DeviceResult deleteSession(String sessionId, DeleteSessionsCallback deleteSessionsCallback, OnProgressCallback onProgressCallback){
        //Check that the data receiver is running
        if (m_DataReceiver == null || !m_DataReceiver.isRunning()) {
            return DeviceResult.DataReceiverNotReady;
        }

        //Check that we are connected
        if (!isConnected()) {
            return DeviceResult.NotConnected;
        }

        m_DownloadType = DownloadType.DeleteSession;
        m_sessionId = sessionId;
        m_DeleteSessionsCallback = deleteSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }


    /**
     * Each instance runs a single request on its own thread, reading the outer class's request
     * fields when run starts.
     */
    private class DoWorkThread extends Thread {
        /**
         * Volatile because the DataReceiver callback sets it from another thread while a routine
         * polls it. It is reset at the start of run and again in getSession between its two
         * requests.
         */
        private volatile boolean m_abortDownload = false;
        /**
         * Set when a poll loop gives up waiting, and passed on to the success callbacks.
         */
        private boolean m_timeoutReached;

        @Override
        public void run() {

            DeviceUtils.LogMsg(Log.VERBOSE, "DownloadSessionsThread", "Starting");

            try {
                m_abortDownload = false;
                m_timeoutReached = false;
                // The busy flag is raised for the whole request and cleared in the finally block,
                // even if a routine or callback throws.
                setIsBusy(true);
                // Only the four listed types do any work; any other value just raises and clears
                // the busy flag.
                switch(m_DownloadType) {
                    case GetDeviceInfo:
                        // Reported here, once getDeviceInfo has ended its wait and cleared its
                        // receiver callback, so a request made from this callback keeps its own.
                        Result infoResult = getDeviceInfo();
                        // Success needs both the flag and a parsed DeviceInfo. getDeviceInfo
                        // starts with success true and a timeout does not clear it, so a timed-out
                        // request still has success true but deviceInfo null, and getVersionFailed
                        // is called with an empty message.
                        if (infoResult.success && infoResult.deviceInfo != null) {
                            m_GetVersionFinishCallback.getVersionSuccess();
                        } else {
                            m_GetVersionFinishCallback.getVersionFailed(new Exception(infoResult.returnMessage));
                        }
                        break;
                    case GetSessionList:
                        // Each case catches its own exceptions so a failure reaches the caller's
                        // callback. Where that callback is null, the outcome is dropped, and only
                        // exceptions are logged.
                        try {
                            Result result = getSessions();
                            if (result.success && result.downloadedSessionList != null) {
                                if (m_DownloadSessionsCallback != null) {
                                    m_DownloadSessionsCallback.getSessionList(result.downloadedSessionList, m_timeoutReached);
                                }
                            } else {
                                if (m_DownloadSessionsCallback != null) {
                                    m_DownloadSessionsCallback.downloadFailed(new Exception(result.returnMessage));
                                }
                            }
                        }
                        catch (Exception ex) {
                            DeviceUtils.LogMsg(Log.ERROR, "SessionListDownloader", "Finished download with error: " + ex.getMessage());
                            if (m_DownloadSessionsCallback != null) {
                                m_DownloadSessionsCallback.downloadFailed(new Exception(ex));
                            }
                        }
                        break;
                    case GetSession:
                        try {
                            Result result = getSession(m_sessionId);
                            if (result.success && result.downloadedSession != null) {
                                if (m_DownloadSessionsCallback != null) {
                                    // The second argument is always true for a session that
                                    // arrives through this path.
                                    m_DownloadSessionsCallback.getSessionInformation(result.downloadedSession, true, m_timeoutReached);
                                }
                            } else {
                                if (m_DownloadSessionsCallback != null) {
                                    m_DownloadSessionsCallback.downloadFailed(new Exception(result.returnMessage));
                                }
                            }
                        }
                        catch (Exception ex) {
                            DeviceUtils.LogMsg(Log.ERROR, "SessionDownloader", "Finished download with error: " + ex.getMessage());
                            if (m_DownloadSessionsCallback != null) {
                                m_DownloadSessionsCallback.downloadFailed(new Exception(ex));
                            }
                        }
                        break;
                    case DeleteSession:
                        try {
                            Result result = deleteSession(m_sessionId);
                            // Success depends only on the end type reported for the delete
                            // response; any body is discarded.
                            if (result.success) {
                                if (m_DeleteSessionsCallback != null) {
                                    m_DeleteSessionsCallback.sessionDeleted(m_timeoutReached);
                                }
                            } else {
                                if (m_DeleteSessionsCallback != null) {
                                    m_DeleteSessionsCallback.deleteFailed(new Exception(result.returnMessage));
                                }
                            }
                        } catch (Exception ex) {
                            DeviceUtils.LogMsg(Log.ERROR, "SessionDeleter", "Finished download with error: " + ex.getMessage());
                            if (m_DeleteSessionsCallback != null) {
                                m_DeleteSessionsCallback.deleteFailed(new Exception(ex));
                            }
                        }
                        break;
                }
            } finally { setIsBusy(false);}

        }

        /**
         * Requests the reader's configuration info and takes the software version from the text
         * between the softwareVersion tags. Success starts as true and is cleared only on a failed
         * end type or an exception, so callers must also check deviceInfo.
         */
        private Result getDeviceInfo()
        {
            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:getDeviceInfo", "Getting device Info" );

            Result result = new Result();

            result.returnMessage = "";
            result.success = true;

            try
            {

                m_DataReceiver.SetDownloadCallback( new DataReceiver.DataCallback() {

                    @Override
                    public void ProcessData(String data) {

                    }

                    public void EndData(DataReceiver.EndDataType result_data) {
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR45:getDeviceInfo", "At end of data");

                        if (result_data == DataReceiver.EndDataType.Success) {
                            // The receiver leaves the response body in this file. Every routine
                            // reads and deletes the same name, so requests are expected to run one
                            // after another.
                            File tmp_file = new File(getDataPath(), "tmp.~~~" );

                            if (tmp_file.exists() ) {
                                FileInputStream tmpFileIn = null;
                                try {
                                    tmpFileIn = new FileInputStream(tmp_file);
                                } catch (FileNotFoundException e) {
                                    // no file
                                }

                                // A file that cannot be opened leaves result untouched: success
                                // stays true with no deviceInfo, and the file is not deleted.
                                if( tmpFileIn != null ) {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(tmpFileIn));

                                    String line = "";
                                    String full_string = "";
                                    try {
                                        line = reader.readLine();
                                        while (line  != null) {
                                            // Lines are joined with no separator, so line breaks
                                            // inside the XML are dropped before searching for the
                                            // tag.
                                            full_string += line;

                                            line = reader.readLine();
                                        }
                                        reader.close();
                                        tmpFileIn.close();
                                    } catch (IOException e) {
                                        //unsuccessful getting info
                                    }

                                    if( !full_string.trim().equals( "") ) {

                                        // The offset 21 is the length of the opening tag, so the
                                        // substring starts just after it. For example, with
                                        // <ads:softwareVersion>1.2.3</ads:softwareVersion> at
                                        // index 0, start is 21, end is 26 and the version is
                                        // 1.2.3.
                                        int start_location = full_string.indexOf("<ads:softwareVersion>") + 21;
                                        int end_location = full_string.indexOf("</ads:softwareVersion>");

                                        if( start_location >= 0 && end_location >= 0 ) {

                                            DeviceInfo device_info = new DeviceInfo();
                                            device_info.version = full_string.substring( start_location, end_location );
                                            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:getDeviceInfo", (device_info.version + ": " + Integer.toString( start_location) + ": " + Integer.toString(end_location)) );
                                            result.deviceInfo = device_info;

                                            // ParseVersion is called before the object is
                                            // published as m_DeviceInfo, which getSessions and
                                            // getSession later consult to choose the XML format.
                                            result.deviceInfo.ParseVersion();

                                            result.returnMessage = "";
                                            result.success = true;
                                            m_DeviceInfo = result.deviceInfo;
                                        }


                                    }
                                    // Deleted whether or not a version was found, so the body does
                                    // not outlive this request.
                                    tmp_file.delete();
                                }
                            }
                        } else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(result_data);
                            result.success = false;
                        }
                        // Set for every end type, which releases the poll loop below.
                        m_abortDownload = true;

                    }
                });

                String get_device_info = "GET /config/info HTTP/1.1\r\n\r\n";

                sendCommand( get_device_info, 1000 );


            /* sleep to give the responce a chance */
                Thread.sleep(250);
                // Restarting the timer after the pause means the wait is measured from here. Each
                // iteration sleeps 1 ms before checking the flag again.
                m_DataReceiver.ResetTimer();
                // Also cleared here, not just in run, so the flag reflects only this wait.
                m_timeoutReached = false;
                while ( !m_abortDownload ) {
                    Thread.sleep(1);

                    if( m_DataReceiver.TimeOutElapsed() ) {

                        // Unlike getSessions, a timeout here leaves success unchanged, so the
                        // missing deviceInfo is what marks the failure to run.
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR45:getDeviceInfo", "Downloading Stream Timeout reached");
                        break;
                    }
                }
                m_DataReceiver.SetDownloadCallback( null );

            }
            catch(Exception ex)
            {
                DeviceUtils.LogMsg( Log.ERROR, "HR45:getDeviceInfo", "Finished download with error");

                result.returnMessage = ex.getMessage();
                result.success = false;
            }

            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:getDeviceInfo", "Finished download");
            return result;
        }

        /**
         * Fetches the list of sessions stored on the reader and parses it with
         * SessionData.LoadFromXML, passing false as the third argument; getSession passes true
         * when loading a single session.
         */
        private Result getSessions()
        {
            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:getSessions", "Starting session download");

            Result result = new Result();

            try
            {

                m_DataReceiver.SetDownloadCallback( new DataReceiver.DataCallback() {

                    @Override
                    public void ProcessData(String data) {

                    }

                    public void EndData(DataReceiver.EndDataType result_data) {
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR45:getSessions", "At end of data");

                        if (result_data == DataReceiver.EndDataType.Success) {
                            File tmp_file = new File(getDataPath(), "tmp.~~~" );

                            if (tmp_file.exists() ) {
                                ArrayList<SessionData> sessionData = new ArrayList<SessionData>();
                                // The format is 2.0 when a device version has been read and
                                // CompareVersion(1,7,19) is positive. Otherwise it is 1.0,
                                // including when GetVersion has never run and m_DeviceInfo is
                                // null.
                                double xmlVersion = 1.0;
                                if (m_DeviceInfo != null && m_DeviceInfo.CompareVersion(1,7,19) > 0) {
                                    xmlVersion = 2.0;
                                }
                                if( SessionData.LoadFromXML( xmlVersion, tmp_file.getAbsolutePath(), false, sessionData ) ) {

                                    result.downloadedSessionList = sessionData;
                                    result.returnMessage = "";
                                    result.success = true;
                                } else {
                                    result.returnMessage = "Cannot load file";
                                    result.success = false;

                                }
                                // Deleted after parsing, whether parsing succeeded or failed.
                                tmp_file.delete();
                            }
                        } else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(result_data);
                            result.success = false;
                        }
                        // Set for every end type, including failures, so the loop below stops as
                        // soon as any response ends.
                        m_abortDownload = true;

                    }
                });

                String get_sessions = "GET /sessions HTTP/1.1\r\n\r\n";

                sendCommand( get_sessions, 1000 );


            /* sleep to give the responce a chance */
                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while ( !m_abortDownload ) {
                    Thread.sleep(1);

                    if( m_DataReceiver.TimeOutElapsed() ) {

                        // Unlike the other routines, a timeout here also marks the result failed
                        // with "Timed out", so run calls downloadFailed rather than
                        // getSessionList.
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR45:getSessions", "Downloading Stream Timeout reached");
                        result.returnMessage = "Timed out";
                        result.success = false;
                        break;
                    }
                }
                m_DataReceiver.SetDownloadCallback( null );

            }
            catch(Exception ex)
            {
                DeviceUtils.LogMsg( Log.ERROR, "HR45:getSessions", "Finished download with error");

                result.returnMessage = ex.getMessage();
                result.success = false;
            }

            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:getSessions", "Finished download");
            return result;
        }


        /**
         * Issues two requests that share one callback: first the animal records for the session,
         * then the session itself. The getAnimals and getSessions flags are switched between the
         * two, telling the callback which parser to use. The decision on success is made after
         * both waits, from the second response.
         */
        private Result getSession(String sessionId)
        {
            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:getSession", "Starting session download");

            Result result = new Result();

            try
            {
                // Set before the callback is installed and the first request sent, so the first
                // end notification is parsed as animal records.
                result.getAnimals = true;
                result.getSessions = false;

                m_DataReceiver.SetDownloadCallback( new DataReceiver.DataCallback() {

                    @Override
                    public void ProcessData(String data) {

                    }

                    public void EndData(DataReceiver.EndDataType result_data) {
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR45:getSessions", "At end of data");

                        if (result_data == DataReceiver.EndDataType.Success) {
                            File tmp_file = new File(getDataPath(), "tmp.~~~" );
                            if (tmp_file.exists() ) {
                                // Animal records are only stored here. Success is decided after
                                // the session step, so a failure to load them does not stop the
                                // session download.
                                if (result.getAnimals) {
                                    ArrayList<AnimalData> animalData = new ArrayList<AnimalData>();
                                    if ((AnimalData.LoadFromXML(tmp_file.getAbsolutePath(), animalData))) {
                                        result.downloadedAnimals = animalData;
                                    } else {
                                        result.returnMessage = "Cannot load Animal file";
                                        result.success = false;
                                    }
                                } else if (result.getSessions) {
                                    ArrayList<SessionData> sessionData = new ArrayList<SessionData>();
                                    double xmlVersion = 1.0;
                                    // The format is chosen from m_DeviceInfo in the same way as in
                                    // getSessions: 2.0 only above version 1.7.19.
                                    if (m_DeviceInfo != null && m_DeviceInfo.CompareVersion(1,7,19) > 0) {
                                        xmlVersion = 2.0;
                                    }
                                    if( SessionData.LoadFromXML( xmlVersion, tmp_file.getAbsolutePath(), true, sessionData ) ) {

                                        result.downloadedSessionList = sessionData;
                                        result.returnMessage = "";
                                        result.success = true;
                                    } else {
                                        result.returnMessage = "Cannot load Session file";
                                        result.success = false;
                                    }
                                }
                                tmp_file.delete();
                            }
                        } else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(result_data);
                            result.success = false;
                        }
                        m_abortDownload = true;

                    }
                });

                // For example, session id 42 gives "GET /animals?sessionId=42 HTTP/1.1" followed
                // by a blank line.
                String get_animals = "GET /animals?sessionId=" + sessionId + " HTTP/1.1\r\n\r\n";

                sendCommand( get_animals, 1000 );


            /* sleep to give the responce a chance */
                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while ( !m_abortDownload ) {
                    Thread.sleep(1);

                    if( m_DataReceiver.TimeOutElapsed() ) {

                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR45:getSessions", "Downloading Stream Timeout reached");
                        break;
                    }
                }


                // The session request is sent only if the animal request ended in time. A failed
                // end type still counts as ended, so the session request goes out even after the
                // animal request was rejected.
                if (!m_timeoutReached) {
                    // Re-armed so the second loop waits for the second EndData instead of exiting
                    // on the first one's flag.
                    m_abortDownload = false;
                    result.getAnimals = false;
                    // Switching the flags before sending ensures the next end notification is
                    // parsed as session XML, not animal records.
                    result.getSessions = true;

                    String get_sessions = "GET /sessions" + "/" + sessionId + " HTTP/1.1\r\n\r\n";

                    sendCommand(get_sessions, 1000);


                    /* sleep to give the responce a chance */
                    Thread.sleep(250);
                    // m_timeoutReached is not reset here because this branch is reached only when
                    // it is already false.
                    m_DataReceiver.ResetTimer();
                    while (!m_abortDownload) {
                        Thread.sleep(1);

                        if (m_DataReceiver.TimeOutElapsed()) {

                            m_timeoutReached = true;
                            DeviceUtils.LogMsg(Log.VERBOSE, "HR45:getSessions", "Downloading Stream Timeout reached");
                            break;
                        }
                    }
                }
                m_DataReceiver.SetDownloadCallback( null );

            }
            catch(Exception ex)
            {
                DeviceUtils.LogMsg( Log.ERROR, "HR45:getSessions", "Finished download with error");

                result.returnMessage = ex.getMessage();
                result.success = false;
            }

            result.returnMessage = "Failed to get session";
            result.success = false;
            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:getSessions", "Finished download");
            // Success requires no timeout and exactly one non-null session in the second response.
            // For example, an empty list or a list of two sessions leaves the result failed with
            // "Failed to get session".
            if (!m_timeoutReached && result.downloadedSessionList != null && result.downloadedSessionList.size() == 1
                    && result.downloadedSessionList.get(0) != null) {
                // attach the downloaded animal records to the matching session animals
                if (result.downloadedAnimals != null && result.downloadedSessionList.get(0).GetSessionAnimals() != null) {
                    // Every record is compared with every session animal, so one record can attach
                    // to several session animals, and a later matching record replaces an earlier
                    // one on the same session animal.
                    for (int i = 0; i < result.downloadedAnimals.size(); ++i) {
                        for (int j = 0; j < result.downloadedSessionList.get(0).GetSessionAnimals().size(); ++j) {
                            if (AreAnimalsEqual(result.downloadedSessionList.get(0).GetSessionAnimals().get(j), result.downloadedAnimals.get(i))) {
                                result.downloadedSessionList.get(0).GetSessionAnimals().get(j).SetAnimalData(result.downloadedAnimals.get(i));
                            }
                        }
                    }
                }
                // The session is returned even when no animal records were downloaded or none
                // matched.
                result.downloadedSession = result.downloadedSessionList.get(0);
                result.returnMessage = "";
                result.success = true;
            }
            return result;
        }

        /**
         * Sends DELETE for the given session; success depends only on the end type, and any
         * response body is discarded.
         */
        private Result deleteSession(String sessionId)
        {
            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:deleteSession", "Starting session delete");

            Result result = new Result();

            try
            {

                m_DataReceiver.SetDownloadCallback( new DataReceiver.DataCallback() {

                    @Override
                    public void ProcessData(String data) {

                    }

                    public void EndData(DataReceiver.EndDataType result_data) {
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR45:getSessions", "At end of data");

                        if (result_data == DataReceiver.EndDataType.Success) {
                            File tmp_file = new File(getDataPath(), "tmp.~~~" );

                            if (tmp_file.exists() ) {
                                tmp_file.delete();
                            }
                            result.returnMessage = "";
                            result.success = true;
                        } else {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(result_data);
                            result.success = false;
                        }
                        m_abortDownload = true;

                    }
                });

                // For example, session id 42 gives "DELETE /sessions/42 HTTP/1.1" followed by a
                // blank line.
                String delete_session = "DELETE /sessions/" + sessionId + " HTTP/1.1\r\n\r\n";

                sendCommand( delete_session, 1000 );


            /* sleep to give the responce a chance */
                Thread.sleep(250);
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while ( !m_abortDownload ) {
                    Thread.sleep(1);

                    if( m_DataReceiver.TimeOutElapsed() ) {

                        // A timeout leaves success at its initial false and the message empty, so
                        // run calls deleteFailed with an empty message.
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "HR45:deleteSessions", "Delete Stream Timeout reached");
                        break;
                    }
                }
                m_DataReceiver.SetDownloadCallback( null );

            }
            catch(Exception ex)
            {
                DeviceUtils.LogMsg( Log.ERROR, "HR45:deleteSessions", "Finished delete with error");

                result.returnMessage = ex.getMessage();
                result.success = false;
            }

            DeviceUtils.LogMsg( Log.VERBOSE, "HR45:deleteSessions", "Finished delete");
            return result;
        }
        }

    /**
     * Pairs a session animal with a downloaded record by comparing the session's AnimalId against
     * the record's AnimalId, Eid, AnimalTag and AlternateId, in that order, and stopping at the
     * first exact match. An empty session AnimalId never matches, so blank ids cannot pair with
     * blank record fields. For example, session id A17 matches a record whose Eid is A17 even
     * though its AnimalId differs.
     */
    private boolean AreAnimalsEqual(SessionData.SessionAnimalData sa, AnimalData ad)
    {
        if (sa.GetAnimalId().compareTo("") == 0) {
            return false;
        } else if (sa.GetAnimalId().compareTo(ad.GetAnimalId()) == 0) {
            return true;
        } else if (sa.GetAnimalId().compareTo(ad.GetEid()) == 0) {
            return true;
        } else if (sa.GetAnimalId().compareTo(ad.GetAnimalTag()) == 0) {
            return true;
        } else if (sa.GetAnimalId().compareTo(ad.GetAlternateId()) == 0) {
            return true;
        }
        return false;
    }
}

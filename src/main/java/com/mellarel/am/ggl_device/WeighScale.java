/*
 * Drives a weigh scale over a Bluetooth link by sending brace-wrapped text commands and parsing
 * the comma-separated reply lines that the DataReceiver passes back. Each of the three public
 * entry methods checks that the receiver is running and the device is connected. It then stores
 * the operation type, session id and callbacks in shared fields and starts a fresh DoWorkThread.
 * That thread dispatches on the stored type to one worker method, which installs a DataReceiver
 * callback, sends its command, polls until the abort flag is set or the receiver's timer elapses,
 * and then removes the callback. Results travel back in a Result object filled by that callback
 * and are reported through the stored callbacks, with setIsBusy raised for the whole operation.
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class WeighScale extends GBluetoothDevice
{
    /**
     * Session id for the DeleteSession and GetSession operations; downloadSession and
     * deleteSession write it before starting the worker, which reads it while running.
     */
    private String m_sessionId  = "";
    /**
     * Selects which branch DoWorkThread.run takes. It must be set before the thread starts,
     * because run reads it both in its switch and in its catch block to pick the failure callback.
     */
    private DownloadType m_DownloadType;
    /**
     * Receives the session list, a single session or a download failure; GetSessionList and
     * GetSession share it, and each use is checked for null.
     */
    private DownloadSessionsCallback m_DownloadSessionsCallback;
    private DeleteSessionsCallback m_DeleteSessionsCallback;
    /**
     * Called with 1 for each SD or WD record parsed, so a listener counts records instead of
     * receiving a running total.
     */
    private OnProgressCallback m_OnProgress;
    public WeighScale(BluetoothDevice devIn)
    {
        super(devIn, ConnectedDeviceType.WS, true, "WeighScale", "{PC}");
    }

    @Override
    protected void informDeviceConnected(final WorkMode workMode)
    {
        // Nothing to do
    }

    /**
     * Outcome of one worker method. Both the DataReceiver callback and the polling loop write its
     * fields, and only the fields for that operation are filled. success defaults to false, so
     * every worker method except getSessions sets it true up front and lets failures clear it.
     */
    private class Result
    {
        boolean success = false;
        private String returnMessage = "";
        ArrayList<SessionData> downloadedSessionList = null;
        DeviceInfo deviceInfo = null;
        SessionData downloadedSession = null;
    }

    /**
     * Most recently started worker; each entry method replaces it with a new thread.
     */
    private DoWorkThread m_DoWorkThread;
    private class DoWorkThread extends Thread
    {
        /**
         * Set true by the end-of-data handlers to stop the polling loops, and reset at the start
         * of run and before each extra command in getSession; volatile so a write made where the
         * callback runs is seen by the polling loop.
         */
        private volatile boolean m_abortDownload = false;
        /**
         * True when the receiver's timer elapsed during the last wait; run passes it to the
         * success callbacks so a caller can tell that a reply was cut short.
         */
        private boolean m_timeoutReached;

        /**
         * Parses an SD line's date field and time field joined by one space; kk reads hours as 1
         * to 24. Each worker thread has its own formatter instances.
         */
        private final SimpleDateFormat m_DateTimeFormat = new SimpleDateFormat("dd/MM/yyyy kk:mm", Locale.ENGLISH);
        /**
         * Parses the date-seen field of a WD line; a value that fails to parse falls back to the
         * current time.
         */
        private final SimpleDateFormat m_DateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        DoWorkThread(){}
        /**
         * Runs the single operation chosen by m_DownloadType and reports it through the matching
         * callback on this worker thread.
         */
        public void run()
        {

            DeviceUtils.LogMsg(Log.VERBOSE, "GetDataReadThread", "Starting");
            try
            {
                m_abortDownload = false;
                m_timeoutReached = false;
                setIsBusy( true );

                Result result;
                // Only the GetSession and DeleteSession branches use m_sessionId; the other two
                // ignore it.
                switch (m_DownloadType)
                {
                    case GetDeviceInfo:
                    {
                        result = getScaleInfo();
                        if (result.success && result.deviceInfo != null) {
                            // Scale info is only stored on the device as m_DeviceInfo and is not
                            // reported through any callback.
                            m_DeviceInfo = result.deviceInfo;
                        }
                        break;
                    }
                    case GetSessionList: {
                        // An empty list still counts as success, because getSessions creates one
                        // when the reply ends without SD lines.
                        Result sessionResult = getSessions();
                        if (sessionResult.success && sessionResult.downloadedSessionList != null) {
                            if (m_DownloadSessionsCallback != null) {
                                m_DownloadSessionsCallback.getSessionList(sessionResult.downloadedSessionList, m_timeoutReached);
                            }
                        } else if (m_DownloadSessionsCallback != null) {
                                m_DownloadSessionsCallback.downloadFailed(new Exception(sessionResult.returnMessage));
                        }
                        break;
                    }
                    case GetSession: {
                        // getSession does not clear success on timeout, so a partly downloaded
                        // session can arrive here with the timeout flag true.
                        Result sessionResult = getSession(m_sessionId);
                        if (sessionResult.success && sessionResult.downloadedSession != null) {
                            if (m_DownloadSessionsCallback != null) {
                                m_DownloadSessionsCallback.getSessionInformation(sessionResult.downloadedSession, true, m_timeoutReached);
                            }
                        } else if (m_DownloadSessionsCallback != null) {
                            m_DownloadSessionsCallback.downloadFailed(new Exception(sessionResult.returnMessage));
                        }
                        break;
                    }
                    case DeleteSession: {
                        // A timeout counts as failure here, because deleteSession clears success
                        // and sets the message "Timed out".
                        result = deleteSession(m_sessionId);
                        if (result.success) {
                            if (m_DeleteSessionsCallback != null)
                                m_DeleteSessionsCallback.sessionDeleted(m_timeoutReached);
                        } else if (m_DeleteSessionsCallback != null) {
                            m_DeleteSessionsCallback.deleteFailed(new Exception(result.returnMessage));
                        }
                        break;
                    }
                }

                // Not reached if a callback throws; in that case the catch block clears the busy
                // flag and reports the exception as a failure instead.
                setIsBusy( false );
            }
            catch(Exception e)
            {
                // Any exception reaching here goes to the callback of the operation that was
                // running, if it is not null.
                DeviceUtils.LogMsg(Log.ERROR, "Weighscale:SessionDownloader", "Finished download with error: " + e.getMessage());
                setIsBusy( false );
                if (m_DownloadType != DownloadType.DeleteSession && m_DownloadSessionsCallback != null) {
                    m_DownloadSessionsCallback.downloadFailed(e);
                }
                if (m_DownloadType == DownloadType.DeleteSession && m_DeleteSessionsCallback != null) {
                    m_DeleteSessionsCallback.deleteFailed(e);
                }
            }
        }

        /**
         * Sends the SI command and fills deviceInfo from an SI reply line. success stays true
         * unless the end handler reports a non-success end type or an exception is thrown, so a
         * reply without a usable SI line still succeeds with deviceInfo null, which run then
         * ignores.
         */
        private Result getScaleInfo()
        {
            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getScaleInfo", "Getting Scale Info");
            final Result result = new Result();
            result.returnMessage = "";
            result.success = true;
            try
            {
                // The handler is installed before the command is sent so that it is already in
                // place for the first reply line.
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
                {
                    @Override
                    public void ProcessData(final String line)
                    {
                        if(!line.trim().equals(""))
                        {
                            String[] pieces = line.split(",");
                            if(pieces.length > 0 && pieces[0].compareTo("SI") == 0)
                            {
                                // Lines with any other field count are ignored; for example
                                // "SI,m,v,s" gives model m, version v and serial s.
                                if (pieces.length == 4)
                                {

                                    DeviceInfo deviceInfo = new DeviceInfo();
                                    deviceInfo.model = pieces[1];
                                    deviceInfo.version = pieces[2];
                                    deviceInfo.serial = pieces[3];
                                    result.deviceInfo = deviceInfo;
                                }
                            }
                        }
                    }

                    @Override
                    public void EndData(final DataReceiver.EndDataType endType)
                    {
                        DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getScaleInfo", "At end of data");

                        if(endType != DataReceiver.EndDataType.Success)
                        {
                            result.returnMessage = DataReceiver.UserFriendlyMessage(endType);
                            result.success = false;
                        }
                    }
                });
                sendCommand("{SI}",1000);

                // The 250 ms pause comes before the timer reset, so the timeout window begins
                // after it.
                Thread.sleep(250);

                // Restarts the receiver's timer so that TimeOutElapsed below is measured from this
                // point.
                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while(!m_abortDownload)
                {
                    Thread.sleep(1);

                    if(m_DataReceiver.TimeOutElapsed())
                    {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getScaleInfo", "Downloading Stream Timeout reached");
                        break;
                    }
                }

                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception e)
            {
                DeviceUtils.LogMsg(Log.ERROR, "Weighscale:getScaleInfo", "Finished download with error");
                result.returnMessage = e.getMessage();
                result.success = false;
            }
            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getScaleInfo", "Finished download");
            return result;
        }

        /**
         * Sends DESR and treats the reply as a bare acknowledgement. Reply lines are ignored, and
         * the outcome depends only on the end type and on whether the timer elapsed first.
         */
        private Result deleteSession(final String sessionId)
        {
            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:deleteSession", "deleting session " + m_sessionId);
            final Result result = new Result();
            result.returnMessage = "";
            result.success = true;
            try
            {
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
                {
                    @Override
                    public void ProcessData(final String line)
                    {
                    }

                    @Override
                    public void EndData(final DataReceiver.EndDataType endType)
                    {
                        DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:deleteSession", "At end of data");

                        if(endType != DataReceiver.EndDataType.Success)
                        {
                            DeviceUtils.LogMsg(Log.ERROR, "Weighscale:deleteSession", DataReceiver.UserFriendlyMessage(endType));
                            result.returnMessage = DataReceiver.UserFriendlyMessage(endType);
                            result.success = false;
                        }
                        // Setting the flag lets the polling loop below exit without waiting for
                        // the timeout.
                        m_abortDownload = true;
                    }
                });
                // The id is placed between the command name and the closing brace; for example
                // session 7 sends "{DESR,7}".
                sendCommand("{DESR," + m_sessionId + "}",1000);

                Thread.sleep(250);

                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while(!m_abortDownload)
                {
                    Thread.sleep(1);

                    if(m_DataReceiver.TimeOutElapsed())
                    {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:deleteSession", "Downloading Stream Timeout reached");
                        result.returnMessage = "Timed out";
                        result.success = false;
                        break;
                    }
                }

                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception e)
            {
                DeviceUtils.LogMsg(Log.ERROR, "Weighscale:deleteSession", "Finished delete with error");
                result.returnMessage = e.getMessage();
                result.success = false;
            }
            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:deleteSession", "Finished delete");
            return result;
        }

        /**
         * Downloads one session in up to three request and reply rounds: SGXI for session info,
         * SGTI for the trait table when that info marks a trait session, and SGWA for the animal
         * records. One callback parses all three replies by branching on the leading tag. A fresh
         * SessionData with a random UUID, the current start date and an empty animal list is built
         * first. WD lines can then be appended to it, and the caller gets an object even if no
         * info line arrives.
         */
        private Result getSession(final String sessionId)
        {
            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSession", "Starting session download");
            final Result result = new Result();
            result.downloadedSession = new SessionData();
            result.downloadedSession.SetName("WS Session");
            result.downloadedSession.SetStartDate(new Date());
            result.downloadedSession.SetSessionType(SessionData.SessionType.standard);
            result.downloadedSession.SetSessionId(UUID.randomUUID().toString());
            result.downloadedSession.SetSessionAnimals(new ArrayList<SessionData.SessionAnimalData>());
            result.returnMessage = "";
            result.success = true;
            try
            {
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
                {
                    @Override
                    public void ProcessData(final String line)
                    {
                        if(!line.trim().equals(""))
                        {
                            String[] pieces = line.split(",");
                            if (pieces.length > 0 && pieces[0].compareTo("SI") == 0)
                            {
                                // Six fields are required. The third is the note and the fourth
                                // the location id, and a sixth field of exactly "T" marks a trait
                                // session, which decides whether SGTI is sent later.
                                if (pieces.length == 6)
                                {
                                    result.downloadedSession.SetNote(pieces[2]);
                                    result.downloadedSession.SetLocationId(pieces[3]);
                                    if (pieces[5].compareTo("T") == 0)
                                        result.downloadedSession.SetIsTraitSession(true);
                                }
                            }
                            else if (pieces.length > 0 && pieces[0].compareTo("ST") == 0)
                            {
                                // An ST line holds name and width pairs from the third field on,
                                // up to eight pairs, and each pair needs both of its fields. For
                                // example "ST,x,A,2,B,3" has six fields and gives trait A of width
                                // 2 and trait B of width 3; seven fields still give two traits,
                                // and three fields give a table with count 0.
                                if (pieces.length > 2)
                                {
                                    SessionData.TraitTable traitTable = new SessionData.TraitTable();

                                    if (pieces.length >= 4)
                                    {
                                        traitTable.traitTableCount++;
                                        traitTable.traits[0] = pieces[2];
                                        traitTable.traitCounts[0] = Integer.parseInt(pieces[3]);
                                    }
                                    if (pieces.length >= 6)
                                    {
                                        traitTable.traitTableCount++;
                                        traitTable.traits[1] = pieces[4];
                                        traitTable.traitCounts[1] = Integer.parseInt(pieces[5]);
                                    }
                                    if (pieces.length >= 8)
                                    {
                                        traitTable.traitTableCount++;
                                        traitTable.traits[2] = pieces[6];
                                        traitTable.traitCounts[2] = Integer.parseInt(pieces[7]);
                                    }
                                    if (pieces.length >= 10)
                                    {
                                        traitTable.traitTableCount++;
                                        traitTable.traits[3] = pieces[8];
                                        traitTable.traitCounts[3] = Integer.parseInt(pieces[9]);
                                    }
                                    if (pieces.length >= 12)
                                    {
                                        traitTable.traitTableCount++;
                                        traitTable.traits[4] = pieces[10];
                                        traitTable.traitCounts[4] = Integer.parseInt(pieces[11]);
                                    }
                                    if (pieces.length >= 14)
                                    {
                                        traitTable.traitTableCount++;
                                        traitTable.traits[5] = pieces[12];
                                        traitTable.traitCounts[5] = Integer.parseInt(pieces[13]);
                                    }
                                    if (pieces.length >= 16)
                                    {
                                        traitTable.traitTableCount++;
                                        traitTable.traits[6] = pieces[14];
                                        traitTable.traitCounts[6] = Integer.parseInt(pieces[15]);
                                    }
                                    if (pieces.length >= 18)
                                    {
                                        traitTable.traitTableCount++;
                                        traitTable.traits[7] = pieces[16];
                                        traitTable.traitCounts[7] = Integer.parseInt(pieces[17]);
                                    }

                                    // Each ST line replaces the whole table instead of adding to
                                    // it.
                                    result.downloadedSession.SetTraitTable(traitTable);
                                }
                            }
                            else if (pieces.length > 0 && pieces[0].compareTo("WD") == 0)
                            {
                                // WD fields by position: third is the animal id, fourth the EID,
                                // fifth the tag, sixth the weight, eighth the notes or packed
                                // trait values, ninth the date seen, tenth the condition score and
                                // eleventh the draft. Trailing fields that are missing are not
                                // set.
                                SessionData.SessionAnimalData sessionAnimalData = new SessionData.SessionAnimalData();
                                AnimalData animalData = sessionAnimalData.GetAnimalData();

                                if (pieces.length > 2) {
                                    animalData.SetAnimalId(pieces[2]);
                                }

                                if (pieces.length > 3) {
                                    animalData.SetEid(pieces[3]);
                                }

                                if (pieces.length > 4) {
                                    animalData.SetAnimalTag(pieces[4]);
                                }

                                // These defaults of 0 stand when a field is absent or fails to
                                // parse, because the parse failures below are swallowed; the
                                // condition score is always stored, even when absent.
                                Short conditionScore = 0;
                                Double weight = 0D;

                                try
                                {
                                    if (pieces.length > 9) {
                                        conditionScore = Short.valueOf(pieces[9]);
                                    }
                                }catch(Exception e){}

                                try
                                {
                                    if (pieces.length > 5) {
                                        weight = Double.valueOf(pieces[5]);
                                    }
                                }catch(Exception e){}

                                // The weight is set whenever the sixth field exists, so an
                                // unparseable weight is stored as 0 instead of being left unset.
                                if (pieces.length > 5) {
                                    sessionAnimalData.SetWeight(weight);
                                }

                                if (pieces.length > 7)
                                {
                                    // Deal with traits
                                    if (result.downloadedSession.GetIsTraitSession()
                                            && result.downloadedSession.GetTraitTable() != null)
                                    {
                                        // The eighth field is fixed-width. Each trait takes
                                        // traitCounts[i] characters in table order, with
                                        // underscores as padding, and startIndex and endIndex both
                                        // advance by that width. For example, widths 2 and 3 on
                                        // "A_12_" give "A" and "12". If the field is shorter than
                                        // the widths, that trait gets no value but is still added
                                        // to the list.
                                        List<CustomSessionData> customSessionDataList = new ArrayList<>();
                                        int startIndex = 0;
                                        int endIndex = 0;

                                        for(int i = 0; i < result.downloadedSession.GetTraitTable().traitTableCount; i++)
                                        {
                                            CustomSessionData data = new CustomSessionData(result.downloadedSession.GetTraitTable().traits[i]);
                                            endIndex += result.downloadedSession.GetTraitTable().traitCounts[i];

                                            try
                                            {
                                                data.setValue(pieces[7].substring(startIndex, endIndex).replace("_",""));
                                            }
                                            catch(IndexOutOfBoundsException e)
                                            {
                                                DeviceUtils.LogMsg(Log.ERROR, "Weighscale:getSession", "Error getting trait value: " + e.getMessage());
                                            }
                                            customSessionDataList.add(data);
                                            startIndex += result.downloadedSession.GetTraitTable().traitCounts[i];
                                        }
                                        sessionAnimalData.SetCustomSessionData(customSessionDataList);
                                    }
                                    else
                                    {
                                        // Outside a trait session, or while no trait table has
                                        // arrived, the eighth field is kept whole as notes.
                                        sessionAnimalData.SetNotesString(pieces[7]);
                                    }
                                }

                                if (pieces.length > 10)
                                    sessionAnimalData.SetDraft(pieces[10]);

                                sessionAnimalData.SetConditionScore(conditionScore);

                                if (pieces.length > 8)
                                {
                                    Date dateSeen;

                                    try
                                    {
                                        dateSeen = m_DateFormat.parse(pieces[8]);
                                    }
                                    catch (ParseException e)
                                    {
                                        dateSeen = new Date();
                                    }
                                    sessionAnimalData.SetDateSeen(dateSeen);
                                }

                                // Each WD line adds a new animal entry, so repeated lines for the
                                // same animal give separate entries.
                                result.downloadedSession.GetSessionAnimals().add(sessionAnimalData);

                                // A parsed record sets success back to true, so a failure recorded
                                // by an earlier round's end handler is overwritten once a later
                                // round yields a WD line.
                                result.returnMessage = "";
                                result.success = true;
                                if (m_OnProgress != null) {
                                    m_OnProgress.onProgress(1);
                                }
                            }
                        }
                    }

                    @Override
                    public void EndData(final DataReceiver.EndDataType endType)
                    {
                        DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSession", "At end of data");

                        if(endType != DataReceiver.EndDataType.Success)
                        {
                            DeviceUtils.LogMsg(Log.ERROR, "Weighscale:deleteSession", DataReceiver.UserFriendlyMessage(endType));
                            result.returnMessage = DataReceiver.UserFriendlyMessage(endType);
                            result.success = false;
                        }
                        m_abortDownload = true;
                    }
                });
                sendCommand("{SGXI," + sessionId + "}",1000);

                Thread.sleep(250);

                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while(!m_abortDownload)
                {
                    Thread.sleep(1);

                    if(m_DataReceiver.TimeOutElapsed())
                    {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSession", "Downloading Stream Timeout reached");
                        break;
                    }
                }

                // SGTI is sent only when the SGXI round ended without a timeout and its SI line
                // marked a trait session. It comes before SGWA so that the trait table exists when
                // WD lines are split.
                if (!m_timeoutReached && result.downloadedSession.GetIsTraitSession())
                {
                    // The previous round's end handler left this flag true; without the reset, the
                    // loop below would not wait at all.
                    m_abortDownload = false;
                    sendCommand("{SGTI," + sessionId + "}", 1000);

                    Thread.sleep(250);

                    m_DataReceiver.ResetTimer();
                    while (!m_abortDownload)
                    {
                        Thread.sleep(1);

                        if (m_DataReceiver.TimeOutElapsed())
                        {
                            m_timeoutReached = true;
                            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSession", "Downloading Stream Timeout reached");
                            break;
                        }
                    }
                }

                // A timeout in an earlier round skips the animal download, so the result then
                // holds only what arrived so far.
                if (!m_timeoutReached)
                {
                    m_abortDownload = false;
                    sendCommand("{SGWA," + sessionId + "}", 1000);

                    Thread.sleep(250);

                    m_DataReceiver.ResetTimer();
                    while (!m_abortDownload)
                    {
                        Thread.sleep(1);

                        if (m_DataReceiver.TimeOutElapsed())
                        {
                            m_timeoutReached = true;
                            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSession", "Downloading Stream Timeout reached");
                            break;
                        }
                    }
                }

                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception e)
            {
                DeviceUtils.LogMsg(Log.ERROR, "Weighscale:getSession", "Finished download with error");
                result.returnMessage = e.getMessage();
                result.success = false;
            }
            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSession", "Finished download");
            return result;
        }

        /**
         * Sends DGSA and builds one SessionData for each SD reply line.
         */
        private Result getSessions()
        {
            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSessions", "Starting session download");
            // Unlike the other operations, success starts false and becomes true when an SD line
            // arrives, or when the reply ends with none, which gives an empty list.
            final Result result = new Result();
            try
            {
                m_DataReceiver.SetDownloadCallback(new DataReceiver.DataCallback()
                {
                    @Override
                    public void ProcessData(final String line)
                    {
                        if(!line.trim().equals(""))
                        {
                            String[] pieces = line.split(",");
                            // SD fields by position: second is the session id, third and fourth
                            // the date and time, fifth the name, sixth the tag count and seventh
                            // the weight count.
                            if(pieces.length > 0 && pieces[0].compareTo("SD") == 0)
                            {
                                SessionData sessionData = new SessionData();

                                if (pieces.length > 1){
                                    sessionData.SetSessionId(pieces[1]);
                                }

                                if (pieces.length > 3)
                                {
                                    Date sDate;
                                    try
                                    {
                                        sDate = m_DateTimeFormat.parse(pieces[2] + " " + pieces[3]);
                                    }
                                    catch(ParseException e)
                                    {
                                        sDate = new Date();
                                    }

                                    sessionData.SetStartDate(sDate);
                                }
                                if (pieces.length > 4) {
                                    sessionData.SetName(pieces[4]);
                                }

                                if (pieces.length > 5) {
                                    sessionData.SetTagCount(Integer.parseInt(pieces[5]));
                                }
                                if (pieces.length > 6) {
                                    sessionData.SetWeightCount(Integer.parseInt(pieces[6]));
                                }

                                // The list is created on the first SD line and stays null until
                                // then, which lets EndData tell that no lines came.
                                if(result.downloadedSessionList == null)
                                    result.downloadedSessionList = new ArrayList<>();
                                result.downloadedSessionList.add(sessionData);

                                result.returnMessage = "";
                                result.success = true;
                                if (m_OnProgress != null) {
                                    m_OnProgress.onProgress(1);
                                }
                            }
                        }
                    }

                    @Override
                    public void EndData(final DataReceiver.EndDataType endType)
                    {
                        DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSessions", "At end of data");

                        if(endType != DataReceiver.EndDataType.Success)
                        {
                            DeviceUtils.LogMsg(Log.ERROR, "Weighscale:getSessions", DataReceiver.UserFriendlyMessage(endType));
                            result.returnMessage = DataReceiver.UserFriendlyMessage(endType);
                            result.success = false;
                        }
                        else if (result.downloadedSessionList == null)
                        {
                            result.downloadedSessionList = new ArrayList<>();
                            result.success = true;
                        }
                        m_abortDownload = true;
                    }
                });
                sendCommand("{DGSA}",1000);

                Thread.sleep(250);

                m_DataReceiver.ResetTimer();
                m_timeoutReached = false;
                while(!m_abortDownload)
                {
                    Thread.sleep(1);

                    if(m_DataReceiver.TimeOutElapsed())
                    {
                        m_timeoutReached = true;
                        DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSessions", "Downloading Stream Timeout reached");
                        // For the session list a timeout is a failure, unlike in getSession.
                        result.returnMessage = "Timed out";
                        result.success = false;
                        break;
                    }
                }
                if (!m_timeoutReached)
                    DeviceUtils.LogMsg(Log.VERBOSE, "here", "here3");

                m_DataReceiver.SetDownloadCallback(null);
            }
            catch(Exception e)
            {
                DeviceUtils.LogMsg(Log.ERROR, "Weighscale:getSessions", "Finished download with error");
                result.returnMessage = e.getMessage();
                result.success = false;
            }
            DeviceUtils.LogMsg(Log.VERBOSE, "Weighscale:getSessions", "Finished download");
            return result;
        }
    }

    /**
     * Returns as soon as the worker starts; the list or a failure arrives later through the
     * callback on the worker thread. DeviceUtils.mySleep(2000) is called on the caller's thread
     * before the worker starts, which the other two entry methods do not do.
     */
    public DeviceResult downloadSessionList(final DownloadSessionsCallback downloadSessionsCallback, final OnProgressCallback onProgress)
    {
        if(m_DataReceiver == null || !m_DataReceiver.isRunning())
            return DeviceResult.DataReceiverNotReady;
        if(!isConnected())
            return DeviceResult.NotConnected;

        DeviceUtils.mySleep(2000);

        // These fields are set before start() because run reads them once the thread begins.
        m_DownloadType = DownloadType.GetSessionList;
        m_OnProgress = onProgress;
        m_DownloadSessionsCallback = downloadSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }

    /**
     * Starts a DeleteSession operation. The outcome comes through deleteSessionsCallback on the
     * worker thread, and a DeviceResult other than Success means nothing was started.
     */
    public DeviceResult deleteSession(final String sessionId, final DeleteSessionsCallback deleteSessionsCallback)
    {
        if(m_DataReceiver == null || !m_DataReceiver.isRunning())
            return DeviceResult.DataReceiverNotReady;
        if(!isConnected())
            return DeviceResult.NotConnected;

        m_DownloadType = DownloadType.DeleteSession;
        m_sessionId = sessionId;

        m_DeleteSessionsCallback = deleteSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }

    /**
     * Starts a GetSession operation. The session, built over the SGXI, SGTI and SGWA rounds, is
     * passed to getSessionInformation with its second argument fixed to true.
     */
    public DeviceResult downloadSession(final String sessionId, final DownloadSessionsCallback downloadSessionsCallback, final OnProgressCallback onProgress)
    {
        if(m_DataReceiver == null || !m_DataReceiver.isRunning())
            return DeviceResult.DataReceiverNotReady;
        if(!isConnected())
            return DeviceResult.NotConnected;

        m_DownloadType = DownloadType.GetSession;
        m_sessionId = sessionId;
        m_OnProgress = onProgress;
        m_DownloadSessionsCallback = downloadSessionsCallback;

        m_DoWorkThread = new DoWorkThread();
        m_DoWorkThread.start();

        return DeviceResult.Success;
    }
}

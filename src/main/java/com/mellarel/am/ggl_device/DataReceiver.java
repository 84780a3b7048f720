/*
 * Reads a connected Bluetooth device's input stream one byte at a time on a background thread and
 * turns the bytes into text messages for callbacks. RefreshWorkMode picks one byte parser from the
 * device type and work mode. The thread hands every byte from 0 to 255 to that parser and resets
 * the receive timer. The parsers split the stream into bracketed replies, CRLF-terminated lines or
 * chunked HTTP replies, and route each message to the ping, reader or download callback, with
 * EndData marking a finished transfer or its failure. Callbacks are read through synchronized
 * getters, so StopReceivingData can clear them while the thread runs; it also sets the abort flag
 * that ends the read loop.
 */
package com.mellarel.am.ggl_device;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import static com.mellarel.am.ggl_device.DeviceUtils.LogMsg;

/**
 * Owns one reader thread, created in the constructor and started by StartReceivingData, plus the
 * current parser; every callback fires on that thread.
 */
public final class DataReceiver {
    private static final String TAG = "DataReceiver";
    private final GBluetoothDevice m_Device;
    /**
     * nanoTime of the last byte received; null until the first ResetTimer call.
     */
    private Long m_DateOfLastReceive;
    /**
     * 30 seconds; TimeOutElapsed converts it to nanoseconds.
     */
    private final long TIMEOUT_MS = 30000L;
    /**
     * Set by StopReceivingData or at end of stream. The loop checks it before each read, so a read
     * that is blocked sees it only after that read returns.
     */
    private boolean m_Abort;
    private boolean m_IsRunning;
    /**
     * Gets status replies such as "*p", "*TIME OUT" and "*I-" lines, and a WS "OK" when no
     * download callback is set.
     */
    private DataCallback m_PingCallback;
    private DataCallback m_ReaderCallback = null;
    private DataCallback m_DownloadCallback = null;
    private ErrorCallback m_OnErrorCallback;
    /**
     * Replaced by RefreshWorkMode. Each parser keeps its partial message in its own fields, so
     * replacing the parser drops any half-read message.
     */
    private IDataReadProcessor m_dataReadProcessor;
    /**
     * Directory that holds the temp file the HTTP chunk data is appended to.
     */
    private final File mDataDirectory;
    private GetDataReadThread m_getDataReadThread;
    private Object m_dataReadProcessorLock;

    /**
     * Outcome passed to DataCallback.EndData; UserFriendlyMessage maps each one to display text.
     */
    protected enum EndDataType {BadIndex, BadCommand, NoData, Success, ServerError, NotImplemented, ServiceUnavailable,
        StorageFull, BadRequest, NotFound, TimeOut, LengthRequired, HttpError}

    /**
     * Takes the ping and error callbacks up front; the reader and download callbacks are set later
     * through their setters. The parser is chosen here from the device's current type and mode,
     * and the thread is created but not started.
     */
    DataReceiver(GBluetoothDevice device, File dataDirectory, DataCallback pingCallback, ErrorCallback onErrorCallback) {
        m_Device = device;
        mDataDirectory = dataDirectory;
        m_PingCallback = pingCallback;
        m_OnErrorCallback = onErrorCallback;
        m_Abort = false;
        m_IsRunning = false;
        m_dataReadProcessor = null;
        m_dataReadProcessorLock = new Object();
        RefreshWorkMode();
        m_getDataReadThread = new GetDataReadThread();
    }

    /**
     * The getters share the object's lock with the setters and StopReceivingData, so the reader
     * thread sees a callback cleared by another thread.
     */
    private synchronized DataCallback getPingCallBack() {
        return m_PingCallback;
    }

    private synchronized ErrorCallback getErrorCallBack() { return m_OnErrorCallback; }

    private synchronized DataCallback getReaderCallBack() {
        return m_ReaderCallback;
    }

    /**
     * Lines from the real-time reader parser and the generic line parser go here.
     */
    synchronized void SetReaderCallback(DataCallback readerCallback) { m_ReaderCallback = readerCallback; }

    private synchronized DataCallback getDownloadCallBack() {
        return m_DownloadCallback;
    }

    /**
     * Bulk transfers, WS replies and HTTP chunk data end with EndData on this callback.
     */
    synchronized void SetDownloadCallback(DataCallback downloadCallback) { m_DownloadCallback = downloadCallback; }

    /**
     * Picks the byte parser. WS devices always get the bracket parser, whatever the mode. In
     * real-time mode, reader types get the CRLF parser that formats an EID, and others get the
     * generic line parser. In download mode, HR4, HR5 and new weigh scales get the HTTP chunk
     * parser, and legacy readers get the CRLF parser. Any other type in download mode, or any
     * other mode, leaves the current parser as it was.
     */
    synchronized void RefreshWorkMode() {
        ConnectedDeviceType deviceType = m_Device.getDeviceType();
        GBluetoothDevice.WorkMode mode = m_Device.getWorkMode();

        if (deviceType == ConnectedDeviceType.WS) {
            m_dataReadProcessor = new DownloadWsProcessor();
        }
        else if (mode == GBluetoothDevice.WorkMode.RealTime) {
            if(ConnectedDeviceType.Readers.contains(deviceType))
                m_dataReadProcessor = new RealTimeReaderProcessor();
            else
                m_dataReadProcessor =  new GenericLineProcessor();

        }
        else if (mode == GBluetoothDevice.WorkMode.Download) {
            if(deviceType == ConnectedDeviceType.HR4 || deviceType == ConnectedDeviceType.HR5 || ConnectedDeviceType.NewWeighScales.contains(deviceType)) {
                m_dataReadProcessor = new DownloadADIProcessor();
            }

            else if(ConnectedDeviceType.LegacyReader.contains(deviceType))
                m_dataReadProcessor = new RealTimeReaderProcessor();

        }
    }

    /**
     * Starts the thread created in the constructor; a Java Thread can be started only once, so a
     * second start throws IllegalThreadStateException.
     */
    synchronized void StartReceivingData() {
        if(m_getDataReadThread != null){
            m_getDataReadThread.start();
        }
    }

    /**
     * Clears every callback first, so messages the parser still completes are dropped. It then
     * raises the abort flag and waits at most one second for the thread to finish.
     */
    synchronized void StopReceivingData() {
        m_PingCallback = null;
        m_ReaderCallback = null;
        m_DownloadCallback = null;
        m_OnErrorCallback = null;

        m_IsRunning = false;
        m_Abort = true;

        try {
            // If the wait is interrupted, the interrupt status is set again rather than lost.
            m_getDataReadThread.join(1000);
        }
        catch (InterruptedException e) {
            // no big deal
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gives the text for each outcome, for example TimeOut gives "Time Out". Each current value
     * has its own case, so "Error" only applies to a value not listed.
     */
    static String UserFriendlyMessage(EndDataType dataError) {
        switch (dataError) {
            case BadIndex:
                return "Bad Index";
            case BadCommand:
                return "Bad Command";
            case HttpError:
                return "HTTP Error";
            case NoData:
                return "No Data";
            case ServerError:
                return "Server Error";
            case NotImplemented:
                return "Not Implemented";
            case ServiceUnavailable:
                return "Service Unavailable";
            case StorageFull:
                return "Storage Full";
            case Success:
                return "Success";
            case BadRequest:
                return "Bad Request";
            case NotFound:
                return "Not Found";
            case TimeOut:
                return "Time Out";
            case LengthRequired:
                return "Length Required";
            default:
                return "Error";
        }
    }

    /**
     * True from the first statement of the thread's run until it leaves the read loop.
     */
    synchronized boolean isRunning() { return m_IsRunning; }

    private synchronized void setIsRunning(boolean isRunning) { m_IsRunning = isRunning; }

    private synchronized boolean getIsAbort() {
        return m_Abort;
    }

    /**
     * Success marks the end of a transfer or an "OK" reply. The other values come from scale
     * replies or HTTP status codes, and StorageFull also from a reply that cannot be saved.
     */
    interface DataCallback {
        void ProcessData(String data);
        void EndData(EndDataType endDataType);
    }

    /**
     * Receives the exception that ended the read loop.
     */
    interface ErrorCallback {
        void GenerateError(Exception e);
    }

    /**
     * Fed one unsigned byte, 0 to 255, at a time on the reader thread; each parser keeps its own
     * buffer and state across calls.
     */
    private interface IDataReadProcessor {
        void processByte(int readByte);
    }

    private class GetDataReadThread extends Thread {
        private static final String TAG = "DataReceiver.GetDataReadThread";
        int[] receivedData = new int[4096];
        int counter = 0;

        /**
         * Sleeps 100 ms before fetching the stream. The loop ends when abort is set or when read
         * returns -1, which also sets abort. Any other exception ends the loop and goes to the
         * error callback if one is still set.
         */
        @Override
        public void run () {
            setIsRunning(true);
            try {

                LogMsg( Log.VERBOSE,TAG, "Starting loop");

                Thread.sleep(100);

                InputStream inputStream = m_Device.getInputStream();

                while (true) {
                    if(getIsAbort())
                        break; // just cancel the thread
                    int ret;

                    try {
                        ret = inputStream.read();
                    } catch (IOException e) {
                        // reacquire the input stream and keep reading
                        LogMsg( Log.VERBOSE,TAG, "Connection error: " + e.getMessage());
                        // An IOException from read is not fatal: the stream is fetched again from
                        // the device and the next iteration reads from it.
                        inputStream = m_Device.getInputStream();
                        continue;
                    }

                    // -1 means end of stream; InputStream.read otherwise returns a value from 0 to
                    // 255.
                    if (ret < 0) {
                        m_Abort = true;
                        break;
                    }
                    else if (0 <= ret && ret < 256) {
                        // Every received byte restarts the 30-second timeout window.
                        ResetTimer();

                        m_dataReadProcessor.processByte(ret);
                    }
                    else {
                        throw new AssertionError("byte outside of range");
                    }
                }
            }
            catch (Exception e) {
                LogMsg( Log.VERBOSE,TAG, "Finished with error: " + e.getMessage());

                // Read once into a local, so a concurrent StopReceivingData cannot null it between
                // the check and the call.
                ErrorCallback errorCallback = getErrorCallBack();
                if(errorCallback != null)
                    errorCallback.GenerateError(e);
            }
            // Reached after a normal end or a caught exception.
            setIsRunning(false);
        }
    }

    /**
     * Parses replies framed as "[...]". A '[' starts a reply with a fresh 4096-char buffer, a ']'
     * after a '[' ends it, and other bytes are stored while the buffer has room.
     */
    private class DownloadWsProcessor implements IDataReadProcessor {
        private static final String TAG = "DataReceiver.DownloadWsProcessor";
        boolean startResponseReceived = false;
        boolean endResponseReceived = false;
        char[] receivedData = new char[4096];
        int counter = 0;

        @Override
        public void processByte(int readByte) {

            if (readByte == (byte)'[')
            {
                // start ws scales message
                startResponseReceived = true;
                receivedData = new char[4096];
            }
            else if (readByte == (byte)']' && startResponseReceived)
            {
                // end ws scales message
                endResponseReceived = true;

                // Builds text from the full 4096-char buffer; trim drops the unused trailing '\0'
                // chars. For example, "[OK]" stores "OK" and yields "OK".
                String data = new String(receivedData).trim();
                LogMsg( Log.VERBOSE, TAG, "Found Unprocessed Scale Data: " + data);

                DataCallback downloadCallback = getDownloadCallBack();

                // "OK" ends a download with Success. With no download running, it is passed to the
                // ping callback as a status reply.
                if (data.compareTo("OK") == 0) {
                    if(downloadCallback != null) {
                        downloadCallback.EndData(EndDataType.Success);
                    } else {
                        DataCallback pingCallback = getPingCallBack();
                        if (pingCallback != null)
                            pingCallback.ProcessData(data);
                    }
                } else {
                    // Without a download callback, replies other than "OK" are dropped.
                    if(downloadCallback != null) {
                        // "END" and the three error words end the transfer; any other reply is
                        // data.
                        if (data.compareTo("END") == 0)
                            downloadCallback.EndData(EndDataType.Success);
                        else if (data.compareTo("BAD IDX") == 0)
                            downloadCallback.EndData(EndDataType.BadIndex);
                        else if (data.compareTo("BAD CMD") == 0)
                            downloadCallback.EndData(EndDataType.BadCommand);
                        else if (data.compareTo("NO DATA") == 0)
                            downloadCallback.EndData(EndDataType.NoData);
                        else {
                            downloadCallback.ProcessData(data);
                            // A reply starting with "SI," or "ST," is passed on as data and also
                            // ends the transfer with Success.
                            if (data.startsWith("SI,") || data.startsWith("ST,"))
                                downloadCallback.EndData(EndDataType.Success);
                        }
                    }
                }

                // Resets the state for the next reply.
                counter=0;
                receivedData = new char[4096];
                startResponseReceived = false;
                endResponseReceived = false;
            }
            else if (counter < receivedData.length)
            {
                // just collect all bytes between '[' and ']'
                receivedData[counter++] = (char)readByte;
            }
        }
    }


    /**
     * Splits the stream into lines ending in "\r\n". A '\r' arms the end flag and a following '\n'
     * completes the line, and the '\r' itself is not stored. A line over 4096 chars keeps only its
     * first 4096.
     */
    private class RealTimeReaderProcessor implements IDataReadProcessor {
        private static final String TAG = "DataReceiver.RealTimeReaderProcessor";
        boolean endResponseReceived = false;
        int[] receivedData = new int[4096];
        int counter = 0;

        @Override
        public void processByte(int readByte) {

            if (readByte == '\r' )
            {
                // end line message
                endResponseReceived = true;
            }
            else if (readByte == '\n' && endResponseReceived)
            {
                // new line message
                String data = new String(receivedData, 0, counter).trim();
                LogMsg( Log.VERBOSE, TAG, "Found Unprocessed Data: " + data);

                DataCallback readerCallback = getReaderCallBack();
                DataCallback downloadCallback = getDownloadCallBack();

                // Drops lines containing "*PR", "*SW", "*HW", or a capital C or G anywhere in the
                // line.
                if(data.contains("*PR") || data.contains("*SW") || data.contains("*HW") || data.contains("C") || data.contains("G")) {
                    // ignore

                } else if(data.compareTo("*p") == 0 || data.compareTo("*TIME OUT") == 0 || data.startsWith("*I-")) {
                    // Status replies go to the ping callback only.
                    DataCallback pingCallback = getPingCallBack();
                    if(pingCallback!=null)
                        pingCallback.ProcessData(data);
                } else {
                    // The reader callback gets the EID form of the line and the download callback
                    // gets the raw line; both get it when both are set. An empty line, such as a
                    // bare "\r\n", ends the download with Success, while the reader receives "".
                    if(readerCallback != null)
                        readerCallback.ProcessData(FormatEID(data));
                    if(downloadCallback != null) {
                        if(data.equals("")) {
                                downloadCallback.EndData(EndDataType.Success);
                        } else
                                downloadCallback.ProcessData(data);
                    }
                }
                counter=0;
                endResponseReceived = false;
            }
            else if (counter < receivedData.length)
            {
                // just collect all bytes between until "\r\n"
                receivedData[counter++] = (char)readByte;
            }
        }

        /**
         * Strips all non-digits and keeps the last 15 digits, or returns "" if fewer than 15
         * remain. For example, "A 0123 4567 8901 2345" gives the 16 digits "0123456789012345", so
         * the result is "123456789012345".
         */
        private String FormatEID(String data)
        {
            String rawID = data.replaceAll("[^\\d]", "");
            return (rawID.length() >= 15) ? rawID.substring(rawID.length() - 15) : "";
        }
    }



    /**
     * Uses the same line splitting as the reader parser, but the '\r' is kept in the buffer. The
     * end is found when a '\n' arrives right after it, and trim removes the '\r' from the text.
     */
    private class GenericLineProcessor implements IDataReadProcessor {
        private static final String TAG = "DataReceiver.GenericLineProcessor";
        int[] receivedData = new int[4096];
        int counter = 0;

        @Override
        public void processByte(int readByte) {

            if (readByte == '\n' && counter >= 1 && receivedData[counter-1] == '\r')
            {
                // end line message
                String data = new String(receivedData, 0, counter).trim();
                LogMsg( Log.VERBOSE, TAG, "Found Unprocessed Data: '" + data + "'");

                // Unlike the reader parser, lines with C or G are not filtered, and the reader
                // callback gets the raw line rather than an EID.
                if(data.contains("*PR") || data.contains("*SW") || data.contains("*HW")) {
                    // ignore

                } else if(data.compareTo("*p") == 0 || data.compareTo("*TIME OUT") == 0 || data.startsWith("*I-")) {
                    DataCallback pingCallback = getPingCallBack();
                    if(pingCallback!=null)
                        pingCallback.ProcessData(data);
                } else {
                    DataCallback readerCallback = getReaderCallBack();
                    if(readerCallback != null)
                        readerCallback.ProcessData(data);
                    DataCallback downloadCallback = getDownloadCallBack();
                    if(downloadCallback != null) {
                        // An empty line marks the end of a download.
                        if (data.isEmpty())
                            downloadCallback.EndData(EndDataType.Success);
                        else
                            downloadCallback.ProcessData(data);
                    }

                }
                counter=0;
            }
            else if (counter < receivedData.length)
            {
                // just collect all bytes between until "\r\n"
                receivedData[counter++] = (char)readByte;
            }
        }
    }

    /**
     * Parses an HTTP/1.1 reply with a chunked body and appends the body to a temp file. It reads
     * the status line, then header lines up to the blank line, then alternating chunk-size lines
     * and chunk data. A zero-size chunk or a Content-Length header ends the reply, and the state
     * returns to waiting for a status line. Bytes between 0x02 and 0x03 are skipped in any state.
     */
    private class DownloadADIProcessor implements IDataReadProcessor {
        private static final String TAG = "DataReceiver.DownloadADIProcessor";
        /**
         * State flags; while processedFirstHeaderLine is false, the next bytes are read as a
         * status line.
         */
        boolean inDataTransferReply = false, processedFirstHeaderLine = false, processedHeaderLine = false, inGetChunkedCount = false;
        // Set once a transfer's failure has been reported, so its end gives no Success as well.
        boolean errorReported = false;

        /**
         * Size of the current chunk, taken from its hex size line, and the number of its bytes
         * read so far.
         */
        int chunkCount = 0;
        int chunkReceived = 0;
        /**
         * Reused for each line or chunk. It is replaced with a new array at each boundary, so
         * unused slots are '\0', which trim removes when the whole array is read as text.
         */
        char[] receivedData = new char[4096];
        int counter = 0;

        @Override
        public void processByte(int readByte) {

            // 0x02 opens a block that is skipped up to and including the 0x03 that closes it.
            if (readByte == 2)
            {
                // start of DT data chunk
                inDataTransferReply = true;
            }
            else if (inDataTransferReply)
            {
                // end of DT data chunk
                if (readByte == 3)
                    inDataTransferReply = false;
            }
            else if (!processedFirstHeaderLine)
            {
                // we are at the first line of the http response, make sure you can delete temp file
                File tempFile = new File(mDataDirectory, "tmp.~~~");
                // Deleted while the status line is read, so the next body is appended to an empty
                // file; this check runs for each byte of that line.
                if(tempFile.exists())
                    tempFile.delete();

                // first http header contains the http error code
                if (counter < receivedData.length)
                    receivedData[counter++] = (char)readByte;
                if (readByte == '\r' )
                {
                    // Trim drops the trailing '\0' slots and the stored '\r'. For example,
                    // "HTTP/1.1 404 Not Found" splits into four parts, and part 1 parses to 404,
                    // which maps to NotFound.
                    String data = new String(receivedData).trim().replace("\r", "").replace("\n", "");
                    LogMsg( Log.VERBOSE,TAG, "Found first http header: " + data);
                    if (data.contains("HTTP/1.1"))
                    {
                        // http reply header
                        String[] dataSplit = data.split(" ");
                        if (dataSplit.length >= 3)
                        {
                            // http header
                            int errorCode = 0;
                            // A code that does not parse stays 0, which maps to HttpError.
                            try {
                                errorCode = Integer.parseInt(dataSplit[1]);
                            }
                            catch (Exception ex) {
                            }

                            // get the error message if this is an error
                            EndDataType errorType = ParseHTTPCode(errorCode);
                            // Each new status line sets or clears the failure flag for its own
                            // transfer.
                            errorReported = errorType != EndDataType.Success;

                            // On an error status the remaining header lines are still parsed. The
                            // download callback gets the error type straight away, and no Success
                            // at the end of the reply.
                            if (errorType != EndDataType.Success) {
                                // error

                                processedFirstHeaderLine = true;
                                processedHeaderLine = false;
                                inDataTransferReply = false;
                                inGetChunkedCount = false;
                                chunkCount = 0;
                                counter = 0;
                                receivedData = new char[1024];

                                DataCallback downloadCallback = getDownloadCallBack();
                                if(downloadCallback != null)
                                    downloadCallback.EndData(errorType);
                            }
                            else {
                                // Status 200 or 201 means the header lines follow.
                                processedFirstHeaderLine = true;
                                counter = 0;
                                receivedData = new char[1024];
                            }
                        }
                    }
                }
            }
            else if (!processedHeaderLine && counter < receivedData.length)
            {
                // just collect all bytes between until "/r/n" for the message header
                receivedData[counter++] = (char)readByte;
                // A header line ends at '\r'. Its '\n' is the first byte stored for the next line,
                // and the replace calls remove it.
                if (readByte == (byte)'\r')
                {
                    String data = new String(receivedData).trim().replace("\r", "").replace("\n", "");
                    LogMsg( Log.VERBOSE,TAG, "Found http header: " + data);
                    // The blank line after the headers reads as "\n\r", which becomes "" and
                    // switches the parser to reading the first chunk size.
                    if (data.compareTo("") == 0)
                    {
                        // data is about to start
                        processedHeaderLine = true;
                        inGetChunkedCount = true;
                        chunkCount = 0;
                    }
                    else
                    {
                        // Any header containing "Content-Length" ends the transfer at once, as
                        // Success unless a failure was reported. The state then goes back to
                        // waiting for a new status line.
                        if (data.contains("Content-Length"))
                        {
                            // end chunking
                            processedFirstHeaderLine = false;
                            processedHeaderLine = false;
                            inDataTransferReply = false;
                            inGetChunkedCount = false;
                            chunkCount = 0;
                            receivedData = new char[1024];

                            LogMsg( Log.VERBOSE,TAG, "HTTP file Ending..");

                            DataCallback downloadCallback = getDownloadCallBack();
                            if (downloadCallback == null) {
                                LogMsg(Log.ERROR,TAG,  "DownloadCallback NULL");
                            } else if (!errorReported) {
                                downloadCallback.EndData(EndDataType.Success);
                            }
                        }
                    }
                    // Each header line starts with a fresh buffer.
                    counter = 0;
                    receivedData = new char[1024];
                }
            }
            else if (inGetChunkedCount && counter < receivedData.length)
            {
                // we are inside a data wrapper and need a new chunk count
                receivedData[counter++] = (char)readByte;

                LogMsg( Log.VERBOSE,TAG, "Found Unprocessed chunk data: " + (char)readByte);

                // The size line ends at "\r\n" and needs more than two chars. The bare "\r\n"
                // after each chunk's data is therefore collected with the next size line and
                // trimmed off. For example, "\r\n1A\r\n" yields "1A".
                if (counter > 2 && receivedData[counter - 2] == (byte)'\r' && receivedData[counter - 1] == (byte)'\n')
                {
                    // got the hex chunk size, store it
                    String chunkCountString = new String(receivedData).trim().replace("\r", "").replace("\n", "");
                    // The size is read as hex, so "1A" gives 0x1A = 26. Text that is not hex makes
                    // decode throw NumberFormatException, which reaches the read loop's catch and
                    // the error callback.
                    chunkCount = Integer.decode("0x" + chunkCountString);
                    inGetChunkedCount = false;
                    counter = 0;

                    LogMsg( Log.VERBOSE,TAG, "Found chunk: " + chunkCountString);

                    // A zero-size chunk is the last chunk, a Success unless a failure was
                    // reported. The state is reset so the next bytes are read as a new status line.
                    if (chunkCount == 0) {
                        // chunking is complete end of file reached
                        // reset all status flags
                        processedFirstHeaderLine = false;
                        processedHeaderLine = false;
                        inDataTransferReply = false;
                        inGetChunkedCount = false;
                        chunkCount = 0;
                        receivedData = new char[1024];

                        LogMsg( Log.VERBOSE,TAG, "HTTP file Ending..");

                        DataCallback downloadCallback = getDownloadCallBack();
                        if(downloadCallback == null) {
                            LogMsg(Log.ERROR,TAG,  "m_DownloadCallback NULL");
                        } else if (!errorReported) {
                            downloadCallback.EndData(EndDataType.Success);
                        }
                    }
                    else
                    {
                        // got the new count, size the buffer for the chunk data
                        chunkReceived = 0;
                        // The buffer holds at most 4096 chars of the chunk, so a larger chunk is
                        // written out in pieces.
                        receivedData = new char[Math.min(chunkCount, 4096)];
                    }
                }
            }
            else if (counter < receivedData.length)
            {
                // we are inside a data wrapper and need to collect chunk count byts of data
                receivedData[counter++] = (char)readByte;
                chunkReceived++;
                // Writes out when the buffer is full or the chunk is done. For example, a
                // 10000-byte chunk is written as 4096, 4096 and 1808 chars.
                if (counter == receivedData.length || chunkReceived == chunkCount)
                {
                    boolean chunkComplete = chunkReceived == chunkCount;
                    // After the chunk's last byte, the next bytes are its trailing "\r\n" and the
                    // next size line.
                    if (chunkComplete) {
                        // collected all the data chunk
                        inGetChunkedCount = true;
                    }
                    String data = new String(receivedData, 0, counter);
                    LogMsg( Log.VERBOSE,TAG, "Found Unprocessed Data: " + data);

                    File tempFile = new File(mDataDirectory, "tmp.~~~");

                    try {
                        if(!tempFile.exists())
                            tempFile.createNewFile();

                        // FileWriter opens in append mode, so each piece is added after the
                        // earlier ones; close in finally releases the file even if the write
                        // fails.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile.getAbsoluteFile(),true));
                        try {
                            bw.write(data);
                            bw.flush();
                        } finally {
                            bw.close();
                        }
                    } catch (IOException e) {
                        LogMsg( Log.VERBOSE,TAG, "Couldn't create or append to file " + tempFile + ". " + data.length() + " lost");
                        // The transfer fails at once; the rest of it is still parsed.
                        DataCallback downloadCallback = getDownloadCallBack();
                        // Only the first failure of a transfer is reported, and the flag also
                        // stops the Success at its end.
                        if (downloadCallback != null && !errorReported)
                            downloadCallback.EndData(EndDataType.StorageFull);
                        errorReported = true;
                    }
                    // The counter resets after each piece, while the buffer is kept for the rest
                    // of a large chunk.
                    counter=0;
                    if (chunkComplete) {
                        receivedData = new char[1024]; // no need to keep the chunk in memory
                        LogMsg( Log.VERBOSE,TAG, "Finished Write to file");
                    }
                }
            }
        }

        /**
         * Maps a status code to an outcome. 200 and 201 are Success, each listed error code gets
         * its own value, and every other code, including 0, is HttpError.
         */
        private EndDataType ParseHTTPCode(int errorCode)
        {
            switch (errorCode)
            {
                case 200: // OK
                case 201: // CREATED
                    return EndDataType.Success;

                case 400: // BAD REQUEST
                    return EndDataType.BadRequest;

                case 404:
                    return EndDataType.NotFound;

                case 408: // REQUEST TIME OUT
                    return EndDataType.TimeOut;

                case 411: // LENGTH REQUIRED
                    return EndDataType.LengthRequired;

                case 500: // SERVER ERROR
                    return EndDataType.ServerError;

                case 501: // NOT IMPLEMENTED
                    return EndDataType.NotImplemented;

                case 503: // SERVICE UNAVAILABLE
                    return EndDataType.ServiceUnavailable;

                case 507: // STORAGE FULL
                    return EndDataType.StorageFull;

                default:
                    return EndDataType.HttpError;
            }
        }
    }

    /**
     * True once more than 30,000,000,000 ns (30,000 ms × 1,000,000) have passed since the last
     * byte. The product is computed as a long, so it does not overflow.
     */
    synchronized boolean TimeOutElapsed() {
        return (System.nanoTime() - m_DateOfLastReceive) > (TIMEOUT_MS * 1000000);
    }

    /**
     * Called by the reader thread for each byte.
     */
    synchronized void ResetTimer() {
        m_DateOfLastReceive = System.nanoTime();
    }
}

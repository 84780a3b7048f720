package com.mellarel.am.ggl_device;

import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Simple Android logging facility that also writes all log messages to file.
 *
 */
public class Log {
    /**
     * These mirror the android.util.Log priorities, so callers can pass either set and the
     * switches in this class match both.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * While this is null, messages go to logcat only and no file is written.
     */
    private File mFile = null;
    private BufferedWriter mLogFile = null;

    /**
     * Defines the file used for logging. Must be called prior to logMsg() if you wish
     *   to generate a log file.
     *
     * @param f Log file
     */
    public void setFile(File f) {
        mFile = f;
    }

    /**
     * Opens the log file.
     * Each invocation appends to an existing log file.
     */
    private void openLogFile() {
        // The writer is opened on the first write and reused until closeLogFile() or a write error
        // clears it.
        if (mLogFile != null) {
            return;
        }

        if (mFile == null) {
            return;
        }

        try {
            // If the file is missing and cannot be created, the writer stays null and the message
            // goes to logcat only.
            if (!mFile.exists() && !mFile.createNewFile()) {
                return;
            }

            // Append mode keeps earlier entries when the file is reopened after a close or an
            // error.
            FileWriter fw = new FileWriter(mFile, true);
            mLogFile = new BufferedWriter(fw);
        } catch (IOException e) {
            mLogFile = null;
        }
    }

    /**
     * Closes the log file.
     */
    public void closeLogFile() {
        DeviceUtils.close(mLogFile);
        // Clearing the reference makes the next writeToLogFile() reopen the file.
        mLogFile = null;
    }

    /**
     * Opens the log file and writes a message.
     * Each invocation appends to an existing log file.
     *
     * @param level One of the defined log levels
     * @param TAG Module tag name
     * @param msg Log message
     */
    private void writeToLogFile(int level, String TAG, String msg) {
        try {
            openLogFile();
            if (mLogFile == null) {
                return;
            }

            String levelS;
            switch (level) {
                case VERBOSE:
                    levelS = "V";
                    break;
                case DEBUG:
                    levelS = "D";
                    break;
                case INFO:
                    levelS = "I";
                    break;
                case WARN:
                    levelS = "W";
                    break;
                case ERROR:
                    levelS = "E";
                    break;
                case ASSERT:
                    levelS = "A";
                    break;
                default:
                    levelS = "?";
                    break;
            }

            // Each line reads "date time:level:tag:message", with minute resolution. For example,
            // a WARN from tag "Net" with message "lost" produces "<yyyy-MM-dd kk-mm>:W:Net:lost".
            mLogFile.write(String.format("%s:%s:%s:%s",
                    DateFormat.format("yyyy-MM-dd kk-mm", new Date()),
                    levelS, TAG, msg));
            mLogFile.newLine();
            // Each line is flushed so it is on disk even if the log is never closed.
            mLogFile.flush();

        } catch (IOException e) {
            e.printStackTrace();
            // The writer is dropped after a failed write, so the next message tries to open the
            // file again.
            closeLogFile();
        }
    }

    /**
     * Wrapper function for android.util.Log that also writes to file.
     *
     * @param level One of the defined log levels
     * @param TAG Module tag name
     * @param msg Log message
     */
    public void logMsg(int level, String TAG, String msg) {
        // A null tag or message is treated as empty. Only when both are empty is nothing logged.
        if (TAG == null) {
            TAG = "";
        }
        if (msg == null) {
            msg = "";
        }

        if (TAG.isEmpty() && msg.isEmpty()) {
            // nothing to log
            return;
        }

        switch (level) {
            case VERBOSE:
                android.util.Log.v(TAG, msg);
                break;
            case DEBUG:
                android.util.Log.d(TAG, msg);
                break;
            case INFO:
                android.util.Log.i(TAG, msg);
                break;
            case WARN:
                android.util.Log.w(TAG, msg);
                break;
            case ERROR:
                android.util.Log.e(TAG, msg);
                break;
            case ASSERT:
                android.util.Log.wtf(TAG, msg);
                break;
            // An unknown level is skipped for logcat but still written to the file, marked "?".
            default:
                break;
        }

        writeToLogFile(level, TAG, msg);
    }
}

package com.mellarel.am.ggl_device;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Helpers shared by the device classes: logging through the package's Log, quiet closing,
 * sleeping and lenient number parsing.
 */
public final class DeviceUtils
{
    private static final String LOG_FILE = "logfile_device.txt";
    private static final Log mLog = new Log();

    /**
     * With enable false nothing is set, so no log file is opened.
     */
    public static void startLogging(File file, boolean enable)
    {
        if (enable)
            mLog.setFile(new File(file, LOG_FILE));
    }

    public static void endLogging()
    { mLog.closeLogFile(); }

    public static void LogMsg(int level, String tag, String msg)
    { mLog.logMsg(level, tag, msg); }

    /**
     * Closes c, ignoring null and any error.
     */
    public static void close(Closeable c)
    {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            LogMsg(Log.WARN, "DeviceUtils", "close: " + e.getMessage());
        }
    }

    public static void mySleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns text as an int, or defaultValue when it is null or not a number.
     */
    public static int parseInt(String text, int defaultValue)
    {
        if (text == null)
            return defaultValue;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

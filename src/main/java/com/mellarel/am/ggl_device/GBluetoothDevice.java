/*
 * Wraps an Android BluetoothDevice as an RFCOMM serial link and leaves the device-specific
 * protocol to subclasses through informDeviceConnected. A call to attemptConnect with callbacks
 * starts a ConnectionAttemptThread. That thread waits for any earlier attempt, cancels the old
 * keep-alive timer, tries an insecure socket and then a secure one, and restarts the DataReceiver
 * that reads the socket. It then tells the subclass the current WorkMode and, if enabled,
 * schedules KeepAliveThread pings. The timer ticks and the receiver's default data callback share
 * m_PingCounter: each tick adds one, each received line removes one, and reaching the maximum
 * reports a lost connection and disconnects.
 */
package com.mellarel.am.ggl_device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public abstract class GBluetoothDevice {
  private static final String TAG = "GBluetoothDevice";

  private static final boolean DEBUG_MODE = false;
  private final BluetoothDevice m_BluetoothDevice;
  private final ConnectedDeviceType deviceType;
  private final boolean keepAliveEnabled;
  private final String name;
  // Written to the device on every keep-alive tick that is not skipped; the three-argument
  // constructor makes it "p".
  private final String mPingCommand;
  private final int MAX_NUMBER_PINGS = 5;
  // Together with MAX_NUMBER_PINGS, the ticks at 0, 5, 10 and 15 s send pings while the counter
  // goes 1 to 4. If nothing is echoed, the tick at 20 s brings the counter to 5 and drops the
  // connection.
  private final int KEEP_ALIVE_FREQ_IN_MS = 5000;
  DataReceiver m_DataReceiver = null;
  DeviceInfo m_DeviceInfo = null;
  private WorkMode workMode = WorkMode.RealTime;
  private File mDataPath = null;
  private ConnectionAttemptThread m_connectionAttemptThread = null;
  private Timer m_keepAliveTimer = null;
  // While true, keep-alive ticks return at once, so they neither count nor send pings during long
  // operations.
  private boolean m_IsBusy = false;
  private BluetoothSocket m_Socket = null;
  private DataReceiveCallback m_DataReceiveCallback = null;
  // Counts pings not yet answered. Timer ticks raise it, any data seen by the default receiver
  // callback lowers it, and it is reset on connect and disconnect.
  private int m_PingCounter = 0;

  GBluetoothDevice(final BluetoothDevice p_BluetoothDevice, final ConnectedDeviceType deviceType,
                   final boolean keepAliveEnabled, final String name, final String pingCommand) {
    this.m_BluetoothDevice = p_BluetoothDevice;
    this.deviceType = deviceType;
    this.keepAliveEnabled = keepAliveEnabled;
    this.name = name;
    this.mPingCommand = pingCommand;
  }

  GBluetoothDevice(final BluetoothDevice p_BluetoothDevice, final ConnectedDeviceType deviceType,
                   final boolean keepAliveEnabled) {
    // The name defaults to the enum constant's name, for example "HR3".
    this(p_BluetoothDevice, deviceType, keepAliveEnabled, deviceType.name(), "p");
  }

  // Lower-cases the advertised name. HR3, HR4, HR5 and the panel need an exact match, while the
  // other types match by prefix. For example "GGL HR4" becomes "ggl hr4", which is HR4, and "TWR-5
  // Reader" starts with "twr-5", which is TWR5. "tw-1" does not catch "twr-1" names because the
  // third character differs. A null device, a null name or no match gives None.
  public static ConnectedDeviceType GetGGLDeviceType(final BluetoothDevice bluetoothDevice) {
    final ConnectedDeviceType deviceType;
    final String deviceName = bluetoothDevice != null ? bluetoothDevice.getName() : null;

    if (deviceName != null) {
      String nm = deviceName.toLowerCase();
      if (nm.compareTo("ggl hr3") == 0)
        deviceType = ConnectedDeviceType.HR3;
      else if (nm.compareTo("ggl hr4") == 0 || nm.compareTo("hr4") == 0)
        deviceType = ConnectedDeviceType.HR4;
      else if (nm.compareTo("ggl hr5") == 0 || nm.compareTo("hr5") == 0)
        deviceType = ConnectedDeviceType.HR5;
      else if (nm.compareTo("ggl_panel") == 0)
        deviceType = ConnectedDeviceType.PANEL;
      else if (nm.startsWith("rs232"))
        deviceType = ConnectedDeviceType.RS232Dongle;
      else if (nm.startsWith("weigh scale & da") || nm.startsWith("w810 weigh scale & da") || nm.startsWith("w610 weigh scale"))
        deviceType = ConnectedDeviceType.WS;
      else if (nm.startsWith("tw-1"))
        deviceType = ConnectedDeviceType.TW1;
      else if (nm.startsWith("tw-3"))
        deviceType = ConnectedDeviceType.TW3;
      else if (nm.startsWith("twr-5"))
        deviceType = ConnectedDeviceType.TWR5;
      else if (nm.startsWith("twr-1"))
        deviceType = ConnectedDeviceType.TWR1;
      else {
        deviceType = ConnectedDeviceType.None;
      }
    } else
      deviceType = ConnectedDeviceType.None;

    return deviceType;
  }

  public File getDataPath() {
    return mDataPath;
  }

  public void setDataPath(final File p_DataPath) {
    this.mDataPath = p_DataPath;
  }

  public String getName() {
    return name;
  }

  public BluetoothDevice getBluetoothDevice() {
    return this.m_BluetoothDevice;
  }

  public ConnectedDeviceType getDeviceType() {
    return deviceType;
  }

  public DeviceInfo getDeviceInfo() {
    return m_DeviceInfo;
  }

  public WorkMode getWorkMode() {
    return workMode;
  }

  // Acts only on a real change: a connected device re-runs the subclass setup for the new mode,
  // and any running receiver is refreshed.
  public void setWorkMode(final WorkMode newWorkMode) {
    if (workMode != newWorkMode) {
      workMode = newWorkMode;
      if (isConnected()) {
        this.informDeviceConnected(workMode);
      }
      // Before connecting or after a disconnect there is no receiver; the next one starts in this mode.
      if (m_DataReceiver != null) {
        m_DataReceiver.RefreshWorkMode();
      }
    }
  }

  void setIsBusy(final boolean p_IsBusy) {
    this.m_IsBusy = p_IsBusy;
  }

  // Gives null rather than throwing when no socket has been created yet or it was cleared by
  // disconnect.
  InputStream getInputStream() throws IOException {
    if (m_Socket != null) {
      return m_Socket.getInputStream();
    } else {
      return null;
    }
  }

  private OutputStream getOutputStream() throws IOException {
    if (m_Socket != null) {
      return m_Socket.getOutputStream();
    } else {
      return null;
    }
  }

  // Writes the command's bytes in the platform default charset, flushes, then sleeps pauseInMs
  // when positive. It returns false only when the write fails. An interrupted sleep still returns
  // true because the bytes were already sent, and a stopped receiver is only logged, not treated
  // as a failure.
  boolean sendCommand(String command, int pauseInMs) {
    DeviceUtils.LogMsg(Log.VERBOSE, TAG, "Send command: " + command);

    if (!m_DataReceiver.isRunning()) {
      DeviceUtils.LogMsg(Log.VERBOSE, TAG, "Data Receiver not running");
    }

    try {
      final OutputStream out = getOutputStream();
      out.write(command.getBytes());
      out.flush();

      if (pauseInMs > 0) {
        Thread.sleep(pauseInMs);
      }
    } catch (final IOException ex) {
      DeviceUtils.LogMsg(Log.VERBOSE, TAG, "Send command failed: " + ex.getMessage());
      return false;
    } catch (final InterruptedException ex) {
      DeviceUtils.LogMsg(Log.VERBOSE, TAG, "Send command be interrupted: " + ex.getMessage());
    }
    return true;
  }

  // Calls createInsecureRfcommSocket on channel 1 through reflection. Any failure, such as the
  // method being absent, yields null so TryConnect reports failure and the secure path is tried.
  private BluetoothSocket GetInsecureSocket(final BluetoothDevice device) {
    try {
      // Hidden API, reached through reflection
      final Method m = device.getClass().getMethod(
              "createInsecureRfcommSocket", int.class);
      return (BluetoothSocket) m.invoke(device, 1);
    } catch (final Exception e) {
      e.printStackTrace();
      DeviceUtils.LogMsg(Log.INFO, TAG, "Failed to create insecure socket. " + e.getMessage());
    }

    return null;
  }

  // Builds a socket from a service-record lookup with a fixed UUID. Creation errors are logged and
  // give null.
  private BluetoothSocket GetSecureSocket(final BluetoothDevice device) {
    BluetoothSocket socket = null;
    try {
      socket = device.createRfcommSocketToServiceRecord(
              UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    } catch (final Exception ex) {
      DeviceUtils.LogMsg(Log.INFO, TAG, "Failed to create secure socket. " + ex.getMessage());
    }

    return socket;
  }

  // Each call overwrites m_Socket. On a failed connect the socket is closed, so isConnected
  // reports false until a later try succeeds.
  private boolean TryConnect(final boolean insecure) {
    boolean result = false;

    final String cn;
    if (insecure) {
      cn = "Insecure Connection";
    } else {
      cn = "Secure Connection";
    }

    DeviceUtils.LogMsg(Log.INFO, TAG, "Try connect using " + cn);

    if (insecure) {
      m_Socket = GetInsecureSocket(m_BluetoothDevice);

    } else {
      m_Socket = GetSecureSocket(m_BluetoothDevice);
    }

    if (m_Socket != null) {
      try {
        m_Socket.connect();
        result = true;
        DeviceUtils.LogMsg(Log.INFO, TAG, "Successfully connected using " + cn);
      } catch (final IOException e) {
        DeviceUtils.LogMsg(Log.INFO, TAG, "Exception when try connect: " + e.getMessage());
        DeviceUtils.close(m_Socket);
      }
    }

    if (!result) {
      DeviceUtils.LogMsg(Log.INFO, TAG, "Did not connect using " + cn);
    }

    return result;
  }

  // Nulling the field after stopping lets setWorkMode and the next start see that no receiver is
  // active.
  private void stopDataReceiver() {
    if (m_DataReceiver != null) {
      m_DataReceiver.StopReceivingData();
      m_DataReceiver = null;
    }
  }

  // Until realTimeRead installs a reader callback, the default data callback treats any incoming
  // line as a ping echo. Receiver errors are forwarded to the DataReceiveCallback stored by the
  // public attemptConnect.
  private void startDataReceiver() {
    m_DataReceiver = new DataReceiver(this, getDataPath(),
            new DataReceiver.DataCallback() {

              @Override
              public void ProcessData(String strData) {
                DeviceUtils.LogMsg(Log.VERBOSE, TAG,
                        "Found Data Ping:" + strData);
                // The floor at zero stops surplus replies from crediting future pings. For
                // example, three lines arriving with the counter at 1 leave it at 0, not -2.
                m_PingCounter--;
                if (m_PingCounter < 0) {
                  m_PingCounter = 0;
                }
              }

              @Override
              public void EndData(DataReceiver.EndDataType endReason) {

              }

            },
            new DataReceiver.ErrorCallback() {

              @Override
              public void GenerateError(Exception ex) {
                if (m_DataReceiveCallback != null) {
                  m_DataReceiveCallback.operationFailed(ex);
                }
              }

            });

    m_DataReceiver.StartReceivingData();
  }

  // Tries insecure first and secure only if that fails. After a short settle delay the old
  // receiver is stopped before the new one starts, so only one receiver reads the new socket.
  private boolean attemptConnect() {
    boolean success = true;

    DeviceUtils.LogMsg(Log.VERBOSE, TAG, "Attempting connect to "
            + m_BluetoothDevice.getName() + " "
            + m_BluetoothDevice.getAddress());

    if (!TryConnect(true)) {
      if (!TryConnect(false)) {
        success = false;
      }
    }

    if (success) {
      DeviceUtils.mySleep(500);
      stopDataReceiver();
      startDataReceiver();

    }
    return success;
  }

  // True only when a socket exists and reports itself connected; a socket closed after a failed
  // connect reads as false.
  public boolean isConnected() {
    return (m_BluetoothDevice != null && m_Socket != null && m_Socket.isConnected());

  }

  // Cancels pinging and stops the receiver before closing the streams and the socket, so the
  // reader is told to end before its input is closed. An IOException from fetching the streams is
  // logged, and logging is ended in every case.
  public void disconnect() {
    try {

      DeviceUtils.LogMsg(Log.INFO, TAG, "Disconnecting from "
              + m_BluetoothDevice.getAddress() + " "
              + m_BluetoothDevice.getName());

      m_PingCounter = 0;
      if (m_keepAliveTimer != null) {
        m_keepAliveTimer.cancel();
      }
      stopDataReceiver();
      DeviceUtils.close(getInputStream());
      DeviceUtils.close(getOutputStream());
      DeviceUtils.close(m_Socket);
      m_Socket = null;
    } catch (final IOException e) {
      DeviceUtils.LogMsg(Log.ERROR, TAG, "Error occurred when disconnecting: " + e.getMessage());
    }

    DeviceUtils.endLogging();
  }

  // Runs the connection on a new thread and reports the result through callback. An earlier
  // attempt thread is interrupted first, and the new one waits for it to end.
  public void attemptConnect(final DeviceConnectedCallback callback,
                             final DataReceiveCallback dataReceiveCallback) {
    // Logging is opened for each attempt and closed by disconnect, including the one that follows
    // a failed attempt.
    DeviceUtils.startLogging(mDataPath, false);

    // Interrupt any earlier connection attempt before starting a new one
    if (m_connectionAttemptThread != null) {
      m_connectionAttemptThread.interrupt();
    }

    // Stored before the thread starts, so receiver errors on the coming connection reach this
    // callback.
    m_DataReceiveCallback = dataReceiveCallback;
    m_connectionAttemptThread = new ConnectionAttemptThread(callback);
    m_connectionAttemptThread.start();
  }

  protected abstract void informDeviceConnected(WorkMode workMode);

  // A null callback removes the reader callback, and the receiver's own handling then applies.
  // When not connected the call does nothing, so it must be repeated after connecting. Empty or
  // null lines are never passed on.
  public void realTimeRead(final OnMessageCallback callback) {
    final boolean turningOn = callback != null;
    DeviceUtils.LogMsg(Log.VERBOSE, TAG, "Turning realTimeRead " + turningOn);
    if (isConnected()) {
      m_DataReceiver.SetReaderCallback(
              !turningOn ? null :
                      new DataReceiver.DataCallback() {
                        @Override
                        public void ProcessData(String strData) {
                          if (!TextUtils.isEmpty(strData)) {
                            callback.processMessage(strData);
                          }
                        }

                        @Override
                        public void EndData(DataReceiver.EndDataType endReason) {

                        }
                      });
    }
  }

  public enum DeviceResult {
    Success,
    OperationNotSupported,
    Exception,
    NotConnected,
    DataReceiverNotReady
  }

  public enum WorkMode {
    RealTime,
    Download
  }

  private class KeepAliveThread extends TimerTask {
    final DeviceConnectedCallback m_Callback;

    KeepAliveThread(final DeviceConnectedCallback callback) {
      m_Callback = callback;
    }

    @Override
    public void run() {
      // Busy ticks are skipped entirely and do not count toward MAX_NUMBER_PINGS.
      if (m_IsBusy) {
        return;
      }

      if (!isConnected()) {
        // Cancelling from inside a task stops all later ticks of this timer.
        m_keepAliveTimer.cancel();
        return;
      }

      m_PingCounter++;
      if (m_PingCounter >= MAX_NUMBER_PINGS) {
        DeviceUtils.LogMsg(Log.INFO, "Ping", "Ping reached max pings not echoed (" + MAX_NUMBER_PINGS + ")");
        if (m_Callback != null) {
          // The listener hears of the loss before disconnect tears the link down.
          m_Callback.deviceConnectionLost();
        }

        disconnect();

      } else {

        // The send result is ignored; an unanswered ping simply keeps the counter raised for the
        // next tick.
        sendCommand(mPingCommand, 5);
      }
    }
  }

  private class ConnectionAttemptThread extends Thread {
    private final DeviceConnectedCallback m_Callback;
    // The attempt this one replaces, read before the field is set to this one.
    private final Thread m_Earlier = m_connectionAttemptThread;

    ConnectionAttemptThread(final DeviceConnectedCallback callback) {
      m_Callback = callback;
    }

    @Override
    public void run() {
      // An interrupt does not end an attempt blocked in its socket connect, so the earlier attempt
      // is waited for before this one uses the socket, receiver and timer fields.
      while (m_Earlier != null && m_Earlier.isAlive()) {
        try {
          m_Earlier.join();
        } catch (final InterruptedException e) {
          // a later attempt interrupted this one; it waits for this one in turn
        }
      }

      // Stopped before reconnecting so pings from the previous connection cannot run against the
      // new socket.
      if (m_keepAliveTimer != null) {
        m_keepAliveTimer.cancel();
        m_keepAliveTimer = null;
      }

      if (attemptConnect()) {

        DeviceUtils.LogMsg(Log.VERBOSE, TAG, "Connect established to "
                + m_BluetoothDevice.getName() + " "
                + m_BluetoothDevice.getAddress());

        // A further half-second pause before the subclass starts talking to the device.
        DeviceUtils.mySleep(500);

        informDeviceConnected(workMode);
        if (m_Callback != null) {
          m_Callback.deviceConnected();
        }

        if (keepAliveEnabled) {
          // Periodically ping the device to keep the connection alive.
          m_keepAliveTimer = new Timer();
          m_PingCounter = 0;
          // The first tick fires at once, and the counter starts from zero for the new link.
          m_keepAliveTimer.scheduleAtFixedRate(new KeepAliveThread(m_Callback),
                  0, KEEP_ALIVE_FREQ_IN_MS);
        }
      } else {
        if (m_Callback != null) {
          m_Callback.connectFailed(new Exception("Failed to connect"));
        }

        // Closes whatever the failed tries left open and ends the logging started for this
        // attempt.
        disconnect();
      }
    }

  }

  public class DeviceInfo {
    public String model = "";
    public String version = "";
    public String serial = "";
    int versionMajor = 0;
    int versionMinor = 0;
    int versionBuild = 0;

    /**
     * Splits on dots: "2.10.3" gives 2, 10, 3 and "2" gives 2, 0, 0. Each part must be a decimal
     * integer, or Integer.parseInt throws NumberFormatException.
     */
    public void ParseVersion() {
      String[] parts = version.split("\\.");
      versionMajor = parts.length >= 1 ? Integer.parseInt(parts[0]) : 0;
      versionMinor = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
      versionBuild = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
    }

    /**
     * Compares major, then minor, then build, and returns the sign of the first difference. For
     * version 2.10.3 against (2, 9, 9), the majors are equal and minor 10 > 9, so the result is
     * positive.
     */
    public int CompareVersion(int major, int minor, int build) {
      int result = ((Integer) versionMajor).compareTo(major);
      if (result != 0) {
        return result;
      }

      result = ((Integer) versionMinor).compareTo(minor);
      if (result != 0) {
        return result;
      }

      return ((Integer) versionBuild).compareTo(build);
    }

  }

  protected enum DownloadType {
    GetDeviceInfo,
    GetSessionList,
    GetSession,
    DeleteSession
  }

  public interface DataReceiveCallback {
    void operationFailed(Exception ex);
  }

  public interface DeviceConnectedCallback {
    void deviceConnected();

    void connectFailed(Exception ex);

    void deviceConnectionLost();
  }

  public interface DownloadSessionsCallback {
    boolean getSessionInformation(SessionData session, boolean isFullSession,
                                  boolean timeoutReached);

    boolean getSessionList(List<SessionData> sessions, boolean lastBlock);

    void downloadFailed(Exception ex);
  }

  public interface DeleteSessionsCallback {
    boolean sessionDeleted(boolean allDeleted);

    void deleteFailed(Exception ex);
  }

  public interface GetVersionFinishCallback {
    void getVersionSuccess();

    void getVersionFailed(Exception ex);
  }

  public interface OnProgressCallback {
    void onProgress(int totalCount);
  }

  public interface OnMessageCallback {
    void processMessage(String strData);
  }
}

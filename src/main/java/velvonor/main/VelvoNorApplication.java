package velvonor.main;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.os.Build;

import java.io.File;
import java.util.List;

public class VelvoNorApplication extends Application {
    
    /**
     * The move below runs only while the sessions folder is missing, so once that folder exists
     * later calls go straight to logging and the device manager. A null sessions path skips
     * logging too.
     */
    public void InitExternalStorage(){
        File sessionsDataPath = AppFiles.getSessionsDataPath();
        if (sessionsDataPath == null) return;
        if (!sessionsDataPath.exists()) {
            // Above Android 10 we just make new dirs as needed
            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {

                // renameTo returns false instead of throwing, so an entry that cannot be moved
                // stays behind silently. Only top-level entries are moved.
                try {
                    // Try to move everything to the new root folder.
                    File oldDataPath = AppFiles.getDataPath(true);
                    File newDataPath = AppFiles.getDataPath(false);
                    if (!newDataPath.exists()) newDataPath.mkdirs();
                    if (oldDataPath.exists()) {
                        File[] files = oldDataPath.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                f.renameTo(new File(newDataPath, f.getName()));
                            }
                        }
                    }
                }catch(Exception e){
                    // Nevermind, if things happened not in an ideal way we just won't have the same files :(
                }
            }
            // have a go now (if nothing worked we'll fail later)
            sessionsDataPath.mkdirs();
        }

        // Init the logging, on when the settings say so
        Utils.startLogging(new File(getExternalFilesDir(null), "logfile.txt"), getSettings().GetLogging());

        // Init the device manager, it is needed
        getDeviceManager();
    }


    private static VelvoNorApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        // getApplication returns null until this runs.
        app = this;
    }

    public static VelvoNorApplication getApplication(){
        return app;
    }

    /// DEBUG_MODE
    private static final boolean DEBUG_MODE=false;

    private BroadcastReceiver m_broadcastReceiver;


    public Settings getSettings() {
        if (g_settings == null) {
            g_settings = new Settings();
            g_settings.LoadSettings();
        }
        return g_settings;
    }
    private Settings g_settings;

    /// DEVICE MANAGER, CREATED ON FIRST USE
    public DeviceManager getDeviceManager() {
        if (mDeviceManager == null) {
            mDeviceManager = new DeviceManager(this);
        }
        return mDeviceManager;
    }
    private DeviceManager mDeviceManager = null;

    // Deletes leftover .tmp files from the sessions folder.
    public static void CleanUpTmpSessionFiles() {
        // Only top-level names ending in lower-case .tmp are removed.
        File sessionsDataPath = AppFiles.getSessionsDataPath();
        if (sessionsDataPath == null) return;
        File[] files = sessionsDataPath.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f != null && f.getAbsolutePath().endsWith(".tmp"))
                f.delete();
        }
    }

    public interface DiscoveryFinishedCallback {
        void OnDiscoveredDeviceList(List<BluetoothDevice> devices);
    }

    /**
     * Clearing mDeviceManager lets a later getDeviceManager build a new one. unregisterReceiver
     * throws IllegalArgumentException for an unregistered receiver, and the field then stays set.
     */
    public void Close() {
        if (mDeviceManager != null) {
            mDeviceManager.close();
            mDeviceManager = null;
        }
        Utils.endLogging();

        CleanUpTmpSessionFiles();

        if (m_broadcastReceiver != null) {
            try {
                unregisterReceiver(m_broadcastReceiver);
                m_broadcastReceiver=null;
            } catch (IllegalArgumentException ex) {
            }
        }
    }

}

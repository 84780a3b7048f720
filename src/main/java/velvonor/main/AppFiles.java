package velvonor.main;

import android.content.ContextWrapper;
import android.os.Environment;

import com.mellarel.am.ggl_device.SessionData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that locate the app's storage folders and name, copy and delete session files.
 * The folder getters return null when external storage is not mounted.
 */
public class AppFiles {

	/**
	 * Returns a unique name for session data.
	 * @param sessionsFolder folder to check this session name against
	 * @param sessionName desired session name
	 * @param sessionDate desired session date
	 * @return unique name
	 */
	public static String getUniqueSessionName(File sessionsFolder,
			String sessionName, Date sessionDate, String extension)
	{
		String fileName = sessionName;
		// Each listed character becomes an underscore, so "Farm/A:1" becomes "Farm_A_1".
		fileName = fileName.replaceAll("[#<$%>!&*'{?\"}/:\\\\@]", "_");
		File candidate = AppFiles.getSessionFile(sessionsFolder, fileName, sessionDate, extension);
		int count = 0;
		// Counts upward from 1 until no file with the same date prefix, name and extension exists
		// in the folder.
		while(candidate.exists()){
			count++;
			// The probe for count n uses the name plus " n", the name that is returned.
			candidate = AppFiles.getSessionFile(sessionsFolder, fileName + " " + count, sessionDate, extension);
		}
		// Count stays 0 when the first candidate is free, so the name is then returned with only
		// the character replacement applied.
		if(count > 0) {
			fileName += " " + count;
		}
		return fileName;
	}

	/**
	 * Returns a session data file for the specified year,
	 * month and day.
	 * @param sessionsDir Return a file inside this folder
	 * @param sessionName The name of the session to get a file for
	 * @param sessionDate The date within the session
	 * @param extension extension session data file to be created with (csv/xml)
	 * @return the file
	 */
	public static File getSessionFile(File sessionsDir, String sessionName, Date sessionDate, String extension) {
		// Second-level timestamp prefix, so two sessions with the same name and start second map
		// to the same file.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
		String dateStr = df.format(sessionDate);
		// Session "Herd" with extension "csv" gives "<yyyy-MM-dd_HH-mm-ss>_Herd.csv" inside
		// sessionsDir.
		return new File(sessionsDir, dateStr + "_" + sessionName + "." + extension);
	}

	/** Simple method to copy data from one file to another. */
	private static void copy(File src, File dst) throws IOException {
		// The nested finally blocks close the output first and the input last, each even when the
		// copy or the other close throws.
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// The loop stops when read returns -1 at end of file.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Returns the directory for storing session backups. */
	private static File getBackupPath() {
		// Backups live in a "Backup" subfolder of the sessions folder.
		return new File(getSessionsDataPath(), "Backup");
	}

	/** Creates a backup of a session by copying its file into the backup directory. */
	public static void createBackup(SessionData sd, File sessionFile) throws IOException {
		File backupDir = getBackupPath();
		if(!backupDir.exists()) {
			backupDir.mkdirs();
		}
		// Backups are always written with the csv extension, whatever the source file's extension.
		final String ext = "csv";
		// The name is made unique against the backup folder and uses the session's own start date,
		// so repeated backups of one session do not overwrite each other.
		final String sessionName = getUniqueSessionName(backupDir, sd.GetName(), sd.GetStartDate(), ext);
		File backupFile = AppFiles.getSessionFile(backupDir, sessionName, sd.GetStartDate(), ext);
		copy(sessionFile, backupFile);
	}

	/** Deletes all the backup files. */
	public static void deleteBackups() {
		File backupDir = getBackupPath();
		if(backupDir.exists()) {
			// Only direct children are deleted, and individual delete failures are ignored.
			File[] backups = backupDir.listFiles();
			for(File backup : backups) {
				backup.delete();
			}
		}
	}
	
	/** Utility function to delete a file.
	 *  Returns true if the file didn't exist or if it
	 *  was successfully deleted, returns false if an
	 *  attempt at deleting failed.
	 */
	public static boolean deleteFile(File f) {
		if(f.exists()) {
			if(!f.delete()) {
				return false;
			}
		} 
		return true;
	}

	private static File getDataRootDirectory(ContextWrapper contextWrapper) {
		return contextWrapper.getExternalFilesDir(null);
	}

	/**
	 * Returns null when the folder neither exists nor can be created, so callers must handle null.
	 */
	private static File getSpecificDataPath(ContextWrapper contextWrapper, String folder) {
		File path = new File(getDataRootDirectory(contextWrapper), folder);
		if (path.exists() || path.mkdirs()) {
			return path;
		}
		return null;
	}

	public static File getEmailDataPath(ContextWrapper contextWrapper) {
		return getSpecificDataPath(contextWrapper, "emails");
	}

	public static File getDeviceDataPath(ContextWrapper contextWrapper) {
		return getSpecificDataPath(contextWrapper, "ggl_device");
	}

	/**
	 * Emulated storage uses a fixed folder under the shared storage root; otherwise the
	 * app-specific external files folder is used.
	 */
	public static File getDataPath(boolean externalStorageEmulated) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Data directory not available
			return null;
		}
		if(externalStorageEmulated) {
			return new File(Environment.getExternalStorageDirectory(), "/Android/data/VelvoNor/");
		} else {
			return VelvoNorApplication.getApplication().getApplicationContext().getExternalFilesDir(null);
		}
	}

	public static File getWebDataPath() {
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!mediaMounted) {
			return null;
		}
		return new File(VelvoNorApplication.getApplication().getApplicationContext().getExternalFilesDir(null), "/Web/");
	}
	/**
	 * Sessions are readings from devices (eg. HR5)
	 */
	public static File getSessionsDataPath() {
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!mediaMounted) {
			return null;
		}
			return new File(VelvoNorApplication.getApplication().getApplicationContext().getExternalFilesDir(null), "/Sessions/");
	}
}

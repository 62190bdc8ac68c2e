/*
 * Sends each log call to android.util.Log and, while the static flag is on, also appends a
 * timestamped line to a file in the configured logs folder. Each level has a two-argument form
 * that passes a null Throwable to its three-argument form. That form writes to logcat first and
 * then calls toFile, so logcat output never depends on the file. toFile is synchronized, so lines
 * written by different threads do not interleave in the file. The flag is volatile, so a change
 * made through setLoggingEnabled is seen by every thread without a lock.
 */
package org.telbelor.greenpower;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.telbelor.greenpower.configuration.ConfigurationSingleton;

/**
 * The app's logger: every line goes to android.util.Log, and while logging is enabled (the
 * "external logging" setting, or a debuggable build) it is also appended to the log file on the
 * external storage.
 */
public class Log {

	/**
	 * Starts false, so nothing reaches the file until setLoggingEnabled(true) is called; toFile
	 * reads it without holding a lock.
	 */
	private static volatile boolean mLoggingEnabled = false;

	public static void setLoggingEnabled(boolean enabled) {
		mLoggingEnabled = enabled;
	}

	public static boolean isLoggingEnabled() {
		return mLoggingEnabled;
	}

	public static String rot13(String aText) {
		return GreenPowerActivity.rot13(aText);
	}

	public static void v(String tag, String msg) {
		v(tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, msg, tr);
		toFile("V", tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
		toFile("D", tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		i(tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, msg, tr);
		toFile("I", tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
		toFile("W", tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
		toFile("E", tag, msg, tr);
	}

	private static synchronized void toFile(String level, String tag, String msg, Throwable tr) {
		// When off, the file is not touched; the logcat line has already been written by the
		// caller.
		if (!mLoggingEnabled) {
			return;
		}
		File folder = new File(ConfigurationSingleton.SD_LOGS_FOLDER_FULL_NAME);
		// The result of mkdirs is ignored: if the folder is missing, the FileWriter below throws
		// and the catch turns that into a warning.
		folder.mkdirs();
		// Opened in append mode and closed by try-with-resources on every call, which flushes the
		// line before the lock is released.
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, ConfigurationSingleton.LOG_FILE_SHORT_NAME), true))) {
			// A new formatter on each call because SimpleDateFormat is not thread-safe; Locale.US
			// keeps the digits ASCII.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			// For level "W" and tag "Security" this gives "<time> W/Security: <msg>".
			out.println(time + " " + level + "/" + tag + ": " + msg);
			if (tr != null) {
				tr.printStackTrace(out);
			}
		} catch (Exception ex) {
			// Goes straight to android.util.Log, not through this class, so a failing write cannot
			// call toFile again.
			android.util.Log.w("Log", "Cannot write the log file: " + ex.getMessage());
		}
	}
}

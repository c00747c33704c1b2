package getjar.android.client.global;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes log lines to android.util.Log under Constants.TAG, prefixed with the owner's class name,
 * and into the watchdog's ring buffer; a line is written only when the logger's level is at or
 * above the line's level.
 */
public class Logger {
	private int mLevel;
	private String mOwner;

	public Logger(Object owner) {
		this(Constants.VERBOSE, owner);
	}

	public Logger(int level, Object owner) {
		mLevel = level;
		mOwner = (owner == null) ? "" : owner.getClass().getName();
	}

	public void error(String msg) {
		write(Constants.ERROR, msg);
	}

	public void info(String msg) {
		write(Constants.INFO, msg);
	}

	public void debug(String msg) {
		write(Constants.DEBUG, msg);
	}

	public void verbose(String msg) {
		write(Constants.VERBOSE, msg);
	}

	public void Log(Throwable t) {
		write(Constants.ERROR, stackTrace(t));
	}

	public static void sLog(String msg) {
		new Logger(null).debug(msg);
	}

	public static void sLog(Throwable t) {
		new Logger(null).Log(t);
	}

	private static String stackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	private void write(int level, String msg) {
		if (mLevel < level) {
			return;
		}
		String line = mOwner + ": " + msg;
		switch (level) {
		case Constants.ERROR:
			Log.e(Constants.TAG, line);
			break;
		case Constants.INFO:
			Log.i(Constants.TAG, line);
			break;
		case Constants.DEBUG:
			Log.d(Constants.TAG, line);
			break;
		default:
			Log.v(Constants.TAG, line);
			break;
		}
		GetJarWatchDog.getInstance().AddLogData(level, line + "\n");
	}
}

/*
 * Each level forwards to android.util.Log with the same tag. String.valueOf turns a null message
 * into the text "null", which android.util.Log then accepts.
 */
package it.app3.android.log;

/**
 * Thin facade over android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	/**
	 * Logs the throwable's message and stack trace at error level.
	 */
	public static void e(String tag, Throwable t) {
		// A throwable without a message is logged as "null", followed by its stack trace.
		android.util.Log.e(tag, String.valueOf(t.getMessage()), t);
	}

	/**
	 * Trace: logs the stack trace of the throwable at debug level.
	 */
	public static void t(String tag, Throwable t) {
		// Writes no separate message line, because getStackTraceString already begins with the
		// exception's own text.
		android.util.Log.d(tag, android.util.Log.getStackTraceString(t));
	}
}

/*
 * Logs errors by constructing objects. The three-argument constructor with a Context stores the
 * sink, context and tag in static fields that every later instance shares. The other constructors
 * write each message to that sink, if one is set, and to the Android error log. The form that
 * takes an exception also shows a long toast.
 */
package com.pelmera.tools;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Logger {
	static LogOutput sink = null;
	static String tag = null;
	static Context context = null;

	public Logger(Context c, LogOutput output, String tagName) {
		sink = output;
		context = c;
		tag = tagName;
	}

	/**
	 * This form writes to the sink and the log only, and never shows a toast.
	 */
	public Logger(String message, String detail) {
		if (sink != null) {
			sink.storeLogLine("ERROROUTPUT: " + message + " " + detail);
		}
		Log.e(tag, message + " " + detail);
	}

	/**
	 * With an exception, the sink line adds the exception text, its message and one "at
	 * class.method (file:line)" line per stack frame. Any exception thrown while showing the toast
	 * is ignored in both branches.
	 */
	public Logger(String message, String detail, Exception exception) {
		if (exception != null) {
			if (sink != null) {
				String stackTrace = "";
				for (StackTraceElement e : exception.getStackTrace()) {
					stackTrace += "\n at " + e.getClassName() + "." + e.getMethodName() + " "+"(" + e.getFileName() + ":" + e.getLineNumber() + ")";
				}
				sink.storeLogLine("ERROROUTPUT: " + message + " " + detail + "\nException: " + exception.toString() + "\nMessage: " + exception.getMessage() + stackTrace);
			}
			Log.e(tag, message + " " + detail, exception);
			try {
				Toast.makeText(context, message + " " + detail + ":" + exception, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				// ignored
			}
		} else {
			if (sink != null) {
				sink.storeLogLine("ERROROUTPUT: " + message + " " + detail);
			}
			Log.e(tag, message + " " + detail);
			try {
				Toast.makeText(context, message + " " + detail, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				// ignored
			}
		}

	}
}

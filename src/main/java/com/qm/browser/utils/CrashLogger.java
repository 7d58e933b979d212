package com.qm.browser.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Appends the stack trace of an uncaught exception to files/crash.log, then hands the exception
 * on to the handler that was installed before.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {
	private static CrashLogger instance = null;

	private final File logFile;
	private final Thread.UncaughtExceptionHandler previous;

	private CrashLogger(Context context) {
		// The application context is used so no activity is kept alive by the handler.
		logFile = new File(context.getApplicationContext().getFilesDir(), "crash.log");
		// This must be read before setDefaultUncaughtExceptionHandler in startCrashLogging. Read
		// afterwards it would be this instance, and uncaughtException would call itself.
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Installs the handler once per process; later calls do nothing.
	 */
	public static synchronized void startCrashLogging(Context context) {
		if (instance == null) {
			instance = new CrashLogger(context);
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("CrashLogger", "uncaught exception in " + thread.getName(), ex);
		// Append mode keeps the earlier crashes in the file.
		try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
			out.println(System.currentTimeMillis() + " " + thread.getName());
			ex.printStackTrace(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}

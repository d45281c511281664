package com.lh.see.utils;

import android.content.Context;
import android.util.Log;

/**
 * Default uncaught-exception handler: logs the crash, then hands the exception on to the handler
 * that was installed before it. It never ends the process itself.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler sInstance = null;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (sInstance == null)
			sInstance = new CrashHandler();
		return sInstance;
	}

	public void init(Context ctx) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// initApp runs again after a restore; the handler must not hand on to itself.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Util.log("crash in " + thread.getName() + ": " + Log.getStackTraceString(ex));
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}

package com.lh.see.utils;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers shared by the screens: the app name, logging, dp to pixel conversion and closing
 * streams.
 */
public class Util {

	public static String getAppName() {
		return ConstFlags.APP_NAME;
	}

	/**
	 * Logs under the app name, only while ConstFlags.LOG_ON is set.
	 */
	public static void log(String msg) {
		if (ConstFlags.LOG_ON)
			Log.d(ConstFlags.APP_NAME, msg);
	}

	public static int dip2px(Context ctx, int dip) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Closes c unless it is null, for the finally blocks of file copies; a failing close is ignored.
	 */
	public static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}
}

package com.lh.see.utils;

import android.content.Context;
import android.util.Log;

/**
 * Small helpers shared by the screens: the app name, logging and dp to pixel conversion.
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
}

/*
 * Routes the five public level methods through one private log method, which maps each integer
 * level code to the matching android.util.Log call when the constant debug flag is set; it also
 * reports the device's available memory as a short text fragment.
 */
package com.pelbefen.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class CommonLog {
	public static long startTimer = 0;

	// For the DEBUG mode
	private static final boolean sDEBUG_MODE = true;
	private static final int sDEBUG = 0;
	private static final int sERROR = 1;
	private static final int sINFO = 2;
	private static final int sVERBOSE = 3;
	private static final int sWARN = 4;
	
	public static void debug(String tag, String message) {
		log(sDEBUG, tag, message);
	}
	
	public static void error(String tag, String message) {
		log(sERROR, tag, message);
	}
	
	public static void info(String tag, String message) {
		log(sINFO, tag, message);
	}
	
	
	public static void verbose(String tag, String message) {
		log(sVERBOSE, tag, message);
	}
	
	public static void warn(String tag, String message) {
		log(sWARN, tag, message);
	}
	
	public static String getAvailableMemoryInfo(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Integer division truncates, so 3,670,016 bytes (3.5 MB) reports as 3.
		long availableMegs = mi.availMem / (1024 * 1024);
	 
		return " (Available memory: " + String.valueOf(availableMegs) + "MB) ";
	}
	
	private static void log(int type, String tag, String message) {
		// The flag is a compile-time constant, so when it is false nothing is written at any
		// level.
		if (sDEBUG_MODE) {
			// A type outside the five codes matches no case and logs nothing.
			switch(type) {
				case sDEBUG:
					Log.d(tag, message);
					break;
				case sERROR:
					Log.e(tag, message);
					break;
				case sINFO:
					Log.i(tag, message);
					break;
				case sVERBOSE:
					Log.v(tag, message);
					break;
				case sWARN:
					Log.w(tag, message);
					break;
			}			
		}
	}

}

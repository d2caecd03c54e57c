/*
 * Wraps android.util.Log so that each level prints only when Config reports logging as on. The
 * flag is read once, when the singleton is first built, so later changes to the resource are not
 * seen.
 */
package com.evvarex.sdk.utils;

import android.content.Context;
import android.util.Log;

public class Logger {
	
	private static Logger instance;
	
	private boolean logActive;
	
	public static Logger getInstance(Context context){
		if (instance == null) {
			instance = new Logger(context);
		}
		return instance;
	}
	
	public Logger(Context context) {
		Config config = Config.getInstance(context);
		
		logActive =  config.isLogActive();
	}
	
	public void debug(String tag, String msg) {
		if (logActive) {
			Log.d(tag, msg);
		}
	}
	
	public void info(String tag, String msg) {
		if (logActive) {
			Log.i(tag, msg);
		}
	}
	
	public void warn(String tag, String msg) {
		if (logActive) {
			Log.w(tag, msg);
		}
	}
	
	public void error(String tag, String msg) {
		if (logActive) {
			Log.e(tag, msg);
		}
	}
	
}

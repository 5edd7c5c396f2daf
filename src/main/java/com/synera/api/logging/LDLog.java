/*
 * Routes messages to Android's Log by numeric level: null messages are dropped with a warning,
 * FORCE_DISABLE_LOG silences every level, and FORCE_DISABLE_UNDER_INFO_LOG silences only verbose
 * and debug.
 */
package com.synera.api.logging;

import android.util.Log;

public class LDLog {
	public static final int LEVEL_VERBOSE 	= 1;
	public static final int LEVEL_DEBUG 	= 2;
	
	public static final int LEVEL_INFO	 	= 3;
	public static final int LEVEL_WARN	 	= 4;
	public static final int LEVEL_ERROR 	= 5;
	
	public static boolean FORCE_DISABLE_UNDER_INFO_LOG = false;
	public static boolean FORCE_DISABLE_LOG 	= false;
	

	public static void log(int level, String tag, Object msg) {
		
		// The null check runs before the disable flags, so this warning is written even when
		// logging is switched off.
		if(msg == null) {
			Log.w("Log", "ignore null message");
			return;
		}
		
		if(FORCE_DISABLE_LOG == true) {
			return;
		}
		
		// Levels 3 to 5 map to info, warn and error; a level above 5 matches no branch and logs
		// nothing.
		if (level >= LEVEL_INFO) {
			if (level == LEVEL_WARN) {
				Log.w(tag, msg.toString());
			} 
			else if (level == LEVEL_ERROR) {
				Log.e(tag, msg.toString());
			} 
			else if (level == LEVEL_INFO) {
				Log.i(tag, msg.toString());
			}
		} 
		else {
			// LEVEL_VERBOSE , LEVEL_DEBUG
			try {
				if (FORCE_DISABLE_UNDER_INFO_LOG == false) {
					if (level == LEVEL_VERBOSE) {
						Log.v(tag, msg.toString());
					} else if (level == LEVEL_DEBUG) {
						Log.d(tag, msg.toString());
					}
				}
			} catch (Exception e) {
			}
		}
	}
}

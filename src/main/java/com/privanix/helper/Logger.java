/*
 * Info logging gated by Constants.Debug, which is false, so nothing prints.
 */
package com.privanix.helper;

import android.util.Log;

public class Logger {
	public static void info(String title, String str) {
		if (Constants.Debug) {
			Log.i(title, str);
		}
	}
}

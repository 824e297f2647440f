/*
 * Compile-time debug switch; Logger.info writes only when Debug is true.
 */
package com.privanix.helper;

public class Constants {

	public static final boolean Debug = false;
}

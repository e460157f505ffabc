/*
 * Stand-in for the Tapjoy SDK's TapjoyLog: only the logging switch.
 */
package com.tapjoy;

public class TapjoyLog {
	private static boolean sLogging;

	public static void enableLogging(boolean enable) {
		sLogging = enable;
	}
}

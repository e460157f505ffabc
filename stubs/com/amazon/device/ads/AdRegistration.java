/*
 * Stand-in for the Amazon Mobile Ads SDK's AdRegistration (banner ads): keeps the app key that
 * loads need, and the logging and testing switches.
 */
package com.amazon.device.ads;

public class AdRegistration {
	static String sAppKey;
	private static boolean sLogging;
	private static boolean sTesting;

	public static void setAppKey(String appKey) {
		sAppKey = appKey;
	}

	public static void enableLogging(boolean enable) {
		sLogging = enable;
	}

	public static void enableTesting(boolean enable) {
		sTesting = enable;
	}
}

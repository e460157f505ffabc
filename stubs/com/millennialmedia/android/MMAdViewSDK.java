/*
 * Stand-in for the Millennial Media SDK's MMAdViewSDK: only the log level.
 */
package com.millennialmedia.android;

public class MMAdViewSDK {
	public static int logLevel;
}

/*
 * Stand-in for the Amazon Mobile Ads SDK's AdSize (only the size the app uses).
 */
package com.amazon.device.ads;

public class AdSize {
	public static final AdSize SIZE_AUTO = new AdSize();

	private AdSize() {
	}
}

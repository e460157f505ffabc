/*
 * Stand-in for the Amazon Mobile Ads SDK's AdProperties: the type of a loaded ad.
 */
package com.amazon.device.ads;

public class AdProperties {
	public enum AdType {
		IMAGE_BANNER
	}

	private final AdType mAdType;

	AdProperties(AdType adType) {
		mAdType = adType;
	}

	public AdType getAdType() {
		return mAdType;
	}
}

/*
 * Stand-in for the Amazon Mobile Ads SDK's AdLayout (banner ads), whose ad service is not here: a
 * plain view. A load answers onAdLoaded when an app key is set, and onAdFailedToLoad otherwise, on
 * the main thread; a destroyed layout loads nothing and drops a pending answer.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;
	private boolean mDestroyed;

	public AdLayout(Activity context, AdSize adSize) {
		super(context);
	}

	public void setListener(AdListener listener) {
		mListener = listener;
	}

	public boolean loadAd(AdTargetingOptions options) {
		if (mDestroyed) {
			return false;
		}
		final boolean hasKey = !TextUtils.isEmpty(AdRegistration.sAppKey);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				if (hasKey) {
					mListener.onAdLoaded(AdLayout.this, new AdProperties(AdProperties.AdType.IMAGE_BANNER));
				} else {
					mListener.onAdFailedToLoad(AdLayout.this,
							new AdError(AdError.ErrorCode.REQUEST_ERROR, "no app key set"));
				}
			}
		});
		return true;
	}

	public void destroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
	}
}

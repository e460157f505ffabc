/*
 * Stand-in for the Millennial Media SDK's MMAdView (banner ads), whose ad service is not here: a
 * plain view. callForAd answers MMAdReturned when the apid is non-empty and MMAdFailed otherwise,
 * on the main thread.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class MMAdView extends FrameLayout {
	public interface MMAdListener {
		void MMAdReturned(MMAdView adview);

		void MMAdFailed(MMAdView adview);

		void MMAdClickedToOverlay(MMAdView adview);

		void MMAdOverlayLaunched(MMAdView adview);

		void MMAdRequestIsCaching(MMAdView adview);

		void MMAdCachingCompleted(MMAdView adview, boolean success);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mApid;
	private MMAdListener mListener;

	public MMAdView(Activity context, String apid, String adType, int refreshInterval) {
		super(context);
		mApid = apid;
	}

	public void setListener(MMAdListener listener) {
		mListener = listener;
	}

	public void callForAd() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				if (!TextUtils.isEmpty(mApid)) {
					mListener.MMAdReturned(MMAdView.this);
				} else {
					mListener.MMAdFailed(MMAdView.this);
				}
			}
		});
	}
}

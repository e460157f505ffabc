/*
 * Wraps an MMAdView banner as an Advertisement. The constructor reads the app id from manifest
 * meta-data and creates the view, using a fixed test id in test mode. It registers itself as
 * listener and requests the first ad. The returned and failed callbacks report through ready,
 * while the other listener callbacks only log. next throttles new requests with a wait that starts
 * at 80 seconds and doubles up to a ten-hour cap.
 */
package com.garvonor.android.ad.network;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;
import com.garvonor.android.ad.Advertisement;

public class MMedia extends Advertisement implements MMAdView.MMAdListener {

	private static final String LOGCAT_TAG = MMedia.class.getCanonicalName();
	/**
	 * Ten hours in milliseconds (36,000,000).
	 */
	private static final long MAX_REFRESH_INTERVAL = 10 * 60 * 60 * 1000;
	
	private long _timestamp = System.currentTimeMillis();
	/**
	 * The wait sequence is 80, 160, 320 … 20,480 seconds. The next doubling, to 40,960 s, exceeds
	 * 36,000 s and is clamped to ten hours.
	 */
	private long _interval = 80 * 1000;
	
    MMAdView _adview;
	
	public MMedia(Activity context) {
		String appId = null;
		// Missing meta-data, a missing key (null appId) or a value shorter than three characters
		// all throw here. The catch only logs, so appId keeps whatever was last assigned, null or
		// unstripped, and is still used for the view.
		try {
			PackageManager pm = context.getPackageManager();
		     ApplicationInfo ai = pm.getApplicationInfo(
		    		 context.getPackageName(),
		             PackageManager.GET_META_DATA);
		     Bundle bundle = ai.metaData;
		     appId = bundle.getString("MMEDIA_APP_ID");
		     // strip the first three characters of the meta-data value
		     appId = appId.substring(3);
			Log.d(LOGCAT_TAG, "appId=" + appId);
		} catch (Exception e) {
			Log.e(LOGCAT_TAG, "failed to get MMedia AppId");
		}
		
		if (_testMode) {
			 MMAdViewSDK.logLevel = 9;
			 // In test mode the manifest value is ignored and the SDK log level is raised.
			 this._adview = new MMAdView(context, "MMEDIA_TEST_APP_ID", "MMBannerAdTop", -1);
		} else {
		    // Create the ad view.
		    this._adview = new MMAdView(context, appId, "MMBannerAdTop", -1);
		}
	    this._adview.setId(0x711E41A1);

	    // The listener is registered before callForAd so that the first result reaches
	    // MMAdReturned or MMAdFailed.
	    this._adview.setListener(this);
	    this._adview.callForAd();

	}

	@Override
	protected void onDestroy() {
		Log.d(LOGCAT_TAG, "onDestroy");
	}

	@Override
	protected void onHide() {
		Log.d(LOGCAT_TAG, "onHide");
		this._adview.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onShow() {
		Log.d(LOGCAT_TAG, "onShow");
		this._adview.setVisibility(View.VISIBLE);
	}

	@Override
	protected View getView() {
		return this._adview;
	}

	@Override
	protected void next() {
		Log.d(LOGCAT_TAG, "next ad");
		final long now = System.currentTimeMillis();
		// Requests inside the current window are dropped, not queued. A successful request
		// restarts the window and doubles it.
		if (now - _timestamp > _interval) {
			_timestamp = now;
			Log.d(LOGCAT_TAG, "REQUEST fresh ad");
			this._adview.callForAd();
			_interval += _interval;
			if (_interval > MAX_REFRESH_INTERVAL) {
				_interval = MAX_REFRESH_INTERVAL;
			}
			Log.d(LOGCAT_TAG, "next refresh in " + _interval);
		} else {
			Log.d(LOGCAT_TAG, "IGNORE fresh requesting");
		}
	}

	@Override
	public void MMAdFailed(MMAdView adview) {
		Log.d(LOGCAT_TAG, "Millennial Ad View Failed");
		// A failure reports not-ready. A retry happens only through a later next call once the
		// interval has passed.
		ready(false);
	}

	@Override
	public void MMAdReturned(MMAdView adview) {
		Log.d(LOGCAT_TAG, "Millennial Ad View Success");
		ready(true);
	}

	public void MMAdClickedToNewBrowser(MMAdView adview) {
		Log.d(LOGCAT_TAG, "Millennial Ad clicked, new browser launched");
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView adview) {
		Log.d(LOGCAT_TAG, "Millennial Ad Clicked to overlay");
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView adview) {
		Log.d(LOGCAT_TAG, "Millennial Ad Overlay Launched");
	}

	@Override
	public void MMAdCachingCompleted(MMAdView adview, boolean success) {
		Log.d(LOGCAT_TAG, "Millennial Ad MMAdCachingCompleted " + (success ? "OK" : "failed"));
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView adview) {
		Log.d(LOGCAT_TAG, "Millennial Ad MMAdRequestIsCaching");
	}

	@Override
	public void setKeywords(String keywords) {
		Log.d(LOGCAT_TAG, "setKeywords: " + keywords);
	}

}

/*
 * Wraps an Amazon ad-SDK banner as an Advertisement. The constructor reads the app key from
 * manifest meta-data, registers it, builds an auto-sized AdLayout and starts the first load. Load
 * results arrive through the AdListener callbacks, which report success or failure through ready.
 * next throttles reloads with a wait that doubles after each request, capped at ten hours. Show,
 * hide and destroy are forwarded to the layout.
 */
package com.garvonor.android.ad.network;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.garvonor.android.ad.Advertisement;

public class AmazonAd extends Advertisement implements AdListener {

	private static final String LOGCAT_TAG = AmazonAd.class.getCanonicalName();
	
	/**
	 * Ten hours in milliseconds: 10 * 60 * 60 * 1000 = 36,000,000, which fits in an int before it
	 * is widened to long.
	 */
	private static final long MAX_REFRESH_INTERVAL = 10 * 60 * 60 * 1000;
	
	private AdLayout _adview = null;
	
	/**
	 * Starts at construction time, so next cannot reload until the first interval has passed after
	 * the initial load.
	 */
	private long _timestamp = System.currentTimeMillis();
	/**
	 * Initial wait of one minute; next doubles it after every reload it makes.
	 */
	private long _interval = 1 * 60 * 1000;
	
	public AmazonAd(Activity context) {
		String appId = null;
		// If the manifest has no meta-data, bundle is null and getString throws. The catch only
		// logs, so appId stays null and is still passed to setAppKey.
		try {
			PackageManager pm = context.getPackageManager();
		     ApplicationInfo ai = pm.getApplicationInfo(
		    		 context.getPackageName(),
		             PackageManager.GET_META_DATA);
		     Bundle bundle = ai.metaData;
		     appId = bundle.getString("AMAZON_APP_ID");
			Log.d(LOGCAT_TAG, "appId=" + appId);
		} catch (Exception e) {
			Log.e(LOGCAT_TAG, "failed to get amazon AppId");
		}

		AdRegistration.setAppKey(appId);
        if (_testMode) {
        	AdRegistration.enableLogging(true);
        	AdRegistration.enableTesting(true);
        }

        // The layout params fill the parent's width and wrap the height, for placement in a
        // LinearLayout.
        _adview = new AdLayout(context, AdSize.SIZE_AUTO);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        _adview.setLayoutParams(lp);
        // The listener is set before loadAd so that the first load result reaches onAdLoaded or
        // onAdFailedToLoad.
        _adview.setListener(this);
        _adview.loadAd(new AdTargetingOptions());
	}

	@Override
	protected View getView() {
		return _adview;
	}

	@Override
	protected void onDestroy() {
		Log.d(LOGCAT_TAG, "onDestroy");
		_adview.destroy();
	}

	@Override
	protected void onHide() {
		Log.d(LOGCAT_TAG, "onHide");
		_adview.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onShow() {
		Log.d(LOGCAT_TAG, "onShow");
		_adview.setVisibility(View.VISIBLE);
	}

	@Override
	protected void next() {
		Log.d(LOGCAT_TAG, "next ad");
		final long now = System.currentTimeMillis();
		// Calls inside the window are dropped, not deferred. The wait goes 1, 2, 4 … 512 minutes.
		// After that, doubling to 1024 exceeds 600 minutes, so it is clamped to 600 (ten hours)
		// and stays there.
		if (now - _timestamp > _interval) {
			_timestamp = now;
			Log.d(LOGCAT_TAG, "REQUEST fresh ad");
			_adview.loadAd(new AdTargetingOptions());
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
	public void onAdCollapsed(AdLayout view) {
		Log.d(LOGCAT_TAG, "onAdCollapsed");	
	}

	@Override
	public void onAdExpanded(AdLayout view) {
		Log.d(LOGCAT_TAG, "onAdExpanded");	
	}

	@Override
	public void onAdFailedToLoad(AdLayout view,
			AdError error) {
		// A failed load reports not-ready. The next attempt comes only from a later next call once
		// the current interval has passed.
		Log.w(LOGCAT_TAG, "onAdFailedToLoad code=" + error.getCode() + ", msg=" + error.getMessage());
		ready(false);
	}

	@Override
	public void onAdLoaded(AdLayout view, AdProperties adProperties) {
		Log.d(LOGCAT_TAG, "onAdLoaded type=" + adProperties.getAdType().toString());
		ready(true);
	}
}

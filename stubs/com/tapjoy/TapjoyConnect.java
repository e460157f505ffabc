/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect (offer wall), whose service is not here. Connecting
 * answers connectSuccess when both the app id and the secret are non-empty, connectFail otherwise.
 * Showing offers opens the service's offer wall screen (action com.tapjoy.OFFERS, not one of the
 * app's screens) and answers getOffersResponse, or getOffersResponseFailed when the currency id is
 * empty; showOffers uses the app id as the currency. Answers come on the main thread.
 */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Hashtable;

public class TapjoyConnect {
	private static TapjoyConnect sInstance;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Context mContext;
	private final String mAppId;
	private String mUserId;

	private TapjoyConnect(Context context, String appId) {
		mContext = context;
		mAppId = appId;
	}

	public static void requestTapjoyConnect(Context context, final String appId, final String secret,
			Hashtable<String, String> flags, final TapjoyConnectNotifier notifier) {
		sInstance = new TapjoyConnect(context, appId);
		sInstance.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(secret)) {
					notifier.connectSuccess();
				} else {
					notifier.connectFail();
				}
			}
		});
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void showOffers(TapjoyOffersNotifier notifier) {
		showOffersWithCurrencyID(mAppId, false, notifier);
	}

	public void showOffersWithCurrencyID(final String currencyId, final boolean selector,
			final TapjoyOffersNotifier notifier) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(currencyId)) {
					notifier.getOffersResponseFailed("no currency id");
					return;
				}
				Intent intent = new Intent("com.tapjoy.OFFERS");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("currency_id", currencyId);
				intent.putExtra("currency_selector", selector);
				intent.putExtra("user_id", mUserId);
				mContext.startActivity(intent);
				notifier.getOffersResponse();
			}
		});
	}

	public void setUserID(String userId) {
		mUserId = userId;
	}

	public void actionComplete(String actionId) {
		// The service would record the finished action; nothing here uses it.
	}
}

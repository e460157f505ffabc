/*
 * Stand-in for the Amazon In-App Purchasing SDK's BasePurchasingObserver: the callbacks that
 * PurchasingManager answers, each doing nothing unless overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
	final Context mContext;

	public BasePurchasingObserver(Context context) {
		mContext = context.getApplicationContext();
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}
}

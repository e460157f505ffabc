/*
 * Stand-in for the Amazon In-App Purchasing SDK's Receipt: what a paid purchase gives.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String mSku;
	private final Item.ItemType mItemType;
	private final String mPurchaseToken;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
		mSku = sku;
		mItemType = itemType;
		mPurchaseToken = purchaseToken;
	}

	public String getSku() {
		return mSku;
	}

	public Item.ItemType getItemType() {
		return mItemType;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}
}

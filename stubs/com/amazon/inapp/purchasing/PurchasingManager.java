/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager (Amazon store), whose store is
 * not here. It answers the registered observer on the main thread. Its catalogue is empty and every
 * purchase FAILED unless a test fills it (addTestItem) or approves one purchase of a sku
 * (approveTestPurchase); resetTest clears both and the request count.
 * - registerObserver: onSdkAvailable, in sandbox mode when the app is debuggable;
 * - initiateGetUserIdRequest: onGetUserIdResponse with this device's user id;
 * - initiateItemDataRequest: the known items, SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS when some
 *   skus are unknown, FAILED when none is known;
 * - initiatePurchaseRequest: SUCCESSFUL with a CONSUMABLE receipt (sku, new purchase token), the user
 *   id and the request id when approved, FAILED otherwise.
 */
package com.amazon.inapp.purchasing;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {
	private static final String sUserId = UUID.randomUUID().toString();
	private static final Map<String, Item> sCatalogue = new HashMap<String, Item>();
	private static final Set<String> sApproved = new HashSet<String>();
	private static BasePurchasingObserver sObserver;
	/** Test-only: how many item data requests were made since resetTest. */
	public static int itemDataRequests;

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	public static void addTestItem(String sku, String price, String title, String description) {
		sCatalogue.put(sku, new Item(sku, Item.ItemType.CONSUMABLE, price, title, description));
	}

	public static void approveTestPurchase(String sku) {
		sApproved.add(sku);
	}

	public static void resetTest() {
		sCatalogue.clear();
		sApproved.clear();
		itemDataRequests = 0;
	}

	public static void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		final boolean sandbox = (observer.mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		post(new Runnable() {
			@Override
			public void run() {
				observer.onSdkAvailable(sandbox);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final BasePurchasingObserver observer = sObserver;
		post(new Runnable() {
			@Override
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(sUserId));
			}
		});
		return UUID.randomUUID().toString();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		itemDataRequests++;
		final Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			if (sCatalogue.containsKey(sku)) {
				items.put(sku, sCatalogue.get(sku));
			}
		}
		final ItemDataResponse.ItemDataRequestStatus status;
		if (items.size() == skus.size()) {
			status = ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;
		} else if (items.isEmpty()) {
			status = ItemDataResponse.ItemDataRequestStatus.FAILED;
		} else {
			status = ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		}
		final BasePurchasingObserver observer = sObserver;
		post(new Runnable() {
			@Override
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(status, items));
			}
		});
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final PurchaseResponse response;
		if (sApproved.remove(sku)) {
			Receipt receipt = new Receipt(sku, Item.ItemType.CONSUMABLE, UUID.randomUUID().toString());
			response = new PurchaseResponse(requestId, sUserId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
		} else {
			response = new PurchaseResponse(requestId, sUserId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		}
		final BasePurchasingObserver observer = sObserver;
		post(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
		return requestId;
	}
}

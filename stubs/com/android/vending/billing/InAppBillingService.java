/*
 * Stand-in for Google Play's in-app billing service (package com.android.vending, action
 * com.android.vending.billing.InAppBillingService.BIND), which is not on the test host. It answers
 * unpaid: it sells only what a test's own addProduct put in its catalogue, and owns a purchase only
 * after a test's own buy, which hands back the data that Play's purchase result carries. A test
 * registers it with Robolectric's package manager and bindService, as the device would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class InAppBillingService extends Service {
	private final Map<String, String> mCatalogue = new ConcurrentHashMap<String, String>(); // sku -> details JSON
	private final Map<String, String[]> mOwned = new ConcurrentHashMap<String, String[]>(); // sku -> purchase JSON, signature, token
	private int mOrders;

	public void addProduct(String sku, String price, String title, String description) throws Exception {
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", title).put("description", description).toString());
	}

	/** The player pays for the buy intent that getBuyIntent gave: returns the purchase result's data. */
	public synchronized Intent buy(Intent buyIntent) throws Exception {
		String sku = buyIntent.getStringExtra("sku");
		mOrders++;
		String token = "token." + sku + "." + mOrders;
		String json = new JSONObject().put("orderId", "order." + mOrders).put("packageName", buyIntent.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", buyIntent.getStringExtra("payload")).put("purchaseToken", token).toString();
		String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
		mOwned.put(sku, new String[] { json, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle res = new Bundle();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null) {
				res.putInt("RESPONSE_CODE", 5);
				return res;
			}
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus) {
				if (mCatalogue.containsKey(sku)) details.add(mCatalogue.get(sku));
			}
			res.putInt("RESPONSE_CODE", 0);
			res.putStringArrayList("DETAILS_LIST", details);
			return res;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle res = new Bundle();
			if (!mCatalogue.containsKey(sku)) {
				res.putInt("RESPONSE_CODE", 4);
			} else if (mOwned.containsKey(sku)) {
				res.putInt("RESPONSE_CODE", 7);
			} else {
				Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
						.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("payload", developerPayload);
				res.putInt("RESPONSE_CODE", 0);
				res.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, purchase,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			}
			return res;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (String[] p : mOwned.values()) {
				data.add(p[0]);
				signatures.add(p[1]);
			}
			Bundle res = new Bundle();
			res.putInt("RESPONSE_CODE", 0);
			res.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			res.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return res;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
				if (e.getValue()[2].equals(purchaseToken)) {
					mOwned.remove(e.getKey());
					return 0;
				}
			}
			return 8;
		}
	};
}

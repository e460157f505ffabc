/*
 * Defines the store-neutral top-up flow and holds the one active adapter. start() opens the
 * pending-order database and picks a concrete adapter from the STORE_NAME manifest entry.
 * Subclasses then query products, call ready() or queryProductFail(), and turn finished purchases
 * into orders through pendingOrder(), which reports them to the caller's handler. The caller
 * answers each order with confirmOrder() to delete its stored record. destroy() releases the
 * adapter so that a later start() can build a new one.
 */
package com.dallevel.jztopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dallevel.jztopup.tools.PendingOrderDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class TopupAdapter {
	public static final int ERROR_SETUP = 1;
	public static final int ERROR_CANNOT_SUPPORTED = 2;
	public static final int ERROR_PURCHASE_FAIL = 3;
	public static final int ERROR_EXIST_ASYNC = 4;

	public static final int STORE_ID_MARKET = 10000;
	public static final int STORE_ID_91SJ = 10110;
	public static final int STORE_ID_AMAZON = 30000;
	/**
	 * Maps STORE_NAME manifest values to store ids; a value not listed here creates no adapter.
	 */
	public static final HashMap<String, Integer> STORE_ID = new HashMap<String, Integer>();
	static {
		STORE_ID.put("market", STORE_ID_MARKET);
		STORE_ID.put("amazon", STORE_ID_AMAZON);
		STORE_ID.put("91sj", STORE_ID_91SJ);
	}
	
	public ArrayList<JZOrder> _pendingOrderList = new ArrayList<JZOrder>();
	protected PurchaseHandler _purchaseHandler;
	protected boolean _supported;
	protected boolean _isReady;
	protected Context _context;
	protected String _playerId;
	protected ArrayList<String> _productIdList;
	private int _querySkuCount;
	
	protected ArrayList<JZProduct> _skuList = new ArrayList<JZProduct>();
	
	protected TopupAdapter(Context context, PurchaseHandler handler, String playerId) {
		// Keeps the application context so the adapter does not hold on to an activity.
		_context = context.getApplicationContext();
		_purchaseHandler = handler;
		_playerId = playerId;
	}
	
	public static void start(Context context, PurchaseHandler handler, String playerId) {
		PendingOrderDBHelper.setup(context);
		newInstance(context, handler, playerId);
		// Setup is reported as failed whenever no adapter exists, as with an unknown store name,
		// the 91sj id, or missing package info.
		if (static_instance == null) {
			handler.onError(ERROR_SETUP, context.getString(R.string.billing_err_setup));
		}
	}
	
	protected void ready() {
		_isReady = true;
		// Replaces the in-memory list with the stored orders and replays only those that belong to
		// the current player.
		_pendingOrderList = PendingOrderDBHelper.getInstance().getPendingOrderList();
		for (JZOrder order : _pendingOrderList) {
			if (_playerId.equals(order._playerId)) {
				_purchaseHandler.onPendingOrder(order);
			}
		}
	}
	
	protected void queryProductFail() {
		// The post-increment allows three retries: counts 0, 1 and 2 pass, and the fourth failure
		// stops.
		if (_querySkuCount++ < 3) {
			queryProductDetail();
		}
	}
	
	protected void queryProductDetail() {
		queryProductDetail(getProductIdList());
	}
	
	protected void pendingOrder(JZOrder order) {
		// The store id is stamped before saving, so the stored record carries it.
		order._ChannelID = getStoreId();
		if (needSaveOrder()) {
			savePendingOrder(order);
		}
		_purchaseHandler.onPendingOrder(order);
	}
	
	public void confirmOrder(JZOrder order) {
		PendingOrderDBHelper.getInstance().removeOrderForNotifyId(order._orderId);
	}
	
	public static void destroy() {
		if (static_instance != null) {
			static_instance.release();
		} 
		// Cleared even after release, so the next start() builds a fresh adapter.
		static_instance = null;
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {}
	
	protected void savePendingOrder(JZOrder order) {
		if (order != null) {
			JZOrder o;
			for (Iterator<JZOrder> it = _pendingOrderList.iterator(); it.hasNext();) {
				o = it.next();
				// Ignores an order whose id is already listed, keeping one stored record per
				// order.
				if (o._orderId.equals(order._orderId)) {
					return;
				}
			}
			_pendingOrderList.add(order);
			PendingOrderDBHelper.getInstance().saveOrder(order);
		}
	}
	
	protected boolean needSaveOrder() {
		return false;
	}
	
	public ArrayList<String> getProductIdList() {
		if (_productIdList == null) {
			_productIdList = new ArrayList<String>();
			ApplicationInfo ai;
			try {
				ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
				String productStr = ai.metaData.getString("SKU_LIST");
				// With no SKU_LIST entry this call returns null, but the empty list is already
				// cached, so later calls return that list instead.
				if (productStr == null) return null;
				// Splits on commas with any surrounding spaces; for example, " a , b,c " gives [a,
				// b, c].
				String[] strs = productStr.trim().split(" *, *");
				for (String s : strs) {
					_productIdList.add(s);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return _productIdList;
	}
	
	public ArrayList<JZProduct> getSkuList() {
		return _skuList;
	}

	public boolean isReady() {
		return _isReady;
	}

	public boolean isSupported() {
		return _supported;
	}
	
	public static TopupAdapter getInstance() {
		return static_instance;
	}
	
	public abstract int getStoreId();
	public abstract void queryProductDetail(ArrayList<String> keyList);
	public abstract void startPurchase(Activity act, String productId);
	protected abstract void release();
	public static interface PurchaseHandler {
		public void onPendingOrder(JZOrder order);
		public void onError(int errorCode, String message);
	}
	
	/**
	 * Set only by newInstance and cleared only by destroy.
	 */
	protected static TopupAdapter static_instance;
	
	private static void newInstance(Context context, PurchaseHandler handler, String playerId) {
		// An existing adapter is kept, so repeated start() calls do not replace it.
		if (static_instance == null) {
			ApplicationInfo ai;
			try {
				ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				String channelName = ai.metaData.getString("STORE_NAME");
				if (STORE_ID.containsKey(channelName)) {
					int channelId = STORE_ID.get(channelName);
					switch (channelId) {
						case STORE_ID_MARKET:
							static_instance = new GoogleIABAdapter(context, handler, playerId);
							break;
						case STORE_ID_91SJ:
							break;
						case STORE_ID_AMAZON:
							static_instance = new AmazonAdapter(context, handler, playerId);
							break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}

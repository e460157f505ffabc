/*
 * Connects the shared top-up flow to Google Play billing through an IabHelper. Setup runs in the
 * constructor, and on success the configured products are queried. The resulting inventory both
 * fills the product list and replays any purchases still owned. Each successful purchase is
 * recorded once in _purchaseList and reported as a pending order. When the caller confirms that
 * order, the matching purchase moves to a queue that is consumed one item at a time, because the
 * helper runs a single asynchronous operation at once.
 */
package com.dallevel.jztopup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jz.billingv3.IabHelper;
import com.jz.billingv3.IabResult;
import com.jz.billingv3.Inventory;
import com.jz.billingv3.Purchase;
import com.jz.billingv3.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIABAdapter extends TopupAdapter{
	final static public int RC_REQUEST = 10001; // request code for the purchase flow
	private IabHelper _helper;
	/**
	 * Purchases reported but not yet confirmed; confirmOrder looks them up by order id, and
	 * purchaseSuccess uses them to skip duplicates.
	 */
	private ArrayList<Purchase> _purchaseList = new ArrayList<Purchase>(); 
	
	/**
	 * Confirmed purchases waiting to be consumed, drained in FIFO order by consume().
	 */
	private Queue<Purchase> _waitConsumeList = new LinkedList<Purchase>();
	
	public GoogleIABAdapter(Context context, PurchaseHandler handler, String playerId) {
		super(context, handler, playerId);
		String base64EncodedPublicKey = "";
		_helper = new IabHelper(context, base64EncodedPublicKey);
		_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					_supported = true;
					queryProductDetail();
				} else {
					_purchaseHandler.onError(ERROR_SETUP, result.getMessage());
				}
			}
		});
	}
	
	@Override
	public void queryProductDetail(final ArrayList<String> keyList) {
		// Starts no query for a null list, which getProductIdList can return when SKU_LIST is
		// absent, or for an empty one.
		if (keyList == null || keyList.isEmpty()) return;
		_helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inv) {
				if (result.isSuccess()) {
					queryInventoryDone(inv, keyList);
					// ready() runs after queryInventoryDone, so the product list is set before
					// pending orders are reported.
					ready();
				} else {
					queryProductFail();
				}
			}
		}, keyList);
	}
	
	private void queryInventoryDone(Inventory inv, ArrayList<String> keyList) {
		ArrayList<JZProduct> res = new ArrayList<JZProduct>();
		for (String key : keyList) {
			SkuDetails sd = inv.getSkuDetails(key);
			if (sd != null) {
				JZProduct item = new JZProduct();
				item._productId = sd.getSku();
				item._price = sd.getPrice();
				item._title = sd.getTitle();
				item._des = sd.getDescription();
				item._type = sd.getType();
				res.add(item);
			}
		}
		_skuList = res;
		
		// Purchases the account still owns, for example ones bought but never consumed, are
		// reported again as pending orders.
		for (String key : keyList) {
			Purchase p = inv.getPurchase(key);
			if (p != null) {
				purchaseSuccess(p);
			}
		}
	}

	@Override
	public void startPurchase(Activity act, String productId) {
		// Only one helper operation may run at a time, so a purchase requested during a query or
		// consume is refused, not queued.
		if (_helper.isAsyncing()) {
			_purchaseHandler.onError(ERROR_EXIST_ASYNC, _context.getString(R.string.billing_err_asynchronous));
		} else {
			// The player id is sent as the developer payload and comes back in purchaseSuccess as
			// the order's player id.
			_helper.launchPurchaseFlow(act, productId, RC_REQUEST, 
					new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					if (result.isSuccess()) {
						purchaseSuccess(info);
					} else {
						_purchaseHandler.onError(ERROR_PURCHASE_FAIL, result.getMessage());
					}
				}
			}, _playerId);
		}
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		// The hosting activity must forward its results here so the helper can finish the flow
		// launched with RC_REQUEST.
		_helper.handleActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public void confirmOrder(JZOrder order) {
		super.confirmOrder(order);
		Purchase p = null;
		for (Iterator<Purchase> it = _purchaseList.iterator(); it.hasNext();) {
			Purchase pur = it.next();
			if (pur.getOrderId().equals(order._orderId)) {
				p = pur;
				it.remove();
				break;
			}
		}
		// An order with no matching purchase, such as one already confirmed, starts no consume.
		if (p != null) {
			_waitConsumeList.add(p);
			consume();
		}
	}
	
	private void purchaseSuccess(Purchase purchase) {
		// Skips a purchase whose order id is already tracked, so a replay from inventory and a
		// live callback produce only one order.
		for (Purchase p : _purchaseList) {
			if (p.getOrderId().equals(purchase.getOrderId())) {
				return;
			}
		}
		_purchaseList.add(purchase);
		JZOrder order = new JZOrder();
		order._orderId = purchase.getOrderId();
		String res = "";
		try {
			// Bundles the signature and the purchase JSON into one object under the keys SIGN and
			// DATA.
			JSONObject receipt = new JSONObject();
			receipt.put("SIGN", purchase.getSignature());
			receipt.put("DATA", purchase.getOriginalJson());
			res = receipt.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		order._originalJson = res;
		order._signature = purchase.getSignature();
		order._playerId = purchase.getDeveloperPayload();
		order._ts = purchase.getPurchaseTime();
		order._purchaseToken = purchase.getToken();
		order._productId = purchase.getSku();
		order._userId = "";
		
		pendingOrder(order);
	}
	
	private void consume() {
		// Returns while the helper is busy; the running consume's callback calls back in, so the
		// queue keeps draining one item per call.
		if (_helper.isAsyncing() || _waitConsumeList.isEmpty()) return;
		_helper.consumeAsync(_waitConsumeList.poll(), new IabHelper.OnConsumeFinishedListener() {
			
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				// requeue the purchase after a remote exception and try again
				if (result.getResponse() == IabHelper.IABHELPER_REMOTE_EXCEPTION) {
					// Other results drop the purchase from the queue.
					_waitConsumeList.add(purchase);
				}
				consume();
			}
		});
	}

	@Override
	public void release() {
		_helper.dispose();
	}
	
	@Override
	public int getStoreId() {
		return STORE_ID_MARKET;
	}

}

/*
 * Connects the shared top-up flow to the Amazon in-app purchasing SDK. The constructor registers
 * an observer, and the SDK calls it back once it is available; that callback marks the store
 * supported and starts the product query. Item-data and purchase responses each go to an AsyncTask
 * that converts them off the main thread. Back on the main thread, the task stores the product
 * list and calls ready(), retries through queryProductFail(), or passes a finished order to
 * pendingOrder().
 */
package com.dallevel.jztopup;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class AmazonAdapter extends TopupAdapter{

	protected AmazonAdapter(Context context, PurchaseHandler handler,
			String playerId) {
		super(context, handler, playerId);
		// Registering here sends every SDK callback to the inner observer, so product queries only
		// begin once onSdkAvailable fires.
		JZPurchaseObserver jzObserver = new JZPurchaseObserver(context);
		PurchasingManager.registerObserver(jzObserver);
	}

	@Override
	public void queryProductDetail(ArrayList<String> keyList) {
		// The SDK takes a set, so duplicate ids in the list collapse into one request entry.
		HashSet<String> keySet = new HashSet<String>();
		keySet.addAll(keyList);
		PurchasingManager.initiateItemDataRequest(keySet);
	}

	@Override
	public void startPurchase(Activity act, String productId) {
		// The activity is not used; the result arrives later through onPurchaseResponse.
		PurchasingManager.initiatePurchaseRequest(productId);

	}

	@Override
	public int getStoreId() {
		return STORE_ID_AMAZON;
	}

	@Override
	public void release() {

	}
	
	@Override
	protected boolean needSaveOrder() {
		// Amazon orders are written to the pending-order store, so they stay there until
		// confirmOrder removes them.
		return true;
	}
	
    class JZPurchaseObserver extends BasePurchasingObserver {
    	
        public JZPurchaseObserver(final Context context) {
            super(context);
        }
        
		@Override
		public void onSdkAvailable(boolean isSandboxMode) {
			Log.i("amazon-inapp", "" + !isSandboxMode);
			_supported = true;
			if (_supported) {
				PurchasingManager.initiateGetUserIdRequest();
				// Queries the ids read from the SKU_LIST manifest entry.
				queryProductDetail();
			}
		}

		@Override
		public void onGetUserIdResponse(
				GetUserIdResponse getUserIdResponse) {

		}

		@Override
		public void onPurchaseUpdatesResponse(
				PurchaseUpdatesResponse purchaseUpdatesResponse) {

		}

		@Override
		public void onPurchaseResponse(
				PurchaseResponse purchaseResponse) {
			 new PurchaseAsyncTask().execute(purchaseResponse);
		}

		@Override
		public void onItemDataResponse(
				ItemDataResponse itemDataResponse) {
			new ItemDataAsyncTask().execute(itemDataResponse);
		}
    }
    
    class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, ArrayList<JZProduct>> {
    	
		@Override
		protected ArrayList<JZProduct> doInBackground(
				ItemDataResponse... params) {
			ArrayList<JZProduct> res = null;
	        final ItemDataResponse itemDataResponse = params[0];
	        // Any status other than the two successful ones leaves res null, which onPostExecute
	        // treats as a failed query and retries.
	        switch (itemDataResponse.getItemDataRequestStatus()) {
	            case SUCCESSFUL:
	            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
	            	Map<String, Item> items = itemDataResponse.getItemData();
	            	ArrayList<String> proIdList = getProductIdList();
	            	res = new ArrayList<JZProduct>();
	            	// Walks the configured ids rather than the returned map, so products keep
	            	// manifest order and ids the store did not return are dropped; for example,
	            	// ids [a, b, c] with only a and c returned give [a, c].
	            	for (String proId : proIdList) {
	            		Item item = items.get(proId);
	            		if (item != null) {
	                		JZProduct ip = new JZProduct();
	                		ip._productId = item.getSku();
	                		ip._price = item.getPrice();
	                		ip._title = item.getTitle();
	                		ip._des = item.getDescription();
	                		res.add(ip);
	            		}
	            	}
	            	break;
	        }
			return res;
		}
		
		@Override
		protected void onPostExecute(ArrayList<JZProduct> result) {
			super.onPostExecute(result);
			if (result != null) {
				_skuList = result;
				ready();
			} else {
				queryProductFail();
			}
		}
    }
    
    class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, JZOrder> {
    	
		@Override
		protected JZOrder doInBackground(
				PurchaseResponse... params) {
			JZOrder order = null;
			PurchaseResponse purchaseResponse = params[0];
			// Only a successful request for a consumable item yields an order; anything else
			// returns null, and onPostExecute ignores it.
			if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
				Receipt receipt = purchaseResponse.getReceipt();
				switch (receipt.getItemType()) {
		        	case CONSUMABLE:
		    			order = new JZOrder();
		    			order._userId = purchaseResponse.getUserId();
		                order._productId = purchaseResponse.getReceipt().getSku();
		    			// The request id serves as the order id, which savePendingOrder uses to
		    			// skip duplicates and confirmOrder uses to delete the stored record.
		    			order._orderId = purchaseResponse.getRequestId();
		    			order._purchaseToken = purchaseResponse.getReceipt().getPurchaseToken();
		    			// The player id comes from this adapter, not from the receipt.
		    			order._playerId = _playerId;
	                    break;
				}
			} 
			return order;
		}
		
		@Override
		protected void onPostExecute(JZOrder order) {
			super.onPostExecute(order);
			if (order != null) {
				pendingOrder(order);
			}
		}
		
    } 
}

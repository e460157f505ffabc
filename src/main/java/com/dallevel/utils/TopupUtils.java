/*
 * Connects the in-app purchase flow between TopupAdapter and native code. setup must run first to
 * store the Context and create a Handler. connect then starts the adapter; each pending order it
 * reports is kept by order id and passed with a channel-specific receipt to the native
 * purchaseSuccess, and confirm later hands that stored order back to the adapter. Purchases,
 * product lists and readiness checks go through the adapter's shared instance, and errors worth
 * showing appear as toasts.
 */
package com.dallevel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.dallevel.activity.MainActivity;
import com.dallevel.battle.R;
import com.dallevel.jztopup.JZOrder;
import com.dallevel.jztopup.JZProduct;
import com.dallevel.jztopup.TopupAdapter;
import com.garvonor.android.ad.Offer;

import java.util.HashMap;

public class TopupUtils {

	/**
	 * Positional format for the encoded name and password query parameters appended to the top-up
	 * URL.
	 */
	public static final String PAYPAL_FORMAT = "?name=%1$s&pass=%2$s";
	public static Context _context;
	static Handler _handler;

	/**
	 * Pending orders by order id, filled by onPendingOrder and read by confirm; entries are never
	 * removed here.
	 */
	protected static HashMap<String, JZOrder> orders = new HashMap<String, JZOrder>();

	protected static final String URL_PAYPAL = "http://shop.example/cafe/topup/";

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so setup must be called on a
	 * thread that has one; error toasts are posted to it.
	 */
	public static void setup(Context context) {
		_context = context;
		_handler = new Handler();
	}

	public native static void setToken(String token);

	public static void setUserID(String loginToken) {
		Offer.getInstance().setUserID(loginToken);
	}

	public static void showPaypal(String name, String pwd) {
		// Example: name "a b" and password "x&y" give "?name=a%20b&pass=x%26y", so reserved
		// characters cannot split the query.
		String url = URL_PAYPAL + String.format(PAYPAL_FORMAT, Uri.encode(name), Uri.encode(pwd));

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Opens the URL in whichever app handles ACTION_VIEW for it.
		_context.startActivity(intent);
	}

	public static void showOffer() {
		Offer.getInstance().showOffers();
	}

	public static boolean isEnabled() {
		return TopupAdapter.getInstance() != null
				&& TopupAdapter.getInstance().isSupported()
				&& TopupAdapter.getInstance().isReady();
	}

	public static void load() {
	}

	public static void connect(final String userID) {
		TopupAdapter.start(_context, new TopupAdapter.PurchaseHandler() {

			public void onPendingOrder(JZOrder order) {
				String receipt = "";
				// the receipt sent to the server depends on the payment channel
				switch (order._ChannelID) {
				case TopupAdapter.STORE_ID_MARKET:
					receipt = order._originalJson;
					break;
				case TopupAdapter.STORE_ID_AMAZON:
					receipt = order._purchaseToken;
					break;
				// Any other channel sends an empty receipt.
				default:
					break;
				}
				// Stored before reporting, so the order is already available to confirm.
				orders.put(order._orderId, order);
				purchaseSuccess(order._orderId, order._productId, receipt);
			}

			public void onError(int resultCode, String message) {
				// Skips empty messages and the two messages meaning billing is unavailable, the
				// localized checkout-not-supported string and the literal service text; other
				// errors are shown as a short toast.
				if (message != null && message.length() > 0
						&& !message
								.equals(_context
										.getString(R.string.billing_err_checkoutNotSurported))
						&& !message
								.equals("Billing service unavailable on device.")) {
					// Posted through the Handler from setup, so the toast is created on that
					// handler's thread.
					_handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}, userID);
	}

	public static void confirm(String orderId) {
		if (TopupAdapter.getInstance() != null && orders.containsKey(orderId)) {
			TopupAdapter.getInstance().confirmOrder(orders.get(orderId));
		}
	}

	public static void buy(String productID) {
		if (TopupAdapter.getInstance() != null) {
			// Precondition: the Context given to setup must be a MainActivity, or the cast throws
			// ClassCastException.
			TopupAdapter.getInstance().startPurchase(
					(MainActivity) _context, productID);
		}
	}

	/**
	 * Returns null when the adapter has no instance; otherwise returns a new array holding the
	 * adapter's products in list order.
	 */
	public static JZProduct[] getProductList() {
		JZProduct[] res = null;
		if (TopupAdapter.getInstance() != null) {
			res = new JZProduct[TopupAdapter.getInstance().getSkuList().size()];
			TopupAdapter.getInstance().getSkuList().toArray(res);
		}
		return res;
	}

	public static void destroy() {
		TopupAdapter.destroy();
	}

	/**
	 * Implemented in native code; it receives the order id, product id and receipt for each
	 * pending order.
	 */
	native static void purchaseSuccess(String orderId, String productId,
			String receipt);

}

/*
 * Drives the Play top-up path in Robolectric against a fake billing service bound in place of the
 * store's. Each test starts with native call records cleared, top-up state destroyed and one
 * product in the fake service. register makes binding succeed; without it, setup finds no service.
 * Results reach the test as recorded native calls or, through TopupAdapter, as entries in got.
 */
package com.dallevel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.dallevel.jztopup.JZOrder;
import com.dallevel.jztopup.JZProduct;
import com.dallevel.jztopup.TopupAdapter;
import com.dallevel.testing.Loop;
import com.dallevel.testing.NativeShadows;
import com.dallevel.utils.TopupUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.TopupNatives.class)
public class GoogleTopupTest {
	static final String SMALL = "battle.gems.small";
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	Application app = RuntimeEnvironment.getApplication();
	InAppBillingService svc;
	MainActivity act;
	List<Object> got = new ArrayList<>();
	/**
	 * Records pending orders as objects and errors as "code:message" strings, in call order.
	 */
	TopupAdapter.PurchaseHandler handler = new TopupAdapter.PurchaseHandler() {
		public void onPendingOrder(JZOrder order) { got.add(order); }
		public void onError(int code, String message) { got.add(code + ":" + message); }
	};

	@Before
	public void setUp() throws Exception {
		NativeShadows.calls.clear();
		TopupUtils.destroy();
		svc = Robolectric.setupService(InAppBillingService.class);
		svc.addProduct(SMALL, "$0.99", "Small", "10 gems");
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The component with the bind filter makes the package query find a service, and the intent
	 * mapping makes binding return binder.
	 */
	void register(IBinder binder) {
		ComponentName cn = new ComponentName("com.android.vending", "Billing");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), cn, binder);
	}

	/**
	 * Loop.until may stop waiting before the condition holds, so the assert turns that into a
	 * failure.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		Loop.until(done);
		assertTrue(done.call());
	}

	/**
	 * Reads owned purchases straight from the fake service, bypassing the helper, to check
	 * consumption.
	 */
	int owned() throws Exception {
		return IInAppBillingService.Stub.asInterface(svc.onBind(null)).getPurchases(3, "", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
	}

	/**
	 * Replays the buy screen's answer under the request code it was started with; only RESULT_OK
	 * carries the fake service's purchase data.
	 */
	void payResult(int resultCode) throws Exception {
		Intent buy = shadowOf(act).getNextStartedActivity();
		act.onActivityResult(shadowOf(act).getLastIntentSenderRequest().requestCode, resultCode,
				resultCode == Activity.RESULT_OK ? svc.buy(buy) : null);
	}

	@Test
	public void googleTopup() throws Exception {
		register(svc.onBind(null));
		TopupUtils.connect("p1");
		// Setup is asynchronous, so top-up is not enabled right after connect.
		assertFalse(TopupUtils.isEnabled());
		await(() -> TopupUtils.isEnabled());
		JZProduct[] list = TopupUtils.getProductList();
		assertEquals(1, list.length);
		assertEquals("$0.99", list[0]._price);

		TopupUtils.buy(SMALL);
		payResult(Activity.RESULT_OK);
		// Limit 4 keeps the receipt whole after the third separator: name, order id, sku, then the
		// receipt JSON with all its commas.
		String[] call = NativeShadows.calls.get(0).split("[:,]", 4);
		assertEquals("purchaseSuccess", call[0]);
		assertEquals(SMALL, call[2]);
		JSONObject receipt = new JSONObject(call[3]);
		JSONObject data = new JSONObject(receipt.getString("DATA"));
		assertEquals(call[1], data.getString("orderId"));
		assertEquals("p1", data.getString("developerPayload"));
		assertFalse(receipt.getString("SIGN").isEmpty());
		// The purchase stays owned until confirm consumes it.
		assertEquals(1, owned());
		TopupUtils.confirm(call[1]);
		await(() -> owned() == 0);
	}

	@Test
	public void noBillingServiceFailsSetupQuietly() throws Exception {
		TopupAdapter.start(act, handler, "p1");
		// No service is registered, so setup fails at once and the adapter passes the failure to
		// the handler.
		assertEquals("[1:Billing service unavailable on device.]", got.toString());
		TopupUtils.destroy();
		TopupUtils.connect("p1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(TopupUtils.isEnabled());
	}

	@Test
	public void purchaseErrors() throws Exception {
		int[] fails = {1};
		IInAppBillingService real = IInAppBillingService.Stub.asInterface(svc.onBind(null));
		Binder binder = new Binder();
		binder.attachInterface((IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IInAppBillingService.class}, (p, m, a) -> {
					// The first consumePurchase sees 1, decrements to 0 and throws; later calls
					// reach the real service, and after exactly two calls the counter is -1.
					if (m.getName().equals("consumePurchase") && fails[0]-- > 0) throw new DeadObjectException();
					return m.invoke(real, a);
				}), IInAppBillingService.DESCRIPTOR);
		register(binder);
		// onServiceConnected then runs inside bindService, so setup begins immediately.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		TopupAdapter.start(act, handler, "p1");
		TopupAdapter adapter = TopupAdapter.getInstance();
		adapter.startPurchase(act, SMALL);
		// A purchase asked for before the adapter is ready is refused.
		assertEquals("[4:Another purchase is still in progress.]", got.toString());
		await(() -> adapter.isReady());

		got.clear();
		adapter.startPurchase(act, SMALL);
		// A result under another request code is not the purchase's and adds nothing to got.
		act.onActivityResult(7, Activity.RESULT_OK, null);
		payResult(Activity.RESULT_CANCELED);
		assertEquals("[3:The purchase was cancelled.]", got.toString());

		got.clear();
		adapter.startPurchase(act, SMALL);
		payResult(Activity.RESULT_OK);
		adapter.confirmOrder((JZOrder) got.get(0));
		await(() -> owned() == 0);
		// -1 shows that consume was tried a second time after the remote failure.
		assertEquals(-1, fails[0]);
	}
}

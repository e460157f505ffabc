/*
 * Runs top-up with the store set to amazon in app metadata, against the purchasing test hooks. It
 * checks that an approved purchase is reported, kept per player until confirmed and replayed on
 * reconnect. It also checks that a failing product request is sent four times in all.
 */
package com.dallevel.jztopup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.dallevel.activity.MainActivity;
import com.dallevel.testing.Loop;
import com.dallevel.testing.NativeShadows;
import com.dallevel.utils.TopupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.TopupNatives.class)
public class AmazonTopupTest {
	static final String SMALL = "battle.gems.small";

	@Before
	public void setUp() {
		NativeShadows.calls.clear();
		PurchasingManager.resetTest();
		TopupUtils.destroy();
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built so that startup picks this store.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("STORE_NAME", "amazon");
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Clears calls and state first, so the calls seen afterward come from this connect alone.
	 */
	static void connect(String player) throws Exception {
		NativeShadows.calls.clear();
		TopupUtils.destroy();
		TopupUtils.connect(player);
		Loop.until(() -> TopupUtils.isEnabled());
		assertTrue(TopupUtils.isEnabled());
	}

	@Test
	public void approvedPurchaseIsKeptUntilConfirmed() throws Exception {
		PurchasingManager.addTestItem(SMALL, "$1", "Small", "gems");
		PurchasingManager.addTestItem("battle.gems.medium", "$2", "Medium", "gems");
		connect("p1");
		JZProduct[] list = TopupUtils.getProductList();
		assertEquals(2, list.length);
		assertEquals(SMALL, list[0]._productId);
		assertEquals("$1", list[0]._price);

		TopupUtils.buy("battle.gems.medium");
		// The medium purchase is never approved and reports nothing; only the approved small one
		// yields a call.
		PurchasingManager.approveTestPurchase(SMALL);
		TopupUtils.buy(SMALL);
		Loop.until(() -> !NativeShadows.calls.isEmpty());
		assertEquals(1, NativeShadows.calls.size());
		String call = NativeShadows.calls.get(0);
		String[] p = call.split("[:,]");
		assertEquals("purchaseSuccess", p[0]);
		assertEquals(SMALL, p[2]);
		assertNotEquals(p[1], p[3]);

		// Another player's connect does not replay p1's unconfirmed purchase; p1's connect does,
		// with the same call, until confirm.
		connect("p2");
		assertTrue(NativeShadows.calls.isEmpty());
		connect("p1");
		assertEquals(call, NativeShadows.calls.get(0));
		TopupUtils.confirm(p[1]);
		connect("p1");
		assertTrue(NativeShadows.calls.isEmpty());
	}

	@Test
	public void failedItemRequestIsRetriedThreeTimes() throws Exception {
		TopupUtils.connect("p1");
		// With no test items the item request fails; 4 requests are the first plus three retries.
		Loop.until(() -> PurchasingManager.itemDataRequests >= 4);
		// A condition that never holds just lets time pass, so a fifth request would show up.
		Loop.until(25, () -> false);
		assertEquals(4, PurchasingManager.itemDataRequests);
		assertFalse(TopupUtils.isEnabled());
	}
}

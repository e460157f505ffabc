/*
 * Saves four orders, o1 twice and o3 without a token, then checks the listed orders and removal by
 * order id.
 */
package com.dallevel.jztopup.tools;

import static org.junit.Assert.assertEquals;

import com.dallevel.jztopup.JZOrder;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PendingOrderDBHelperTest {

	static JZOrder order(String id, String token) {
		JZOrder o = new JZOrder();
		o._orderId = id;
		o._playerId = "p1";
		o._userId = "u1";
		o._productId = "battle.gems.small";
		o._purchaseToken = token;
		o._ts = 1234L;
		o._ChannelID = 30000;
		return o;
	}

	@Test
	public void savesListsAndRemovesOrders() {
		// Clears the singleton so setup opens a fresh helper.
		ReflectionHelpers.setStaticField(PendingOrderDBHelper.class, "static_instance", null);
		PendingOrderDBHelper.setup(RuntimeEnvironment.getApplication());
		PendingOrderDBHelper db = PendingOrderDBHelper.getInstance();
		db.saveOrder(order("o1", "t1"));
		db.saveOrder(order("o1", "t1"));
		db.saveOrder(order("o2", "t2"));
		db.saveOrder(order("o3", null));

		ArrayList<JZOrder> list = db.getPendingOrderList();
		// Four saves list as three orders, with o2 third.
		assertEquals(3, list.size());
		JZOrder o = list.get(2);
		// All seven fields, joined with "|", must come back as saved.
		assertEquals("o2|p1|u1|battle.gems.small|t2|1234|30000", o._orderId + "|" + o._playerId + "|" + o._userId
				+ "|" + o._productId + "|" + o._purchaseToken + "|" + o._ts + "|" + o._ChannelID);

		db.removeOrderForNotifyId("o1");
		list = db.getPendingOrderList();
		// Removing o1 leaves o2 alone, so o3 is not listed either.
		assertEquals(1, list.size());
		assertEquals("o2", list.get(0)._orderId);
	}
}

/*
 * Checks that showOffer opens the offer wall only after the work posted by Offer.initialise has
 * run, and at most one wall per idle. The first call, made right after initialise, starts nothing
 * even once the looper idles. Two calls before the next idle start a single wall carrying the
 * configured currency id. A later call opens another wall.
 */
package com.garvonor.android.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dallevel.activity.MainActivity;
import com.dallevel.utils.TopupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

	@Test
	public void showOfferOpensOneWallAtATimeOnceConnected() {
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Offer.initialise(a.getApplication().getBaseContext());
		ShadowApplication app = shadowOf(a.getApplication());
		TopupUtils.showOffer();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getNextStartedActivity());

		TopupUtils.showOffer();
		TopupUtils.showOffer();
		shadowOf(Looper.getMainLooper()).idle();
		Intent wall = app.getNextStartedActivity();
		assertEquals("tapjoy-app-id", wall.getStringExtra("currency_id"));
		assertNull(app.getNextStartedActivity());

		TopupUtils.showOffer();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(app.getNextStartedActivity());
	}
}

/*
 * Checks the activity lifecycle: create builds the offer singleton and starts two services, resume
 * clears notifications and keeps the screen on, and pause drops that flag.
 */
package com.dallevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.garvonor.android.ad.Offer;
import com.jz.mygcm.GCMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The start: the host launches MainActivity and takes it through create, start, resume and pause. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsResumesAndPauses() {
		// Clearing the static singletons makes create build them again, so the non-null check
		// proves it did.
		ReflectionHelpers.setStaticField(Offer.class, "_inst", null);
		ReflectionHelpers.setStaticField(GCMManager.class, "sp", null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		assertNotNull(Offer.getInstance());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Started services come out in start order, the notify service first and then the
		// registration request.
		assertEquals("com.dallevel.battle.notifyService", app.getNextStartedService().getAction());
		Intent gcmRegister = app.getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", gcmRegister.getAction());

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted before resume, so the empty list afterward shows that resume removed it.
		nm.notify(255, new Notification());
		controller.start().resume();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.pause();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}

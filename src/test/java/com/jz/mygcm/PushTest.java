/*
 * Tests push registration and push messages, with the TopupUtils shadow recording the token
 * callback. setUp enables push before the main activity starts, so a REGISTER request is among the
 * started services. nextPushRequest skips started services not addressed to the push framework
 * package and returns the next one's action, or null. deliver plays the push service's part and
 * then runs the intent service synchronously with handleIntent.
 */
package com.jz.mygcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.dallevel.activity.MainActivity;
import com.dallevel.testing.NativeShadows;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.TopupNatives.class)
public class PushTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		NativeShadows.calls.clear();
		GCMManager.setEnabled(true, app);
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	String nextPushRequest() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null && !"com.google.android.gsf".equals(i.getPackage()));
		return i == null ? null : i.getAction();
	}

	/** As the push service does: a broadcast to the app; then the service that it starts runs. */
	void deliver(Intent i) {
		app.sendBroadcast(i.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null && started.getComponent() == null);
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	@Test
	public void registrationReachesTokenAndDisablingUnregisters() {
		assertEquals("com.google.android.c2dm.intent.REGISTER", nextPushRequest());
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "rid1"));
		assertEquals(Arrays.asList("setToken:rid1"), NativeShadows.calls);
		while (nextPushRequest() != null);
		GCMManager.setEnabled(false, app);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextPushRequest());
	}

	@Test
	public void messagePostsNoticeOnlyWhileEnabled() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// TXT is expected to become the notification's ticker text, and TS its when time.
		Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("TXT", "hello").putExtra("TS", 1234L);
		deliver(msg);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("hello", posted.get(0).tickerText);
		assertEquals(1234L, posted.get(0).when);

		nm.cancelAll();
		GCMManager.setEnabled(false, app);
		deliver(msg);
		// With push disabled, the delivered message posts no notification.
		assertEquals(0, shadowOf(nm).size());
	}
}

/*
 * Checks that the notice service posts scheduled notices once they are due, and only while the
 * game is not the top task. setUp starts the main activity and keeps a shadow of the notification
 * manager. run creates and starts the service once, collects the ids of the notices left active,
 * then cancels them all, so each run reports only its own posts. gameInFront fakes the
 * running-task list. Time moves by advancing the main looper's clock, not by real sleeps.
 */
package com.dallevel.testing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.dallevel.activity.GJNotifyService;
import com.dallevel.activity.MainActivity;
import com.dallevel.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
	Application app;
	ShadowNotificationManager nm;

	@Before
	public void setUp() {
		Robolectric.buildActivity(MainActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
		nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	List<Integer> run() {
		Robolectric.buildService(GJNotifyService.class).create().startCommand(0, 1);
		List<Integer> ids = new ArrayList<>();
		for (StatusBarNotification n : nm.getActiveNotifications()) ids.add(n.getId());
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		return ids;
	}

	/**
	 * An empty task list means the game is in the background; a single task whose top activity is
	 * MainActivity means it is in front.
	 */
	void gameInFront(boolean front) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(front ? List.of(t) : List.of());
	}

	@Test
	public void dueNoticePostsOnceWhileGameNotInFront() {
		// Two notices are scheduled with ids 1 and 2, due after 5 and 10 seconds. The assertions
		// below expect them under notification ids 255 and 256, not under the ids passed here.
		Utils.addNotify(1, 5);
		Utils.addNotify(2, 10);
		assertEquals(List.of(), run());
		// Six seconds pass only the 5-second deadline, so one notice appears. The next run is
		// empty, which shows a posted notice is not posted again.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(List.of(255), run());
		assertEquals(List.of(), run());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// At 11 seconds the second notice is due, but with the game in front nothing is posted. It
		// is still posted once the game leaves the front, so being in front holds the notice back
		// without dropping it.
		gameInFront(true);
		assertEquals(List.of(), run());
		gameInFront(false);
		assertEquals(List.of(256), run());
	}

	@Test
	public void alarmReceiverDeadlineReachesServiceAndShortTimeClears() {
		// The service intent sent by startAlarmReceiver must resolve, through the package manager,
		// to the notice service.
		Utils.startAlarmReceiver(5);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		Intent i = started.get(started.size() - 1);
		assertEquals(GJNotifyService.class.getName(),
				app.getPackageManager().resolveService(i, 0).serviceInfo.name);
		// Adding id 2 a second time, now with 1 second, still leaves a single notice posted by the
		// 6-second mark, under id 255.
		Utils.addNotify(2, 5);
		Utils.addNotify(2, 1);
		assertEquals(List.of(), run());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(List.of(255), run());
	}
}

/*
 * Exercises Utils entry points that the native side calls: opening an event page, showing a
 * message and picking a picture. Native callbacks land in NativeShadows.calls, which is cleared
 * before each test.
 */
package com.dallevel.testing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dallevel.activity.EventActivity;
import com.dallevel.activity.MainActivity;
import com.dallevel.battle.R;
import com.dallevel.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.UtilsNatives.class)
public class GivenPartsTest {
	MainActivity main;

	@Before
	public void setUp() {
		NativeShadows.calls.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void eventPageLoadsUrlWithLoadingUntilFinished() {
		Utils.OpenEventURL("http://event.example/e", "a=1;b=2");
		// Both cookies from "a=1;b=2" are stored for the URL and read back as "a=1; b=2".
		assertEquals("a=1; b=2", CookieManager.getInstance().getCookie("http://event.example/e"));
		Intent i = shadowOf(main).getNextStartedActivity();
		// The same intent opens twice: the loading view hides when the page finishes on the first
		// run, and after 30 seconds with no finish on the second.
		for (int pass = 0; pass < 2; pass++) {
			ActivityController<EventActivity> c = Robolectric.buildActivity(EventActivity.class, i).setup();
			WebView w = c.get().findViewById(R.id.webview);
			View loading = c.get().findViewById(R.id.ll_loading);
			assertEquals("http://event.example/e", shadowOf(w).getLastLoadedUrl());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, loading.getVisibility());
			if (pass == 0) {
				shadowOf(w).getWebViewClient().onPageFinished(w, "http://event.example/e");
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
			}
			assertEquals(View.GONE, loading.getVisibility());
			c.destroy();
		}
		// The two runs record closeWebview twice in all.
		assertEquals(List.of("closeWebview:", "closeWebview:"), NativeShadows.calls);
	}

	@Test
	public void showMessageShowsText() {
		Utils.showMessage("Hello player");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hello player", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureResultsSaveIconOrAskForCrop() {
		// The icon folder must exist for the picked image to be written.
		new File(Utils.ICON_PATH).getParentFile().mkdirs();
		Utils.pickFromAlbum();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		Bitmap bmp = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		// A picked result with a bitmap under "data" is saved to ICON_PATH.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		assertTrue(new File(Utils.ICON_PATH).length() > 0);

		// A camera result asks for a crop of the camera image, 90 px wide, under the pick-image
		// request code.
		shadowOf(main).callOnActivityResult(Utils.REQUEST_CODE_CAPTURE_CAMERA, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Utils.REQUEST_CODE_PICK_IMAGE, crop.requestCode);
		assertEquals(Utils._cameraUri, crop.intent.getData());
		assertEquals(90, crop.intent.getIntExtra("outputX", 0));
		assertEquals(List.of("finishingPickingImage:" + Utils.ICON_PATH), NativeShadows.calls);

		NativeShadows.calls.clear();
		// With activity resolution checked, nothing handles the crop intent, so the camera result
		// is reported with the camera file's own path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(main).callOnActivityResult(Utils.REQUEST_CODE_CAPTURE_CAMERA, Activity.RESULT_OK, null);
		assertEquals(List.of("finishingPickingImage:" + Utils._cameraUri.getPath()), NativeShadows.calls);
	}
}

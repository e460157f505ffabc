/*
 * Tests the rotating ad view and its ad sources against a local mock server. setUp starts the
 * server and names it as the http proxy, so requests to the code's fixed host names arrive there;
 * tearDown clears the proxy properties and stops the server. Each test builds a fresh main
 * activity, then waits for background work with Loop.until, which also runs what is posted to the
 * main looper. The tests cover the config fetch and its stored quotas, the house-ad image
 * download, and which registered ad views are shown while rotating.
 */
package com.garvonor.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.ImageDecoder;
import android.os.Looper;
import android.view.View;

import com.dallevel.activity.MainActivity;
import com.dallevel.testing.Loop;
import com.garvonor.android.ad.network.AmazonAd;
import com.garvonor.android.ad.network.HouseAd;
import com.garvonor.android.ad.network.MMedia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

/** The banner-ad library; the code's fixed server names reach a local server through the http proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {
	final MockWebServer server = new MockWebServer();
	MainActivity a;

	@Before
	public void setUp() throws Exception {
		server.start();
		// Plain-http connections through a proxy send the absolute URL in the request line, which
		// is why later asserts look for //host/path inside it.
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", "" + server.getPort());
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.shutdown();
	}

	@Test
	public void configQuotaAndRegister() throws Exception {
		// The config maps ad names to quotas; the non-numeric value under "bad" is expected to
		// fall back to the default passed to getQuota.
		server.enqueue(new MockResponse().setBody("{\"house\":2,\"bad\":\"x\"}"));
		AdvertisementRotatingView v = new AdvertisementRotatingView(a);
		v.init();
		SharedPreferences p = a.getSharedPreferences("adSettings", 0);
		// Waits until the fetched config is stored under adConfig in the adSettings preferences.
		// The second view then reads it from there, since the server still counts only one
		// request.
		Loop.until(() -> p.contains("adConfig"));
		assertTrue(server.takeRequest().getRequestLine().contains("//config.example/ads/ads_and.php"));
		v = new AdvertisementRotatingView(a);
		v.init();
		assertEquals(2, v.getQuota("house", 1));
		assertEquals(1, v.getQuota("bad", 1));
		assertEquals(1, v.getQuota("none", 1));
		// Registering with quota 2 is expected to place the ad in the list twice.
		v.register(new MMedia(a), v.getQuota("house", 1));
		assertEquals(2, ((List<?>) ReflectionHelpers.getField(v, "advertisements")).size());
		assertEquals(1, server.getRequestCount());
	}

	/** Robolectric 4.18.1 leaves ImageDecoder's file-descriptor source unshadowed on SDK 35: decode it as a stream. */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class FdImageDecoder extends ShadowImageDecoder {
		/**
		 * Wraps the descriptor in a stream and hands it to the stream overload of nCreate with an
		 * 8192-byte buffer. length is unused, so everything from the descriptor's current position
		 * is read.
		 */
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean anim, ImageDecoder.Source src) {
			return nCreate(new FileInputStream(fd), new byte[8192], anim, src);
		}
	}

	@Test
	@Config(shadows = FdImageDecoder.class)
	public void houseAdBanner() throws Exception {
		// The first reply names a file containing ../, and nothing may be written outside the
		// files directory, here 9.png in its parent.
		server.enqueue(new MockResponse().addHeader("Content-Disposition", "attachment; filename=../9_x_5").setBody("evil"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		server.enqueue(new MockResponse().addHeader("Content-Disposition", "attachment; filename=7_com.x_5")
				.setBody(new Buffer().write(png.toByteArray())));
		shadowOf(Looper.getMainLooper()).idle();
		new HouseAd(a);
		// Sleeps in 20 ms rounds, up to 500, until the first HouseAd's result reaches the main
		// looper, without running it. The check below therefore comes before that result is
		// handled by the idle that follows.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
		assertFalse(new File(a.getFilesDir().getParent(), "9.png").exists());
		shadowOf(Looper.getMainLooper()).idle();
		// The second HouseAd gets the PNG whose file name starts with 7, so its image is saved as
		// 7.png. Its listener fires once the ad is ready.
		Advertisement ad = new HouseAd(a);
		boolean[] ready = {false};
		ad.setListener(x -> ready[0] = true);
		Loop.until(() -> ready[0]);
		server.takeRequest();
		assertTrue(server.takeRequest().getRequestLine().contains("//ads.example/ads/ads.php?os=3&ad=0&exc="));
		assertEquals(png.size(), new File(a.getFilesDir(), "7.png").length());
		AdvertisementRotatingView v = new AdvertisementRotatingView(a);
		v.register(ad);
		v.start();
		Loop.until(() -> v.getChildCount() == 1);
		assertEquals(ad.getView(), v.getChildAt(0));
		v.destroy();
	}

	@Test
	public void rotation() throws Exception {
		// The test expects MMedia's view to be shown first with AmazonAd's view invisible. After
		// pause and resume, the Amazon view is added and shown, and the MMedia view is hidden.
		Advertisement am = new AmazonAd(a), mm = new MMedia(a);
		View av = am.getView(), mv = mm.getView();
		AdvertisementRotatingView v = new AdvertisementRotatingView(a);
		v.register(am);
		v.register(mm);
		shadowOf(Looper.getMainLooper()).idle();
		v.start();
		Loop.until(() -> v.getChildCount() == 1);
		assertEquals(mv, v.getChildAt(0));
		assertEquals(View.INVISIBLE, av.getVisibility());
		v.pause();
		v.resume();
		Loop.until(() -> v.getChildCount() == 2);
		assertEquals(av, v.getChildAt(1));
		assertEquals(View.VISIBLE, av.getVisibility());
		assertEquals(View.INVISIBLE, mv.getVisibility());
		// An hour of looper time while the view is running keeps both children. After pause, the
		// same hour is expected to remove all of them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertEquals(2, v.getChildCount());
		v.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertEquals(0, v.getChildCount());
	}

	@Test
	public void rotationAfterClearing() throws Exception {
		Advertisement am = new AmazonAd(a);
		AdvertisementRotatingView v = new AdvertisementRotatingView(a);
		v.register(am);
		v.register(new MMedia(a));
		shadowOf(Looper.getMainLooper()).idle();
		v.start();
		Loop.until(() -> v.getChildCount() == 1);
		// After unregisterAll, registering a single ad again must still get its view shown as the
		// only child.
		v.unregisterAll();
		v.register(am);
		Loop.until(() -> v.getChildCount() == 1);
		assertEquals(am.getView(), v.getChildAt(0));
		v.destroy();
	}
}

/*
 * Covers several Utils entry points through a main activity that setUp builds fresh: the top-up
 * page intent, the loading overlay window, file downloads with their native completion callback,
 * text measuring, and the URL, mail and cookie helpers. UtilsNatives records native callbacks into
 * the shared list, which setUp clears first. Work that Utils posts to the main looper runs only
 * when a test idles that looper, and download callbacks are awaited with Loop.until. started()
 * pops the next activity intent recorded by the activity's shadow, so each call consumes one.
 */
package com.dallevel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.dallevel.activity.LoadingView;
import com.dallevel.activity.MainActivity;
import com.dallevel.battle.R;
import com.dallevel.jztopup.tools.WebUtils;
import com.dallevel.testing.Loop;
import com.dallevel.testing.NativeShadows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** PayPal page, loading overlay, image download, text measuring, device and misc. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.UtilsNatives.class)
public class UtilsTest {
	MainActivity a;

	@Before
	public void setUp() {
		NativeShadows.calls.clear();
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	Intent started() {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void paypalPage() {
		TopupUtils.showPaypal("a b", "p&w");
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Both values are percent-encoded into the query, the space as %20 and & as %26, so an &
		// inside the password cannot split the query.
		assertEquals("http://shop.example/cafe/topup/?name=a%20b&pass=p%26w", i.getDataString());
	}

	@Test
	public void loadingOverlay() throws Exception {
		ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
		// n counts the windows already present, so the checks below hold however many windows the
		// activity adds itself.
		int n = wm.getViews().size();
		Utils.startAnimating();
		// Two starts in a row add a single overlay window.
		Utils.startAnimating();
		shadowOf(Looper.getMainLooper()).idle();
		List<View> views = wm.getViews();
		assertEquals(n + 1, views.size());
		LoadingView lv = views.get(n).findViewById(R.id.loading);
		// The loading view runs its own thread. Once stopAnimating removes the window, that thread
		// is expected to end within 5 seconds.
		Thread t = ReflectionHelpers.getField(lv, "_thread");
		assertTrue(t.isAlive());
		Utils.stopAnimating();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, wm.getViews().size());
		t.join(5000);
		assertFalse(t.isAlive());
		Utils.startAnimating();
		shadowOf(Looper.getMainLooper()).idle();
		lv = wm.getViews().get(n).findViewById(R.id.loading);
		// stopSplash is expected to remove the overlay too. Stopping the view and calling
		// stopAnimating again must not stop a later start from adding exactly one window.
		Utils.stopSplash();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, wm.getViews().size());
		lv.stop();
		Utils.stopAnimating();
		Utils.startAnimating();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n + 1, wm.getViews().size());
		Utils.stopAnimating();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void imageDownload() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// With invalid image data disallowed, the text body cannot decode as a bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MockWebServer s = new MockWebServer();
		s.enqueue(new MockResponse().setResponseCode(404));
		s.enqueue(new MockResponse().setBody("not an image"));
		for (int i = 0; i < 2; i++)
			s.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
		File f = new File(a.getCacheDir(), "n.png"), old = new File(a.getCacheDir(), "o.png");
		Files.write(old.toPath(), "old".getBytes());
		// The 404 and the non-image body are each taken by the server, yet they leave no
		// downloadComplete record: the list ends up holding only the two good URLs.
		Utils.downloadBegin(s.url("/bad").toString(), f.getPath());
		s.takeRequest();
		Utils.downloadBegin(s.url("/txt").toString(), f.getPath());
		s.takeRequest();
		String u1 = s.url("/1").toString(), u2 = s.url("/2").toString();
		Utils.downloadBegin(u1, f.getPath());
		Loop.until(() -> NativeShadows.calls.size() > 0);
		// A download onto the existing o.png reports completion but is expected to leave the
		// file's old content in place.
		Utils.downloadBegin(u2, old.getPath());
		Loop.until(() -> NativeShadows.calls.size() > 1);
		s.shutdown();
		assertEquals(Arrays.asList("downloadComplete:" + u1, "downloadComplete:" + u2), NativeShadows.calls);
		assertTrue(f.length() > 0);
		assertEquals("old", new String(Files.readAllBytes(old.toPath())));
		File none = new File(a.getCacheDir(), "none/x.png");
		// Saving into a directory that does not exist must not create the file.
		Utils.saveMyBitmap(none.getPath(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), true);
		assertFalse(none.exists());
	}

	@Test
	public void textMeasuring() {
		Paint p = new Paint();
		p.setTextSize(20);
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		// h is the line height the expected values use: font bottom minus top, plus 2. w is the
		// width of "aa bb c", which is too narrow for "aa bb cc", so the 14-character text wraps
		// into three lines reported as width w and height 3h.
		int h = fm.bottom - fm.top + 2, w = (int) Math.ceil(p.measureText("aa bb c"));
		assertArrayEquals(new int[] {w, 3 * h}, Utils.calculateStringSize("aa bb cc dd ee", "x", 20, w, 0));
		// A height limit of 2h+1 fits two lines, so the height is cut to 2h. A limit of h+1 fits
		// one line, and a single-line result reports its measured width plus 10 instead of the
		// limit, as "abc" does below.
		assertArrayEquals(new int[] {w, 2 * h}, Utils.calculateStringSize("aa bb cc dd ee", "x", 20, w, 2 * h + 1));
		assertArrayEquals(new int[] {(int) Math.ceil(p.measureText("aa bb")) + 10, h},
				Utils.calculateStringSize("aa bb cc dd ee", "x", 20, w, h + 1));
		// Each newline starts a line, and the empty line between the two newlines still counts,
		// giving 3h.
		assertArrayEquals(new int[] {w, 3 * h}, Utils.calculateStringSize("a\n\nb", "x", 20, w, 0));
		assertArrayEquals(new int[] {(int) Math.ceil(p.measureText("abc")) + 10, h},
				Utils.calculateStringSize("abc", "x", 20, 1000, 0));
		// With room only for the width of "...abc" plus 10, "abcdef" is cut to "ab...". Text that
		// fits comes back unchanged.
		assertEquals("ab...", Utils.calculateString("abcdef", "x", 20, (int) Math.ceil(p.measureText("...abc")) + 10));
		assertEquals("ab", Utils.calculateString("ab", "x", 20, 1000));
	}

	@Test
	public void deviceAndMisc() throws Exception {
		// Set-Cookie lines are merged into name=value pairs joined by ";", with the later a=3
		// replacing a=1. The pair order is not fixed, hence the sort.
		String[] session = Utils.getSession("HTTP/1.1 200 OK\nSet-Cookie: a=1;b=2\nSet-Cookie: a=3\n").split(";");
		Arrays.sort(session);
		assertArrayEquals(new String[] {"a=3", "b=2"}, session);
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", WebUtils.md5(""));
		assertEquals("1.0", Utils.clientVersion());
		Utils.OpenURL("market://details?id=x");
		assertEquals("market://details?id=x", started().getDataString());
		// An installed package name launches that app's launch activity. An unknown name opens a
		// market details link, and a market URL is opened as given.
		Utils.OpenURL(a.getPackageName());
		Intent i = started();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertNull(i.getPackage());
		Utils.OpenURL("no.such");
		assertEquals("market://details?id=no.such", started().getDataString());
		// The mail intent is wrapped in a chooser. Its inner intent carries the recipient list,
		// subject and text.
		Utils.sendMailWithSubject("t", "c", "to@x");
		i = started();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("to@x", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("t", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("c", i.getStringExtra(Intent.EXTRA_TEXT));
	}
}

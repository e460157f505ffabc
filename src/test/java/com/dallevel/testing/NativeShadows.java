/*
 * Replaces the static native methods of four game utility classes with Robolectric shadows.
 * Instead of entering native code, each shadow appends a text record of the call to one shared
 * list. Every shadow method passes its name and arguments to record, which builds the
 * "name:arg,arg" string. Tests then compare calls with an expected list. The list is synchronized
 * so that records added on other threads stay consistent while a test thread polls its size.
 */
package com.dallevel.testing;

import com.dallevel.utils.FacebookUtils;
import com.dallevel.utils.NetUtils;
import com.dallevel.utils.TopupUtils;
import com.dallevel.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the C++ game's native callbacks as "name:arg,arg". Tests list these shadows in
 * {@code @Config(shadows = ...)} and clear {@link #calls} before each case.
 */
public class NativeShadows {
	/**
	 * Static and shared by every shadow and every test in the JVM, so a test must clear it before
	 * use or it will also see records left by earlier tests.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Each argument goes through StringBuilder.append(Object), so null prints as "null". An id 3
	 * with code 200 gives "requestSuccess:3,200". A call with no arguments gives just the name and
	 * a colon, such as "closeWebview:".
	 */
	static void record(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append(':');
		for (int i = 0; i < args.length; i++) {
			sb.append(i > 0 ? "," : "").append(args[i]);
		}
		calls.add(sb.toString());
	}

	@Implements(value = Utils.class, isInAndroidSdk = false)
	public static class UtilsNatives {
		@Implementation protected static void closeWebview() { record("closeWebview"); }
		@Implementation protected static void finishingPickingImage(String path) { record("finishingPickingImage", path); }
		@Implementation protected static void downloadComplete(String url) { record("downloadComplete", url); }
	}

	@Implements(value = NetUtils.class, isInAndroidSdk = false)
	public static class NetNatives {
		@Implementation protected static void requestFailed(int id, int code) { record("requestFailed", id, code); }
		/**
		 * The body bytes are turned into text with the platform default charset so that tests can
		 * compare them as strings, as in "requestSuccess:1,200,a=1".
		 */
		@Implementation protected static void requestSuccess(int id, int code, byte[] data) { record("requestSuccess", id, code, new String(data)); }
	}

	@Implements(value = FacebookUtils.class, isInAndroidSdk = false)
	public static class FacebookNatives {
		@Implementation protected static void onLogin(String token) { record("onLogin", token); }
		@Implementation protected static void onClose(String token) { record("onClose", token); }
	}

	@Implements(value = TopupUtils.class, isInAndroidSdk = false)
	public static class TopupNatives {
		@Implementation protected static void setToken(String token) { record("setToken", token); }
		@Implementation protected static void purchaseSuccess(String orderId, String sku, String receipt) { record("purchaseSuccess", orderId, sku, receipt); }
	}
}

/*
 * Checks login through FacebookUtils by answering the login screen the activity starts and reading
 * the native calls recorded.
 */
package com.dallevel.testing;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dallevel.activity.MainActivity;
import com.dallevel.utils.FacebookUtils;
import com.dallevel.utils.TopupUtils;
import com.facebook.AccessToken;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.FacebookNatives.class)
public class FacebookLoginTest {
	ShadowActivity a;

	@Before
	public void setUp() {
		NativeShadows.calls.clear();
		TopupUtils.destroy();
		a = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/**
	 * Answers the started screen with the result code and token extra, then idles the main looper
	 * so posted callbacks reach the native side.
	 */
	void login(int result, String token) {
		FacebookUtils.login();
		Intent screen = a.getNextStartedActivityForResult().intent;
		a.receiveResult(screen, result, new Intent().putExtra("access_token", token));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginGivesTokenUntilInvalidated() {
		login(RESULT_OK, "tok1");
		assertEquals(Arrays.asList("onLogin:tok1"), NativeShadows.calls);
		assertEquals("tok1", AccessToken.getCurrentAccessToken().getToken());
		// Invalidating also clears the current access token.
		FacebookUtils.setTokenInValid();
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void cancelAndErrorCloseAndOtherResultsGiveNothing() {
		login(RESULT_CANCELED, null);
		login(RESULT_FIRST_USER, "tok2");
		a.callOnActivityResult(10001, RESULT_OK, new Intent().putExtra("access_token", "tok3"));
		shadowOf(Looper.getMainLooper()).idle();
		// The three results give only two onClose records, each with nothing after the colon.
		assertEquals(Arrays.asList("onClose:", "onClose:"), NativeShadows.calls);
	}
}

/*
 * Stand-in for the Facebook Android SDK's LoginManager (sign-in). A login starts the sign-in
 * service's login screen (action com.facebook.login.LOGIN, not one of the app's screens) for a
 * result under this class's own request code. Its result, handed to the CallbackManager:
 * RESULT_OK with a token in the "access_token" extra makes that token current, then onSuccess;
 * RESULT_CANCELED gives onCancel; anything else gives onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	private static final int REQUEST_CODE = 0xface;
	private static LoginManager sInstance;
	private LoginBehavior mLoginBehavior = LoginBehavior.SSO_WITH_FALLBACK;

	public static LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
		mLoginBehavior = loginBehavior;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String token = data == null ? null : data.getStringExtra("access_token");
				if (resultCode == Activity.RESULT_OK && token != null) {
					AccessToken accessToken = new AccessToken(token);
					AccessToken.setCurrentAccessToken(accessToken);
					callback.onSuccess(new LoginResult(accessToken));
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					callback.onError(new FacebookException("login failed, result " + resultCode));
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent("com.facebook.login.LOGIN");
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		intent.putExtra("login_behavior", mLoginBehavior.name());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}

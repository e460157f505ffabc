/*
 * Runs a Facebook login and hands the outcome to native code. setup stores the Context and
 * initializes the Facebook SDK; login must come after it, because it casts that Context to
 * Activity to start a login asking for public_profile. Results are queued onto the Cocos2d-x GL
 * thread. Success passes the access token string to onLogin, while cancel and error both call
 * onClose with an empty string. setTokenInValid clears the SDK's current access token.
 */
package com.dallevel.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.util.Arrays;

public class FacebookUtils {

	public static Context _context = null;
	/**
	 * Recreated on each login call, and the login callback is registered with the new instance.
	 */
	public static CallbackManager callbackManager;
	
	public static void setup(Context context){
		_context = context;
		FacebookSdk.sdkInitialize(context.getApplicationContext());
	}
	
	public static void login(){
	
		// Tries the installed Facebook app first and falls back to a web dialog.
		LoginManager.getInstance().setLoginBehavior(LoginBehavior.SSO_WITH_FALLBACK);
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
		    new FacebookCallback<LoginResult>() {
		        @Override
		        public void onSuccess(final LoginResult result) {
		        	Log.i("mylog","LoginManager onSuccess");
		        	Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
		        	// queueEvent runs the native callback on the GL thread instead of the thread
		        	// that delivered the login result.
		        	mGLSurfaceView.queueEvent(new Runnable() {
		            	 @Override
		            	 public void run() {
		            		 onLogin(result.getAccessToken().getToken());
		            	     }
		            	 });
		        }

		        @Override
		        public void onCancel() {
		        	Log.i("mylog","LoginManager onCancel");
		        	Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
		        	mGLSurfaceView.queueEvent(new Runnable() {
		            	 @Override
		            	 public void run() {
		            		 onClose("");
		            	     }
		            	 });
		        }

		        @Override
		        public void onError(FacebookException error) {
		        	// A failed login is reported to onClose with an empty token, as a cancelled one is.
		        	Log.i("mylog","LoginManager onError");
		        	onCancel();
		        }
		}); 
		
		// Throws ClassCastException if setup was given a Context that is not an Activity.
		LoginManager.getInstance().logInWithReadPermissions(
					(Activity)_context, 
					Arrays.asList("public_profile"));
	}
	
	public static void setTokenInValid() {
		AccessToken.setCurrentAccessToken(null);
	}
	
	/**
	 * Implemented in native code and called only from the GL thread by the callbacks above.
	 */
	public static native void onLogin(String token);
	
	public static native void onClose(String token);
}

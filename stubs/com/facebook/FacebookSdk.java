/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (sign-in), which is not in this repo. It only
 * keeps the application context that initialisation is given.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context sContext;

	public static void sdkInitialize(Context context) {
		sContext = context.getApplicationContext();
	}
}

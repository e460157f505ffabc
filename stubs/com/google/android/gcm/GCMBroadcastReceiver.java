/*
 * Stand-in for the Google Cloud Messaging client library's GCMBroadcastReceiver (push). It takes
 * the push service's REGISTRATION and RECEIVE broadcasts and starts the app's service that extends
 * GCMBaseIntentService, found in the manifest as GCMRegistrar.checkManifest finds it, with the same
 * action and extras.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			String service = GCMRegistrar.findIntentService(context);
			if (service != null) {
				context.startService(new Intent(intent).setClassName(context, service));
			}
		} catch (Exception e) {
			Log.e("GCMBroadcastReceiver", "no push service to start", e);
		}
	}
}

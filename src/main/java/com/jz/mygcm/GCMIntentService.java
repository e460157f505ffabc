/*
 * Receives GCM callbacks for GCMManager's sender id and relays them. Registration changes go to
 * the listener given to GCMManager.setup(). Incoming messages are handled only while push is
 * enabled in preferences: they go to that listener and then become a status bar notification.
 * Errors are ignored.
 */
package com.jz.mygcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(GCMManager.SENDER_ID);
	}

	@Override
	protected void onError(Context context, String error) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if(GCMManager.isEnabled(context)){
			if(GCMManager.getListener() != null){
				GCMManager.getListener().onMessage(context, intent);
			}
			onShowNotification(context, intent);
		}
	}

	@Override
    protected void onRegistered(Context context, String registrationId) {
		if(GCMManager.getListener() != null){
    		GCMManager.getListener().onRegistrationChanged(true, registrationId);
    	}
    }

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if(GCMManager.getListener() != null){
    		GCMManager.getListener().onRegistrationChanged(false, registrationId);
    	}
	}
	
	/**
	 * Builds a launch intent for this app. The text comes from the "TXT" extra and the time from
	 * "TS", which defaults to now when absent.
	 */
	protected void onShowNotification(Context context, Intent intent){
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		i.setPackage(null);
		String info = intent.getStringExtra("TXT");
		long ts = intent.getLongExtra("TS", System.currentTimeMillis());
		GCMManager.showDefaultNotification(context, android.R.drawable.ic_dialog_info, "title", info, ts, i);
	}
	
}

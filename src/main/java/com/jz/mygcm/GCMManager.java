/*
 * Static entry point for GCM push. setup() stores the listener and the application context and
 * checks the device and manifest. It then reconciles registration with the enabled flag kept in
 * preferences; setEnabled() saves that flag and reconciles again. The listener learns when the
 * server side must change, and setRegistOnServer() records that it has.
 */
package com.jz.mygcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

public class GCMManager {
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static final String SHARED_PREFERENCE_NAME = "gcm";
	private static final String KEY_ENABLED = "enabled";
	
	static GCMListener static_listener = null;
	private static Context static_context = null;
	static boolean static_gcm_supported = true;
	
	public static void setEnabled(boolean enabled, Context context){
		if(sp == null){
			sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_ENABLED, enabled);
		editor.commit();
		doSet(context);
	}
	/**
	 * Cached on first use from whichever context arrives; the enabled flag defaults to true.
	 */
	private static SharedPreferences sp = null;
	public static boolean isEnabled(Context context){
		if(sp == null){
			sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
		}
		return sp.getBoolean(KEY_ENABLED, true);
	}
	
	public static boolean isGCMSupported(){
		return static_gcm_supported;
	}
	public static GCMListener getListener(){
		return static_listener;
	}
	
	public static final void setup(Context context, GCMListener listener) {
		static_listener = listener;
		static_context = context.getApplicationContext();
		try{
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			static_gcm_supported = true;
			doSet(context);
		}
		catch(Exception e){
			// checkDevice and checkManifest throw when GCM cannot be used, which leaves push
			// marked unsupported without rethrowing.
			static_gcm_supported = false;
		}
	}
	
	/**
	 * Registered but not on the server: resends the id to the listener. Disabled and registered:
	 * unregisters, and the service then reports false. Disabled, unregistered, yet still marked on
	 * the server: tells the listener with a null id.
	 */
	private static void doSet(Context context){
		if(isEnabled(context)){
			if(GCMRegistrar.isRegistered(context)){
				if(!GCMRegistrar.isRegisteredOnServer(context) && static_listener != null){
					static_listener.onRegistrationChanged(true, GCMRegistrar.getRegistrationId(context));
				}
			}
			else{
				GCMRegistrar.register(context, SENDER_ID);
			}
		}
		else{
			if(GCMRegistrar.isRegistered(context)){
				GCMRegistrar.unregister(context);
			}
			else if(GCMRegistrar.isRegisteredOnServer(context) && static_listener != null){
				static_listener.onRegistrationChanged(false, null);
			}
		}
	}
	
	public static void setRegistOnServer(boolean reg){
		// Uses the context saved by setup(), so setup() must run first.
		GCMRegistrar.setRegisteredOnServer(static_context, reg);
	}
	
	public static void showDefaultNotification(Context context, int icon, String title, String info, long ts, Intent i){
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(icon, info, ts);
		n.flags = Notification.FLAG_AUTO_CANCEL;
		// Starts at once, vibrates 100 ms, pauses 200 ms, then vibrates 300 ms.
		n.vibrate = new long[]{0, 100, 200, 300};
		n.defaults |= Notification.DEFAULT_LIGHTS;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, title, info, contentIntent);
		// Fixed id 1, so each new notification replaces the previous one.
		nm.notify(1, n);
	}
}

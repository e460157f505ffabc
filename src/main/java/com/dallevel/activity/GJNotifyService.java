/*
 * Background poller that posts energy-full and arena-ready reminders while the app is not in
 * front. Each start runs one check, then sets a wake-up alarm that starts this service again 10
 * seconds later, so checks repeat until the service is destroyed. Due times are read from the
 * BATTLE_NOTIFY preferences under ENG and ARENA, and a key is removed when its reminder is posted,
 * so each stored time fires once.
 */
package com.dallevel.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dallevel.battle.R;

import java.util.List;

public class GJNotifyService extends Service {
	public static final int ENG_NOTIFY_ID = 255;
	/**
	 * Held so onDestroy can cancel the same alarm that onStartCommand scheduled.
	 */
	PendingIntent sender;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		notifyUser();
		Intent i = new Intent(this, GJNotifyService.class);			
		// The request code and intent are the same each time, so the alarm set below replaces the
		// earlier one instead of adding another.
		sender   = PendingIntent.getService(this,1000, i, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);		
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000*10, sender);	
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void notifyUser(){
		// Nothing is posted while this app's activity is on top, and the stored times stay, so the
		// reminder fires on a later check after the user leaves.
		if (!isForeground()) {						
			SharedPreferences sp = getSharedPreferences("BATTLE_NOTIFY", Context.MODE_PRIVATE);			
			long endTime = sp.getLong("ENG", 0);
			long arenaTime = sp.getLong("ARENA", 0);
			// A time of 0, which is also what a missing key gives, means no reminder is pending.
			if(endTime > 0 && System.currentTimeMillis() >= endTime){
				SharedPreferences.Editor e = sp.edit();
				e.remove("ENG");
				e.commit();
				
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification n = new Notification(R.drawable.icon, getString(R.string.txt_msg_details), System.currentTimeMillis());
				n.flags = Notification.FLAG_AUTO_CANCEL;
		        // Pattern in ms: wait 0, vibrate 100, pause 200, vibrate 300.
		        n.vibrate = new long[]{0, 100, 200, 300};
		        n.defaults |= Notification.DEFAULT_LIGHTS;
				
				Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	
				n.setLatestEventInfo(this, getString(R.string.txt_energy_full_notify), "", contentIntent);
				nm.notify(ENG_NOTIFY_ID, n);
			}
			
			if(arenaTime > 0 && System.currentTimeMillis() >= arenaTime){
				SharedPreferences.Editor e = sp.edit();
				e.remove("ARENA");
				e.commit();
				
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification n = new Notification(R.drawable.icon, getString(R.string.txt_msg_details), System.currentTimeMillis());
				n.flags = Notification.FLAG_AUTO_CANCEL;
		        n.vibrate = new long[]{0, 100, 200, 300};
		        n.defaults |= Notification.DEFAULT_LIGHTS;
				
				Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	
				n.setLatestEventInfo(this, getString(R.string.txt_arena_full_notify), "", contentIntent);				
				// Id 256 is one above the energy reminder, so both can be shown at once.
				nm.notify(ENG_NOTIFY_ID+1, n);
			}						
		}
	}
	
	@Override
	public void onDestroy() {			
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);						
		am.cancel(sender);			
		super.onDestroy();
	}

	public boolean isForeground() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Only the most recent task is checked: the app counts as foreground when that task's top
		// activity belongs to this package.
		List<RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			if (getPackageName().equals(cpn.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}

/*
 * A RelativeLayout that cycles through registered ads. start() launches a thread whose rotate()
 * loop posts MSG_NEXT_AD to the view's Handler and then waits on locker for a growing interval.
 * The handler picks the next ad that can show, hides the previous one, and fires the listener on
 * the first success. pause() and resume() move the loop between waiting and running, and a pause
 * that lasts an hour destroys everything. Separately, init() loads a cached JSON quota config from
 * preferences and refetches it on a thread once it is three days old.
 */
package com.garvonor.android.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementRotatingView extends RelativeLayout {
	
	private static final String LOGCAT_TAG = AdvertisementRotatingView.class.getCanonicalName();
	private static final String PREFERENCE_NAME = "adSettings";
	
	private static final String SERVER_URL = "http://config.example/ads/ads_and.php";
	
	private enum STATE{STOPPED,RUNNING,PAUSED};
	
	private static final int MSG_NEXT_AD = 1001;
	private static final int MSG_TIMEOUT = 1002;
	private static final int MSG_AD_CONFIG_DOWNLOADED = 1003;
	/**
	 * Delay after pause() before MSG_TIMEOUT destroys the view; resume() cancels it by removing
	 * that message.
	 */
	private static final long TIMEOUT_VAL = 60*60*1000; // 1 hour
	
	private static final String PREFERENCE_KEY_AD_CONFIG = "adConfig";
	private static final String PREFERENCE_KEY_AD_CONFIG_LAST_UPDATE = "adConfigLastUpdate";
	/**
	 * 3*24*60*60*1000 = 259,200,000 ms; the int product fits before widening to long.
	 */
	private static final long AD_CONFIG_UPDATE_INTERVAL = 3*24*60*60*1000; // 3 days
	private String _config = null;
	private JSONObject _configObj = null;
	private long _lastUpdate = 0;
	
	/**
	 * Rotation order; an ad registered with quota n occupies n slots, so it comes up more often.
	 */
	private ArrayList<Advertisement> advertisements = new ArrayList<Advertisement>();
	private STATE state = STATE.STOPPED;
	private Object locker = new Object();
	
	private int rotateInterval = 33000;
	/**
	 * First wait of the loop, doubled after each wait up to rotateInterval; with the defaults the
	 * waits are 8, 16, 32, then 33 s.
	 */
	private int interval = 8000;
	private int index = 0;
	
	private boolean _adReady = false;
	
	private Listener _listener = null;
	public static interface Listener{
		public void onAdReady();
	}
	
	public void setListener(Listener listener){
		_listener = listener;
	}
	
	/**
	 * Converts seconds to the millisecond cap used by rotate(); for example, 20 gives 20000.
	 */
	public void setRotateInterval(int second){
		rotateInterval = second * 1000;
	}
	
	public AdvertisementRotatingView(Context context) {
		this(context, null);
	}

	public AdvertisementRotatingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdvertisementRotatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Acts only from STOPPED, so calling it while running or paused does not start a second loop
	 * thread.
	 */
	public void start(){
		if(state == STATE.STOPPED){
			state = STATE.RUNNING;
			new Thread(new Runnable() {
				@Override
				public void run() {
					rotate();
				}
			}).start();
		}
	}
	
	/**
	 * The notify wakes the timed wait, so the loop rereads state and moves to its untimed wait;
	 * the timeout message is posted on every call.
	 */
	public void pause(){
		Log.d(LOGCAT_TAG, "pause");
		synchronized(locker){
			if(state == STATE.RUNNING){
				state = STATE.PAUSED;
				locker.notify();
			}
		}
		handler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_VAL);
	}
	
	public void resume(){
		Log.d(LOGCAT_TAG, "resume");
		handler.removeMessages(MSG_TIMEOUT);
		synchronized(locker){
			if(state == STATE.PAUSED){
				state = STATE.RUNNING;
				locker.notify();
			}
		}
	}
	
	/**
	 * STOPPED is set before the notify, so the woken loop breaks out and its thread ends.
	 */
	public void destroy(){
		state = STATE.STOPPED;
		synchronized(locker){
			locker.notify();
			for(int i=0; i<advertisements.size(); i++){
				Advertisement ad = advertisements.get(i);
				ad.onDestroy();
			}
			advertisements.clear();
			index = 0;
			removeAllViews();
		}
	}
	
	public void register(Advertisement ad){
		Log.d(LOGCAT_TAG, "register ad, quota 1");
		synchronized(locker){
			advertisements.add(ad);
		}
	}
	
	/**
	 * Inserts quota copies at random positions, spreading one ad through the rotation; with 2 ads
	 * and quota 3, the inserts pick among 3, then 4, then 5 slots. A quota of 0 or less adds
	 * nothing.
	 */
	public void register(Advertisement ad, int quota){
		Log.d(LOGCAT_TAG, "register ad, quota " + quota);
		synchronized(locker){
			Random r = new Random();
			for(int i=0; i<quota; i++){
				advertisements.add(r.nextInt(advertisements.size()+1), ad);
			}
		}
	}
	
	/**
	 * Leaves state as it is, so a running loop keeps posting steps; against the empty list next(0)
	 * finds nothing.
	 */
	public void unregisterAll(){
		synchronized(locker){
			locker.notify();
			advertisements.clear();
			index = 0;
			removeAllViews();
			
			//TODO call onDestroy()?
		}
	}
	
	/**
	 * Wraparound search from from to the end, then from 0 to from-1, returning the first index
	 * whose ad shows, or -1. Each show() also starts a load on ads that are not ready. With size 4
	 * and from 2 the order is 2, 3, 0, 1.
	 */
	private int next(int from){
		int result = -1;
		for(int i=from; i<advertisements.size(); i++){
			Advertisement ad = advertisements.get(i);
			if(ad.show(this)){
				result = i;
				break;
			}
		}
		if(result < 0){
			for(int i=0; i<from; i++){
				Advertisement ad = advertisements.get(i);
				if(ad.show(this)){
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	private void next(){
		handler.sendEmptyMessage(MSG_NEXT_AD);
	}
	
	/**
	 * Runs on the thread from start(), holding locker in every branch: RUNNING posts a step and
	 * sleeps, PAUSED sleeps until notified, and STOPPED ends the thread.
	 */
	private void rotate(){
		while(true){
			synchronized(locker){
				if(state == STATE.RUNNING){
					next();
					try{
						locker.wait(interval);
						// back off towards the configured rotate interval
						if(interval < rotateInterval){
							interval = interval+interval;
							if(interval > rotateInterval){
								interval = rotateInterval;
							}
						}
					}catch(InterruptedException e){}
				}
				else if(state == STATE.PAUSED){
					try{locker.wait();}catch(InterruptedException e){}
				}
				else{
					break;
				}
			}
		}
	}
	
	/**
	 * Handles messages on the thread that created the view, so ad views are added and reordered
	 * there rather than on the rotate thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_NEXT_AD){
				int last_index = index;
				// Steps one slot forward with wraparound before searching, so another ready ad is
				// preferred over the one just shown.
				index++;
				if(index>=advertisements.size()){
					index = 0;
				}
				int result = next(index);
				if(result >= 0){
					// Hides the previous ad only when the slot changed and holds a different
					// object, because quota copies can point to the same ad.
					if(result != last_index){
						Advertisement last_ad = advertisements.get(last_index);
						Advertisement ad = advertisements.get(result);
						if(ad != last_ad){
							last_ad.onHide();
						}
					}
					index = result;
					
					// _adReady is never cleared, so the view's listener fires at most once.
					boolean f_adReady_event = false;
					if(!_adReady){
						_adReady = true;
						f_adReady_event = true;
					}
					if(f_adReady_event){
						if(_listener != null){
							_listener.onAdReady();
						}
					}
				}
			}
			else if(msg.what == MSG_TIMEOUT){
				Log.d(LOGCAT_TAG, "adview timeout!");
				destroy();
			}
			else if(msg.what == MSG_AD_CONFIG_DOWNLOADED){
				Log.d(LOGCAT_TAG, "ad config loaded!");
				// Persists the downloaded text and stamps the time; _configObj is not rebuilt, so
				// new quotas take effect at the next init().
				saveConfig();
			}
		}
	};
	
	/**
	 * this method must be call immediately after construction
	 */
	public void init(){
		// A missing timestamp reads as 0, which counts as stale and triggers a download.
		SharedPreferences pref = getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		_config = pref.getString(PREFERENCE_KEY_AD_CONFIG, null);
		_lastUpdate = pref.getLong(PREFERENCE_KEY_AD_CONFIG_LAST_UPDATE, 0);
		Log.i(LOGCAT_TAG, "init config=" + _config);
		try{
			if(_config != null){
				_configObj = new JSONObject(_config);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		if(_lastUpdate + AD_CONFIG_UPDATE_INTERVAL < System.currentTimeMillis()){
			Log.i(LOGCAT_TAG, "ad config update of date!");
			requestNewConfig();
		}
	}
	
	/**
	 * Returns defaultQuota when no config is loaded, the key is missing or its value is not an int.
	 */
	public int getQuota(String adsId, int defaultQuota){
		if(_configObj != null){
			try{
				if(_configObj.has(adsId)){
					return _configObj.getInt(adsId);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return defaultQuota;
	}
	
	private void saveConfig(){
		Log.i(LOGCAT_TAG, "saveConfig config=" + _config);
		SharedPreferences pref = getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREFERENCE_KEY_AD_CONFIG, _config);
		// Stamped at save time, which is after the download finishes.
		_lastUpdate = System.currentTimeMillis();
		editor.putLong(PREFERENCE_KEY_AD_CONFIG_LAST_UPDATE, _lastUpdate);
		editor.commit();
	}
	
	/**
	 * Downloads on its own thread and hands off through MSG_AD_CONFIG_DOWNLOADED, so preferences
	 * are written on the handler's thread. A failure is printed and leaves the cached config in
	 * place.
	 */
	private void requestNewConfig(){
		Log.i(LOGCAT_TAG, "requestNewConfig");
		
		Thread runner = new Thread(){
			
			public void run(){
				
				URL url = null;
				HttpURLConnection httpCon = null;
				BufferedReader in = null;
				try {
					Log.d(LOGCAT_TAG, " - start loading ad config from server");
					url = new URL(SERVER_URL);
					httpCon = (HttpURLConnection)url.openConnection();
					in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
					StringBuffer sb = new StringBuffer("");
					String line = ""; 
					while ((line = in.readLine()) != null) { 
						// Each line is followed by "\n\r" in the stored text.
						sb.append(line+"\n\r");
					} 
					// Replaced only after the whole body is read, so an exception while reading
					// keeps the previous value.
					_config = sb.toString();
					handler.sendEmptyMessage(MSG_AD_CONFIG_DOWNLOADED);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						in.close();
					} catch (Exception e) {}
					httpCon.disconnect();
				}
			}
		};
		
		runner.start();
	}
}

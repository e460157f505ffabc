/*
 * Base class for one ad source in AdvertisementRotatingView. A subclass loads content in next(),
 * reports the outcome through ready(), and supplies its view. show() first asks for a load when
 * not ready. Once ready, it attaches the view to the parent a single time and brings it to the
 * front before onShow(). The test flag is static, so it covers every instance.
 */
package com.garvonor.android.ad;

import android.util.Log;
import android.view.View;

public abstract class Advertisement {
	
	private static final String LOGCAT_TAG = Advertisement.class.getCanonicalName();
	
	protected static boolean _testMode = false;
	
	private boolean added = false;
	protected boolean isReady = false;
	
	private Listener _listener = null;
	
	public static void setTestMode(){
		Log.d(LOGCAT_TAG, "setTestMode");
		_testMode = true;
	}
	public static boolean testMode(){
		return _testMode;
	}
	
	public static interface Listener{
		public void onAdReady(Advertisement ad);
	}
	
	public void setListener(Listener listener){
		_listener = listener;
	}
	
	final synchronized boolean show(AdvertisementRotatingView parent){
		request();
		if(isReady){
			View v = getView();
			if(!added){
				parent.addView(v);
				added = true;
			}
			parent.bringChildToFront(v);
			parent.invalidate();
			onShow();
			return true;
		}
		else{
			return false;
		}
	}
	
	public void request() {
		// Asks for new content only while not ready, so repeated show() calls on a ready ad reuse
		// what is loaded.
		if(!isReady){
			next();
		}
	}
	
	public void setKeywords(String keywords){
		
	}
	
	synchronized protected void ready(boolean state){
		isReady = state;
		if(isReady){
			if(_listener != null){
				_listener.onAdReady(this);
			}
		}
	}
	
	abstract protected void next();
	abstract protected void onShow();
	abstract protected void onHide();
	abstract protected void onDestroy();
	abstract protected View getView();
}

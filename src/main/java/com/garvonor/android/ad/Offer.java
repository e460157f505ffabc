/*
 * Singleton wrapper around the Tapjoy SDK for offer walls. initialise() builds the instance, which
 * reads the app id, secret and second currency id from manifest meta-data and starts an
 * asynchronous Tapjoy connect. The connect callbacks set _noReady, and the other calls return
 * early until a connect succeeds. _opening blocks another offer-wall request until Tapjoy answers
 * through the TapjoyOffersNotifier methods.
 */
package com.garvonor.android.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyOffersNotifier;

import java.util.Hashtable;

public class Offer implements TapjoyOffersNotifier {
	
	private static final String LOGCAT_TAG = Offer.class.getCanonicalName();
	
	/**
	 * Null until initialise() runs; each later initialise() replaces it with a new instance that
	 * connects again.
	 */
	private static Offer _inst = null;
	
	private Context _context = null;
	private String _firstCurrencyID = null;
	private String _secondCurrencyID = null;
	
	final Handler _handler = new Handler();
	/**
	 * Starts true, so calls made before the connect callback are dropped, not queued.
	 */
	private boolean _noReady = true;
	private boolean _opening = false;
	
	private Offer(Context context){
		_context = context;
		
		// setup
		Log.d(LOGCAT_TAG, "Offer init");
		// Any failure here, such as absent meta-data, is logged and leaves the instance not ready.
		try{
			Hashtable<String, String> connectFlags = new Hashtable<String, String>();
			connectFlags.put("enable_logging", "true");
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String appId = ai.metaData.getString("TAPJOY_APP_ID");
			String secret = ai.metaData.getString("TAPJOY_APP_SECRET");
			TapjoyConnect.requestTapjoyConnect(context, appId, secret, 
					connectFlags, new TapjoyConnectNotifier(){
				@Override
				public void connectSuccess(){
					_noReady = false;
					Log.e(LOGCAT_TAG, "sccuess to get tapjoy appId/secret");
				}
				
				@Override
				public void connectFail(){
					Log.e(LOGCAT_TAG, "failed to get tapjoy appId/secret");
					_noReady = true;
				}
			});
			// The first currency is addressed by the app id itself.
			_firstCurrencyID = appId;
			_secondCurrencyID = ai.metaData.getString("TAPJOY_APP_SECOND_CURRENCY_ID");
		}catch(Exception e){
			Log.e(LOGCAT_TAG, "failed to get tapjoy appId/secret");
		}
	}
	
	public static Offer getInstance(){
		return _inst;
	}
	
	public static void initialise(Context context){
		_inst = new Offer(context);
	}
	
	/**
	 * Toggles only SDK logging; connectFlags already turns logging on at construction.
	 */
	public void setTestMode(boolean testMode){
		TapjoyLog.enableLogging(testMode);
	}
	
	public void showOffers(){
		if(_noReady){
			return;
		}
		if(_opening){
			return;
		}
		// Set before the request; only getOffersResponse or getOffersResponseFailed clears it.
		_opening = true;
		TapjoyConnect.getTapjoyConnectInstance().showOffers(this);
	}
	
	public void showOffersWithFirstCurrency(boolean displayCurrencySelector){
		if(_noReady){
			return;
		}
		if(_opening){
			return;
		}
		_opening = true;
		TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(_firstCurrencyID, displayCurrencySelector, this);
	}
	
	public void showOffersWithSecondCurrency(boolean displayCurrencySelector){
		if(_noReady){
			return;
		}
		if(_opening){
			return;
		}
		_opening = true;
		TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(_secondCurrencyID, displayCurrencySelector, this);
	}
	
	public void setUserID(String userID){
		if(_noReady){
			return;
		}
		Log.d(LOGCAT_TAG, "setUserID");
		TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
	}
	
	public void actionComplete(String action){
		if(_noReady){
			return;
		}
		Log.d(LOGCAT_TAG, "actionComplete");
		TapjoyConnect.getTapjoyConnectInstance().actionComplete(action);
	}

	@Override
	public void getOffersResponse() {
		_opening = false;
	}

	@Override
	public void getOffersResponseFailed(String error) {
		_opening = false;
	}
}

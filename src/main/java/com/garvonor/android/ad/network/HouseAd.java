/*
 * Shows a self-served banner image stored as "<adId>.png" in the app's files directory. Its state
 * (ad id, target app id, click and display counts, display limit, last update time) lives in
 * SharedPreferences. Construction loads the settings, then loadAd shows the stored image if the ad
 * is still eligible and calls checkNewAd. checkNewAd starts a background download at most once a
 * day. The download thread takes the new ad's fields from the Content-Disposition file name,
 * writes the image and posts a result message. _handler then records the check time, saves the
 * settings and calls loadAd again. A click opens the store page for the stored app id.
 */
package com.garvonor.android.ad.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvonor.android.ad.Advertisement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HouseAd extends Advertisement {

	private static final String LOGCAT_TAG = HouseAd.class.getCanonicalName();
	
	/**
	 * Format template: %1$d receives the current ad id and %2$s the current app id, or an empty
	 * string when it is null.
	 */
	private static final String SERVER_URL = "http://ads.example/ads/ads.php?os=3&ad=%1$d&exc=%2$s";
	private static final String FILE = "file://";
	private static final String SPLIT = "/";
	private static final String FILENAME = "filename=";
	/**
	 * The ad's app id is appended to this prefix when the banner is clicked.
	 */
	private static final String AD_URL = "market://details?id=";
	
	private static final String PREFERENCE_NAME = "adSettings";
	private static final String PREFERENCE_KEY_AD_ID = "adId";
	private static final String PREFERENCE_KEY_APP_ID = "appId";
	private static final String PREFERENCE_KEY_LAST_UPDATE = "lastUpdate";
	private static final String PREFERENCE_KEY_CLICK_COUNT = "clickCount";
	private static final String PREFERENCE_KEY_DISPLAY_COUNT = "displayCount";
	private static final String PREFERENCE_KEY_DISPLAY_COUNT_MAX = "displayCountMax";
	
	// 1 day
	private static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000;
	
	/**
	 * Result codes posted from the download thread to _handler. Any code other than
	 * MSG_AD_SERVER_ERROR counts as a completed check and updates _lastUpdate.
	 */
	private static final int MSG_AD_DOWNLOADED = 1001;
	private static final int MSG_AD_UPTODATE = 1002;
	private static final int MSG_AD_SERVER_ERROR = 1003;

	/**
	 * With a limit of 1, loadAd treats an ad as spent after a single click.
	 */
	private static final int CLICK_COUNT_MAX = 1;
	/**
	 * Default display limit, used until a download supplies a per-ad limit in _displayCountMax.
	 */
	private static final int DISPLAY_COUNT_MAX = 1000;
	
	private ImageView _adview = null;
	private Context _context = null;
	private SharedPreferences _pref = null;
	private String _rootPath = null;
	
	private int _adId = 0;
	private String _appId = null;
	private int _clickCount = 0;
	private int _displayCount = 0;
	private int _displayCountMax = DISPLAY_COUNT_MAX;
	
	private long _lastUpdate = 0L;
	
	public HouseAd(Activity context) {
		this._context = context;
		this._pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		this._rootPath = context.getFilesDir().getPath();
		
		this._adview = new ImageView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this._adview.setLayoutParams(lp);
        this._adview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click count is committed before the store page opens, so the next loadAd,
				// even after a restart, no longer shows this ad.
				_clickCount++;
				SharedPreferences.Editor editor = _pref.edit();
				editor.putInt(PREFERENCE_KEY_CLICK_COUNT, _clickCount);
				editor.commit();

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AD_URL + _appId));
				_context.startActivity(i);
			}
		});
        
        // Settings must be loaded before loadAd checks eligibility. On a first run the defaults
        // give _adId 0, so nothing is shown until a download succeeds.
        loadSettings();
        loadAd();
	}

	@Override
	protected View getView() {
		return this._adview;
	}

	@Override
	protected void onDestroy() {
		Log.d(LOGCAT_TAG, "onDestroy");
	}

	@Override
	protected void onHide() {
		Log.d(LOGCAT_TAG, "onHide");
		this._adview.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onShow() {
		Log.d(LOGCAT_TAG, "onShow");
		this._adview.setVisibility(View.VISIBLE);
		// Every onShow counts as one impression and is committed at once, so the total survives
		// restarts and is compared against _displayCountMax in loadAd.
		this._displayCount++;
		SharedPreferences.Editor editor = this._pref.edit();
		editor.putInt(PREFERENCE_KEY_DISPLAY_COUNT, this._displayCount);
		editor.commit();
	}

	@Override
	protected void next() {
		// New ads come only from the daily server check, so rotation requests are ignored.
		Log.d(LOGCAT_TAG, "next ad - IGNORE");
	}

	private void loadSettings() {
		this._adId = this._pref.getInt(PREFERENCE_KEY_AD_ID, 0);
		this._appId = this._pref.getString(PREFERENCE_KEY_APP_ID, "");
		this._clickCount = this._pref.getInt(PREFERENCE_KEY_CLICK_COUNT, 0);
		this._displayCount = this._pref.getInt(PREFERENCE_KEY_DISPLAY_COUNT, 0);
		this._displayCountMax = this._pref.getInt(PREFERENCE_KEY_DISPLAY_COUNT_MAX, DISPLAY_COUNT_MAX);
		this._lastUpdate = this._pref.getLong(PREFERENCE_KEY_LAST_UPDATE, 0L);
	}
	
	/**
	 * _lastUpdate is not written here; _handler stores it separately.
	 */
	private void saveSettings() {
		SharedPreferences.Editor editor = this._pref.edit();
		editor.putInt(PREFERENCE_KEY_AD_ID, this._adId);
		editor.putString(PREFERENCE_KEY_APP_ID, this._appId);
		editor.putInt(PREFERENCE_KEY_CLICK_COUNT, this._clickCount);
		editor.putInt(PREFERENCE_KEY_DISPLAY_COUNT, this._displayCount);
		editor.putInt(PREFERENCE_KEY_DISPLAY_COUNT_MAX, this._displayCountMax);
		Log.i(LOGCAT_TAG, "saveSettings ad=" + this._adId + ", app=" + this._appId + ", impressionMax=" + this._displayCountMax);
		editor.commit();
	}
	
	public void loadAd() {
		Log.i(LOGCAT_TAG, "loadAd ad=" + this._adId + ", clicks="+ this._clickCount + ", impression=" + this._displayCount + ", impressionMax=" + this._displayCountMax);
		// An ad is eligible only if its id is positive, it has zero clicks and its displays are
		// below the limit. With a limit of 1000, a count of 999 is shown but 1000 is not. If the
		// image file is missing, ready is not called. checkNewAd runs in every case.
		if (this._adId > 0 && this._clickCount < CLICK_COUNT_MAX && this._displayCount < this._displayCountMax) {
			String bannerPath = this._rootPath + SPLIT + this._adId + ".png";
			Log.d(LOGCAT_TAG, "ad " + bannerPath);
	        File f = new File(bannerPath);
	        if (f.exists()) {
	        	this._adview.setImageURI(Uri.parse(FILE + bannerPath));
	        	ready(true);
	        }
		}
		
		this.checkNewAd();
	}
	
	public void checkNewAd() {
		Log.i(LOGCAT_TAG, "checkNewAd");
		// On a first run _lastUpdate is 0, so a request is always made. After a completed check
		// the next one waits 24 hours (86,400,000 ms). Server errors leave _lastUpdate unchanged,
		// so a later call retries.
		if (this._lastUpdate + UPDATE_INTERVAL < System.currentTimeMillis()) {
			requestNewAd();
		} 
	}

	private void deleteAd(int adId) {
		Log.d(LOGCAT_TAG, "deleteAd " + adId);
		try {
			File file = new File(this._rootPath + SPLIT + adId + ".png");
			file.delete();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both paths are canonicalized and the root is compared with the file's parent. A name that
	 * resolves outside the files directory, or into a subdirectory of it, returns false.
	 */
	private boolean isInRootPath(String path) throws IOException {
		File root = new File(this._rootPath).getCanonicalFile();
		File parent = new File(path).getCanonicalFile().getParentFile();
		return root.equals(parent);
	}
	
	private void requestNewAd() {
		Log.i(LOGCAT_TAG, "requestNewAd");
		
		new Thread() {
			@Override
			public void run() {
				try {
					String urlStr = String.format(SERVER_URL, _adId, (_appId !=  null ? _appId : ""));
					Log.d(LOGCAT_TAG, "loading ad from server: ad=" + _adId);
	    			URL url = new URL(urlStr);
	    			HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();
	    			httpCon.connect();
	    			String disposition = httpCon.getHeaderField("Content-Disposition");
	    			if (disposition != null) {
	    				// The text after "filename=" is split on "_": list[0] is the new ad id and
	    				// image base name, list[1] the target app id, list[2] the display limit.
	    				// For example "42_some.app_500" gives 42.png, app id "some.app" and limit
	    				// 500. Missing or non-numeric fields throw and end in the outer catch as a
	    				// server error.
	    				int index = disposition.indexOf(FILENAME) + FILENAME.length();
	    				String fullname = disposition.substring(index);
	    				String[] list = fullname.split("_");
	    				String filename = _rootPath + SPLIT + list[0] + ".png";
	    				// The name is checked before any file is opened for writing.
	    				if (!isInRootPath(filename)) {
	    					httpCon.disconnect();
	    					throw new IOException("invalid ad file name: " + list[0]);
	    				}
	    				Log.d(LOGCAT_TAG, " - downloading new ad: " + filename);
	    				BufferedInputStream bis = new BufferedInputStream(httpCon.getInputStream(), 8192);
	    				FileOutputStream fos = new FileOutputStream(filename);
	    				int size;
	    				// Copies one byte at a time; the buffered stream keeps this from turning
	    				// into one read per byte on the connection.
	    				while ((size = bis.read()) != -1) { 
	    					fos.write(size);
	    				}
	    				fos.close();
	    				bis.close();
	    				httpCon.disconnect();
	    				File file = new File(filename);
	    				// The written size must equal Content-Length. When that header is absent,
	    				// getContentLength returns -1, so the file is deleted and an error is
	    				// reported.
	    				if (file.length() == httpCon.getContentLength()) {
	    					Log.d(LOGCAT_TAG, " - ad downloaded");
		    				// Deletes the previous ad's image, then adopts the new id, app id and
		    				// limit, and resets both counters for the new ad.
		    				deleteAd(_adId);
		    				_adId = Integer.parseInt(list[0]);
		    				_appId = list[1];
		    				_displayCountMax = Integer.parseInt(list[2]);
		    				_clickCount = 0;
		    				_displayCount = 0;
		    				// Fields are updated on this worker thread, but saving and redisplay
		    				// are handed to _handler so the ImageView is updated on its thread.
		    				_handler.sendEmptyMessage(MSG_AD_DOWNLOADED);
	    				} else {
	    					file.delete();
	    					_handler.sendEmptyMessage(MSG_AD_SERVER_ERROR);
	    				}
	    			} else {
	    				// No Content-Disposition header means the server has no new ad. This still
	    				// counts as a completed check.
	    				_handler.sendEmptyMessage(MSG_AD_UPTODATE);
	    				httpCon.disconnect();
	    			}
				} catch (Exception e){
					_handler.sendEmptyMessage(MSG_AD_SERVER_ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Created by a field initializer during construction, so it binds to the constructing thread's
	 * Looper and handleMessage runs on that thread.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != MSG_AD_SERVER_ERROR) {
				SharedPreferences.Editor editor = _pref.edit();
				_lastUpdate = System.currentTimeMillis();
				editor.putLong(PREFERENCE_KEY_LAST_UPDATE, _lastUpdate);	
				editor.commit();
			}
			switch(msg.what){
				case MSG_AD_DOWNLOADED:
					Log.i(LOGCAT_TAG, " - MSG_AD_DOWNLOADED");
					// The new fields are persisted before loadAd shows the new image. Because
					// _lastUpdate was just set, the checkNewAd inside loadAd does not request
					// again.
					saveSettings();
					loadAd();
					break;
				case MSG_AD_UPTODATE:
					Log.i(LOGCAT_TAG, " - MSG_AD_UPTODATE");
					break;
				default:
					Log.i(LOGCAT_TAG, " - MSG_AD_SERVER_ERROR");
					break;
			}
		}
	};

}

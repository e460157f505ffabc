/*
 * Sends HTTP GET or POST requests on new background threads and reports each result to native code
 * on the Cocos2d-x GL thread, keyed by the caller's id. Both makeRequest overloads share one
 * lazily built client from getClient and a static cookie string that is sent with each request
 * once set and updated from Set-Cookie headers on 200 responses. A 200 passes the body bytes to
 * requestSuccess. Any other status reaches requestFailed with that code, while exceptions and
 * malformed params report -100.
 */
package com.dallevel.utils;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NetUtils {

	public static Context _context = null;
	/**
	 * One cookie header value shared by every request thread, and setup clears it.
	 */
	public static String _cookie = null;
	private static DefaultHttpClient _client = null;
	
	public static void setup(Context context){
		_context = context;
		_cookie = null;
	}
	
    /**
     * Synchronized so concurrent first calls from request threads create only one client.
     * ThreadSafeClientConnManager lets that shared client serve several threads at once.
     */
    public static synchronized DefaultHttpClient getClient() {
        if (_client == null) {
            HttpParams params = new BasicHttpParams();
            // 30-second connect and read timeouts, and a timeout surfaces as an exception reported
            // as -100.
            params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30000);
            params.setIntParameter(HttpConnectionParams.SO_TIMEOUT,30000);
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params,schReg);
            _client = new DefaultHttpClient(conMgr, params);
        }
        return _client;
    }
	
	/**
	 * Returns at once after starting a new thread. Null data sends a GET, and otherwise the bytes
	 * are POSTed unchanged.
	 */
	public static void makeRequest(final String url, final byte[] data, final int id){
		Thread th = new Thread(new Runnable() {
			public void run() {
				HttpUriRequest req;
				if (data == null){
					req = new HttpGet(url);
				}
				else{
					ByteArrayEntity entity = new ByteArrayEntity(data);
					req = new HttpPost(url);
					// The bytes are not re-encoded, so the caller must already have built the
					// multipart body around the boundary AaB03x.
					req.addHeader("Content-Type", "multipart/form-data;boundary=AaB03x");
					((HttpPost)req).setEntity(entity);
				}
				try {
					// Set before execute so the stored session cookie goes out with this request.
					if (_cookie != null){
						req.setHeader("Cookie", _cookie);
					}
					
					DefaultHttpClient client = getClient();
					HttpResponse response = client.execute(req);
					int statusCode = response.getStatusLine().getStatusCode();
					Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
					
					if (statusCode == 200)
					{
						// Reading the whole entity here also frees the connection, and the final
						// copy is what the queued Runnable hands to native code.
						final byte[] responseData = EntityUtils.toByteArray(response.getEntity());
						
						Header [] cls = response.getHeaders("Set-Cookie");
						if (cls != null && cls.length > 0)
						{
							// Each header overwrites the last, so only the final Set-Cookie value
							// is kept, with any attributes included. For example, headers "a=1"
							// then "b=2" leave "b=2", and this overload replaces any cookie
							// already held.
							for (Header h : cls) {
								_cookie = h.getValue();
							}
						}
						
						final int code = statusCode;
						mGLSurfaceView.queueEvent(new Runnable() {
			            	 @Override
			            	 public void run() {
			            		 requestSuccess(id, code, responseData);
			            	     }
			            	 });
					}
					else{
						// The unread body is still consumed so the connection is returned to the
						// pool for reuse.
						EntityUtils.consume(response.getEntity());
						final int code = statusCode;
						mGLSurfaceView.queueEvent(new Runnable() {
			            	 @Override
			            	 public void run() {
			            		 requestFailed(id, code);
			            	     }
			            	 });
					}
					
				} catch (Exception e) {
					// Any failure, including timeouts and network errors, is reported as -100
					// since there is no HTTP status.
					e.printStackTrace();
					Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
					mGLSurfaceView.queueEvent(new Runnable() {
		            	 @Override
		            	 public void run() {
		            		 requestFailed(id, -100);
		            	     }
		            	 });
				}
			}
		});
		th.start();
	}
	
	public static void pingUrl(String url){
	}
	
	//post params:a=b
	public static void makeRequest(final String url, final String params, final int id){
		Thread th = new Thread(new Runnable() {
			public void run() {
				HttpUriRequest req;
				if (params == null){
					req = new HttpGet(url);
				}
				else{
					req = new HttpPost(url);
					
					List <NameValuePair> nvps = new ArrayList <NameValuePair>();
					try {
						// Only the first two pieces are used: "a=b=c" sends name a and value b,
						// and "a=1&b=2" sends name a and value "1&b". Both "a" and "a=" give one
						// piece because trailing empty strings are dropped, so they fail.
						String[] temp = params.split("=");
						if (temp.length >= 2){
							nvps.add(new BasicNameValuePair(temp[0], temp[1]));
						}
						else{
		            		 Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
		 		        	mGLSurfaceView.queueEvent(new Runnable() {
				            	 @Override
				            	 public void run() {
		            		 requestFailed(id, -100);
		            	     }
				            	 });
		 		        	// Ends the thread before any request is sent, so requestFailed is the
		 		        	// only callback for this id.
		 		        	return;
					    }

						((HttpPost)req).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
						
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is always available in Java, and this branch reports -100 the same
						// way as malformed params.
						e.printStackTrace();
	            		 Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
	 		        	mGLSurfaceView.queueEvent(new Runnable() {
			            	 @Override
			            	 public void run() {
	            		 requestFailed(id, -100);
	            	     }
			            	 });
	 		        	return;
					}
				}
				try {
					if (_cookie != null){
						req.setHeader("Cookie", _cookie);
					}
					DefaultHttpClient client = getClient();
					HttpResponse response = client.execute(req);
					int statusCode = response.getStatusLine().getStatusCode();
					Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
					
					if (statusCode == 200)
					{
						final byte[] responseData = EntityUtils.toByteArray(response.getEntity());
						Header [] cls = response.getHeaders("Set-Cookie");
						// Unlike the byte overload, this one stores a cookie only when none is
						// held yet, so an existing session cookie is kept.
						if (cls != null && cls.length > 0 && _cookie == null)
						{
							for (Header h : cls) {
								_cookie = h.getValue();
							}
						}
						final int code = statusCode;
						mGLSurfaceView.queueEvent(new Runnable() {
			            	 @Override
			            	 public void run() {
			            		 requestSuccess(id, code, responseData);
			            	     }
			            	 });
					}
					else{
						EntityUtils.consume(response.getEntity());
						final int code = statusCode;
						mGLSurfaceView.queueEvent(new Runnable() {
			            	 @Override
			            	 public void run() {
			            		 requestFailed(id, code);
			            	     }
			            	 });
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Cocos2dxGLSurfaceView mGLSurfaceView = Cocos2dxGLSurfaceView.getInstance();
					mGLSurfaceView.queueEvent(new Runnable() {
		            	 @Override
		            	 public void run() {
		            		 requestFailed(id, -100);
		            	     }
		            	 });
				}
			}
		});
		th.start();
	}
	   
	/**
	 * Native entry points, called by this class only through queueEvent on the GL thread.
	 */
	public static native void requestFailed(int id, int code);
	public static native void requestSuccess(int id, int code, byte[] data);
	
}

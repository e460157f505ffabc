/*
 * Main game screen built on the Cocos2d-x activity. onCreate starts the notification service and
 * sets up the app's helpers. Results from other activities go to the top-up and Facebook handlers
 * first and then, on RESULT_OK, to the photo flow. While in front it keeps the screen on and
 * clears this app's notifications.
 */
package com.dallevel.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;

import com.dallevel.jztopup.TopupAdapter;
import com.dallevel.utils.FacebookUtils;
import com.dallevel.utils.NetUtils;
import com.dallevel.utils.SoundManager;
import com.dallevel.utils.TopupUtils;
import com.dallevel.utils.Utils;
import com.jz.mygcm.GCMListener;
import com.jz.mygcm.GCMManager;
import com.garvonor.android.ad.Offer;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the notify service by action within this app's package; it then keeps
		// rescheduling itself with its own alarm.
		Intent intent = new Intent("com.dallevel.battle.notifyService");
		intent.setPackage(getPackageName());
		startService(intent);
		Utils.setup(this);
		SoundManager.init(this);
		LocalMessageUtils.getInstance().init(this);
		TopupUtils.setup(this);
		NetUtils.setup(this);
		FacebookUtils.setup(this);
		GCMManager.setup(this, new GCMListener(){
			@Override
			public void onRegistrationChanged(boolean registered, String token) {
				// Each new push registration token is handed to TopupUtils.
				TopupUtils.setToken(token);
			}

			@Override
			public void onMessage(Context context, Intent intent) {
				
			}
		});
		// Initialises the offer SDK only if no instance exists yet, so a recreated activity does
		// not initialise it twice.
		if(Offer.getInstance() == null){
			Offer.initialise(getApplication().getBaseContext());
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Every result goes to both handlers when they exist, and the photo checks below still run
    	// after them.
    	if(TopupAdapter.getInstance() != null){
        	TopupAdapter.getInstance().handleActivityResult(requestCode, resultCode, data);
    	}
    	
    	if(FacebookUtils.callbackManager != null){
            FacebookUtils.callbackManager.onActivityResult(requestCode, resultCode, data);
    	}
    	
    	if(resultCode == RESULT_OK){
    		if(requestCode == Utils.REQUEST_CODE_CAPTURE_CAMERA){
    			// The photo goes to the 90x90 crop; with no crop activity it is reported as taken.
    			Utils._openCrop = true;
    			Utils.startPhotoIntent(new Intent("com.android.camera.action.CROP").setDataAndType(Utils._cameraUri, "image/*"));
    			if(!Utils._openCrop){
    				Utils.finishingPickingImage(Utils._cameraUri.getPath());
    			}
    		}else if(requestCode == Utils.REQUEST_CODE_PICK_IMAGE){
    			// The picked image is read from the "data" extra of the returned intent, then
    			// saved to ICON_PATH and reported by that path.
    			Bitmap bitmap = data.getParcelableExtra("data");
    			Utils.saveMyBitmap(Utils.ICON_PATH, bitmap, true);
    			Utils.finishingPickingImage(Utils.ICON_PATH);
    		}
    	}
    }
    

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears this app's notifications, including the service's reminders, once the user is
		// back in the game.
		nm.cancelAll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Lets the screen turn off again while the game is not in front.
		MainActivity.this.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}

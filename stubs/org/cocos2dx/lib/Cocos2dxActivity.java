/*
 * Stand-in for Cocos2d-x's Java layer (org.cocos2dx.lib), which is not in this repo. The real
 * activity hosts the engine's GL view and loads the native game; this one only creates the view
 * and shows it, so the app's activity can run without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}

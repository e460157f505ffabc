/*
 * Callbacks for GCM registration state changes and received messages.
 */
package com.jz.mygcm;

import android.content.Context;
import android.content.Intent;

public interface GCMListener {
	
	public void onRegistrationChanged(boolean enabled, String rid);
	public void onMessage(Context context, Intent intent);
	
}

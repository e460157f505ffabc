/*
 * Stand-in for Cocos2d-x's Java layer (org.cocos2dx.lib), which is not in this repo: loads a font
 * from the app's assets once and keeps it. A missing file throws, as in the engine, so that callers
 * fall back to a system font.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Cocos2dxTypefaces {
	private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

	public static synchronized Typeface get(Context context, String assetName) {
		Typeface typeface = sTypefaces.get(assetName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetName);
			sTypefaces.put(assetName, typeface);
		}
		return typeface;
	}
}

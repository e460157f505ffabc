/*
 * Process-wide lookup of display text by string key, with English and Chinese tables read from
 * assets. init must run before any getString, since it fills both tables and keeps the context
 * used for resource lookups.
 */
package com.dallevel.activity;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

public class LocalMessageUtils {
	public static LocalMessageUtils _me;
	private HashMap<String, String> _zh;
	private HashMap<String, String> _en;
	public static final String ENGLISH_CONTEXT = "en";
	public static final String CHINA_CONTEXT = "zh";
	public static final String JAPAN_CONTEXT = "ja";
	private static final String CHINA = "zh";
	private static final String JAPAN = "ja";
	private Context _context;

	public static LocalMessageUtils getInstance() {
		if (_me == null) {
			_me = new LocalMessageUtils();
		}
		return _me;
	}

	private LocalMessageUtils() {
	}

	public void init(Context context) {
		_context = context;
		_en = initTxt(context, "msg_en.txt");
		_zh = initTxt(context, "msg_zh.txt");
	}

	private HashMap<String, String> initTxt(Context context, String txt) {
		HashMap<String, String> map = new HashMap<String, String>();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			is = context.getAssets().open(txt);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr, 8192);
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				// Only quoted lines count: splitting "title" = "Battle" on quotes gives pieces 1
				// (title) and 3 (Battle), and a later line with the same key overwrites the
				// earlier one.
				if (line.startsWith("\"")) {
					String[] strs = line.split("\"");
					map.put(strs[1], strs[3]);
				}
			}
		} catch (IOException e) {
			// On a read error the map keeps whatever lines were read before the error.
			Log.e("---initLocalMessage---", e.getLocalizedMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	public String getString(String id) {
		String local = getLocal();
		// Japanese and all other locales use the English table, and a key missing from the table
		// is returned unchanged.
		if (local.equals(CHINA_CONTEXT)) {
			return _zh.containsKey(id) ? _zh.get(id) : id;
		} else {
			return _en.containsKey(id) ? _en.get(id) : id;
		}
	}

	public static final String getLocal() {
		String ctx = Locale.getDefault().getLanguage();
		return ctx.equals(CHINA) ? CHINA_CONTEXT
				: ctx.equals(JAPAN) ? JAPAN_CONTEXT : ENGLISH_CONTEXT;
	}

	public String getString(int id) {
		// Looks up a resource id through the context saved by init.
		return _context.getString(id);
	}
}

package com.calrador.talkjockey.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts (assets), each loaded once.
 */
public class Typefaces {

	public static final int TITLE = 0;
	public static final int TEXT = 1;

	private static final String[] ASSETS = { "fonts/title.ttf", "fonts/text.ttf" };

	private static final Map<Integer, Typeface> cache = new HashMap<Integer, Typeface>();

	/**
	 * font must be TITLE or TEXT; any other index throws on ASSETS. The lock stops two threads
	 * from loading the same font twice, and each font then stays cached.
	 */
	public static Typeface get(Context c, int font) {
		synchronized (cache) {
			if (!cache.containsKey(font)) {
				cache.put(font, Typeface.createFromAsset(c.getAssets(), ASSETS[font]));
			}
			return cache.get(font);
		}
	}

}

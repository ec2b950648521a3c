// Stand-in for the SIP library's com.normetix.utils.PreferencesWrapper: reads and writes the
// app's default SharedPreferences (the app writes some of these keys directly).
package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesWrapper {

	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** false when unset. */
	public boolean getPreferenceBooleanValue(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/** null when unset. */
	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, null);
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}

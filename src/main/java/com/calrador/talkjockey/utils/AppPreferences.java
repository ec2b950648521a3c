package com.calrador.talkjockey.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application state kept in the default shared preferences.
 */
public class AppPreferences {

	private static final String KEY_CALL_OCCERED_STATE = "call_occered_state";

	private SharedPreferences mPref;

	public AppPreferences(Context context) {
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Stores whether a call has occurred since the last balance update. */
	public void saveCallOcceredState(int state) {
		// commit writes to storage before returning, so the value is saved when this call ends.
		mPref.edit().putInt(KEY_CALL_OCCERED_STATE, state).commit();
	}

}

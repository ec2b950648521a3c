// Stand-in for the SIP library's com.normetix.api.SipConfigManager: its boolean settings
// ("use_3g_in", "use_3g_out"), kept in the default SharedPreferences; unset reads false.
package com.normetix.api;

import android.content.Context;

import com.normetix.utils.PreferencesWrapper;

public final class SipConfigManager {

	private SipConfigManager() {
	}

	public static boolean getPreferenceBooleanValue(Context ctx, String key) {
		return new PreferencesWrapper(ctx).getPreferenceBooleanValue(key);
	}

	public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
		new PreferencesWrapper(ctx).setPreferenceBooleanValue(key, value);
	}
}

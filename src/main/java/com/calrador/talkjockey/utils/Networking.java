package com.calrador.talkjockey.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Data connection state.
 */
public class Networking {

	/** True if Wi-Fi or mobile data is connected or connecting. */
	public static boolean isNetworkAvailable(Context context) {
		// Rests on the label: "" is returned only when neither Wi-Fi nor mobile is up.
		return !getConnectionType(context).equals("");
	}

	/** "WiFi", "3G" for mobile data, or "" when no data connection is up; Wi-Fi wins over mobile. */
	public static String getConnectionType(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is checked first, so with both up the result is "WiFi".
		if (isUp(conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI))) {
			return "WiFi";
		} else if (isUp(conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))) {
			return "3G";
		}
		return "";
	}

	// Devices without a Wi-Fi or mobile radio return no NetworkInfo for it
	private static boolean isUp(NetworkInfo info) {
		return info != null && info.isConnectedOrConnecting();
	}

}

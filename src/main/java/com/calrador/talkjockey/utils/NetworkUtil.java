package com.calrador.talkjockey.utils;

import android.content.Context;

/**
 * Connection label stored on every connectivity change.
 */
public class NetworkUtil {

	/**
	 * "WiFi", "" when offline, and for mobile data "3G", or "4G" on an LTE network (the callers warn
	 * about calls over either).
	 */
	public static String getConnectivityStatusString(Context context) {
		String type = Networking.getConnectionType(context);
		// Networking labels all mobile data "3G"; only an LTE subtype turns it into "4G".
		if (type.equals("3G") && MTAUtils.getNetworkClass(context).equals("4G")) {
			return "4G";
		}
		return type;
	}

}

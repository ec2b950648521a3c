// Stand-in for the SIP library's com.normetix.api.SipUri: SIP address helpers.
package com.normetix.api;

import android.net.Uri;

public final class SipUri {

	/** Characters a SIP URI's user part may hold unescaped (RFC 3261 unreserved + user-unreserved). */
	private static final String USER_ALLOWED = "-_.!~*'()&=+$,;?/";

	private SipUri() {
	}

	/** The user part escaped for a SIP URI. */
	public static String encodeUser(String user) {
		return Uri.encode(user, USER_ALLOWED);
	}

	/**
	 * The bare address of a contact: "Name <sip:user@host>" or "sip:user@host" or "user" gives
	 * "user@host" / "user", with "sip:" in front when includeScheme.
	 */
	public static String getCanonicalSipContact(String contact, boolean includeScheme) {
		String s = contact.trim();
		int lt = s.indexOf('<');
		int gt = s.lastIndexOf('>');
		if (lt >= 0 && gt > lt) {
			s = s.substring(lt + 1, gt);
		}
		if (s.startsWith("sip:")) {
			s = s.substring(4);
		}
		return includeScheme ? "sip:" + s : s;
	}

	/** scheme:contact as a Uri. */
	public static Uri forgeSipUri(String scheme, String contact) {
		return Uri.fromParts(scheme, contact, null);
	}
}

// Stand-in for the SIP library's com.normetix.models.Filter: an outgoing-call filter of an account,
// stored at SipManager.FILTER_URI.
package com.normetix.models;

import android.content.ContentValues;

public class Filter {

	public int account;

	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("account", account);
		return cv;
	}
}

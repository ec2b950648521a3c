// Stand-in for the SIP library's com.normetix.api.SipProfile: one SIP account, stored by
// com.normetix.db.DBProvider at ACCOUNT_URI.
package com.normetix.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class SipProfile {

	public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts");
	/** With ContentUris.withAppendedId: one account. */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts/");

	public static final String FIELD_ID = "id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_WIZARD = "wizard";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_TRANSPORT = "transport";
	public static final String FIELD_PROXIES = "proxies";
	public static final String FIELD_ANDROID_GROUP = "android_group";

	public static final String CRED_SCHEME_DIGEST = "Digest";
	public static final int CRED_DATA_PLAIN_PASSWD = 0;
	public static final int TRANSPORT_UDP = 1;

	/** -1 until the account is stored. */
	public long id = -1;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public String realm;
	public String username;
	public String data;
	public String scheme;
	public int datatype;
	public Integer transport;
	public String[] proxies;
	public String wizard;

	public SipProfile() {
	}

	/** The user part of acc_id ("Name <sip:USER@host>"), else username. */
	public String getSipUserName() {
		if (acc_id != null) {
			int start = acc_id.indexOf("sip:");
			int end = acc_id.indexOf('@', start + 1);
			if (start >= 0 && end > start) {
				return Uri.decode(acc_id.substring(start + 4, end));
			}
		}
		return username;
	}

	public String getPassword() {
		return data;
	}

	/** The account columns; id only once set. */
	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		if (id >= 0) {
			cv.put(FIELD_ID, id);
		}
		cv.put(FIELD_DISPLAY_NAME, display_name);
		cv.put(FIELD_ACC_ID, acc_id);
		cv.put(FIELD_REG_URI, reg_uri);
		cv.put(FIELD_REALM, realm);
		cv.put(FIELD_USERNAME, username);
		cv.put(FIELD_DATA, data);
		cv.put(FIELD_SCHEME, scheme);
		cv.put(FIELD_DATATYPE, datatype);
		cv.put(FIELD_TRANSPORT, transport);
		cv.put(FIELD_PROXIES, proxies == null ? null : TextUtils.join("|", proxies));
		cv.put(FIELD_WIZARD, wizard);
		return cv;
	}

	/** The stored account with this id (the given columns read), or null. */
	public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
		Cursor c = ctx.getContentResolver().query(
				ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId), projection, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			SipProfile p = new SipProfile();
			p.id = accountId;
			p.display_name = string(c, FIELD_DISPLAY_NAME);
			p.acc_id = string(c, FIELD_ACC_ID);
			p.reg_uri = string(c, FIELD_REG_URI);
			p.realm = string(c, FIELD_REALM);
			p.username = string(c, FIELD_USERNAME);
			p.data = string(c, FIELD_DATA);
			p.scheme = string(c, FIELD_SCHEME);
			p.wizard = string(c, FIELD_WIZARD);
			int i = c.getColumnIndex(FIELD_DATATYPE);
			if (i >= 0) {
				p.datatype = c.getInt(i);
			}
			i = c.getColumnIndex(FIELD_TRANSPORT);
			if (i >= 0 && !c.isNull(i)) {
				p.transport = c.getInt(i);
			}
			String proxies = string(c, FIELD_PROXIES);
			p.proxies = TextUtils.isEmpty(proxies) ? null : TextUtils.split(proxies, "\\|");
			return p;
		} finally {
			c.close();
		}
	}

	private static String string(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i >= 0 ? c.getString(i) : null;
	}
}

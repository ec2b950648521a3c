package com.calrador.talkjockey.credit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts for these tests: a small provider on the contacts authority holding
 * contacts with e-mail addresses. It answers the contacts list and the e-mail rows of one contact
 * (contact_id = ?); any other query gets no rows.
 */
public class DeviceEmails extends ContentProvider {

	static final List<String[]> rows = new ArrayList<String[]>(); // {contact id, name, email}

	/** A contact with these e-mail addresses. */
	static void add(String name, String... emails) {
		String id = String.valueOf(rows.size() + 1);
		for (String e : emails) {
			rows.add(new String[] { id, name, e });
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "contact_id", "display_name", "data1", "data2",
				"number", "has_phone_number" });
		String last = null;
		for (String[] r : rows) {
			if ("/contacts".equals(path) && !r[0].equals(last)) {
				c.addRow(new Object[] { r[0], r[0], r[1], null, null, null, "0" });
			} else if ("/data/emails".equals(path) && r[0].equals(args[0])) {
				c.addRow(new Object[] { r[0], r[0], r[1], r[2], "1", null, "0" });
			}
			last = r[0];
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

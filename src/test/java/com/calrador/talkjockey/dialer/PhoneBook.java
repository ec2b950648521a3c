package com.calrador.talkjockey.dialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts for these tests, on the contacts authority: phone rows (data/phones) and
 * the phone lookup by number.
 */
public class PhoneBook extends ContentProvider {

	static final List<String[]> rows = new ArrayList<String[]>(); // {name, number}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		boolean lookup = path.get(0).equals("phone_lookup");
		MatrixCursor c = new MatrixCursor(projection);
		if (!lookup && !uri.getPath().equals("/data/phones")) {
			return c;
		}
		for (int i = 0; i < rows.size(); i++) {
			String[] r = rows.get(i);
			if (lookup && !digits(r[1]).equals(digits(path.get(1)))) {
				continue;
			}
			Object[] values = new Object[projection.length];
			for (int k = 0; k < projection.length; k++) {
				String col = projection[k];
				values[k] = col.equals("_id") ? (Object) (i + 1) : col.equals("display_name") ? r[0]
						: col.equals("data1") || col.equals("number") ? r[1] : null;
			}
			c.addRow(values);
		}
		return c;
	}

	private static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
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

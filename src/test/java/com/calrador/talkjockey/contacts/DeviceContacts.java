package com.calrador.talkjockey.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts for tests: a small provider on the contacts authority. It answers the
 * queries the app makes (contacts, their photos, phone rows by contact id or name/number, phone
 * lookup by number); a contact is
 * added by insert (display_name, data1 = mobile number) and removed by delete of its contact uri,
 * each announcing the change as the real provider does.
 */
public class DeviceContacts extends ContentProvider {

	static final List<String[]> rows = new ArrayList<String[]>(); // {id, name, number}
	static int nextId = 1;
	/** Every contact's photo: a 1x1 PNG. */
	static final byte[] PHOTO = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		boolean phones = path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("phones");
		boolean lookup = path.get(0).equals("phone_lookup");
		if (path.size() == 3 && path.get(2).equals("photo")) {
			MatrixCursor photo = new MatrixCursor(new String[] { "data15" });
			photo.addRow(new Object[] { PHOTO });
			return photo;
		}
		if (!(path.size() == 1 && path.get(0).equals("contacts")) && !phones && !lookup) {
			return new MatrixCursor(new String[] { "_id" });
		}
		String[] cols = projection != null ? projection : new String[] { "_id", "contact_id", "display_name", "data1", "data2" };
		MatrixCursor c = new MatrixCursor(cols);
		String like = selection != null && selection.contains("LIKE") ? args[0].replace("%", "").toLowerCase() : null;
		for (String[] r : rows) {
			String number = r[2] == null ? "" : r[2];
			if (phones && like == null && !r[0].equals(args[0])
					|| like != null && !(r[1].toLowerCase().contains(like) || number.contains(like))
					|| lookup && !digits(number).equals(digits(path.get(1)))) {
				continue;
			}
			Object[] values = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				String col = cols[i];
				values[i] = col.equals("_id") || col.equals("contact_id") ? r[0] : col.equals("display_name") ? r[1]
						: col.equals("data1") || col.equals("number") ? r[2]
						: col.equals("data2") ? "2" : col.equals("has_phone_number") ? "1" : null;
			}
			c.addRow(values);
		}
		return c;
	}

	private static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String id = String.valueOf(nextId++);
		rows.add(new String[] { id, values.getAsString("display_name"), values.getAsString("data1") });
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		String id = uri.getLastPathSegment();
		for (String[] r : rows) {
			if (r[0].equals(id)) {
				rows.remove(r);
				getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
				return 1;
			}
		}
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

package com.calrador.talkjockey;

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
 * queries the app makes (contacts, their photos, phone and e-mail rows: all of them, of one contact
 * id, or by name/number LIKE; phone lookup by number); any other query gets no rows. Tests seed
 * contacts with add and addEmails; a contact is also added by insert (display_name, data1 = mobile
 * number) and removed by delete of its contact uri, each announcing the change as the real provider
 * does.
 */
public class DeviceContacts extends ContentProvider {

	/** Data rows {contact id, name, number, e-mail}: a phone row (e-mail null) or an e-mail row (number null). */
	public static final List<String[]> rows = new ArrayList<String[]>();
	/**
	 * Never reset, so ids keep rising across tests even after rows is cleared.
	 */
	static int nextId = 1;
	/** Every contact's photo: a 1x1 PNG. */
	static final byte[] PHOTO = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	private static final String[] COLUMNS = { "_id", "contact_id", "display_name", "data1", "data2", "number",
			"has_phone_number" };

	/** A contact with one mobile number (null: a phone row without a number); its id. */
	public static synchronized String add(String name, String number) {
		String id = String.valueOf(nextId++);
		rows.add(new String[] { id, name, number, null });
		return id;
	}

	/** A contact with these e-mail addresses and no phone. */
	public static synchronized void addEmails(String name, String... emails) {
		String id = String.valueOf(nextId++);
		for (String e : emails) {
			rows.add(new String[] { id, name, null, e });
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		// Any ".../<id>/photo" path, e.g. contacts/5/photo, gets the same photo whatever the id.
		if (path.size() == 3 && path.get(2).equals("photo")) {
			MatrixCursor photo = new MatrixCursor(new String[] { "data15" });
			photo.addRow(new Object[] { PHOTO });
			return photo;
		}
		boolean contacts = uri.getPath().equals("/contacts");
		boolean phones = uri.getPath().equals("/data/phones");
		boolean emails = uri.getPath().equals("/data/emails");
		boolean lookup = path.get(0).equals("phone_lookup");
		String[] cols = projection != null ? projection : COLUMNS;
		MatrixCursor c = new MatrixCursor(cols);
		if (!contacts && !phones && !emails && !lookup) {
			return c;
		}
		// A LIKE argument comes as "%text%". The % signs are dropped; the rest is matched
		// case-blind against the name, or as typed against the number.
		String like = selection != null && selection.contains("LIKE") ? args[0].replace("%", "").toLowerCase() : null;
		String last = null;
		for (String[] r : rows) {
			String number = r[2] == null ? "" : r[2];
			boolean email = r[3] != null;
			// On phone and e-mail queries without LIKE, args[0] is a contact id and only that
			// contact's rows are kept. A phone lookup compares digits only.
			boolean skip = (contacts ? r[0].equals(last) : email != emails) // a contact once; data rows of the kind
					|| (phones || emails) && like == null && args != null && !r[0].equals(args[0])
					|| like != null && !(r[1].toLowerCase().contains(like) || number.contains(like))
					|| lookup && !digits(number).equals(digits(path.get(1)));
			// last tracks every row, skipped or not, so a contact comes out once only while its
			// rows sit together, as add and addEmails store them.
			last = r[0];
			if (skip) {
				continue;
			}
			Object[] values = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				String col = cols[i];
				// In data2, 2 is Phone.TYPE_MOBILE and 1 is Email.TYPE_HOME. Columns not known
				// here come back null.
				values[i] = col.equals("_id") || col.equals("contact_id") ? r[0] : col.equals("display_name") ? r[1]
						: col.equals("data1") ? (email ? r[3] : r[2]) : col.equals("number") ? r[2]
						: col.equals("data2") ? (email ? "1" : "2") : col.equals("has_phone_number") ? (email ? "0" : "1")
						: null;
			}
			c.addRow(values);
		}
		return c;
	}

	private static String digits(String s) {
		// E.g. "+1 555-555-0100" gives "15555550100", so a lookup of BOB finds the contact stored
		// as BOB_DIGITS.
		return s.replaceAll("[^0-9]", "");
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String id = add(values.getAsString("display_name"), values.getAsString("data1"));
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		String id = uri.getLastPathSegment();
		for (String[] r : rows) {
			if (r[0].equals(id)) {
				// Returning right after the removal keeps the loop from going on over the changed
				// list.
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

// Stand-in for the SIP library's ContentProvider com.normetix.db.DBProvider (authority
// com.normetix.db): the SIP accounts (SipProfile.ACCOUNT_URI, ACCOUNT_ID_URI_BASE/<id>) and their
// outgoing filters (SipManager.FILTER_URI), in SQLite.
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;

public class DBProvider extends ContentProvider {

	public static final String[] ACCOUNT_FULL_PROJECTION = {
			SipProfile.FIELD_ID, SipProfile.FIELD_ACTIVE, SipProfile.FIELD_WIZARD,
			SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI,
			SipProfile.FIELD_REALM, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA,
			SipProfile.FIELD_SCHEME, SipProfile.FIELD_DATATYPE, SipProfile.FIELD_TRANSPORT,
			SipProfile.FIELD_PROXIES, SipProfile.FIELD_ANDROID_GROUP };

	private static final String DB_NAME = "com.normetix.db";
	private static final String ACCOUNTS_TABLE = "accounts";
	private static final String FILTERS_TABLE = "outgoing_filters";

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;
	private static final int FILTERS = 3;
	private static final int FILTERS_ID = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS_TABLE, ACCOUNTS);
		MATCHER.addURI(SipManager.AUTHORITY, ACCOUNTS_TABLE + "/#", ACCOUNTS_ID);
		MATCHER.addURI(SipManager.AUTHORITY, FILTERS_TABLE, FILTERS);
		MATCHER.addURI(SipManager.AUTHORITY, FILTERS_TABLE + "/#", FILTERS_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " ("
						+ SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ SipProfile.FIELD_ACTIVE + " INTEGER DEFAULT 1, "
						+ SipProfile.FIELD_WIZARD + " TEXT, "
						+ SipProfile.FIELD_DISPLAY_NAME + " TEXT, "
						+ SipProfile.FIELD_ACC_ID + " TEXT, "
						+ SipProfile.FIELD_REG_URI + " TEXT, "
						+ SipProfile.FIELD_REALM + " TEXT, "
						+ SipProfile.FIELD_USERNAME + " TEXT, "
						+ SipProfile.FIELD_DATA + " TEXT, "
						+ SipProfile.FIELD_SCHEME + " TEXT, "
						+ SipProfile.FIELD_DATATYPE + " INTEGER, "
						+ SipProfile.FIELD_TRANSPORT + " INTEGER, "
						+ SipProfile.FIELD_PROXIES + " TEXT, "
						+ SipProfile.FIELD_ANDROID_GROUP + " TEXT)");
				db.execSQL("CREATE TABLE " + FILTERS_TABLE + " ("
						+ "id INTEGER PRIMARY KEY AUTOINCREMENT, account INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case ACCOUNTS:
			return "vnd.android.cursor.dir/vnd.normetix.account";
		case ACCOUNTS_ID:
			return "vnd.android.cursor.item/vnd.normetix.account";
		case FILTERS:
			return "vnd.android.cursor.dir/vnd.normetix.filter";
		case FILTERS_ID:
			return "vnd.android.cursor.item/vnd.normetix.filter";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match != ACCOUNTS && match != FILTERS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		// An explicit "id" in the values is kept as the row id.
		long rowId = helper.getWritableDatabase().insert(table(match), null, values);
		if (rowId < 0) {
			return null;
		}
		Uri base = match == ACCOUNTS ? SipProfile.ACCOUNT_ID_URI_BASE : SipManager.FILTER_URI;
		Uri rowUri = ContentUris.withAppendedId(base, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = MATCHER.match(uri);
		Cursor c = helper.getReadableDatabase().query(table(match), projection,
				where(match, selection), args(match, uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		int count = helper.getWritableDatabase().update(table(match), values,
				where(match, selection), args(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		int count = helper.getWritableDatabase().delete(table(match),
				where(match, selection), args(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String table(int match) {
		switch (match) {
		case ACCOUNTS:
		case ACCOUNTS_ID:
			return ACCOUNTS_TABLE;
		case FILTERS:
		case FILTERS_ID:
			return FILTERS_TABLE;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
	}

	/** The caller's selection, limited to the row of a .../<id> URI. */
	private static String where(int match, String selection) {
		if (match == ACCOUNTS_ID || match == FILTERS_ID) {
			return DatabaseUtils.concatenateWhere("id = ?", selection);
		}
		return selection;
	}

	private static String[] args(int match, Uri uri, String[] selectionArgs) {
		if (match == ACCOUNTS_ID || match == FILTERS_ID) {
			String[] id = { String.valueOf(ContentUris.parseId(uri)) };
			return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
		}
		return selectionArgs;
	}
}

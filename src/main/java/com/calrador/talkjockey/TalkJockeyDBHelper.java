/*
 * Owns the app's SQLite database through one lazily built instance and offers insert, query and
 * delete helpers for four tables: call logs, email contact rows, SMS logs and pending recharge
 * purchases. All tables are made in onCreate, and onUpgrade does nothing. Writers open the
 * writable database, do their work and close it on every call. Readers open the readable database
 * and return a live Cursor that the caller must close. Every method overwrites the shared db
 * field, and exceptions are mostly caught and logged or dropped, so failures appear as null
 * cursors or silent no-ops.
 */
package com.calrador.talkjockey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calrador.talkjockey.model.RechargeModel;

import java.util.List;

public class TalkJockeyDBHelper extends SQLiteOpenHelper { 
	/**
	 * Built once by getInstance and reused afterwards.
	 */
	private static TalkJockeyDBHelper instance = null;
	private static Context mContext;
	public static final String DB_NAME = "Talkjockey.db";
	public static final int DB_VERSION = 1;
	public static final String CALL_TABLE_NAME = "call_logs";
	public static final String CALL_ROWID = "_id";
	public static final String CALL_TYPE = "type";
	public static final String CALL_DATE = "date";
	public static final String CALL_NUMBER = "number";

	public static final String ACTIVITY = "";

	public static final String SMS_TABLE_NAME = "sms_logs";

	public static final String SMS_ROWID = "_id";
	public static final String SMS_NUMBER = "sms_number";
	public static final String SMS_MSG = "sms_msg";
	public static final String SMS_DATE = "sms_date";
	public static final String SMS_TIME = "sms_time";
	public static final String SMS_STATUS_CODE = "sms_status_code";
	public static final String SMS_SEND_RECEIVE = "sms_send_receive";

	
	static final String EMAIL_TABLE_NAME = "email_ids";

	/**
	 * The email table reuses contact column names: "_id" holds a group id, not the row key, which
	 * is row_id.
	 */
	public static final String EMAIL_ROWID = "row_id";
	public static final String EMAIL_GROUP_ID = "_id";
	public static final String EMAIL_NAME = "data1";
	public static final String EMAIL_GROUP_NAME = "display_name";

	private static final String TAG = "TalkJockeyDBHelper";
	private SQLiteDatabase db;

	public static final String TABLE_RECHARGE = "recharge";
	public static final String KEY_ROW_ID = "row_id"; 
	public static final String KEY_REQUEST_COUNT = "request_count";

	public static final String KEY_ACTIVE_PIN = "active_pin";
	public static final String KEY_SIGNATURE= "signature";
	public static final String KEY_PURCHASE_JSON= "purchase_json";
	/**
	 * Five generic text columns hold extra purchase fields taken from RechargeModel.
	 */
	private static final String KEY_ENTITY_1= "entity_1";
	private static final String KEY_ENTITY_2= "entity_2";
	private static final String KEY_ENTITY_3= "entity_3";
	private static final String KEY_ENTITY_4= "entity_4";
	private static final String KEY_ENTITY_5= "entity_5";

	/**
	 * synchronized so two threads cannot both see null and build two helpers.
	 */
	public static synchronized TalkJockeyDBHelper getInstance() {
		return instance != null ? instance : (instance = new TalkJockeyDBHelper());
	}

	private TalkJockeyDBHelper() {
		// The context comes from the application instance, so TalkJockeyApplication.onCreate must
		// have run before this helper is first built.
		super(TalkJockeyApplication.getInstance().getApplicationContext(),DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet; every table gets an autoincrement
	 * integer row key.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_CALL_HISTORY_TABLE = "CREATE TABLE " + CALL_TABLE_NAME
				+ "(" + CALL_ROWID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CALL_NUMBER
				+ " VARCHAR(50), " + CALL_TYPE + " INTEGER, " + CALL_DATE
				+ " VARCHAR(50) " + ");";

		db.execSQL(CREATE_CALL_HISTORY_TABLE);

		String CREATE_EMAIL_HISTORY_TABLE = "CREATE TABLE " + EMAIL_TABLE_NAME
				+ "(" + EMAIL_ROWID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + EMAIL_GROUP_ID
				+ " VARCHAR(20), " + EMAIL_GROUP_NAME + " VARCHAR(30), " + EMAIL_NAME
				+ " VARCHAR(50) " + ");";

		db.execSQL(CREATE_EMAIL_HISTORY_TABLE);

		String CREATE_FREE_CONTACTS_TABLE = "CREATE TABLE " + SMS_TABLE_NAME + "("
				+ SMS_ROWID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + SMS_NUMBER
				+ " VARCHAR(20), " + SMS_MSG + " VARCHAR(100), " + SMS_DATE
				+ " VARCHAR(20), " + SMS_TIME + " VARCHAR(20), " + SMS_STATUS_CODE
				+ " INTEGER, " + SMS_SEND_RECEIVE + " INTEGER " + ");";
		db.execSQL(CREATE_FREE_CONTACTS_TABLE);
		
		String CREATE_TABLE_RECHARGE = "CREATE TABLE " + TABLE_RECHARGE + "( " + KEY_ROW_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + ","
				+ KEY_REQUEST_COUNT + " INTEGER," + KEY_ACTIVE_PIN + " TEXT,"+KEY_SIGNATURE+ " TEXT," + KEY_PURCHASE_JSON + " TEXT,"+KEY_ENTITY_1+" TEXT,"+KEY_ENTITY_2+" TEXT,"+KEY_ENTITY_3+" TEXT,"+KEY_ENTITY_4+" TEXT,"+KEY_ENTITY_5+" TEXT" + ")";

		db.execSQL(CREATE_TABLE_RECHARGE);

	}

	/**
	 * Empty, so raising DB_VERSION leaves existing tables exactly as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * The table is a parameter, so any table can be written; the log line reads the CALL_NUMBER
	 * key, which gives null when conValues lacks it.
	 */
	public synchronized void insertCallLog(String rectable,
			ContentValues conValues) {
		db = this.getWritableDatabase();
		// The row is kept only if setTransactionSuccessful is reached; endTransaction in finally
		// then commits or rolls back, and the database is closed after every call.
		db.beginTransaction();
		try {
			// insert reports SQL errors by returning -1 instead of throwing, and that value is not
			// checked.
			db.insert(rectable, null, conValues);
			
			// commit the queue
			db.setTransactionSuccessful();
			Log.i(TAG, "insert number:"
					+ conValues.getAsString(CALL_NUMBER));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();

			db.close();
		}

	}

	/**
	 * Uses the same transaction and close pattern as insertCallLog, without logging.
	 */
	public synchronized void insertEmails(String rectable,
			ContentValues conValues) {
		db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.insert(rectable, null, conValues);
			
			// commit the queue
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			
			db.close();
		}

	}
	public synchronized void insertSMS(String rectable,
			ContentValues conValues) {
		db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.insert(rectable, null, conValues);
			
			// commit the queue
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			
			db.close();
		}

	}

	/**
	 * request_count is not set here, so new rows hold null in it until updaterequestCount is
	 * called.
	 */
	public synchronized void inserReacharge(RechargeModel mRechargeModel) {

		db = this.getWritableDatabase();
		try {

			ContentValues cv = new ContentValues();
			db.beginTransaction();
			cv.put(KEY_ACTIVE_PIN, mRechargeModel.getActive_pin());
			cv.put(KEY_SIGNATURE, mRechargeModel.getSignature());
			cv.put(KEY_PURCHASE_JSON, mRechargeModel.getPurchase_json());
			
			cv.put(KEY_ENTITY_1, mRechargeModel.getEntity_1());
			cv.put(KEY_ENTITY_2, mRechargeModel.getEntity_2());
			cv.put(KEY_ENTITY_3, mRechargeModel.getEntity_3());
			cv.put(KEY_ENTITY_4, mRechargeModel.getEntity_4());
			cv.put(KEY_ENTITY_5, mRechargeModel.getEntity_5());
			
			db.insert(TABLE_RECHARGE, null, cv);
			Log.v(TAG, "one row inserted..");

			// commit the queue
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();

			db.close();
		}
	}

	/**
	 * Newest rows come first because ids grow with each insert; the result is null if the query
	 * fails, and the caller must close the cursor.
	 */
	public Cursor getAllLogs() {
		Cursor cursor = null;
		db = this.getReadableDatabase();
		try {
			String sql = "SELECT *  FROM " + CALL_TABLE_NAME
					+ " ORDER BY " + CALL_ROWID + " DESC ";
			cursor = db.rawQuery(sql, null);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return cursor;
	}

	public Cursor getAllEmails() {
		Cursor cursor = null;
		db = this.getReadableDatabase();
		try {
			// GROUP BY keeps one row per group id; for the other columns SQLite picks the values
			// from one row of the group, and which row that is is not fixed.
			String sql = "SELECT *  FROM " + EMAIL_TABLE_NAME + " GROUP BY " + EMAIL_GROUP_ID
					+ " ORDER BY " + EMAIL_ROWID + " DESC ";
			cursor = db.rawQuery(sql, null);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return cursor;
	}

	public Cursor getAllSMS() {
		Cursor cursor = null;
		db = this.getReadableDatabase();
		try {
			// Returns one row per SMS number, newest ids first.
			String sql = "SELECT *  FROM " + SMS_TABLE_NAME
					+ " GROUP BY " + SMS_NUMBER + " ORDER BY " + SMS_ROWID
					+ " DESC ";

			cursor = db.rawQuery(sql, null);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * String.valueOf turns a null number into the text "null", so the query then looks for that
	 * text instead of failing.
	 */
	public Cursor getSmsLogs(String number) {
		Cursor cursor = null;
		db = this.getReadableDatabase();
		try {
			String sql = "SELECT *  FROM " + SMS_TABLE_NAME
					+ " WHERE "
					+ SMS_NUMBER + " = ?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(number) });

		} catch (Exception e) {

			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * Returns one row for each distinct SMS_TIME value among this number's messages.
	 */
	public Cursor getSmsLogsByNumberAndGroupByDate(
			String number) {
		Cursor cursor = null;
		db = this.getReadableDatabase();
		try {
			String sql = "SELECT *  FROM " + SMS_TABLE_NAME
					+ " WHERE "
					+ SMS_NUMBER + " = ?"
					+ " GROUP BY " + SMS_TIME;
			cursor = db.rawQuery(sql, new String[] { String.valueOf(number) });

		} catch (Exception e) {

			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * The date argument is matched against the SMS_TIME column, not SMS_DATE.
	 */
	public Cursor getSmsLogsByNumberAndDate(String number,
			String date) {
		Cursor cursor = null;
		db = this.getReadableDatabase();
		try {
			String sql = "SELECT *  FROM " + SMS_TABLE_NAME
					+ " WHERE "
					+ SMS_NUMBER + " = ?"
					+ " and "
					+ SMS_TIME + " = ?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(number),
					String.valueOf(date) });

		} catch (Exception e) {

			e.printStackTrace();
		}

		return cursor;
	}

	public Cursor searchEmailsByName(String search) {
		Cursor cursor = null;
		db = this.getReadableDatabase();
		try {
			String selection = "SELECT *  FROM " + EMAIL_TABLE_NAME
					+ " WHERE "
					+ EMAIL_GROUP_NAME + " LIKE ? GROUP BY " + EMAIL_GROUP_ID;
			// Prefix match: a search of "Jo" becomes "Jo%" and matches names starting with Jo;
			// SQLite LIKE ignores case for ASCII letters.
			String[] selectionArgs = { search + "%" };
			cursor = db.rawQuery(selection, selectionArgs);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * Returns every row of one group, without grouping.
	 */
	public Cursor getEmailsById(String Id) {
		Cursor cursor = null;
		db = this.getReadableDatabase();
		try {
			String selection = "SELECT *  FROM " + EMAIL_TABLE_NAME
					+ " WHERE "
					+ EMAIL_GROUP_ID + " = ?";
			String[] selectionArgs = { Id };
			cursor = db.rawQuery(selection, selectionArgs);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return cursor;
	}
	
	
	/**
	 * Counts every row in the recharge table. rawQuery runs outside the try, so a query failure
	 * reaches the caller. The cursor and database are closed together in finally, and only while
	 * the database is still open.
	 */
	public int getPendingRechargeCount() {

		int count=0;
		
		String query = "SELECT * FROM " + TABLE_RECHARGE;
		TalkJockeyDBHelper mTalkJockeyDBHelper = TalkJockeyDBHelper.getInstance();
		db = mTalkJockeyDBHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		try {

			count = cursor.getCount();

		} catch (Exception e) {
			
		} finally {
			
			if (db != null && db.isOpen()) {
				db.close();
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Removes only call rows whose date text equals the argument exactly.
	 */
	public void deleteCallLogs(String date) {

		db = this.getWritableDatabase();
		try {
			db.delete(CALL_TABLE_NAME, CALL_DATE + "= ?",
					new String[] { date });
		} catch (Exception e) {

		} finally {
			db.close();
		}
		Log.i(TAG, "delete call date:" + date);

	}

	/**
	 * A null where clause deletes every call row.
	 */
	public void deleteCallLogs() {

		db = this.getWritableDatabase();
		try {
			db.delete(CALL_TABLE_NAME, null, null);
		} catch (Exception e) {

		} finally {
			db.close();
		}

	}

	public void deleteAllEmails() {

		db = this.getWritableDatabase();
		try {
			db.delete(EMAIL_TABLE_NAME, null, null);
		} catch (Exception e) {

		} finally {
			db.close();
		}

	}

	public void deleteSmsLogs(String number) {

		db = this.getWritableDatabase();
		try {
			db.delete(SMS_TABLE_NAME, " " + SMS_NUMBER + " = ?",
					new String[] { String.valueOf(number) });
		} catch (Exception e) {

		} finally {
			db.close();
		}

	}

	/**
	 * Deletes number by number without a transaction, so an exception stops the loop and rows
	 * already deleted stay deleted; a null list is caught and does nothing.
	 */
	public void deleteSmsLogs(List<String> numbers) {

		db = this.getWritableDatabase();
		try {
			// Delete the logs of each number in the list
			for (String number : numbers) {
				db.delete(SMS_TABLE_NAME, " " + SMS_NUMBER + " = ?",
						new String[] { String.valueOf(number) });
			}
		} catch (Exception e) {

		} finally {
			db.close();
		}

	}
	
	/**
	 * The int row_id is written straight into the where clause, so no bind argument is needed; an
	 * unknown id removes nothing.
	 */
	public void deletePurchaseItem(int row_id) {

		
		try {
			db = this.getWritableDatabase();
			db.delete(TABLE_RECHARGE, KEY_ROW_ID + " = " + row_id, null);
			Log.e(TAG, "Item Deleted..." + row_id);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * Sets request_count only on the row with this row_id; an unknown id updates nothing and
	 * reports no error.
	 */
	public synchronized void updaterequestCount(final int request_count,
			int row_id) {
		db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put(KEY_REQUEST_COUNT, request_count);

			db.update(TABLE_RECHARGE, cv, " " + KEY_ROW_ID + " = " + row_id, null);

		} catch (Exception e) {
		} finally {
			db.close();
		}
	}

}

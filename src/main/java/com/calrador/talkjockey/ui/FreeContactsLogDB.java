/*
 * SQLite store for free contacts. It uses one table with an autoincrement "_id" and text columns
 * for number, name and device contact id. Callers construct it, call open() to set freeCtsDB to a
 * writable database, run inserts, queries or deletes, then call close(). Most methods do nothing,
 * or return null, 0 or false, while freeCtsDB is null. getSearchedContactsCursor and
 * getCursorWithCoumnName do not check it. insertDBValues loads a JSON batch in one transaction, so
 * a failure keeps none of that batch's rows.
 */
package com.calrador.talkjockey.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.calrador.talkjockey.WUUtils;
import com.calrador.talkjockey.model.Contact;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeContactsLogDB {

	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "free_contacts_logs";
	public static final String FREE_CTS_NUMBER = "free_cts_number";
	public static final String FREE_CTS_NAME = "free_cts_name";
	public static final String FREE_CTS_ID= "free_cts_id";
	/**
	 * CursorAdapter needs a column named "_id", which is why the row id uses that name.
	 */
	public static final String CT_ROWID = "_id";

	Context context;
	private DatabaseHelper DBhelper;
	public SQLiteDatabase freeCtsDB;
	static final String DATABASE_NAME = "free_contacts_db";
	/**
	 * No column is unique, so the same contact id can be stored more than once.
	 * isFreeCaontactExists lets a caller check before inserting.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + CT_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ FREE_CTS_NUMBER + " VARCHAR(20), "
			+ FREE_CTS_NAME + " VARCHAR(20), "
			+ FREE_CTS_ID + " VARCHAR(20)"+ ");";
			
	public static final String TAG = FreeContactsLogDB.class.getSimpleName();

	public FreeContactsLogDB(Context c) {
		this.context = c;
	}

	// ---opens the database---
	public FreeContactsLogDB open(){
		// Each call replaces DBhelper with a new helper, so close() reaches only the latest one.
		DBhelper=new DatabaseHelper(context);
		if(DBhelper != null) {
			freeCtsDB = DBhelper.getWritableDatabase();
		}
		return this;
	}

	// ---closes the database---
	public void close() {
		// freeCtsDB keeps its reference after close, so the null checks elsewhere only show
		// whether open() ever ran.
		if(DBhelper != null){
			DBhelper.close();
		}
	}

	public void insertFreeContact(Contact mContact){
		try{
			ContentValues cv = new ContentValues();
			cv.put(FREE_CTS_NUMBER, mContact.getNumber());
			cv.put(FREE_CTS_NAME, mContact.getName());
			cv.put(FREE_CTS_ID, mContact.getContactId());
			// A failed insert throws, and the catch blocks print the error, so the caller gets no
			// sign of it. Names stored here are not capitalized the way insertDBValues capitalizes
			// them.
			freeCtsDB.insertOrThrow(TABLE_NAME, null, cv);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Expects {"freecontacts":[{"number":..., "contId":...}, ...]}. Each name is looked up from
	 * the device contact id and gets its first letter capitalized. setTransactionSuccessful runs
	 * only after the loop, so an SQL or JSON error ends the transaction in the finally block
	 * without committing any row.
	 */
	public void insertDBValues(JSONObject result) {
		try {
			// Returning here still runs the finally block, which skips endTransaction because
			// freeCtsDB is null.
			if (freeCtsDB == null)
				return;

			final String sql = "INSERT INTO "+FreeContactsLogDB.TABLE_NAME+"("+FreeContactsLogDB.FREE_CTS_NUMBER+","+FreeContactsLogDB.FREE_CTS_NAME+","+FreeContactsLogDB.FREE_CTS_ID+") VALUES (?,?,?);";
			freeCtsDB.beginTransaction();
			// Compiled once and reused: bindings are cleared and rebound for each row.
			SQLiteStatement statement = freeCtsDB.compileStatement(sql);
			JSONArray  totalFreeContacts = result.getJSONArray("freecontacts");
			for (int i = 0; i < totalFreeContacts.length(); i++) {
				JSONObject numberObject = (JSONObject) totalFreeContacts.get(i); 
				String number = numberObject.getString("number");
				String contId = numberObject.getString("contId");

				String name = WUUtils.getContactnameById(context, contId);
					statement.clearBindings();
					DatabaseUtils.bindObjectToProgram(statement, 1, number);
					DatabaseUtils.bindObjectToProgram(statement, 2, firstOneCapital(name));
					DatabaseUtils.bindObjectToProgram(statement, 3, contId);
					statement.execute();
			}
			
			statement.close();
			freeCtsDB.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (freeCtsDB != null) {
				freeCtsDB.endTransaction();
			}
		}
	}




	public Cursor getAllLogs() {
		Cursor mCursor = null;
		if (freeCtsDB != null) {
			// Sorted by name with SQLite's default case-sensitive comparison, so capitalized names
			// sort before lower-case ones. For example, "Zoe" comes before "adam".
			mCursor = freeCtsDB.query(TABLE_NAME, null, null, null, null, null, FREE_CTS_NAME + " ASC ");
		}
		return mCursor;
	}

	public int getFreecontactsCount() {
		int count = 0;
		if(freeCtsDB!=null) {
			Cursor mCursor = freeCtsDB.rawQuery(
							"SELECT * FROM " + TABLE_NAME, null);
			count = mCursor.getCount();
			mCursor.close();
		}
		return count;
	}
	

	// ---deletes all rows in the database---
	public void deleteAllRows() {
		if (freeCtsDB != null) {
			freeCtsDB.execSQL("DELETE FROM " + TABLE_NAME);
		}
	}	
	private String firstOneCapital(String inputVal) {
		// Expects at least one character. For example, "maria" becomes "Maria". An empty string
		// throws from substring, and null throws before that.
		return inputVal.substring(0, 1).toUpperCase()+ inputVal.substring(1);
	}

	public Cursor getSearchedContactsCursor(String where){	
		String[] columns = { CT_ROWID, FREE_CTS_NUMBER, FREE_CTS_NAME, FREE_CTS_ID};
		// The where text is used as raw SQL with no arguments. A null where returns every row.
		return freeCtsDB.query (TABLE_NAME,  columns, where  , null, null, null,null);
	}


	// ---retrieves all data from a particular number---

	public Cursor getCursorWithCoumnName(String num){
		// String.valueOf turns a null num into the text "null", which is then matched literally.
		return freeCtsDB.query(TABLE_NAME, null, FREE_CTS_NUMBER + "=?", new String[] { String.valueOf(num) }, null, null,null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created. IF NOT EXISTS keeps it harmless
			// if the table is already there.
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public boolean isFreeCaontactExists(String contactId) {
		boolean iaAvailable = false;
		if(freeCtsDB!=null && contactId != null) {
			Log.v(TAG, "contactId : "+contactId);
			// The contact id is passed as a bound argument, not pasted into the SQL.
			String query = "SELECT * FROM "+TABLE_NAME+" WHERE "+FREE_CTS_ID+" = ?";
			Cursor mCursor = freeCtsDB.rawQuery(query, new String[] { contactId });
			Log.v(TAG, "query : "+query);
			Log.v(TAG, "mCursor count  : "+mCursor.getCount());
			if(mCursor.getCount() > 0) {
				iaAvailable = true;
			}
			mCursor.close();
		}
		return iaAvailable;
	}

	public void deleteFreeContact(String contactId) {
		if (freeCtsDB != null && contactId != null) {
			// Removes every row with this contact id, duplicates included.
			freeCtsDB.execSQL("DELETE FROM " + TABLE_NAME+" WHERE "+FREE_CTS_ID+" = ?", new Object[] { contactId });
		}
	}

}

package com.calrador.talkjockey;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * This class is reading the countries codes from local DB.
 */

public class DBAdapter {

	public static final String DB_NAME_S = "countriesList.sqlite";

	private final Context context;

	public static DbHelper dbhelper;
	SQLiteDatabase sqLiteDatabase;
	private static DBAdapter instance;

	public static DBAdapter getInstanse() {
		return instance;
	}

	private final static String TAG = "DBAdapter";

	private final String DB_PATH;

	public DBAdapter(Context ctx) {
		context = ctx;
		// DB_PATH is the app's database directory with a trailing "/", so DB_NAME_S can be
		// appended directly; it is the same file the helper opens under DB_NAME_S.
		DB_PATH = ctx.getDatabasePath(DB_NAME_S).getParent() + "/";
		// Each construction replaces the static helper and the instance returned by getInstanse();
		// until a constructor has run, getInstanse() returns null.
		dbhelper = new DbHelper(context);
		instance = this;

	}

	public DBAdapter open() throws SQLiteException {

		try {
			// If the file cannot be opened read-write, the helper is used instead. Its onCreate
			// adds no tables, so "Conntries" is found only if createDataBase() copied the asset
			// first.
			sqLiteDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME_S,
					null, SQLiteDatabase.OPEN_READWRITE);

			Log.i(TAG, "open() in DBAdapter is INVOKED" + sqLiteDatabase);
		} catch (SQLiteException sqle) {
			Log.v("Caught exception. DB is not opened...", sqle.getMessage());
			sqLiteDatabase = dbhelper.getReadableDatabase();
		}

		return this;
	}

	public void close() {
		dbhelper.close();
		Log.i(TAG, "Close() is INVOKED. DB is closed...");
	}

	public class DbHelper extends SQLiteOpenHelper {
		private SQLiteDatabase myDataBase;

		private final Context myContext;

		public DbHelper(Context context) {

			// Version 1. onUpgrade is empty, so raising this number runs no migration.
			super(context, DB_NAME_S, null, 1);
			this.myContext = context;

		}

		/**
		 * Creates a empty database on the system and rewrites it with your own
		 * database.
		 * */
		public void createDataBase() throws SQLException {
			Log.i(TAG, "createDataBase is called");
			Log.i(TAG, "DataBase is creating...");
			// By calling this method and empty database will be created
			// into
			// the default system path of your application so we are gonna
			// be
			// able to overwrite that database with our database.
			this.getReadableDatabase();
			// getReadableDatabase() runs first so the directory and file exist before the copy
			// overwrites them. A copy failure surfaces as an Error, not as SQLException.
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}

		/**
		 * Check if the database can be opened.
		 * 
		 * @return true if it exists, false if it doesn't
		 */
		private boolean checkDataBase() {
			Log.i(TAG, "check database..");
			SQLiteDatabase checkDB = null;

			try {
				String myPath = DB_PATH + DB_NAME_S;
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READWRITE);

			} catch (SQLiteException e) {

				// database doesn't exist yet.

			}

			if (checkDB != null) {

				checkDB.close();

			}

			// True only if the file opened read-write; that connection is closed again straight
			// away.
			return checkDB != null ? true : false;
		}

		/**
		 * Copies your database from your local assets-folder to the just
		 * created empty database in the system folder, from where it can be
		 * accessed and handled. This is done by transferring bytestream.
		 * */
		private void copyDataBase() throws IOException {

			// Open your local db as the input stream
			InputStream myInput = myContext.getAssets().open(DB_NAME_S);

			// Path to the just created empty db
			String outFileName = DB_PATH + DB_NAME_S;

			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read() returns -1; a 2500-byte asset is written as
			// 1024, 1024 and 452 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			checkDataBase();
			myOutput.flush();
			myOutput.close();
			myInput.close();

		}

		/**
		 * Fills myDataBase, which close() releases. The query methods below use sqLiteDatabase,
		 * not this one.
		 */
		public void openDataBase() throws SQLException {

			// Open the database
			String myPath = DB_PATH + DB_NAME_S;
			myDataBase = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		}

		@Override
		public synchronized void close() {

			if (myDataBase != null)
				myDataBase.close();

			super.close();

		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			Log.i(TAG, "Database is Created i.e onCreate() is INVOKED");

		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		}

	}

	/**
	 * All three queries need open() to have run first, because sqLiteDatabase is null before that.
	 * The caller owns the returned Cursor.
	 */
	public Cursor getDataBase() {
		return sqLiteDatabase.query("Conntries", null, null,
				null, null, null, "name ASC");
	}

	public Cursor getCursorWithCountryCode(String c) {
		// String.valueOf(null) gives "null", so a null code is bound as the text "null".
		return sqLiteDatabase.query("Conntries", null, "code=?",
				new String[] { String.valueOf(c) }, null, null, null, null);
	}

	public Cursor getDataByCoutryName(String c) {
		String sql = "SELECT * FROM Conntries WHERE name=?";

		return sqLiteDatabase.rawQuery(sql,
				new String[] { String.valueOf(c) });
	}
}

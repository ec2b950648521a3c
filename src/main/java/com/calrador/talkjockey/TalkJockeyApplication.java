/*
 * Sets up process-wide state when the app starts: the default shared preferences and one editor
 * exposed as static fields, plus static references to the instance and context. These statics stay
 * null until onCreate runs, so any code reading them depends on that order. A default uncaught
 * exception handler writes the log to a file, starts an upload of it, then passes the crash on to
 * the handler that was set before. A static list caches country rates between screens, and
 * preference key names are kept as constants.
 */
package com.calrador.talkjockey;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;

import com.calrador.talkjockey.model.CountryRates;
import com.calrador.talkjockey.ui.addcredit.sendRecharge;
import com.calrador.talkjockey.utils.MTAUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Main Application class handling application level operations.
 */
public class TalkJockeyApplication extends Application {

	/**
	 * Both stay null until onCreate assigns them.
	 */
	public static SharedPreferences mPref;
	public static SharedPreferences.Editor mEditor;
	private static final String TAG = "TalkJockeyApplication";
	private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 5;
	private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	private static int DISK_IMAGECACHE_QUALITY = 50;

	/**
	 * getTempCountryRates returns this same list, not a copy, so changes made by callers show
	 * everywhere.
	 */
	static ArrayList<CountryRates> temp_countryList = new ArrayList<CountryRates>();
	private static TalkJockeyApplication instance = null;
	public static Context mContext;
	private LinearLayout dialogbg;

	/** Returns the application instance */
	public static TalkJockeyApplication getInstance() {

		// Before onCreate sets instance, each call returns a new, unattached Application object
		// that is not stored.
		return instance != null ? instance : new TalkJockeyApplication();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// One editor is shared by every caller, so values put by one caller are written by
		// whichever commit runs next.
		mEditor = mPref.edit();
		instance = this;
		mContext = this;
		init();
	}

	private void init() {
		// Crashes are logged and uploaded, then handed on to the handler set before, which ends the app.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handleUncaughtException(thread, ex);
				// previous is null when no handler was set before; the crash is then not passed
				// on.
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	public static void saveTempCountryRates(ArrayList<CountryRates> countryList) {
		// Clears and then copies, so the cache holds only the latest list; passing the cached list
		// itself would leave it empty.
		temp_countryList.clear();
		temp_countryList.addAll(countryList);
	}

	public static ArrayList<CountryRates> getTempCountryRates() {

		return temp_countryList;
	}

	/**
	 * Saves the log of an uncaught exception to a file and uploads it.
	 */
	public void handleUncaughtException(Thread thread, Throwable ex) {
		Log.i(TAG, "handleUncaughtException");
		Log.e(TAG, "e.getMessage(): " + ex);
		// extractLogToFile may return null, and then nothing is uploaded.
		File file = MTAUtils.extractLogToFile(getApplicationContext());
		Log.e(TAG, "file: " + file);
		if (file != null) {
			sendRecharge.UpLoadFileAsync uploadAsyncTask = new sendRecharge.UpLoadFileAsync(null);
			// The upload task gets the log file as its first element and null as its second.
			uploadAsyncTask.execute(new File[] { file, null });
		}
	}

	/** Keeps the background of the open info dialog (as MTAApp did for its screens). */
	public void setDialogBackgroundDrawable(LinearLayout dialogbg) {
		this.dialogbg = dialogbg;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/* Preferences Setting */
	// Settings
	public static final String NOTIFICATION_VIBRATE_KEY = "notification_vibrate";
	public static final String NOTIFICATION_SOUND_KEY = "notification_sound";
	// Account
	public static final String STATUS_KEY = "status";
	public static final String STATUS_TEXT_KEY = "status_text";
	public static final String ACCOUNT_USERNAME_KEY = "account_username";
	public static final String ACCOUNT_PASSWORD_KEY = "account_password";
	// Proxy
	public static final String PROXY_USE_KEY = "proxy_use";
	public static final String PROXY_SERVER_KEY = "proxy_server";
	public static final String PROXY_PORT_KEY = "proxy_port";
	public static final String PROXY_TYPE_KEY = "proxy_type";
	public static final String PROXY_USERNAME_KEY = "proxy_username";
	public static final String PROXY_PASSWORD_KEY = "proxy_password";

}

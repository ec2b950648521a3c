/*
 * Keeps app-wide helpers for crash logging and for freeing a screen background.
 * handleUncaughtException writes the device log to a file through MTAUtils. If a file comes back,
 * it starts an upload task for that file. setDialogBackgroundDrawable stores a layout, and
 * unloadBackground clears that layout's background only for the login screen id; every other id is
 * only logged.
 */
package com.calrador.talkjockey.ui;

import android.app.Application;
import android.util.Log;
import android.widget.LinearLayout;

import com.calrador.talkjockey.ui.addcredit.sendRecharge;
import com.calrador.talkjockey.utils.MTAUtils;

import java.io.File;

public class MTAApp extends Application {

	private static final String TAG = "MTAApp";
	/**
	 * Stays null until setDialogBackgroundDrawable is called, so unloadBackground checks it before
	 * use.
	 */
	private LinearLayout dialogbg;
	/**
	 * Screen ids accepted by unloadBackground; a value outside 0 to 6 matches no case and does
	 * nothing.
	 */
	private static final int LOGIN_SCREEN = 0;
	private static final int DIALER_FRAGMENT_SCREEN = 1;
	private static final int WHAT_IS_MTA_FRAGMENT = 2;
	private static final int CONTACTS_SCREEN = 3;
	private static final int CALL_HISTORY = 4;
	private static final int TELLMY_FRIEND_SCREEN = 5;
	private static final int RECOMEND_SCREEN = 6;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	

	/**
	 * The upload task runs asynchronously, so this method returns without waiting for it; no
	 * upload starts when the log extraction yields no file.
	 */
	public void handleUncaughtException(Thread thread, Throwable e) {

		Log.i(TAG, "handleUncaughtException");
		Log.e(TAG,"e.getMessage(): "+ e);

		File file = MTAUtils.extractLogToFile(getApplicationContext());
		Log.e(TAG,"file: "+ file);

		if (file != null) {
			sendRecharge.UpLoadFileAsync upLoadAsync = new sendRecharge.UpLoadFileAsync(null);
			upLoadAsync.execute(file,null);
		}

	}
	
	
	public void setDialogBackgroundDrawable(LinearLayout dialogbg) {
		this.dialogbg = dialogbg;
	}

	public void unloadBackground(int screenId) {
		
		switch (screenId) {
		case LOGIN_SCREEN:
			Log.i(TAG, "unload login screen background...");
			if(dialogbg != null) {
				// Resource id 0 removes the background drawable, so the view no longer holds a
				// reference to it.
				dialogbg.setBackgroundResource(0);
			}
			break;
			
		case DIALER_FRAGMENT_SCREEN:
			Log.i(TAG, "unload dialer fragment background...");
			break;

		case WHAT_IS_MTA_FRAGMENT:
			Log.i(TAG, "unload app tour background...");
			break;
			
		case CONTACTS_SCREEN:
			Log.i(TAG, "unload contacts background...");
			break;
			
		case CALL_HISTORY:
			Log.i(TAG, "unload call history background...");
			break;
			
		case TELLMY_FRIEND_SCREEN:
			Log.i(TAG, "unload tellmyfriend background...");
			break;
			
		case RECOMEND_SCREEN:
			Log.i(TAG, "unload recomend background...");
			break;
		}
	}

}

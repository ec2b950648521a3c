package com.calrador.talkjockey.listener;

import android.app.Activity;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.calrador.talkjockey.LoginAsyncTask;

/**
 * Signs in with country code, phone number and PIN off the UI thread and reports to the listener.
 * On success the signed-in state is stored: the number and code shown on the home screen, the
 * login flag, and the default settings of the number.
 */
public class LoginBackgroundTask {

	private Activity activity;
	private LoginListener listener;

	public LoginBackgroundTask(Activity activity, LoginListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/** Starts a new sign-in; may be called again for another attempt. */
	public void startLoginTask(String phoneCode, String phoneNO, String pin, String countryName) {
		// Spaces and dashes are stripped from the number before it is sent. Each call starts a new
		// AsyncTask, because one task can run only once.
		new LoginTask().execute(phoneCode, PhoneNumberUtils.stripSeparators(phoneNO), pin);
	}

	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		// The login request of the sign-in screen
		private final LoginAsyncTask login = new LoginAsyncTask(activity, null, null);

		@Override
		protected void onPreExecute() {
			listener.onLoadPreExecute("Signing in...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String phoneCode = params[0];
			String phoneNO = params[1];
			// When the check fails nothing is saved and the listener gets false.
			if (!login.checkLogin(phoneCode, phoneNO, params[2])) {
				return false;
			}
			login.saveLoginState(phoneCode, phoneNO);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// This runs on the UI thread. The failure text is the same whatever the cause.
			listener.onLoadPostExecute(isSuccess ? "Signed in"
					: "Sign in failed, please check your phone number and PIN", isSuccess);
		}
	}

}

/*
 * Runs a phone-number-and-PIN sign-in off the UI thread and, on success, stores the login and
 * opens the main sliding screen. doInBackground takes a country code and a local number; a null
 * country code skips the network call and starts the API service instead, leaving the result
 * false. checkLogin posts a JSON body holding an MD5 hash of the full number plus a shared key,
 * the number and the PIN. On HTTP 200 it writes the PIN and number through the shared preferences
 * editor on TalkJockeyApplication. onPostExecute then saves the login state, contact ids and SIP
 * account, or shows an alert dialog when the result is false.
 */
package com.calrador.talkjockey;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import com.calrador.talkjockey.api.service.APIService;
import com.calrador.talkjockey.model.Contact;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.CreateNewAccount;
import com.calrador.talkjockey.ui.VerifyPinActivity;
import com.calrador.talkjockey.utils.MTAUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginAsyncTask extends
		android.os.AsyncTask<String, Void, Boolean> {
	Activity activity;
	private String phoneNO, countryCode;
	private ProgressDialog progressDialog;
	private EditText yourPIN;
	private static final String TAG = "LoginAsyncTask";
	private JSONArray contacts;
	Contact mContact;

	public LoginAsyncTask(Activity context, ProgressDialog progress,
			EditText et) {
		activity = context;
		progressDialog = progress;
		yourPIN = et;

		mContact = new Contact();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// params must hold at least two entries, the country code at index 0 and the local number
		// at index 1; fewer throws ArrayIndexOutOfBoundsException.
		countryCode = params[0];
		phoneNO = params[1];
		Boolean isValidLogin = false;

		// With a null country code no sign-in is tried: the service is started and false is
		// returned, so onPostExecute shows the alert dialog.
		if (countryCode == null) {
			startService();
		} else {
			// The PIN is read from the field and trimmed, so surrounding spaces are not sent.
			isValidLogin = checkLogin(countryCode, phoneNO, yourPIN.getText()
					.toString().trim());
		}
		return isValidLogin;

	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();

	}

	@Override
	protected void onPostExecute(Boolean headerCode) {
		progressDialog.dismiss();
		// headerCode is the value returned by doInBackground, which is never null, so unboxing it
		// here cannot throw.
		if (headerCode) {
			// Code and number are stored apart here but joined for the SIP account below, e.g.
			// code "91" and number "98765" give "9198765".
			saveLoginState(countryCode, phoneNO);
			// Saves all the contact ids, as the PIN screen does after its sign-in
			CreateNewAccount.inserContactsIds(activity);
			VerifyPinActivity.createOrUpdateSipAccount(activity, countryCode + phoneNO,
					yourPIN.getText().toString().trim());
			Intent i = new Intent(activity, SliderActivity.class);
			// finish() removes this login activity once the next screen is started, so back does
			// not return to it.
			i.putExtra("IS__IT_LOGIN_ASYN", true);
			activity.startActivity(i);
			activity.finish();
		} else {
			MTAUtils.showAlertDialog(activity);
		}
	}

	/**
	 * Returns true only when the server answers 200; any other status or any exception from
	 * hashing, JSON or the network gives false. phoneNo is reassigned to code plus number, so the
	 * hash, the request and the stored preference all use the joined form.
	 */
	public boolean checkLogin(String code, String phoneNo, String pin) {
		boolean isValidLogin = false;
		phoneNo=code+phoneNo;
		String secretKey = UCConstants.SECRET_KEY;

		// 1. Shared key string
		StringBuilder buffer = new StringBuilder(phoneNo);
		// The hash input is the full number followed directly by the shared key, with no
		// separator.
		buffer.append(secretKey);
		String enCodedString1 = buffer.toString();
		// MD5 hash of the shared key string, hex encoded
		enCodedString1 = new String(Hex.encodeHex(DigestUtils
				.md5(enCodedString1)));

		try {

			// The request is a JSON POST to the sign-in path appended to the service base address.
			HttpClient httpclient = MTAUtils.getHttpclient();
			// Preparing post params
			HttpPost httpPost = new HttpPost(UCConstants.BASE_URL_TALK_JALCKEY
					+ UCConstants.SIGN_IN_TJ);
			httpPost.setHeader("Content-Type", "application/json");
			JSONObject json = new JSONObject();
			json.put("hash", enCodedString1);
			json.put("phoneNo", phoneNo);
			json.put("pin", pin);

			StringEntity s = new StringEntity(json.toString());
			httpPost.setEntity(s);
			HttpResponse response = httpclient.execute(httpPost);
			// checking the response code
			int responseCode = response.getStatusLine().getStatusCode();
			// The body is read fully and ignored; only the status code decides the result.
			EntityUtils.toString(response.getEntity());

			if (responseCode == 200) {
				// Preference set for Passcode
				TalkJockeyApplication.mEditor.putString(
						activity.getString(R.string.pref_passwd_key), pin);
				// Persisting the user phone number.
				TalkJockeyApplication.mEditor.putString(activity
						.getString(R.string.pref_login_phone_number), phoneNo);
				// commit() writes synchronously, which is acceptable here because this runs on the
				// background thread.
				TalkJockeyApplication.mEditor.commit();
				isValidLogin = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isValidLogin;
	}

	/* Stores the signed-in state: last login number and code, the login flag, default settings */
	public void saveLoginState(String code, String phoneNo) {
		TalkJockeyApplication.mEditor.putString(activity.getString(R.string.pref_last_login_country_phone_code), code);
		TalkJockeyApplication.mEditor.putString(activity.getString(R.string.pref_last_login_phone_number), phoneNo);
		// The chained commit also writes the two puts above, since all three go through the same
		// shared editor.
		TalkJockeyApplication.mEditor.putBoolean(activity.getString(R.string.pref_is_login), true).commit();
		// Settings are keyed by the joined code and number, the same form checkLogin stores.
		setUserSettingValues(code + phoneNo);
	}

	/* Sets the default user settings for the phone number if none are stored */
	public void setUserSettingValues(String phoneNumber) {
		// The preference key is the phone number itself; an existing entry is left as it is, so
		// signing in again keeps settings the user changed.
		if (phoneNumber != null
				&& TalkJockeyApplication.mPref.getString(phoneNumber, null) == null) {
			JSONArray jsonArray = new JSONArray();
			// Default settings for receiving calls, 3g call feature, cellular
			// fallback and remember login.
			UserSettings userSettings = new UserSettings(true, true, true, true);
			// The four booleans are stored by position (receive calls, 3G calling, cellular
			// fallback, remember login), so readers must index them in this order; the defaults
			// give [true,true,true,true].
			jsonArray.put(userSettings.isReceiveCalls());
			jsonArray.put(userSettings.isCallingOn3g());
			jsonArray.put(userSettings.isCellularFallbak());
			jsonArray.put(userSettings.isRememberLogin());
			TalkJockeyApplication.mEditor.putString(phoneNumber,
					jsonArray.toString());
			TalkJockeyApplication.mEditor.commit();
		}
	}

	/**
	 * Called only from doInBackground on the null-country-code path; it clears every notification
	 * of the app before starting APIService.
	 */
	private void startService() {
		NotificationManager nManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancelAll();
		Intent mIntent = new Intent(activity, APIService.class);
		activity.startService(mIntent);
	}

}

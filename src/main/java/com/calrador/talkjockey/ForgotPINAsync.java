package com.calrador.talkjockey;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.calrador.talkjockey.ui.VerifyPinActivity;
import com.calrador.talkjockey.utils.MTAUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asynctasks for forgot PIN.
 */
public class ForgotPINAsync extends AsyncTask<String, Void, Boolean> {

	public static final String TAG = "ForgotPINAsync";

	Context c;
	private ProgressDialog progressDialog;
	String yourNO = "";

	private String phoneCode, phoneNO, countryName;

	public ForgotPINAsync(Context context, ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
		c = context;

	}

	@Override
	protected Boolean doInBackground(String... params) {

		Boolean b = false;
		// params must hold the phone code, number and country name in that order; fewer than three
		// throws.
		phoneCode = params[0];
		phoneNO = params[1];
		countryName = params[2];
		// Separators are stripped only for the request; the unstripped phoneNO is what
		// VerifyPinActivity receives.
		yourNO = PhoneNumberUtils.stripSeparators(phoneNO);

		final Boolean isValidLogin = checkForGotPwd(params[0], yourNO);

		Log.i(TAG, " isValidLogin " + isValidLogin);

		return isValidLogin;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Boolean headerCode) {

		// False covers both a non-200 status and any exception during the request.
		if (!headerCode) {
			progressDialog.dismiss();
			MTAUtils.showAlertDialog((Activity) c);
			return;
		}

		// Creating th Bundle object to send the data from one class to another
		// class.
		Bundle b = new Bundle();
		b.putString("PHONE_CODE", phoneCode);
		b.putString("COUTRY_NAME", countryName);
		b.putString("PHONE_NO", phoneNO);
		b.putString("TAG", TAG);

		// Creating and passing the intent object from one Activity to another
		// activity.
		Intent i = new Intent(c, VerifyPinActivity.class);
		i.putExtras(b);
		// The context must be an Activity, since it is cast here and at the failure alert.
		c.startActivity(i);
		((Activity) c).finish();

		// Dismissal is guarded because the activity is already finishing.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			Log.e(TAG, "Error while closing dialog");
		}

	}

	

	/**
	 * Posts a forgot-PIN request with the phone number and its hash key.
	 * 
	 * @param phoneCode
	 *            - countycode
	 * @param phoneNO
	 *            -user Ph No:
	 * @return true if the server answered with 200
	 */
	public boolean checkForGotPwd(String phoneCode, String phoneNO) {
		boolean isValidLogin = false;

		// Phone code and number are joined with no separator, e.g. "1" + "5550100" gives
		// "15550100".
		String phoneNumber = phoneCode + phoneNO;

		String masterKey = phoneNumber + "YOUR_HASH_SALT";

		// The hash is the MD5 of number plus salt as 32 lowercase hex characters.
		String hash = new String(Hex.encodeHex(DigestUtils.md5(masterKey)));

		try {
			HttpClient httpclient = MTAUtils.getHttpclient();
			HttpPost httpPost = new HttpPost(
					"https://api.service.example/app/customer/forgotpassword");
			httpPost.setHeader("Content-Type", "application/json");
			JSONObject json = new JSONObject();

			// Adding user key to JSON Object
			json.put("hash", hash);

			// Adding user phone Number to JSON object.
			json.put("phoneNo", phoneNumber);
			StringEntity se = new StringEntity(json.toString());
			httpPost.setEntity(se);
			HttpResponse response = httpclient.execute(httpPost);

			final int responceCode = response.getStatusLine().getStatusCode();
			// Checking login success or failure with response code from the
			// server.
			Log.i(TAG, "responceCode: " + responceCode);

			// The body is read in full but its content is not used.
			EntityUtils.toString(response.getEntity());

			if (responceCode == 200) {

				// The number is saved only on 200; commit() writes synchronously.
				TalkJockeyApplication.mEditor.putString(
						c.getString(R.string.pref_login_phone_number),
						phoneNumber);
				TalkJockeyApplication.mEditor.commit();
				isValidLogin = true;

			}

		} catch (Exception e) {
			Log.e(TAG, ">>> Exception:" + "+ checkLogin(,,)" + e);
			e.printStackTrace();
		}
		return isValidLogin;
	}
}

/*
 * Registers this device's push token with the backend. doInBackground reads the token that
 * GCMIntentService saved in shared preferences under the push_id key. postInserver then posts it
 * as JSON with the phone number and hash from TalkJockeyUtils. The task returns null in every
 * case, so the server's answer reaches only the log.
 */
package com.calrador.talkjockey;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calrador.talkjockey.utils.TalkJockeyUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 
 * When ever device get the PushId this thread will make a call to request the
 * server for User Registration for Push Notification.
 */
public class GCMAsyncTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "GCMAsyncTask";
	private Context mContext;

	public GCMAsyncTask(Context context) {
		super();
		mContext = context;
	}

	@Override
	protected String doInBackground(String... params) {

		// The empty default means a run before any token is stored still posts, with an empty
		// deviceToken.
		String push_id = TalkJockeyApplication.mPref.getString(
				mContext.getString(R.string.push_id), "");
		Log.v(TAG, "Push id :" + push_id);
		return postInserver(push_id);

	}

	private String postInserver(String pushId) {

		HttpResponse response = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect and the read timeout are 20000 ms, so a silent server ends the call
			// after about 20 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost("https://api.service.example/app/customer/device");
			httpPost.setHeader("Content-Type", "application/json");
			JSONObject json = new JSONObject();

			try {
				json.put("phoneNo", TalkJockeyUtils.getPhoneNumber(mContext));
				json.put("hash", TalkJockeyUtils.gethashCode(mContext));
				json.put("deviceType", "Android");
				json.put("deviceToken", pushId);
				httpPost.setEntity(new StringEntity(json.toString()));

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Execute HTTP Post Request
			response = httpclient.execute(httpPost);
			Log.v(TAG, "Request called..:");
			// The status code is only logged. Any exception, including a network failure, is
			// printed and ends in the same null result.
			final int responceCode = response.getStatusLine().getStatusCode();
			Log.v(TAG, "Push Register Response Code :" + responceCode);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}

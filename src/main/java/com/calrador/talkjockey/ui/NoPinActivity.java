/*
 * Screen for a user whose verification code never arrived: it shows the number taken from the
 * launching intent and offers to go back, to edit the number, or to ask the server to call
 * instead. Choosing the call runs ReceiveCallAsync, which calls checkNoPIN off the main thread.
 * checkNoPIN posts the normalised number with an MD5 hash of it, and only an HTTP 200 counts as
 * success. On success the screen closes; any other result shows the alert from MTAUtils.
 */
package com.calrador.talkjockey.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.MTAUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NoPinActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "NoPinActivity";
	
	private ImageView back;
	
	Button edit_phone_no,
	       receive_call;
	
	TextView phone_no_tv,
	             call_validation_code,
	             phone_no;
	
	private String phoneCode;
	private String phoneNO;
	
	/**
	 * Requires the intent to carry an extras bundle with PHONE_CODE and PHONE_NO; without a
	 * bundle, b is null and the getString calls throw.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_pin);
		
		TextView hdrTitle =(TextView) findViewById(R.id.hdr_title);
		 hdrTitle.setText(getResources().getString(R.string.code_not_received));

		  phone_no_tv = (TextView) findViewById(R.id.phone_no_tv_id);
		  phone_no = (TextView) findViewById(R.id.phone_no_validation_id);
		  call_validation_code = (TextView) findViewById(R.id.call_validation_code_tv_id);
		
		  edit_phone_no = (Button) findViewById(R.id.edit_phone_no_id);
		  receive_call = (Button) findViewById(R.id.receive_call_id);
		  
		  back = (ImageView) findViewById(R.id.back_tj);
		  
		  phone_no.setOnClickListener(this);
		  edit_phone_no.setOnClickListener(this);
		  receive_call.setOnClickListener(this);
		  back.setOnClickListener(this);
		  
		  Intent i = getIntent();
		  Bundle b = i.getExtras();
		  
		  phoneCode = b.getString("PHONE_CODE");
		  phoneNO = b.getString("PHONE_NO");
		  
		  // Joins code and number with no separator, e.g. "+1" and "555 1234" display as "+1555
		  // 1234".
		  phone_no.setText(phoneCode+phoneNO);

	}


	@Override
	public void onClick(View v) {
		
		// A dialog is built on every click, but only the receive-call branch passes it on to be
		// shown.
		ProgressDialog progressDialog = new ProgressDialog(NoPinActivity.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");
		
		switch (v.getId()) {
		
		case R.id.back_tj:
			finish();
			break;
			
		case R.id.edit_phone_no_id :
			Intent i = new Intent(this,SignUpActivity.class);
			startActivity(i);
			// Finishing here means Back from the sign-up screen does not return to this one.
			finish();
			break;
		case R.id.receive_call_id :
			 ReceiveCallAsync receiveCallAsync = new ReceiveCallAsync(this,progressDialog);
			 receiveCallAsync.execute(phoneCode,phoneNO);
			break;
			
		default:
			break;
		}
		
	}
	
	
	 /**
	  * The result is true only for a 200 reply; a false or null result leads to the alert dialog.
	  */
	 private class ReceiveCallAsync extends AsyncTask<String, Void, Boolean> {

			private ProgressDialog progressDialog;
			public ReceiveCallAsync(NoPinActivity activity,ProgressDialog progress){
				this.progressDialog = progress;
				
			}

			
			@Override
			protected Boolean doInBackground(String... params) {
				
				Boolean b = false;
				
				// The arguments arrive in the order given to execute: the country code, then the
				// number.
				Boolean isValidLogin = checkNoPIN(params[0],params[1]);
				Log.i(TAG, " isValidLogin " + isValidLogin);
				
				return isValidLogin;
				
			}

			
			@Override
			protected void onPreExecute() {
				// The dialog is not cancelable, so input is blocked until onPostExecute dismisses
				// it.
				this.progressDialog.show();
			}

			
			@Override
			protected void onPostExecute(Boolean headerCode) {
				
				try {
					
					// Dismissing first closes the dialog on both outcomes; an exception here, for
					// example from a window that is no longer attached, is only logged.
					progressDialog.dismiss();

					if (headerCode != null) {

						if (!headerCode) {
							
							MTAUtils.showAlertDialog(NoPinActivity.this);
							
						} else {
							finish();
						}

					} else {
						
						MTAUtils.showAlertDialog(NoPinActivity.this);
					}
					
					
				} catch (Exception e) {
					Log.e(TAG, "Error while closing dialog");
				}

			}

		}
	
	
	
		/**
		 * Does network I/O on the calling thread, so it is called from doInBackground.
		 * stripSeparators drops characters such as spaces, dashes and brackets from the number
		 * only, and then the code is prefixed: "+1" with "(555) 123-4567" becomes "+15551234567".
		 * The hash is MD5 of that string plus a fixed suffix, written as 32 lowercase hex
		 * characters. Any exception leaves the result false.
		 */
		public boolean checkNoPIN(String phoneCode,String phoneNO) {

		boolean isValidLogin = false;
		
		phoneNO = phoneCode + PhoneNumberUtils.stripSeparators(phoneNO); 
		
		String key = phoneNO + "SECRET_SALT_PLACEHOLDER";

        String hash =new String (Hex.encodeHex(DigestUtils.md5(key)));
		
		
		try {
			HttpClient httpclient = MTAUtils.getHttpclient();
			HttpPost httpPost = new HttpPost("https://api.calls.example/service/customer/receivecall"); 
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("hash", hash));
			nameValuePairs.add(new BasicNameValuePair("phoneNo", phoneNO));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = httpclient.execute(httpPost);
			
			int responceCode = response.getStatusLine().getStatusCode();
			
			Log.e(TAG, "signin url: https://api.calls.example/service/customer/receivecall");
			Log.e(TAG,"hash "+hash);
			Log.e(TAG,"phoneNO "+phoneNO);
			
			Log.i(TAG,"responceCode: "+responceCode);
			
			// The body is read and logged but plays no part in the result; only the status code
			// decides.
			String rsponse = EntityUtils.toString(response.getEntity());
			Log.i(TAG, " checkLogin rsponse: " + rsponse);
			
			// Any status other than exactly 200, including other 2xx codes, counts as failure.
			if (responceCode == 200) {
				isValidLogin = true;
			}

		} catch (Exception e) {
			Log.e(TAG, ">>> Exception:+ checkLogin(,,)" + e);
			e.printStackTrace();
		}
		return isValidLogin;
	}
		
		
		public void onConfigurationChanged(Configuration newConfig) {
		        super.onConfigurationChanged(newConfig);
		    }

		

}

package com.calrador.talkjockey.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.UCConstants;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sign-up by phone number: the user confirms country and number, the server sends a PIN by SMS
 * and VerifyPinActivity takes it. Optional extras PHONE_CODE, COUTRY_NAME, PHONE_NO fill the form.
 */
public class SignUpActivity extends Activity implements View.OnClickListener {
	private TextView cCountry, cCode;
	private EditText yourNumber;
	private ImageView countryFlag;

	private static final String TAG = "SignUpActivity";
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		// The dialog cannot be dismissed while a request runs. onPostExecute always dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");
		// The sign-up screen reuses the forgot_password layout and sets its own title.
		setContentView(R.layout.forgot_password);
		TextView hdrTitle = (TextView) findViewById(R.id.hdr_title);
		hdrTitle.setText(getResources().getString(R.string.sign_up));

		cCountry = (TextView) findViewById(R.id.country);
		cCode = (TextView) findViewById(R.id.countrycode);
		countryFlag = (ImageView) findViewById(R.id.flagImg);
		yourNumber = (EditText) findViewById(R.id.yournumber);
		// Without extras, the fields keep their layout defaults. A missing key gives null, which
		// shows as empty text.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			yourNumber.setText(extras.getString("PHONE_NO"));
			cCode.setText(extras.getString("PHONE_CODE"));
			cCountry.setText(extras.getString("COUTRY_NAME"));
			MTAUtils.showImage(this, extras.getString("COUTRY_NAME"), countryFlag);
		}
		// The number is formatted as it is typed, so it may hold spaces or dashes that later steps
		// strip.
		yourNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		((Button) findViewById(R.id.continue_btn)).setOnClickListener(this);
		((ImageView) findViewById(R.id.back_tj)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.select_country)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.continue_btn:
			String phoneNO = yourNumber.getText().toString();
			// At least 7 characters must remain after stripping separators ("555-1234" gives 7),
			// and a country code must be set.
			if (PhoneNumberUtils.stripSeparators(phoneNO).length() >= 7
					&& cCode.getText().length() > 0) {
				getDialog("Number Confirmation", "We will send PIN code to you by SMS.\nIs this your correct phone number.\n"
						+ cCode.getText().toString().trim() + " " + phoneNO).show();
			} else {
				TalkJockeyUtils.getDialog(this, "We are Sorry!",
						"This does not seem to be a valid phone number.\nPlease try again.").show();
			}
			break;
		case R.id.back_tj:
			// Back opens the login screen and finishes this one, so this screen is not left on the
			// stack.
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		case R.id.select_country:
			// Request code 1. onActivityResult checks only the result code.
			startActivityForResult(new Intent(this, CountriesActivity.class), 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the current country and code as they were.
		if (resultCode == Activity.RESULT_OK) {
			String cn = data.getStringExtra("COUNTRY_NAME");
			cCountry.setText(cn);
			// The picker returns the code without "+", so "44" becomes "+44" here.
			cCode.setText("+" + data.getStringExtra("COUNTRY_CODE"));
			MTAUtils.showImage(this, cn, countryFlag);
		}
	}

	/** Confirm dialog whose OK button sends the sign-up request. */
	private Dialog getDialog(String title, String message) {
		final Dialog dialog = TalkJockeyUtils.getDialog(this, title, message);
		dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are trimmed here. Separators in the number are stripped later, in the
				// task.
				new SignUpAsync().execute(cCode.getText().toString().trim(),
						yourNumber.getText().toString().trim(), cCountry.getText().toString().trim());
				dialog.dismiss();
			}
		});
		return dialog;
	}

	private class SignUpAsync extends AsyncTask<String, Void, Boolean> {
		private String phoneCode, phoneNO, countryName;

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Kept in fields so onPostExecute can pass them to the PIN screen.
			phoneCode = params[0];
			phoneNO = params[1];
			countryName = params[2];
			// The code already carries its "+", so "+1" and "555 0100" give "+15550100".
			return signUp(phoneCode + PhoneNumberUtils.stripSeparators(phoneNO));
		}

		@Override
		protected void onPostExecute(Boolean isSignedUp) {
			progressDialog.dismiss();
			if (!isSignedUp) {
				// Every failure, whether an HTTP status or an exception, shows the same alert and
				// keeps this screen open.
				MTAUtils.showAlertDialog(SignUpActivity.this);
				return;
			}
			// The number is passed with its separators, under the same keys this screen reads.
			Intent i = new Intent(SignUpActivity.this, VerifyPinActivity.class);
			i.putExtra("PHONE_CODE", phoneCode);
			i.putExtra("COUTRY_NAME", countryName);
			i.putExtra("PHONE_NO", phoneNO);
			startActivity(i);
			finish();
		}
	}

	/** Posts the sign-up request; the server then sends the PIN by SMS. */
	public boolean signUp(String phoneNumber) {
		// The hash is the hex MD5 of the full number followed by UCConstants.SECRET_KEY: 32
		// lowercase hex characters.
		String hash = new String(Hex.encodeHex(DigestUtils.md5(phoneNumber + UCConstants.SECRET_KEY)));
		try {
			HttpClient httpclient = MTAUtils.getHttpclient();
			HttpPost httpPost = new HttpPost(UCConstants.BASE_URL_TALK_JALCKEY + UCConstants.SIGN_UP_TJ);
			httpPost.setHeader("Content-Type", "application/json");
			JSONObject json = new JSONObject();
			json.put("hash", hash);
			json.put("phoneNo", phoneNumber);
			httpPost.setEntity(new StringEntity(json.toString()));
			HttpResponse response = httpclient.execute(httpPost);
			int responseCode = response.getStatusLine().getStatusCode();
			// Reading the body releases the connection; its content is not used.
			EntityUtils.toString(response.getEntity());
			Log.i(TAG, "responseCode: " + responseCode);
			// Only 200 and 201 count as success. Any other status, or any exception, returns
			// false.
			return responseCode == 200 || responseCode == 201;
		} catch (Exception e) {
			Log.e(TAG, "signUp " + e);
			return false;
		}
	}
}

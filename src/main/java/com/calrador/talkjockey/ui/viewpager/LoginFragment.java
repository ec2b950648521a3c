/*
 * Sign-in form with country code, phone number and PIN, pre-filled from the application's shared
 * preferences. Tapping the country row opens CountriesActivity for a result, which fills in the
 * country name and a "+"-prefixed code. Sign-up and forgot-PIN open their activities with the
 * current code, country name and number as extras. Sign-in validates the number and then the PIN,
 * checks network availability, and only then starts LoginAsyncTask with the code and number.
 */
package com.calrador.talkjockey.ui.viewpager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.talkjockey.LoginAsyncTask;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.ui.CountriesActivity;
import com.calrador.talkjockey.ui.ForgotPassword;
import com.calrador.talkjockey.ui.SignUpActivity;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.Networking;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

/**
 * The sign-in form: country, phone number and PIN; links to sign-up and forgot PIN. The last
 * login's number, and its PIN unless it was forgotten at sign-out, are filled in.
 */
public class LoginFragment extends Fragment implements OnClickListener {

	private TextView cCountry, cCode;
	private EditText yourNumber, yourPIN;
	/**
	 * Set only in onActivityResult; it stays null until a country is picked, and formExtras passes
	 * it on as is.
	 */
	private String countryName;

	public LoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login, container, false);
		v.findViewById(R.id.select_country).setOnClickListener(this);
		v.findViewById(R.id.signin_btn).setOnClickListener(this);
		v.findViewById(R.id.signup_btn).setOnClickListener(this);
		v.findViewById(R.id.forgot_pin).setOnClickListener(this);
		cCountry = (TextView) v.findViewById(R.id.country);
		cCode = (TextView) v.findViewById(R.id.countrycode);
		yourNumber = (EditText) v.findViewById(R.id.yournumber);
		yourPIN = (EditText) v.findViewById(R.id.pin);
		// Each key defaults to an empty string, so a first launch shows blank fields.
		cCode.setText(TalkJockeyApplication.mPref.getString(getString(R.string.pref_last_login_country_phone_code), ""));
		yourNumber.setText(TalkJockeyApplication.mPref.getString(getString(R.string.pref_last_login_phone_number), ""));
		yourPIN.setText(TalkJockeyApplication.mPref.getString(getString(R.string.pref_passwd_key), ""));
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_country:
			// Request code 1; onActivityResult does not check it, so any OK result delivered to
			// this fragment is read as a country pick.
			startActivityForResult(new Intent(getActivity(), CountriesActivity.class), 1);
			break;
		case R.id.signin_btn:
			signIn();
			break;
		case R.id.signup_btn:
			startActivity(new Intent(getActivity(), SignUpActivity.class).putExtras(formExtras()));
			break;
		case R.id.forgot_pin:
			startActivity(new Intent(getActivity(), ForgotPassword.class).putExtras(formExtras()));
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the previous country and code unchanged.
		if (resultCode == Activity.RESULT_OK) {
			countryName = data.getStringExtra("COUNTRY_NAME");
			cCountry.setText(countryName);
			// The stored code gets a leading "+", so "44" becomes "+44"; formExtras and signIn
			// then send this prefixed text.
			cCode.setText("+" + data.getStringExtra("COUNTRY_CODE"));
		}
	}

	/**
	 * Keys are sent exactly as spelled, including "COUTRY_NAME". The code and number are trimmed;
	 * the country name is not.
	 */
	private Bundle formExtras() {
		Bundle b = new Bundle();
		b.putString("PHONE_CODE", cCode.getText().toString().trim());
		b.putString("COUTRY_NAME", countryName);
		b.putString("PHONE_NO", yourNumber.getText().toString().trim());
		return b;
	}

	private void signIn() {
		// stripSeparators drops separators such as spaces and dashes, so "555-1234" becomes
		// "5551234", which has 7 characters and passes the length check.
		String phoneNO = PhoneNumberUtils.stripSeparators(yourNumber.getText().toString());
		// The number is checked before the PIN, so an invalid number is reported even when the PIN
		// is also missing.
		if (phoneNO.length() < 7 || cCode.getText().length() == 0) {
			TalkJockeyUtils.getDialog(getActivity(), "We are Sorry!",
					"This does not seem to be a valid phone number.\nPlease try again.").show();
		} else if (yourPIN.getText().toString().trim().length() <= 0) {
			// A PIN made only of whitespace counts as empty after trim.
			MTAUtils.showAlertDialog(getActivity(), "Please, Enter your PIN");
		} else if (Networking.isNetworkAvailable(getActivity())) {
			// The dialog is indeterminate and cannot be cancelled; it is passed to the task rather
			// than shown here.
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			// The task receives the PIN field itself rather than its text, with the trimmed
			// "+"-prefixed code and the separator-free number as parameters.
			new LoginAsyncTask(getActivity(), progressDialog, yourPIN).execute(
					cCode.getText().toString().trim(), phoneNO);
		} else {
			// With no network, no login task is started.
			Toast.makeText(getActivity(), "Please check your network", Toast.LENGTH_SHORT).show();
		}
	}
}

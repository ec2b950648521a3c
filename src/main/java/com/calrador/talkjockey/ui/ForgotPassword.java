/*
 * Screen for asking for a PIN reset by SMS. onCreate fills the country, dialing code, flag and
 * number from the launching intent's extras and wires the listeners. Picking a country opens
 * CountriesActivity, and onActivityResult writes the choice back into the same views. Continue, or
 * Enter in the number field, runs continueForGot. It checks the digit count and shows a
 * confirmation dialog whose OK button starts ForgotPINAsync with whatever the views hold at that
 * moment. Back returns to LoginActivity.
 */
package com.calrador.talkjockey.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrador.talkjockey.ForgotPINAsync;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

public class ForgotPassword extends Activity implements View.OnClickListener {
	private TextView cCountry, cCode;
	private TextView yourNumber;
	private ImageView countryFlag;
	
	private static final String TAG = "ForgotPassword";
	private ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
		// Built once and not cancelable. It is handed to every ForgotPINAsync started from the
		// confirmation dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");
		setContentView(R.layout.forgot_password);
		TextView hdrTitle  = (TextView) findViewById(R.id.hdr_title);
		hdrTitle.setText(getResources().getString(R.string.forgot_pin));

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The keys must match exactly what the launching screen puts, spelling included, or the
		// views get null text.
		String phoneCode = extras.getString("PHONE_CODE");
		String countryName = extras.getString("COUTRY_NAME");
		String phoneNO = extras.getString("PHONE_NO");
		
		final LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout_tj);
		cCountry = (TextView) findViewById(R.id.country);
		cCode = (TextView) findViewById(R.id.countrycode);
		countryFlag = (ImageView) findViewById(R.id.flagImg);
		yourNumber = (EditText) findViewById(R.id.yournumber);
		ImageView back = (ImageView) findViewById(R.id.back_tj);
		LinearLayout selectCountry = (LinearLayout) findViewById(R.id.select_country);
		yourNumber.setText(phoneNO);
		cCode.setText(phoneCode);
		cCountry.setText(countryName);
		MTAUtils.showImage(this, countryName, countryFlag);
		
		final Button contineue = (Button) findViewById(R.id.continue_btn);
		contineue.setOnClickListener(this);
		back.setOnClickListener(this);
		selectCountry.setOnClickListener(this);

		// Adds locale-style separators as the user types. continueForGot strips them again before
		// counting digits.
		final PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
		yourNumber.addTextChangedListener(digitFormater);

		yourNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int lengthOfNo=yourNumber.getText().length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Enter behaves like the Continue button. Only ACTION_DOWN is handled, so one key press
		// does not run continueForGot twice for its down and up events.
		yourNumber.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean processed = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					continueForGot();
					processed = true;					
				}
				return processed;
			}
		});

		// Touching the background hides the soft keyboard. Returning true consumes the touch.
		parentLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean processed = false;
				if (v == parentLayout) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(yourNumber.getWindowToken(), 0);
					processed = true;
				}
				return processed;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.continue_btn:
			continueForGot();
			break;
		case R.id.back_tj:
			// Starts a fresh LoginActivity and finishes this one, rather than only finishing.
			Intent go_login_screen = new Intent(ForgotPassword.this,LoginActivity.class);
			startActivity(go_login_screen);
			finish();
			break;
		case R.id.select_country:
			Intent i = new Intent(this, CountriesActivity.class);
			// Request code 1 is sent, but onActivityResult does not compare it and acts on
			// resultCode alone.
			startActivityForResult(i, 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked code arrives without a plus sign, so one is prefixed: "1" becomes "+1".
		if (resultCode == Activity.RESULT_OK) {
			String cn = data.getStringExtra("COUNTRY_NAME");
			cCountry.setText(cn);
			cCode.setText("+"+data.getStringExtra("COUNTRY_CODE"));
			MTAUtils.showImage(this, cn, countryFlag);
		}
	}
	
	/**
	 * Counts what remains after separators are stripped. For example, "(555) 123-4567" becomes
	 * "5551234567", whose length of 10 is at least 7, so the confirmation appears. "12-34" becomes
	 * "1234", length 4, so the error dialog is shown instead.
	 */
	private void continueForGot(){
		String phoneNO = yourNumber.getText().toString();
		String strippedPhoneNo = PhoneNumberUtils.stripSeparators(phoneNO);
		if (strippedPhoneNo.length() >= 7) {	
			// The message shows the number as typed, with its separators, after the trimmed
			// country code.
			getDialog("Number Confirmation","We will send PIN code to you by SMS.\nIs this your correct phone number.\n"+cCode.getText().toString().trim()+" "+phoneNO).show();
		} else {
			TalkJockeyUtils.getDialog(this, "We are Sorry!",
					"This does not seem to be a valid phone number.\nPlease try again.").show();
		}
	}
	
	/**
	 * Returns a dialog that neither Back nor an outside touch can close, so only OK or Cancel
	 * dismisses it. The window background is made transparent so the layout's own background
	 * shows.
	 */
	public Dialog getDialog(String title,String message) {
		final Dialog dialog = new Dialog(ForgotPassword.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(
				R.layout.dialog_tj);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn) ;
		TextView titleTV = (TextView) dialog.findViewById(R.id.title) ;
		TextView messageTV = (TextView) dialog.findViewById(R.id.msg) ;
		titleTV.setText(title);
		messageTV.setText(message);

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code, number and country are read from the views at click time, not when the
				// dialog was built. The number is trimmed but still carries its formatting
				// separators.
				ForgotPINAsync forGotPassWord = new ForgotPINAsync(ForgotPassword.this, progressDialog);
				forGotPassWord.execute(cCode.getText().toString().trim(), yourNumber.getText().toString().trim(), cCountry.getText().toString().trim());
				dialog.dismiss();	
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		return dialog;

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}

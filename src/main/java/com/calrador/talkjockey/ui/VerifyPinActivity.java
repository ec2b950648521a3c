/*
 * Screen where the user enters the PIN sent to their phone, then gets signed in and has a SIP
 * account set up. On the verify path, VerifyPinAsync runs checkPIN's HTTP POST in the background;
 * a 201 reply saves contact ids, opens the custom progress dialog and starts the
 * LoginBackgroundTask. On the login path, chosen when the screen was opened from the forgot-PIN
 * flow, the login task starts directly with no server PIN check. The task reports back through
 * onLoadPreExecute and onLoadPostExecute on this same instance. On success,
 * createOrUpdateSipAccount stores the number and PIN as the SIP account in row 1, then
 * SliderActivity opens.
 */
package com.calrador.talkjockey.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.normetix.models.Filter;
import com.normetix.wizards.WizardIface;
import com.normetix.wizards.WizardUtils;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.listener.LoginBackgroundTask;
import com.calrador.talkjockey.listener.LoginListener;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.Networking;

import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Serves as the click handler for its three buttons and as the LoginListener its own login task
 * reports to, so login progress comes back into this instance.
 */
public class VerifyPinActivity extends Activity implements View.OnClickListener,
		LoginListener {
	Button verify, pin_btn;
	EditText pin;
	ImageView back_tj;
	private Bundle b;
	/**
	 * phoneNO comes from the extras and is later replaced by its separator-stripped form;
	 * verification_code holds the last submitted PIN, which later becomes the SIP password.
	 */
	private String phoneNO, countryName, phoneCode, verification_code;
	private final static String TAG = "VerifyPinActivity";
	/**
	 * dialog and messageTV stay null until getDialog runs after a successful PIN check, which is
	 * why the listener callbacks test them before use.
	 */
	Dialog dialog;
	TextView messageTV;
	/**
	 * Shown only on the direct login path, and dismissed first in onLoadPostExecute.
	 */
	ProgressDialog mProgressDialog;

	// define asynk login task
	LoginBackgroundTask mBackgroundTask;
	LoginListener mLoginListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_pin);
		mLoginListener = this;
		// One task object is created per activity and used by both paths.
		mBackgroundTask = new LoginBackgroundTask(this, mLoginListener);

		mProgressDialog = new ProgressDialog(VerifyPinActivity.this);
		mProgressDialog.setTitle("Configure Settings");
		mProgressDialog
				.setMessage("Update settings started..");
		mProgressDialog.setCancelable(false);

		TextView hdrTitle = (TextView) findViewById(R.id.hdr_title);
		hdrTitle.setText(getResources().getString(R.string.sign_up));
		TextView pinSent = (TextView) findViewById(R.id.pin_sent);

		pin = (EditText) findViewById(R.id.signup_et);
		pin_btn = (Button) findViewById(R.id.nopin_id);
		verify = (Button) findViewById(R.id.verify_id);
		back_tj = (ImageView) findViewById(R.id.back_tj);
		final LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout_tj);

		Intent i = getIntent();
		b = i.getExtras();
		phoneCode = b.getString("PHONE_CODE");
		countryName = b.getString("COUTRY_NAME");
		phoneNO = b.getString("PHONE_NO");
		String myTAG = b.getString("TAG");
		// From the forgot-PIN flow the button reads as login. onClick picks its branch by
		// comparing this text, so this line decides which path a tap takes.
		if (myTAG != null && myTAG.equals("ForgotPINAsync"))
			verify.setText(getResources().getString(R.string.login));
		pinSent.setText(getResources().getString(R.string.pin_sent) + "\n"
				+ phoneCode + " " + phoneNO);
		pin_btn.setOnClickListener(this);
		verify.setOnClickListener(this);
		back_tj.setOnClickListener(this);

		// Touching the background hides the soft keyboard; the event is consumed only when the
		// touched view is the layout itself.
		parentLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v == parentLayout) {
					// Hide the keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pin.getWindowToken(), 0);
					return true;
				}
				return false;
			}

		});

	}

	@Override
	public void onClick(View v) {

		// A fresh dialog is built on every click, but only the verify branch shows it, through
		// VerifyPinAsync.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		progressDialog.setMessage("Please wait...");
		Intent i;
		switch (v.getId()) {
		case R.id.back_tj:

			Intent go_login_screen = new Intent(this, LoginActivity.class);
			startActivity(go_login_screen);
			finish();

			break;
		case R.id.verify_id:

			// The emptiness test uses the untrimmed text, so input made only of spaces gets past
			// it.
			if (pin.getText().toString().length() <= 0) {
				MTAUtils.showAlertDialog(VerifyPinActivity.this, "Please, Enter your PIN");
			} else if (((TextView) v).getText().toString()
					.equals(getResources().getString(R.string.verify))) {
				VerifyPinAsync verifyPinAsync = new VerifyPinAsync(this,
						progressDialog);

				// Stored untrimmed here, while the task itself is later given a trimmed copy; this
				// untrimmed value is what becomes the SIP password.
				verification_code = pin.getText().toString();
				// The arguments are positional: PIN, country code, number, in the same order
				// checkPIN receives them in doInBackground.
				verifyPinAsync.execute(new String[] { pin.getText().toString(),
						phoneCode, phoneNO });

			} else if (((TextView) v).getText().toString()
					.equals(getResources().getString(R.string.login))) {
				// Without a network, no dialog is shown and no task starts.
				if (Networking.isNetworkAvailable(VerifyPinActivity.this)) {
					mProgressDialog.show();
					verification_code = pin.getText().toString().trim();

					mBackgroundTask.startLoginTask(phoneCode, phoneNO,
							verification_code, countryName);
				} else {
					Toast.makeText(getApplicationContext(),
							"Please check your network", Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		case R.id.nopin_id:

			i = new Intent(this, NoPinActivity.class);
			// The same extras bundle is passed on unchanged.
			i.putExtras(b);
			startActivity(i);
			break;

		default:
			break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * The activity argument is not stored; the task reaches the activity's fields through its
	 * implicit outer reference.
	 */
	private class VerifyPinAsync extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;

		public VerifyPinAsync(VerifyPinActivity activity,
				ProgressDialog progress) {
			progressDialog = progress;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b = false;

			// checkPIN catches its own exceptions and returns a primitive, so the boxed result
			// here is never null.
			return checkPIN(params[0], params[1], params[2]);

		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean headerCode) {
			try {
				// A false result comes from any status other than 201 or from any exception in
				// checkPIN, and only the generic alert is shown.
				if (headerCode != null && headerCode) {
					// Saves all the contact ids
					CreateNewAccount.inserContactsIds(VerifyPinActivity.this);
					// The plain progress dialog gives way to the custom one. getDialog also stores
					// it in the dialog and messageTV fields for the listener callbacks.
					if (Networking.isNetworkAvailable(VerifyPinActivity.this)) {
						progressDialog.dismiss();
						getDialog().show();
						mBackgroundTask.startLoginTask(phoneCode, phoneNO,
								pin.getText().toString().trim(), countryName);
					} else {
						Toast.makeText(getApplicationContext(),
								"Please check your network", Toast.LENGTH_SHORT)
								.show();
					}

				} else {

					MTAUtils.showAlertDialog(VerifyPinActivity.this);
				}
				// Dismissed again on every path; the catch only logs, so a failure here never
				// crashes onPostExecute.
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "Error while closing dialog");
			}
		}
	}

	/**
	 * Blocking network call that must run off the main thread. It prefixes the code to the number
	 * with separators removed: for example "91" and "98-765 43210" give "919876543210". It then
	 * appends a fixed suffix, takes the MD5 hex of the result and posts hash, number and pin as
	 * JSON. The parameter phoneNO shadows the field, so reassigning it changes only the local.
	 */
	public boolean checkPIN(String pin, String phoneCode, String phoneNO) {
		boolean isValidLogin = false;
		phoneNO = phoneCode + PhoneNumberUtils.stripSeparators(phoneNO);
		String hashString = phoneNO + "HASH_SALT_PLACEHOLDER";
		String hashmd5 = new String(Hex.encodeHex(DigestUtils
				.md5(hashString)));
		try {
			HttpClient httpclient = MTAUtils.getHttpclient();
			final HttpPost httpPost = new HttpPost(
					"https://api.voipservice.example/service/customer/verifypin");
			httpPost.setHeader("Content-Type", "application/json");
			JSONObject json = new JSONObject();

			json.put("hash", hashmd5);
			json.put("phoneNo", phoneNO);
			json.put("pin", pin);

			StringEntity se = new StringEntity(json.toString());
			httpPost.setEntity(se);

			// Execute HTTP Post Request

			HttpResponse response = httpclient.execute(httpPost);

			int responseCode = response.getStatusLine().getStatusCode();
			Log.e(TAG, "phoneNO " + phoneNO);
			// The body is read and discarded, which consumes the response content.
			EntityUtils.toString(response.getEntity());
			// Only 201 counts as success; any other status leaves the result false.
			if (responseCode == 201) {
				isValidLogin = true;

			}

		} catch (Exception e) {
			Log.e(TAG, ">>> Exception:+ checkLogin(,,)" + e);
			e.printStackTrace();
		}

		return isValidLogin;
	}

	/**
	 * On the text "error" (any case) it sets an error text and dismisses the dialog. The following
	 * block then still replaces that text with the raw message.
	 */
	@Override
	public void onLoadPreExecute(String messages) {
		if (messages.equalsIgnoreCase("error")) {
			if (dialog != null) {
				messageTV.setText("Error occured, Please try again later");
				dialog.dismiss();
			}
		}
		if (messageTV != null) {
			messageTV.setText(messages);
		}
	}

	/**
	 * On success it stores the SIP account, opens SliderActivity with the login flag and finishes.
	 * On failure it shows the message from the task.
	 */
	@Override
	public void onLoadPostExecute(String messages, boolean isSuccess) {
		mProgressDialog.dismiss();
		if (isSuccess) {
			if (dialog != null) {
				dialog.dismiss();
			}

			// Builds the same code-plus-stripped-number form that checkPIN sent, so that it can
			// serve as the SIP username.
			phoneNO = PhoneNumberUtils.stripSeparators(phoneNO);

			createOrUpdateSipAccount(this, phoneCode + phoneNO, verification_code);
			Intent i = new Intent(this, SliderActivity.class);
			i.putExtra("IS__IT_LOGIN_ASYN", true);
			startActivity(i);
			finish();
		} else {
			if (dialog != null) {
				dialog.dismiss();
			}
			MTAUtils.showAlertDialog(this, messages);
		}

	}

	/**
	 * Keeps a single SIP account in row 1. If row 1 holds a non-empty username and password that
	 * match the phone (ignoring case) and the code, nothing changes; any other values overwrite
	 * row 1. If either value is missing or empty, a new row is inserted. If both are present but
	 * the loaded id is not 1, neither branch runs.
	 */
	public static void createOrUpdateSipAccount(Context context, String phone, String veri_code) {

		try {
			Log.i(TAG, "build Account talkjockey");

			SipProfile account = getAccountById(context, 1);
			String userFromDb = null;
			if (account != null && account.getSipUserName() != null
					&& account.getSipUserName().length() > 0) {
				userFromDb = account.getSipUserName();
			}

			String passwordFromDb = null;
			if (account != null && account.getPassword() != null
					&& account.getPassword().length() > 0) {
				passwordFromDb = account.getPassword();
			}

			if (userFromDb != null && passwordFromDb != null
					&& account.id == 1) {

				if (phone.equalsIgnoreCase(userFromDb)
						&& veri_code.equals(passwordFromDb)) {
					Log.i(TAG,
							"buildAccount talkjockey same user login no change");

				} else {
					Log.i(TAG, "buildAccount talkjockey "
							+ "upating account...");
					account = prepareAccount(phone, veri_code);

					// Overwrites every column of row 1 with the new profile's values.
					updateSipContact(context, account, 1);

					ContentValues ncv = new ContentValues();
					ncv.put("android_group", "Starred in Android");

					context.getContentResolver()
							.update(ContentUris.withAppendedId(
									SipProfile.ACCOUNT_ID_URI_BASE, 1), ncv,
									null, null);

				}

			} else if (userFromDb == null || passwordFromDb == null) {
				Log.e(TAG, "buildAccount talkjockey "
						+ "creating new  account...");
				SipProfile newAccount = prepareAccount(phone, veri_code);

				// The insert returns the new row's URI, and parseId reads the id at its end.
				Uri uri = context.getContentResolver().insert(SipProfile.ACCOUNT_URI,
						newAccount.getDbContentValues());

				newAccount.id = ContentUris.parseId(uri);
				Log.e(TAG, "CREATED Account  account.id=" + newAccount.id);

				// The account must live under id 1, so recreate it there
				if (newAccount.id > 1) {

					// The null selection deletes every account row, not only the new one. The
					// profile is then re-inserted with FIELD_ID forced to 1, so later lookups by
					// id 1 find it.
					context.getContentResolver().delete(SipProfile.ACCOUNT_URI, null,
							null);

					ContentValues contentValues = newAccount
							.getDbContentValues();
					contentValues.put(SipProfile.FIELD_ID, 1);

					uri = context.getContentResolver().insert(SipProfile.ACCOUNT_URI,
							contentValues);
					newAccount.id = ContentUris.parseId(uri);
					Log.e(TAG, "RE CREATED  with id=1 Account  account.id="
							+ newAccount.id);

				}

				// "ADVANCED" is the same wizard name that prepareAccount stores. Its default
				// filters are attached to the new account id; a failure in newInstance falls to
				// the outer catch.
				WizardUtils.WizardInfo wizardInfo = WizardUtils
						.getWizardClass("ADVANCED");
				WizardIface wizard = (WizardIface) wizardInfo.classObject
						.newInstance();
				List<Filter> filters = wizard.getDefaultFilters(newAccount);
				if (filters != null) {
					for (Filter filter : filters) {
						filter.account = (int) newAccount.id;
						context.getContentResolver().insert(SipManager.FILTER_URI,
								filter.getDbContentValues());
					}
				}
				ContentValues ncv = new ContentValues();
				ncv.put("android_group", "Starred in Android");
				context.getContentResolver().update(
						ContentUris
								.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
										1), ncv, null, null);

				wizard.needRestart();

				Log.e(TAG, "Account created sucessfully Account uri= " + uri);

			}

		} catch (Exception e) {

			// Failures are only logged, and the caller gets no signal. Rows can be left partly
			// written, for example deleted but not re-inserted.
			Log.e("EXCEPTION IN SIP HOME  ", "");
			e.printStackTrace();
		}

	}

	/**
	 * Builds an unsaved profile. name becomes the display name, the username and the user part of
	 * acc_id. pwd is kept as a plain password for digest auth with realm "*", UDP and no proxies.
	 * The caller inserts or updates it.
	 */
	public static SipProfile prepareAccount(String name, String pwd) {
		SipProfile account = new SipProfile();
		Log.d(TAG, "begin of save ....");
		account.display_name = name;
		account.acc_id = name + " <sip:" + SipUri.encodeUser(name)
				+ "@" + "sip.voipservice.example"
				+ ">";
		account.reg_uri = "sip:sip.voipservice.example";
		account.realm = "*";
		account.username = name;
		account.data = pwd;
		account.scheme = SipProfile.CRED_SCHEME_DIGEST;
		account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		account.transport = SipProfile.TRANSPORT_UDP;
		account.proxies = null;
		account.wizard = "ADVANCED";

		return account;

	};

	/**
	 * Loads the row with that id using the full account projection; createOrUpdateSipAccount
	 * compares the result's username and password.
	 */
	public static SipProfile getAccountById(Context context, long id) {
		return SipProfile.getProfileFromDbId(context, id,
				DBProvider.ACCOUNT_FULL_PROJECTION);

	}

	/**
	 * Replaces the row's values with the profile's content values and returns the count of rows
	 * changed, which is 0 when no row has that id.
	 */
	public static int updateSipContact(Context context, SipProfile account, long id) {
		int rowsUpdated = context.getContentResolver().update(
				ContentUris
						.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id),
				account.getDbContentValues(), null, null);
		Log.d(TAG, "Update Sip contact : " + rowsUpdated);

		return rowsUpdated;

	}

	/**
	 * Each call builds a new non-cancelable dialog and replaces the dialog and messageTV fields,
	 * so the callbacks reach the latest one. The caller must show it.
	 */
	public Dialog getDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.login_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));

		// Custom dialog with a title and a message
		((TextView) dialog.findViewById(R.id.title))
				.setText("Configure Settings");
		messageTV = (TextView) dialog.findViewById(R.id.msg);
		messageTV.setText("Update settings started...");

		return dialog;
	}

}

/*
 * Runs a sign-up form that checks an email and password, sells a sign-up product through in-app
 * billing, and registers the account on a server. A tap on sign-up validates the form locally,
 * then CheckEmail asks the server about the address, and only a 200 reply starts the purchase of
 * SIGNUP_SKU. A successful purchase hands the email, password, signature and purchase JSON to
 * ValidateSignature, whose 201 reply starts LoginAsyncTask and sends an analytics transaction. The
 * instance fields emailAdress and pwdString, the one shared progressDialog, and the connectivity
 * flags sampled in onCreate and onResume tie these async steps together. checkLogin stores a login
 * response in preferences and in the static myAccountMap, and a static helper copies contact
 * emails into the local database.
 */
package com.calrador.talkjockey.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.api.service.APIService;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.InAppResult;
import com.calrador.talkjockey.billing.utils.Inventory;
import com.calrador.talkjockey.billing.utils.PurchaseItem;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateNewAccount extends Activity 
{
	private static final String TAG = "CreateNewAccount";
	private EditText emailAddressEditText;
	private EditText passwordEditText;
	/**
	 * Trimmed email address. The email TextWatcher and signUp update it, and the purchase callback
	 * and ValidateSignature.onPostExecute read it later, so it holds whatever was last typed when
	 * those callbacks run.
	 */
	private String emailAdress;
	/**
	 * Raw password, set only in signUp. The purchase callback later sends it to the signup
	 * endpoint, and the login task receives it after a 201 reply.
	 */
	private String pwdString;
	private String confirmPwdString;
	private EditText confirmPassword;
	private Button signUp, termsandconditions, regback;
	private CheckBox checkTerms;
	private Button emailAdressDelete,pwdDelete,confirmPwdDelete;
	
	private SharedPreferences  mPref ;
	/**
	 * One dialog shared by CheckEmail, ValidateSignature, LoginAsyncTask and the inventory
	 * re-query. Each caller sets its own message before showing it, because the previous text
	 * stays otherwise.
	 */
	private ProgressDialog progressDialog;
	
	public static boolean isSingoutClk = false;
	public static boolean isPinLogin = false;
	public static int httpResponseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
	private ProgressBar progressBar;
	/**
	 * Static, so it outlives this activity. checkLogin fills the keys FirstName, LastName, Pins,
	 * InBoundNumbers and PINS_DIDS_MAP. A later login overwrites each key without clearing the map
	 * first.
	 */
	public static HashMap<String, Object> myAccountMap = new HashMap<String, Object>();
	
	private ConnectivityManager conMan;
	/**
	 * Sampled only in onCreate and onResume, not when connectivity changes while the screen is
	 * open. The sign-up button and validatePurchase use them as a gate. is3g keeps its previous
	 * value when the device reports no mobile network.
	 */
	boolean isWifi, is3g;
	
	  String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
	  
	  /**
	   * The last successful purchase. sendDataToServer reads its order id and SKU for analytics
	   * after the server accepts the sign-up.
	   */
	  PurchaseItem jsonresponse;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate is calling");
        setContentView(R.layout.register_form);
        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The dialog cannot be cancelled, so it stays up until the running task or billing
        // callback dismisses it.
        progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");
		progressBar = (ProgressBar) findViewById(R.id.email_progressbar);
		conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null for a network type the device lacks, hence the null check
		// before isConnectedOrConnecting.
		isWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
			is3g = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.isConnectedOrConnecting();
		}
		signUp = (Button) findViewById(R.id.btnSignUp);
		checkTerms=(CheckBox)findViewById(R.id.checkTerms);
		termsandconditions = (Button)findViewById(R.id.btn_terms_conditions);
        emailAddressEditText = (EditText)findViewById(R.id.email_adress);
        passwordEditText = (EditText)findViewById(R.id.signup_Password);
        confirmPassword = (EditText)findViewById(R.id.confirm_password);
        emailAdressDelete = (Button)findViewById(R.id.email_adress_delete);
        pwdDelete = (Button)findViewById(R.id.pwd_delete);
        confirmPwdDelete = (Button)findViewById(R.id.confirm_pwd_delete);
        
        regback = (Button)findViewById(R.id.regback);
		
		regback.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	
		// Keeps emailAdress in sync on every edit. A non-empty field clears any error and shows
		// the delete button, and an empty field hides it.
		emailAddressEditText.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
			}

			@Override
			public void afterTextChanged(Editable s) 
			{				
			    emailAdress = emailAddressEditText.getText().toString().trim();
				if (emailAdress.length()>0) 
				{
					emailAddressEditText.setError(null);
					emailAdressDelete.setVisibility(View.VISIBLE);
				}
				else
				{
					emailAdressDelete.setVisibility(View.GONE);
				}
			}
		});
		
		// Clears a shown error as soon as the user touches a non-empty field. Returning false lets
		// the normal touch handling (cursor placement, keyboard) go on.
		emailAddressEditText.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{

				if (emailAddressEditText.getError()!=null) 
				{
					if (emailAddressEditText.length()>0) 
					{
						emailAddressEditText.setError(null);
						emailAdressDelete.setVisibility(View.VISIBLE);
					}	
				}	
				return false;	
			}
		});
		
		// Runs on both gaining and losing focus, because hasFocus is not checked. Each of the
		// three focus listeners hides the other two delete buttons. For example, moving from email
		// to password first runs this listener, which sets the email button by content and hides
		// the other two. The password listener then hides the email and confirm buttons, so only
		// the password button can stay visible.
		emailAddressEditText.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				pwdDelete.setVisibility(View.GONE);
				confirmPwdDelete.setVisibility(View.GONE);
				if (emailAddressEditText.length()!=0) 
				{
					emailAddressEditText.setError(null);
					emailAdressDelete.setVisibility(View.VISIBLE);
				}
				else
				{
					emailAdressDelete.setVisibility(View.GONE);
				}
				
			}
		});
		
		passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				
				confirmPwdDelete.setVisibility(View.GONE);
				emailAdressDelete.setVisibility(View.GONE);
				if (passwordEditText.length()!=0) 
				{
					passwordEditText.setError(null);
					pwdDelete.setVisibility(View.VISIBLE);
				}
				else
				{
					pwdDelete.setVisibility(View.GONE);
				}
				
			}
		});
		
		confirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				emailAdressDelete.setVisibility(View.GONE);
				pwdDelete.setVisibility(View.GONE);
				if (confirmPassword.length()!=0) 
				{
					confirmPassword.setError(null);
					confirmPwdDelete.setVisibility(View.VISIBLE);
				}
				else
				{
					confirmPwdDelete.setVisibility(View.GONE);
				}	
			}
			

		});
		
		// Same visibility rule as the email watcher, but the password is only captured later in
		// signUp.
		passwordEditText.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			    if (passwordEditText.length()>0) 
				{
					passwordEditText.setError(null);
					pwdDelete.setVisibility(View.VISIBLE);
				}
				else 
				{
					pwdDelete.setVisibility(View.GONE);
				}
			}
		});
		
		passwordEditText.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{

				if (passwordEditText.getError()!=null) 
				{
					if (passwordEditText.length()>0) 
					{
						passwordEditText.setError(null);
						pwdDelete.setVisibility(View.VISIBLE);
					}	
				}	
				return false;	
			}
		});
		
		confirmPassword.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) 
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				if (confirmPassword.length()>0) 
				{
					confirmPassword.setError(null);
					confirmPwdDelete.setVisibility(View.VISIBLE);
				}
				else 
				{
					confirmPwdDelete.setVisibility(View.GONE);
				}
			}
		});
		
		confirmPassword.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{

				if (confirmPassword.getError()!=null) 
				{
					if (confirmPassword.length()>0) 
					{
						confirmPassword.setError(null);
						confirmPwdDelete.setVisibility(View.VISIBLE);
					}	
				}	
				return false;	
			}
		});
		
		// Clearing the text fires afterTextChanged, which then hides this delete button because
		// the field is empty.
		emailAdressDelete.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				emailAddressEditText.getText().clear();
				
			}
		});
		
		pwdDelete.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				passwordEditText.getText().clear();
			}
		});
		
		confirmPwdDelete.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				confirmPassword.getText().clear();
			}
		});
		
		// Relies on the cached flags. With neither Wi-Fi nor mobile data marked connected, it
		// offers the Wi-Fi settings dialog instead of signing up.
		signUp.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (isWifi || is3g)
					signUp();
				else
					enableWifiSettings();
			}
		});
		
		termsandconditions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(getApplicationContext(), TermsAndConditions.class);
						startActivity(i);
			}
		});
		// Only checking the box hides the keyboard; unchecking does nothing here.
		checkTerms.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked){
					hideKeyboard();
					
				}
			}
		});
		// The billing helper must exist before CheckEmail can reach launchPurchaseFlow, and
		// onActivityResult forwards billing results to it.
		mHelper = SipHome.startSetUpInAppHelper(getApplicationContext());
		// Asks on every onCreate whether to fill the email field from the device's Google account.
		showPlayStoreAlert();
    }	

    /**
     * The Yes button opens the system Wi-Fi settings. When the user comes back, onResume re-reads
     * the connectivity flags so a second sign-up tap can proceed.
     */
    public void enableWifiSettings() 
	{
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		TextView lDialogTextView=new TextView(this);
		lDialogTextView.setAutoLinkMask(Linkify.ALL);
		lDialogTextView.setPadding(10, 10, 10, 10);
		lDialogTextView.setText(getString(R.string.wifi_text));
		builder.setCustomTitle(lDialogTextView)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() 
				{
					public void onClick(final DialogInterface dialog,final int id) {
						CreateNewAccount.this	.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						}
				})
				.setNeutralButton(getString(R.string.no),new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,final int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}
	
    public void showPlayStoreAlert() 
	{
    	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	alertDialog.setTitle("Alert");
	   	alertDialog.setMessage(getString(R.string.email_confirm_text));
	   	alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	   	{
	   		@Override
			public void onClick(DialogInterface dialog, int which) 
	   		{
	   			dialog.dismiss();
		   		AccountManager aManager = AccountManager.get(getApplicationContext());
				Account[] accounts = aManager.getAccountsByType("com.google");
				if (accounts.length != 0) 					
				{
				   Account acc = accounts[0];
				   Editable eText =  emailAddressEditText.getText();
		 		   eText.insert(0, acc.name);
	          	   } 
			}	     
		   	});
	   	alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() 
	   	{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}	     
	   	});
	   	alertDialog.create().show();		  			
	}
    
	private void signUp()
	{  
		Log.e(TAG,"signUp is called");		
		emailAdress = emailAddressEditText.getText().toString().trim();
		pwdString = passwordEditText.getText().toString();
		// The confirmation is trimmed before comparison, but pwdString is taken as typed.
		confirmPwdString = confirmPassword.getText().toString().trim();
		
		// Both passwords need at least 6 characters and the email must be non-empty before any
		// other check runs.
		if (emailAdress.length() > 0 && pwdString.length() >= 6 && confirmPwdString.length() >= 6)//chek the ids and patterns
		{
			if (emailAdress.matches(emailPattern))
			{
				if (pwdString.equals(confirmPwdString))
				{
					if(checkTerms.isChecked()){

					hideKeyboard();
					CheckEmail checkEmail = new CheckEmail();
					checkEmail.execute(emailAdress);
				
				}else{
					showAlert("please select the Accept Terms");
				}
				}
				else 
				{
					// The delete button is hidden while the error icon shows, presumably because
					// both use the field's right edge; the watchers and touch listener bring it
					// back once the user edits or touches the field.
					confirmPwdDelete.setVisibility(View.GONE);
					confirmPassword.setError(getString(R.string.password_mismatch));
					confirmPassword.requestFocus();
				}
			}
			else
			{
				emailAdressDelete.setVisibility(View.GONE);
				emailAddressEditText.setError(getString(R.string.invalid_email));
				emailAddressEditText.requestFocus();
			}
		}
		else
		{
			// Picks the first field at fault, in on-screen order: email, then password, then
			// confirmation.
			if (emailAdress.length() <= 0)
			{
				emailAddressEditText.setError(getString(R.string.email_addr_required));
				emailAddressEditText.requestFocus();
			}
			else if (pwdString.length() < 6)
			{
				pwdDelete.setVisibility(View.GONE);
				passwordEditText.setError(getString(R.string.password_required_min));
				passwordEditText.requestFocus();
			}
			else if (confirmPwdString.length() < 6) 
			{
				confirmPwdDelete.setVisibility(View.GONE);
				confirmPassword.setError(getString(R.string.password_required_min));
				confirmPassword.requestFocus();
			}	
		}
	}

    private void showAlert(final String msg)
    {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Alert");
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();			
			}
		});
		alertDialog.create().show();
	}
    
   /**
    * Re-sampling here updates the flags after the user returns from the Wi-Fi settings opened by
    * enableWifiSettings.
    */
   @Override
   protected void onResume() {
	   isWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
			is3g = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.isConnectedOrConnecting();
		}
	   
	   
	   
	   super.onResume();
   }
    /**
     * Sends the email as a query parameter and returns the HTTP status to onPostExecute. A 0
     * status means the request threw before any reply.
     */
    public class CheckEmail extends AsyncTask<String, Void, Integer> 
	{	
	
		@Override
		protected Integer doInBackground(String... params) 
		{
			// Stays 0 if execute throws, for example with no connection, and onPostExecute then
			// treats it as a network problem.
			int responceCode = 0;
			try 
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet("https://api.voicehub.example/voicehub/customer/checkemail?email="+params[0]);
				HttpResponse response = httpclient.execute(request);
				responceCode = response.getStatusLine().getStatusCode();
				Log.i(TAG, "responceCode: " + responceCode);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return responceCode;
		}

		@Override
		protected void onPreExecute() 
		{
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
			// The inline progress bar and the dialog show together, and the email delete button is
			// hidden until a reply arrives.
			progressBar.setVisibility(View.VISIBLE);
			emailAdressDelete.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Integer code)
		{
			progressDialog.dismiss();
			progressBar.setVisibility(View.GONE);
			// Status mapping: 402 marks the email as already registered; 200 starts the purchase;
			// 400 shows a bad-request alert; anything else, including 0, asks the user to check
			// the network.
			if (code == HttpStatus.SC_PAYMENT_REQUIRED) 
			{
				Log.i(TAG, "email status: exis");
				emailAddressEditText.requestFocus();
				emailAddressEditText.setError(getString(R.string.email_exist));
			}
			else if (code == HttpStatus.SC_OK) 
			{
				emailAdressDelete.setVisibility(View.VISIBLE);
				launchPurchaseFlow();
			}
			else if (code==HttpStatus.SC_BAD_REQUEST) 
			{
				emailAdressDelete.setVisibility(View.VISIBLE);
				showAlert("Bad Request While validating email");
			}
			else
			{
				emailAdressDelete.setVisibility(View.VISIBLE);
				showAlert("Please check your network");
			}
			
		}
	}
	
	/**
	 * Runs after a successful sign-up with params email, password and pin. With loginMode fixed at
	 * 0, doInBackground only starts APIService and returns false, and onPostExecute just dismisses
	 * the shared dialog.
	 */
	private class LoginAsyncTask extends AsyncTask<String, Void, Boolean>
	{
		private CreateNewAccount activity;
		private ProgressDialog progressDialog;
		
		public LoginAsyncTask(CreateNewAccount activity, ProgressDialog progress) 
		{
			this.activity = activity;
			progressDialog = progress;
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			Boolean isValidLogin = false;
			// loginMode is always 0, so only the service gets started
			int loginMode = 0;
			String configAPIKey = null;
			// This branch would call checkLogin and then create per-pin default settings for the
			// stored active pin.
			if (loginMode != 0) 
			{
				Log.i(TAG," configAPIKey: "+configAPIKey);
				if (configAPIKey == configAPIKey) 
				{
					isValidLogin = checkLogin(params[0], params[1], params[2]);			
					Log.i(TAG," isValidLogin "+isValidLogin);			
	
					if (isValidLogin)
					{
						String activePin = mPref.getString(getString(R.string.pref_active_pin_key), null);
						Log.i(TAG,"activePin: "+activePin);
						if (activePin != null) 
						{
							String myCallerId = mPref.getString(getString(R.string.pref_mycaller_id_key), null);
							String userName = null;
							// The caller id counts as a user name only if it contains at least one
							// digit. For example, "abc1" passes and "abc" does not.
							if (myCallerId != null && myCallerId.matches(".*\\d.*")) 
							{
								userName = myCallerId;
							}
							Log.i(TAG,"myCallerId: "+userName);
							setUserSettingValues(activePin);
							
						}				
					}
				}
			}
			else
			{
				startService();
			}
			return isValidLogin;
		}

		@Override
		protected void onPreExecute() 
		{
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean headerCode) 
		{
			progressDialog.dismiss();
		} 
	}
	
	/**
	 * Posts email, password and pin as a form. On status 200 it commits the raw response,
	 * credentials and login mode to preferences, then parses names, pins and DIDs into preferences
	 * and myAccountMap. The result is true once the first commit is done, even if the later JSON
	 * parsing throws. Any exception before that returns false.
	 */
	public boolean checkLogin(String lUserName, String password,String loginPin)
	{   
		boolean isValidLogin = false;
		// Read before the request so each pin in the reply can be compared with the pin that was
		// active before this login.
		String activePin = mPref.getString(getString(R.string.pref_active_pin_key), null);
		try 
		{		
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://api.voicehub.example/voicehub/customer/login");
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", lUserName));
			nameValuePairs.add(new BasicNameValuePair("password", password));			
			nameValuePairs.add(new BasicNameValuePair("pin", loginPin));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httpPost);
			int responceCode = response.getStatusLine().getStatusCode();
			Log.i(TAG, "responceCode: " + responceCode);
			String responseString = EntityUtils.toString(response.getEntity());
			if(responceCode == HttpStatus.SC_OK)
			{
				Editor edit = mPref.edit();			
				edit.putString("PREF_MY_ACCOUNT_DATA_KEY", responseString);
				// The password is kept only for an email login (no pin) while the
				// save-account-info preference is true, and it defaults to true when unset. In
				// every other case the saved password is cleared.
				if(loginPin == null && mPref.getBoolean(getString(R.string.pref_save_account_info_key), true))
				{
					edit.putString(getString(R.string.pref_save_pwd_key), password);				
				}else{
					edit.putString(getString(R.string.pref_save_pwd_key), null);	
				}	
				edit.putBoolean(getString(R.string.pref_registration_status_key), false);
			
				// A pin login is one where both user name and password are null. The stored
				// password becomes the pin's last four characters, so pin "12345678" gives "5678".
				// A pin shorter than four characters makes substring throw, and the method returns
				// false.
				if (lUserName == null && password == null && loginPin != null) 
				{
					String logInUserName = loginPin + "@pinlogin.example";
					// Defaults are reset only when this pin login differs (ignoring case) from the
					// stored login user name.
					if(!mPref.getString(getString(R.string.pref_login_username_key), "").equalsIgnoreCase(logInUserName)){
						setDefaultValues(edit);
					}
					String pwd = loginPin.substring(loginPin.length()-4);
					edit.putString(getString(R.string.pref_login_username_key), logInUserName);
					edit.putString(getString(R.string.pref_passwd_key), pwd);
					
					edit.putString(getString(R.string.pref_last_login_user), "");
					edit.putString(getString(R.string.pref_last_login_pin), loginPin);
					isPinLogin = true;
				}else{
					// For an email login, credentials and defaults are rewritten only when the
					// user differs (ignoring case) from the last one. The same user logging in
					// again keeps the existing values.
					if(!mPref.getString(getString(R.string.pref_last_login_user), "").equalsIgnoreCase(lUserName)){
						setDefaultValues(edit);
						edit.putString(getString(R.string.pref_last_login_user), lUserName);
						edit.putString(getString(R.string.pref_login_username_key), emailAdress);
						edit.putString(getString(R.string.pref_passwd_key), password);
						edit.putString(getString(R.string.pref_last_login_pin), "");
						isPinLogin = false;
					}
				}
				// Committed before parsing, so the credentials persist even if the pin data below
				// is malformed.
				edit.commit();
				// Set before parsing. A parse error caught below still leaves the result true.
				isValidLogin = true;
				
				JSONObject json = (JSONObject)new JSONTokener(responseString).nextValue();
				String mFirstName = json.getString("firstName");
				myAccountMap.put("FirstName", mFirstName);
				Log.i(TAG, "mFirstName: "+ mFirstName);
				
				String mLastName = json.getString("lastName");
				myAccountMap.put("LastName", mLastName);
				Log.i(TAG, "mLastName: "+ mLastName+ "objHashMap: "+ myAccountMap.put("LastName", mLastName));
				
				 
				 // "pins" may be an array or a single object. Inside each pin, "did" may be an
				 // array, an object (stored as its JSON text) or a plain value, and each branch
				 // handles all three forms.
				 JSONArray jsonPins = json.optJSONArray("pins");
				 JSONArray jsonDids = null;
				 JSONObject jsonPin = null;
				 JSONObject jsonDid = null;
				 String pin = null;
				 String tempPin = null;
				 String tempDid = null;
				 List<String> pins = new ArrayList<String>();
				 List<String> dids = new ArrayList<String>();

				 Map<String, List<String>> pinsDidMap = new HashMap<String, List<String>>();

				 List<String> didsForPin = null;
				 if (jsonPins != null) 
				 {
					 for(int ii=0; ii<jsonPins.length(); ii++)
					 {
						 // A fresh list per pin. pinsDidMap maps each pin to its own DIDs, while
						 // dids gathers every DID of every pin in reply order.
						 didsForPin = new ArrayList<String>();
						 JSONObject tempJson = (JSONObject)jsonPins.get(ii);
						 tempPin = tempJson.getString("pin");
						 pins.add(tempPin);
						 jsonDids = tempJson.optJSONArray("did");
						 
						 if (jsonDids != null)
						 {
							 for(int i=0; i<jsonDids.length(); i++)
							 {
								 tempDid = jsonDids.getString(i);
								 Log.i(TAG, "tempDid"+ tempDid);
								 dids.add(tempDid);
								 didsForPin.add(tempDid);
							 }
						 }
						 else 
						 {
							 jsonDid = tempJson.optJSONObject("did");
							 if (jsonDid != null) 
							 {
								 tempDid = jsonDid.toString();
							 }
							 else
							 {
								 tempDid = tempJson.getString("did");
							 }
							 Log.i(TAG, "multiple pins tempDid: "+ tempDid);
							 dids.add(tempDid);
							 didsForPin.add(tempDid);
						 }
						 
						 pinsDidMap.put(tempPin, didsForPin);					 
						 
						 // A pin equal (ignoring case) to the stored active pin may replace the
						 // caller id through checkingIsDidChanged. Any other pin clears the
						 // caller-id summary. This runs for every pin, so with several pins the
						 // summary is cleared whenever one of them is not the active pin.
						 if (activePin != null && activePin.equalsIgnoreCase(tempPin)) 
						 {							 
							 checkingIsDidChanged(didsForPin);
							 Log.i(TAG, "active pin alreday set");
						 }
						 else
						 {
							 edit.putString(getString(R.string.pref_mycaller_id_summary), null);
						 }						 
					 }
					 edit.commit();
				 }
				 else 
				 {
					 // A single pin object becomes the active pin. The first entry of a "did"
					 // array sets both caller id and summary, while a non-array did sets only the
					 // caller id. If "pins" is missing altogether, jsonPin is null and the
					 // exception is caught below, with the result already true.
					 jsonPin = json.optJSONObject("pins");
					 pin = jsonPin.getString("pin");
					 edit.putString(getString(R.string.pref_active_pin_key), pin);
					 pins.add(pin);
					 jsonDids = jsonPin.optJSONArray("did");
					 if (jsonDids != null) 
					 {
						 for (int i = 0; i < jsonDids.length(); i++) 
						 {
							 tempDid = jsonDids.getString(i);
							 Log.i(TAG, "tempDid"+ tempDid);
							 if (i == 0)
							 {
								 edit.putString(getString(R.string.pref_mycaller_id_key), tempDid);
								 edit.putString(getString(R.string.pref_mycaller_id_summary), tempDid);
							 }
							 dids.add(tempDid);
						}
					 }
					 else 
					 {
						 jsonDid = jsonPin.optJSONObject("did");
						 if (jsonDid != null) {
							 tempDid = jsonDid.toString();
						 }
						 else
						 {
							 tempDid = jsonPin.getString("did");
						 }
						 Log.i(TAG, "single pin Did: "+ tempDid);
						 dids.add(tempDid);
						 edit.putString(getString(R.string.pref_mycaller_id_key), tempDid);
					 }
					
					 // Here the map value is the same list object stored under InBoundNumbers, so
					 // changes to one show in the other.
					 pinsDidMap.put(pin, dids);
					 edit.commit();				 
				 }				
				 myAccountMap.put("Pins", pins);
				 myAccountMap.put("InBoundNumbers", dids);
				 myAccountMap.put("PINS_DIDS_MAP", pinsDidMap);
			}
			
		} 
		catch (Exception e) 
		{
			Log.e(TAG,">>> Exception:+ checkLogin(,,)"+e);
			e.printStackTrace();
		}
		return isValidLogin;
	}
	
	/**
	 * Leaves preferences alone when no caller id is stored or when the stored one is still in the
	 * list. Otherwise the first DID becomes both the user name and the caller id. For example,
	 * stored "111" with list ["222","333"] yields "222". The list must be non-empty in that case
	 * for get(0).
	 */
	public void checkingIsDidChanged(List<String> dids) 
	{		
		String myCallerId = mPref.getString(getString(R.string.pref_mycaller_id_key), null);
		if (myCallerId != null && dids != null)
		{
			if (!dids.contains(myCallerId)) 
			{
				String did = dids.get(0);
				Editor edit = mPref.edit();			
				edit.putString(getString(R.string.pref_username_key), did);
				edit.putString(getString(R.string.pref_mycaller_id_key), did);
				edit.commit();
			}			
		}		
	}

    /**
     * Created in onCreate; every purchase, consume and inventory call below goes through it.
     */
    InAppHelper mHelper;
    /** The product bought to sign up (the store's $1 credit product). */
    static final String SIGNUP_SKU = "com.calrador.sip.usd1";
    
    /**
     * Non-failure results start server validation (only for response 0) and always request
     * consumption of the purchase. For a failure, response 7 re-queries the inventory so the owned
     * SIGNUP_SKU can be consumed and the purchase relaunched. The other listed codes show a toast,
     * and unlisted codes are ignored.
     */
    InAppHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new InAppHelper.OnIabPurchaseFinishedListener() 
	{
	    public void onIabPurchaseFinished(InAppResult result, PurchaseItem purchase) 
	    {
	    			
	    	if (result.isFailure()) 
	    	{	
	    		if (result.getResponse() == -1005) 
    			{
    				Toast.makeText(getApplicationContext(), "canceled SignUp", Toast.LENGTH_SHORT).show();
    			}
    			else if (result.getResponse() == 7)
    			{
					// The dialog stays up through the inventory query. mGotInventoryListener
					// dismisses it on failure, ownedConsumeFinishedListener on completion.
					progressDialog.setMessage("please wait...");
					progressDialog.show();
    				mHelper.queryInventoryAsync(mGotInventoryListener);   				
    			}
    			else if (result.getResponse() == -1008) 
    			{
    				Toast.makeText(getApplicationContext(), "UnKnown Error.", Toast.LENGTH_SHORT).show();
    			}
    			else if (result.getResponse() == -1003) 
    			{
    				Toast.makeText(getApplicationContext(), "Signature verification failed for sku: "+purchase, Toast.LENGTH_SHORT).show();
    			}
				else if (result.getResponse() == -1002) 
				{
					Toast.makeText(getApplicationContext(), "Failed to parse purchase data.", Toast.LENGTH_SHORT).show();
				}
				else if (result.getResponse() == -1006) 
				{
					Toast.makeText(getApplicationContext(), "Unknown purchase response.", Toast.LENGTH_SHORT).show();
				}
	    	}
	        else
	        {
	        	if (result.getResponse() == 0)
	        	{
	        		Log.d(TAG, "PurchaseItem successful.");	
	        		// Uses the instance fields captured by signUp, not the purchase's own data,
	        		// for the account email and password.
	        		validatePurchase(emailAdress, pwdString, purchase.getSignature(), purchase.getOriginalJson());
	        		// sendDataToServer later reads the order id and SKU from this purchase.
	        		jsonresponse = purchase; 
	        		
	        	}
	        	
	        	// Consumption is requested for every non-failure result, whether or not the
	        	// response was 0.
	        	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	        	 
	        }
	    }
    };
    
    /**
     * Only the three listed failure codes show the helper's message, and other failures pass
     * silently. Success is only logged, because sign-up continues through ValidateSignature.
     */
    InAppHelper.OnConsumeFinishedListener mConsumeFinishedListener = new InAppHelper.OnConsumeFinishedListener() 
	{
	    public void onConsumeFinished(PurchaseItem purchase, InAppResult result) 
	    {
	    	if (result.isFailure()) 
		    {
	    		if (result.getResponse() == -1010) 
	    		{
	    			Toast.makeText(getApplicationContext(), ""+result.getMessage(), Toast.LENGTH_SHORT).show();
	    		}
	    		else if (result.getResponse() == -1007)
	    		{
					Toast.makeText(getApplicationContext(), ""+result.getMessage(), Toast.LENGTH_SHORT).show();
	    		}
				else if (result.getResponse() == -1001) 
				{
					Toast.makeText(getApplicationContext(), ""+result.getMessage(), Toast.LENGTH_SHORT).show();
				} 
		    }
		    else
		    {
		    	Log.d(TAG, "ConsumeItem successful.");	
		    } 
	    }
    };
    
    /**
     * On success, the owned SIGNUP_SKU from the inventory is consumed with
     * ownedConsumeFinishedListener. On failure, only the dialog is closed and the user must tap
     * sign-up again.
     */
    InAppHelper.QueryInventoryFinishedListener mGotInventoryListener = new InAppHelper.QueryInventoryFinishedListener() 
	{
	    public void onQueryInventoryFinished(InAppResult result, Inventory inv) 
	    {
	        if (result.isFailure()) 
	        {	 
	        	progressDialog.dismiss();
	        }
	        else
	        {
	        	mHelper.consumeAsync(inv.getPurchase(SIGNUP_SKU), ownedConsumeFinishedListener);
	        }
	             
	    }
    };
    
    /**
     * Closes the dialog shown by the response-7 path. A successful consume relaunches the
     * purchase, so the sequence runs purchase, response 7, inventory query, consume, and purchase
     * again.
     */
    InAppHelper.OnConsumeFinishedListener ownedConsumeFinishedListener = new InAppHelper.OnConsumeFinishedListener() 
	{
	    public void onConsumeFinished(PurchaseItem purchase, InAppResult result) 
	    {
	    	progressDialog.dismiss();
	    	if (result.isFailure()) 
		    {
	    		if (result.getResponse() == -1010) 
	    		{
	    			Toast.makeText(getApplicationContext(), ""+result.getMessage(), Toast.LENGTH_SHORT).show();
	    		}
	    		else if (result.getResponse() == -1007)
	    		{
					Toast.makeText(getApplicationContext(), ""+result.getMessage(), Toast.LENGTH_SHORT).show();
	    		}
				else if (result.getResponse() == -1001) 
				{
					Toast.makeText(getApplicationContext(), ""+result.getMessage(), Toast.LENGTH_SHORT).show();
				}		   
		    }
		    else
		    {
		    	launchPurchaseFlow();
		    	Log.d(TAG, "ConsumeItem successful.");	
		    } 	    
	    }
    };
    
    /**
     * Forwarding lets the helper finish the purchase started with request code 10001 and call
     * mPurchaseFinishedListener. Without it the purchase result never reaches this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        mHelper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Posts email, password, purchase signature and purchase JSON as a JSON body to the signup
     * endpoint. It uses 20-second connect and read timeouts and returns the HTTP status, or 0 if
     * anything throws.
     */
    public class ValidateSignature extends AsyncTask<String, Void, Integer> 
	{
		Activity ctx;
		
	    public ValidateSignature(CreateNewAccount newAccount)
	    {
			this.ctx = newAccount;
	    }
	    
	    @Override
	    protected void onPreExecute() 
	    {	
	    	progressDialog.setMessage("validating purchase...");
			progressDialog.show();
	    }
	    
	    @Override
		protected Integer doInBackground(String... params) 
		{
	    	int responseCode = 0;
	    	try 
		    {
				HttpParams httpParameters = new BasicHttpParams();
				JSONObject json = new JSONObject();
				
			    int timeoutConnection = 20000;
			    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			    int timeoutSocket = 20000;
			    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			    HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost("https://api.voicehub.example/voicehub/customer/signup");  
			
				json.put("email", params[0]);
				json.put("password", params[1]);	
				json.put("signature", params[2]);	
				json.put("purchasedData", params[3]);
				
				httpPost.addHeader("content-type", "application/json");
				StringEntity se = new StringEntity(json.toString()); 
				httpPost.setEntity(se);
				HttpResponse response = httpclient.execute(httpPost); 
				responseCode = response.getStatusLine().getStatusCode();
				Log.i(TAG, "responseCode: "+ responseCode);					
			}
		    catch (Exception e) 
		    {
				Log.e(TAG, ">>> Exception:+ checkPlanCode(,,)"+ e);
				e.printStackTrace();
			}	    	
			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer responseCode) 
		{
			progressDialog.dismiss();
			// 201 continues to login and analytics; 401 and 500 get specific alerts; any other
			// code, including 0 from an exception, shows "Unknown Error".
			if (responseCode == HttpStatus.SC_CREATED) 
			{
				// Resets the text left as "validating purchase..." before LoginAsyncTask shows the
				// same dialog again.
				progressDialog.setMessage("Please wait...");
				LoginAsyncTask loginTask = new LoginAsyncTask(CreateNewAccount.this, progressDialog);
				// A null pin marks this as an email login for the login task.
				loginTask.execute(emailAdress, pwdString, null);
				sendDataToServer();
				
			 }
			 else if (responseCode == HttpStatus.SC_UNAUTHORIZED) 
			 {
			    showAlert("UnAuthorized data found. Please make a valid purchase");
			 }
			 else if (responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) 
			 {
				showAlert("Internal server error. Please contact Support Team");
			 }
			 else 
			 {
				showAlert("Unknown Error");				 
			 }
		 }
	}
    
	/**
	 * Checks the cached connectivity flags only; it does not re-query the connectivity service.
	 */
	private void validatePurchase(String username, String pwd, String sig, String purchasejson) 
	{

		if (isWifi || is3g)
		{
			ValidateSignature recharge = new ValidateSignature(this);
			recharge.execute(username, pwd, sig, purchasejson);
		} 
		else 
		{
			showAlert("No network connection. Please Contact Support Team");
		}

	}
	/**
	 * The purchase starts only when the helper reports billing support. The request code 10001
	 * comes back through onActivityResult.
	 */
	public void launchPurchaseFlow()
    {
	    if (!InAppHelper.isBillingSupported()) 
	    {
			Toast.makeText(this, "This device is not supporting to inApp purchase", Toast.LENGTH_SHORT).show();
	    } 
	    else
	    {
	    	mHelper.launchPurchaseFlow(this, SIGNUP_SKU, 10001, mPurchaseFinishedListener);
	    }
    } 
    
    /**
     * super.onBackPressed finishes this activity, and LoginActivity is then started. The in-screen
     * back button (regback) only finishes and opens nothing.
     */
    @Override
	public void onBackPressed() 
	{
    	super.onBackPressed();
    	Intent intent = new Intent(this, LoginActivity.class);
   	    startActivity(intent);
		finish();
	}
	
	/**
	 * Any view's window token identifies the same window, so confirmPassword's token hides the
	 * keyboard whichever field has focus.
	 */
	private void hideKeyboard() 
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);
	}
	
	/**
	 * Turns the call options on and clears the active pin and caller id. It commits the editor it
	 * is given, so anything the caller has already put on that editor is written at this point
	 * too.
	 */
	private void setDefaultValues(Editor edit)
	{
		edit.putBoolean(getString(R.string.pref_show_caller_id_key), true);	
		edit.putBoolean(getString(R.string.pref_accept_inbound_calls_key), true);	
		edit.putBoolean(getString(R.string.pref_show_caller_id_key), true);	
		edit.putBoolean(getString(R.string.pref_use_3G_when_no_wify_key), true);
		edit.putBoolean(getString(R.string.pref_cellular_fallback_key), true);
		edit.putString(getString(R.string.pref_active_pin_key), null);
		edit.putString(getString(R.string.pref_mycaller_id_key), null);
		edit.commit();
	}

	/**
	 * Stores the pin's settings under a key equal to the pin itself, as a JSON array of four
	 * booleans in the order receive calls, calling on 3G, cellular fallback, remember login. All
	 * four start true, giving "[true,true,true,true]", and only when that pin has no entry yet.
	 */
	public void setUserSettingValues(String activepin) 
	{
		Editor edit = mPref.edit();
		if (activepin != null && mPref.getString(activepin, null) == null)
		{
			Log.i(TAG, "set the defualt settings at first time login.");
			JSONArray jsonArray = new JSONArray();
			UserSettings userSettings = new UserSettings(true, true, true, true);
			jsonArray.put(userSettings.isReceiveCalls());
			jsonArray.put(userSettings.isCallingOn3g());
			jsonArray.put(userSettings.isCellularFallbak());
			jsonArray.put(userSettings.isRememberLogin());				
			edit.putString(activepin, jsonArray.toString());
			edit.commit();
		}			
	}
	
	/**
	 * Cancels every notification this app has posted before starting APIService.
	 */
	private void startService() 
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		Intent service = new Intent(this, APIService.class);
		startService(service);
	}
	
	/**
	 * Shows a fixed login-failure message with an OK button that only dismisses it.
	 */
	public void showAlertDialog() 
	{
		 String message =getString(R.string.logintext);
	     Log.e(TAG, "Login Failed");
	     AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
         alertDialog.setTitle(getString(R.string.errortext));
         alertDialog.setIcon(R.drawable.exclamation);
         alertDialog.setMessage(message);
         alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() 
         {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();		    							
			}
		});
         alertDialog.create().show();
	}
	
	/**
	 * Runs on a new thread so contact queries stay off the caller's thread. It first deletes all
	 * stored emails, then inserts one row per contact email containing "@". A contact with several
	 * emails produces several rows sharing its contact id.
	 */
	public static void inserContactsIds(final Context ctxt)
	{
		 Log.i(TAG, "start email insertion....");
		 new Thread() 
		 {
		        public void run()
		        {
		        	TalkJockeyDBHelper.getInstance().deleteAllEmails();
		   		 	ContentResolver cr = ctxt.getContentResolver();
		   		 	Cursor groupCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null,null, null);
		   		 	try 
		   		 	{
		   		 		// Each contact needs its own email query, keyed by contact id, and each
		   		 		// child cursor is closed in its finally block.
		   		 		while (groupCursor != null && groupCursor.moveToNext()) 
		   		 		{
		   		 			String id = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Contacts._ID));
		   		 			String name = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		   		 
		   		 			Cursor childCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID+ " = ?",new String[] { id },null);
		   		 			try 
		   		 			{
		   		 				while (childCursor != null && childCursor.moveToNext()) 
			   		 			{
		   		 					String email = childCursor.getString(childCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
		   		 					if(email.contains("@"))
		   		 					{
		   		 						ContentValues cv = new ContentValues();
			   		 					cv.put("_id",id);
			   		 					cv.put("display_name",name);
			   		 					cv.put("data1",email);
			   		 					TalkJockeyDBHelper.getInstance().insertEmails("email_ids", cv);
		   		 					}
			   		 			}	
		   		 			}
		   		 			finally 
		   		 			{
		   		 				if (childCursor != null) 
		   		 				{
		   		 					childCursor.close();
		   		   	  			}
		   		 			}  	 
		   		 		}
		   		 	} 
		   		 	catch (Exception e) 
		   		 	{
		   		 		e.printStackTrace();
		   		 	}
		   		 	finally 
		   		 	{
		   		 		if (groupCursor != null) 
		   		 		{
		   		 			groupCursor.close();
		   		 		}
		   		 	}
		        }
		 }.start();
	}

	/**
	 * Sends an analytics transaction with zero revenue, tax and shipping, plus one item at price
	 * 2.0 and quantity 1, both keyed by the purchase's order id. Any exception is printed and
	 * ignored, so analytics cannot interrupt the sign-up flow.
	 */
	private void sendDataToServer() 
	{
		try 
	 	{
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			if(easyTracker != null)
			{
				easyTracker.send(MapBuilder.createTransaction(jsonresponse.getOrderId(), "Google-app Store", 0.0, 0.0, 0.0, "USD").build());
				
				easyTracker.send(MapBuilder.createItem(jsonresponse.getOrderId(), "android."+jsonresponse.getSku(), jsonresponse.getSku(), "android signup", 2.0, 1l, "USD").build());
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Android calls this only for configuration changes the activity declares it handles. Here it
	 * just defers to the default behaviour.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);  
	}
}

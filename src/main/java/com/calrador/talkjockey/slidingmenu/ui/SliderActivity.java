/*
 * Hosts the app's main screen: a sliding menu whose entries swap fragments into one content area,
 * and title-bar buttons whose visibility depends on the chosen entry. onCreate starts and binds
 * the SIP service and enables or disables SIP account 1 from the 3G preference and the connection
 * type. It also registers two receivers, shows the dialer, and starts a balance fetch and a push
 * registration when a network is available. Background tasks fetch the balance, rebuild the free
 * contacts table and sign out, each reporting back in onPostExecute on the UI thread. Static
 * fields let other classes reach this activity, its balance view and the purchase helper.
 */
package com.calrador.talkjockey.slidingmenu.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.utils.DialingFeedback;
import com.normetix.utils.PreferencesWrapper;
import com.google.android.gcm.GCMRegistrar;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.WUUtils;
import com.calrador.talkjockey.api.service.APIService;
import com.calrador.talkjockey.api.service.ContactsUpdateService;
import com.calrador.talkjockey.api.service.NetworkChangeReceiver;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.InAppResult;
import com.calrador.talkjockey.model.Contact;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.ui.BuyCreditFragment;
import com.calrador.talkjockey.ui.FreeContactsActivty;
import com.calrador.talkjockey.ui.FreeContactsFragment;
import com.calrador.talkjockey.ui.FreeContactsLogDB;
import com.calrador.talkjockey.ui.RatesFragment;
import com.calrador.talkjockey.ui.SettingsFragment;
import com.calrador.talkjockey.ui.dialpad.DialerFragment;
import com.calrador.talkjockey.ui.logs.CallHistoryFragment;
import com.calrador.talkjockey.ui.messages.MessagesFragment;
import com.calrador.talkjockey.ui.referfriend.TellMyFriendsActivity;
import com.calrador.talkjockey.utils.Networking;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SliderActivity extends FragmentActivity implements View.OnClickListener{

	MainLayout mainLayout;
	ImageView btMenu;
	private ListView lvMenu;
	TextView tvTitle;
	private String[] lvMenuItems;
	public static TextView balance_textview = null;
	private static final String TAG = "SliderActivity";
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no activity
	 * exists.
	 */
	private static SliderActivity instance = null;
	public static InAppHelper mHelper;
	Contact mContact;
	/**
	 * False during onCreate's first selection, so the dialer appears without toggling the menu.
	 * The first list click sets it true, and nothing here resets it, so every later selection
	 * toggles the menu.
	 */
	private boolean fromOnMenuItem = false;
	public static int CALL_STATUS = 0;
	private JSONArray contacts;
	public ImageView compose;
	public ImageView inviteWhite;
	public ImageView removeAllHistory;
	public String phoneNO;
	private static String currCon = "";
	public boolean isItFromLoginAsunc = false;
	
	/**
	 * Returns the instance
	 * 
	 * @return the current instance, or null once destroyed
	 */
	public static SliderActivity getInstance() {
		return instance;
	}

	/**
	 * Index of the entry whose fragment is shown. It becomes -1 after sign out is chosen or the
	 * activity is destroyed, so any entry then counts as a new choice.
	 */
	private static int selectedPosition ;
	/**
	 * Set once binding completes and null after a disconnect, so callers test it for null before
	 * calling sipStop.
	 */
	private ISipService service;  
	private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
	private PreferencesWrapper prefsWrapper;
	private DialingFeedback dialFeedback;
	/**
	 * Bound in onCreate and unbound in onDestroy. It only converts the binder into the ISipService
	 * interface.
	 */
	private ServiceConnection connection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        service = ISipService.Stub.asInterface(binder);
	    }
	    public void onServiceDisconnected(ComponentName className) {
	        service = null;
	    }
	};
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    instance = this;
	    mContact = new Contact();
	    
	    startSipService();
	    // Account 1 is enabled when the "use_3g_in" preference is on or the connection type is
	    // "wifi", and disabled otherwise. For example, with 3G off on a mobile connection,
	    // enableOrDisableAccount(false) runs.
	    if (SipConfigManager.getPreferenceBooleanValue(this, "use_3g_in")) {
			enableOrDisableAccount(true);
		} else if(Networking.getConnectionType(this).equalsIgnoreCase("wifi")) {
			enableOrDisableAccount(true);
		} else {
			enableOrDisableAccount(false);
		}
	    
	    Intent i = getIntent();
		if(i != null){
			isItFromLoginAsunc = i.getBooleanExtra("IS__IT_LOGIN_ASYN", false);
		}
		// The contacts update service starts unless the launching intent carries
		// "IS__IT_LOGIN_ASYN" set to true; a missing extra counts as false.
		if(!isItFromLoginAsunc){
			startService(new Intent(SliderActivity.this, ContactsUpdateService.class));	
		}
	    mainLayout = (MainLayout) getLayoutInflater().inflate(R.layout.sliding_menu_tj,
				null);
	    setContentView(mainLayout);
	    // Each receiver registered here has a matching unregisterReceiver call in onDestroy.
	    registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.calrador.talkjockey.DISPLAY_MESSAGE"));
	    // Apps targeting API 24+ get CONNECTIVITY_ACTION only through a registered receiver
	    registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    // Used by LogoutAsyncTask for the whole sign out. It cannot be cancelled, so the user
	    // cannot dismiss it partway.
	    progressDialog = new ProgressDialog(SliderActivity.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");
	    // Each index in this array must match a case in onMenuItemClick. The text before "-:-" in
	    // an entry becomes the screen title.
	    lvMenuItems = getResources().getStringArray(R.array.menu_items);
	    lvMenu = (ListView) findViewById(R.id.activity_main_menu_listview);
	    SliderAdapter sliderAdapter = new SliderAdapter(this, lvMenuItems);
	    lvMenu.setAdapter(sliderAdapter);
	    btMenu = (ImageView) findViewById(R.id.menu_slider);
	    btMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard, if it is up, before the menu slides.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			     if(imm.isAcceptingText()) {
			         imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			     } 
				toggleMenu(v);
			}
	    });
	    tvTitle = (TextView) findViewById(R.id.activity_main_content_title);
	    TextView phoneTV =  (TextView) findViewById(R.id.phone_number);
 	    balance_textview= (TextView) findViewById(R.id.balance);
 	    compose= (ImageView) findViewById(R.id.compose_btn);
 	    inviteWhite= (ImageView) findViewById(R.id.invite_friends);
        removeAllHistory= (ImageView) findViewById(R.id.remove_history);
        compose.setOnClickListener(this);
        inviteWhite.setOnClickListener(this);
        removeAllHistory.setOnClickListener(this);
		
		/** 
		 * get phone number
		 */
		String logInPhoneNO = TalkJockeyApplication.mPref.getString(getString(R.string.pref_last_login_phone_number), "");
    	String countryPhoneCode = TalkJockeyApplication.mPref.getString(getString(R.string.pref_last_login_country_phone_code), "");
		// The code and number are joined with no separator here, but with a space for display. For
		// example, "44" and "7700" give phoneNO "447700" and the label "44 7700".
		phoneNO = countryPhoneCode + (logInPhoneNO);
    	
    	phoneTV.setText(countryPhoneCode + " " + (logInPhoneNO));
 	    
	    lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				fromOnMenuItem = true;
				onMenuItemClick(parent, view, pos, id);
			}
		});
		// Shows the dialer at position 0 on start. fromOnMenuItem is still false, so the
		// same-position check is skipped and the menu is not toggled.
		onMenuItemClick(null, null, 0, 0);
		selectedPosition = 0;
	    
		/**
		 * check network to get balance
		 */
		if(Networking.isNetworkAvailable(this)){
			new BalanceRequest().execute();
		}
		
		/**
		 * check network to register push notification
		 */
		registerPush();
		
	    /* Service start */
	    Intent serviceIntent = new Intent("com.normetix.service.SipService");
		serviceIntent.setPackage(getPackageName());
		bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		if (prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(this);
		}
		if(dialFeedback == null) {
			dialFeedback = new DialingFeedback(this, false);
		}
		dialFeedback.resume();
	    
	    
	  }
	/**
	 * registers the push notification by checking user's network
	 */
	private void registerPush() {
		if(Networking.isNetworkAvailable(this)){
			new PushRegistrationTask().execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 10001 belongs to the in-app purchase helper, which must already be created
	    // by startSetUpInAppHelper. Any other result goes on to the fragment that asked for it.
	    if (requestCode == 10001) 
		mHelper.handleActivityResult(requestCode,	resultCode, data);
	    else {
		super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	/**
	 * initializs the in app purchase
	 * @param context
	 * @return the created helper
	 */
	public static InAppHelper startSetUpInAppHelper(Context context) {
	    // Replaces any earlier static helper. onActivityResult forwards request code 10001 to this
	    // field, so it must have run before such a result arrives.
	    mHelper = new InAppHelper(context);
	    mHelper.enableDebugLogging(false);

	    mHelper.startSetup(new InAppHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(InAppResult result) {
		   
		    if (!result.isSuccess()) {					
		 		

		    }
		}
	    });
	    return mHelper;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/**
		 * check network to get balance
		 */
		if(TalkJockeyApplication.mPref.getBoolean(getString(R.string.balance_request_flag), false)){
			if(Networking.isNetworkAvailable(this)){
				new BalanceRequest().execute();
			}
		}
		balance_textview.setText("$"+TalkJockeyApplication.mPref.getString(getString(R.string.balance), "0.00"));
	}
	
	/**
	 * starts the app services
	 */
	private void startService() {
        // Clears all notifications this app has shown, then starts APIService.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Intent service = new Intent(this, APIService .class);
        this.startService(service);
	}

	/**
	 * Shows or hide the menu
	 * 
	 * @param v
	 */
	public void toggleMenu(View v) {
		mainLayout.toggleMenu();
	}

	/**
	 * Handles the menu's item clicks
	 */
	private void onMenuItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the menu array directly, so it must lie within its bounds.
		String selectedItem = lvMenuItems[position];
		
		// Choosing the entry already shown only closes the menu and leaves its fragment in place.
		if(fromOnMenuItem && SliderActivity.selectedPosition ==  position) {
			mainLayout.toggleMenu();
			return;
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = null;

		// Set before the switch. Case 7 overrides it to -1, so after the sign out dialog is
		// cancelled, picking any entry, even the current one, builds a new fragment.
		SliderActivity.selectedPosition = position;

		
		switch (position) {
		case 0:
			// Each case sets all three buttons. Positions 0 and 4 to 6 hide them with INVISIBLE,
			// which keeps their layout space. Positions 1 to 3 use GONE for the buttons they do
			// not show.
			compose.setVisibility(View.INVISIBLE);
			inviteWhite.setVisibility(View.INVISIBLE);
			removeAllHistory.setVisibility(View.INVISIBLE);
			fragment = new DialerFragment();
			break;
		case 1:
			fragment = new FreeContactsFragment();
			compose.setVisibility(View.GONE);
			removeAllHistory.setVisibility(View.GONE);
			inviteWhite.setVisibility(View.VISIBLE);
			break;
		case 2:
			fragment = new MessagesFragment();
			compose.setVisibility(View.VISIBLE);
			removeAllHistory.setVisibility(View.GONE);
			inviteWhite.setVisibility(View.GONE);
			break;
		case 3:
			fragment = new CallHistoryFragment();
			compose.setVisibility(View.GONE);
			inviteWhite.setVisibility(View.GONE);
			removeAllHistory.setVisibility(View.VISIBLE);
			break;
			
		case 4:
			fragment = new RatesFragment();
			compose.setVisibility(View.INVISIBLE);
			inviteWhite.setVisibility(View.INVISIBLE);
			removeAllHistory.setVisibility(View.INVISIBLE);
			break;
		case 5:
			fragment = new BuyCreditFragment();
			compose.setVisibility(View.INVISIBLE);
			inviteWhite.setVisibility(View.INVISIBLE);
			removeAllHistory.setVisibility(View.INVISIBLE);
			break;
		case 6:
			fragment = new SettingsFragment();
			compose.setVisibility(View.INVISIBLE);
			inviteWhite.setVisibility(View.INVISIBLE);
			removeAllHistory.setVisibility(View.INVISIBLE);
			break;
		// Sign out creates no fragment, so the content and title stay as they were and only the
		// confirmation dialog appears.
		case 7:
			SliderActivity.selectedPosition = -1;
			SliderActivity.this.getDialog("Sign Out", "Are you sure you want to Sign Out?").show();
			break;
		default:
			break;
		}

		if (fragment != null) {
			ft.replace(R.id.activity_main_content_fragment, fragment);
			ft.commit();
			// For an entry such as "Dialer -:- x", the title becomes "Dialer". An entry without
			// the separator is used whole after trimming.
			String s[] = selectedItem.split("-:-");
			tvTitle.setText( s[0].trim());
		}

		// Closes the menu after every click-driven choice, including sign out.
		if(fromOnMenuItem) {
			mainLayout.toggleMenu();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu; only a press with the menu closed reaches the default
		// handling.
		if (mainLayout.isMenuShown()) {
			mainLayout.toggleMenu();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * clears all static values
	 * @param context
	 */
	public static void clearAllStaticValues(Context context) {
		// Points the shared preferences field at the default preferences, then removes the login
		// flag and account data keys, each with its own commit.
		TalkJockeyApplication.mPref = PreferenceManager.getDefaultSharedPreferences(context);
		TalkJockeyApplication.mPref.edit().remove("PREF_LOGIN_FLAG_KEY").commit();
		TalkJockeyApplication.mPref.edit().remove("PREF_MY_ACCOUNT_DATA_KEY").commit();
	}
	
	
	
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    };
    
    /**
     * Fetches the account balance over HTTP GET on a background thread and publishes it to the
     * title bar, both fragments and the preferences.
     */
    public class BalanceRequest extends AsyncTask<String,Void,String>{

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... params) {
			String responseString = null;
			try {
			    HttpClient httpclient = new DefaultHttpClient();
			    List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			    // URLEncodedUtils.format joins these as "phoneNo=...&hash=..." with UTF-8
			    // percent-encoding.
			    nameValuePairs.add(new BasicNameValuePair("phoneNo", TalkJockeyUtils.getPhoneNumber(SliderActivity.this)));
			    nameValuePairs.add(new BasicNameValuePair("hash",TalkJockeyUtils.gethashCode(SliderActivity.this)));
				String query = URLEncodedUtils.format(nameValuePairs, "utf-8");
				
			    HttpGet request = new HttpGet("https://api.callservice.example/app/customer/balance?"+query);
			    HttpResponse response = httpclient.execute(request);
			    
			    // Only a 200 body is a balance; an error status leaves the result null.
			    if (response.getStatusLine().getStatusCode() == 200)
				responseString = EntityUtils.toString(response.getEntity());
				
				
			} catch (Exception e) {
			}
		    return responseString;
		}
		@Override
		protected void onPostExecute(String balance) {
			// If the body does not parse or has no "balance" field, "0.00" is shown and stored. A
			// null body, which comes from an error status or any network exception, changes nothing
			// and leaves the request flag set.
			String bal = "0.00";
			if(balance!=null){
				try {
					// A body of {"balance":"12.50"} gives "12.50", shown as "$12.50".
					bal = (new JSONObject(balance)).getString("balance").toString();
				} catch (Exception e) {
				}
				
				if(balance_textview!=null){
					balance_textview.setText("$"+bal);	
				}
				// Pushes the same value to the dialer and buy credit screens so they match the
				// title bar.
				DialerFragment.setBalance(bal);
				BuyCreditFragment.setBalance(bal);
				
				TalkJockeyApplication.mEditor.putString(getString(R.string.balance),bal).commit();
				// Clearing the flag stops onResume from fetching again until other code sets it.
				TalkJockeyApplication.mEditor.putBoolean(getString(R.string.balance_request_flag), false).commit();
			}
		}
		
    }
    /**
     * Stores the free contacts result, or refreshes the list when there is none
     * @param result
     */
    public void updateCursorView(JSONObject result){
    	// A non-null result rebuilds the free contacts table in the background, which refreshes
    	// the fragment on success. A null result refreshes the fragment at once with false.
    	if(result != null){
    		new InsertFreeContactsInDB().execute(result);
		}else{
			if (FreeContactsFragment.getInstance() != null) {
				FreeContactsFragment.getInstance().updateCursorView(false);
			}
		}
		
    }

	private  void insertNumber(FreeContactsLogDB ctsDb, JSONObject totalFreeContacts) {
	    ctsDb.insertDBValues(totalFreeContacts);
	}
  
    /**
     * calls in background for inserting values to DB
     *
     */
    private class InsertFreeContactsInDB extends AsyncTask<JSONObject, String, Boolean > {
	@Override
	protected Boolean doInBackground(JSONObject... params) {
		FreeContactsLogDB ctsDb = new FreeContactsLogDB(SliderActivity.this);
	    if (ctsDb != null) {
		ctsDb.open();
		// All old rows are deleted in their own open and close before the insert. If the insert
		// then fails, the table stays empty and the task reports false.
		ctsDb.deleteAllRows();
		ctsDb.close();
	    }
	    
	    long startTime = System.currentTimeMillis();
	    JSONObject result = params[0];
		try {
		    ctsDb.open();
		    insertNumber(ctsDb, result);
		    ctsDb.close();
		    long endTime = System.currentTimeMillis() - startTime;
		} catch (Exception e) {
		    // Closes the database on a failed insert so the next open starts fresh.
		    ctsDb.close();
		    return false;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Only a completed rebuild refreshes the fragment; a failure leaves its view as it was.
		if(result && FreeContactsFragment.getInstance() != null){
			FreeContactsFragment.getInstance().updateCursorView(true);	
		}
		
	}
    }
    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mHandleMessageReceiver);
		unregisterReceiver(networkChangeReceiver);
		System.gc();
		instance = null;
		// Marks no entry as selected while no activity exists.
		selectedPosition = -1;
		// Matches the bindService call in onCreate.
		unbindService(connection);
	}
	
    
    /**
     * Generating common alert dailog & use it
     */
   	public void alertPopupInitialize() {
		
		// Builds a dismissible popup with a transparent background, closed by its own button, a
		// touch outside it, or back.
		final Dialog popup = new Dialog(this);
		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.setContentView(R.layout.alert_phone);
		popup.setCancelable(true);
		popup.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		popup.setCanceledOnTouchOutside(true);
		
		ImageButton closeAlertBtn = (ImageButton) popup
				.findViewById(R.id.close_alert_btn);
		closeAlertBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		// Shows the popup only while the activity is not finishing and the popup is not already
		// up, because a dialog cannot be shown on a window that is going away.
		if (!this.isFinishing())  {
			if (popup != null) {
				if (!popup.isShowing()) {
					popup.show();
				}
			}
		}
	}
   	
	/**
	 * Refreshes the free contacts list and shows the timeout alert
	 */
   	public void showTimeoutAlert(){
   		
   		// Refreshes the free contacts list with false before showing the timeout alert from
   		// WUUtils.
   		if (FreeContactsFragment.getInstance() != null) {
			FreeContactsFragment.getInstance().updateCursorView(false);
		}
   		
   		WUUtils.showTimeoutAlert(SliderActivity.this);
   	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.compose_btn:
			Intent intent = new Intent(SliderActivity.this ,FreeContactsActivty.class);
			startActivity(intent);
			break;
		case R.id.invite_friends:
			Intent intentTellMyFriendsActivity = new Intent(SliderActivity.this, TellMyFriendsActivity.class);
			startActivity(intentTellMyFriendsActivity);
			break;
		case R.id.remove_history:
			// This button is made visible only in case 3, which puts the call history fragment in
			// place.
			CallHistoryFragment.getInstance().removeHistory();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Reads the persisted "online_offline" preference, which is empty until setCurrCon has stored
	 * a value.
	 */
	public static String getCurrCon() {
		return TalkJockeyApplication.mPref.getString("online_offline", "");
	}

	public static void setCurrCon(String mcurrCon) {
		// Committed at once, so getCurrCon sees the new value immediately and after a restart.
		TalkJockeyApplication.mEditor.putString("online_offline", mcurrCon).commit();
		currCon = mcurrCon;
		Log.e(TAG, "Current Connecton : "+getCurrCon());
	}
	
	/* Register Push notification */
	protected String deviceToken;
	/**
	 * An empty registration id starts GCM registration, whose result comes back as a broadcast;
	 * the "registered" message then reloads deviceToken. With an id already present, it only sets
	 * the local registered-on-server flag if unset.
	 */
	private class PushRegistrationTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			deviceToken = GCMRegistrar.getRegistrationId(SliderActivity.this); 
			if (deviceToken.equals("")) {
				GCMRegistrar.register(SliderActivity.this, "YOUR_GCM_SENDER_ID");
			} else {
				if (!GCMRegistrar.isRegisteredOnServer(SliderActivity.this)) {
					GCMRegistrar.setRegisteredOnServer(SliderActivity.this, true);
				}
			}
			return null;
		}
	}
	
	/* Broadcase receiver defined in Activity to update the UI */

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the "message" extra. "registered" reloads the token, "messageReceived" shows a
			// toast, and any other value is ignored.
			String newMessage = intent.getExtras().getString("message");
			if(newMessage.equalsIgnoreCase("registered")){
				deviceToken = GCMRegistrar.getRegistrationId(SliderActivity.this);
			}else if(newMessage.equalsIgnoreCase("messageReceived")){
				Toast.makeText(getApplicationContext(), "Please check notification for one time password ", Toast.LENGTH_LONG).show();
			}
		}
	};
	private void startSipService() {
		// Starts the SIP service from a separate thread and passes this activity's component as
		// "outgoing_activity".
		Thread t = new Thread("StartSip") {
			public void run() {
				Intent serviceIntent = new Intent("com.normetix.service.SipService");
				serviceIntent.setPackage(getPackageName());
				serviceIntent.putExtra("outgoing_activity",new ComponentName(SliderActivity.this, SliderActivity.class));
				startService(serviceIntent);
			}
		};
		t.start();
	}
	
	
	/**
	 * Account enable  & disables according to requirement
	 */
	public void enableOrDisableAccount(boolean enable_or_disable) {
		ContentResolver cr = getContentResolver();
		
		// Always works on account id 1, which is also the request code of the broadcast
		// PendingIntent.
		int accId = 1;
        Cursor c = cr.query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accId),
        		new String[] { SipProfile.FIELD_WIZARD, 
        					   SipProfile.FIELD_ACTIVE, 
        					   SipProfile.FIELD_ID, 
        					   SipProfile.FIELD_DISPLAY_NAME 
        	},
                null, null, null);
        
        if(c != null) {
		        boolean changeState = false;
		        try {
			        // An empty cursor sends nothing.
			        if(c.getCount() > 0) {
			        	c.moveToFirst();
			        	ContentValues args = new ContentValues();
			        	DatabaseUtils.cursorRowToContentValues(c, args);
			        	if(enable_or_disable) {
				        	// Enabling broadcasts only when the stored active value is not 1,
				        	// while disabling always broadcasts. For example, active 1 with enable
				        	// true sends nothing, and active 0 with enable true sends
				        	// activate=true.
				        	changeState = args.getAsInteger(SipProfile.FIELD_ACTIVE) == 1?true:false;
				        	if(!changeState) {
				        		PendingIntent pendingIntent = getLaunchPendingIntent(accId, enable_or_disable);
		                        pendingIntent.send();
				        	}
			        	} else {
			        		PendingIntent pendingIntent = getLaunchPendingIntent(accId, enable_or_disable);
	                        pendingIntent.send();
			        	}
			        }
		        }catch(Exception e) {
		        	// Any failure, including a failed send, is logged, and the finally block
		        	// closes the cursor in every case.
		        	Log.e(TAG, "Something went wrong while retrieving the account", e);
		        }finally {
		        	c.close();
		        }
		}
        
	}
	
	 private PendingIntent getLaunchPendingIntent(long accId, boolean activate) {
	        Intent intent = new Intent("com.normetix.accounts.activate");
	        intent.putExtra(SipProfile.FIELD_ID, accId);
	        intent.putExtra(SipProfile.FIELD_ACTIVE, activate);

	        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
	        // request code, so the activate value comes from this call.
	        return PendingIntent.getBroadcast(this, (int) accId,
	                intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    }
	 
	 /**
	  * Generating common dailog & use it
	  * @return the sign out dialog
	  */
	 public Dialog getDialog(String title,String message){
		 
		 // The dialog cannot be cancelled or closed by an outside touch; only its two buttons
		 // dismiss it. The confirm button always reads "Sign Out", whatever title is passed.
		 final Dialog dialog = new Dialog(SliderActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_tj);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			
			Window window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
			Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
			TextView titleTV = (TextView) dialog.findViewById(R.id.title);
			TextView messageTV = (TextView) dialog.findViewById(R.id.msg);
			titleTV.setText(title);
			messageTV.setText(message);
			okBtn.setText("Sign Out");
			
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Disables the account, starts the logout task, whose onPreExecute shows the
					// progress dialog, and clears the login flag. It then stops SIP if bound, and
					// the task stops it again when it finishes.
					enableOrDisableAccount(false);
					new LogoutAsyncTask().execute();
					TalkJockeyApplication.mEditor.putBoolean(getString(R.string.pref_is_login), false).commit();

					try {
						if(service != null)
							service.sipStop();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
            });
			
			cancelBtn.setText("Cancel");
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    dialog.dismiss();
				}
            });
			
			return dialog;
	 }
	 

	 
	 /**
	  * Signs out: it marks the sign out and may clear the stored password, clears notifications
	  * and login keys in the background, then stops SIP, opens the login screen and finishes this
	  * activity.
	  */
	 private class LogoutAsyncTask extends AsyncTask<String, Void, Boolean> {
			@Override
			protected void onPreExecute() {
				progressDialog.show();
				TalkJockeyApplication.mEditor.putBoolean(getString(R.string.pref_last_login_sign_out), true).commit();
				// Per-user settings are a JSON array of four booleans stored under the phone
				// number key. When remember login is off, the stored password is blanked; a parse
				// error leaves it unchanged.
				String activepin = TalkJockeyApplication.mPref.getString(getString(R.string.pref_login_phone_number), null);
				if(activepin!= null){
					if(TalkJockeyApplication.mPref.getString(activepin, null) != null){
						try {
							JSONArray ja = new JSONArray(TalkJockeyApplication.mPref.getString(activepin,"[true, true, true, true]"));
							UserSettings userSettings = new UserSettings(ja.getBoolean(0), ja.getBoolean(1), ja.getBoolean(2), ja.getBoolean(3));
							if(!userSettings.isRememberLogin()){
								TalkJockeyApplication.mEditor.putString(getString(R.string.pref_passwd_key), "").commit();
							}
						} catch (Exception e) {}
					}
				}
				
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
				
				
				// Cancels all notifications from this app before clearing the login keys.
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				
					clearAllStaticValues(SliderActivity.this);
					try {
						File dir = getCacheDir();
						dir.delete();
					} catch (Exception e) {
						
					}
					return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				
				progressDialog.dismiss();
				if(service != null){
					try {
						service.sipStop();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Opens the login screen and then finishes this activity, so back does not return
				// here.
				startActivity(new Intent(SliderActivity.this,LoginActivity.class));
				SliderActivity.this.finish();
			}
			
		}
	 /**
	  * Updates the shared title-bar view if one exists. It neither stores the value nor updates
	  * the fragments.
	  */
	 public static void setbalance(String bal){
	 		if(balance_textview!=null){
	 			balance_textview.setText("$"+bal);	
	 			
	 		}
	 	}
}

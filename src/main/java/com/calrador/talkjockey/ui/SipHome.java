/*
 * Runs the app's main screen: five icon-only tabs kept in step with a paging view of five
 * fragments, plus an options menu. Tab clicks reach onTabChanged, which moves the pager, and page
 * selections reach onPageSelected, which moves the tabs. Static fields hold the last balance,
 * regStatus and the current connection type, and other screens share them through static getters
 * and setters. On create and resume, if no balance has been fetched yet and a network is up, a
 * background task fetches the balance for the saved PIN and then refreshes the add-credit screen.
 * Signing out stops the background service, clears stored login data and opens the login screen.
 */
package com.calrador.talkjockey.ui;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.api.service.APIService;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.InAppResult;
import com.calrador.talkjockey.listener.CustomViewPager;
import com.calrador.talkjockey.ui.addcredit.AddCreditFragment;
import com.calrador.talkjockey.ui.addcredit.AddCreditTab;
import com.calrador.talkjockey.ui.dialpad.DialerFragment;
import com.calrador.talkjockey.ui.messages.MessagesFragment;
import com.calrador.talkjockey.ui.more.MoreFragmentTab;
import com.calrador.talkjockey.ui.more.MyAccountFragment;
import com.calrador.talkjockey.ui.referfriend.ReferFriendFragment;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.utils.MTAUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A container Activity to display the Messages fragment and dial pad.
 */
public class SipHome extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * Tab indexes follow the order in which initialiseTabHost adds tabs: index 1 is the messages
	 * tab and index 4 the more tab.
	 */
	private static final int MSG_TAB_ID = 1;
	private static final int MORE_TAB_ID = 4;

	public static final boolean USE_LIGHT_THEME = false;
	public static final String TAG = "SipHome";
	private PagerAdapter mPagerAdapter;
	private CustomViewPager mViewPager;
	private TabHost mTabHost;
	/**
	 * Set in onCreate and cleared in onDestroy; getInstance returns it while it is set.
	 */
	private static SipHome instance;

	/**
	 * Static so that clearAllStaticValues can reach preferences from any Context; both onCreate
	 * and clearAllStaticValues reassign it.
	 */
	private static SharedPreferences mPref = null;
	private ProgressDialog progressDialog;
	// Preference
	private SharedPreferences.Editor editor;

	/**
	 * These statics outlive the activity: after one successful fetch isGotBalance stays true, and
	 * later onCreate and onResume calls skip the fetch until clearAllStaticValues resets it.
	 */
	private static boolean isGotBalance = false;
	private static String curBalance = "0.00";
	private static String regStatus = "";
	private static String currCon = "";

	ConnectivityManager connMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Stored before the tabs and pager are built, so getInstance already returns this activity
		// while they are set up.
		instance = this;
		setContentView(R.layout.main);
		// Building the tabs also calls onTabChanged, which creates the view pager, so the pager
		// exists once this returns.
		initialiseTabHost(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");
		// Instantiate preferences
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mPref.edit();
		// Unregistered in onDestroy; on each connectivity change the receiver only updates
		// currCon.
		registerReceiver(broadcastRegistrationStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Skipped once an earlier fetch in this process has succeeded; the PIN is null if none is
		// saved.
		if (!isGotBalance) {
			if (isNetworkEnabled()) {
				getCurrentBalance(mPref.getString(getString(R.string.pref_active_pin_key), null));
			}
		}

	}

	@Override
	public void onTabChanged(String tabId) {

		// Reads the index from the TabHost instead of tabId, because every tab is created with an
		// empty tag and the internal callers pass an empty string.
		int pos = mTabHost.getCurrentTab();

		// The notified flag is true only while the messages tab is shown, and selecting that tab
		// also refreshes the messages fragment if one exists.
		if (pos != MSG_TAB_ID) {
			MTAUtils.setNotified(false);
		} else {
			MTAUtils.setNotified(true);
			MessagesFragment fragment = MessagesFragment.getInstance();
			if (fragment != null) {
				Log.i(TAG, " Message Fragment View Updated! ");
				fragment.updateView();
			}
		}
		// The first call, made from initialiseTabHost, builds the pager; after that the pager is
		// moved to the tab's index, since page i matches tab i.
		if (mViewPager == null) {
			intialiseViewPager();
			mViewPager.setCurrentItem(pos);
		} else {
			mViewPager.setCurrentItem(pos);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Turns swiping back off whenever a scroll settles or stops, so pages change only through
		// the tabs; the dragging state leaves paging as it is.
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			mViewPager.setPagingEnabled(false);
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			mViewPager.setPagingEnabled(false);
			break;
		}
	}

	@Override
	public void onPageSelected(int position) {

		// setCurrentTab fires onTabChanged, which asks the pager for the page it already shows, so
		// the two listeners do not keep calling each other.
		mTabHost.setCurrentTab(position);
	}

	/**
	 * Gives each tab an empty zero-size view, because the visible content comes from the view
	 * pager and the TabHost supplies only the indicator row.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * Initialize the tab patterns
	 * 
	 * @param savedInstanceState
	 */
	private void initialiseTabHost(Bundle savedInstanceState) {

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// Adds five tabs in the same order as the pager's fragments; every tag and title is empty,
		// so tabs are told apart only by index.
		AddTab(this, mTabHost, getTabSpec("", R.drawable.dialer));
		AddTab(this, mTabHost, getTabSpec("", R.drawable.messages));
		AddTab(this, mTabHost, getTabSpec("", R.drawable.add_credit));
		AddTab(this, mTabHost, getTabSpec("", R.drawable.refer_friend));
		AddTab(this, mTabHost, getTabSpec("", R.drawable.more));
		mTabHost.setOnTabChangedListener(this);

		// The listener was set after the tabs were added, so the first call is made by hand to
		// build the pager and show page 0.
		onTabChanged("");

	}

	public TabHost.TabSpec getTabSpec(String tname, int drawable) {
		TabHost.TabSpec tabspec = mTabHost.newTabSpec(tname);
		// Inflated against the tab widget without attaching, so its layout params suit the widget
		// while addTab does the attaching.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(),
				false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(tname);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawable);
		tabspec.setIndicator(tabIndicator);
		return tabspec;
	}

	private static void AddTab(SipHome activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
		// TabFactory is an inner class, so it has to be created through the activity instance.
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	private void intialiseViewPager() {

		// Order must match the tabs: dialer, messages, add credit, refer friend, more.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, DialerFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MessagesFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, AddCreditTab.class.getName()));
		fragments.add(Fragment.instantiate(this, ReferFriendFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MoreFragmentTab.class.getName()));

		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

		this.mViewPager = (CustomViewPager) findViewById(R.id.tabviewpager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);
		this.mViewPager.setPagingEnabled(false);
		// With a limit of 5 and five pages, every fragment stays alive off screen, so switching
		// tabs does not destroy and recreate them.
		this.mViewPager.setOffscreenPageLimit(5);

	}
	
	// InApp Purchese Class instance
	public static InAppHelper mHelper;

	/**
	 * Replaces the shared static helper with a new one for the given context and starts its setup;
	 * the listener only logs the outcome, so nothing here records whether setup succeeded.
	 */
	public static InAppHelper startSetUpInAppHelper(final Context context) {
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new InAppHelper(context);
		mHelper.enableDebugLogging(false);
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new InAppHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(InAppResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up in-app billing: " + result.getMessage());
				} else {
					Log.d(TAG, "Setup successful.");
				}
			}
		});
		return mHelper;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 10001 goes to the billing helper, which needs mHelper set by
		// startSetUpInAppHelper beforehand; the superclass call runs for every code, so fragments
		// still receive their results.
		if (requestCode == 10001) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "network on SipHome: " + MTAUtils.getNetworkClass(getApplicationContext()));
		if (!broadcastRegistrationStatusReceiver.isOrderedBroadcast()) {
			Log.i(TAG, "broadcast calling from onresume");
		}
		// Repeats the onCreate check, so a balance missed while offline is fetched when the screen
		// comes back with a network.
		if (!isGotBalance) {
			if (isNetworkEnabled()) {
				getCurrentBalance(mPref.getString(getString(R.string.pref_active_pin_key), null));
			}
		}
	}

	private BroadcastReceiver broadcastRegistrationStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i(TAG, "broadcastRegistrationStatusReceived...");
			// Records only the connection type in the static currCon; an empty string means
			// neither radio is connected or connecting.
			connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Wi-Fi wins over mobile when both are up; each info is null-checked because devices
			// without that radio return null.
			if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
					&& connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
				SipHome.setCurrCon("WiFi");
			} else if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
					&& connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
				SipHome.setCurrCon("3G");
			} else {
				SipHome.setCurrCon("");
			}

			intent.getExtras();

		}
	};

	/**
	 * True when Wi-Fi is connected or connecting, otherwise the mobile network's state; false when
	 * neither network info exists.
	 */
	public boolean isNetworkEnabled() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConn = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if (isConn == false && conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
			isConn = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		}
		return isConn;
	}

	/**
	 * Returns at once; the result arrives later through GetBalanceAsyncTask.onPostExecute, and a
	 * new task is created on each call because one task can run only once.
	 */
	public void getCurrentBalance(String pin) {
		try {
			GetBalanceAsyncTask getBalanceTask = new GetBalanceAsyncTask();
			getBalanceTask.execute(pin);
		} catch (Exception e) {
			Log.e("Exception Get balance before/after call", "" + e);
			e.printStackTrace();
		}
	}

	public static void setIsGotBalance(boolean isGotBalance) {
		SipHome.isGotBalance = isGotBalance;
	}

	public static void setCurBalance(String balance) {
		curBalance = balance;
	}

	public static String getCurBalance() {
		return curBalance;
	}

	public static String getRegStatus() {
		return regStatus;
	}

	public static void setRegStatus(String regStatus) {
		SipHome.regStatus = regStatus;
	}

	/**
	 * Resets shared state at sign-out: removes two stored keys, each in its own committed edit,
	 * sets the balance to "0.0" and clears isGotBalance, so the next home screen fetches again.
	 */
	public static void clearAllStaticValues(Context context) {
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.edit().remove("PREF_LOGIN_FLAG_KEY").commit();
		mPref.edit().remove("PREF_MY_ACCOUNT_DATA_KEY").commit();
		SipHome.curBalance = "0.0";
		SipHome.regStatus = "";
		setIsGotBalance(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy called...");
		try {
			unregisterReceiver(broadcastRegistrationStatusReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver was never registered
		}
		// Once cleared, getInstance no longer returns this destroyed activity.
		instance = null;
		System.gc();
	}

	private void startService() {
		// Clears every notification before starting APIService.
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancelAll();
		Intent intent = new Intent(this, APIService.class);
		startService(intent);
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_list, menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem itemPressed) {
		boolean returnVal = true;
		Fragment mFragment = null;
		FragmentTransaction transaction;
		// Both account items first switch to the more tab, then replace the R.id.myaccount
		// container with the chosen fragment and add it to the back stack as "MR", so Back returns
		// to the earlier content; unknown items return false and are left to the framework.
		switch (itemPressed.getItemId()) {
		case R.id.myacc:
			mTabHost.setCurrentTab(MORE_TAB_ID);
			onTabChanged("");
			mFragment = new MyAccountFragment();
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.myaccount, mFragment);
			transaction.addToBackStack("MR");
			transaction.commit();
			break;
		case R.id.myacc_settings:
			mTabHost.setCurrentTab(MORE_TAB_ID);
			onTabChanged("");
			mFragment = new SettingsFragment();
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.myaccount, mFragment);
			transaction.addToBackStack("MR");
			transaction.commit();
			break;
		case R.id.acc_signout:
			LogoutAsyncTask logoutTask = new LogoutAsyncTask();
			logoutTask.execute();
			break;
		default:
			returnVal = false;
			break;
		}
		return returnVal;
	}

	private class LogoutAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the main thread: cancels notifications, stops APIService, clears stored
			// login data and static values, then tries to delete the cache directory. File.delete
			// removes only an empty directory, any exception is ignored, and the result is always
			// true.
			Log.e(" ", " doInBackground ");
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			Intent intent = new Intent(SipHome.this, APIService.class);
			getApplicationContext().stopService(intent);
			clearAllStaticValues(SipHome.this);
			try {
				File dir = getCacheDir();
				dir.delete();
			} catch (Exception e) {
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.e("", " Header Code " + result);
			// Back on the main thread, this opens the login screen and finishes this activity, so
			// Back cannot return to it.
			progressDialog.dismiss();
			Intent intent = new Intent(SipHome.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public static String getCurrCon() {
		return currCon;
	}

	public static void setCurrCon(String currCon) {
		SipHome.currCon = currCon;
	}
	
	public void showMoreTab(){
		mTabHost.setCurrentTab(MORE_TAB_ID);
		onTabChanged("");
	}
	
	public static SipHome getInstance() {
		return instance == null ? new SipHome() : instance;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "network on SipHome: " + MTAUtils.getNetworkClass(getApplicationContext()));
	}

	public class GetBalanceAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts from the cached balance, so a failure returns the last known value. Only a
			// 200 response replaces it: the whole body is taken as the balance, kept in memory and
			// preferences, and isGotBalance is set. The client's connection manager is shut down
			// in every case.
			String result = curBalance;
			HttpClient client = new DefaultHttpClient();
			try {
				String pin = params[0];
				HttpGet request = new HttpGet("https://api.voice-service.example/billing/customer/balance?pin=" + pin);
				HttpResponse response = client.execute(request);
				int responceCode = response.getStatusLine().getStatusCode();
				Log.i(TAG, "   GetBalanceAsyncTask > getbalance response code:" + responceCode);
				if (responceCode == 200) {
					result = EntityUtils.toString(response.getEntity());
					curBalance = result;
					editor.putString(getString(R.string.pref_active_pin_balance), result).commit();
					isGotBalance = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while getting balance:" + e);
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "   GetBalanceAsyncTask.onPostExecute()  Balance :" + result);
			// A failed fetch returns the balance known before it, so that one stays.
			curBalance = result;
			setCurBalance(curBalance);
			// Tells the add-credit screen to redraw with the new value.
			AddCreditFragment.updateBalance();
		}
	}

}

package com.calrador.talkjockey.siphome;

import static com.calrador.talkjockey.Home.idle;
import static com.calrador.talkjockey.Home.poll;
import static com.calrador.talkjockey.Home.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.PurchaseItem;
import com.calrador.talkjockey.ui.CreateNewAccount;
import com.calrador.talkjockey.ui.SettingsFragment;
import com.calrador.talkjockey.ui.SipHome;
import com.calrador.talkjockey.ui.more.CallingCardAccessFragment;
import com.calrador.talkjockey.ui.more.MyAccountFragment;
import com.calrador.talkjockey.ui.referfriend.TellMyFriendsActivity;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SipHome started by the host with an active PIN (+15555550100's PIN in the backend stand-in). */
@RunWith(AppTestRunner.class)
public class SipHomeTest {

	/**
	 * Order matters: PIN is row 0 and OTHER_PIN is row 1 of the pins list, which the context-menu
	 * test picks by index.
	 */
	static final String PIN = "4321";
	static final String OTHER_PIN = "1234";

	private SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The account data a login leaves (CreateNewAccount.myAccountMap, active PIN) and SipHome. */
	private SipHome open() throws Exception {
		BackendStub.start();
		// Reset the statics before filling the account map. A reset done afterwards could drop the
		// entries put here.
		SipHome.clearAllStaticValues(RuntimeEnvironment.getApplication());
		CreateNewAccount.myAccountMap.put("Pins", Arrays.asList(PIN, OTHER_PIN));
		CreateNewAccount.myAccountMap.put("InBoundNumbers", Arrays.asList("15555550100", "15555550199"));
		// commit() writes at once, so the activity reads the active PIN and caller id during
		// setup.
		pref().edit().putString(key(R.string.pref_active_pin_key), PIN)
				.putString(key(R.string.pref_mycaller_id_key), "15555550100").commit();
		SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		// Runs the work posted during setup before a test looks at the views.
		idle();
		return home;
	}

	private static String balanceShown(SipHome home) {
		return ((TextView) home.findViewById(R.id.curr_bal)).getText().toString();
	}

	/** Long-presses row n of the list and picks the first item of its context menu. */
	private static void contextMenu(ListView list, int n) {
		// A ListView has no child rows until it is measured and laid out. 480x800 is just large
		// enough to hold both rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(n).performLongClick();
		// Item 0 of the context menu is the activating action in both lists, as the asserts after
		// each call show.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
	}

	@Test
	public void opensWithFiveTabsInStepWithThePagerAndShowsTheBalance() throws Exception {
		SipHome home = open();
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) home.findViewById(R.id.tabviewpager);
		assertEquals(5, pager.getAdapter().getCount());
		long t = SystemClock.uptimeMillis();
		// ACTION_DOWN returning false means the pager consumes no touch, so only the tabs change
		// pages.
		assertFalse("swipe paging is off", pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		// Tabs and pager must follow each other both ways: tab 2 moves the pager, and pager item 3
		// moves the tab.
		tabs.setCurrentTab(2);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, tabs.getCurrentTab());
		// The stand-in seeds this PIN with 2.50; only purchases (another test's) raise it.
		poll(() -> !"0.0".equals(balanceShown(home)));
		// The balance shows "0.0" until it arrives. It is compared with >= because server state is
		// shared within the run, so a purchase test can raise it first (2.50 + 1.00 = 3.50).
		assertTrue(new BigDecimal(balanceShown(home)).compareTo(new BigDecimal("2.50")) >= 0);
	}

	@Test
	public void aBalanceErrorKeepsTheBalanceShown() throws Exception {
		SipHome home = open();
		poll(() -> !"0.0".equals(balanceShown(home)));
		String shown = balanceShown(home);
		// get() blocks until the task is done, and idle() then runs the UI update it posted. The
		// unknown PIN must leave the shown balance unchanged.
		home.new GetBalanceAsyncTask().execute("000000").get(); // a PIN the server does not know
		idle();
		assertEquals(shown, balanceShown(home));
	}

	@Test
	public void connectionLabelFollowsTheNetwork() throws Exception {
		open();
		Home.wifi(false);
		// The connection label is recomputed only when this broadcast reaches SipHome.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("WiFi", SipHome.getCurrCon());
		// on mobile data, a device that has no Wi-Fi at all
		Home.noWifi();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("3G", SipHome.getCurrCon());
	}

	@Test
	public void optionsMenuOpensMyAccountAndSettingsAndSignsOut() throws Exception {
		SipHome home = open();
		shadowOf(home).clickMenuItem(R.id.myacc);
		idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.myaccount) instanceof MyAccountFragment);
		assertEquals(PIN, ((TextView) home.findViewById(R.id.my_activi_pin)).getText().toString());
		shadowOf(home).clickMenuItem(R.id.myacc_settings);
		idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.myaccount) instanceof SettingsFragment);
		shadowOf(home).clickMenuItem(R.id.acc_signout);
		// The lambda may only capture effectively final locals, so a one-slot array carries the
		// started intent out of it.
		Intent[] next = new Intent[1];
		poll(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void addCreditBuysThroughBillingAndRechargesTheActivePin() throws Exception {
		SipHome home = open();
		// A decimal point means a real balance has arrived, so before is parsed from a number and
		// not from a placeholder.
		poll(() -> SipHome.getCurBalance().contains("."));
		BigDecimal before = new BigDecimal(SipHome.getCurBalance());

		home.findViewById(R.id.addcredit_pop).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		info.findViewById(R.id.close_alert_btn).performClick();
		assertFalse(info.isShowing());

		// With no test purchase set, billing answers cancelled, a toast shows, and the balance
		// stays as it was.
		home.findViewById(R.id.my_cred_10).performClick();
		idle();
		assertEquals("Canceled Recharge", ShadowToast.getTextOfLatestToast());
		assertEquals(before, new BigDecimal(balanceShown(home)));

		// A fresh order id on every run, so the server never sees the same order twice.
		String order = "hS-" + UUID.randomUUID();
		InAppHelper.setTestPurchase(new PurchaseItem("com.calrador.sip.usd1", order,
				"{\"orderId\":\"" + order + "\",\"productId\":\"com.calrador.sip.usd1\"}", "test-signature"));
		home.findViewById(R.id.my_cred_10).performClick();
		// The usd1 SKU adds exactly 1.00, for example 2.50 becomes 3.50.
		BigDecimal after = before.add(new BigDecimal("1.00"));
		poll(() -> after.compareTo(new BigDecimal(balanceShown(home))) == 0);
	}

	@Test
	public void myPinsListsTheAccountPinsAndActivatingOneShowsItsBalance() throws Exception {
		SipHome home = open();
		Home.noWifi();
		home.findViewById(R.id.mypins).performClick();
		idle();
		ListView list = (ListView) home.findViewById(R.id.listview_pins);
		assertEquals(2, list.getAdapter().getCount());
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Each row's balance loads asynchronously, so poll until row 1 shows a decimal amount.
		poll(() -> list.getChildAt(1) != null && text(list.getChildAt(1), R.id.balance_corresponding_pin).contains("."));
		String otherBalance = text(list.getChildAt(1), R.id.balance_corresponding_pin);

		contextMenu(list, 1);
		assertEquals(OTHER_PIN, pref().getString(key(R.string.pref_active_pin_key), null));
		// curr_bal can be missing while another view is shown, so check for null before reading
		// it.
		poll(() -> home.findViewById(R.id.curr_bal) != null && otherBalance.equals(balanceShown(home)));
	}

	@Test
	public void callMeNumbersListsTheAccountNumbersAndSetsOneActive() throws Exception {
		SipHome home = open();
		home.findViewById(R.id.callme_nums).performClick();
		idle();
		ListView list = (ListView) home.findViewById(R.id.listview_dids);
		assertEquals(2, list.getAdapter().getCount());
		contextMenu(list, 1);
		assertEquals("15555550199", pref().getString(key(R.string.pref_mycaller_id_key), null));
		// Lay out again so the child rows reflect the changed active number.
		list.layout(0, 0, 480, 800);
		assertEquals("Active", text(list.getChildAt(1), R.id.did_status));
		assertEquals("Set to active", text(list.getChildAt(0), R.id.did_status));
	}

	@Test
	public void referFriendOpensTellMyFriends() throws Exception {
		SipHome home = open();
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// The button is reached only after tab 3 is selected.
		home.findViewById(R.id.tellmyfrd_btn).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(TellMyFriendsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void myAccountOpensTheAccessNumbersAndBackReturns() throws Exception {
		SipHome home = open();
		shadowOf(home).clickMenuItem(R.id.myacc);
		idle();
		home.findViewById(R.id.access_nums).performClick();
		idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.myaccount) instanceof CallingCardAccessFragment);
		ListView list = (ListView) home.findViewById(R.id.list_MyAccessNumbers);
		int all = home.getResources().getStringArray(R.array.country_access_numbers).length;
		assertEquals(all, list.getAdapter().getCount());
		// My account opened over it and closed again: its view is made anew
		shadowOf(home).clickMenuItem(R.id.myacc);
		idle();
		// Popping My Account brings the access numbers back with a rebuilt view. The list is
		// fetched again, and it must be full.
		home.getSupportFragmentManager().popBackStackImmediate();
		list = (ListView) home.findViewById(R.id.list_MyAccessNumbers);
		assertEquals(all, list.getAdapter().getCount());
		home.findViewById(R.id.cca_back).performClick();
		idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.myaccount) instanceof MyAccountFragment);
	}
}

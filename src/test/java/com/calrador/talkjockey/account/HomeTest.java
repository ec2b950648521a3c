package com.calrador.talkjockey.account;

import static com.calrador.talkjockey.Home.ME;
import static com.calrador.talkjockey.Home.confirm;
import static com.calrador.talkjockey.Home.fill;
import static com.calrador.talkjockey.Home.idle;
import static com.calrador.talkjockey.Home.menu;
import static com.calrador.talkjockey.Home.next;
import static com.calrador.talkjockey.Home.poll;
import static com.calrador.talkjockey.Home.text;
import static com.calrador.talkjockey.Home.type;
import static com.calrador.talkjockey.Home.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import com.calrador.talkjockey.GCMIntentService;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.BuyCreditFragment;
import com.calrador.talkjockey.ui.FreeContactsFragment;
import com.calrador.talkjockey.ui.RatesFragment;
import com.calrador.talkjockey.ui.SettingsFragment;
import com.calrador.talkjockey.ui.dialpad.DialerFragment;
import com.calrador.talkjockey.ui.logs.CallHistoryFragment;
import com.calrador.talkjockey.ui.messages.MessagesFragment;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.normetix.api.SipProfile;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Home screen jobs, each after a sign-in from the app's start. */
@RunWith(com.calrador.talkjockey.AppTestRunner.class)
public class HomeTest {

	/**
	 * Signs in through the login screen with the stub's pin and returns the home activity it moves
	 * to. Every test in this class starts from here.
	 */
	static SliderActivity home() throws Exception {
		LoginActivity login = Home.login();
		fill(login, "United Kingdom", "44", ME);
		// The pin is looked up under the full number with its country code, so the "+44" here must
		// match the code fill entered.
		type(login, R.id.pin, BackendStub.pinOf("+44" + ME));
		login.findViewById(R.id.signin_btn).performClick();
		return next(login, SliderActivity.class);
	}

	@Test
	public void homeShowsNumberBalanceAndOpensEveryMenuItem() throws Exception {
		SliderActivity home = home();
		assertEquals("+44 " + ME, text(home, R.id.phone_number));
		// The balance arrives asynchronously. Poll until it has the "$d.dd" form and is no longer
		// the "$0.00" shown before the answer.
		poll(() -> text(home, R.id.balance).matches("\\$\\d+\\.\\d\\d") && !text(home, R.id.balance).equals("$0.00"));

		// The list's parent is the whole sliding panel, and its visibility is what the slider
		// button toggles.
		View menuPanel = (View) home.findViewById(R.id.activity_main_menu_listview).getParent();
		assertEquals(View.GONE, menuPanel.getVisibility());
		home.findViewById(R.id.menu_slider).performClick();
		assertEquals(View.VISIBLE, menuPanel.getVisibility());

		String[] items = home.getResources().getStringArray(R.array.menu_items);
		Class<?>[] screens = { DialerFragment.class, FreeContactsFragment.class, MessagesFragment.class,
				CallHistoryFragment.class, RatesFragment.class, BuyCreditFragment.class, SettingsFragment.class };
		// Walks the items from last to first, so each click replaces a different screen. Index i
		// of menu_items must match screens[i].
		for (int i = screens.length - 1; i >= 0; i--) {
			menu(home, i);
			assertEquals(screens[i], home.getSupportFragmentManager()
					.findFragmentById(R.id.activity_main_content_fragment).getClass());
			// The title comes from the same string array, so reordering either the array or
			// screens fails here.
			assertEquals(items[i], text(home, R.id.activity_main_content_title));
		}
	}

	@Test
	public void settingsStoreRememberLoginAndSwitch3gCalling() throws Exception {
		SliderActivity home = home();
		// Item 6 is Settings, the last entry of the screens order above.
		menu(home, 6);
		assertEquals("+44" + ME, text(home, R.id.phone_no_id));
		assertEquals("1.0", text(home, R.id.version_textView));

		CheckBox remember = (CheckBox) home.findViewById(R.id.remember_login);
		assertTrue(remember.isChecked());
		remember.performClick();
		// Flags are stored under the full number as a four-element array. Unchecking remember
		// login turns only the last one false.
		assertEquals("[true,true,true,false]", TalkJockeyApplication.mPref.getString("+44" + ME, null));

		CheckBox calls3g = (CheckBox) home.findViewById(R.id.enable_3g_toggle);
		assertFalse(calls3g.isChecked());
		// Account 1's active flag is 0 while 3G calling is off. It is 1 after the toggle, once
		// idle has let the background work run.
		assertEquals(0, accountActive(home));
		calls3g.performClick();
		idle();
		assertEquals(1, accountActive(home));
	}

	@Test
	public void unreadableStoredSettingsStartFromTheDefaultsAndAreSavedWhole() throws Exception {
		SliderActivity home = home();
		// Written after sign-in and before settings opens, so the screen reads it. Null flags give
		// way to the defaults, and the next click writes all four flags, not just the one changed.
		TalkJockeyApplication.mEditor.putString("+44" + ME, "[null,null,null,true]").commit();
		menu(home, 6);
		CheckBox remember = (CheckBox) home.findViewById(R.id.remember_login);
		assertTrue(remember.isChecked());
		remember.performClick();
		assertEquals("[true,true,true,false]", TalkJockeyApplication.mPref.getString("+44" + ME, null));
	}

	@Test
	public void aBalanceErrorKeepsTheBalanceShownAndStored() throws Exception {
		SliderActivity home = home();
		// Wait for the first real balance, so the value kept is not the initial "$0.00".
		poll(() -> !text(home, R.id.balance).equals("$0.00"));
		String shown = text(home, R.id.balance);
		// A number the server does not know: it answers with an error status.
		TalkJockeyApplication.mEditor.putString(home.getString(R.string.pref_login_phone_number), "+449999999999").commit();
		// get() runs the request to completion; idle then lets its result reach the screen before
		// the checks.
		home.new BalanceRequest().execute().get();
		idle();
		assertEquals(shown, text(home, R.id.balance));
		// The stored balance has no dollar sign; the screen adds it.
		assertEquals(shown, "$" + TalkJockeyApplication.mPref.getString(home.getString(R.string.balance), null));
	}

	/** A fragment on home that keeps the result it asked for. */
	public static class AskingFragment extends Fragment {
		Intent result;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only request code 7 with RESULT_OK is kept; any other result sets the field back to
			// null.
			result = requestCode == 7 && resultCode == Activity.RESULT_OK ? data : null;
		}
	}

	@Test
	public void aResultReachesTheFragmentThatAskedForIt() throws Exception {
		SliderActivity home = home();
		AskingFragment asking = new AskingFragment();
		home.getSupportFragmentManager().beginTransaction().add(asking, "asking").commit();
		idle();
		Intent pick = new Intent(Intent.ACTION_PICK);
		// Started from the fragment, so the activity must route the result back to it by request
		// code. receiveResult delivers it through the activity only.
		asking.startActivityForResult(pick, 7);
		Intent data = new Intent().putExtra("picked", ME);
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, data);
		assertSame(data, asking.result);
	}

	@Test
	public void signOutForgetsThePinWithoutRememberLogin() throws Exception {
		SliderActivity home = home();
		menu(home, 6);
		// This click unchecks remember login, which starts checked.
		home.findViewById(R.id.remember_login).performClick();
		// Item 7 is one past the screens list: sign out, which asks for confirmation first.
		menu(home, 7);
		confirm();
		LoginActivity login = next(home, LoginActivity.class);
		assertTrue(home.isFinishing());
		assertEquals(ME, text(login, R.id.yournumber));
		// With remember login off, the number is kept but the pin field comes back empty.
		assertEquals("", text(login, R.id.pin));
	}

	@Test
	public void pushIdReachesTheServerAndConnectionLabelIsStored() throws Exception {
		SliderActivity home = home();
		Application app = RuntimeEnvironment.getApplication();
		Intent[] registration = new Intent[1];
		// Each pass drains every started service and keeps the one aimed at GCMIntentService. The
		// others are discarded.
		poll(() -> {
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				if (service.getComponent() != null
						&& GCMIntentService.class.getName().equals(service.getComponent().getClassName())) {
					registration[0] = service;
				}
			}
			return registration[0] != null;
		});
		// Runs the registration intent through the service by hand; that is what passes the id on
		// to the server.
		Robolectric.buildService(GCMIntentService.class, registration[0]).create().startCommand(0, 1);
		String pushId = registration[0].getStringExtra("registration_id");
		poll(() -> pushId.equals(deviceTokenOnServer("+44" + ME)));

		wifi(false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The connectivity receiver sets the label; idle lets it run before the label is read.
		idle();
		assertEquals("WiFi", SliderActivity.getCurrCon());
	}

	@Test
	public void callsLoggedFromSeveralThreadsAtOnceAreAllKept() throws Exception {
		// Four threads insert 50 rows each through the one shared helper, so 4 × 50 = 200 rows
		// must all be there. A per-thread prefix keeps the numbers distinct, e.g. "15550003" + 49.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String prefix = "1555000" + t;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 50; i++) {
					ContentValues cv = new ContentValues();
					cv.put(TalkJockeyDBHelper.CALL_NUMBER, prefix + i);
					cv.put(TalkJockeyDBHelper.CALL_TYPE, 2);
					cv.put(TalkJockeyDBHelper.CALL_DATE, "01/02/25 10:00:00 AM");
					TalkJockeyDBHelper.getInstance().insertCallLog(TalkJockeyDBHelper.CALL_TABLE_NAME, cv);
				}
			});
			threads[t].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		Cursor logs = TalkJockeyDBHelper.getInstance().getAllLogs();
		assertEquals(200, logs.getCount());
		logs.close();
	}

	/**
	 * Expects a row for SIP account 1 and returns its active flag, 0 or 1.
	 */
	private static int accountActive(Context ctx) {
		Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1),
				new String[] { SipProfile.FIELD_ACTIVE }, null, null, null);
		c.moveToFirst();
		int active = c.getInt(0);
		c.close();
		return active;
	}

	/** The device token the backend stand-in holds for the number. */
	private static String deviceTokenOnServer(String phone) {
		try {
			return Home.field(Home.<Map<?, ?>>server("accounts").get(phone), "deviceToken");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

package com.calrador.talkjockey.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.dialpad.ContactsActivity;
import com.calrador.talkjockey.ui.dialpad.IncomingCallActivity;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(AppTestRunner.class)
public class DialerTest {

	private SliderActivity home;

	/**
	 * Indexed by digit value: KEYS[3] is the three key.
	 */
	private static final int[] KEYS = { R.id.dial_zero_btn, R.id.dial_one_btn, R.id.dial_two_btn,
			R.id.dial_three_btn, R.id.dial_four_btn, R.id.dial_five_btn, R.id.dial_six_btn, R.id.dial_seven_btn,
			R.id.dial_eight_btn, R.id.dial_nine_btn };

	private void type(String digits) {
		for (char d : digits.toCharArray()) {
			// Only the characters 0 to 9 are valid here. Any other character indexes outside KEYS.
			home.findViewById(KEYS[d - '0']).performClick();
		}
	}

	private String field() {
		return ((EditText) home.findViewById(R.id.dial_numer_edittext)).getText().toString();
	}

	/** Number and type of the newest call_logs row, null when there is none. */
	private static String[] lastCall() {
		Cursor c = TalkJockeyDBHelper.getInstance().getAllLogs();
		try {
			// The cursor is empty when there is no call, so moveToFirst is false and the result is
			// null.
			return c.moveToFirst() ? new String[] { c.getString(c.getColumnIndex("number")),
					c.getString(c.getColumnIndex("type")) } : null;
		} finally {
			// Closed in finally, even when reading a column throws.
			c.close();
		}
	}

	@Test
	public void typedNumberIsCalledThroughSipWithKeyTonesAndRecorded() throws Exception {
		home = Home.signInWithBob();
		type("15550001111");
		// The field formats the number, so separators are stripped before comparing.
		assertEquals("15550001111", PhoneNumberUtils.stripSeparators(field()));
		// Each key press plays a 150 ms tone. The first press is checked.
		assertEquals(Duration.ofMillis(150), ShadowToneGenerator.getPlayedTones().get(0).duration());
		home.findViewById(R.id.dialer_call_btn).performClick();
		Home.idle();
		Intent screen = Home.startedActivity(IncomingCallActivity.class);
		assertEquals("15550001111", screen.getStringExtra("NUMBER"));
		assertTrue(screen.hasExtra("OUTGOING_TYPE"));
		assertEquals("15550001111", lastCall()[0]);
		assertEquals(String.valueOf(CallLog.Calls.OUTGOING_TYPE), lastCall()[1]);
	}

	@Test
	public void emptyFieldDialsNothingThenRecallsTheDialersLastCall() throws Exception {
		home = Home.signInWithBob();
		// With an empty field and no earlier call, the tap must start nothing and log nothing.
		home.findViewById(R.id.dialer_call_btn).performClick();
		Home.idle();
		assertEquals("", field());
		assertNull(lastCall());
		assertNull(shadowOf(Home.app()).getNextStartedActivity());

		type("15550001111");
		home.findViewById(R.id.dialer_call_btn).performClick();
		Home.idle();
		((EditText) home.findViewById(R.id.dial_numer_edittext)).setText("");
		Home.poll(() -> home.findViewById(R.id.dialer_call_btn).isClickable());
		// With the field empty, the tap fills in the last number instead of dialing.
		home.findViewById(R.id.dialer_call_btn).performClick();
		assertEquals("15550001111", PhoneNumberUtils.stripSeparators(field()));
	}

	@Test
	public void pickedContactsNumberComesBackToTheDialerWithItsName() throws Exception {
		home = Home.signInWithBob();
		home.findViewById(R.id.dial_contacts_btn).performClick();
		ContactsActivity pick = Robolectric.buildActivity(ContactsActivity.class,
				Home.startedActivity(ContactsActivity.class)).setup().get();
		ListView list = pick.getListView();
		assertEquals("Bob", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1))
				.getText().toString());
		// Home is paused while the picker is in front and resumed afterwards, so the picked result
		// is delivered as on a device.
		Home.controller.pause();
		// Position 0 with id 1.
		list.performItemClick(null, 0, 1);
		assertTrue(pick.isFinishing());
		Home.controller.resume();
		Home.idle();
		assertEquals(Home.BOB_DIGITS, PhoneNumberUtils.stripSeparators(field()));
		assertEquals("Bob", ((TextView) home.findViewById(R.id.dialerserarchtext)).getText().toString());
	}

	/** Home after its own balance fetch, the dialer left for the call history with a fetch due. */
	private String balanceDueOnHistory() throws Exception {
		home = Home.signInWithBob();
		String flag = home.getString(R.string.balance_request_flag);
		// Wait until home's own fetch has cleared the flag, so it is the flag set below that makes
		// the dialer fetch.
		Home.poll(() -> !TalkJockeyApplication.mPref.getBoolean(flag, true));
		Home.menu(home, 3);
		TalkJockeyApplication.mEditor.putBoolean(flag, true).commit();
		return flag;
	}

	@Test
	public void balanceErrorPageKeepsTheBalanceAndTheFetchDue() throws Exception {
		String flag = balanceDueOnHistory();
		String before = TalkJockeyApplication.mPref.getString(home.getString(R.string.balance), null);
		Map<String, Object> accounts = Home.server("accounts");
		Object me = accounts.remove(Home.CODE + Home.ME); // the server answers 404 with an error body
		try {
			View progress;
			synchronized (BackendStub.class) { // the server answers once the fetch shows
				Home.menu(home, 0);
				progress = home.findViewById(R.id.balance_indicator);
				assertEquals(View.VISIBLE, progress.getVisibility());
			}
			// Once the indicator hides, the failed fetch has finished.
			Home.poll(() -> progress.getVisibility() == View.GONE);
		} finally {
			accounts.put(Home.CODE + Home.ME, me);
		}
		assertEquals(before, ((TextView) home.findViewById(R.id.balance_txt)).getText().toString());
		assertEquals(before, TalkJockeyApplication.mPref.getString(home.getString(R.string.balance), null));
		// The flag stays true after the error, so the next visit fetches again.
		assertTrue(TalkJockeyApplication.mPref.getBoolean(flag, false));
	}

	@Test
	public void balanceArrivingAfterTheDialerWasLeftIsKept() throws Exception {
		String flag = balanceDueOnHistory();
		// The server balance is raised first, so a changed stored value proves the late answer was
		// saved.
		Home.buyOneDollarOnTheServer(Home.CODE + Home.ME);
		synchronized (BackendStub.class) { // the server answers once the user has left the dialer
			Home.menu(home, 0);
			Home.menu(home, 3);
		}
		String now = Home.serverBalance();
		// Checked in the preferences, because the dialer's view is no longer shown.
		Home.poll(() -> now.equals(TalkJockeyApplication.mPref.getString(home.getString(R.string.balance), null)));
		assertFalse(TalkJockeyApplication.mPref.getBoolean(flag, true));
	}

	@Test
	public void dialerOpensOnADeviceWithNoWifiInfo() throws Exception {
		home = Home.signInWithBob();
		// Wifi info goes away before the dialer is opened again, so its setup runs without it.
		Home.noWifi();
		Home.menu(home, 3);
		Home.menu(home, 0);
		type("1555");
		assertEquals("1555", PhoneNumberUtils.stripSeparators(field()));
	}

	@Test
	public void afterACallTheDialerShowsTheNewBalance() throws Exception {
		home = Home.signInWithBob();
		Home.poll(() -> TalkJockeyApplication.mPref.getString(home.getString(R.string.balance), null) != null);
		TextView balance = (TextView) home.findViewById(R.id.balance_txt);
		// BigDecimal keeps the scale of the shown text: "5.00" plus one gives "6.00".
		BigDecimal before = new BigDecimal(balance.getText().toString());
		type("15550001111");
		home.findViewById(R.id.dialer_call_btn).performClick();
		Home.idle();
		IncomingCallActivity screen = Home.callScreen();
		Home.remoteAnswer(Home.callId(screen));
		// The server balance rises by one during the call, so the refresh after hang-up must show
		// before + 1.
		Home.buyOneDollarOnTheServer("+44" + Home.ME);
		screen.findViewById(R.id.end_call_layout).performClick();
		Home.idle();
		assertTrue(screen.isFinishing());
		// Home comes back to the front once the call screen finishes, which triggers the balance
		// refresh.
		Home.controller.resume();
		String after = before.add(BigDecimal.ONE).toPlainString();
		Home.poll(() -> balance.getText().toString().equals(after));
	}
}

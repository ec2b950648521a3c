package com.calrador.talkjockey.dialer;

import static com.calrador.talkjockey.Home.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.dialpad.IncomingCallActivity;
import com.normetix.api.SipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class CallHistoryTest {

	private SliderActivity home;

	/** Calls these numbers from the dialer, each ended by the remote party. */
	private void call(String... numbers) throws Exception {
		for (String n : numbers) {
			((EditText) home.findViewById(R.id.dial_numer_edittext)).setText(n);
			// The call button can be unclickable right after the previous call. Clicking too early
			// would place no call.
			Home.poll(() -> home.findViewById(R.id.dialer_call_btn).isClickable());
			home.findViewById(R.id.dialer_call_btn).performClick();
			Home.idle();
			Intent screen = Home.startedActivity(IncomingCallActivity.class);
			// The hangup names the call by the screen intent's OUTGOING_TYPE extra, or -1 when
			// that extra is absent.
			Home.network(SipManager.ACTION_REMOTE_HANGUP, SipManager.EXTRA_CALL_ID,
					screen.getIntExtra("OUTGOING_TYPE", -1));
		}
	}

	/** Slide menu item 3 until its list shows this many calls. */
	private ListView openHistory(int rows) throws Exception {
		Home.menu(home, 3);
		ListView list = (ListView) home.findViewById(R.id.hlistview);
		// The adapter can still be null, or short, until the history loads.
		Home.poll(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void listShowsTheCallsByNameAndCallsBack() throws Exception {
		home = Home.signInWithBob();
		call("15550001111", Home.BOB_DIGITS);
		ListView list = openHistory(2);
		// The list is newest first, so Bob, who was called last, is row 0.
		View bob = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", text(bob, R.id.from));
		list.performItemClick(bob, 0, 0);
		Home.idle();
		assertEquals(Home.BOB_DIGITS, Home.startedActivity(IncomingCallActivity.class).getStringExtra("NUMBER"));
		// Calling back from the history also stores the number as the last call.
		assertEquals(Home.BOB_DIGITS, TalkJockeyApplication.mPref.getString(home.getString(R.string.lastcall_number), null));
	}

	@Test
	public void addToContactsOpensTheContactEditorWithTheNumber() throws Exception {
		home = Home.signInWithBob();
		call("15550001111");
		ListView list = openHistory(1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.call_img).performClick();
		Intent insert = shadowOf(Home.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("15550001111", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	/** n calls as the SIP layer records them, a minute apart. */
	private static void record(int n) {
		for (int i = 0; i < n; i++) {
			ContentValues cv = new ContentValues();
			// Numbers run from 15550001000 upward: i = 4 gives 15550001004.
			cv.put(TalkJockeyDBHelper.CALL_NUMBER, "1555000" + (1000 + i));
			cv.put(TalkJockeyDBHelper.CALL_TYPE, 2);
			// The minute is 10 + i, so n = 12 gives 10:10 to 10:21. Past n = 50 the minute would
			// exceed 59.
			cv.put(TalkJockeyDBHelper.CALL_DATE, "01/02/25 10:" + (10 + i) + ":00 AM");
			TalkJockeyDBHelper.getInstance().insertCallLog(TalkJockeyDBHelper.CALL_TABLE_NAME, cv);
		}
	}

	@Test
	public void swipeDeletesTheRowUnderTheFingerWhenScrolled() throws Exception {
		home = Home.signInWithBob();
		record(12);
		ListView list = openHistory(12);
		list.setSelection(6);
		Home.poll(() -> list.getFirstVisiblePosition() == 6 && list.getChildCount() > 1);
		// The first visible row is 6, so child 1 is row 7. Newest first, row 7 of 12 records is i
		// = 4.
		View child = list.getChildAt(1);
		String number = (String) child.getTag();
		assertEquals("15550001004", number); // row 7, newest first
		Home.swipe(list, child);
		Home.poll(() -> child.findViewById(R.id.calldelete_layout).getVisibility() == View.VISIBLE);
		child.findViewById(R.id.calldelete).performClick();
		Home.poll(() -> list.getAdapter().getCount() == 11);
		for (int i = 0; i < 11; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertNotNull(row.getTag());
			org.junit.Assert.assertNotEquals(number, row.getTag());
		}
	}

	@Test
	public void swipedRowReusedForAnotherCallShowsThatCall() throws Exception {
		home = Home.signInWithBob();
		record(2);
		ListView list = openHistory(2);
		Home.poll(() -> list.getChildCount() == 2);
		View child = list.getChildAt(0);
		Home.swipe(list, child);
		Home.poll(() -> child.findViewById(R.id.calldelete_layout).getVisibility() == View.VISIBLE);
		// Rebinding the swiped view to row 1 (the oldest record, i = 0) must reset its delete
		// state.
		list.getAdapter().getView(1, child, list); // scrolled away, the row is bound to the other call
		assertEquals("15550001000", child.getTag());
		assertEquals(View.GONE, child.findViewById(R.id.calldelete_layout).getVisibility());
		assertEquals(View.VISIBLE, child.findViewById(R.id.callinitial_layout).getVisibility());
	}

	@Test
	public void headerButtonDeletesAllAfterConfirming() throws Exception {
		home = Home.signInWithBob();
		call("15550001111", Home.BOB_DIGITS);
		ListView list = openHistory(2);
		home.findViewById(R.id.remove_history).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Home.poll(() -> list.getAdapter().getCount() == 0);
		// call_hist is expected to show once the list is empty.
		assertEquals(View.VISIBLE, home.findViewById(R.id.call_hist).getVisibility());
	}
}

package com.calrador.talkjockey.contacts;

import static com.calrador.talkjockey.Home.BOB;
import static com.calrador.talkjockey.Home.CAROL;
import static com.calrador.talkjockey.Home.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.model.Message;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.FreeContactsActivty;
import com.calrador.talkjockey.ui.messages.NewMessageActivity;
import com.normetix.api.SipManager;
import com.normetix.service.SipNotifications;
import com.normetix.ui.messages.SendMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(AppTestRunner.class)
public class MessagesTest {

	private SliderActivity home;

	/** A message arriving at the SIP stand-in from the network. */
	private static void incoming(String from, String body) {
		// Calls onStartCommand on the SIP stub directly, the way an incoming network message is
		// handed in.
		Intent i = new Intent(Home.app(), com.normetix.service.SipService.class)
				.setAction(SipManager.ACTION_INCOMING_MESSAGE).putExtra(SipManager.EXTRA_REMOTE, from)
				.putExtra(SipManager.EXTRA_BODY, body);
		Home.sip.onStartCommand(i, 0, 1);
	}

	/** Slide menu item 2 until its list shows this many conversations. */
	private ListView openMessages(int rows) throws Exception {
		Home.menu(home, 2);
		ListView list = (ListView) home.findViewById(R.id.listview_message);
		// The adapter is set asynchronously, so a null adapter counts as not ready.
		Home.poll(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	/**
	 * Returns -1 when no conversation has this number.
	 */
	private static int index(ListView list, String number) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (number.equals(((Message) a.getItem(i)).getNumber())) {
				return i;
			}
		}
		return -1;
	}

	private static View row(ListView list, String number) {
		int i = index(list, number);
		return i < 0 ? null : list.getAdapter().getView(i, null, list);
	}

	private static SendMessage conversation(Intent i) {
		// setup runs the activity to resumed; idle lets its load finish.
		SendMessage chat = Robolectric.buildActivity(SendMessage.class, i).setup().get();
		Home.idle();
		return chat;
	}

	/** Bubbles in the conversation's first day. */
	private static int bubbles(SendMessage chat) {
		ListView list = (ListView) chat.findViewById(R.id.send_list_msgs);
		// Row 0 is the first day; bind_view_parent holds one child per bubble.
		View day = list.getAdapter().getView(0, null, list);
		return ((LinearLayout) day.findViewById(R.id.bind_view_parent)).getChildCount();
	}

	@Test
	public void listShowsOneRowPerNumberWithItsLastMessageAndOpensIt() throws Exception {
		home = Home.signInWithBobAndCarol();
		incoming(BOB, "first");
		incoming(CAROL, "hi");
		incoming(BOB, "last");
		// Three messages from two numbers give two rows, and Bob's row shows his later body.
		ListView list = openMessages(2);
		View bob = row(list, BOB);
		assertEquals("last", text(bob, R.id.msg_body));
		list.performItemClick(bob, 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(SendMessage.class.getName(), open.getComponent().getClassName());
		assertNotNull(open.getStringExtra("sender"));
	}

	@Test
	public void swipeDeletesTheRowUnderTheFinger() throws Exception {
		home = Home.signInWithBobAndCarol();
		for (int i = 0; i < 12; i++) {
			incoming("+1555000" + (1000 + i), "m" + i);
		}
		ListView list = openMessages(12);
		// Scroll so position 6 is first. Child 1 is then adapter item 7, whose number is read
		// before the swipe.
		list.setSelection(6);
		Home.poll(() -> list.getFirstVisiblePosition() == 6 && list.getChildCount() > 1);
		View child = list.getChildAt(1);
		String number = ((Message) list.getAdapter().getItem(7)).getNumber();
		Home.swipe(list, child);
		// The swipe reveals the delete controls asynchronously.
		Home.poll(() -> child.findViewById(R.id.delete_layout).getVisibility() == View.VISIBLE);
		child.findViewById(R.id.delete).performClick();
		Home.poll(() -> list.getAdapter().getCount() == 11);
		// 12 - 1 = 11 rows, and the deleted number is gone.
		assertNull(row(list, number));
	}

	@Test
	public void aSwipedRowsDeleteControlsStayOffTheRowItIsRecycledFor() throws Exception {
		home = Home.signInWithBobAndCarol();
		incoming(BOB, "hi");
		incoming(CAROL, "hello");
		ListView list = openMessages(2);
		View child = list.getChildAt(0);
		Home.swipe(list, child);
		Home.poll(() -> child.findViewById(R.id.delete_layout).getVisibility() == View.VISIBLE);
		// Reuse the swiped view for another row. Its delete controls must be reset to GONE, not
		// carried over.
		View recycled = list.getAdapter().getView(1, child, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.delete_layout).getVisibility());
	}

	@Test
	public void checkedConversationsAreDeletedTogether() throws Exception {
		home = Home.signInWithBobAndCarol();
		incoming(BOB, "a");
		incoming(CAROL, "b");
		incoming("+15550002222", "c");
		ListView list = openMessages(3);
		// The first long click enters selection mode. The second, after two rows are checked, asks
		// to delete them.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		row(list, BOB).findViewById(R.id.msg_checkbox).performClick();
		row(list, CAROL).findViewById(R.id.msg_checkbox).performClick();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Home.poll(() -> list.getAdapter().getCount() == 1);
		assertNotNull(row(list, "+15550002222"));
	}

	@Test
	public void addToContactsOpensTheContactEditorWithTheNumber() throws Exception {
		home = Home.signInWithBobAndCarol();
		incoming(CAROL, "hi");
		ListView list = openMessages(1);
		row(list, CAROL).findViewById(R.id.imgicon1).performClick();
		Intent insert = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(CAROL, insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void aRecycledRowShowsItsOwnContactsPhoto() throws Exception {
		home = Home.signInWithBobAndCarol();
		Home.freeContacts(home, 1); // Bob becomes a free contact, with a photo in the messages list
		incoming(CAROL, "hi");
		incoming(BOB, "hello");
		ListView list = openMessages(2);
		View bob = row(list, BOB);
		assertNotNull(bob.getTag());
		// Bob's tag holds his free-contact photo. Reusing his view for Carol must clear it.
		View recycled = list.getAdapter().getView(index(list, CAROL), bob, list);
		assertNull(recycled.getTag());
	}

	@Test
	public void anIncomingMessageShowsInListAndConversationWithANotification() throws Exception {
		home = Home.signInWithBobAndCarol();
		ListView list = openMessages(0);
		incoming(CAROL, "are you there?");
		Home.poll(() -> list.getAdapter().getCount() == 1); // refreshed by UPDATE_MESSAGE_VIEW
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(SipNotifications.MESSAGE_NOTIF_ID));
		list.performItemClick(row(list, CAROL), 0, 0);
		// Opening the conversation shows the one message so far. The next one must appear in it
		// and clear the notification.
		SendMessage chat = conversation(shadowOf(home).getNextStartedActivity());
		assertEquals(1, bubbles(chat));
		incoming(CAROL, "hello?");
		Home.poll(() -> bubbles(chat) == 2);
		assertNull(shadowOf(nm).getNotification(SipNotifications.MESSAGE_NOTIF_ID));
	}

	@Test
	public void composeOpensAConversationWithAFreeContact() throws Exception {
		home = Home.signInWithBobAndCarol();
		Home.freeContacts(home, 1);
		Home.menu(home, 2);
		home.findViewById(R.id.compose_btn).performClick();
		Intent pick = shadowOf(home).getNextStartedActivity();
		FreeContactsActivty fca = Robolectric.buildActivity(FreeContactsActivty.class, pick).setup().get();
		ListView list = (ListView) fca.findViewById(R.id.listview_free_contacts);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent chat = shadowOf(fca).getNextStartedActivity();
		assertEquals(SendMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals(BOB, chat.getStringExtra("sender"));
	}

	@Test
	public void newMessageOpensTheConversationWithTheChosenContact() throws Exception {
		home = Home.signInWithBobAndCarol();
		NewMessageActivity screen = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		AutoCompleteTextView to = (AutoCompleteTextView) screen.findViewById(R.id.edit_txt);
		to.setText("car");
		// Suggestions load asynchronously; "car" must match Carol alone.
		Home.poll(() -> to.getAdapter().getCount() == 1);
		to.getOnItemClickListener().onItemClick(null, to.getAdapter().getView(0, null, null), 0, 0);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(SendMessage.class.getName(), chat.getComponent().getClassName());
		assertEquals(CAROL, conversation(chat).getIntent().getStringExtra("sender"));
	}

	@Test
	public void conversationSendsCallsAndSkipsAnEmptyMessage() throws Exception {
		home = Home.signInWithBobAndCarol();
		incoming(BOB, "hi");
		SendMessage chat = conversation(new Intent(home, SendMessage.class).putExtra("sender", BOB));
		assertEquals(1, bubbles(chat));
		EditText input = (EditText) chat.findViewById(R.id.send_chat_input);
		chat.findViewById(R.id.send_send_message).performClick();
		Home.idle();
		assertEquals("an empty message is not sent", 1, bubbles(chat));
		input.setText("hello Bob");
		chat.findViewById(R.id.send_send_message).performClick();
		Home.poll(() -> bubbles(chat) == 2);
		assertEquals("hello Bob", text(((LinearLayout) ((ListView) chat.findViewById(R.id.send_list_msgs))
				.getAdapter().getView(0, null, null).findViewById(R.id.bind_view_parent)).getChildAt(1), R.id.frommsg));
		chat.findViewById(R.id.call_btn_from_msg).performClick();
		Intent call = shadowOf(Home.app()).getNextStartedActivity();
		assertEquals("com.calrador.talkjockey.ui.dialpad.IncomingCallActivity", call.getComponent().getClassName());
		assertEquals(BOB, call.getStringExtra("NUMBER"));
	}

	/** Cursor windows left open: each cursor that read rows holds one until it is closed. */
	private static long openCursors() {
		return ShadowCloseGuard.getErrors().stream()
				.filter(t -> Arrays.toString(t.getStackTrace()).contains("CursorWindow")).count();
	}

	@Test
	public void rowsAndBubblesLeaveNoCursorOpen() throws Exception {
		home = Home.signInWithBobAndCarol();
		incoming(BOB, "hi");
		ListView list = openMessages(1);
		SendMessage chat = conversation(new Intent(home, SendMessage.class).putExtra("sender", BOB));
		// Baseline taken after setup. Building the same row and day twice must not add to it.
		long open = openCursors();
		row(list, BOB);
		row(list, BOB);
		assertEquals("list rows", open, openCursors());
		bubbles(chat);
		bubbles(chat);
		assertEquals("conversation days", open, openCursors());
	}

	@Test
	public void aMessageStoredInAnotherLocaleShowsWithItsDate() throws Exception {
		home = Home.signInWithBobAndCarol();
		ContentValues v = new ContentValues();
		v.put(TalkJockeyDBHelper.SMS_NUMBER, BOB);
		v.put(TalkJockeyDBHelper.SMS_MSG, "hallo");
		// The date carries a German afternoon marker. The bubble must still show it exactly as
		// stored.
		v.put(TalkJockeyDBHelper.SMS_DATE, "12/13/26 09:05:00 nachm.");
		v.put(TalkJockeyDBHelper.SMS_TIME, "12/13/26");
		v.put(TalkJockeyDBHelper.SMS_SEND_RECEIVE, 0);
		// Inserted straight into the table, not through the SIP path.
		TalkJockeyDBHelper.getInstance().insertSMS(TalkJockeyDBHelper.SMS_TABLE_NAME, v);
		SendMessage chat = conversation(new Intent(home, SendMessage.class).putExtra("sender", BOB));
		assertEquals(1, bubbles(chat));
		View bubble = ((LinearLayout) ((ListView) chat.findViewById(R.id.send_list_msgs)).getAdapter()
				.getView(0, null, null).findViewById(R.id.bind_view_parent)).getChildAt(0);
		assertEquals("hallo", text(bubble, R.id.tomsg));
		assertEquals("12/13/26 09:05:00 nachm.", text(bubble, R.id.todate));
	}
}

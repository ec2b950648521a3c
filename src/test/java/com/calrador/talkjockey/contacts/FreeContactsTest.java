package com.calrador.talkjockey.contacts;

import static com.calrador.talkjockey.Home.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.DeviceContacts;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.WUUtils;
import com.calrador.talkjockey.api.service.ContactsUpdateService;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.FreeContactsActivty;
import com.calrador.talkjockey.ui.FreeContactsLogDB;
import com.calrador.talkjockey.ui.referfriend.TellMyFriendsActivity;
import com.calrador.talkjockey.utils.contacts.ContactsUtils;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class FreeContactsTest {

	private SliderActivity home;

	private ListView openFreeContacts(int rows) throws Exception {
		return Home.freeContacts(home, rows);
	}

	private String token() {
		return TalkJockeyApplication.mPref.getString(home.getString(R.string.pref_fc_free_contacts), null);
	}

	private int freeRows() {
		FreeContactsLogDB db = new FreeContactsLogDB(home).open();
		Cursor c = db.getAllLogs();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void firstUseUploadsTheContactsAndShowsTheFreeOnesByName() throws Exception {
		home = Home.signInWithBobAndCarol();
		ListView list = openFreeContacts(1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		// The first upload leaves the server's token saved in prefs.
		assertTrue(token().length() > 2);
	}

	@Test
	public void aLaterVisitSyncsAndKeepsTheServersToken() throws Exception {
		home = Home.signInWithBobAndCarol();
		openFreeContacts(1);
		// Leaving for item 2 and coming back makes the second visit sync instead of upload; the
		// token must survive it.
		Home.menu(home, 2);
		openFreeContacts(1);
		assertTrue("token kept after the sync", token() != null && token().length() > 2);
	}

	@Test
	public void searchFiltersByName() throws Exception {
		home = Home.signInWithBobAndCarol();
		ListView list = openFreeContacts(1);
		EditText search = (EditText) home.findViewById(R.id.input_search_query);
		// "car" matches only Carol, who is not free, so nothing shows. "bo" matches Bob.
		search.setText("car");
		assertEquals(0, list.getAdapter().getCount());
		search.setText("bo");
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void tappingAFreeContactCallsItThroughSip() throws Exception {
		home = Home.signInWithBobAndCarol();
		ListView list = openFreeContacts(1);
		// The call is started from the application context, so it is read from the app, not from
		// home.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent call = shadowOf(Home.app()).getNextStartedActivity();
		assertEquals("com.calrador.talkjockey.ui.dialpad.IncomingCallActivity", call.getComponent().getClassName());
		assertEquals(BOB, call.getStringExtra("NUMBER"));
	}

	@Test
	public void inviteOpensTellMyFriends() throws Exception {
		home = Home.signInWithBobAndCarol();
		openFreeContacts(1);
		home.findViewById(R.id.invite_id).performClick();
		assertEquals(TellMyFriendsActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aContactRowThatThrowsDoesNotStopTheUpload() throws Exception {
		home = Home.signInWithBobAndCarol();
		// Passes if the upload still completes with Bob as the one free row.
		Home.addContact("Nobody", null); // a phone row without a number throws while it is read
		openFreeContacts(1);
	}

	@Test
	public void addingADeviceContactThatIsAUserMakesItFree() throws Exception {
		ContactsUpdateService service = startContactsUpdates();
		Home.addContact("Bob work", BOB);
		// Bob's number is already free under his first contact, so a second device contact with it
		// makes two rows.
		Home.poll(() -> freeRows() == 2);
		service.onDestroy();
	}

	@Test
	public void deletingAFreeDeviceContactRemovesIt() throws Exception {
		ContactsUpdateService service = startContactsUpdates();
		// bobId is Bob's contact id, taken from the first stub row before the list was cleared.
		home.getContentResolver().delete(
				android.net.Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, bobId), null,
				null);
		Home.poll(() -> freeRows() == 0);
		service.onDestroy();
	}

	@Test
	public void aNameOutsideLatin1ReachesTheServerIntact() throws Exception {
		ContactsUpdateService service = startContactsUpdates();
		String id = Home.addContact("Борис", BOB);
		Home.poll(() -> "Борис".equals(serverName(id)));
		service.onDestroy();
	}

	@Test
	public void aDestroyedContactUpdatesServiceLeavesNoTimerRunning() throws Exception {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		// Counts threads named "Timer-", as java.util.Timer names them. After destroy the count
		// must fall back to this value.
		int before = timers();
		Robolectric.buildService(ContactsUpdateService.class).create().destroy();
		Home.poll(() -> timers() == before);
	}

	@Test
	public void aFreeContactsTableThatCannotBeReadShowsAnEmptyList() {
		// Version 1 with no table in it: the screen's read fails, and it must still show an empty
		// list.
		SQLiteDatabase db = Home.app().openOrCreateDatabase("free_contacts_db", 0, null); // no table in it
		db.setVersion(1);
		db.close();
		FreeContactsActivty screen = Robolectric.buildActivity(FreeContactsActivty.class).setup().get();
		assertEquals(0, ((ListView) screen.findViewById(R.id.listview_free_contacts)).getAdapter().getCount());
	}

	@Test
	public void aLookupKeyOfNoContactHasNoName() {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		assertNull(WUUtils.getNameById(Home.app(), "no-such-key"));
	}

	private static int timers() {
		return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** The name the backend stand-in holds for ME's contact with this id. */
	private static String serverName(String contId) {
		try {
			Object me = Home.<Map<?, ?>>server("accounts").get(Home.CODE + Home.ME);
			Object contact = Home.<Map<?, ?>>field(me, "contacts").get(contId);
			return contact == null ? null : Home.field(contact, "name");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private String bobId;

	/** First use as above, then the contact updates service the app starts after it. */
	private ContactsUpdateService startContactsUpdates() throws Exception {
		home = Home.signInWithBobAndCarol();
		// Each stub row starts with the contact id.
		bobId = DeviceContacts.rows.get(0)[0];
		openFreeContacts(1);
		// Cleared so the poll below sees the service's own load of the two device contacts.
		ContactsUtils.mainContactsList.clear();
		ContactsUpdateService service = Robolectric
				.buildService(ContactsUpdateService.class, Home.startedService(ContactsUpdateService.class)).create()
				.get();
		Home.poll(() -> ContactsUtils.mainContactsList.size() == 2);
		return service;
	}
}

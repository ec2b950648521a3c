package com.calrador.talkjockey.credit;

import static com.calrador.talkjockey.Home.idle;
import static com.calrador.talkjockey.Home.menu;
import static com.calrador.talkjockey.Home.next;
import static com.calrador.talkjockey.Home.poll;
import static com.calrador.talkjockey.Home.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.DeviceContacts;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.referfriend.RecommendActivity;
import com.calrador.talkjockey.ui.referfriend.TellMyFriendsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class TellMyFriendsTest {

	private static List<String> referralEmails() throws Exception {
		return Home.server("referralEmails");
	}

	private static TellMyFriendsActivity tellMyFriends(int contacts) throws Exception {
		// rows is static, so it is cleared to stop contacts from earlier tests adding groups.
		DeviceContacts.rows.clear();
		// Ann has two addresses, so n contacts give n groups but n + 1 addresses. With 2 contacts
		// that is 3 (see the bcc checks).
		DeviceContacts.addEmails("Ann", "ann@home.example", "ann@work.example");
		for (int i = 1; i < contacts; i++) {
			DeviceContacts.addEmails("Friend " + i, "friend" + i + "@mail.example");
		}
		SliderActivity home = Home.signIn(false);
		menu(home, 1);
		home.findViewById(R.id.invite_friends).performClick();
		TellMyFriendsActivity tell = next(home, TellMyFriendsActivity.class);
		ExpandableListView list = (ExpandableListView) tell.findViewById(R.id.listview_myemails);
		// Contacts appear after the activity opens, so wait for one group per contact.
		poll(() -> list.getExpandableListAdapter().getGroupCount() == contacts);
		return tell;
	}

	@Test
	public void selectedContactsAreInvitedByMailAndTheServerIsTold() throws Exception {
		TellMyFriendsActivity tell = tellMyFriends(2);
		ExpandableListView list = (ExpandableListView) tell.findViewById(R.id.listview_myemails);

		((EditText) tell.findViewById(R.id.searching_contact)).setText("an");
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		tell.findViewById(R.id.searchtodel).performClick();
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		tell.findViewById(R.id.selectall_btn).performClick();
		idle();
		tell.findViewById(R.id.invite_btn).performClick();
		RecommendActivity recommend = next(tell, RecommendActivity.class);
		idle();
		assertEquals(3, text(recommend, R.id.bcc_addr).split(",").length);

		int told = referralEmails().size();
		recommend.findViewById(R.id.send_btn).performClick();
		Intent chooser = shadowOf(recommend).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String[] bcc = mail.getStringArrayExtra(Intent.EXTRA_BCC);
		// Sorted, because the order of the bcc addresses is not part of the check.
		Arrays.sort(bcc);
		assertArrayEquals(new String[] { "ann@home.example", "ann@work.example", "friend1@mail.example" }, bcc);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(Home.CODE + Home.ME));
		// The server lookup throws a checked exception, which this lambda cannot, so it is
		// rethrown unchecked.
		poll(() -> {
			try {
				return referralEmails().size() == told + 3;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(referralEmails().containsAll(Arrays.asList(bcc)));
	}

	@Test
	public void selectAllOverTenContactsExpandsEveryGroupAndClosesTheWaitDialog() throws Exception {
		// Twelve contacts put select-all over ten groups, the case where a wait dialog shows while
		// the groups expand.
		TellMyFriendsActivity tell = tellMyFriends(12);
		ExpandableListView list = (ExpandableListView) tell.findViewById(R.id.listview_myemails);
		tell.findViewById(R.id.selectall_btn).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		poll(() -> !wait.isShowing());
		for (int g = 0; g < 12; g++) {
			assertTrue("group " + g, list.isGroupExpanded(g));
		}
		assertFalse(wait.isShowing());
	}
}

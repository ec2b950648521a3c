package com.calrador.talkjockey.siphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.ui.viewpager.PreCallingCardAccessFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class AccessNumbersTest {

	/** Login pager's access-numbers page: list, search, clear, info popup, and a rebuilt view. */
	@Test
	public void accessNumbersPageListsSearchesAndShowsInfo() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.login_pager);
		Fragment page = null;
		// The loop stops at the first PreCallingCardAccessFragment. If the pager has none, page
		// stays null and the getView call below throws. Selecting the page makes the pager build
		// its view.
		for (int i = 0; i < pager.getAdapter().getCount() && page == null; i++) {
			Fragment f = ((com.calrador.talkjockey.ui.PagerAdapter) pager.getAdapter()).getItem(i);
			if (f instanceof PreCallingCardAccessFragment) {
				page = f;
				pager.setCurrentItem(i);
			}
		}
		// idleFor, not idle: the next page (pre-login rates) runs an endless progress animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View v = page.getView();
		ListView list = (ListView) v.findViewById(R.id.list_MyAccessNumbers);
		// Unfiltered, the list has one row per entry of country_access_numbers.
		int all = activity.getResources().getStringArray(R.array.country_access_numbers).length;
		assertEquals(all, list.getAdapter().getCount());

		((EditText) v.findViewById(R.id.cca_contact)).setText("toll");
		// This relies on the array's contents: exactly one entry matches "toll".
		assertEquals(1, list.getAdapter().getCount());
		// The clear button must both empty the search field and bring every row back.
		v.findViewById(R.id.searchccadel).performClick();
		assertEquals("", ((EditText) v.findViewById(R.id.cca_contact)).getText().toString());
		assertEquals(all, list.getAdapter().getCount());

		v.findViewById(R.id.accessnums_popup).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.close_alert_btn).performClick();
		assertFalse(popup.isShowing());

		// The pager rebuilds a page's view when it pages away and back: detach and attach.
		activity.getSupportFragmentManager().beginTransaction().detach(page).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.getSupportFragmentManager().beginTransaction().attach(page).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// Look the list up again. After the detach and attach the old reference points at the
		// discarded view, and the rebuilt list must be full, not empty.
		list = (ListView) page.getView().findViewById(R.id.list_MyAccessNumbers);
		assertEquals(all, list.getAdapter().getCount());
	}
}

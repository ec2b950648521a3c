package com.calrador.talkjockey.credit;

import static com.calrador.talkjockey.Home.menu;
import static com.calrador.talkjockey.Home.poll;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;

@RunWith(AppTestRunner.class)
public class RatesTest {

	/** Country and rate text of row i as the list shows it. */
	private static String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.country)).getText() + " " + ((TextView) v.findViewById(R.id.rate)).getText();
	}

	private static ListView rates(SliderActivity home) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.rates_lv_id);
		// Row 0 is always the free-calls row, so more than one row means the rates have loaded.
		poll(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	@Test
	public void ratesShowTheFreeRowThenDollarRatesAndFilterByCountry() throws Exception {
		SliderActivity home = Home.signIn(false);
		menu(home, 4);
		ListView list = rates(home);
		ListAdapter rows = list.getAdapter();
		int all = rows.getCount();
		assertEquals("Calls to other Talk Jockey FREE", row(list, 0));
		assertEquals("Australia $ 0.03", row(list, 1));

		((EditText) home.findViewById(R.id.search_rates)).setText("PHIL");
		assertEquals(1, rows.getCount());
		assertEquals("Philippines $ 0.12", row(list, 0));
		((EditText) home.findViewById(R.id.search_rates)).setText("");
		assertEquals(all, rows.getCount());
	}

	@Test
	public void offlineTheCachedRatesAreShown() throws Exception {
		SliderActivity home = Home.signIn(false);
		menu(home, 4);
		int all = rates(home).getAdapter().getCount();
		Home.mobile(false);
		menu(home, 0);
		menu(home, 4);
		ListView list = rates(home);
		assertEquals(all, list.getAdapter().getCount());
		// The cached order matches the online one: row 0 is free, row 1 is Australia, row 2 is
		// Canada.
		assertEquals("Canada $ 0.01", row(list, 2));

		// the view rebuilt offline (detached and attached) parses the cache again
		FragmentManager fm = home.getSupportFragmentManager();
		Fragment page = fm.findFragmentById(R.id.activity_main_content_fragment);
		// Detaching and attaching rebuilds only the view. The fragment itself is kept.
		fm.beginTransaction().detach(page).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(page).commit();
		fm.executePendingTransactions();
		assertEquals(all, rates(home).getAdapter().getCount());
	}
}

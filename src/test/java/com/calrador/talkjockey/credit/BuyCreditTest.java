package com.calrador.talkjockey.credit;

import static com.calrador.talkjockey.Home.idle;
import static com.calrador.talkjockey.Home.menu;
import static com.calrador.talkjockey.Home.poll;
import static com.calrador.talkjockey.Home.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.PurchaseItem;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BuyCreditTest {

	/** A paid purchase of sku, set through the billing stand-in's test hook. */
	private static PurchaseItem pay(String sku) {
		String order = "GPA." + System.nanoTime();
		PurchaseItem p = new PurchaseItem(sku, order,
				"{\"orderId\":\"" + order + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}", "sig-" + order);
		InAppHelper.setTestPurchase(p);
		return p;
	}

	/** Makes sku owned and not consumed, as a purchase whose app stopped before consuming it. */
	private static PurchaseItem own(SliderActivity home, String sku) {
		PurchaseItem p = pay(sku);
		new InAppHelper(home).launchPurchaseFlow(home, sku, 10001, (result, purchase) -> {
		});
		return p;
	}

	private static void tapRow(SliderActivity home, int row) {
		ListView list = (ListView) home.findViewById(R.id.buy_credit_lv);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	private static String plus(String balance, String amount) {
		return new BigDecimal(balance).add(new BigDecimal(amount)).toPlainString();
	}

	@Test
	public void unpaidPurchaseSaysSoAndPaidOneShowsTheNewBalance() throws Exception {
		SliderActivity home = Home.signIn(false);
		menu(home, 5);
		ListView list = (ListView) home.findViewById(R.id.buy_credit_lv);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Buy $4.99", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.buy_rate_id)).getText().toString());
		String before = Home.serverBalance();

		tapRow(home, 0);
		assertEquals("Canceled Recharge", ShadowToast.getTextOfLatestToast());
		assertEquals(before, Home.serverBalance());

		pay("com.calrador.sip.usd5");
		tapRow(home, 1);
		String after = plus(before, "5.00");
		poll(() -> text(home, R.id.balance_txt).equals("$" + after));
		assertEquals("$" + after, text(home, R.id.balance));
		assertEquals(after, Home.serverBalance());
		menu(home, 0);
		assertEquals(after, text(home, R.id.balance_txt));
	}

	@Test
	public void purchaseWithoutNetworkIsKeptAndResentWhenTheScreenOpensOnline() throws Exception {
		SliderActivity home = Home.signIn(false);
		String before = Home.serverBalance();
		Home.mobile(false);
		menu(home, 5);
		pay("com.calrador.sip.usd1");
		tapRow(home, 0);
		assertEquals(1, TalkJockeyDBHelper.getInstance().getPendingRechargeCount());

		Home.mobile(true);
		menu(home, 0);
		menu(home, 5);
		poll(() -> TalkJockeyDBHelper.getInstance().getPendingRechargeCount() == 0);
		assertEquals(plus(before, "1.00"), Home.serverBalance());
	}

	@Test
	public void alreadyOwnedItemIsConsumedAndBoughtAgain() throws Exception {
		SliderActivity home = Home.signIn(false);
		menu(home, 5);
		String before = Home.serverBalance();
		own(home, "com.calrador.sip.usd10");
		pay("com.calrador.sip.usd10");
		tapRow(home, 2);
		String after = plus(before, "10.00");
		poll(() -> text(home, R.id.balance_txt).equals("$" + after));
	}

	@Test
	public void alreadyOwnedButNothingOwnedClosesTheWaitDialog() throws Exception {
		SliderActivity home = Home.signIn(false);
		menu(home, 5);
		PurchaseItem owned = own(home, "com.calrador.sip.usd1");
		ListView list = (ListView) home.findViewById(R.id.buy_credit_lv);
		list.performItemClick(null, 0, 0);
		// consumed elsewhere before the app asks what is owned
		new InAppHelper(home).consumeAsync(owned, (purchase, result) -> {
		});
		idle();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertFalse(wait.isShowing());
	}
}

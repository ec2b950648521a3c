package com.calrador.talkjockey.credit;

import static com.calrador.talkjockey.Home.idle;
import static com.calrador.talkjockey.Home.menu;
import static com.calrador.talkjockey.Home.poll;
import static com.calrador.talkjockey.Home.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.PurchaseItem;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class BuyCreditTest {

	/** A paid purchase of sku, set through the billing stand-in's test hook. */
	private static PurchaseItem pay(String sku) {
		// nanoTime makes every order id distinct, so a report can be matched to this purchase by
		// its order id.
		String order = "GPA." + System.nanoTime();
		PurchaseItem p = new PurchaseItem(sku, order,
				"{\"orderId\":\"" + order + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}", "sig-" + order);
		InAppHelper.setTestPurchase(p);
		return p;
	}

	/** Makes sku owned and not consumed, as a purchase whose app stopped before consuming it. */
	private static PurchaseItem own(SliderActivity home, String sku) {
		PurchaseItem p = pay(sku);
		// The test purchase set just before makes the flow succeed without consuming, so the sku
		// stays owned. The empty listener ignores the result.
		new InAppHelper(home).launchPurchaseFlow(home, sku, 10001, (result, purchase) -> {
		});
		return p;
	}

	private static void tapRow(SliderActivity home, int row) {
		ListView list = (ListView) home.findViewById(R.id.buy_credit_lv);
		// The row view is built fresh for the click, and position and id are both row. idle() then
		// runs the work the click posted.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	private static String plus(String balance, String amount) {
		// BigDecimal keeps the scale of its inputs: plus("12.50", "5.00") gives "17.50".
		// toPlainString never uses exponent form.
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

		// No test purchase is set before this tap, so the flow ends unpaid and the server balance
		// must not move.
		tapRow(home, 0);
		assertEquals("Canceled Recharge", ShadowToast.getTextOfLatestToast());
		assertEquals(before, Home.serverBalance());

		pay("com.calrador.sip.usd5");
		tapRow(home, 1);
		String after = plus(before, "5.00");
		// The balance text updates after the server answers, so wait on it before checking the
		// other views.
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
		// The network goes off before paying, so the recharge cannot be sent and has to be stored
		// as pending.
		Home.mobile(false);
		menu(home, 5);
		pay("com.calrador.sip.usd1");
		tapRow(home, 0);
		assertEquals(1, TalkJockeyDBHelper.getInstance().getPendingRechargeCount());

		Home.mobile(true);
		// Leaving screen 5 and opening it again while online is what triggers the resend of
		// pending recharges.
		menu(home, 0);
		menu(home, 5);
		poll(() -> TalkJockeyDBHelper.getInstance().getPendingRechargeCount() == 0);
		assertEquals(plus(before, "1.00"), Home.serverBalance());
	}

	@Test
	public void refusedRechargeIsRetriedThenReportedOnceAndACrashIsReportedTheSameWay() throws Exception {
		SliderActivity home = Home.signIn(false);
		Home.mobile(false);
		menu(home, 5);
		PurchaseItem paid = pay("com.calrador.sip.usd1");
		tapRow(home, 0);
		List<String> reports = Home.server("reports");
		int before = reports.size();
		File folder = new File(Environment.getExternalStorageDirectory(), "TalkJockey");

		// the server no longer knows the account, so it refuses each resend
		Map<String, Object> accounts = Home.server("accounts");
		// The account is put back in finally, so later steps and tests find it even if the poll
		// times out.
		Object me = accounts.remove(Home.CODE + Home.ME);
		try {
			Home.mobile(true);
			menu(home, 0);
			menu(home, 5);
			// This waits until a new report has arrived and the app's folder on external storage
			// holds no file.
			poll(() -> reports.size() > before && folder.list().length == 0);
		} finally {
			accounts.put(Home.CODE + Home.ME, me);
		}
		assertEquals(0, TalkJockeyDBHelper.getInstance().getPendingRechargeCount());
		String report = reports.get(before);
		// The report must name the refused order and carry a request count of 4.
		assertTrue(report.contains(paid.getOrderId()) && report.contains("\"request_count\":4"));

		// the app registers its handler over the platform's as at its start; then a thread of it throws
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		// A one-element array, because the lambda cannot assign a local variable.
		Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
		try {
			// Running onCreate again puts the app's handler over the one set just above. A crash
			// must then reach both the report and the handler set here.
			home.getApplication().onCreate();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("crash");
			});
			crashing.start();
			crashing.join();
			poll(() -> reports.size() > before + 1 && folder.list().length == 0);
		} finally {
			// Restored in finally, so other tests keep the platform's handler.
			Thread.setDefaultUncaughtExceptionHandler(platform);
		}
		assertTrue(handedOn[0] instanceof IllegalStateException);
		assertTrue(reports.get(before + 1).startsWith("Android: "));
		// no further upload follows
		Thread.sleep(1000);
		idle();
		assertEquals(before + 2, reports.size());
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

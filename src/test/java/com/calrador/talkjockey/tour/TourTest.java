package com.calrador.talkjockey.tour;

import static com.calrador.talkjockey.Home.idle;
import static com.calrador.talkjockey.Home.menu;
import static com.calrador.talkjockey.Home.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.api.service.APIService;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.PurchaseItem;
import com.calrador.talkjockey.model.CountryRates;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.CreateNewAccount;
import com.calrador.talkjockey.ui.TermsAndConditions;
import com.calrador.talkjockey.ui.apptour.MainTour;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.ui.viewpager.PreloginRatesFragment;
import com.calrador.talkjockey.ui.viewpager.PreloginSmsRatesFragment;
import com.viewpagerindicator.IconPageIndicator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class TourTest {

	@Test
	public void tourPagesOnAndLeadsToSignUpOrBackToLogin() {
		MainTour tour = Robolectric.buildActivity(MainTour.class).setup().get();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.apptourpager);
		ViewGroup icons = (ViewGroup) ((IconPageIndicator) tour.findViewById(R.id.tourindicator)).getChildAt(0);
		// The pager and the indicator must have the same number of pages: 7 each.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(7, icons.getChildCount());

		tour.findViewById(R.id.cont_tour1).performClick();
		idle();
		tour.findViewById(R.id.cont_tour2).performClick();
		idle();
		// Each continue button advances one page, so two clicks land on index 2 and its icon is
		// selected.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(icons.getChildAt(2).isSelected());

		tour.findViewById(R.id.step1_signup).performClick();
		assertEquals(CreateNewAccount.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
		// Sign-up also finishes the tour, so back from that instance would lead nowhere.
		assertTrue(tour.isFinishing());

		// A fresh tour is needed because the first one is finishing. Back must open login, not
		// just close.
		MainTour again = Robolectric.buildActivity(MainTour.class).setup().get();
		again.onBackPressed();
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emailSignUpChecksTheFormAndSignsUpOnlyWhenPaid() throws Exception {
		BackendStub.start();
		MainTour tour = Robolectric.buildActivity(MainTour.class).setup().get();
		tour.findViewById(R.id.tour1_signup).performClick();
		CreateNewAccount form = Robolectric.buildActivity(CreateNewAccount.class, shadowOf(tour).getNextStartedActivity()).setup().get();
		// Dismisses the dialog the form shows on start, so the clicks below reach the form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		EditText email = (EditText) form.findViewById(R.id.email_adress);

		// On an empty form, the email check fails first.
		signUp(form);
		assertEquals(form.getString(R.string.email_addr_required), email.getError().toString());
		// nanoTime keeps the address new to the server. A reused address would fail with
		// email_exist before any payment.
		String address = "tour" + System.nanoTime() + "@mail.example";
		type(form, R.id.email_adress, address);
		type(form, R.id.signup_Password, "secret1");
		type(form, R.id.confirm_password, "secret2");
		signUp(form);
		assertEquals(form.getString(R.string.password_mismatch), ((EditText) form.findViewById(R.id.confirm_password)).getError().toString());
		type(form, R.id.confirm_password, "secret1");

		form.findViewById(R.id.btn_terms_conditions).performClick();
		TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class, shadowOf(form).getNextStartedActivity()).setup().get();
		String page = shadowOf((WebView) terms.findViewById(R.id.webView_layout)).getLastLoadedUrl();
		assertEquals("file:///android_asset/terms.html", page);
		assertTrue(new String(terms.getAssets().open("terms.html").readAllBytes()).contains("Terms and Conditions"));
		((CheckBox) form.findViewById(R.id.checkTerms)).setChecked(true);

		// unpaid: the store answers without payment and nothing is signed up
		signUp(form);
		// With no test purchase, billing ends cancelled and no service starts.
		poll(() -> "canceled SignUp".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(form).peekNextStartedService());

		String order = "GPA.tour." + System.nanoTime();
		InAppHelper.setTestPurchase(new PurchaseItem("com.calrador.sip.usd1", order,
				"{\"orderId\":\"" + order + "\",\"productId\":\"com.calrador.sip.usd1\",\"purchaseState\":0}", "sig"));
		signUp(form);
		// Grab the dialog right after the click, before the work dismisses it.
		Dialog progress = ShadowDialog.getLatestDialog();
		poll(() -> shadowOf(form).peekNextStartedService() != null && !progress.isShowing());
		assertTrue(progress instanceof ProgressDialog);
		assertEquals(APIService.class.getName(), shadowOf(form).getNextStartedService().getComponent().getClassName());

		// the server now knows the address
		signUp(form);
		poll(() -> email.getError() != null);
		assertEquals(form.getString(R.string.email_exist), email.getError().toString());
	}

	@Test
	public void loginPagerShowsLastRatesOnceSearchesThemAndOpensFaqAnswers() throws Exception {
		SliderActivity home = Home.signIn(false);
		// The rates page is visited twice, so the login pager below must still list each country
		// once.
		for (int visit = 0; visit < 2; visit++) {
			menu(home, 4);
			poll(() -> ((ListView) home.findViewById(R.id.rates_lv_id)).getAdapter() != null
					&& ((ListView) home.findViewById(R.id.rates_lv_id)).getAdapter().getCount() > 1);
			menu(home, 0);
		}
		menu(home, 7);
		Home.confirm();
		LoginActivity login = Home.next(home, LoginActivity.class);
		ViewPager pager = (ViewPager) login.findViewById(R.id.login_pager);

		pager.setCurrentItem(2);
		idle();
		ListView rates = (ListView) login.findViewById(R.id.countryrates_list);
		assertTrue(rates.isShown());
		// the free row and the stand-in's nine countries, each once
		assertEquals(10, rates.getAdapter().getCount());
		EditText search = (EditText) login.findViewById(R.id.searchcont_rates);
		// Lowercase queries match capitalised names, so matching ignores case. "united k" matches
		// one country and "united" matches two.
		search.setText("united k");
		assertEquals(1, rates.getAdapter().getCount());
		search.setText("united");
		assertEquals(2, rates.getAdapter().getCount());

		pager.setCurrentItem(3);
		idle();
		// Empty, because @After resets the SMS rates to none whatever order the tests run in.
		assertEquals(0, ((ListView) login.findViewById(R.id.smsrates_list)).getAdapter().getCount());

		pager.setCurrentItem(4);
		idle();
		View panel1 = login.findViewById(R.id.panel1), panel2 = login.findViewById(R.id.panel2);
		login.findViewById(R.id.text1).performClick();
		assertEquals(View.VISIBLE, panel1.getVisibility());
		login.findViewById(R.id.btn2).performClick();
		assertEquals(View.GONE, panel1.getVisibility());
		assertEquals(View.VISIBLE, panel2.getVisibility());
		login.findViewById(R.id.text2).performClick();
		assertEquals(View.GONE, panel2.getVisibility());
	}

	@Test
	public void loginPagerShowsRatesSentBeforeItsPagesKeepsAllSmsRatesAndLetsGoOfItsViews() throws Exception {
		List<CountryRates> two = Arrays.asList(new CountryRates("Chad", "0.10"), new CountryRates("Chile", "0.20"));
		// The rates are sent before LoginActivity exists, so the pages must keep them and show
		// them when their views are built.
		PreloginRatesFragment.updateView(new ArrayList<CountryRates>(two));
		PreloginSmsRatesFragment.updateView(new ArrayList<CountryRates>(two));
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		ViewPager pager = (ViewPager) login.findViewById(R.id.login_pager);
		pager.setCurrentItem(3);
		idle();
		// Page 2 still has a view while page 3 is current, because a ViewPager keeps one neighbour
		// on each side by default.
		assertEquals(2, ((ListView) login.findViewById(R.id.countryrates_list)).getAdapter().getCount());
		ListView sms = (ListView) login.findViewById(R.id.smsrates_list);
		EditText search = (EditText) login.findViewById(R.id.smssearch_rates);
		// "cha" matches Chad only, and "ch" matches both countries.
		search.setText("cha");
		assertEquals(1, sms.getAdapter().getCount());
		search.setText("ch");
		assertEquals(2, sms.getAdapter().getCount());
		search.setText("cha");
		// paging away and back builds the page's view again, while the search is on
		pager.setCurrentItem(0);
		idle();
		pager.setCurrentItem(3);
		idle();
		((EditText) login.findViewById(R.id.smssearch_rates)).setText("");
		// Clearing the search on the rebuilt view must bring back both rates, not only the
		// filtered one.
		assertEquals(2, ((ListView) login.findViewById(R.id.smsrates_list)).getAdapter().getCount());

		// After destroy, every static View or Adapter field of the rate pages must be null.
		// Otherwise a dead activity's views stay reachable.
		controller.destroy();
		for (Class<?> page : new Class<?>[] { PreloginRatesFragment.class, PreloginSmsRatesFragment.class }) {
			for (Field f : page.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())
						&& (View.class.isAssignableFrom(f.getType()) || Adapter.class.isAssignableFrom(f.getType()))) {
					f.setAccessible(true);
					assertNull(page.getSimpleName() + "." + f.getName(), f.get(null));
				}
			}
		}
	}

	/** No SMS rates, as the app has none to show (the pager test above sends some). */
	@After
	public void noSmsRates() {
		// Reset after each test, so a test that expects no SMS rates passes whatever ran before
		// it.
		PreloginSmsRatesFragment.updateView(new ArrayList<CountryRates>());
	}

	private static void signUp(Activity form) {
		form.findViewById(R.id.btnSignUp).performClick();
		idle();
	}

	/** Types into the field, which takes the focus as a tap on it would. */
	private static void type(Activity a, int id, String text) {
		a.findViewById(id).requestFocus();
		((EditText) a.findViewById(id)).setText(text);
	}
}

package com.calrador.talkjockey.account;

import static com.calrador.talkjockey.Home.ME;
import static com.calrador.talkjockey.Home.confirm;
import static com.calrador.talkjockey.Home.fill;
import static com.calrador.talkjockey.Home.next;
import static com.calrador.talkjockey.Home.poll;
import static com.calrador.talkjockey.Home.started;
import static com.calrador.talkjockey.Home.text;
import static com.calrador.talkjockey.Home.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.ContryItem;
import com.calrador.talkjockey.ui.CountriesActivity;
import com.calrador.talkjockey.ui.CountryItemComparator;
import com.calrador.talkjockey.ui.ForgotPassword;
import com.calrador.talkjockey.ui.NoPinActivity;
import com.calrador.talkjockey.ui.SignUpActivity;
import com.calrador.talkjockey.ui.VerifyPinActivity;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Account jobs from the app's start: country, sign in, sign up, no PIN, forgot PIN. */
@RunWith(com.calrador.talkjockey.AppTestRunner.class)
public class AccountTest {

	@Test
	public void pickCountryFromTheSearchableList() throws Exception {
		LoginActivity login = Home.login();
		login.findViewById(R.id.select_country).performClick();
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		CountriesActivity picker = Robolectric.buildActivity(CountriesActivity.class, request.intent).setup().get();

		type(picker, R.id.input_search_query, "king");
		ListView list = (ListView) picker.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("United Kingdom (+44)", ((TextView) row.findViewById(R.id.infoRowContainer)).getText().toString());
		list.performItemClick(row, 0, 0);

		assertTrue(picker.isFinishing());
		// The picker's result is passed to the login screen by hand; nothing else returns it.
		shadowOf(login).receiveResult(request.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		assertEquals("United Kingdom", text(login, R.id.country));
		assertEquals("+44", text(login, R.id.countrycode));
	}

	@Test
	public void countryOrderIsTheSameWhicheverWayAnUnnamedItemComes() {
		// A null name must sort the same on either side of a comparison, so either input order
		// gives one list.
		ContryItem unnamed = new ContryItem(null, "0"), chad = new ContryItem("Chad", "235");
		List<ContryItem> one = Arrays.asList(chad, unnamed), other = Arrays.asList(unnamed, chad);
		Collections.sort(one, new CountryItemComparator());
		Collections.sort(other, new CountryItemComparator());
		assertEquals(one, other);
	}

	@Test
	public void signInRefusesEmptyAndWrongPinThenOpensHome() throws Exception {
		LoginActivity login = Home.login();
		fill(login, "United Kingdom", "44", ME);
		login.findViewById(R.id.signin_btn).performClick();
		// The empty PIN is refused at once, with no poll, before any server call.
		assertEquals("Please, Enter your PIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		String pin = BackendStub.pinOf("+44" + ME);
		// A trailing digit makes the PIN wrong, whatever the real one is.
		type(login, R.id.pin, pin + "9");
		login.findViewById(R.id.signin_btn).performClick();
		// The wrong PIN is refused by the server, so the alert comes only after its reply.
		poll(() -> login.getString(R.string.logintext).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(login.isFinishing());
		// No progress dialog may still be showing after the refusal.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

		type(login, R.id.pin, pin);
		login.findViewById(R.id.signin_btn).performClick();
		Intent home = started(login);
		assertEquals(SliderActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("IS__IT_LOGIN_ASYN", false));
		// The account is stored as profile 1, with the full number as user name and the PIN as
		// password.
		SipProfile account = SipProfile.getProfileFromDbId(RuntimeEnvironment.getApplication(), 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals("+44" + ME, account.getSipUserName());
		assertEquals(pin, account.getPassword());
	}
	/** Sign-up by phone from the start, up to the PIN screen. */
	static VerifyPinActivity signUp(String number) throws Exception {
		LoginActivity login = Home.login();
		fill(login, "United Kingdom", "44", number);
		login.findViewById(R.id.signup_btn).performClick();
		SignUpActivity signUp = next(login, SignUpActivity.class);
		assertEquals("+44", text(signUp, R.id.countrycode));
		signUp.findViewById(R.id.continue_btn).performClick();
		// Continue asks for confirmation first; only OK leads on to the PIN screen.
		confirm();
		return next(signUp, VerifyPinActivity.class);
	}

	@Test
	public void signUpVerifyPinOpensHome() throws Exception {
		VerifyPinActivity verify = signUp("7700900201");
		type(verify, R.id.signup_et, BackendStub.pinOf("+447700900201"));
		verify.findViewById(R.id.verify_id).performClick();
		Intent home = started(verify);
		assertEquals(SliderActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("+447700900201", SipProfile.getProfileFromDbId(RuntimeEnvironment.getApplication(), 1,
				DBProvider.ACCOUNT_FULL_PROJECTION).getSipUserName());
	}

	@Test
	public void noPinAsksForACallAndKeepsThePinScreen() throws Exception {
		VerifyPinActivity verify = signUp("7700900202");
		verify.findViewById(R.id.nopin_id).performClick();
		NoPinActivity noPin = next(verify, NoPinActivity.class);
		noPin.findViewById(R.id.receive_call_id).performClick();
		// Asking for a call only closes the no-PIN screen; the PIN screen stays.
		poll(noPin::isFinishing);
		assertFalse(verify.isFinishing());

		verify.findViewById(R.id.nopin_id).performClick();
		noPin = next(verify, NoPinActivity.class);
		noPin.findViewById(R.id.edit_phone_no_id).performClick();
		assertEquals(SignUpActivity.class.getName(), started(noPin).getComponent().getClassName());
	}

	@Test
	public void forgotPinSendsANewPinAndSignsIn() throws Exception {
		LoginActivity login = Home.login();
		fill(login, "United Kingdom", "44", ME);
		login.findViewById(R.id.forgot_pin).performClick();
		ForgotPassword forgot = next(login, ForgotPassword.class);
		// The field may show the number formatted, so only its digits are compared.
		assertEquals(ME, text(forgot, R.id.yournumber).replaceAll("\\D", ""));
		forgot.findViewById(R.id.continue_btn).performClick();
		confirm();
		VerifyPinActivity verify = next(forgot, VerifyPinActivity.class);
		// Opened from forgot PIN, the verify button reads as login.
		assertEquals(verify.getString(R.string.login), text(verify, R.id.verify_id));

		type(verify, R.id.signup_et, BackendStub.pinOf("+44" + ME));
		verify.findViewById(R.id.verify_id).performClick();
		assertEquals(SliderActivity.class.getName(), started(verify).getComponent().getClassName());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forgotPinForAnUnknownNumberShowsAnError() throws Exception {
		LoginActivity login = Home.login();
		fill(login, "United Kingdom", "44", "7700900555");
		login.findViewById(R.id.forgot_pin).performClick();
		ForgotPassword forgot = next(login, ForgotPassword.class);
		forgot.findViewById(R.id.continue_btn).performClick();
		confirm();
		// ProgressDialog is an AlertDialog, so it is ruled out to reach the error itself.
		poll(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertFalse(forgot.isFinishing());
		// The error keeps the user on the forgot-PIN screen with nothing started.
		assertEquals(null, shadowOf(forgot).peekNextStartedActivity());
	}
}

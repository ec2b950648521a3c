package com.calrador.talkjockey.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.VerifyPinActivity;
import com.calrador.talkjockey.ui.dialpad.IncomingCallActivity;
import com.normetix.api.SipManager;
import com.normetix.service.SipService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The way to home for these tests: sign-in on the PIN screen, device contacts, the SIP stand-in. */
final class Home {

	/** Signed-in user (seeded in the backend stand-in) and a device contact. */
	static final String ME = "7700900123";
	static final String BOB = "15555550100";

	static SipService sip;
	static ActivityController<SliderActivity> controller;

	private Home() {
	}

	/** On Wi-Fi, device contact Bob, sign-in as ME with the PIN, and the home (SliderActivity) it opens. */
	static SliderActivity signIn() throws Exception {
		BackendStub.start();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		PhoneBook.rows.clear();
		PhoneBook.rows.add(new String[] { "Bob", BOB });
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		sip = Robolectric.buildService(SipService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SipService.class),
				sip.onBind(null));

		Intent pinScreen = new Intent(app(), VerifyPinActivity.class).putExtra("PHONE_CODE", "+44")
				.putExtra("COUTRY_NAME", "United Kingdom").putExtra("PHONE_NO", ME).putExtra("TAG", "ForgotPINAsync");
		VerifyPinActivity verify = Robolectric.buildActivity(VerifyPinActivity.class, pinScreen).setup().get();
		((EditText) verify.findViewById(R.id.signup_et)).setText(BackendStub.pinOf("+44" + ME));
		verify.findViewById(R.id.verify_id).performClick();
		Intent[] started = new Intent[1];
		poll(() -> (started[0] = shadowOf(verify).peekNextStartedActivity()) != null);
		assertEquals(SliderActivity.class.getName(), started[0].getComponent().getClassName());
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// the queue now holds what the app starts from home on
		}
		controller = Robolectric.buildActivity(SliderActivity.class, started[0]).setup();
		idle();
		return controller.get();
	}

	/** Taps item n of the slide menu. */
	static void menu(SliderActivity home, int n) {
		ListView menu = (ListView) home.findViewById(R.id.activity_main_menu_listview);
		menu.performItemClick(null, n, n);
		idle();
	}

	/** The next activity the app started, which must be of this class. */
	static Intent started(Class<?> cls) {
		Intent i = shadowOf(app()).getNextStartedActivity();
		if (i == null) {
			fail(cls.getSimpleName() + " was not started");
		}
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The in-call screen the SIP stand-in opened, shown over home. */
	static IncomingCallActivity callScreen() {
		Intent i = started(IncomingCallActivity.class);
		controller.pause();
		IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
		idle();
		return screen;
	}

	/** The network side of the SIP stand-in (an incoming call, the remote answering or hanging up). */
	static void network(String action, String extra, Object value) {
		Intent i = new Intent(app(), SipService.class).setAction(action);
		if (value instanceof Integer) {
			i.putExtra(extra, (Integer) value);
		} else {
			i.putExtra(extra, (String) value);
		}
		sip.onStartCommand(i, 0, 1);
		idle();
	}

	static void remoteAnswer(int callId) {
		network(SipManager.ACTION_REMOTE_ANSWER, SipManager.EXTRA_CALL_ID, callId);
	}

	/** The call id the in-call screen was opened with. */
	static int callId(IncomingCallActivity screen) {
		Intent i = screen.getIntent();
		return i.getIntExtra("OUTGOING_TYPE", i.getIntExtra("INCOMING_TYPE", -1));
	}

	/** Credit bought for this account elsewhere (the backend stand-in's recharge call). */
	static void buyOneDollarOnTheServer(String phone) throws Exception {
		String purchase = "{\"orderId\":\"test-" + System.nanoTime() + "\",\"productId\":\"com.calrador.sip.usd1\"}";
		URL url = new URL("http://api.recharge-service.example/service/customer/recharge?phoneNo="
				+ URLEncoder.encode(phone, "UTF-8") + "&purchasedData=" + URLEncoder.encode(purchase, "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper in step with real time until the condition holds (at most 40 s). */
	static void poll(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}

package com.calrador.talkjockey.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.VerifyPinActivity;
import com.calrador.talkjockey.utils.TalkJockeyUtils;
import com.normetix.service.SipService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The way to home for these tests: device contacts with e-mails, sign-in on the PIN screen. */
final class Home {

	/** The signed-in user, seeded in the backend stand-in. */
	static final String CODE = "+44";
	static final String ME = "7700900123";

	private Home() {
	}

	/**
	 * ME enters the PIN the service sent on the PIN screen (sign-up mode, which also copies the
	 * contacts' e-mails), and the home it opens.
	 */
	static SliderActivity signIn() throws Exception {
		BackendStub.start();
		Robolectric.setupContentProvider(DeviceEmails.class, ContactsContract.AUTHORITY);
		SipService sip = Robolectric.buildService(SipService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SipService.class),
				sip.onBind(null));

		Intent pinScreen = new Intent(app(), VerifyPinActivity.class).putExtra("PHONE_CODE", CODE)
				.putExtra("COUTRY_NAME", "United Kingdom").putExtra("PHONE_NO", ME);
		VerifyPinActivity verify = Robolectric.buildActivity(VerifyPinActivity.class, pinScreen).setup().get();
		((EditText) verify.findViewById(R.id.signup_et)).setText(BackendStub.pinOf(CODE + ME));
		verify.findViewById(R.id.verify_id).performClick();
		return next(verify, SliderActivity.class);
	}

	/** The activity a started, built (and set up) from the intent it was started with. */
	static <T extends Activity> T next(Activity a, Class<T> cls) throws Exception {
		Intent[] started = new Intent[1];
		poll(() -> (started[0] = shadowOf(a).peekNextStartedActivity()) != null);
		shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		T next = Robolectric.buildActivity(cls, started[0]).setup().get();
		idle();
		return next;
	}

	/** Taps item n of the slide menu. */
	static void menu(SliderActivity home, int n) {
		ListView menu = (ListView) home.findViewById(R.id.activity_main_menu_listview);
		menu.performItemClick(null, n, n);
		idle();
	}

	/** Mobile data on or off (the device has no Wi-Fi connection). */
	static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, up);
		shadowOf(cm).setActiveNetworkInfo(up ? mobile : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
	}

	/** ME's balance as the server keeps it. */
	static String serverBalance() throws Exception {
		String phone = CODE + ME;
		String url = "https://api.callservice.example/service/customer/balance?phoneNo=" + phone.replace("+", "%2B")
				+ "&hash=" + TalkJockeyUtils.gethashCode(app());
		String body = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
		return new JSONObject(body).getString("balance");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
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

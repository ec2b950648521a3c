package com.calrador.talkjockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.VerifyPinActivity;
import com.calrador.talkjockey.ui.dialpad.IncomingCallActivity;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.utils.TalkJockeyUtils;
import com.normetix.api.SipManager;
import com.normetix.service.SipService;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The steps the tests share: the app's start (the sign-in form), the way to home (sign-in on the
 * PIN screen with device contacts and the SIP stand-in), the network, menu taps and waiting.
 */
public final class Home {

	/** The signed-in user, seeded in the backend stand-in. */
	public static final String CODE = "+44";
	public static final String ME = "7700900123";
	/** Device contacts: Bob is also a user (seeded in the backend stand-in), Carol is not. */
	public static final String BOB = "+15555550100";
	public static final String CAROL = "+15550001111";
	/** Bob's number as the dialer tests' device contact has it: digits only. */
	public static final String BOB_DIGITS = "15555550100";

	public static SipService sip;
	public static ActivityController<SliderActivity> controller;

	private Home() {
	}

	/** The launcher with the backend stand-in up. */
	public static LoginActivity login() throws Exception {
		BackendStub.start();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Country and number on a form with the login form's ids, the country as the picker returns it. */
	public static void fill(Activity form, String country, String code, String number) {
		form.findViewById(R.id.select_country).performClick();
		// The picker's intent sits in both queues. Taking it from the plain one too keeps
		// started() from returning it later.
		ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).getNextStartedActivity();
		// RESULT_OK with the two extras the form reads. The code comes without '+', e.g. "44", and
		// the form shows "+44".
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("COUNTRY_NAME", country).putExtra("COUNTRY_CODE", code));
		type(form, R.id.yournumber, number);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The next activity a starts (waits for it). */
	public static Intent started(Activity a) throws Exception {
		// The start can follow background work, so the looper is run until it appears.
		poll(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The activity a started, built (and set up) from the intent it was started with. */
	public static <T extends Activity> T next(Activity a, Class<T> cls) throws Exception {
		Intent intent = started(a);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps OK in the confirm dialog on screen. */
	public static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.ok_btn).performClick();
		idle();
	}

	/** Wi-Fi connected; also the active network when active. */
	public static void wifi(boolean active) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (active) {
			// Without active, Wi-Fi is connected but the active network stays as it was.
			shadowOf(cm).setActiveNetworkInfo(wifi);
		}
	}

	/** Mobile data on or off (the device has no Wi-Fi connection). */
	public static void mobile(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true, up);
		// Mobile down leaves no active network at all. Wi-Fi is set disconnected either way.
		shadowOf(cm).setActiveNetworkInfo(up ? mobile : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
	}

	/** Mobile data on a device that has no Wi-Fi at all: it gives no Wi-Fi network info. */
	public static void noWifi() {
		mobile(true);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Must come after mobile(true), which sets a Wi-Fi info of its own.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	/**
	 * ME enters the PIN the service sent on the PIN screen, with the device contacts as seeded and the
	 * SIP stand-in bound, and the home it opens. forgotPin: the screen as after "forgot PIN"; else in
	 * sign-up mode, which also copies the contacts' e-mails.
	 */
	public static SliderActivity signIn(boolean forgotPin) throws Exception {
		BackendStub.start();
		// DeviceContacts is registered on the contacts authority before any screen queries
		// contacts.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		sip = Robolectric.buildService(SipService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SipService.class),
				sip.onBind(null));

		Intent pinScreen = new Intent(app(), VerifyPinActivity.class).putExtra("PHONE_CODE", CODE)
				.putExtra("COUTRY_NAME", "United Kingdom").putExtra("PHONE_NO", ME);
		if (forgotPin) {
			pinScreen.putExtra("TAG", "ForgotPINAsync");
		}
		VerifyPinActivity verify = Robolectric.buildActivity(VerifyPinActivity.class, pinScreen).setup().get();
		type(verify, R.id.signup_et, BackendStub.pinOf(CODE + ME));
		verify.findViewById(R.id.verify_id).performClick();
		Intent[] started = new Intent[1];
		// The one-slot array lets the lambda hand the intent out.
		poll(() -> (started[0] = shadowOf(verify).peekNextStartedActivity()) != null);
		assertEquals(SliderActivity.class.getName(), started[0].getComponent().getClassName());
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// the queue now holds what the app starts from home on
		}
		// Home is built from the very intent the PIN screen started, so it gets that screen's
		// extras.
		controller = Robolectric.buildActivity(SliderActivity.class, started[0]).setup();
		idle();
		return controller.get();
	}

	/** On Wi-Fi, device contacts Bob (a user) and Carol only, ME signed in on the forgot-PIN screen. */
	public static SliderActivity signInWithBobAndCarol() throws Exception {
		wifi(false);
		// rows is static and outlives a test, so it is emptied before seeding.
		DeviceContacts.rows.clear();
		DeviceContacts.add("Bob", BOB);
		DeviceContacts.add("Carol", CAROL);
		return signIn(true);
	}

	/** On Wi-Fi as the active network, device contact Bob (BOB_DIGITS) only, ME signed in on the forgot-PIN screen. */
	public static SliderActivity signInWithBob() throws Exception {
		wifi(true);
		DeviceContacts.rows.clear();
		DeviceContacts.add("Bob", BOB_DIGITS);
		return signIn(true);
	}

	/** Adds a device contact with one mobile number, as the contacts app would. */
	public static String addContact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("data1", number);
		return app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment();
	}

	/** Taps item n of the slide menu. */
	public static void menu(SliderActivity home, int n) {
		ListView menu = (ListView) home.findViewById(R.id.activity_main_menu_listview);
		// Position and id are both n; no row view is passed.
		menu.performItemClick(null, n, n);
		idle();
	}

	/** Slide menu item 1 until its list shows the free contacts and no dialog waits. */
	public static ListView freeContacts(SliderActivity home, int rows) throws InterruptedException {
		menu(home, 1);
		ListView list = (ListView) home.findViewById(R.id.listview_free_contacts);
		// rows is the expected adapter count. A count that never comes fails the poll after its 40
		// s.
		poll(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows
				&& !ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	/** A finger swiping the row child of list from its left edge most of the way right. */
	public static void swipe(ListView list, View child) {
		float y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The finger goes from x=5 to 40% and then 90% of the width, in 50 ms steps. On a 480 px
		// list that is 192, then 432.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() * 0.4f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() * 0.9f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, list.getWidth() * 0.9f, y, 0));
	}

	/** The next activity the app started, which must be of this class. */
	public static Intent startedActivity(Class<?> cls) {
		Intent i = shadowOf(app()).getNextStartedActivity();
		if (i == null) {
			fail(cls.getSimpleName() + " was not started");
		}
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The service started by the app with this class, taken from the started services. */
	public static Intent startedService(Class<?> cls) {
		Intent i;
		// Intents of other services are taken off the queue and dropped.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		// Reached only when the queue ran dry, so i is null and this fails with the message.
		assertNotNull(cls.getSimpleName() + " was not started", i);
		return i;
	}

	/** The in-call screen the SIP stand-in opened, shown over home. */
	public static IncomingCallActivity callScreen() {
		Intent i = startedActivity(IncomingCallActivity.class);
		// Home is paused, as it would be with the call screen covering it.
		controller.pause();
		IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
		idle();
		return screen;
	}

	/** The network side of the SIP stand-in (an incoming call, the remote answering or hanging up). */
	public static void network(String action, String extra, Object value) {
		Intent i = new Intent(app(), SipService.class).setAction(action);
		// Integers go in as int extras; any other value must be a String.
		if (value instanceof Integer) {
			i.putExtra(extra, (Integer) value);
		} else {
			i.putExtra(extra, (String) value);
		}
		// startId 1 and no flags, as for a plain startService.
		sip.onStartCommand(i, 0, 1);
		idle();
	}

	public static void remoteAnswer(int callId) {
		network(SipManager.ACTION_REMOTE_ANSWER, SipManager.EXTRA_CALL_ID, callId);
	}

	/** The call id the in-call screen was opened with. */
	public static int callId(IncomingCallActivity screen) {
		Intent i = screen.getIntent();
		// The outgoing id wins; -1 when neither extra is set.
		return i.getIntExtra("OUTGOING_TYPE", i.getIntExtra("INCOMING_TYPE", -1));
	}

	/** Credit bought for this account elsewhere (the backend stand-in's recharge call). */
	public static void buyOneDollarOnTheServer(String phone) throws Exception {
		// nanoTime gives each purchase its own orderId.
		String purchase = "{\"orderId\":\"test-" + System.nanoTime() + "\",\"productId\":\"com.calrador.sip.usd1\"}";
		URL url = new URL("http://api.recharge-service.example/service/customer/recharge?phoneNo="
				+ URLEncoder.encode(phone, "UTF-8") + "&purchasedData=" + URLEncoder.encode(purchase, "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** ME's balance as the server keeps it. */
	public static String serverBalance() throws Exception {
		String phone = CODE + ME;
		// A raw '+' in a query reads as a space, hence %2B. The Apache client here is the
		// httpclient jar's, as the runner sets it.
		String url = "https://api.callservice.example/service/customer/balance?phoneNo=" + phone.replace("+", "%2B")
				+ "&hash=" + TalkJockeyUtils.gethashCode(app());
		String body = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
		return new JSONObject(body).getString("balance");
	}

	/** A field of the backend stand-in's state (it keeps no call to read it back). */
	@SuppressWarnings("unchecked")
	public static <T> T server(String field) throws ReflectiveOperationException {
		Field f = BackendStub.class.getDeclaredField(field);
		f.setAccessible(true);
		// The field is static, so no object is passed.
		return (T) f.get(null);
	}

	/** A field of an object the backend stand-in keeps, such as an account. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	public static void idle() {
		// Runs the tasks due now without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper in step with real time until the condition holds (at most 40 s). */
	public static void poll(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the looper clock 100 ms, then sleeps 100 ms of real time for background
		// threads. 400 rounds come to about 40 s.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		// One last check, so a condition met during the final sleep still passes.
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}

package com.calrador.talkjockey.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.VerifyPinActivity;
import com.normetix.service.SipService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The way to home for these tests: device contacts, sign-in on the PIN screen, the SIP stand-in. */
final class Home {

	/** Signed-in user and a device contact who is also a user (both seeded in the backend stand-in). */
	static final String ME = "7700900123";
	static final String BOB = "+15555550100";
	static final String CAROL = "+15550001111";

	static SipService sip;

	private Home() {
	}

	/** Adds a device contact with one mobile number, as the contacts app would. */
	static String addContact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("data1", number);
		return app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment();
	}

	/** On Wi-Fi, device contacts Bob (a user) and Carol, sign-in as ME with the PIN, and the home it opens. */
	static SliderActivity signIn() throws Exception {
		BackendStub.start();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DeviceContacts.rows.clear();
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		addContact("Bob", BOB);
		addContact("Carol", CAROL);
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
		assertEquals(SliderActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
		SliderActivity home = Robolectric.buildActivity(SliderActivity.class, started[0]).setup().get();
		idle();
		return home;
	}

	/** Taps item n of the slide menu. */
	static void menu(SliderActivity home, int n) {
		ListView menu = (ListView) home.findViewById(R.id.activity_main_menu_listview);
		menu.performItemClick(null, n, n);
		idle();
	}

	/** Slide menu item 1 until its list shows the free contacts and no dialog waits. */
	static ListView freeContacts(SliderActivity home, int rows) throws InterruptedException {
		menu(home, 1);
		ListView list = (ListView) home.findViewById(R.id.listview_free_contacts);
		poll(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows
				&& !ShadowDialog.getLatestDialog().isShowing());
		return list;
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

	/** The service started by the app with this class, taken from the started services. */
	static Intent startedService(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		assertNotNull(cls.getSimpleName() + " was not started", i);
		return i;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}

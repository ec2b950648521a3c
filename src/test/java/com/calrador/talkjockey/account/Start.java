package com.calrador.talkjockey.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app's start (the sign-in form) and the steps these tests share. */
final class Start {

	private Start() {
	}

	/** The launcher with the backend stand-in up. */
	static LoginActivity login() throws Exception {
		BackendStub.start();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Country and number on a form with the login form's ids, the country as the picker returns it. */
	static void fill(Activity form, String country, String code, String number) {
		form.findViewById(R.id.select_country).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("COUNTRY_NAME", country).putExtra("COUNTRY_CODE", code));
		type(form, R.id.yournumber, number);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The next activity a starts (waits for it). */
	static Intent started(Activity a) throws Exception {
		poll(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The activity a started, built (and set up) from the intent it was started with. */
	static <T extends Activity> T next(Activity a, Class<T> cls) throws Exception {
		Intent intent = started(a);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps OK in the confirm dialog on screen. */
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.ok_btn).performClick();
		idle();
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
}

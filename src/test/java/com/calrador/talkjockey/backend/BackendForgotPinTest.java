package com.calrador.talkjockey.backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.ui.ForgotPassword;
import com.calrador.talkjockey.ui.VerifyPinActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Forgot PIN from the app's screen, through its own HTTP call, to the backend stand-in. */
@RunWith(AppTestRunner.class)
public class BackendForgotPinTest {

	@Test
	public void forgotPinMakesTheServerIssueANewPin() throws Exception {
		BackendStub.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPassword.class)
				.putExtra("PHONE_CODE", "+44").putExtra("COUTRY_NAME", "United Kingdom")
				.putExtra("PHONE_NO", "7700 900999");
		ForgotPassword activity = Robolectric.buildActivity(ForgotPassword.class, intent).setup().get();
		activity.findViewById(R.id.continue_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// stored only when the server answered 200
		assertEquals("+447700900999", TalkJockeyApplication.mPref.getString(
				activity.getString(R.string.pref_login_phone_number), null));
		assertEquals(VerifyPinActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// the PIN it had before no longer logs in
		assertEquals(401, login("+447700900999", "1111"));
	}

	private static int login(String phone, String pin) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.voicehub.example/voicehub/customer/login")
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"hash\":\"" + BackendStub.md5Hex(phone + "YOUR_SECRET_KEY") + "\",\"phoneNo\":\"" + phone
					+ "\",\"pin\":\"" + pin + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}
}

package com.calrador.talkjockey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrador.talkjockey.ui.viewpager.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsTheSignInForm() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// VISIBLE checks the view alone; isShown also needs every parent visible and the view
		// attached to a window.
		for (int id : new int[] { R.id.select_country, R.id.yournumber, R.id.pin, R.id.signin_btn,
				R.id.signup_btn, R.id.forgot_pin }) {
			View v = activity.findViewById(id);
			assertEquals(View.VISIBLE, v.getVisibility());
			assertTrue(v.isShown());
		}
	}
}

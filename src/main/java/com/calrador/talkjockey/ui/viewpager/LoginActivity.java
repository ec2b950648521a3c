/*
 * Sets up the launcher screen as a ViewPager over five fragments created fresh in onCreate: the
 * login form, then access numbers, call rates, SMS rates and the app-tour FAQ. The pages are
 * handed to PagerAdapter, along with the support fragment manager, in that order, so the sign-in
 * form is page zero.
 */
package com.calrador.talkjockey.ui.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.ui.PagerAdapter;
import com.calrador.talkjockey.ui.apptour.AppTourFAQFragment;

import java.util.List;
import java.util.Vector;

/**
 * The launcher: the sign-in form followed by the pre-login pages, in a pager.
 */
public class LoginActivity extends FragmentActivity {

	/**
	 * Process-wide connection status string, starting empty and replaced by each
	 * setCurrentConnection call.
	 */
	private static String currentConnection = "";

	public static void setCurrentConnection(String status) {
		currentConnection = status;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_pager);
		// The order of this list is the swipe order of the pages.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(new LoginFragment());
		fragments.add(new PreCallingCardAccessFragment());
		fragments.add(new PreloginRatesFragment());
		fragments.add(new PreloginSmsRatesFragment());
		fragments.add(AppTourFAQFragment.newInstance());
		ViewPager pager = (ViewPager) findViewById(R.id.login_pager);
		pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), fragments));
	}
}

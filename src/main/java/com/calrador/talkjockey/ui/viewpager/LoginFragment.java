package com.calrador.talkjockey.ui.viewpager;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Registered as a click listener, but clicks are currently ignored.
 */
public class LoginFragment extends Fragment implements OnClickListener {

	public LoginFragment() {
	}

	@Override
	public void onClick(View v) {
	}

}

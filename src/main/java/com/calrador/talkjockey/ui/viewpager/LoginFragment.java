package com.calrador.talkjockey.ui.viewpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.calrador.talkjockey.R;

/**
 * Registered as a click listener, but clicks are currently ignored.
 */
public class LoginFragment extends Fragment implements OnClickListener {

	public LoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login, container, false);
		v.findViewById(R.id.select_country).setOnClickListener(this);
		v.findViewById(R.id.signin_btn).setOnClickListener(this);
		v.findViewById(R.id.signup_btn).setOnClickListener(this);
		v.findViewById(R.id.forgot_pin).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
	}

}
